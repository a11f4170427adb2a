/*
 * Tests UtilPlugin, a singleton that reports battery, date and screenshot events to Unity and
 * answers device queries for the game. Each test builds a fresh DFBActivity and gets the instance.
 * It then drives the platform through Robolectric shadows and reads Unity messages back from the
 * "Unity" log tag. The battery test also covers the pause, resume and create calls that turn
 * delivery off and on.
 */
package net.jp.sorairo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.velbetor.Daifugo3min.plugins.DFBActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UtilPluginTest {
	private DFBActivity activity;
	private ShadowPackageManager packages;

	@Before
	public void startAsUnityDoes() {
		activity = Robolectric.buildActivity(DFBActivity.class).setup().get();
		packages = shadowOf(activity.getPackageManager());
	}

	@After
	public void destroy() {
		// Drops the static instance after each test, since the next test builds a new activity and
		// calls getInstance again.
		UtilPlugin.destroyInstance();
	}

	private List<String> messagesToUnity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private void battery(int level, int scale, int status) {
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		// Broadcast receivers run from the main looper, so idling it delivers the broadcast before
		// the test reads any state.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Registers a bare package. With launchable set, it also gets a MAIN/LAUNCHER activity, which
	 * is what a launch intent is built from.
	 */
	private void install(String packageName, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		packages.installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			packages.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			packages.addIntentFilterForActivity(main, filter);
		}
	}

	@Test
	public void batteryBroadcastsReachUnityUntilPausedAndAgainAfterResume() {
		battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		UtilPlugin plugin = UtilPlugin.getInstance();
		// The broadcast was sent before getInstance, and the message is there without another
		// idle, so creating the instance reports the stored battery state at once.
		assertEquals(List.of("PluginUtility.CallBackBatteryChanged(45,50,2)"), messagesToUnity());
		// 45 of 50 is 90 percent, and status 2, charging, counts as charged.
		assertEquals(90, plugin.getCurrentBattery());
		assertTrue(plugin.getCurrentBatteryCharged());

		battery(1, 3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// 1 of 3 comes out as 33, so the percentage is cut down, not rounded; a discharging status
		// counts as not charged.
		assertEquals(33, plugin.getCurrentBattery());
		assertFalse(plugin.getCurrentBatteryCharged());

		UtilPlugin.pauseInstance();
		battery(10, 0, BatteryManager.BATTERY_STATUS_FULL);
		// While paused, the broadcast reaches neither Unity nor the stored level.
		assertEquals(2, messagesToUnity().size());
		assertEquals(33, plugin.getCurrentBattery());

		UtilPlugin.resumeInstance();
		ShadowLooper.idleMainLooper();
		// After resume, the sticky broadcast sent during the pause arrives with status 5. A scale
		// of 0 gives 0 percent rather than an error, and full counts as charged.
		assertEquals("PluginUtility.CallBackBatteryChanged(10,0,5)", messagesToUnity().get(2));
		assertEquals(0, plugin.getCurrentBattery());
		assertTrue(plugin.getCurrentBatteryCharged());

		UtilPlugin.createInstance();
		battery(20, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// A second createInstance must not leave two receivers behind: the new broadcast reaches
		// Unity exactly once.
		assertEquals(1, Collections.frequency(messagesToUnity(), "PluginUtility.CallBackBatteryChanged(20,50,3)"));
	}

	@Test
	public void deviceFacts() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("440101234567890");
		install("com.example.cards", false);
		UtilPlugin plugin = UtilPlugin.getInstance();

		// The IDs set on the settings and telephony shadows come back unchanged.
		assertEquals("9774d56d682e549c", plugin.getAndroidId());
		assertEquals("356938035643809", plugin.getIMEI());
		assertEquals("440101234567890", plugin.getIMSI());
		assertEquals("3.0.183", plugin.getVersionName());
		// Package names are listed each followed by a comma, so checking for the name plus a comma
		// finds the package.
		assertTrue(plugin.getInstalledApp().contains("com.example.cards,"));
		// An unknown network interface gives an empty string, not null.
		assertEquals("", plugin.getMacAddress("no-such-interface"));
	}

	@Test
	public void installedAndRootChecks() {
		UtilPlugin plugin = UtilPlugin.getInstance();
		install("com.example.cards", false);
		assertTrue(plugin.checkInstalled("com.example.cards"));
		assertFalse(plugin.checkInstalled("com.example.unknown"));

		assertFalse(plugin.isRoot());
		install("com.noshufou.android.su", false);
		// Installing that one package name is enough to make isRoot true.
		assertTrue(plugin.isRoot());
	}

	@Test
	public void launchAppStartsTheLaunchIntentAndSwallowsAnUnknownPackage() {
		UtilPlugin plugin = UtilPlugin.getInstance();
		install("com.example.cards", true);
		plugin.launchApp("com.example.cards");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.cards", started.getComponent().getPackageName());

		plugin.launchApp("com.example.unknown");
		// An unknown package starts nothing, and no exception leaves launchApp.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// startActivity opens the given string as the data of an ACTION_VIEW intent.
		plugin.startActivity(activity, "https://example.com/news");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/news", started.getDataString());
	}

	@Test
	public void checkVpnFindsANetworkWithVpnTransport() {
		UtilPlugin plugin = UtilPlugin.getInstance();
		// The shadow's default networks carry no VPN transport.
		assertFalse(plugin.CheckVpn());

		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Gives the first existing network VPN transport; CheckVpn is then expected to find it
		// among all networks.
		Network vpn = connectivity.getAllNetworks()[0];
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
		shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities);
		assertTrue(plugin.CheckVpn());
	}

	@Test
	public void copyClipBoardAndCheckHeight() {
		UtilPlugin plugin = UtilPlugin.getInstance();
		plugin.CopyClipBoard("room 1234");
		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertEquals("room 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		plugin.checkHeight(activity);
		// Only the adjust bits are compared, so other soft-input flags on the window do not
		// matter.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
	}

	@Test
	public void saveScreenShotCopiesIntoTheGalleryOrReportsAMissingFile() throws Exception {
		UtilPlugin plugin = UtilPlugin.getInstance();
		File shot = new File(activity.getCacheDir(), "shot.png");
		// The test needs only an existing file with some content in it.
		Files.write(shot.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

		plugin.saveScreenShot(shot.getPath(), "Daifugo");
		plugin.saveScreenShot(new File(activity.getCacheDir(), "none.png").getPath(), "Daifugo");

		// Results arrive in call order: the existing file succeeds, and the missing one reports
		// ERROR1.
		assertEquals(List.of("PluginUtility.CallBackFinishSaveScreenShot(SUCCESS)",
				"PluginUtility.CallBackFinishSaveScreenShot(ERROR1)"), messagesToUnity());
	}

	@Test
	public void datePickerOkSendsTheDate() {
		// The dialog opens on this year, month and day, and OK reports them back unchanged, month
		// included.
		UtilPlugin.getInstance().openDatePicker(activity, 2024, 2, 15);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so anything the click posted runs before the log is read.
		ShadowLooper.idleMainLooper();

		assertEquals(List.of("PluginUtility.CallBackFinishDateSet(2024,2,15)"), messagesToUnity());
	}
}
