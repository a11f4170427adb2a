/*
 * Drives DFBActivity inside Robolectric and checks both what reaches Unity and what intents leave
 * the activity. Messages to Unity are read back from the log tag "Unity", where
 * UnityPlayer.UnitySendMessage writes each one as Object.Method(argument). The picker tests start
 * a pick with showFileSelectDialog and answer it through the activity's shadow. The share tests
 * unwrap the chooser that Share opens and inspect its ACTION_SEND intent.
 */
package jp.velbetor.Daifugo3min.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DFBActivityTest {
	private DFBActivity activity;
	private String iconPath;

	@Before
	public void startAsUnityDoes() {
		// setup() takes the activity through create, start and resume, so every test begins with a
		// running activity.
		activity = Robolectric.buildActivity(DFBActivity.class).setup().get();
		iconPath = new File(activity.getFilesDir(), "icon.png").getPath();
	}

	/**
	 * ShadowLog is cleared between tests, so the list holds only this test's messages, oldest
	 * first.
	 */
	private List<String> messagesToUnity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/**
	 * Writes an all-black PNG of the given size to one fixed cache file, so a second call within a
	 * test overwrites the first.
	 */
	private File picture(int width, int height) throws Exception {
		File file = new File(activity.getCacheDir(), "picture.png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Besides answering, this checks that the pick request is an ACTION_PICK for any image type.
	 * receiveResult looks up the request code the activity used for that intent, so the result
	 * arrives as if from a real picker.
	 */
	private void pickAndAnswer(int resultCode, Intent data) {
		DFBActivity.showFileSelectDialog(iconPath);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(pick, resultCode, data);
	}

	@Test
	public void pickedImageBecomes128SquarePng() throws Exception {
		// A 300x200 source must come out as 128x128, so the icon is square whatever the source's
		// aspect ratio.
		pickAndAnswer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));

		assertEquals(List.of("DialogPlugin.Finish(" + iconPath + ")"), messagesToUnity());
		BufferedImage icon = ImageIO.read(new File(iconPath));
		assertEquals(128, icon.getWidth());
		assertEquals(128, icon.getHeight());
	}

	@Test
	public void pickThatFailsSendsEmptyFinishAndOtherRequestsAreIgnored() throws Exception {
		// A cancelled pick and a file that cannot be read both report Finish with an empty
		// argument, and neither one writes the icon.
		pickAndAnswer(Activity.RESULT_CANCELED, null);
		File missing = new File(activity.getCacheDir(), "missing.png");
		pickAndAnswer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
		assertEquals(List.of("DialogPlugin.Finish()", "DialogPlugin.Finish()"), messagesToUnity());
		assertFalse(new File(iconPath).exists());

		// A result for a request the picker did not make must send nothing, so the count stays at
		// the two messages above.
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 2);
		Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(other, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(64, 64))));
		assertEquals(2, messagesToUnity().size());

		// A null destination must start no picker at all.
		DFBActivity.showFileSelectDialog(null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	private Intent sharedIntent() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareTextPutsTitleAndDescriptionOnTheIntent() {
		activity.Share("Daifugo", "I won!", null);

		Intent send = sharedIntent();
		assertEquals("text/plain", send.getType());
		// Title and description are joined with a single tab.
		assertEquals("Daifugo\tI won!", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareImageHandsOnACopyThroughTheFileProvider() throws Exception {
		File picture = picture(64, 64);
		activity.Share("Daifugo", "My icon", picture.getPath());

		Intent send = sharedIntent();
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		// The stream is a content URI under the package's file provider and keeps the picture's
		// file name; reading it back must give the picture's exact bytes.
		assertEquals("content://jp.velbetor.Daifugo3min.fileprovider/shared_images/picture.png", stream.toString());
		try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
			assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), in.readAllBytes()));
		}
	}

	@Test
	public void shareOfMissingFileOpensNothing() {
		activity.Share("Daifugo", "gone", new File(activity.getCacheDir(), "gone.png").getPath());

		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void debugCallsLogTheirLine() {
		// One static and one instance debug call, each expected to log three dashes and its own
		// name under the same tag.
		DFBActivity.aaa();
		activity.bbb();

		List<String> lines = ShadowLog.getLogsForTag("ohwada").stream().map(log -> log.msg).collect(Collectors.toList());
		assertEquals(List.of("---aaa", "---bbb"), lines);
	}
}
