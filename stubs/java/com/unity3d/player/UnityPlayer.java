/*
 * Stand-in for the Unity engine's Java side (com.unity3d.player.UnityPlayer), which is not rebuilt
 * here. It holds only the members this project calls: UnitySendMessage prints each message that
 * would reach the game's scripts on a line of its own. Its static initialiser loads the engine's
 * native library (the stand-in stubs/jni/unitystub.c), as the engine loads its libraries.
 */
package com.unity3d.player;

public class UnityPlayer extends android.widget.FrameLayout
{
	static
	{
		System.loadLibrary("unitystub");
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	// The game view the host activity shows once the game's data is in place.
	public UnityPlayer(android.content.Context context)
	{
		super(context);
	}
}
