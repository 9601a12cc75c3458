package en.qisi.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qisi.bdc.CDictVar;

/** The page's queries through content://en.qisi.cc.local/, after the app has started. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends AppTestBase {

	@Before
	public void start() {
		// Only the activity's start-up matters here; the instance itself is not kept.
		startOffline();
	}

	static JSONObject ask(String sQuery) throws Exception {
		// The leading "?" makes the whole string the URI's query, so the provider hands it to the
		// server instead of opening a file.
		return new JSONObject(query("?" + sQuery));
	}

	static void assertOk(String sMsg, JSONObject ret) throws Exception {
		// The whole reply is the failure message, so a wrong error code shows what came back.
		assertEquals(ret.toString(), 0, ret.getInt("error"));
		assertEquals(sMsg, ret.getString("msg"));
	}

	static void assertError(String sMsg, JSONObject ret) throws Exception {
		assertEquals(ret.toString(), -1, ret.getInt("error"));
		assertEquals(sMsg, ret.getString("msg"));
	}

	/** A .vip batch as CDictVar.PumpRaw reads it: mark, first index, count, max size, sizes, bytes. */
	static byte[] vip(int nBegin, int nMaxSize, String... recs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is four ints (16 bytes), then one int size per record, then the bytes: vip(0,
		// 16, "one") is 16 + 4 + 3 = 23 bytes.
		out.write(ints(0x20130119, nBegin, recs.length, nMaxSize));
		for (String r : recs)
			out.write(ints(r.length()));
		for (String r : recs)
			out.write(r.getBytes());
		return out.toByteArray();
	}

	static void pumped(String sKey, int nBegin, String... recs) throws Exception {
		// The file name is the key plus batch number 0; the pump tests continue the same pattern
		// with lesson1, lesson2 and lesson3.
		write(SD + sKey + "0.vip", vip(nBegin, 16, recs));
		assertOk("PumpAppended", ask("cmd=PumpVarFile|file=" + sKey + "|n=0"));
	}

	@Test
	public void fixedRecordDictionary() throws Exception {
		// Each record is padded with zeros to 8 bytes after the 16-byte header. The .idx offsets
		// 16, 24, 32 and 38 are where each record starts, with 38 the end of cherry's six bytes.
		write(SD + "words.con", concat(ints(0x1115, 2, 3, 8), "apple\0\0\0banana\0\0cherry".getBytes()));
		write(SD + "words.idx", ints(0x1115, 2, 3, 8, 16, 24, 32, 38));
		assertEquals(3, ask("cmd=GetConCount|file=words").getInt("res"));
		// v=0 reads iArray as indexes in the given order; v=1 reads it as a range up to but not
		// including the second, so 1,3 gives records 1 and 2.
		assertEquals("[\"cherry\",\"apple\"]", ask("cmd=GetConText|file=words|iArray=2,0|v=0").getString("res"));
		assertEquals("[\"banana\",\"cherry\"]", ask("cmd=GetConText|file=words|iArray=1,3|v=1").getString("res"));
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void variableRecordDictionary() throws Exception {
		// A key with no pumped batch counts 0 rather than failing.
		assertEquals(0, ask("cmd=GetVarCount|file=lesson").getInt("res"));
		pumped("lesson", 0, "one", "three", "hello");
		assertEquals(3, ask("cmd=GetVarCount|file=lesson").getInt("res"));
		assertEquals("[\"hello\",\"one\"]", ask("cmd=GetVarText|file=lesson|iArray=2,0|v=0").getString("res"));
		assertEquals("[\"one\",\"three\"]", ask("cmd=GetVarText|file=lesson|iArray=0,2|v=1").getString("res"));
		// Records 0 and 2 become "two". GetVarFile then writes record 2 to cache/var/lesson2,
		// returns that path as msg, and the bytes after "two" are zero.
		assertOk("done", ask("cmd=SetVarText|file=lesson|iArray=0,2|t=two"));
		JSONObject file = ask("cmd=GetVarFile|file=lesson|i=2");
		assertOk(SD + "cache/var/lesson2", file);
		assertArrayEquals("two\0\0\0\0\0".getBytes(), java.nio.file.Files.readAllBytes(new File(SD + "cache/var/lesson2").toPath()));
		// Reloading keeps the edited texts; Reset deletes the cached record file but the three
		// records stay.
		assertEquals(3, ask("cmd=ReloadVar|file=lesson").getInt("res"));
		assertEquals("[\"two\",\"three\",\"two\"]", ask("cmd=GetVarText|file=lesson|iArray=0,3|v=1").getString("res"));
		assertOk("reset", ask("cmd=Reset"));
		assertFalse(new File(SD + "cache/var/lesson2").exists());
		assertEquals(3, ask("cmd=GetVarCount|file=lesson").getInt("res"));
	}

	@Test
	public void setVarTextZeroFillsAShorterTextAndRefusesALongerOne() throws Exception {
		pumped("lesson", 0, "three", "hello world!");
		// "ab" fits into "three" and is zero-filled. "longer-than" (11 bytes) does not fit "ab"'s
		// 5-byte slot but does fit "hello world!" (12), so index 0 fails and index 1 is still
		// written.
		assertOk("done", ask("cmd=SetVarText|file=lesson|iArray=0|t=ab"));
		assertError("1 failed", ask("cmd=SetVarText|file=lesson|iArray=0,1|t=longer-than"));
		assertEquals("[\"ab\",\"longer-than\"]", ask("cmd=GetVarText|file=lesson|iArray=0,1|v=0").getString("res"));
	}

	@Test
	public void pumpFromFileFromCacheAndFromTheBackend() throws Exception {
		// Each pump must take the next batch: lesson1 from the zipped copy in cache, then, with
		// neither local, lesson2 fetched from down/ on the backend. That last one is appended in
		// the background, hence the wait for a count of 5.
		pumped("lesson", 0, "a", "b");
		write(SD + "cache/lesson1.vip", zip("lesson1.vip", vip(2, 16, "c")));
		assertOk("PumpAppended", ask("cmd=PumpVarFile|file=lesson|n=0"));
		assertEquals(3, ask("cmd=GetVarCount|file=lesson").getInt("res"));
		write(new File(serverDir, "down/lesson2.vip").getPath(), zip("lesson2.vip", vip(3, 16, "d", "e")));
		assertOk("PumpDownload", ask("cmd=PumpVarFile|file=lesson|n=0"));
		waitFor(() -> ask("cmd=GetVarCount|file=lesson").getInt("res") == 5);
		assertEquals("[\"c\",\"d\",\"e\"]", ask("cmd=GetVarText|file=lesson|iArray=2,5|v=1").getString("res"));
		assertTrue(requested("GET /down/lesson2.vip"));
		// lesson3's first index 4 does not match the 5 records already held, so the pump fails and
		// the count stays 5.
		write(SD + "lesson3.vip", vip(4, 16, "x"));
		assertError("PumpAppend failed", ask("cmd=PumpVarFile|file=lesson|n=0"));
		assertEquals(5, ask("cmd=GetVarCount|file=lesson").getInt("res"));
	}

	@Test
	public void pumpRawRefusesBadBatches() throws Exception {
		// Works on a CDictVar directly. A zeroed mark byte, a record longer than max size 2 and a
		// file one byte short are each refused without adding records; the good batch is then
		// accepted as one pump.
		CDictVar var = new CDictVar();
		var.Initialize(SD + "raw");
		File file = new File(SD + "raw0.vip");
		byte[] good = vip(0, 4, "abc");
		byte[] bad = good.clone();
		bad[0] = 0;
		write(file.getPath(), bad);
		assertFalse("mark", var.PumpRaw(file));
		write(file.getPath(), vip(0, 2, "abc"));
		assertFalse("over max size", var.PumpRaw(file));
		write(file.getPath(), java.util.Arrays.copyOf(good, good.length - 1));
		assertFalse("cut short", var.PumpRaw(file));
		assertEquals(0, var.GetCount());
		write(file.getPath(), good);
		assertTrue(var.PumpRaw(file));
		assertEquals(1, var.GetPumpN());
	}

	@Test
	public void files() throws Exception {
		write(new File(SD + "notes.json"), "{\"a\":1}");
		// A missing file's error message carries its full external path.
		assertOk("exists", ask("cmd=EnsureFile|file=notes.json"));
		assertError("not found " + SD + "none", ask("cmd=EnsureFile|file=none"));
		assertEquals(1, ask("cmd=LoadFile|file=notes.json").getJSONObject("res").getInt("a"));
		assertError("invalid file: none.json", ask("cmd=LoadFile|file=none.json"));
		// OpenFile on a missing .json still answers ok with JsonFile, unlike LoadFile's error.
		assertOk("JsonFile", ask("cmd=OpenFile|file=none.json"));
		write(new File(SD + "u1.xdc"), "<?xml version=\"1.0\"?>\n<xdc><info name=\"Unit 1\" chapter=\"c1\" count=\"20\"/>"
			+ "<flag>102</flag><today date=\"1124\" ifrom=\"0\" ito=\"10\"/><before date=\"1123\" ifrom=\"0\" ito=\"5\"/></xdc>");
		JSONObject xdc = ask("cmd=OpenFile|file=u1.xdc").getJSONObject("res");
		assertEquals("Unit 1", xdc.getString("name"));
		assertEquals(20, xdc.getInt("count"));
		// Flag text 102 becomes one number per digit; today comes back as one object, while before
		// comes back as an array.
		assertEquals("[1,0,2]", xdc.getJSONArray("flag").toString());
		assertEquals(10, xdc.getJSONObject("today").getInt("ito"));
		assertEquals(5, xdc.getJSONArray("before").getJSONObject(0).getInt("ito"));
		write(new File(SD + "u2.xdc"), "<?xml version=\"1.0\"?>\n<xdc><info name=\"Unit 2\"/><today date=\"1\"/></xdc>");
		// An xdc with only info and today, lacking flag and before, still opens.
		assertEquals("Unit 2", ask("cmd=OpenFile|file=u2.xdc").getJSONObject("res").getString("name"));
		assertOk("delete", ask("cmd=RemoveFile|file=notes.json"));
		assertFalse(new File(SD + "notes.json").exists());
		write(new File(SD + "dir/a"), "a");
		// Removing a folder deletes its contents but leaves the empty folder.
		assertOk("delete", ask("cmd=RemoveFile|file=dir"));
		assertEquals(0, new File(SD + "dir").list().length);
	}

	@Test
	public void remoteQueries() throws Exception {
		write(new File(serverDir, "down/pack/p.zip").getPath(), zip("d/p.txt", "packed".getBytes()));
		// HttpDown fetches from down/ and extracts next to the zip's path: pack/p.zip with entry
		// d/p.txt lands at pack/d/p.txt.
		assertOk("download", ask("cmd=HttpDown|pack/p.zip"));
		assertEquals("packed", read(new File(SD + "pack/d/p.txt")));

		write(new File(serverDir, "svr/words.php"), "{\"w\":1}");
		assertEquals("{\"w\":1}", query("?cmd=HttpGet|words.php|a=1"));
		assertTrue(requested("GET /svr/words.php?a=1"));
		write(new File(serverDir, "svr/words.php"), "{\"w\":2}");
		// Repeating the same HttpGet is answered from cache though the backend changed; a trailing
		// true forces a fresh fetch.
		assertEquals("{\"w\":1}", query("?cmd=HttpGet|words.php|a=1"));
		assertEquals("{\"w\":2}", query("?cmd=HttpGet|words.php|a=1|true"));

		write(new File(SD + "notes.txt"), "my notes");
		// Upload posts to svr/ with the extra fields as the query, sends the file zipped under its
		// own name, and leaves no copy in cache.
		JSONObject up = ask("cmd=Upload|up.php|notes.txt|user=li");
		assertOk("upload", up);
		assertTrue(requested("POST /svr/up.php?user=li"));
		assertFalse(new File(SD + "cache/notes.txt").exists());
		ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(new File(serverDir, "notes.txt")));
		assertEquals("notes.txt", zis.getNextEntry().getName());
		zis.close();
		for (int i = 0; i < 20; i++)
			write(new File(SD + "rec/" + i), "r");
		// Uploading a folder of 20 files may raise the count of open descriptors by fewer than 10.
		int nFds = new File("/proc/self/fd").list().length;
		assertOk("upload", ask("cmd=Upload|up.php|rec/"));
		assertTrue(new File("/proc/self/fd").list().length < nFds + 10);

		write(new File(serverDir, "aos/pic/a.txt"), "first");
		// cache/ paths are fetched from aos/ on the backend and then kept, so a later change is
		// not seen.
		assertEquals("first", query("cache/pic/a.txt"));
		write(new File(serverDir, "aos/pic/a.txt"), "second");
		assertEquals("first", query("cache/pic/a.txt"));
		assertEquals("file not found", query("cache/pic/none.txt"));
		// A path that was not found before is fetched again once it exists.
		write(new File(serverDir, "aos/pic/none.txt"), "late");
		assertEquals("late", query("cache/pic/none.txt"));
	}

	@Test
	public void downRemoteFlags() throws Exception {
		// With flag=0 a missing zip fails, and a found one is downloaded and extracted.
		assertError("download failed", ask("cmd=DownRemote|file=pack/p.zip|flag=0"));
		write(new File(serverDir, "down/pack/p.zip").getPath(), zip("p.txt", "v1".getBytes()));
		assertOk("download", ask("cmd=DownRemote|file=pack/p.zip|flag=0"));
		new File(SD + "pack/p.txt").delete();
		// Once the zip is kept, flag=0 answers exist without extracting again, even though the
		// output was deleted.
		assertOk("exist", ask("cmd=DownRemote|file=pack/p.zip|flag=0"));
		assertFalse(new File(SD + "pack/p.txt").exists());
		// flag=1 extracts the kept zip again.
		assertOk("extract", ask("cmd=DownRemote|file=pack/p.zip|flag=1"));
		assertEquals("v1", read(new File(SD + "pack/p.txt")));
		write(new File(serverDir, "down/pack/p.zip").getPath(), zip("p.txt", "v2".getBytes()));
		// HttpDown with "again" refetches the changed zip and overwrites the extracted file.
		assertOk("download", ask("cmd=HttpDown|pack/p.zip|again"));
		assertEquals("v2", read(new File(SD + "pack/p.txt")));
	}

	@Test
	public void mistakenQueries() throws Exception {
		// Three distinct messages: no cmd, an unknown command, and a command lacking its file
		// argument.
		assertError("invalid query string", ask("file=x"));
		assertError("undefined command", ask("cmd=Nope|file=x"));
		assertError("invalid query file", ask("cmd=GetVarCount|name=x"));
	}
}
