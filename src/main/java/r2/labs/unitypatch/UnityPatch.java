/*
 * Installs and activates a downloadable patch of native libraries and a base assets zip for an
 * Android app. Init runs only in the app's main process: it may first copy a CRC-verified OBB
 * expansion file, then checks that reflection and a usable ABI are available before doing any
 * patch work. It then builds a tree of paths under files/update, discards an outdated or corrupt
 * "current" patch, and either promotes a staged patch from "path" or rebuilds a baseline from the
 * apk. Finally it puts the patch library directory first in the class loader's native search path,
 * loads each patched .so and hands the source and patch locations to native HookInit. PatchUpdate
 * applies HPatch binary diffs onto the current zips and writes the results to "path", where the
 * next Init promotes them. All state is static; most public methods read mContext, assetManager or
 * the path fields, so Init must run first.
 */
package r2.labs.unitypatch;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.github.sisong.HPatch;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weishu.reflection.Reflection;

import r2.labs.ziptools.ZipTools;

/**
 * Unity runtime patch for Android apk.
 */
public class UnityPatch
{
	private static final String TAG = "UnityPatch";
	
	/**
	 * Runs when the class is loaded, before any method, so libunitypatch (which provides HookInit)
	 * must be packaged or class loading fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("unitypatch");
	}

	/**
	 * Sets up the patch once per process; IsInitComplete is set even when a step fails, so later
	 * calls do nothing. The update flag is only consulted when no staged patch was promoted, and
	 * then decides whether a baseline is rebuilt from the apk.
	 */
	public static void Init(Application me, boolean update)
    {
		final int myPID = android.os.Process.myPid();
		boolean isMainProcess = false;
		
		// Only initialise in the main process of the package
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = ((ActivityManager)me.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		String packageName = me.getPackageName();
        for (ActivityManager.RunningAppProcessInfo runningProcessInfo : runningProcesses) 
		{
            if (runningProcessInfo.pid == myPID && runningProcessInfo.processName.equals(packageName)) 
			{
				isMainProcess = true;
                break;
            }
        }        
		
		if(!isMainProcess)
		{
			return;
		}
		
		if(IsInitComplete == false)
        {
			try
			{
				// Assets access
				assetManager = me.getAssets();
				FreeReflection(me);
				mContext = me;
				
				File file = new File(GetObbFileName());
				// ExtractZip.txt in the external files directory acts as a marker: while it exists
				// the OBB is not copied again. The copy happens only when the OBB exists and
				// passes its CRC check.
				File zipext = new File(mContext.getExternalFilesDir("").getPath() + "/ExtractZip.txt");
				if(!zipext.exists() && file.exists() && CheckObbFile())
				{
					if(!mContext.getExternalFilesDir("").exists())
					{
						mContext.getExternalFilesDir("").mkdirs();
					}
					
					CopyFile(file.getPath(), mContext.getExternalFilesDir("").getPath() + "/Asset.zip");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// IsSupportedHook calls GetLibAbi, so LibAbi is resolved here before SetPath builds
			// every per-ABI path from it.
			if (IsSupportedHook())
            {
                try
                {
					// SetPath must come first because ClearCache, FilesCheck and every later step
					// read the path fields it fills.
					SetPath();
					ClearCache();
					FilesCheck();
					
					// A staged patch, if valid, replaces the current one; otherwise UpdateInit
					// keeps a valid current patch or rebuilds one from the apk's own files.
					if (!PatchNew())
					{
						if(update)
						{
							UpdateInit();
						}
					}
					
					// The search path must be changed before LoadLibrary, so that
					// System.loadLibrary resolves each name in PatchSoDir before the app's normal
					// library directory.
					HookNativeDir();
					LoadLibrary();
                    HookInit(IsApkDebugable(me) ? 1 : 0, SourceSoDir, PatchSoDir, SourceAssetsDir, PatchAssetsZip);
                }
                catch (Exception e)
                {
					Log.e(TAG, "Fail.");
					Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
			else
			{
				Log.e(TAG, "HasDexClassLoader == false");
			}
			
			IsInitComplete = true;
        }
    }
	
	/**
	 * Returns false when the source is missing, is not a regular file, cannot be read, or when any
	 * I/O step throws. Otherwise it overwrites the target in 1 KB chunks; try-with-resources
	 * closes both streams.
	 */
	public static boolean CopyFile(String sourcePath,String targetPath)
	{
		try
		{
			File file = new File(sourcePath);
	        if(!file.exists())
	        {
				return false;
			}
			
	        if (!file.isFile())
	        {
				return false;
			}
			
	        if (!file.canRead())
	        {
				return false;
			}
            try (FileInputStream fis = new FileInputStream(sourcePath);
                FileOutputStream fos = new FileOutputStream(targetPath))
            {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) != -1)
                {
                    fos.write(buf, 0, i);
                }
                fos.flush();
            }
        }
        catch (Exception e)
        {
			e.printStackTrace();
            return false;
        }
        return true;
	}
	
	/**
	 * The code treats a zero return from Reflection.unseal as success; the result gates
	 * IsSupportedHook.
	 */
	private static void FreeReflection(Context me)
	{
		Log.i(TAG, "FreeReflection.");
		IsFreeReflection = Reflection.unseal(me) == 0;
	}
	
	/**
	 * Reads the FLAG_DEBUGGABLE bit from the manifest flags; Init passes the result to HookInit as
	 * 1 or 0.
	 */
	private static boolean IsApkDebugable(Context context)
    {
        try
        {
            ApplicationInfo info= context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (Exception e)
        {
			e.printStackTrace();
            return false;
        }
    }

    /**
     * All three must hold: reflection was unsealed, an ABI with a matching <abi>.zip.crc asset was
     * found (empty string means none), and BaseDexClassLoader exists.
     */
    public static boolean IsSupportedHook()
    {
        return IsFreeReflection && !GetLibAbi().equals("") && HasDexClassLoader();
    }
	
	/**
	 * A diff is applied only when CheckDiff confirms that the current patch has a version file and
	 * passes its CRC checks, and that a diff version file was downloaded.
	 */
	public static boolean PatchUpdate()
	{
		if(CheckDiff())
		{
			return PatchDiff();
		}
		
		return false;
	}
	
	public static String GetPatchPath()
	{
		return PatchDir;
	}
	
	/**
	 * Returns the current patch's version text, or an empty string when no patch version file
	 * exists.
	 */
	public static String GetPatchVersion()
	{
		File file = new File(PatchVersionFile);
		if(file.exists())
		{
			return ZipTools.LoadTextFile(PatchVersionFile);
		}
		else
		{
			return "";
		}
	}
	
	public static String GetNewPatchDiffVersion()
	{
		File file = new File(NewPatchDiffVersionFile);
		if(file.exists())
		{
			return ZipTools.LoadTextFile(NewPatchDiffVersionFile);
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Builds the same path as the NewPatchDiff field, but straight from mContext, so it does not
	 * depend on SetPath having run.
	 */
	public static String GetNewPatchDiffPath()
	{
		return mContext.getFilesDir().getAbsolutePath() + "/update/temp/diff";
	}
	
	public static String GetNewPatchDir()
	{
		return NewPatchDir;
	}
	
	/**
	 * Probes the asset by opening and closing it; an open failure is logged and gives false.
	 */
	public static boolean HaveAssetsFile(String file)
	{
		InputStream is = null;
        try
        {
            is = assetManager.open(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            return false;
        }
        return true;
	}
	
	/**
	 * Builds the standard main OBB path from the package name and version code; for example,
	 * package com.example.game with version code 12 gives <external
	 * storage>/Android/obb/com.example.game/main.12.com.example.game.obb.
	 */
	public static String GetObbFileName()
	{
		String filestr;
		
		filestr = Environment.getExternalStorageDirectory()+ "/Android/obb/"+mContext.getPackageName()+File.separator+"main."
			+ GetVersionCode()+"."+mContext.getPackageName()+".obb";
		
		Log.i(TAG, "obbfilestr:"+ filestr);
		
		return filestr;
	}
	
	public static boolean HaveObbFile()
	{
		File file = new File(GetObbFileName());
		Log.i(TAG, "HaveObbFile:"+ file.exists());
		return file.exists();
	}
	
	/**
	 * Computes the result once and caches it in CheckObb. Each non-empty line of the obb.crc asset
	 * with a colon is split into name and CRC; for example, "data/a.bin:123456" maps data/a.bin to
	 * 123456. Any read or parse error nulls the map and makes the result false. The OBB zip is
	 * then checked against the map through ZipTools.CheckCRCZip. If an exception escapes before
	 * InitCheckObb is set, the next call tries again.
	 */
	public static boolean CheckObbFile()
	{
		try
		{
			if(!InitCheckObb)
			{
				InputStream is = null;
				try
				{
					ObbFileCrcMap = new HashMap<String, Long>();
					is = assetManager.open("obb.crc");
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					BufferedReader br = new BufferedReader(isr);
					String line;
					while ((line = br.readLine()) != null)
					{
						if(!line.equals("") && line.contains(":"))
						{
							// Only the first two parts are used, so "a:b:c" stores b for key a; a
							// line ending in a colon throws and fails the whole map.
							String[] strs = line.split(":");
							ObbFileCrcMap.put(strs[0], Long.parseLong(strs[1]));
						}
					}
				}
				catch (Exception e1)
				{
					ObbFileCrcMap = null;
					e1.printStackTrace();
				}
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if(ObbFileCrcMap != null)
				{
					CheckObb = ZipTools.CheckCRCZip(GetObbFileName(), ObbFileCrcMap);
					Log.i(TAG, "ObbFileCrcMap.CheckCRCZip = " + CheckObb);
				}
				else
				{
					Log.i(TAG, "ObbFileCrcMap = null");
					CheckObb = false;
				}
				
				InitCheckObb = true;
			}
		}
		catch (Exception e)
		{              
			e.printStackTrace();
		}  
		Log.i(TAG, "CheckObbFile:"+ CheckObb);
		return CheckObb;
	}
	
	/**
	 * True only when the OBB exists, passed its CRC check and lists the given entry name in
	 * obb.crc.
	 */
	public static boolean HaveAssetsFileForObb(String file)
	{		
        try
        {
			if (HaveObbFile() && CheckObbFile())
			{
				if(ObbFileCrcMap != null)
				{
					Log.i(TAG, "ObbFileCrcMap.containsKey("+file+")="+ObbFileCrcMap.containsKey(file));
					return ObbFileCrcMap.containsKey(file);
				}
				else
				{
					Log.i(TAG, "ObbFileCrcMap == null");
					return false;
				}
			}
			else
			{
				return false;
			}
        }
        catch (Exception e)
        {              
			e.printStackTrace();
        }
        
        return false;
	}
	
	/**
	 * Extracts one verified OBB entry to the same relative path under the external files
	 * directory; returns false when the entry is not listed or extraction fails.
	 */
	public static boolean ExportAssetsFileForObb(String file)
	{
		if(HaveAssetsFileForObb(file))
        {	
			try
			{
				boolean unzip = ZipTools.UnZipTargetFile(GetObbFileName(), file, mContext.getExternalFilesDir("").getPath() + "/" + file);
				Log.i(TAG, "ZipTools.UnZipTargetFile("+file+")="+unzip);
				return unzip;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return false;
	}
	
	/**
	 * Copies an asset to the same relative path under the external files directory. It returns "1"
	 * on success, or the IOException message on failure, which can be null.
	 */
	public static String ExportAssetsFile(String file)
	{		
		InputStream is = null;
        FileOutputStream fos = null;
        String error = null;
        try
        {
            is = assetManager.open(file);
			
			String sourceFile = mContext.getExternalFilesDir("").getPath() + "/" + file;
            // Parent directories are created for the last backslash and for the last slash, so
            // nested names such as "a/b/c.txt" get "a/b" created first.
            int Position = sourceFile.lastIndexOf("\\");
            if(Position != -1)
            {
                File fsroot = new File(sourceFile.substring(0, Position));
                fsroot.mkdirs();
            }
            
            Position = sourceFile.lastIndexOf("/");
            if(Position != -1)
            {
                File fsroot = new File(sourceFile.substring(0, Position));
                fsroot.mkdirs();
            }
			
            fos = new FileOutputStream(sourceFile);
            byte[] buffer = new byte[10240];//byteCount=10KB
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1)//read content to buffer
            {
                fos.write(buffer, 0, byteCount);//write buffer to file
            }
			
            fos.flush();
            fos.close();
            is.close();
            return "1";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            error = e.getMessage();
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return error;
	}
	
	/**
	 * Reads the whole asset into memory through a 10 KB buffer; returns null on any I/O error.
	 */
	public static byte[] LoadAssetsFile(String file)
	{
		InputStream is = null;
        ByteArrayOutputStream bos = null;
        try
        {
            is = assetManager.open(file);
			
			bos = new ByteArrayOutputStream();//init memory space
            byte[] buffer = new byte[10240];//byteCount=10KB
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1)//read content to buffer
            {
                bos.write(buffer, 0, byteCount);//write buffer to memory
            }
			
            byte[] bin = bos.toByteArray();
			bos.close();
			is.read(bin);
			is.close();
            return bin;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (bos != null)
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
	}
	
	/**
	 * Requires both the current version file and the downloaded diff version file, then requires
	 * the current patch to pass PatchCheck.
	 */
	public static boolean CheckDiff()
	{
		File versionfile = new File(PatchVersionFile);
		
		if (!versionfile.exists())
		{
			return false;
		}
		
		File file = new File(NewPatchDiffVersionFile);
		if (!file.exists())
		{
			return false;
		}
		
		return PatchCheck(PatchSoDir, PatchSoZip, PatchSoZipCrc, PatchAssetsZip, PatchAssetsZipCrc);
	}
	
	/**
	 * Extracts the staged library zip into its directory, and logs an unzip failure only, since
	 * the CRC check that follows decides. On success it swaps directories: current is renamed to
	 * currentTemp, path is renamed to current, and currentTemp is deleted. The result is the final
	 * rename; it is false when nothing is staged or the check fails.
	 */
	public static boolean PatchNew()
	{
		Log.i(TAG, "PatchNew");
		try
		{
			ZipTools.UnZip(NewPatchSoZip, NewPatchSoDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if(PatchCheck(NewPatchSoDir, NewPatchSoZip, NewPatchSoZipCrc, NewPatchAssetsZip, NewPatchAssetsZipCrc))
		{
			File file = new File(NewPatchDir);
			if (file.exists())
			{
				// For example, PatchDir <files>/update/current gives the holding directory
				// <files>/update/currentTemp, which is cleared first so the rename into it can
				// succeed.
				String temppath = PatchDir + "Temp";
				File oldfile = new File(PatchDir);
				File tmpfile = new File(temppath);
				ZipTools.DeleteDirectory(temppath);
				if (oldfile.exists())
				{
					oldfile.renameTo(tmpfile);
				}
				boolean renamed = file.renameTo(new File(PatchDir));
				
				ZipTools.DeleteDirectory(temppath);
				
				return renamed;
			}
		}
		else
		{
			Log.i(TAG, "PatchCheck.NewPatchSoDir == false");
		}
		
		return false;
	}
	
	/**
	 * Wraps ZipTools.UnZip and only logs an IOException, so callers get no failure signal.
	 */
	public static void UnZip(String zipfile,String path)
	{
		try
		{
			ZipTools.UnZip(zipfile, path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears any previously staged patch, creates the lib and assets parent directories of the two
	 * output zips, and opens permissions on the downloaded diff inputs. It then runs HPatch.patch
	 * twice, from the current zip plus a diff to a new zip in path. Only when both calls return 0
	 * are the diff CRC lists and version copied into path, ready for PatchNew on the next Init.
	 * Otherwise the downloaded diff directory is deleted and false is returned.
	 */
	public static boolean PatchDiff()
	{
		Log.i(TAG, "PatchDiff");
		ZipTools.DeleteDirectory(NewPatchDir);
		
		// Same parent-directory rule as ExportAssetsFile: the last backslash and the last slash
		// each yield a directory to create.
		int Position = NewPatchSoZip.lastIndexOf("\\");
        if(Position != -1)
        {
            File fsroot = new File(NewPatchSoZip.substring(0, Position));
            fsroot.mkdirs();
        }
        
        Position = NewPatchSoZip.lastIndexOf("/");
        if(Position != -1)
        {
            File fsroot = new File(NewPatchSoZip.substring(0, Position));
            fsroot.mkdirs();
        }
		
		Position = NewPatchAssetsZip.lastIndexOf("\\");
        if(Position != -1)
        {
            File fsroot = new File(NewPatchAssetsZip.substring(0, Position));
            fsroot.mkdirs();
        }
        
        Position = NewPatchAssetsZip.lastIndexOf("/");
        if(Position != -1)
        {
            File fsroot = new File(NewPatchAssetsZip.substring(0, Position));
            fsroot.mkdirs();
        }
		
		Chmod(NewPatchSoZipDiff);
		Chmod(NewPatchAssetsZipDiff);
		Chmod(NewPatchSoZipDiffCrc);
		Chmod(NewPatchAssetsZipDiffCrc);
		Chmod(NewPatchDiffVersionFile);
		
		int soPatchResult = HPatch.patch(PatchSoZip, NewPatchSoZipDiff, NewPatchSoZip, 0L);
		Log.d(TAG, "PatchDiff: HPatch.patch(PatchSoZip,NewPatchSoZipDiff,NewPatchSoZip,0) == " + soPatchResult);
		
		int assetsPatchResult = HPatch.patch(PatchAssetsZip, NewPatchAssetsZipDiff, NewPatchAssetsZip, 0L);
		Log.d(TAG, "PatchDiff: HPatch.patch(PatchAssetsZip,NewPatchAssetsZipDiff,NewPatchAssetsZip,0) == " + assetsPatchResult);
		if (soPatchResult == 0 && assetsPatchResult == 0)
		{
			try
			{
				ZipTools.CopyFile(NewPatchSoZipDiffCrc, NewPatchSoZipCrc);
				ZipTools.CopyFile(NewPatchAssetsZipDiffCrc, NewPatchAssetsZipCrc);
				ZipTools.CopyFile(NewPatchDiffVersionFile, NewPatchVersionFile);
				return true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		ZipTools.DeleteDirectory(NewPatchDiff);
		return false;
	}
	
	/**
	 * Runs chmod 777 as a child process and waits for it to exit; failures are only logged.
	 * Runtime.exec splits the command on whitespace, so the path must not contain spaces.
	 */
	public static void Chmod(String path)
    {
        try 
		{
			String command = "chmod 777 " + path;
			Log.i(TAG, "command = " + command);
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			process.waitFor();
			process.destroy();
		} 
		catch (IOException | InterruptedException e) 
		{
			Log.i(TAG,"chmod fail!!!!");
			e.printStackTrace();
		}
	}

	public static boolean DeleteDirectory(String path)
	{
		return ZipTools.DeleteDirectory(path);
	}
	
	/**
	 * Extracts a directory from the installed apk, whose package resource path is itself a zip,
	 * into targetDirectory; returns false on IOException.
	 */
	public static boolean UnAssetsZipDirectory(String zipDirectory, String targetDirectory)
	{
		Log.i(TAG, "UnAssetsZipDirectory.");
		try
		{
			ZipTools.UnZipTargetDirectory(mContext.getPackageResourcePath(), zipDirectory, targetDirectory);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Extracts a single apk entry into the external files directory under targetFilename; returns
	 * false on IOException.
	 */
	public static boolean UnAssetsZipFile(String zipFilename, String targetFilename)
	{
		Log.i(TAG, "UnAssetsZipFile.");
		try
		{
			ZipTools.UnZipTargetFile(mContext.getPackageResourcePath(), zipFilename, mContext.getExternalFilesDir("").getPath(), targetFilename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps a current patch that passes PatchCheck. Otherwise it rebuilds a baseline in Original:
	 * the assets zip is built from apk assets, the library zip from the apk's lib/<abi> entries
	 * using the <abi>.zip.crc asset, and the CRC and version assets are copied alongside. The
	 * libraries are then extracted and the result verified. It is swapped into current the same
	 * way PatchNew does. Exceptions are logged and give false.
	 */
	public static boolean UpdateInit()
	{
		Log.i(TAG, "UpdateInit.");
		if(PatchCheck(PatchSoDir, PatchSoZip, PatchSoZipCrc, PatchAssetsZip, PatchAssetsZipCrc))
		{
			return true;
		}
		else
		{
			try
			{
				ZipTools.DeleteDirectory(OriginalPatchDir);
				ZipTools.CreateAssetsBinZip(assetManager, UpdateTempDir, OriginalPatchAssetsZip);
				ZipTools.CreateLibZip(assetManager, UpdateTempDir, OriginalPatchSoZip, ApkSoDir, SourceSoCrc);
				ZipTools.CopyAssetsFiles(assetManager, SourceSoCrc, OriginalPatchSoZipCrc);
				ZipTools.CopyAssetsFiles(assetManager, SourceAssetsCrc, OriginalPatchAssetsZipCrc);
				ZipTools.CopyAssetsFiles(assetManager, SourceVersionFile, OriginalPatchVersionFile);
				ZipTools.UnZip(OriginalPatchSoZip, OriginalPatchSoDir);
				if (PatchCheck(OriginalPatchSoDir, OriginalPatchSoZip, OriginalPatchSoZipCrc, OriginalPatchAssetsZip, OriginalPatchAssetsZipCrc))
				{
					File file = new File(OriginalPatchDir);
					if (file.exists())
					{
						String temppath = PatchDir + "Temp";
						File oldfile = new File(PatchDir);
						File tmpfile = new File(temppath);
						ZipTools.DeleteDirectory(temppath);
						if (oldfile.exists())
						{
							oldfile.renameTo(tmpfile);
						}
						// Cached files made for the old patch are cleared just before the new one
						// takes its place.
						ClearCache();
						boolean renamed = file.renameTo(new File(PatchDir));
						
						ZipTools.DeleteDirectory(temppath);
						return renamed;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * Lists only the root of the assets, so a name containing a subdirectory never matches.
	 */
	private static boolean IsAssetsFileExists(String file)
    {
        try
        {
            String list[] = mContext.getAssets().list("");
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equals(file))
                {
                    return true;
                }
            }
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
	
	/**
	 * Deletes the shader cache and the il2cpp directory; it is called whenever a patch is
	 * discarded or replaced, so cached files from the previous libraries and assets don't stay on
	 * disk.
	 */
	private static void ClearCache()
    {
        if(new File(UnityShaderCacheFileDir).exists())
        {
            ZipTools.DeleteDirectory(UnityShaderCacheFileDir);
        }
		
		if(new File(UnityIL2CPPFileDir).exists())
        {
            ZipTools.DeleteDirectory(UnityIL2CPPFileDir);
        }
    }
	
	/**
	 * Deletes the current patch and clears the caches when its version is lower than the apk's or
	 * any CRC check fails.
	 */
	private static void FilesCheck()
    {
		if (!VersionCheck() || !PatchCheck(PatchSoDir, PatchSoZip, PatchSoZipCrc, PatchAssetsZip, PatchAssetsZipCrc))
        {
			ZipTools.DeleteDirectory(PatchDir);
			ClearCache();
        }
    }
	
	/**
	 * Both version texts are parsed as floats, and the patch is kept when it is not lower than the
	 * apk's; for example, apk 1.2 with patch 1.3 is kept, and apk 1.3 with patch 1.2 is rejected.
	 * A missing file on either side gives false, and non-numeric text throws NumberFormatException
	 * up to Init.
	 */
	private static boolean VersionCheck()
    {
        File file = new File(PatchVersionFile);
        if (IsAssetsFileExists(SourceVersionFile) && file.exists())
        {
            String patchVersionText = ZipTools.LoadTextFile(PatchVersionFile);
            String sourceVersionText = ZipTools.LoadAssetsTextFile(assetManager, SourceVersionFile);
            float patchVersion = Float.parseFloat(patchVersionText);
            float sourceVersion = Float.parseFloat(sourceVersionText);
            return !(sourceVersion > patchVersion);
        }
        
        return false;
    }
	
	/**
	 * Checks in order: the assets zip against its CRC list, the library zip against its list, and
	 * the extracted library files against the same library list. Any failure or IOException gives
	 * false, so a patch counts as valid only when all three pass.
	 */
	private static boolean PatchCheck(String soDir, String soZip, String soZipCrc, String assetsZip, String assetsZipCrc)
    {
		Log.i(TAG, "PatchCheck.");
        try
        {
            if (!ZipTools.CheckCRCZip(assetsZip, assetsZipCrc))
            {
				Log.i(TAG, String.format("ZipTools.CheckCRCZip(%s,%s).", assetsZip, assetsZipCrc));
				return false;
            }
            
            if (!ZipTools.CheckCRCZip(soZip, soZipCrc))
            {
				Log.i(TAG, String.format("ZipTools.CheckCRCZip(%s,%s).", soZip, soZipCrc));
				return false;
            }
				
            if (!ZipTools.CheckCRCFiles(soDir, soZipCrc))
            {
				Log.i(TAG, String.format("ZipTools.CheckCRCFiles(%s,%s).", soDir, soZipCrc));
				return false;
			}
			
			return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
		
        return false;
    }
	
	/**
	 * Loads every file in PatchSoDir whose name contains both "lib" and ".so", turning a file name
	 * into a library name; for example, libfoo.so becomes foo. Because HookNativeDir put
	 * PatchSoDir first, each name resolves to the patched copy. Nothing is loaded when the
	 * directory is missing.
	 */
	private static void LoadLibrary()
	{
		Log.i(TAG, "LoadLibrary.");
		File file = new File(PatchSoDir);
		if (file.exists())
		{
			for (final File f: file.listFiles())
			{
				// getName never contains a separator, so the split leaves the name as it is.
				String[] path = f.getName().replace("\\", "/").split("/");
				String filename = path[path.length - 1];
				if(filename.contains(".so") && filename.contains("lib"))
				{
					System.loadLibrary(filename.replace(".so", "").replaceFirst("^lib", ""));
				}
			}
		}
	}
	
	/**
	 * Logs each distinct mapped .so path of this process, taken from /proc/<pid>/maps starting at
	 * the first slash on the line.
	 */
	private static void LogProcInfo()
	{
		Log.i(TAG, "===========================================");
		BufferedReader bufferedReader = null;
		try
		{
			File procfile = new File("/proc/" + android.os.Process.myPid() + "/maps");
			FileInputStream inputStream = new FileInputStream(procfile);
			InputStreamReader streamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(streamReader);
			List<String> proclist = new ArrayList<String>();
			String line = "";
			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.equals("")) {
					continue;
				}
				if (line.contains(".so"))
				{
					line = line.substring(line.indexOf("/"));
					if (!proclist.contains(line))
					{
						proclist.add(line);
					}
				}
			}
			for (String item : proclist)
			{
				Log.i(TAG, item);
			}
			bufferedReader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.i(TAG, "===========================================");
	}
	
	/**
	 * Resolves the ABI lazily on first use; after that the cached value, which may be empty, is
	 * returned.
	 */
	public static String GetLibAbi()
	{
		if (LibAbi == null)
		{
            SetLibAbi();
		}
		
		return LibAbi;
	}
	
	/**
	 * Picks the first ABI in the fixed order of compatAbis that the device supports and that has
	 * an <abi>.zip.crc file in the assets root. For example, a device supporting arm64-v8a and
	 * armeabi-v7a, with only armeabi-v7a.zip.crc shipped, gets armeabi-v7a. No match yields an
	 * empty string, which makes IsSupportedHook false.
	 */
	private static void SetLibAbi()
	{
        List<String> compatAbis = Arrays.asList("mips64","mips","x86_64","x86","arm64-v8a","armeabi-v7a","armeabi");
		List<String> supportedAbis;
		Log.i(TAG, "SetLibAbi.");
		// Before Lollipop only the two legacy CPU_ABI fields exist; later versions list every
		// supported ABI.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			supportedAbis = Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);
		}
		else
		{
			supportedAbis = Arrays.asList(Build.SUPPORTED_ABIS);
		}
		
		Log.i(TAG, "Supported abis:" + TextUtils.join(", ", supportedAbis));
        
		List<String> assetsList = null;
		try
        {
            String [] list = mContext.getAssets().list("");
            assetsList = list != null ? Arrays.asList(list) : null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(assetsList != null && assetsList.size()>0)
        {
            for (int i = 0; i < compatAbis.size(); i++)
            {
                String abi = compatAbis.get(i);
                if ((supportedAbis.contains(abi)) && assetsList.contains(abi + ".zip.crc"))
                {
                    LibAbi = abi;
                    break;
                }
            }
        }
		
		if (LibAbi == null)
		{
			LibAbi = "";
		}
		else
		{
			Log.i(TAG, "LibAbi :" + LibAbi);
		}
	}
	
	/**
	 * Fills every path field from LibAbi and the app directories, so it must run after GetLibAbi.
	 * Under files/update there are four trees: current (the active patch), Original (rebuilt from
	 * the apk), path (staged from a diff) and temp/diff (downloaded diff inputs). For example,
	 * LibAbi arm64-v8a gives PatchSoZip <files>/update/current/lib/arm64-v8a.zip.
	 */
	private static void SetPath()
	{
		Log.i(TAG, "SetPath.");
		
		String filesDir = mContext.getFilesDir().getAbsolutePath();
        
		// The "!/" form names the lib/<abi> directory inside the apk zip, which
		// ZipTools.CreateLibZip reads from.
		ApkSoDir = mContext.getPackageResourcePath() + "!/lib/" + LibAbi;
		SourceSoDir = GetSoPath();
		SourceSoCrc = LibAbi + ".zip.crc";
		SourceAssetsDir = mContext.getPackageResourcePath();
		SourceAssetsCrc = "base.zip.crc";
		SourceVersionFile = "version.txt";
		UpdateDir = filesDir + "/update";
		UpdateTempDir = UpdateDir + "/temp";
		UnityShaderCacheFileDir = mContext.getExternalCacheDir().getAbsolutePath() + "/UnityShaderCache";
		UnityIL2CPPFileDir = mContext.getExternalFilesDir("il2cpp").getAbsolutePath();
		PatchDir = UpdateDir + "/current";
		PatchSoDir = UpdateDir + "/current/lib/" + LibAbi;
		PatchSoZip = UpdateDir + "/current/lib/" + LibAbi + ".zip";
		PatchSoZipCrc = UpdateDir + "/current/lib/" + LibAbi + ".zip.crc";
		PatchVersionFile = UpdateDir + "/current/version.txt";
		PatchAssetsZip = UpdateDir + "/current/assets/base.zip";
		PatchAssetsZipCrc = UpdateDir + "/current/assets/base.zip.crc";
		
		OriginalPatchDir = UpdateDir + "/Original";
		OriginalPatchSoDir = UpdateDir + "/Original/lib/" + LibAbi;
		OriginalPatchSoZip = UpdateDir + "/Original/lib/" + LibAbi + ".zip";
		OriginalPatchSoZipCrc = UpdateDir + "/Original/lib/" + LibAbi + ".zip.crc";
		OriginalPatchVersionFile = UpdateDir + "/Original/version.txt";
		OriginalPatchAssetsZip = UpdateDir + "/Original/assets/base.zip";
		OriginalPatchAssetsZipCrc = UpdateDir + "/Original/assets/base.zip.crc";
		
		NewPatchDir = UpdateDir + "/path";
		NewPatchSoDir = UpdateDir + "/path/lib/" + LibAbi;
		NewPatchSoZip = UpdateDir + "/path/lib/" + LibAbi + ".zip";
		NewPatchSoZipCrc = UpdateDir + "/path/lib/" + LibAbi + ".zip.crc";
		NewPatchVersionFile = UpdateDir + "/path/version.txt";
		NewPatchAssetsZip = UpdateDir + "/path/assets/base.zip";
		NewPatchAssetsZipCrc = UpdateDir + "/path/assets/base.zip.crc";
		NewPatchDiff = UpdateDir + "/temp/diff";
		NewPatchSoZipDiff = UpdateDir + "/temp/diff/lib.diff";
		NewPatchSoZipDiffCrc = UpdateDir + "/temp/diff/lib.diff.crc";
		NewPatchAssetsZipDiff = UpdateDir + "/temp/diff/base.diff";
		NewPatchAssetsZipDiffCrc = UpdateDir + "/temp/diff/base.diff.crc";
		NewPatchDiffVersionFile = UpdateDir + "/temp/diff/version.txt";
	}
	
	/**
	 * Returns the app's versionCode as text, or "0" when the package lookup fails.
	 */
	private static String GetVersionCode()
	{		
		String VersionCode = "0";
		try
		{   
			PackageInfo packageinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			VersionCode = Integer.toString(packageinfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return VersionCode;
	}
	
	/**
	 * Reads the class loader's DexPathList.nativeLibraryDirectories through reflection and returns
	 * the first directory that contains libmain.so. The field is an ArrayList on newer runtimes
	 * and a File array on older ones. The result is empty when no directory matches or reflection
	 * fails.
	 */
	private static String GetSoPath()
	{
		try
        {
			PathClassLoader loader = (PathClassLoader)mContext.getClassLoader();
			Object pathList = GetPathList(loader);
			Field mNativeLibraryDirectories = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
			mNativeLibraryDirectories.setAccessible(true);
			Object nativeLibraryDirectories = mNativeLibraryDirectories.get(pathList);
			
			if(nativeLibraryDirectories instanceof ArrayList<?>)
			{
				for (Object f: ((ArrayList<?>)nativeLibraryDirectories).toArray())
				{
					if (new File(((File)f).getPath() + "/libmain.so").exists())
					{
						return ((File)f).getPath();
					}
				}
			}
			else
			{
				for (File f: (File[])nativeLibraryDirectories)
				{
					if (new File(f.getPath() + "/libmain.so").exists())
					{
						return f.getPath();
					}
				}
			}
        }
        catch (Exception e)
        {
            Log.e(TAG, "GetSourceSoDirFail");
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
		
		return "";
	}
	
	// Puts the patch library directory in front of the class loader's native library search path
	private static void HookNativeDir() throws Exception
	{
		Log.i(TAG, "HookNativeDir.");
		Object dexPathList = GetPathList(((PathClassLoader)mContext.getClassLoader()));
		Class<?> dexPathListClass = dexPathList.getClass();
		// From Marshmallow on, libraries are also resolved through nativeLibraryPathElements, so a
		// new element for PatchSoDir is added at the front of that array too. A failure in this
		// block is only logged, and the directory list below is still changed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				Field mNativeLibraryPathElements = dexPathListClass.getDeclaredField("nativeLibraryPathElements");
				mNativeLibraryPathElements.setAccessible(true);
				Object[] nativeLibraryPathElements = (Object[])mNativeLibraryPathElements.get(dexPathList);
				Object pathEntry;
				Constructor<?> constructor;
				Class<?> entryClass;
				// Oreo and later use NativeLibraryElement(File); before that an Element(File,
				// boolean, File, DexFile) is built with the directory flag true and no zip or dex.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					entryClass = Class.forName("dalvik.system.DexPathList$NativeLibraryElement");
					constructor = entryClass.getDeclaredConstructor(File.class);
					constructor.setAccessible(true);
					pathEntry = constructor.newInstance(new File(PatchSoDir));
				}
				else
				{
					entryClass = Class.forName("dalvik.system.DexPathList$Element");
					constructor = entryClass.getDeclaredConstructor(File.class, boolean.class, File.class, DexFile.class);
					constructor.setAccessible(true);
                    pathEntry = constructor.newInstance(new File(PatchSoDir), true, null, null);
				}
				
				// The array is rebuilt one slot longer, with the patch entry at index 0 and the
				// old entries shifted up by one, so that lookups search the patch first.
				Object[] newNativeLibraryPathElements = (Object[])Array.newInstance(entryClass, nativeLibraryPathElements.length + 1);
                Array.set(newNativeLibraryPathElements, 0, pathEntry);
				
				for (int i = 1; i < nativeLibraryPathElements.length + 1; ++i)
				{
                    Array.set(newNativeLibraryPathElements, i, nativeLibraryPathElements[i - 1]);
				}
					
				mNativeLibraryPathElements.set(dexPathList, newNativeLibraryPathElements);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// nativeLibraryDirectories is prepended as well; reflection failures here propagate to
		// Init and abort library loading.
		Field mNativeLibraryDirectories = dexPathListClass.getDeclaredField("nativeLibraryDirectories");
		mNativeLibraryDirectories.setAccessible(true);
        Object nativeLibraryDirectories = mNativeLibraryDirectories.get(dexPathList);
		
		// The field is a List from Marshmallow on and a File array before, so the replacement
		// value must have the matching type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ArrayList<?> nativeLibraryDirectoryList = (ArrayList<?>)nativeLibraryDirectories;
			
			List<Object> newNativeLibraryDirectoryList = new ArrayList<Object>(); 
			newNativeLibraryDirectoryList.add(new File(PatchSoDir));
			
			for (Object object : nativeLibraryDirectoryList)
			{
				newNativeLibraryDirectoryList.add(object);
			}
			
			mNativeLibraryDirectories.set(dexPathList, newNativeLibraryDirectoryList);
		}
		else
		{
			File[] fileArray = (File[])nativeLibraryDirectories;
			
			File[] newNativeLibraryDirectories = (File[])Array.newInstance(File.class, fileArray.length + 1);
			Array.set(newNativeLibraryDirectories, 0, new File(PatchSoDir));
			
			for (int j = 1; j < fileArray.length + 1; j++)
			{
				Array.set(newNativeLibraryDirectories, j, fileArray[j - 1]);
			}
			
			mNativeLibraryDirectories.set(dexPathList, newNativeLibraryDirectories);
		}
	}
	
	/**
	 * Returns the private pathList field (a DexPathList) of the given BaseDexClassLoader.
	 */
	private static Object GetPathList(Object baseDexClassLoader) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException
    {
        return GetField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }
	
	/**
	 * Reads a declared, possibly private, field of sourceClass from sourceValue.
	 */
	private static Object GetField(Object sourceValue, Class<?> sourceClass, String name) throws NoSuchFieldException, IllegalAccessException
    {
        Field localField = sourceClass.getDeclaredField(name);
        localField.setAccessible(true);
        return localField.get(sourceValue);
    }
	
	/**
	 * Logs the VM version and runtime, then reports whether BaseDexClassLoader exists, which
	 * HookNativeDir depends on.
	 */
	private static boolean HasDexClassLoader()
    {
        String vmVersion = System.getProperty("java.vm.version");
        Log.i(TAG, "VM_INFO:Current version:" + vmVersion + " using " + getCurrentRuntimeValue());
        
		try
        {
            Class.forName("dalvik.system.BaseDexClassLoader");
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "ClassNotFoundException:\"dalvik.system.BaseDexClassLoader\"");
            return false;
        }
		
        return true;
    }
	
	/**
	 * Creates parent directories the same way as ExportAssetsFile, then overwrites the file with
	 * the text in the platform default charset; returns false on IOException.
	 */
	public static boolean WriteTo(String filename, String text)
	{
		File file = new File(filename);
        try
        {
            int Position = filename.lastIndexOf("\\");
            if(Position != -1)
            {
                File fsroot = new File(filename.substring(0, Position));
                fsroot.mkdirs();
            }
            
            Position = filename.lastIndexOf("/");
            if(Position != -1)
            {
                File fsroot = new File(filename.substring(0, Position));
                fsroot.mkdirs();
            }
            
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos)))
            {
                bw.write(text);
                bw.flush();
            }
        } 
		catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
		
        return true;
	}
	
	/**
	 * Reads the persist.sys.dalvik.vm.lib system property through the hidden SystemProperties.get,
	 * with "Dalvik" as the default. Known library names are mapped to labels, and any other value
	 * is returned as it is. Each reflection failure becomes a descriptive string, since the result
	 * is only logged.
	 */
	private static String getCurrentRuntimeValue()
    {
        try
        {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            try
            {
                Method get = systemProperties.getMethod("get", new Class[] { String.class, String.class });

                try
                {
                    final String value = (String) get.invoke(systemProperties,"persist.sys.dalvik.vm.lib", "Dalvik");
                    if ("libartd.so".equals(value))
                    {
                        return "ART debug build";
                    }
                    else if ("libart.so".equals(value))
                    {
                        return "ART";
                    }
                    else if ("libdvm.so".equals(value))
                    {
                        return "Dalvik";
                    }

                    return value;
                }
                catch (IllegalAccessException e)
                {
                    return "IllegalAccessException";
                }
                catch (IllegalArgumentException e)
                {
                    return "IllegalArgumentException";
                }
                catch (InvocationTargetException e)
                {
                    return "InvocationTargetException";
                }
            }
            catch (NoSuchMethodException e)
            {
                return "SystemProperties.get(String key, String def) method is not found";
            }
        }
        catch (ClassNotFoundException e)
        {
            return "SystemProperties class is not found";
        }
    }
	
	/**
	 * Implemented in libunitypatch; isDebug is 1 for a debuggable apk and 0 otherwise.
	 */
	private static native void HookInit(int isDebug, String sourceSoDir, String patchSoDir, String sourceAssetsDir, String patchAssetsZip);
	/**
	 * Set once by Init in the main process; null until then, so the methods that use it fail if
	 * called earlier.
	 */
	private static Application mContext;
    private static AssetManager assetManager;
	
	/**
	 * Starts true and is overwritten by FreeReflection with the unseal result.
	 */
	private static boolean IsFreeReflection = true;
    private static boolean IsInitComplete = false;
	private static boolean UpdateInitComplete = false;
	/**
	 * InitCheckObb marks that CheckObb already holds the cached OBB verification result.
	 */
	private static boolean InitCheckObb = false;
	private static boolean CheckObb = false;
	/**
	 * Maps an OBB entry name to its expected CRC; null until CheckObbFile runs, and also null
	 * after obb.crc fails to load.
	 */
	private static Map<String, Long> ObbFileCrcMap = null;
    
	/**
	 * Null until SetLibAbi runs; empty when no supported ABI has a CRC asset.
	 */
	private static String LibAbi;
	private static String ApkSoDir;
	private static String SourceSoDir;
	private static String SourceSoCrc;
	private static String SourceAssetsDir;
	private static String SourceAssetsCrc;
	private static String SourceVersionFile;
	private static String UpdateDir;
	private static String UpdateTempDir;
	private static String UnityShaderCacheFileDir;
	private static String UnityIL2CPPFileDir;
	/**
	 * Paths of the active patch, which LoadLibrary, HookNativeDir and HookInit use.
	 */
	private static String PatchDir;
	private static String PatchSoDir;
	private static String PatchSoZip;
	private static String PatchSoZipCrc;
	private static String PatchVersionFile;
	private static String PatchAssetsZip;
	private static String PatchAssetsZipCrc;
	
	/**
	 * Paths of the baseline rebuilt from the apk by UpdateInit before it is renamed to current.
	 */
	private static String OriginalPatchDir;
	private static String OriginalPatchSoDir;
	private static String OriginalPatchSoZip;
	private static String OriginalPatchSoZipCrc;
	private static String OriginalPatchVersionFile;
	private static String OriginalPatchAssetsZip;
	private static String OriginalPatchAssetsZipCrc;
	
	/**
	 * Paths of the staged patch that PatchDiff writes and PatchNew promotes.
	 */
	private static String NewPatchDir;
	private static String NewPatchSoDir;
	private static String NewPatchSoZip;
	private static String NewPatchSoZipCrc;
	private static String NewPatchVersionFile;
	private static String NewPatchAssetsZip;
	private static String NewPatchAssetsZipCrc;
	/**
	 * Downloaded diff inputs read by PatchDiff; the directory is deleted when patching fails.
	 */
	private static String NewPatchDiff;
	private static String NewPatchSoZipDiff;
	private static String NewPatchSoZipDiffCrc;
	private static String NewPatchAssetsZipDiff;
	private static String NewPatchAssetsZipDiffCrc;
	private static String NewPatchDiffVersionFile;
}
