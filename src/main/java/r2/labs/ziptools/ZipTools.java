/*
 * Reads, checks, extracts and builds zip files and plain files for UnityPatch. CRC lists, read
 * from a file or an APK asset by ReadCRCList, map entry or file names to CRC-32 values, which
 * CheckCRCZip and CheckCRCFiles compare with data streamed through Crc. Each read ends in Copy,
 * which closes the input stream it is given. The two zip builders write to a temp file that
 * MoveFile then renames onto the destination.
 */
package r2.labs.ziptools;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip and file helpers of UnityPatch. A CRC list is one "name:crc" a line, the CRC-32 in decimal.
 */
public class ZipTools
{
	/**
	 * Reads the whole file as UTF-8; any IOException prints its stack trace and yields null rather
	 * than being thrown.
	 */
	public static String LoadTextFile(String path)
	{
		try
		{
			return new String(ReadAll(new FileInputStream(path)), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static String LoadAssetsTextFile(AssetManager am, String assetName)
	{
		try
		{
			return new String(ReadAll(am.open(assetName)), "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Passes only when every listed name is in the zip with the listed CRC. An empty map passes
	 * for any zip that opens, and a missing or unreadable zip returns false instead of throwing.
	 */
	public static boolean CheckCRCZip(String zipPath, Map<String, Long> crcs)
	{
		if (!new File(zipPath).isFile())
		{
			return false;
		}
		
		try (ZipFile zip = new ZipFile(zipPath))
		{
			for (Map.Entry<String, Long> item : crcs.entrySet())
			{
				ZipEntry entry = zip.getEntry(item.getKey());
				if (entry == null || Crc(zip.getInputStream(entry)) != item.getValue())
				{
					return false;
				}
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A missing list file gives false, but unlike the map overload a malformed list line is thrown
	 * as IOException here.
	 */
	public static boolean CheckCRCZip(String zipPath, String crcListPath) throws IOException
	{
		return new File(crcListPath).isFile() && CheckCRCZip(zipPath, ReadCRCList(new FileInputStream(crcListPath)));
	}
	
	public static boolean CheckCRCFiles(String dir, String crcListPath) throws IOException
	{
		if (!new File(crcListPath).isFile())
		{
			return false;
		}
		
		// Names in the list are paths under dir, so "lib/libmain.so" checks dir/lib/libmain.so;
		// the first missing or mismatching file ends the check with false.
		for (Map.Entry<String, Long> item : ReadCRCList(new FileInputStream(crcListPath)).entrySet())
		{
			File file = new File(dir, item.getKey());
			if (!file.isFile() || Crc(new FileInputStream(file)) != item.getValue())
			{
				return false;
			}
		}
		return true;
	}
	
	public static void UnZip(String zipPath, String dir) throws IOException
	{
		Extract(zipPath, "", dir);
	}
	
	public static boolean UnZipTargetFile(String zipPath, String entryName, String targetPath)
	{
		try
		{
			File target = new File(targetPath);
			// A bare file name has no parent, so File gets a null parent and resolves the name
			// against the working directory.
			UnZipTargetFile(zipPath, entryName, target.getParent(), target.getName());
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static void UnZipTargetFile(String zipPath, String entryName, String targetDir, String targetFilename) throws IOException
	{
		try (ZipFile zip = new ZipFile(zipPath))
		{
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
			{
				throw new FileNotFoundException(entryName + " is not in " + zipPath);
			}
			WriteStream(zip.getInputStream(entry), new File(targetDir, targetFilename));
		}
	}
	
	public static void UnZipTargetDirectory(String zipPath, String zipDirectory, String targetDir) throws IOException
	{
		// The trailing slash keeps "assets/bin" from also matching an entry such as
		// "assets/binx/a"; with it, "assets/bin/Data/data.unity3d" lands at
		// targetDir/Data/data.unity3d.
		if (!Extract(zipPath, zipDirectory.endsWith("/") ? zipDirectory : zipDirectory + "/", targetDir))
		{
			throw new FileNotFoundException(zipDirectory + " is not in " + zipPath);
		}
	}
	
	public static boolean DeleteDirectory(String path)
	{
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, and recursion then stops at
		// that file.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				DeleteDirectory(child.getPath());
			}
		}
		// Only the top-level delete's result is returned: it is false when a child could not be
		// removed or the path does not exist.
		return file.delete();
	}
	
	public static void CopyFile(String sourcePath, String targetPath) throws IOException
	{
		WriteStream(new FileInputStream(sourcePath), new File(targetPath));
	}
	
	public static void CopyAssetsFiles(AssetManager am, String assetName, String targetPath) throws IOException
	{
		WriteStream(am.open(assetName), new File(targetPath));
	}
	
	/** Zips the APK's assets/bin tree, each entry named as in the APK (assets/bin/...). */
	public static void CreateAssetsBinZip(AssetManager am, String tempDir, String outZip) throws IOException
	{
		// Writing to tempDir/<outZip's name> first means outZip is only replaced once the zip has
		// been fully written and closed.
		File temp = TempFile(tempDir, outZip);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(temp)))
		{
			AddAssets(am, "bin", zos);
		}
		MoveFile(temp, outZip);
	}
	
	/** Zips, as flat entries, the libraries that the asset CRC list names, from apkLibDir ("apk!/lib/abi"). */
	public static void CreateLibZip(AssetManager am, String tempDir, String outZip, String apkLibDir, String crcAssetName) throws IOException
	{
		// apkLibDir must contain "!/": "x.apk!/lib/armeabi-v7a" opens x.apk and reads
		// lib/armeabi-v7a/<name> for each listed name.
		String[] apk = apkLibDir.split("!/", 2);
		File temp = TempFile(tempDir, outZip);
		try (ZipFile zip = new ZipFile(apk[0]); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(temp)))
		{
			for (String name : ReadCRCList(am.open(crcAssetName)).keySet())
			{
				ZipEntry entry = zip.getEntry(apk[1] + "/" + name);
				if (entry == null)
				{
					throw new FileNotFoundException(name + " is not in " + apkLibDir);
				}
				// Entries are stored flat under the bare library name, in the CRC list's HashMap
				// key order; a listed library missing from the APK aborts before the move.
				zos.putNextEntry(new ZipEntry(name));
				Copy(zip.getInputStream(entry), zos);
				zos.closeEntry();
			}
		}
		MoveFile(temp, outZip);
	}
	
	/** Writes every entry under prefix into dir, keeping the path below prefix; false when no file lies there. */
	private static boolean Extract(String zipPath, String prefix, String dir) throws IOException
	{
		boolean found = false;
		try (ZipFile zip = new ZipFile(zipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if (!entry.getName().startsWith(prefix))
				{
					continue;
				}
				// The prefix is cut from the entry name; with the empty prefix that UnZip passes,
				// entries keep their full paths under dir.
				File target = new File(dir, entry.getName().substring(prefix.length()));
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					WriteStream(zip.getInputStream(entry), target);
					// Only file entries count, so a prefix that holds nothing but directory
					// entries reports not found.
					found = true;
				}
			}
		}
		return found;
	}
	
	private static void AddAssets(AssetManager am, String path, ZipOutputStream zos) throws IOException
	{
		// An empty listing marks a leaf, which is opened as a file and stored under "assets/" plus
		// its path, e.g. bin/Data/boot.config becomes assets/bin/Data/boot.config.
		String[] children = am.list(path);
		if (children == null || children.length == 0)
		{
			zos.putNextEntry(new ZipEntry("assets/" + path));
			Copy(am.open(path), zos);
			zos.closeEntry();
			return;
		}
		for (String child : children)
		{
			AddAssets(am, path + "/" + child, zos);
		}
	}
	
	private static Map<String, Long> ReadCRCList(InputStream is) throws IOException
	{
		Map<String, Long> crcs = new HashMap<String, Long>();
		// Splitting on an optional carriage return accepts both LF and CRLF lists; lines without a
		// colon, such as blank ones, are skipped.
		for (String line : new String(ReadAll(is), "UTF-8").split("\r?\n"))
		{
			if (line.contains(":"))
			{
				// "libmain.so:305419896" maps libmain.so to 305419896; text after a second colon
				// is ignored, and "name:" or a non-number becomes an IOException naming the line.
				String[] strs = line.split(":");
				try
				{
					// A repeated name keeps the value from its last line.
					crcs.put(strs[0], Long.parseLong(strs[1].trim()));
				}
				catch (RuntimeException e)
				{
					throw new IOException("Bad CRC list line: " + line);
				}
			}
		}
		return crcs;
	}
	
	private static long Crc(InputStream is) throws IOException
	{
		// CRC32 values are unsigned 32-bit, 0 to 4294967295, held in a long so they compare
		// directly with the decimal values in a list.
		CheckedInputStream cis = new CheckedInputStream(is, new CRC32());
		Copy(cis, null);
		return cis.getChecksum().getValue();
	}
	
	private static byte[] ReadAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Copy(is, bos);
		return bos.toByteArray();
	}
	
	/** Copies is to os (when not null) and closes is. */
	private static void Copy(InputStream is, OutputStream os) throws IOException
	{
		// Closes only the input, even when a read fails; the output stays open for the caller to
		// close.
		try (InputStream in = is)
		{
			byte[] buffer = new byte[10240];
			int byteCount;
			while ((byteCount = in.read(buffer)) != -1)
			{
				if (os != null)
				{
					os.write(buffer, 0, byteCount);
				}
			}
		}
	}
	
	private static void WriteStream(InputStream is, File target) throws IOException
	{
		// Going through the absolute path makes a bare relative name still have a parent directory
		// to create.
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(target))
		{
			Copy(is, fos);
		}
	}
	
	private static File TempFile(String tempDir, String outZip)
	{
		new File(tempDir).mkdirs();
		return new File(tempDir, new File(outZip).getName());
	}
	
	private static void MoveFile(File source, String targetPath) throws IOException
	{
		File target = new File(targetPath);
		target.getAbsoluteFile().getParentFile().mkdirs();
		// Any existing target is removed first, because File.renameTo is not guaranteed to replace
		// an existing file.
		target.delete();
		if (!source.renameTo(target))
		{
			throw new IOException("Can't move " + source + " to " + targetPath);
		}
	}
}
