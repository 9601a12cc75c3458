/*
 * Drives MainActivity through the object it exposes to the page, its menu and its keys. It checks
 * toasts, logs, files, dialogs, alarms, notifications, started services, and the javascript: URLs
 * the activity loads back into the WebView as replies. Most tests start offline, so no login is
 * needed; those needing a network set the shadow network type first. Payment depends on
 * MobileSecurePayer's static result status, which @After puts back to 4000 so a paid result cannot
 * leak into the next test.
 */
package en.qisi.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pay.ali.MobileSecurePayer;

/** The page's calls through the `qisi` bridge, the menu, the keys, reminders and payment. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

	@After
	public void unpaid() {
		MobileSecurePayer.setResultStatus("4000");
	}

	static void idle() {
		// Runs everything posted to the main looper, so posted UI work and WebView loads are done
		// before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		// The alarms the shadow AlarmManager currently holds; a cancelled alarm drops out of this
		// list.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void showLogAndNetworkType() throws Exception {
		MainActivity activity = startOffline();
		MainActivity.QisiJavaScriptInterface qisi = bridge(activity);
		qisi.show("hi");
		qisi.debug_log("from page");
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals("from page", ShadowLog.getLogsForTag("from_js").get(0).msg);
		// NetworkType gives 0 with no network, 1 on mobile and 2 on Wi-Fi; each online start gets
		// an empty JSON object as its login reply.
		assertEquals(0, qisi.NetworkType());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, bridge(startOnline("{}")).NetworkType());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(2, bridge(startOnline("{}")).NetworkType());
	}

	@Test
	public void saveToFileWritesAppendsAndRefusesPathsOutside() throws Exception {
		MainActivity activity = startOffline();
		bridge(activity).SaveToFile("notes/a.txt", "one", false, "k1");
		idle();
		// Success calls back with 0 and the caller's key; the second write has its append flag
		// set, so the file reads onetwo.
		assertEquals("javascript:QisiCallback(0,\"k1\");", lastUrl(activity));
		bridge(activity).SaveToFile("notes/a.txt", "two", true, "k2");
		idle();
		assertEquals("onetwo", read(new File(SD + "notes/a.txt")));
		// A path climbing out with .. is refused with -1, and nothing is written beside the data
		// dir.
		bridge(activity).SaveToFile("../x.txt", "bad", false, "k3");
		idle();
		assertEquals("javascript:QisiCallback(-1,\"k3\");", lastUrl(activity));
		assertFalse(new File("/sdcard/x.txt").exists());
	}

	@Test
	public void playAudioCopiesFromTheAppDirAndPlaysAtTheVolume() throws Exception {
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		// MediaInfo(100, 0) gives the shadow player a 100 ms clip with no preparation delay. The
		// "#" source is copied from the app files dir to this external path first, and this path
		// is what gets played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SD + "snd/a.mp3"), new ShadowMediaPlayer.MediaInfo(100, 0));
		write(new File("/data/data/qisi.cc/files/snd/a.mp3"), "mp3");
		MainActivity activity = startOffline();
		// 0.4 is level 2 out of the top level 5 seen in the key test, one step below the start of
		// 3 implied by the quit test's saved 4.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		bridge(activity).PlayAudio("#snd/a.mp3");
		waitFor(() -> player[0] != null && player[0].isReallyPlaying());
		assertEquals("mp3", read(new File(SD + "snd/a.mp3")));
		assertEquals(0.4f, player[0].getLeftVolume(), 0.001f);
		// Advancing 200 ms passes the 100 ms clip, so completion fires and the page is told.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("javascript:QisiOnAudioCompletion();", lastUrl(activity));

		player[0] = null;
		// A "#" path that escapes the app dir with .. plays nothing; the sleep gives any
		// background start time to show up before the null check.
		bridge(activity).PlayAudio("#../x.mp3");
		Thread.sleep(200);
		assertNull(player[0]);
	}

	@Test
	public void popDlgAsksOrShowsProgress() throws Exception {
		MainActivity activity = startOffline();
		bridge(activity).PopDlg("t", "sure?", "yes", "no", "ask");
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("sure?", shadowOf(ask).getMessage());
		// The negative button answers 0 with the dialog's key; with a null negative label that
		// button is hidden and the positive one answers 1.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("javascript:QisiCallback(0,\"ask\");", lastUrl(activity));
		bridge(activity).PopDlg("t", "ok?", "yes", null, "one");
		idle();
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(one.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:QisiCallback(1,\"one\");", lastUrl(activity));
		// With no button labels at all, PopDlg shows a ProgressDialog instead, and PopHide
		// dismisses it.
		bridge(activity).PopDlg("wait", "loading", null, null, null);
		idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("loading", shadowOf(progress).getMessage());
		assertTrue(progress.isShowing());
		bridge(activity).PopHide();
		idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void remindersSetRemoveDelayFireAndClear() throws Exception {
		MainActivity activity = startOffline();
		bridge(activity).AppendAlarm("07", "30");
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// 10730 is "1" + "07" + "30" parsed as an int, the same id rule SetTixing uses, so
		// RemoveAlarm for 07:30 cancels exactly this alarm.
		assertEquals(10730, shadowOf(alarm.operation).getRequestCode());
		assertEquals(TimeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		bridge(activity).RemoveAlarm("07", "30");
		idle();
		assertTrue(alarms().isEmpty());
		bridge(activity).DelayAlarm(5);
		idle();
		alarm = alarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// DelayAlarm counts minutes: 5 becomes 300000 ms after the current elapsed time.
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm.triggerAtTime);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Firing the saved broadcast by hand posts notification 0; the fresh activity start below
		// then clears it.
		new TimeAlarm().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(activity.getString(R.string.tixing), shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		startOffline();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void alarmsGoToTheNextTimeOfDay() throws Exception {
		MainActivity activity = startOffline();
		Calendar now = Calendar.getInstance();
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 2);
		// The current minute has already begun, so its time of day lies in the past. It must roll
		// to the next day, while the time two minutes ahead stays today; both must fall after now
		// and within 24 h.
		int[][] times = { { now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) },
			{ soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE) } };
		for (int[] t : times) {
			bridge(activity).AppendAlarm(String.format("%02d", t[0]), String.format("%02d", t[1]));
			idle();
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			long wait = alarm.triggerAtTime - System.currentTimeMillis();
			assertTrue("" + wait, wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
		}
		assertEquals(2, alarms().size());
	}

	@Test
	public void menuQuitAsksFirstThenQuits() throws Exception {
		MainActivity activity = startOffline();
		// Menu item 3 asks the page for its about view. Item 2 first only tells the page with
		// QisiQuit(false), and finishes the activity on the second press.
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("javascript:QisiAbout();", lastUrl(activity));
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("javascript:QisiQuit(false);", lastUrl(activity));
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitSetsRemindersSavesVolumeAndSyncsOnWifiOnly() throws Exception {
		// Two HH:MM lines give request codes 10730 and 12105; their sum is checked so the order of
		// the scheduled list does not matter.
		write(new File(SD + "tixing.dat"), "07:30\n21:05\n");
		MainActivity activity = startOnline("{}");
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		bridge(activity).QuitApp();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(2, alarms().size());
		assertEquals(10730 + 12105, shadowOf(alarms().get(0).operation).getRequestCode() + shadowOf(alarms().get(1).operation).getRequestCode());
		// One step up from the default start is saved on quit as volume 4 in local_vars.
		assertEquals(4, new JSONObject(read(new File(SD + "local_vars"))).getInt("volume"));
		// Before Wi-Fi is set, quitting starts no service; on Wi-Fi it starts SyncService with
		// type 1.
		assertNull(shadowOf(activity).getNextStartedService());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		activity = startOnline("{}");
		bridge(activity).QuitApp();
		idle();
		Intent sync = shadowOf(activity).getNextStartedService();
		assertEquals(1, sync.getIntExtra("SyncType", 0));
	}

	@Test
	public void keysGoToThePageAndVolumeStaysInBounds() throws Exception {
		// From the saved level 4, one step up reaches the top, 5, and a second step stays there.
		// Six steps down bottom out at 0. QisiSetVolume's second argument is the key's direction
		// even when the level is already at a bound.
		Util.Util_2.SaveJson(SD + "local_vars", new JSONObject().put("volume", 4));
		MainActivity activity = startOffline();
		// The back key is passed to the page rather than closing the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("javascript:QisiOnBack();", lastUrl(activity));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals("javascript:QisiSetVolume(5,1);", lastUrl(activity));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals("javascript:QisiSetVolume(5,1);", lastUrl(activity));
		for (int i = 0; i < 6; i++)
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals("javascript:QisiSetVolume(0,-1);", lastUrl(activity));
	}

	@Test
	public void payFailsUnlessTheServiceAnswers9000() throws Exception {
		MainActivity activity = startOffline();
		bridge(activity).DoPay("1.00", "o1", "course");
		idle();
		// With the default status 4000 the page gets -1 and the alert message ends with that
		// status; the first dialog shown is closed afterwards.
		assertEquals("javascript:QisiOnPayStatus(-1);", lastUrl(activity));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("4000"));
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		// Only status 9000 counts as paid and gives 1.
		MobileSecurePayer.setResultStatus("9000");
		bridge(activity).DoPay("1.00", "o2", "course");
		idle();
		assertEquals("javascript:QisiOnPayStatus(1);", lastUrl(activity));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("9000"));
	}
}
