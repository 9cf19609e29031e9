/*
 * Robolectric tests of UnityPatch driven through ExampleHost. SetUp wipes the app's files dir and
 * reinstalls the APK and OBB; Start resets UnityPatch's static state and relaunches the game, so
 * two Start calls act as two process starts over the same files. Patches live under files/update:
 * current for the installed patch, path for a new patch and temp/diff for incoming diffs. A marker
 * file written into current shows whether the next start kept the patch or rebuilt it.
 */
package r2.labs.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import r2.labs.example.ExampleGame;
import r2.labs.example.ExampleHost;
import r2.labs.unitypatch.UnityPatch;

@RunWith(RobolectricTestRunner.class)
public class UnityPatchTest
{
	/**
	 * Root of the patch tree, files/update; current is the installed patch inside it.
	 */
	private String update;
	private String current;
	/**
	 * The game's external files dir, refreshed by each Start.
	 */
	private File external;

	@Before
	public void SetUp() throws Exception
	{
		// Removes the installed patch and anything else an earlier test left in the files dir, so
		// each test begins from the APK and OBB alone.
		UnityPatch.DeleteDirectory(ExampleHost.FilesDir().getPath());
		ExampleHost.Install();
		update = ExampleHost.FilesDir() + "/update";
		current = update + "/current";
	}

