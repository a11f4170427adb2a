/*
 * Runs one session through the plug-ins in the order a game would use them: pick an icon, share
 * text and then that icon, read battery and version, and check the SIM. Nothing is asserted, so
 * the run fails only when a step throws, for example when an expected intent was never started and
 * its lookup returns null.
 */
package jp.velbetor.Daifugo3min.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

import jp.velbetor.lib.Utility;
import net.jp.sorairo.util.UtilPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part and no more. It launches DFBActivity as Unity's player does, then
 * calls what the game's scripts call, and prints each value returned and each message sent to
 * Unity. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Index of the first Unity log entry not yet printed; the log keeps growing through the run,
	 * so each print shows only what the last step sent.
	 */
	private int printed = 0;

	private void printMessagesToUnity() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (; printed < logs.size(); printed++) {
			System.out.println("  sent to Unity: " + logs.get(printed).msg);
		}
	}

	/**
	 * Expects Share to have just started a chooser; if it started nothing, chooser is null and the
	 * next line throws.
	 */
	private void printShare(Activity activity, String call) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		System.out.println(call);
		System.out.println("  opened " + chooser.getAction() + " for " + send.getAction() + " " + send.getType()
				+ ", text \"" + send.getStringExtra(Intent.EXTRA_TEXT) + "\", stream "
				+ send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}

	@Test
	public void run() throws Exception {
		DFBActivity activity = Robolectric.buildActivity(DFBActivity.class).setup().get();
		// UnityPlayerActivity sets this static field in onCreate, so this prints true only if
		// DFBActivity's creation set it the same way.
		System.out.println("Unity started DFBActivity; UnityPlayer.currentActivity is it: " + (UnityPlayer.currentActivity == activity));

		BufferedImage photo = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		File picked = new File(activity.getCacheDir(), "photo.png");
		ImageIO.write(photo, "png", picked);
		String iconPath = new File(activity.getFilesDir(), "icon.png").getPath();
		System.out.println("DFBActivity.showFileSelectDialog(" + iconPath + "), the picker answers with " + picked);
		DFBActivity.showFileSelectDialog(iconPath);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the pick as a gallery would, with a file URI; DFBActivityTest expects this
		// 300x200 photo to come out as a 128x128 icon.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		printMessagesToUnity();
		BufferedImage icon = ImageIO.read(new File(iconPath));
		System.out.println("  saved icon: " + icon.getWidth() + "x" + icon.getHeight() + " PNG");

		activity.Share("Daifugo", "I won!", null);
		printShare(activity, "DFBActivity.Share(\"Daifugo\", \"I won!\", null)");
		// Shares the icon saved above, so this line shows a content URI for the stream.
		activity.Share("Daifugo", "My icon", iconPath);
		printShare(activity, "DFBActivity.Share(\"Daifugo\", \"My icon\", " + iconPath + ")");

		// The device's part: Android keeps the last battery broadcast and hands it to new receivers.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		System.out.println("UtilPlugin.getInstance()");
		// The battery broadcast is sent first so the instance can read it on creation;
		// UtilPluginTest expects a battery callback to Unity at this point.
		UtilPlugin plugin = UtilPlugin.getInstance();
		printMessagesToUnity();
		// Level 45 of scale 50 should print 90, as UtilPluginTest asserts, and the charging status
		// should make the next line true.
		System.out.println("  getCurrentBattery() = " + plugin.getCurrentBattery());
		System.out.println("  getCurrentBatteryCharged() = " + plugin.getCurrentBatteryCharged());
		System.out.println("  getVersionName() = " + plugin.getVersionName());

		// Only the operator code is set here; UtilityTest shows checkSimOperator trying the
		// operator name first and the code after.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("44073");
		System.out.println("Utility.checkSimOperator(2, activity) for an au SIM 44073 = " + Utility.checkSimOperator(2, activity));
	}
}
