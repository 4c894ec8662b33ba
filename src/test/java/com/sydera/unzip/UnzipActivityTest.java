package com.sydera.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.sydera.unzip.view.MyProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
	private static final String LOW_SPACE = "磁盘空间不足2048M,请先释放磁盘空间";

	@Before
	public void resetStatics() {
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		UnzipActivity.MORE = true;
		UnzipActivity.SD_CARD_PATH = storage;
		UnzipActivity.SD_CARD_PATH2 = storage + "/Android/data/Unzip/com.vector3d.uatc.ly";
	}

	private UnzipActivity open() {
		return Robolectric.buildActivity(UnzipActivity.class).setup().get();
	}

	@Test
	public void screenOpensWithItsViews() {
		UnzipActivity activity = open();
		MyProgressBar bar = activity.findViewById(R.id.progressBar);
		assertEquals(100, bar.getMax());
		assertEquals("游戏攻略", ((TextView) activity.findViewById(R.id.startweb_tv)).getText().toString());
		assertNotEquals(0, activity.findViewById(R.id.install).getVisibility());
	}

	@Test
	public void grantedStoragePermissionGoesStraightOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		UnzipActivity activity = open();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// no free space is registered: reaching the space check shows the unpacking went on
		assertEquals(LOW_SPACE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionIsAskedRefusalOpensSettingsAndGrantGoesOn() {
		UnzipActivity activity = open();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(7, request.requestCode);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

		activity.onRequestPermissionsResult(7, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.sydera.unzip"), settings.getData());
		assertNull(ShadowToast.getTextOfLatestToast());
		// back from the settings page, the screen asks again
		shadowOf(activity).receiveResult(settings, 0, null);
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(7, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(LOW_SPACE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backButtonClosesTheScreen() {
		UnzipActivity activity = open();
		activity.findViewById(R.id.back_ib).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void guideLinkIsUnderlinedAndOpensTheGuide() {
		UnzipActivity activity = open();
		TextView link = activity.findViewById(R.id.startweb_tv);
		assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		link.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://site.example/gonglue/13549.html"), intent.getData());
	}
}
