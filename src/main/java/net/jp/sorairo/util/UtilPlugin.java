/*
 * An Android Fragment subclass used as a singleton that Unity code calls for device information
 * and small platform actions. Its constructor takes UnityPlayer.currentActivity, registers a
 * battery broadcast receiver and a signal-strength listener, and stores each battery update in
 * three fields before forwarding it to the Unity object "PluginUtility". The static create, get,
 * destroy, pause and resume helpers call the instance's lifecycle overrides directly, and those
 * overrides remove and re-add the receiver and listener. The query methods read the package
 * manager, telephony, network interfaces and connectivity through the captured Activity.
 * saveScreenShot copies an image file into shared storage, and openDatePicker shows a dialog; both
 * report back through UnitySendMessage callbacks.
 */
package net.jp.sorairo.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Built only through the private constructor, and no code in this class adds it to a
 * FragmentManager; its lifecycle methods run because the static helpers call them.
 */
public class UtilPlugin extends Fragment {

	private static final String TAG = UtilPlugin.class.getSimpleName();
	private static UtilPlugin instance;
	/**
	 * Set at construction and cleared by onDestroy; every method that uses it throws
	 * NullPointerException once it is null.
	 */
	private Activity unityActivity;

	private BroadcastReceiver batteryReceiver = null;
	private PhoneStateListener signalListener = null;

	/**
	 * These hold the raw extras from the latest ACTION_BATTERY_CHANGED broadcast and stay 0 until
	 * the first one arrives.
	 */
	private int batteryLevel = 0;
	private int batteryScale = 0;
	private int batteryStatus = 0;

	private UtilPlugin() {

		// currentActivity must be non-null here, or the registerReceiver call below throws.
		unityActivity = UnityPlayer.currentActivity;

		// バッテリー取得
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

					// The payload is "level,scale,status", for example "85,100,2".
					UnityPlayer.UnitySendMessage("PluginUtility", "CallBackBatteryChanged", "" + batteryLevel + "," + batteryScale + "," + batteryStatus);
				}
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver normally gets the current
		// state right after it registers.
		unityActivity.registerReceiver(batteryReceiver, iFilter);

		signalListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// Signal changes are only logged; nothing is stored or sent to Unity.
				Log.d(TAG, "SIGNAL=" + signalStrength.getCdmaDbm() + "," + signalStrength.getEvdoDbm());
			}
		};
		getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/**
	 * インスタンス生成
	 */
	static public void createInstance() {
		// Destroying first unregisters the previous instance's receiver and listener, so only one
		// instance reports battery changes.
		destroyInstance();
		instance = new UtilPlugin();
	}

	/**
	 * インスタンス破棄
	 */
	static public void destroyInstance() {
		if (instance != null) {
			instance.onDestroy();
			instance = null;
		}
	}

	/**
	 * インスタンス取得
	 */
	static public UtilPlugin getInstance() {
		// Creates the instance lazily, so the first call registers the receiver and listener.
		if (instance==null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * インスタンス一時停止
	 */
	public static void pauseInstance() {
		if (instance != null) {
			instance.onPause();
		}
	}

	/**
	 * インスタンス再開
	 */
	public static void resumeInstance() {
		if (instance != null) {
			instance.onResume();
		}
	}

	/**
	 * OnDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unityActivity.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered by onPause.
		}
		// Stops signal-strength callbacks for this listener.
		getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_NONE);
		unityActivity = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume must alternate: unregisterReceiver throws IllegalArgumentException for
		// a receiver that is not registered, and this call does not catch it.
		unityActivity.unregisterReceiver(batteryReceiver);
		getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the same filter as the constructor, so resuming restores the registration exactly.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		unityActivity.registerReceiver(batteryReceiver, iFilter);
		getTelephonyManager().listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	TelephonyManager getTelephonyManager() {
		return (TelephonyManager)unityActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public int getCurrentBattery(){
		// Integer percent: level 45 with scale 50 gives 4500/50 = 90. The zero-scale guard avoids
		// dividing by zero before any broadcast arrives.
		return (batteryScale == 0) ? 0 : (batteryLevel * 100/batteryScale);
	}

	public boolean getCurrentBatteryCharged(){
        // True for charging or full. Discharging, not charging, unknown, and the initial 0 all
        // give false.
        return  (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
	}

	public String getAndroidId() {
		return Settings.Secure.getString(unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getIMEI() {
		// getDeviceId and getSubscriberId need the phone-state permission; without it the platform
		// throws SecurityException.
		return ((TelephonyManager)unityActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public String getIMSI() {
		return ((TelephonyManager)unityActivity.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	public String getMacAddress(String _name) {
		// Returns "" when no interface matches, when the matching interface has no hardware
		// address, or on any exception.
		String mac = "";

		try {
			List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface networkInterface : networkInterfaces) {

				String name = networkInterface.getName();
				// The name match is exact and case-sensitive. The loop does not break, so the last
				// matching interface wins.
				if(name == null || _name.compareTo(name) != 0) continue;

				byte mac_byte[] = networkInterface.getHardwareAddress();

				if(mac_byte == null) continue;

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac_byte.length; i++) {
					// Each byte becomes two lowercase hex digits with no separator, so 0A:1B:...
					// becomes "0a1b...".
					sb.append(String.format("%02x", mac_byte[i]));
				}

				mac = sb.toString();
			}
		}
		catch (Exception e) {}
		return mac;
	}

	public boolean isRoot(){
		boolean isrooted = false;
		PackageManager pm;
		pm = unityActivity.getPackageManager();

		try {
			// Returns true only when this fixed package name is installed.
			pm.getApplicationInfo("com.noshufou.android.su", 0);
			isrooted = true;
		}catch(PackageManager.NameNotFoundException e){
		}
		return isrooted;
	}

	public void startActivity(Activity _activity,String _scheme){
		Uri uri = Uri.parse(_scheme);
		// If no activity handles the URI, ActivityNotFoundException reaches the caller.
		_activity.startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}

	public void launchApp(String packageName) {
		// Any failure in the lookup or the launch, such as an unknown package, is swallowed, so
		// the call simply does nothing.
		try {
			PackageManager manager = unityActivity.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(packageName);
			unityActivity.startActivity(i);

		}catch (Exception e){

		}
	}

	public String getVersionName(){

		PackageManager packageManager = unityActivity.getPackageManager();
		String packageName = unityActivity.getPackageName();
		// Stays "" if the package info cannot be read.
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public String getInstalledApp(){
		String applist = "";
		final PackageManager pm = unityActivity.getPackageManager();
		List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);

		for(ApplicationInfo appInfo: appInfos){
			// Every package name is followed by a comma, including the last, for example
			// "a.b,c.d,".
			applist += appInfo.packageName + ",";
		}

		return applist;
	}

	public String getHardwareInfo(){
		// Three Build fields joined by commas.
		return Build.BOARD + "," + Build.USER + "," + Build.HARDWARE;
	}

	public boolean checkInstalled(String _packageName){

		// Only whether the package exists matters; the meta-data that is read is not used.
		boolean ischeck = true;
		try {
			unityActivity.getPackageManager().getApplicationInfo(_packageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			ischeck = false;
		}
		return ischeck;
	}

	public boolean CheckVpn(){
		ConnectivityManager manager = (ConnectivityManager)unityActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = manager.getAllNetworks();
        boolean isVpn = false;
        int i = 0;
        // Stops at the first network whose capabilities include the VPN transport.
        while(i < networks.length){
            NetworkCapabilities caps = manager.getNetworkCapabilities(networks[i]);
            if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                isVpn = true;
                break;
            }
            i += 1;
        }
        return isVpn;
	}
	
	public void CopyClipBoard(String _str){
		ClipboardManager cm = (ClipboardManager)unityActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cp = ClipData.newPlainText("copied_text", _str);
		cm.setPrimaryClip(cp);
	}


	/*
	 * ScreenShot ----------------------------------------------------------------
	 */
	public void saveScreenShot(String _path,String _saveDirName){
		Log.d("examplestudio", "aaa_0");
		File tmpFile = new File(_path);
		// ERROR1 means the source file does not exist.
		if(!tmpFile.exists()){
			Log.d(TAG, "[saveScreenShot]File Is Not Exist Error!!");
			UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishSaveScreenShot", "ERROR1");
			return;
		}

		Log.d("examplestudio", "aaa_1");

        // The directory and the full name built from it are used only on the pre-Q branch; Q and
        // later insert into MediaStore by display name.
        File saveDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/examplestudio/" + _saveDirName +"/");
        Log.d(TAG, "saveDirectory=" + saveDirectory.getAbsolutePath());

        try{
            if (!saveDirectory.exists()){
                saveDirectory.mkdirs();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishSaveScreenShot", "ERROR2");
        }        

        Date date = new Date();
        // Both branches use the same stamp, giving names of the form sc-yyyyMMdd_HHmmss.png.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String name = saveDirectory.getAbsolutePath() + "/sc-" + simpleDateFormat.format(date) + ".png";

        try {
        	final byte[] image;
        	try (FileInputStream fis = new FileInputStream(tmpFile)) {
        		// available() sizes the buffer for a local file, which is then read in one call.
        		image = new byte[fis.available()];
        		fis.read(image);
        	}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            	ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "sc-" + simpleDateFormat.format(date) + ".png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // IS_PENDING 1 keeps the new item hidden from other apps until it is cleared after
                // the write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                final ContentResolver resolver = unityActivity.getApplicationContext().getContentResolver();
                final Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                final Uri item = resolver.insert(collection, values);

                try (OutputStream os = resolver.openOutputStream(item)) {
                    os.write(image);
                }

				values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            }
			else {
				File file = new File(name);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(image);
                    fos.flush();
                }

                String[] path = {name};
                String[] mimeType = {"image/png"};
                // On this path scanListener sends SUCCESS when the scan finishes.
                MediaScannerConnection.scanFile(unityActivity.getApplicationContext(), path, mimeType, scanListener);
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishSaveScreenShot", "ERROR3");
            return;
        }
        // Reached only on the Q-and-later branch; the older branch returns and relies on
        // scanListener.
        UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishSaveScreenShot", "SUCCESS");
    }
	
    /**
     * Sends SUCCESS whatever the uri is, once the media scan of the written file completes.
     */
    MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "Scanned " + path + ":");
            Log.d(TAG, "-> uri=" + uri);
			UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishSaveScreenShot", "SUCCESS");
        }
    };


	// 高さ確認
	public void checkHeight(Activity _activity){
		// With adjust-resize, the window resizes when the soft keyboard appears.
		_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Log.d("TEST","CALL A");
	}


	/*
	 * DatePicker ----------------------------------------------------------------
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day) {
			// The month is passed through zero-based as DatePicker reports it, so January arrives
			// as 0.
			UnityPlayer.UnitySendMessage("PluginUtility", "CallBackFinishDateSet", year + "," + month + "," + day);
		}
	};

	public void openDatePicker(Activity _activity,int _year,int _month,int _day){
		// The initial month is passed straight to the dialog, so callers supply it zero-based too.
		DatePickerDialog datePickerDialog = new DatePickerDialog(_activity,dateSetListener, _year,_month,_day);
		datePickerDialog.show();
	}
}
