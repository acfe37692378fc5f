/*
 * Robolectric tests that drive MyService through six counters in shared preferences. Each test
 * seeds the counters with write, starts the service, then advances the main looper one second per
 * tick. It then checks the stored counters, the posted notifications and whether the service
 * stopped itself. KEYS and TITLES are parallel, so index i pairs a counter with its expected title
 * and with notification id i + 1.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

/** Plays the game's part: writes the counters into "TimeToNotify", starts the service, lets seconds pass. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Order matters: write, stored and the notification ids all index by position in this array.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
	static final String[] TITLES = {"Energy is Full", "Come Back!", "Your health is full",
			"Daily competition has ended", "Weekly competition has ended", "Monthly competition has ended"};

	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	final NotificationManager notifications =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Needs at least one value per key, in KEYS order; fewer throws
	 * ArrayIndexOutOfBoundsException. commit writes synchronously, so the values are in place
	 * before start.
	 */
	void write(int... values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], values[i]);
		}
		editor.commit();
	}

	int[] stored() {
		int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// Integer.MIN_VALUE marks a missing key, so a removed counter shows as MIN_VALUE
			// rather than as zero.
			values[i] = prefs.getInt(KEYS[i], Integer.MIN_VALUE);
		}
		return values;
	}

	MyService start() {
		// Only create() runs, yet the counters still change on each tick, so the countdown starts
		// without onStartCommand.
		return Robolectric.buildService(MyService.class, new Intent(context, MyService.class)).create().get();
	}

	static void tick() {
		// Runs the main-looper work due within one second, which is one countdown step in these
		// tests.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void countsDownPostsEachReminderOnItsTickAndStopsWhenAllArePast() {
		assertNotNull(context.getPackageManager().resolveService(new Intent(context, MyService.class), 0));
		// the game is not installed; the others fire when they reach -1, on ticks 1 to 5; energy last, on tick 6, at the edge
		// of its window (5000 -> -1000), and it is past on tick 7, which stops the service
		write(5000, 0, 1, 2, 3, 4);
		// The tick on which each counter reaches its firing point: energy goes 5000 to -1000 on
		// tick 6, and ReminderCallDuration goes 0 to -1 on tick 1.
		int[] firesOnTick = {6, 1, 2, 3, 4, 5};
		MyService service = start();
		Notification[] posted = new Notification[KEYS.length];
		for (int t = 1; t <= 7; t++) {
			tick();
			// Energy drops 1000 per tick and the others drop 1 per tick. On tick 3, for example,
			// this gives 2000, -3, -2, -1, 0, 1.
			assertArrayEquals(new int[] {5000 - 1000 * t, -t, 1 - t, 2 - t, 3 - t, 4 - t}, stored());
			for (int i = 0; i < KEYS.length; i++) {
				Notification notification = shadowOf(notifications).getNotification(i + 1);
				if (t < firesOnTick[i]) {
					assertNull(notification);
				} else if (t == firesOnTick[i]) {
					assertEquals(TITLES[i], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
					assertNull("the game is not installed: nothing to open", notification.contentIntent);
					posted[i] = notification;
				} else {
					// A notification must keep the same object on later ticks, so it is never
					// reposted.
					assertSame("posted again", posted[i], notification);
				}
			}
			assertEquals("tick " + t, t == 7, shadowOf(service).isStoppedBySelf());
		}
		tick();
		// A tick after the self-stop leaves ReminderCallDuration at -7, so counting ended with the
		// stop.
		assertEquals(-7, prefs.getInt("ReminderCallDuration", 0));
	}

	@Test
	public void tapOnANotificationOpensTheGame() {
		// The package name comes from the service itself, so the fake install matches whatever it
		// looks up.
		String game = new MyService().PackageName;
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		info.applicationInfo.icon = 0x7f020001;
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(game, game + ".MainActivity");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		// A MAIN/LAUNCHER filter lets getLaunchIntentForPackage resolve the game for the
		// comparison below.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		// Only ReminderCallDuration fires on the first tick, so id 2 is the notification to
		// inspect.
		write(5000, 0, 5, 5, 5, 5);
		start();
		tick();

		Notification notification = shadowOf(notifications).getNotification(2);
		assertEquals(0x7f020001, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		ShadowPendingIntent tap = shadowOf(notification.contentIntent);
		assertTrue(tap.isActivityIntent());
		// The request code equals the notification id.
		assertEquals(2, tap.getRequestCode());
		assertTrue(tap.getSavedIntent().filterEquals(context.getPackageManager().getLaunchIntentForPackage(game)));
	}

	@Test
	public void stopRequestZeroesEveryCounterPostsNothingAndStops() {
		// the reminder would fire on tick 2, the tick that sees the stop request
		write(10000, 1, 10, 10, 10, 10);
		MyService service = start();
		tick();
		// The flag is set between ticks, so tick 1 runs normally and tick 2 sees the request.
		MyService.StopService = true;
		tick();
		assertArrayEquals(new int[6], stored());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Nothing changes after stopping.
		tick();
		assertArrayEquals(new int[6], stored());
	}

	@Test
	public void restartedServiceCountsOnFromTheStoredRemainder() {
		write(10000, 10, 10, 10, 10, 10);
		MyService first = start();
		// Called with a null intent, as happens when the system restarts a sticky service.
		assertEquals(Service.START_STICKY, first.onStartCommand(null, 0, 1));
		tick();
		tick();
		tick();
		first.stopTimer(); // the process dies; the system restarts the sticky service
		start();
		tick();
		// There were three ticks before the restart and one after: 10000 - 4 * 1000 and 10 - 4. So
		// the new instance resumed from the stored values rather than reseeding them.
		assertArrayEquals(new int[] {6000, 6, 6, 6, 6, 6}, stored());
	}
}
