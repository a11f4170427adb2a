package jp.velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers used from Unity: a carrier check, an installed-package check, meta-data lookup
 * and app launch.
 */
public class Utility {

	public static final String TAG = "VelbetorLib";

	/**
	 *  キャリア名を指定して、電話機のSIMが一致しているか確認する
	 *  @param  int simOpt			1:docomo, 2:au, 3:SoftBank（それ以外は false）
	 *  @param  Activity activity	現在のActivityを渡す
	 *  @return boolean				現状ではチェック方法が手抜きなので、実行端末によって結果は常に変わる可能性がある。保証できないので注意。
	 */
	public static boolean checkSimOperator(int simOpt, Activity activity) {

		// The operator name is tried first. The numeric code list is consulted only when the name
		// does not match. An unknown simOpt returns false before either lookup.
		boolean hasCarrier = false;

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// SimOperatorName からキャリアを判断する
		String simOperatorName = tm.getSimOperatorName();
		Log.d(Utility.TAG, "simOperatorName=" + simOperatorName);

		switch(simOpt) {
			case 1: {
				// docomoかチェック
				if("NTT DOCOMO".equals(simOperatorName)) {
					hasCarrier = true;
				}
				break;
			}
			case 2: {
				// auかチェック
				if("KDDI".equals(simOperatorName)) {
					hasCarrier = true;
				}
				break;
			}
			case 3: {
				// SoftBankかチェック
				if("SoftBank".equals(simOperatorName)) {
					hasCarrier = true;
				}
				break;
			}
			default: return false;
		}
		if(hasCarrier == true) return true;
		// The operator code is compared by exact string equality with the entries below.
		String simOperator = tm.getSimOperator();
		Log.d(Utility.TAG, "simOperator=" + simOperator);

		List<String> array = new ArrayList<String>();
		switch(simOpt) {
			case 1: {
				// docomo
				array.add("44010");
				break;
			}
			case 2: {
				// au
				array.add("44053");
				array.add("44054");
				array.add("44070");
				array.add("44071");
				array.add("44072");
				array.add("44073");
				array.add("44074");
				array.add("44075");
				array.add("44076");
				break;
			}
			case 3: {
				// SoftBank
				array.add("44020");
				break;
			}
			default: return false;
		}
		for(String val: array) {
			if(val.equals(simOperator)) {
				hasCarrier = true;
				break;
			}
		}
		return hasCarrier;
	}

	/**
	 * 指定したアプリの有無をチェックする。指定したアプリがインストールされていれば TRUE そうでなければ FALSE を返す
	 * @access public
	 * @param String packageName 探したいアプリ名( $packageName ) の値を get
	 * @return Boolean 有無
	 */
	public static boolean checkInstalledApplication(String packageName) {

		// An unknown package raises NameNotFoundException, which gives false.
		Activity activity = UnityPlayer.currentActivity;

		try {
			activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 入力された meta-data の値を取得する
	 * @access public
	 * @param Context context
	 * @param String metaDataName 取りたい meta-data の値
	 * @return String metaData
	 */
	public static String getMetaString(Context context, String metaDataName) {

		String metaString = null;
		ApplicationInfo aInfo = null;

		try {
			aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		// 辞書の取得
		metaString = aInfo.metaData.getString(metaDataName);

		// Numeric meta-data is stored as an Integer, so getString gives null for it. For example,
		// 123 becomes "123". A key holding some other type yields "0".
		if (metaString == null) {
			if(aInfo.metaData.containsKey( metaDataName )) {
				metaString = String.valueOf( aInfo.metaData.getInt( metaDataName ) );
			}
		}

		return metaString;
	}

	/**
	 * 指定したアプリを起動します
	 * @access public
	 * @param String packageName 起動したいアプリ名( $packageName ) の値
	 * @return void
	 */
	public static void lunchApplication(String packageName) {

		Activity activity = UnityPlayer.currentActivity;

		// This is null when the package has no launcher activity. startActivity then throws, and
		// the catch below only prints it.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// 例外が発生した場合はシステムのエラーログを出力する
			e.printStackTrace();
		}
	}
}
