package r2.labs.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import r2.labs.unitypatch.UnityPatch;

/**
 * Plain stand-in for libunitypatch, the native hook into the Unity engine, which is not rebuilt:
 * a Robolectric shadow of UnityPatch whose HookInit logs its arguments.
 */
@Implements(UnityPatch.class)
public class ShadowUnityPatch
{
	@Implementation
	protected static void HookInit(int isDebug, String sourceSoDir, String patchSoDir, String sourceAssetsDir, String patchAssetsZip)
	{
		Log.i("UnityPatch", "HookInit(" + isDebug + ", " + sourceSoDir + ", " + patchSoDir + ", " + sourceAssetsDir + ", " + patchAssetsZip + ")");
	}
}
