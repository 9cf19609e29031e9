package r2.labs.example;

import android.app.Application;

import r2.labs.unitypatch.UnityPatch;

/**
 * The example game: its Application starts UnityPatch.
 */
public class ExampleGame extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		UnityPatch.Init(this, true);
	}
}
