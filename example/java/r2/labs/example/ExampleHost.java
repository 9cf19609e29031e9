/*
 * Imitates on Robolectric what Android does for an installed game. Install zips example/apk into
 * base.apk under /data/app/<package>, copies the ABI's libraries to lib/arm, zips example/obb into
 * the versioned OBB path and creates the files dir. Launch then loads that APK through its own
 * AssetManager and PathClassLoader and starts ExampleGame with them. Every path comes from the
 * Robolectric application's package name, so Install must run before Launch for both to see the
 * same files.
 */
package r2.labs.example;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as Android does it on install and launch: the APK (built from example/apk),
 * its libraries unpacked, the OBB (built from example/obb), then the game's Application created,
 * given its base context, and started.
 */
public class ExampleHost
{
	/**
	 * ABI whose libraries Install copies out of example/apk/lib; LibDir stores them under the
	 * 32-bit "arm" directory name.
	 */
	public static final String Abi = "armeabi-v7a";
	
	public static String PackageName()
	{
		return RuntimeEnvironment.getApplication().getPackageName();
	}
	
	public static File AppDir()
	{
		return new File("/data/app/" + PackageName());
	}
	
	public static File Apk()
	{
		return new File(AppDir(), "base.apk");
	}
	
	public static File LibDir()
	{
		return new File(AppDir(), "lib/arm");
	}
	
	public static File FilesDir()
	{
		return new File("/data/data/" + PackageName() + "/files");
	}
	
	public static File Obb() throws Exception
	{
		Application android = RuntimeEnvironment.getApplication();
		int versionCode = android.getPackageManager().getPackageInfo(PackageName(), 0).versionCode;
		// Built as main.<versionCode>.<package>.obb, so the file name moves whenever the package
		// manager reports another versionCode.
		return new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + PackageName() + "/main." + versionCode + "." + PackageName() + ".obb");
	}
	
	public static void Install() throws Exception
	{
		LibDir().mkdirs();
		Zip(new File("example/apk"), Apk());
		// Only the top level of the ABI directory is copied; the same libraries also stay inside
		// base.apk as lib/armeabi-v7a/... entries through the Zip call above.
		for (File lib : new File("example/apk/lib/" + Abi).listFiles())
		{
			Files.copy(lib.toPath(), new File(LibDir(), lib.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Obb().getParentFile().mkdirs();
		Zip(new File("example/obb"), Obb());
		FilesDir().mkdirs();
	}
	
	public static ExampleGame Launch() throws Exception
	{
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(Apk().getPath());
		final ClassLoader loader = new PathClassLoader(Apk().getPath(), LibDir().getPath(), ExampleHost.class.getClassLoader());
		// The game sees the installed APK as its resource path, assets and class loader, and the
		// app's files dir, while every other call goes to the Robolectric application.
		Context base = new ContextWrapper(RuntimeEnvironment.getApplication())
		{
			@Override
			public String getPackageResourcePath()
			{
				return Apk().getPath();
			}
			
			@Override
			public AssetManager getAssets()
			{
				return assets;
			}
			
			@Override
			public ClassLoader getClassLoader()
			{
				return loader;
			}
			
			@Override
			public File getFilesDir()
			{
				return FilesDir();
			}
		};
		ExampleGame game = new ExampleGame();
		// attachBaseContext is protected in ContextWrapper, so it is reached by reflection; it
		// must run before onCreate so the game's calls go to the context above.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(game, base);
		game.onCreate();
		return game;
	}
	
	private static void Zip(File dir, File zip) throws IOException
	{
		zip.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
		{
			AddToZip(dir, "", zos);
		}
	}
	
	private static void AddToZip(File file, String name, ZipOutputStream zos) throws IOException
	{
		if (file.isDirectory())
		{
			for (File child : file.listFiles())
			{
				// Names are paths relative to the zipped root with "/" separators: a child
				// directory adds its name and a slash, so example/apk/assets/version.txt becomes
				// assets/version.txt, and directories get no entry of their own.
				AddToZip(child, name + child.getName() + (child.isDirectory() ? "/" : ""), zos);
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zos);
		zos.closeEntry();
	}
}