	/** Starts the game as a new process would: UnityPatch's state is that of a fresh start. */
	private ExampleGame Start() throws Exception
	{
		// Booleans go back to false and the other fields to null, so UnityPatch runs its start-up
		// path again as if in a fresh process.
		for (String name : new String[] { "IsInitComplete", "InitCheckObb", "CheckObb", "ObbFileCrcMap", "LibAbi" })
		{
			Field field = UnityPatch.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object)false : null);
		}
		ExampleGame game = ExampleHost.Launch();
		external = game.getExternalFilesDir("");
		return game;
	}

	private static byte[] Read(String path) throws Exception
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	private static void Write(String path, byte[] data) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), data);
	}

	/** Flips one byte of a file; in a zip, one of its first entry's data. */
	private static void Flip(String path) throws Exception
	{
		byte[] data = Read(path);
		// A zip begins with a 30-byte local header whose bytes 26 and 27 hold the little-endian
		// name length; for a 10-byte name the flipped byte is 30 + 10 + 1 = 41, the second byte of
		// that entry's data.
		int position = path.endsWith(".zip") ? 30 + (data[26] & 0xff) + ((data[27] & 0xff) << 8) + 1 : data.length / 2;
		data[position] ^= 0x55;
		Write(path, data);
	}

	private static long Crc(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/** Writes a zip of name/content pairs and returns its CRC list. */
	private static String Zip(String path, String... entries) throws Exception
	{
		StringBuilder crcs = new StringBuilder();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path)))
		{
			// Entries come in name/content pairs, so an even count is needed; each list line uses
			// ZipTools' name:crc format with the CRC of the UTF-8 bytes.
			for (int i = 0; i < entries.length; i += 2)
			{
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes("UTF-8"));
				crcs.append(entries[i]).append(':').append(Crc(entries[i + 1].getBytes("UTF-8"))).append('\n');
			}
		}
		return crcs.toString();
	}

	/** Puts into temp/diff bsdiff diffs from the current zips to new ones, their CRC lists and version 2.0. */
	private void MakeDiff(String newLib) throws Exception
	{
		String diff = UnityPatch.GetNewPatchDiffPath();
		new File(diff).mkdirs();
		String lib = Zip(update + "/lib.zip", "libmain.so", newLib, "libil2cpp.so", "il2cpp 2");
		String base = Zip(update + "/base.zip", "assets/bin/Data/data.unity3d", "data 2");
		// Each row names the installed file under current, the new zip under update, the diff's
		// name, and the new zip's CRC list, which is saved beside the diff as <diff>.crc.
		for (String[] pair : new String[][] { { "lib/armeabi-v7a.zip", "lib.zip", "lib.diff", lib }, { "assets/base.zip", "base.zip", "base.diff", base } })
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Diff.diff(Read(current + "/" + pair[0]), Read(update + "/" + pair[1]), out);
			Write(diff + "/" + pair[2], out.toByteArray());
			Write(diff + "/" + pair[2] + ".crc", pair[3].getBytes("UTF-8"));
		}
		// Version 2.0 is above the APK's 1.0, so the diff counts as newer.
		Write(diff + "/version.txt", "2.0".getBytes("UTF-8"));
	}

	@Test
	public void InitBuildsPatchFromApkAndKeepsItOnNextStart() throws Exception
	{
		Start();
		// After a first start the OBB has been copied byte for byte to Asset.zip in the external
		// files dir.
		assertArrayEquals(Read(ExampleHost.Obb().getPath()), Read(external + "/Asset.zip"));
		assertEquals("1.0", UnityPatch.GetPatchVersion().trim());
		assertArrayEquals(Read("example/apk/lib/armeabi-v7a/libmain.so"), Read(current + "/lib/armeabi-v7a/libmain.so"));
		for (String file : new String[] { "lib/armeabi-v7a.zip", "lib/armeabi-v7a.zip.crc", "assets/base.zip", "assets/base.zip.crc" })
		{
			assertTrue(file, new File(current, file).isFile());
		}
		// The exact line ShadowUnityPatch logs for HookInit: the APK's lib/arm and the patch's lib
		// dir for libraries, then the APK and the patch's base.zip for assets.
		String hook = "HookInit(0, " + ExampleHost.AppDir() + "/lib/arm, " + current + "/lib/armeabi-v7a, " + ExampleHost.Apk() + ", " + current + "/assets/base.zip)";
		assertTrue(ShadowLog.getLogsForTag("UnityPatch").stream().anyMatch(item -> item.msg.equals(hook)));

		// The marker surviving the second Start shows that an intact patch is kept rather than
		// rebuilt.
		Write(current + "/marker", new byte[0]);
		Start();
		assertTrue(new File(current + "/marker").exists());
	}

	@Test
	public void ChangedPatchFileOrNewerApkVersionRebuildsPatch() throws Exception
	{
		Start();
		// Each file is corrupted in turn; every case must drop the marker, showing all of current
		// was rebuilt, and bring the file back.
		for (String file : new String[] { "lib/armeabi-v7a/libmain.so", "lib/armeabi-v7a.zip", "assets/base.zip" })
		{
			Write(current + "/marker", new byte[0]);
			Flip(current + "/" + file);
			Start();
			assertFalse(file, new File(current + "/marker").exists());
			assertTrue(file, new File(current + "/" + file).isFile());
		}

		Write(current + "/marker", new byte[0]);
		// An installed version of 0.5, below the APK's 1.0, also forces a rebuild back to 1.0.
		Write(current + "/version.txt", "0.5".getBytes("UTF-8"));
		Start();
		assertFalse(new File(current + "/marker").exists());
		assertEquals("1.0", UnityPatch.GetPatchVersion().trim());
	}

	@Test
	public void PatchUpdateAppliesDiffsAndNextInitInstallsThem() throws Exception
	{
		Start();
		MakeDiff("main 2");
		assertEquals("2.0", UnityPatch.GetNewPatchDiffVersion());
		// PatchUpdate writes the patched zips into the new patch dir and leaves current alone;
		// only the next Start installs them and removes that dir.
		assertTrue(UnityPatch.PatchUpdate());
		assertArrayEquals(Read(update + "/lib.zip"), Read(UnityPatch.GetNewPatchDir() + "/lib/armeabi-v7a.zip"));

		Start();
		assertEquals("2.0", UnityPatch.GetPatchVersion());
		assertEquals("main 2", new String(Read(current + "/lib/armeabi-v7a/libmain.so"), "UTF-8"));
		assertArrayEquals(Read(update + "/base.zip"), Read(current + "/assets/base.zip"));
		assertFalse(new File(UnityPatch.GetNewPatchDir()).exists());
	}

	@Test
	public void DiffThatDoesNotApplyOrFailingNewPatchLeavesPatch() throws Exception
	{
		Start();
		byte[] lib = Read(current + "/lib/armeabi-v7a.zip");
		MakeDiff("main 2");
		// One diff that does not apply makes the whole update fail, removes the diff dir and
		// leaves the installed lib zip unchanged.
		Write(UnityPatch.GetNewPatchDiffPath() + "/base.diff", "not a diff".getBytes("UTF-8"));
		assertFalse(UnityPatch.PatchUpdate());
		assertFalse(new File(UnityPatch.GetNewPatchDiffPath()).exists());
		assertArrayEquals(lib, Read(current + "/lib/armeabi-v7a.zip"));

		MakeDiff("main 2");
		assertTrue(UnityPatch.PatchUpdate());
		// A new patch whose CRC list says 1 for its data file fails the check at the next Start,
		// which keeps the installed 1.0 patch.
		Write(UnityPatch.GetNewPatchDir() + "/assets/base.zip.crc", "assets/bin/Data/data.unity3d:1\n".getBytes("UTF-8"));
		Start();
		assertEquals("1.0", UnityPatch.GetPatchVersion().trim());
		assertArrayEquals(lib, Read(current + "/lib/armeabi-v7a.zip"));
	}

	@Test
	public void StateCalls() throws Exception
	{
		Start();
		assertEquals("1.0", UnityPatch.GetPatchVersion().trim());
		// With no downloaded diff the version reads as an empty string.
		assertEquals("", UnityPatch.GetNewPatchDiffVersion());
		assertEquals(current, UnityPatch.GetPatchPath());
		assertEquals(update + "/path", UnityPatch.GetNewPatchDir());
		assertEquals(update + "/temp/diff", UnityPatch.GetNewPatchDiffPath());
		assertTrue(UnityPatch.IsSupportedHook());
		assertEquals("armeabi-v7a", UnityPatch.GetLibAbi());
	}

	@Test
	public void ApkAssetsAndMissingAsset() throws Exception
	{
		Start();
		assertTrue(UnityPatch.HaveAssetsFile("bin/Data/boot.config"));
		assertArrayEquals(Read("example/apk/assets/bin/Data/boot.config"), UnityPatch.LoadAssetsFile("bin/Data/boot.config"));
		// "1" means the export succeeded; any other non-null string describes an error, as the
		// missing-file case below shows.
		assertEquals("1", UnityPatch.ExportAssetsFile("bin/Data/boot.config"));
		assertArrayEquals(Read("example/apk/assets/bin/Data/boot.config"), Read(external + "/bin/Data/boot.config"));

		assertFalse(UnityPatch.HaveAssetsFile("bin/Data/missing"));
		assertNull(UnityPatch.LoadAssetsFile("bin/Data/missing"));
		String error = UnityPatch.ExportAssetsFile("bin/Data/missing");
		assertNotNull(error);
		assertNotEquals("1", error);
		assertFalse(UnityPatch.UnAssetsZipFile("assets/missing", "missing"));
	}

	@Test
	public void ObbCalls() throws Exception
	{
		Start();
		String entry = "assets/bin/Data/sharedassets0.assets";
		assertEquals(ExampleHost.Obb().getPath(), UnityPatch.GetObbFileName());
		assertTrue(UnityPatch.HaveObbFile());
		assertTrue(UnityPatch.CheckObbFile());
		assertTrue(UnityPatch.HaveAssetsFileForObb(entry));
		assertFalse(UnityPatch.HaveAssetsFileForObb("assets/bin/Data/missing"));
		assertTrue(UnityPatch.ExportAssetsFileForObb(entry));
		assertArrayEquals(Read("example/obb/" + entry), Read(external + "/" + entry));
	}

	@Test
	public void ObbFailingItsCrcIsNotCopied() throws Exception
	{
		// Replaces the installed OBB with a zip whose content differs from the one built from
		// example/obb, so its CRC no longer matches.
		Zip(ExampleHost.Obb().getPath(), "assets/bin/Data/sharedassets0.assets", "changed");
		Start();
		assertFalse(new File(external + "/Asset.zip").exists());
		assertFalse(UnityPatch.CheckObbFile());
		assertFalse(UnityPatch.HaveAssetsFileForObb("assets/bin/Data/sharedassets0.assets"));
	}

	@Test
	public void ApkZipExtraction() throws Exception
	{
		Start();
		// The APK's assets/bin tree is unpacked under external/bin with that prefix stripped.
		assertTrue(UnityPatch.UnAssetsZipDirectory("assets/bin", external + "/bin"));
		assertArrayEquals(Read("example/apk/assets/bin/Data/data.unity3d"), Read(external + "/bin/Data/data.unity3d"));
		// The target name is taken relative to the external files dir, as the read of
		// external/main.so shows.
		assertTrue(UnityPatch.UnAssetsZipFile("lib/armeabi-v7a/libmain.so", "main.so"));
		assertArrayEquals(Read("example/apk/lib/armeabi-v7a/libmain.so"), Read(external + "/main.so"));
	}

	@Test
	public void FileTools() throws Exception
	{
		Start();
		String dir = external + "/tools";
		assertTrue(UnityPatch.WriteTo(dir + "/a/text.txt", "text"));
		assertTrue(UnityPatch.CopyFile(dir + "/a/text.txt", dir + "/copy.txt"));
		assertEquals("text", new String(Read(dir + "/copy.txt"), "UTF-8"));
		// A missing source gives false instead of an exception.
		assertFalse(UnityPatch.CopyFile(dir + "/missing", dir + "/copy2.txt"));
		UnityPatch.UnZip(ExampleHost.Apk().getPath(), dir + "/apk");
		assertArrayEquals(Read("example/apk/assets/version.txt"), Read(dir + "/apk/assets/version.txt"));
		// Returns true once the whole tree, the copied file and the unpacked APK included, has
		// been removed.
		assertTrue(UnityPatch.DeleteDirectory(dir));
		assertFalse(new File(dir).exists());
	}
}
