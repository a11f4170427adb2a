/*
 * Lets Unity game code pick a picture from the gallery and turn it into a square PNG thumbnail,
 * and share text or an image through the system chooser. showFileSelectDialog stores the target
 * path in a static field and starts a pick with request code 1. onActivityResult sends that code
 * to handleSelectionResult, which loads, downsamples, rotates by EXIF, crops and scales the image,
 * writes it to the stored path and reports back through UnitySendMessage. Share copies the image
 * into app storage first so that a FileProvider URI can be handed to other apps.
 */
package jp.velbetor.Daifugo3min.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.velbetor.lib.FileSharer;

public class DFBActivity extends UnityPlayerActivity {
	/**
	 * Output path for the next picked image. showFileSelectDialog sets it and
	 * handleSelectionResult reads it when the pick result arrives; it is static because the static
	 * setter runs before this activity receives the result.
	 */
	private static String selectedImagePath;

	/**
	 * Reads the EXIF orientation of the picked image and returns the clockwise angle to apply. It
	 * falls back to 0 whenever the intent, URI, file path or tag is missing, or the file cannot be
	 * read.
	 */
	private float getImageRotation(Intent intent) {
		if (intent == null) return 0.0f;

		Uri uri = intent.getData();
		if (uri == null) return 0.0f;

		String path = null;
		// Content URIs are resolved to a file path through the media DATA column, since
		// ExifInterface is built from a path here; other schemes use the URI path directly.
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
		    Cursor cursor = getContentResolver().query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
		    if (cursor != null) {
		        if (cursor.moveToFirst()) path = cursor.getString(0);
		        cursor.close();
		    }
		} else
		    path = uri.getPath();
		if(path == null) return 0.0f;

		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
		    e.printStackTrace();
			return 0.0f;
		}

		String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION); //"1":通常, "6":90度回転, "8": 270度回転, "3":180度回転
		if (orientationStr == null) return 0.0f;

		int orientationInt = Integer.parseInt(orientationStr);
		float rotation = 0.0f;
		switch (orientationInt) {
		case 3:
		    rotation = 180.0f;
		    break;
		case 6:
			rotation = 90.0f;
			break;
		case 8:
			rotation = 270.0f;
			break;
		case 1:
		default:
			break;
		}

		return rotation;
	}

    /**
     * Subfolder of the app files directory that FileSharer copies shared images into;
     * getUriForFile needs a FileProvider with this authority that is configured to serve that
     * folder.
     */
    private static String sharedImagesDir = "shared_images";
 	private static String fileProviderAuthority = "jp.velbetor.Daifugo3min.fileprovider";
     public static void aaa() {
        Log.d("ohwada","---aaa");
    }

    public void bbb() {
        Log.d("ohwada","---bbb");
    }

        /**
         * Builds an ACTION_SEND intent and shows it in a chooser; the selectedImagePath parameter
         * shadows the static field. Any exception, including a failed copy or a path outside the
         * provider's roots, is only logged, so the caller gets no failure signal.
         */
        public void Share(String title, String description, String selectedImagePath){
    try {
        Log.d("ohwada","---Plugin:Share_1");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Log.d("ohwada","---Plugin:Share_2");

        if (selectedImagePath == null) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/png");
        }
        Log.d("ohwada","---Plugin:Share_3 ");

        // Text is sent only when description is non-null, as title, a tab, then description; a
        // null description leaves EXTRA_TEXT null even when a title is given.
        String text = null;
        if (description != null) {
            text = title + "\t" + description;
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Log.d("ohwada","---Plugin:Share_4_1");

        // The image is copied into app storage first, because FileProvider only hands out URIs for
        // files under its configured directories.
        if (selectedImagePath != null) {
            FileSharer sharer = new FileSharer(this);
            Log.d("ohwada","---Plugin:Share_5");
            File imageFile = sharer.share(new File(selectedImagePath), sharedImagesDir);
            Log.d("ohwada","---Plugin:Share_6");
            Uri imageUri = FileProvider.getUriForFile(this, fileProviderAuthority, imageFile);
            Log.d("ohwada","---Plugin:Share_7 = " + imageUri.getPath());
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            Log.d("ohwada","---Plugin:Share_8");
        }

        Log.d("ohwada","---Plugin:Share_9");
        Intent share = Intent.createChooser(intent, "");
        Log.d("ohwada","---Plugin:Share_10");
        share.putExtra("android.intent.extra.EXTRA_INITIAL_INTENTS", intent);
        Log.d("ohwada","---Plugin:Share_11");

        startActivity(share);
        Log.d("ohwada","---Plugin:Share_12");

    }catch (Exception e) {
        Log.d("ohwada","---Plugin:Share_Error = " + e );
    }

   }




	private Bitmap loadBitmapFromIntent(Intent intent) {
		Bitmap selectedImage = null;

		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(intent.getData());
			selectedImage = decodeSampledBitmap(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return selectedImage;
	}

	/**
	 * Picks a sample size from the byte count the stream reports. Under 1 MiB the image decodes at
	 * full size; 3.5 MiB gives 3 + 1 = 4, so the decoder returns roughly a quarter of each
	 * dimension.
	 */
	private Bitmap decodeSampledBitmap(InputStream inputStream) throws IOException {

		int availableBytes = inputStream.available();
		int MB = (int) Math.pow(2.0f, 20.0f);

		int scale = (availableBytes / MB) + 1;

		Bitmap resizedBitmap = null;
		if (scale == 1) {
			resizedBitmap = BitmapFactory.decodeStream(inputStream);
		}
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;

			resizedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
		}

		return resizedBitmap;
	}

	/**
	 * Crops the centred square of the shorter side and scales it so that side becomes EDGE. For
	 * 400x300 this gives side 300, cropX 50, cropY 0 and scaleRatio max(0.32, 0.4267) = 0.4267, so
	 * the result is 128x128.
	 */
	private Bitmap makeSquareThumbnail(Bitmap srcBitmap, Intent intent) {
		final int EDGE = 128;
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		float scaleRatio = Math.max((float)EDGE / width, (float)EDGE / height);

		float rotation = getImageRotation(intent);

		int side = Math.min(width, height);
		int cropX = (width - side) / 2;
		int cropY = (height - side) / 2;

		Matrix mat = new Matrix();
		// Rotation is added before the scale, so the EXIF correction applies to the cropped
		// square; createBitmap with filter true smooths the scaling.
		if(rotation != 0.0f) mat.postRotate(rotation);
		mat.postScale(scaleRatio, scaleRatio);
		return Bitmap.createBitmap(srcBitmap, cropX, cropY, side, side, mat, true);
	}

	/**
	 * Returns what compress returned. It returns false for null input or when the file cannot be
	 * opened.
	 */
	private boolean saveBitmapAsPng(Bitmap bitmap, String path) {
		if(bitmap == null || path == null)
		    return false;

		{
			File file = new File(path);
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(file);
				// PNG is lossless, so the quality argument 100 has no effect on the output.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Called from Unity with the path the thumbnail should be written to; a null path returns
	 * without opening the picker. The pick intent starts on the UI thread of the current Unity
	 * activity, and its result comes back to onActivityResult with request code 1.
	 */
	public static void showFileSelectDialog(String selectedImagePath) {
		Log.d("DFBActivity", "showFileSelectDialog(" + selectedImagePath + ")");
		if(selectedImagePath == null) return;

		DFBActivity.selectedImagePath = selectedImagePath;

		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				activity.startActivityForResult(intent, 1);
			}
		});
	}

	void handleSelectionResult(int resultCode, Intent intent) {
		String result = "";

		// do/while(false) lets each failed step break straight to the final message, so Unity
		// always receives Finish: the saved path on success, or an empty string otherwise.
		do {
			if(resultCode != RESULT_OK) break;

			Bitmap loadedBitmap = loadBitmapFromIntent(intent);
			if(loadedBitmap == null) break;

			Bitmap squaredBitmap = makeSquareThumbnail(loadedBitmap, intent);
			if(loadedBitmap.hashCode() != squaredBitmap.hashCode())
				loadedBitmap.recycle();

			boolean isSaved = saveBitmapAsPng(squaredBitmap, selectedImagePath);
			if(isSaved) {
			    result = selectedImagePath;
			}

			squaredBitmap.recycle();
		} while(false);

		UnityPlayer.UnitySendMessage("DialogPlugin", "Finish", result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("DFBActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);

		// Only request code 1, used by showFileSelectDialog, is handled; other codes skip both the
		// superclass call and the thumbnail handling.
		if (requestCode == 1) {
			super.onActivityResult(requestCode, resultCode, intent);
			handleSelectionResult(resultCode, intent);
		}
	}

}
