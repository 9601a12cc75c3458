/*
 * Drives MainActivity's start-up under Robolectric with no network, with no external storage, and
 * online with a login reply given or withheld. Each test checks what the user would see (a toast,
 * a dialog, the page the WebView loads) and what start-up leaves behind: main.htm in the files
 * directory, the saved reply in global_vars, and the login request the backend logged.
 */
package en.qisi.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;


import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void offlineStartShowsThePageFromTheFilesDir() throws Exception {
		MainActivity activity = startOffline();
		assertEquals(activity.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast());
		String page = read(new File(activity.getFilesDir(), "main.htm"));
		assertTrue(page.contains("function QisiCallback"));
		WebView wv = (WebView) activity.findViewById(R.id.wv);
		// The page reaches the WebView through the app's content URI rather than a file path; the
		// next check reads it back by name and expects the file's exact text.
		assertEquals("content://en.qisi.cc.local/main.htm", shadowOf(wv).getLastLoadedUrl());
		assertEquals(page, query("main.htm"));
	}

	@Test
	public void startWithoutSdcardAsksToQuit() throws Exception {
		goOffline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_sdcard), shadowOf(dlg).getMessage());
		// A missing card still leaves the bundled loading page on screen; only the dialog's OK
		// button ends the activity.
		assertEquals("file:///android_asset/Loading.html", shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click queued, so finishing can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlineStartLogsInAndKeepsTheReply() throws Exception {
		MainActivity activity = startOnline("{\"clientId\":7,\"uid\":\"u1\"}");
		assertEquals("content://en.qisi.cc.local/main.htm", lastUrl(activity));
		String login = backend.mRequests.get(0);
		// With no saved global_vars, the first login sends clientId=0; the reply's clientId 7 is
		// what gets written below.
		assertTrue(login, login.matches("GET /login\\.php\\?clientId=0&deviceId=.*&qudao=qisi&version=20131124"));
		JSONObject saved = new JSONObject(read(new File(SD + "global_vars")));
		assertEquals(7, saved.getInt("clientId"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlineStartWithoutLoginStillShowsThePage() throws Exception {
		MainActivity activity = startOnline(null);
		assertTrue(backend.mRequests.get(0).startsWith("GET /login.php"));
		assertEquals("content://en.qisi.cc.local/main.htm", lastUrl(activity));
	}
}
