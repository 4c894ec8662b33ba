/*
 * Robolectric tests that drive UnzipActivity through its whole flow: the storage permission, the
 * free-space check, copying the bundled apk on a background thread, merging and unpacking the data
 * packages on the main thread, and counting down to the install intent. Before each test,
 * resetStatics points the activity's static paths at the emulated external storage and empties
 * FileProvider's cached roots. unpackAll registers 4 GB free, grants the permission and records
 * each distinct step text until the install button shows. While it waits, waitFor pumps the main
 * looper so work posted from the copy thread runs. Tests that register no stats take the low-space
 * path.
 */
package com.sydera.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydera.unzip.view.MyProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
	/**
	 * Exact toast text for the low-space case; assertions compare whole strings, so this must
	 * match the activity's wording character for character.
	 */
	private static final String LOW_SPACE = "磁盘空间不足2048M,请先释放磁盘空间";
	private static final String END = "资源包解压完毕，请安装游戏主程序！";
	/**
	 * Relative to external storage; resetStatics and the install-move test both build paths from
	 * it.
	 */
	private static final String GAME_FOLDER = "Android/data/Unzip/com.vector3d.uatc.ly";

	private File storage;
	/**
	 * Step texts in the order shown, with consecutive repeats dropped by the watcher in unpackAll;
	 * JUnit makes a new instance per test, so it always starts empty.
	 */
	private final List<String> shownSteps = new ArrayList<>();

	@Before
	public void resetStatics() throws Exception {
		storage = Environment.getExternalStorageDirectory();
		// The static fields outlive each test's activity, so they are set to this test's storage
		// root before anything opens.
		UnzipActivity.SD_CARD_PATH = storage.getAbsolutePath();
		UnzipActivity.GAME_PATH = storage.getAbsolutePath() + "/" + GAME_FOLDER;
		// FileProvider keeps the roots of the first test's external storage
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static map; clearing it makes the next getUriForFile resolve its
		// roots against this test's storage instead of a stale one.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	private UnzipActivity open() {
		// setup() runs create, start, postCreate, resume and visible in one call.
		return Robolectric.buildActivity(UnzipActivity.class).setup().get();
	}

	private void grantStorage() {
		// Granting before the screen opens means the activity finds the permission held and never
		// shows the dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/* Opens the screen with 4 GB free and the permission granted, and waits until the install button shows. */
	private UnzipActivity unpackAll() throws InterruptedException {
		// ShadowStatFs uses 4096-byte blocks, so 1,000,000 available blocks is 4,096,000,000
		// bytes, above the 2048 M the low-space message names.
		ShadowStatFs.registerStats(storage, 2_000_000, 1_000_000, 1_000_000);
		grantStorage();
		// Only create runs here, so the watcher is attached before the remaining lifecycle steps
		// and no early step text is missed.
		ActivityController<UnzipActivity> controller = Robolectric.buildActivity(UnzipActivity.class).create();
		UnzipActivity activity = controller.get();
		TextView step = activity.findViewById(R.id.progressBar_inds_tv);
		step.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The same text can be set more than once in a row; only a change from the last
				// recorded entry is added.
				if (shownSteps.isEmpty() || !shownSteps.get(shownSteps.size() - 1).equals(s.toString()))
					shownSteps.add(s.toString());
			}
		});
		// Same lifecycle steps that setup() would run after create.
		controller.start().postCreate(null).resume().visible();
		Button install = activity.findViewById(R.id.install);
		// The install button appearing marks the end of unpacking; if it never shows, waitFor
		// gives up silently and the caller's assertions fail instead.
		waitFor(() -> install.getVisibility() == View.VISIBLE);
		return activity;
	}

	/* The apk is copied on a thread of its own, and the unpacking goes on after it on the main thread. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds of 50 ms, about 30 seconds; a timeout ends the loop without error.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Sleeping lets the background copy progress in real time, and idle() then runs
			// whatever it has posted to the paused main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void waitForToast() throws InterruptedException {
		// Any toast counts; tests that need a particular one assert its text afterwards.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private byte[] asset(UnzipActivity activity, String name) throws Exception {
		// The bundled asset is the reference for byte-for-byte checks of the copied apk.
		try (InputStream in = activity.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	private String read(String path) throws Exception {
		// Decoded as UTF-8 so file contents can be compared as strings.
		return new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8);
	}

	private String text(UnzipActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertInstall(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The apk must be offered as a content URI through the app's FileProvider rather than as a
		// file path.
		assertEquals(Uri.parse("content://com.vector3d.uatc.ly/game/aaa.apk"), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Without the read grant the package installer could not open the content URI.
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void screenOpensWithItsViews() {
		UnzipActivity activity = open();
		MyProgressBar bar = activity.findViewById(R.id.progressBar);
		// Max 100 makes progress read directly as a percentage.
		assertEquals(100, bar.getMax());
		assertEquals("游戏攻略", ((TextView) activity.findViewById(R.id.startweb_tv)).getText().toString());
		// 0 is View.VISIBLE, so the install button starts hidden.
		assertNotEquals(0, activity.findViewById(R.id.install).getVisibility());
	}

	@Test
	public void grantedStoragePermissionGoesStraightOnAndCopiesTheApk() throws Exception {
		grantStorage();
		UnzipActivity activity = open();
		waitForToast();
		// Null means no request was made, because the permission was already held.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// With no stats registered the unpacking never runs, so the copied apk stays at the
		// storage root.
		assertArrayEquals(asset(activity, "aaa.apk"), Files.readAllBytes(new File(storage, "aaa.apk").toPath()));
	}

	@Test
	public void theScreenGoesOnWhileTheApkIsCopied() throws Exception {
		// a pipe in the apk's place holds the copy until the reader opens it, 3 s at the latest
		File apk = new File(storage, "aaa.apk");
		// Needs a host with the mkfifo command; the pipe must exist before the screen opens, or
		// the copy would write a regular file.
		new ProcessBuilder("mkfifo", apk.getPath()).start().waitFor();
		CountDownLatch resumed = new CountDownLatch(1);
		FutureTask<byte[]> reader = new FutureTask<>(() -> {
			// If open() blocked on the copy, the latch times out after 3 s; the reader still
			// drains the pipe so nothing hangs, but it returns null and the comparison fails.
			boolean screenWentOn = resumed.await(3, TimeUnit.SECONDS);
			try (InputStream in = new BufferedInputStream(new FileInputStream(apk))) { // FileInputStream.readAllBytes seeks, which a pipe refuses
				byte[] copied = in.readAllBytes();
				return screenWentOn ? copied : null;
			}
		});
		new Thread(reader).start();
		grantStorage();
		UnzipActivity activity = open();
		// Reached only if open() returned without waiting for the copy, which cannot finish before
		// the reader opens the pipe.
		resumed.countDown();
		// get() blocks until the reader has drained the pipe, which ends when the copy thread
		// closes its side.
		assertArrayEquals(asset(activity, "aaa.apk"), reader.get());
	}

	@Test
	public void lowSpaceSaysSoUnpacksNothingAndClosesThreeSecondsLater() throws Exception {
		grantStorage();
		UnzipActivity activity = open();
		waitForToast();
		assertEquals(LOW_SPACE, ShadowToast.getTextOfLatestToast());
		// Virtual time: at 2.9 s the screen is still open, and the next 100 ms crosses the 3 s
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
		// No data folder shows that unpacking never began.
		assertFalse(new File(storage, "data").exists());
	}

	@Test
	public void splitPartsAreMergedIntoOneFile() throws Exception {
		unpackAll();
		// Both parts are joined in this order with nothing between them.
		assertEquals("part 10 of the game data\npart 11 of the game data\n", read("data/game.obb"));
	}

	@Test
	public void dataPackagesAreUnpackedInOrderWithTheirFolders() throws Exception {
		unpackAll();
		assertEquals("data package Sres1\n", read("data/sres1.txt"));
		// Paths inside a package keep their folders, so levels/ is created under data.
		assertEquals("level 1\n", read("data/levels/level1.txt"));
		assertEquals("level 2\n", read("data/levels/level2.txt"));
	}

	@Test
	public void progressFollowsTheUnpacking() throws Exception {
		UnzipActivity activity = unpackAll();
		List<String> expected = new ArrayList<>();
		// Six package steps, numbered 1 to 6, then the end message; a missing or out-of-order step
		// fails the equality.
		for (int n = 1; n <= 6; n++)
			expected.add("正在解压游戏数据包" + n + "(请勿关闭程序)");
		expected.add(END);
		assertEquals(expected, shownSteps);
		assertEquals(100, ((MyProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		assertEquals("100%", text(activity, R.id.progressBar_tv));
	}

	@Test
	public void theEndShowsInstallMovesTheApkAndCountsDown() throws Exception {
		UnzipActivity activity = unpackAll();
		assertEquals(END, text(activity, R.id.progressBar_inds_tv));
		// The apk was moved, not copied: it is gone from the root and present under the game
		// folder.
		assertFalse(new File(storage, "aaa.apk").exists());
		assertArrayEquals(asset(activity, "aaa.apk"),
				Files.readAllBytes(new File(storage, GAME_FOLDER + "/aaa.apk").toPath()));
		// The countdown label appears with the button and reads 19 right after unpacking ends.
		assertEquals("安装游戏主程序(19)", text(activity, R.id.install));
		// One virtual second ticks it down by exactly one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("安装游戏主程序(18)", text(activity, R.id.install));
	}

	@Test
	public void countdownEndInstallsTheApk() throws Exception {
		UnzipActivity activity = unpackAll();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// 21 virtual seconds carry the countdown past its end; exactly one install intent follows
		// and the label loses its number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertInstall(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("安装游戏主程序", text(activity, R.id.install));
	}

	@Test
	public void installClickInstallsAtOnceAndEndsTheCountdown() throws Exception {
		UnzipActivity activity = unpackAll();
		activity.findViewById(R.id.install).performClick();
		// Runs what the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertInstall(shadowOf(activity).getNextStartedActivity());
		// Running past where the countdown would have ended starts nothing more, so the click
		// stopped the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storagePermissionIsAskedRefusalOpensSettingsAndGrantGoesOn() throws Exception {
		UnzipActivity activity = open();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// 7 is the index of READ_EXTERNAL_STORAGE in PermissionUtils.requestPermissions.
		assertEquals(7, request.requestCode);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

		activity.onRequestPermissionsResult(7, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// Refusal opens the settings page for a result and shows no toast.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.sydera.unzip"), settings.getData());
		assertNull(ShadowToast.getTextOfLatestToast());
		// back from the settings page, the screen asks again
		shadowOf(activity).receiveResult(settings, 0, null);
		// assertNotSame compares identity, so even an identical new request counts as asking
		// again.
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

		// The grant goes into the application state first, so it agrees with the result passed in.
		grantStorage();
		activity.onRequestPermissionsResult(7, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		waitForToast();
		// No stats are registered here, so going on after the grant ends in the low-space toast.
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
		// The guide link must be drawn with the underline paint flag set.
		assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		link.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://site.example/gonglue/13549.html"), intent.getData());
	}
}
