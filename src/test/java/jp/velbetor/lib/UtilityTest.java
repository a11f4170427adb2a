/*
 * Checks the static helpers in Utility against a device faked by Robolectric's package and
 * telephony shadows. checkInstalledApplication and lunchApplication take no Context, yet the
 * launch is expected on the activity built in setup, so they must reach that activity on their
 * own.
 */
package jp.velbetor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import jp.velbetor.Daifugo3min.plugins.DFBActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private DFBActivity activity;
	private ShadowPackageManager packages;

	@Before
	public void startAsUnityDoes() {
		activity = Robolectric.buildActivity(DFBActivity.class).setup().get();
		packages = shadowOf(activity.getPackageManager());
	}

	/**
	 * Sets both name and code every time, so no value from an earlier call carries over into the
	 * next check.
	 */
	private void sim(String operatorName, String operatorCode) {
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		telephony.setSimOperatorName(operatorName);
		telephony.setSimOperator(operatorCode);
	}

	@Test
	public void checkSimOperatorMatchesByNameThenByCode() {
		// The name alone satisfies case 1 here, with an empty code; the same SIM does not satisfy
		// case 3.
		sim("NTT DOCOMO", "");
		assertTrue(Utility.checkSimOperator(1, activity));
		assertFalse(Utility.checkSimOperator(3, activity));

		// This pair satisfies case 2 and no longer case 1, which the name alone satisfied above.
		sim("povo", "44073");
		assertTrue(Utility.checkSimOperator(2, activity));
		assertFalse(Utility.checkSimOperator(1, activity));

		sim("SoftBank", "44020");
		assertFalse(Utility.checkSimOperator(4, activity));
	}

	@Test
	public void checkInstalledApplicationAndLunchApplication() {
		ComponentName main = new ComponentName("com.example.cards", "com.example.cards.Main");
		// A MAIN/LAUNCHER filter is what lets the package manager produce a launch intent for the
		// package.
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, filter);

		assertTrue(Utility.checkInstalledApplication("com.example.cards"));
		assertFalse(Utility.checkInstalledApplication("com.example.unknown"));

		Utility.lunchApplication("com.example.cards");
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
		// An unknown package must start nothing and throw nothing.
		Utility.lunchApplication("com.example.unknown");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void getMetaStringGivesStringsAndIntsAsText() {
		PackageInfo own = packages.getInternalMutablePackageInfo(activity.getPackageName());
		// The app's own meta-data is replaced on the package manager's live record, which
		// getMetaString reads. An int comes back as its decimal text, and a missing key comes back
		// as null.
		own.applicationInfo.metaData = new Bundle();
		own.applicationInfo.metaData.putString("store", "google");
		own.applicationInfo.metaData.putInt("channel", 123);

		assertEquals("google", Utility.getMetaString(activity, "store"));
		assertEquals("123", Utility.getMetaString(activity, "channel"));
		assertNull(Utility.getMetaString(activity, "missing"));
	}
}
