package com.github.sisong;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Replacement for the HPatch library, which no registry here serves: applies a diff in the
 * bsdiff format (as io.sigpipe.jbsdiff.Diff makes it) by handing on to jbsdiff.
 */
public class HPatch
{
	/**
	 * Writes outPath from oldPath and diffPath; cacheMemory is not used.
	 * Returns 0 on success, 1 when a file is missing or the diff does not apply.
	 */
	public static int patch(String oldPath, String diffPath, String outPath, long cacheMemory)
	{
		try
		{
			byte[] old = Files.readAllBytes(Paths.get(oldPath));
			byte[] diff = Files.readAllBytes(Paths.get(diffPath));
			try (OutputStream out = new FileOutputStream(outPath))
			{
				Patch.patch(old, diff, out);
			}
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
	}
}
