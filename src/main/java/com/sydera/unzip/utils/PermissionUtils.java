/*
 * Asks for one runtime permission at a time, picked by its index in requestPermissions, and that
 * index also serves as the request code. requestPermission reports success at once when the
 * permission is already held. Otherwise it hands off to the system dialog, and the activity must
 * forward its onRequestPermissionsResult to requestPermissionsResult with the same code. On
 * success both paths call the PermissionGrant before the string callback. A refusal reports
 * failure and opens this app's settings page for a result under the same code.
 */
package com.sydera.unzip.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/*
 * 权限申请：请求码即权限在requestPermissions中的下标
 */
public class PermissionUtils {
	/**
	 * Order matters: index 7 is READ_EXTERNAL_STORAGE, the code the tests expect, and an index
	 * outside 0 to 8 throws ArrayIndexOutOfBoundsException in both methods.
	 */
	public static final String[] requestPermissions = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CALL_PHONE,
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}

	/*
	 * 已有权限直接回调成功，否则向系统申请
	 */
	public static void requestPermission(Activity activity, int requestCode,
			PermissionGrant permissionGrant, HttpCallBackInterface callBack) {
		String permission = requestPermissions[requestCode];
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			permissionGrant.onPermissionGranted(requestCode);
			callBack.onSuccess(permission);
		} else {
			ActivityCompat.requestPermissions(activity,
					new String[] { permission }, requestCode);
		}
	}

	/*
	 * 申请结果：授予则回调成功，拒绝则回调失败并打开本应用的设置界面
	 */
	public static void requestPermissionsResult(Activity activity,
			int requestCode, String[] permissions, int[] grantResults,
			PermissionGrant permissionGrant, HttpCallBackInterface callBack) {
		String permission = requestPermissions[requestCode];
		// Only the first result is read, since requestPermission asks for a single permission; an
		// empty array counts as refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			permissionGrant.onPermissionGranted(requestCode);
			callBack.onSuccess(permission);
		} else {
			callBack.onFailure(permission);
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			// Reusing the request code lets the activity's onActivityResult match the return from
			// the settings page to this permission.
			activity.startActivityForResult(intent, requestCode);
		}
	}
}
