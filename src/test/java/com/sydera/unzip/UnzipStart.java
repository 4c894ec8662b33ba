/*
 * Runs the whole flow once with no assertions and prints the outcome, so it fails only if
 * something throws. The activity's static paths point at the emulated storage, and 4,096,000,000
 * free bytes are registered before the screen opens. Any permission the screen asks for is granted
 * by hand and delivered as a result. The main looper is then pumped until the install button
 * shows, and 21 further virtual seconds let the countdown finish before the printout.
 */
package com.sydera.unzip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/*
 * The start: Robolectric plays the phone. It gives external storage 4 GB free, opens UnzipActivity,
 * grants the storage permission when the screen asks, waits for the unpacking and the install
 * countdown, then prints what the screen shows, the files written and any activity it started.
 * Run it with: mvn -B test -Dtest=UnzipStart
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipStart {
	@Test
	public void start() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		UnzipActivity.SD_CARD_PATH = storage.getAbsolutePath();
		UnzipActivity.GAME_PATH = storage.getAbsolutePath() + "/Android/data/Unzip/com.vector3d.uatc.ly";
		ShadowStatFs.registerStats(storage, 2_000_000, 1_000_000, 1_000_000);

		UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Null when the permission was already held; the check keeps the run going either way.
		if (asked != null) {
			System.out.println("The screen asks for " + asked.requestedPermissions[0] + "; granted.");
			// The grant goes into the application state before the result is delivered, matching
			// what a real grant leaves behind.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
		}
		Button install = activity.findViewById(R.id.install);
		// Same bounded wait as in the tests: up to 600 rounds of 50 ms, idling the looper each
		// round so posts from the copy thread run; 0 is View.VISIBLE.
		for (int i = 0; i < 600 && install.getVisibility() != 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 21 virtual seconds take the install countdown past its end, so the install intent is
		// started before printing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

		System.out.println("progressBar_tv: " + ((TextView) activity.findViewById(R.id.progressBar_tv)).getText());
		System.out.println("progressBar_inds_tv: " + ((TextView) activity.findViewById(R.id.progressBar_inds_tv)).getText());
		System.out.println("startweb_tv: " + ((TextView) activity.findViewById(R.id.startweb_tv)).getText());
		System.out.println("install: " + install.getText() + (install.getVisibility() == 0 ? " (shown)" : " (hidden)"));
		System.out.println("Files under external storage:");
		// Files.walk keeps directory handles open until closed, hence try-with-resources.
		try (Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("  "
					+ storage.toPath().relativize(f) + " (" + f.toFile().length() + " bytes)"));
		}
		Intent started;
		// Drains the queue of started activities, printing each intent in the order it was
		// started.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("Started: " + started.getAction() + " " + started.getDataString() + " type " + started.getType());
		}
	}
}
