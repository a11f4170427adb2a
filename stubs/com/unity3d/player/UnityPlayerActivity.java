// Stand-in for Unity's player activity, not Unity itself: like Unity's player, it makes itself
// UnityPlayer.currentActivity when it is created. It shows nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike Unity's, no player gets pause or resume.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
