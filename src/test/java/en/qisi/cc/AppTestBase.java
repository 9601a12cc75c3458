/*
 * Shared Robolectric fixture for the app tests. Before each test it wipes the external data dir,
 * starts a Backend on port 0 under a temporary folder and reads back its real port. It then saves
 * global_vars pointing every Url* key at that backend. After each test it stops the backend and
 * deletes both the external dir and the app's data dir. Helpers write fixture files, build zip and
 * little-endian payloads, switch the shadowed network, start MainActivity, drive the main looper,
 * and read back what the WebView, the provider or the backend saw.
 */
package en.qisi.cc;

import static org.robolectric.Shadows.shadowOf;

import Util.Util_2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the backend stand-in on a free port and points the app at it; cleans /sdcard/QisiEn. */
public abstract class AppTestBase {
	static final String SD = "/sdcard/QisiEn/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Backend backend;
	File serverDir;
	JSONObject globalVars = new JSONObject();

	@Before
	public void startBackend() throws Exception {
		// Clearing first keeps leftovers from a run that failed before its @After out of this
		// test.
		Util_2.RemoveAll(new File(SD));
		serverDir = tmp.newFolder("server");
		backend = new Backend(serverDir, 0);
		String base = "http://localhost:" + backend.Port() + "/";
		globalVars.put("UrlLogin_php", base + "login.php").put("UrlIndex_htm", base + "index.htm")
			.put("UrlAos", base + "aos/").put("UrlDown", base + "down/")
			.put("UrlUpdate", base + "update/").put("UrlSvr", base + "svr/");
		// Written before any activity starts, so the app's first read of global_vars already finds
		// the backend URLs.
		Util_2.SaveJson(SD + "global_vars", globalVars);
		// Mounted external storage lets code that checks the storage state use the sdcard paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopBackend() {
		backend.Stop();
		Util_2.RemoveAll(new File(SD));
		Util_2.RemoveAll(new File("/data/data/qisi.cc"));
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		// Tries cond up to 500 times, idling the main looper and sleeping 20 ms between tries, so
		// it gives up silently after about 10 s and leaves the verdict to the caller's asserts;
		// the final idle runs whatever the last step posted.
		for (int i = 0; i < 500 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void write(String file, byte[] data) throws Exception {
		// Parent folders are made first so nested fixture paths such as snd/a.mp3 can be written.
		new File(file).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static void write(File file, String text) throws Exception {
		write(file.getPath(), text.getBytes("UTF-8"));
	}

	static byte[] zip(String sName, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		zos.putNextEntry(new ZipEntry(sName));
		zos.write(data);
		zos.close();
		return out.toByteArray();
	}

	/** Little-endian ints, as the dictionary tools write them. */
	static byte[] ints(int... values) {
		// Each value takes 4 bytes, low byte first: ints(0x1115) gives 15 11 00 00.
		ByteBuffer bb = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			bb.putInt(v);
		return bb.array();
	}

	static void goOffline() {
		Context ct = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static void setNetwork(int nType) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// nType is a ConnectivityManager TYPE_* constant; the shadow network reports itself as
		// connected and available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, nType, 0, true, NetworkInfo.State.CONNECTED));
	}

	static MainActivity startOffline() {
		goOffline();
		// Going offline first makes start-up skip the login, and setup() runs the activity's whole
		// start-up lifecycle before returning.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts online with the backend answering the login with reply (null: no login.php); returns once the page shows. */
	MainActivity startOnline(String sReply) throws Exception {
		if (sReply != null)
			write(new File(serverDir, "login.php"), sReply);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebView wv = (WebView) activity.findViewById(R.id.wv);
		// The page counts as shown once the WebView's last loaded URL is main.htm from the local
		// provider.
		waitFor(() -> "content://en.qisi.cc.local/main.htm".equals(shadowOf(wv).getLastLoadedUrl()));
		return activity;
	}

	static MainActivity.QisiJavaScriptInterface bridge(MainActivity activity) {
		// The object the activity registered on the WebView as qisi, cast so tests can call its
		// methods directly.
		return (MainActivity.QisiJavaScriptInterface) shadowOf((WebView) activity.findViewById(R.id.wv)).getJavascriptInterface("qisi");
	}

	static String lastUrl(MainActivity activity) {
		// Idling first lets posted loadUrl calls run, so the URL read is the newest one.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	static String md5(byte[] data) throws Exception {
		// BigInteger(1, ...) keeps the digest positive, and %032x restores leading zeros, giving
		// the same lowercase 32-digit form as Md5Sum.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	static String read(File file) throws Exception {
		// Returns null for a missing file, so asserts can tell a missing file from an empty one.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
	}

	/** What the provider answers for a content://en.qisi.cc.local/ path or query. */
	static String query(String sPathOrQuery) throws Exception {
		Context ct = RuntimeEnvironment.getApplication();
		// A leading "?" in sPathOrQuery becomes the URI's query; anything else is a path.
		InputStream in = ct.getContentResolver().openInputStream(Uri.parse("content://en.qisi.cc.local/" + sPathOrQuery));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		return out.toString("UTF-8");
	}

	/** How many requests the backend stand-in got that start with sPrefix. */
	int count(String sPrefix) {
		int n = 0;
		synchronized (backend.mRequests) {
			for (String s : backend.mRequests)
				if (s.startsWith(sPrefix))
					n++;
		}
		return n;
	}

	boolean requested(String sPrefix) {
		return count(sPrefix) > 0;
	}
}
