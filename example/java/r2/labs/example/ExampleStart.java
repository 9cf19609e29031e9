package r2.labs.example;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r2.labs.unitypatch.UnityPatch;

/**
 * The start: installs and launches the example game on Android (Robolectric), then prints the patch state.
 * Run alone with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart
{
	@Test
	public void Start() throws Exception
	{
		ExampleHost.Install();
		ExampleGame game = ExampleHost.Launch();
		System.out.println("OBB copied to Asset.zip: " + new File(game.getExternalFilesDir(""), "Asset.zip").exists());
		System.out.println("GetPatchVersion() = " + UnityPatch.GetPatchVersion());
		System.out.println("GetPatchPath() = " + UnityPatch.GetPatchPath());
		System.out.println("GetLibAbi() = " + UnityPatch.GetLibAbi());
		System.out.println("IsSupportedHook() = " + UnityPatch.IsSupportedHook());
	}
}
