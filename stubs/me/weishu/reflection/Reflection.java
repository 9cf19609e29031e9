package me.weishu.reflection;

import android.content.Context;

/**
 * Plain stand-in for the library that lifts Android's hidden-API restriction:
 * the host here has no such restriction, so there is nothing to lift.
 */
public class Reflection
{
	/** Returns 0: success. */
	public static int unseal(Context context)
	{
		return 0;
	}
}
