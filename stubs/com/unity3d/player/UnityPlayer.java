// Stand-in for Unity's player (the engine is not rebuilt here): no game runs, so quitting only says so.
package com.unity3d.player;

import android.content.Context;

public class UnityPlayer {
	public UnityPlayer(Context context) {
	}

	public void quit() {
		System.out.println("UnityPlayer quit");
	}
}
