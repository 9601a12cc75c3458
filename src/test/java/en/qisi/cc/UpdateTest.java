/*
 * Tests the update paths that follow login against a local HTTP backend that serves files from
 * serverDir and logs each request in mRequests. Login replies fed to onLoginResponse are judged by
 * the handler message they queue. Page-file lists and app packages are fetched off the main
 * thread, so those tests wait for the resulting files. DownLead, DownLeader and SyncService share
 * the course list built by courseList, whose progress sits beside it in list.txt.down and is read
 * back by the next Prepare. Several asserts count or order requests, so they rely on mRequests
 * keeping arrival order.
 */
package en.qisi.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import qisi.bdc.CDictVar;
import qisi.cc.DownLeader;

/** Login decisions, page-file and app updates, DownLead and the sync service, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

	/**
	 * Path of the course list on SD; its progress file is this path plus ".down".
	 */
	static final String LIST = SD + "course/list.txt";

	/** The course list: section ! (g0), a (a0, a1, pumped as strings into course/a), b (b0) and c (c0 to c2, to the app dir snd/). */
	String courseList(String sB0Md5) throws Exception {
		byte[] g0 = zip("g.txt", "global".getBytes());
		byte[] a0 = zip("0.a", "one\ntwo".getBytes());
		byte[] a1 = zip("1.a", "three".getBytes());
		write(new File(serverDir, "files/g0.zip").getPath(), g0);
		write(new File(serverDir, "files/a0.zip").getPath(), a0);
		write(new File(serverDir, "files/a1.zip").getPath(), a1);
		write(new File(serverDir, "files/b0.zip").getPath(), zip("b.txt", "b".getBytes()));
		String c = "";
		for (int i = 0; i < 3; i++) {
			byte[] ci = zip("c" + i + ".txt", "c".getBytes());
			write(new File(serverDir, "files/c" + i + ".zip").getPath(), ci);
			c += "c" + i + ".zip\t" + md5(ci) + "\n";
		}
		// Each @ line sets a base URL and, after the bar, the target folder for the sections that
		// follow it: sections !, a and b go to course/ and section c to AppDir-snd/.
		String sUrl = "@http://localhost:" + backend.Port() + "/files/|";
		// The last number in each section header equals the number of files in its brace block
		// here (1, 2, 1, 3); the progress tests below alter these fields.
		return "#40|4\n$Unit1|c1\n" + sUrl + "course/\n!10|1\n{\ng0.zip\t" + md5(g0)
			+ "\n}\n?a|20|2|s\n{\na0.zip\t" + md5(a0) + "\na1.zip\t" + md5(a1) + "\n}\n?b|10|1\n{\nb0.zip\t" + sB0Md5
			+ "\n}\n" + sUrl + "AppDir-snd/\n?c|30|3\n{\n" + c + "}\n";
	}

	void serveCourse(String sB0Md5) throws Exception {
		// The list is served zipped at down/course/list.txtz, the path requested when DownLead is
		// given course/list.txt.
		write(new File(serverDir, "down/course/list.txtz").getPath(), zip("list.txt", courseList(sB0Md5).getBytes()));
	}

	String b0Md5() throws Exception {
		return md5(zip("b.txt", "b".getBytes()));
	}

	@Test
	public void loginDecisions() throws Exception {
		MainActivity activity = startOnline("{}");
		// Each row pairs a login reply with the message it must queue: equal remote and local
		// versions, RmtFlag 0, or an ApkFile at the app's own version 20131124 give NOTIFY_START;
		// a bare RemoteVersion or RmtFlag 11 give TASK_GET_INDEX, and a newer version gives
		// TASK_UPDATE_APK.
		String[][] cases = {
			{ "{\"RmtFlag\":1,\"RemoteVersion\":\"1\",\"LocalVersion\":\"1\"}", "" + MainActivity.NOTIFY_START },
			{ "{\"RemoteVersion\":\"2\"}", "" + MainActivity.TASK_GET_INDEX },
			{ "{\"RmtFlag\":0}", "" + MainActivity.NOTIFY_START },
			{ "{\"RmtFlag\":11}", "" + MainActivity.TASK_GET_INDEX },
			{ "{\"RmtFlag\":0,\"ApkFile\":\"old.apk\",\"version\":\"20131124\"}", "" + MainActivity.NOTIFY_START },
			{ "{\"version\":\"20131125\"}", "" + MainActivity.TASK_UPDATE_APK },
		};
		// The same-version row naming old.apk is expected to delete this package, which is checked
		// after the loop.
		write(new File(SD + "old.apk"), "old");
		for (String[] c : cases) {
			// Clearing the queue first means hasMessages sees only what this row's reply queued,
			// not leftovers from start-up or the row before.
			activity.handler.removeCallbacksAndMessages(null);
			activity.onLoginResponse(c[0]);
			assertTrue(c[0], activity.handler.hasMessages(Integer.parseInt(c[1])));
		}
		assertFalse(new File(SD + "old.apk").exists());
		assertTrue(read(new File(SD + "global_vars")).contains("\"RmtFlag\":0"));
	}

	@Test
	public void pageFileUpdateFromLogin() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(files, "old.txt"), "old");
		write(new File(files, "same.txt"), "same");
		byte[] pack = zip("p.txt", "packed".getBytes());
		write(new File(serverDir, "aos/main.htm"), "<html>new</html>");
		write(new File(serverDir, "aos/pics/p.zip").getPath(), pack);
		// index.htm gives one file per line as name, tab, MD5. A trailing zip column unpacks
		// pics/p.zip into pics/, a delete line removes old.txt, and same.txt is not fetched
		// because the local copy already has that MD5.
		write(new File(serverDir, "index.htm"), "main.htm\t" + md5("<html>new</html>".getBytes()) + "\npics/p.zip\t" + md5(pack)
			+ "\tzip\ndelete\told.txt\nsame.txt\t" + md5("same".getBytes()) + "\n");
		// RmtFlag 11 starts the page-file fetch; uid and LocalVersion from this reply become the
		// query of the index request.
		startOnline("{\"RmtFlag\":11,\"uid\":\"u1\",\"LocalVersion\":\"5\"}");
		// The fetch runs in the background, so the test waits until both the new page and the
		// unpacked file exist.
		waitFor(() -> "<html>new</html>".equals(read(new File(files, "main.htm"))) && new File(files, "pics/p.txt").exists());
		assertTrue(requested("GET /index.htm?clientId=0&uid=u1&LocalVersion=5"));
		assertEquals("<html>new</html>", read(new File(files, "main.htm")));
		assertEquals("packed", read(new File(files, "pics/p.txt")));
		assertFalse(new File(files, "old.txt").exists());
		// No main.htm.tmp may be left once main.htm has its new content.
		assertFalse(new File(files, "main.htm.tmp").exists());
		assertFalse(requested("GET /aos/same.txt"));
	}

	@Test
	public void twoPageFileListsInARowBothDownload() throws Exception {
		MainActivity activity = startOnline("{}");
		write(new File(serverDir, "aos/x.txt"), "x");
		write(new File(serverDir, "aos/y.txt"), "y");
		// Two lists arrive back to back, each naming one file with no MD5; both files must arrive,
		// so the second list is not lost while the first is downloading.
		activity.onNotify(MainActivity.TASK_GET_INDEX, 3, 5, "x.txt".getBytes());
		activity.onNotify(MainActivity.TASK_GET_INDEX, 3, 5, "y.txt".getBytes());
		File files = activity.getFilesDir();
		waitFor(() -> "x".equals(read(new File(files, "x.txt"))) && "y".equals(read(new File(files, "y.txt"))));
		assertEquals("x", read(new File(files, "x.txt")));
		assertEquals("y", read(new File(files, "y.txt")));
	}

	@Test
	public void appUpdateDownloadsWhenTheFlagAllows() throws Exception {
		write(new File(serverDir, "update/n.apk"), "APK");
		MainActivity activity = startOnline("{\"version\":\"20140101\",\"ApkFile\":\"n.apk\",\"ApkFlag\":2}");
		// ApkFlag 2 must not start the download; the pause gives any background fetch time to
		// reach the backend before the log is checked.
		Thread.sleep(200);
		assertFalse(requested("GET /update/n.apk"));
		// This reply carries only ApkFlag 1, yet n.apk is fetched, so the version and ApkFile from
		// the start-up reply are still in use.
		activity.onLoginResponse("{\"ApkFlag\":1}");
		waitFor(() -> "APK".equals(read(new File(SD + "n.apk"))));
		assertEquals("APK", read(new File(SD + "n.apk")));
	}

	@Test
	public void appUpdateInstallsAPresentApk() throws Exception {
		// The package already sits on SD, so ApkFlag 3 opens the package installer at once.
		write(new File(SD + "n.apk"), "APK");
		MainActivity activity = startOnline("{\"version\":\"20140101\",\"ApkFile\":\"n.apk\",\"ApkFlag\":3}");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(SD + "n.apk", install.getData().getPath());

		// ApkFlag 0 asks first, with update_qisi followed by the remembered version 20140101;
		// declining starts nothing and leaves the activity running.
		activity.onLoginResponse("{\"ApkFlag\":0}");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.update_qisi) + "20140101", shadowOf(dlg).getMessage());
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// An empty reply asks again; accepting both finishes the activity and starts the install
		// intent.
		activity.onLoginResponse("{}");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** Runs DownLead on the course list through the bridge; returns the page's callback once it comes. */
	static String downLead(MainActivity activity, String sCallback, String sKeys, int nLoop) throws Exception {
		bridge(activity).DownLead("course/list.txt", "t", "m", sCallback, sKeys, nLoop);
		// The page callback appears as a javascript: URL on the WebView, so seeing the callback
		// name there marks the end of the run.
		waitFor(() -> lastUrl(activity).contains("\"" + sCallback + "\""));
		return lastUrl(activity);
	}

	@Test
	public void downLeadFetchesTheListAndItsSections() throws Exception {
		serveCourse(b0Md5());
		MainActivity activity = startOnline("{}");
		// Keys a|b|c with nLoop 0 fetch every file; the callback's first argument is 0 here,
		// against -3 in md5MismatchRefreshesTheListAndFails.
		assertEquals("javascript:QisiCallback(0,\"cb\");", downLead(activity, "cb", "a|b|c", 0));
		assertEquals("global", read(new File(SD + "course/g.txt")));
		assertEquals("b", read(new File(SD + "course/b.txt")));
		assertEquals("c", read(new File("/data/data/qisi.cc/files/snd/c2.txt")));
		// Files are fetched one per key per pass, so the five requests after a0 come in this exact
		// order: pass one a0, b0, c0; pass two a1, c1, since b has no more; pass three c2.
		int a0 = backend.mRequests.indexOf("GET /files/a0.zip");
		String[] order = { "b0", "c0", "a1", "c1", "c2" };
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], a0 + i + 1, backend.mRequests.indexOf("GET /files/" + order[i] + ".zip"));
		String down = read(new File(LIST + ".down"));
		// list.txt.down repeats each section header with the number of its files fetched appended,
		// here all of them.
		assertTrue(down, down.contains("!10|1|1\n") && down.contains("?a|20|2|2\n") && down.contains("?b|10|1|1\n") && down.contains("?c|30|3|3\n"));
		CDictVar a = new CDictVar();
		a.Initialize(SD + "course/a");
		// Section a carries the s flag, so its two files go into course/a as strings: the lines
		// "one", "two" and "three" give 3 entries, and GetPumpN gives 2, one per file.
		assertEquals(3, a.GetCount());
		assertEquals(2, a.GetPumpN());
	}

	@Test
	public void downLeadStopsAtNLoopFilesPerKeyAndResumes() throws Exception {
		serveCourse(b0Md5());
		MainActivity activity = startOnline("{}");
		// nLoop 1 stops after one file per key, so a1 is left for a later run.
		assertEquals("javascript:QisiCallback(0,\"cb\");", downLead(activity, "cb", "a|b", 1));
		assertFalse(requested("GET /files/a1.zip"));
		// The second run resumes from the saved progress and fetches a1 exactly once.
		assertEquals("javascript:QisiCallback(0,\"cb2\");", downLead(activity, "cb2", "a|b", 0));
		assertEquals(1, count("GET /files/a1.zip"));
	}

	@Test
	public void downLeadOfflineShowsNotConnected() throws Exception {
		MainActivity activity = startOffline();
		bridge(activity).DownLead("course/list.txt", "t", "m", "cb", "a", 0);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.not_connect), shadowOf(dlg).getMessage());
	}

	@Test
	public void downLeadWithoutAListStillCallsBack() throws Exception {
		// Binding and then closing a socket yields a local port where nothing listens, so the list
		// download fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		globalVars.put("UrlDown", "http://localhost:" + closed.getLocalPort() + "/");
		// Saved to global_vars before start-up so that this run uses the changed UrlDown.
		Util.Util_2.SaveJson(SD + "global_vars", globalVars);
		MainActivity activity = startOnline("{}");
		assertEquals("javascript:QisiCallback(0,\"cb\");", downLead(activity, "cb", "a", 0));
		assertFalse(new File(LIST + ".down").exists());
	}

	@Test
	public void md5MismatchRefreshesTheListAndFails() throws Exception {
		// b0's listed MD5 does not match the served file, so the run ends with callback code -3
		// and the list is fetched a second time.
		serveCourse("00000000000000000000000000000000");
		MainActivity activity = startOnline("{}");
		assertEquals("javascript:QisiCallback(-3,\"cb\");", downLead(activity, "cb", "b", 0));
		assertEquals(2, count("GET /down/course/list.txtz"));
	}

	@Test
	public void loadDownKeepsProgressOnlyWhileTheListMatches() throws Exception {
		write(new File(LIST), courseList(b0Md5()));
		// Progress for section a with one file done; the unit and # lines come in the reverse
		// order from the list and are still accepted.
		write(new File(LIST + ".down"), "$Unit1|c1\n#40|4\n?a|20|2|1\n");
		DownLeader leader = new DownLeader("course/list.txt", "unused");
		// Prepare gives 2 while this progress applies, and getNext resumes at a1.zip instead of
		// a0.zip.
		assertEquals(2, leader.Prepare("a|b"));
		assertEquals("a1.zip", fileOf(leader.getNext()));
		// Changing the unit line, the # line, or either number of section a's header makes Prepare
		// return 0 instead of 2.
		String[] mismatches = { "$Unit2|c1\n", "#41|4\n", "?a|20|3|1\n", "?a|21|2|1\n" };
		for (String m : mismatches) {
			write(new File(LIST + ".down"), m);
			assertEquals(m, 0, new DownLeader("course/list.txt", "unused").Prepare("a|b"));
		}
	}

	@Test
	public void getNextGoesRoundTheKeys() throws Exception {
		write(new File(LIST), courseList(b0Md5()));
		DownLeader leader = new DownLeader("course/list.txt", "unused");
		// With no list.txt.down, keys a and b start from their first files.
		leader.Prepare("a|b");
		String order = "";
		for (int i = 0; i < 4; i++) {
			DownLeader.DownFile df = leader.getNext();
			order += df == null ? "null" : fileOf(df) + " ";
			if (df != null)
				leader.DownOne(df);
		}
		// getNext alternates keys, skips b once its only file has been handed out, and gives null
		// after three files; each file goes through DownOne before the next call.
		assertEquals("a0.zip b0.zip a1.zip null", order);
		assertFalse(leader.hasNext());
	}

	static String fileOf(DownLeader.DownFile df) throws Exception {
		// Reads the DownFile's sFile field by reflection to get the name of the file it refers to.
		java.lang.reflect.Field f = DownLeader.DownFile.class.getDeclaredField("sFile");
		f.setAccessible(true);
		return (String) f.get(df);
	}

	@Test
	public void syncServiceUpdatesPageFilesOnWifiQuit() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		write(new File(serverDir, "aos/extra.txt"), "extra");
		write(new File(serverDir, "index.htm"), "extra.txt\t" + md5("extra".getBytes()) + "\n");
		MainActivity activity = startOnline("{}");
		bridge(activity).QuitApp();
		shadowOf(Looper.getMainLooper()).idle();
		// QuitApp on Wi-Fi starts SyncService, and running it fetches index.htm and downloads
		// extra.txt into the files directory.
		runService(shadowOf(activity).getNextStartedService());
		assertEquals("extra", read(new File(activity.getFilesDir(), "extra.txt")));
	}

	static void runService(Intent intent) {
		assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test builds the service and
		// calls onHandleIntent on its own thread, and the work is done before the next assert.
		Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void syncServiceDownloadsSections() throws Exception {
		serveCourse(b0Md5());
		MainActivity activity = startOnline("{}");
		// DownService with nLoop 1 fetches one file per key, so g0 and a1 are not requested, and
		// the progress records one of a's two files.
		bridge(activity).DownService("course/list.txt", "a|b", 1);
		shadowOf(Looper.getMainLooper()).idle();
		runService(shadowOf(activity).getNextStartedService());
		assertEquals("b", read(new File(SD + "course/b.txt")));
		assertFalse(requested("GET /files/g0.zip"));
		assertFalse(requested("GET /files/a1.zip"));
		assertTrue(read(new File(LIST + ".down")).contains("?a|20|2|1\n"));
	}

	@Test
	public void syncServiceUploads() throws Exception {
		write(new File(SD + "rec.txt"), "recorded");
		MainActivity activity = startOnline("{\"uid\":\"u1\"}");
		// The file goes as a multipart POST with clientId and uid added to the query; the backend
		// stores the upload part in serverDir under its file name and answers JSON whose msg is
		// upload, which the service keeps under cache/ret/.
		bridge(activity).UploadService("http://localhost:" + backend.Port() + "/svr/up.php", "rec.txt");
		shadowOf(Looper.getMainLooper()).idle();
		runService(shadowOf(activity).getNextStartedService());
		assertTrue(requested("POST /svr/up.php?clientId=0&uid=u1"));
		assertEquals("recorded", read(new File(serverDir, "rec.txt")));
		assertTrue(read(new File(SD + "cache/ret/rec.txt")).contains("\"msg\":\"upload\""));
	}
}
