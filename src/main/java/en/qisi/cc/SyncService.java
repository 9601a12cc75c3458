/*
 * Runs one background job per intent, chosen by the SyncType extra; a missing or unknown type does
 * nothing. Type 1 fetches a list and downloads each of its lines from SyncBaseUrl into the files
 * dir. Type 2 walks a DownLeader queue and always saves its state at the end. Type 3 writes the
 * upload's reply to a per-file path under cache/ret.
 */
package en.qisi.cc;

import Http.HttpUtil;

import Util.Util_2;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import qisi.cc.DownLeader;
import qisi.cc.Downloader;

/**
 * Works in the background while the page is closed: SyncType 1 updates the page files from the
 * index at SyncRequest, 2 downloads the sections DownKeys of the list SyncRequest, 3 uploads
 * /sdcard/QisiEn/UploadFile to SyncRequest.
 */
public class SyncService extends IntentService {

	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sRequest = intent.getStringExtra("SyncRequest");
		switch (intent.getIntExtra("SyncType", 0)) {
		case 1:
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An empty reply is skipped, so no download runs with an empty list.
			if (HttpUtil.RequestGet(sRequest, out) && out.size() > 0) {
				String[] sFileList = out.toString().split("\n");
				new Downloader().DownloadsProc(intent.getStringExtra("SyncBaseUrl"), getFilesDir() + "/", sFileList, null, 0);
			}
			break;
		case 2:
			DownLeader leader = new DownLeader(sRequest, intent.getStringExtra("SyncRemoteUrl"));
			int nLoop = intent.getIntExtra("DownLoop", 0);
			int nCount = leader.Prepare(intent.getStringExtra("DownKeys"));
			// With DownLoop n the total is capped at n passes over the keys: 3 keys and n = 2
			// allow at most 6 files.
			if (nLoop > 0)
				nCount = Math.min(nCount, leader.keyCount() * nLoop);
			int loop = 0;
			for (int nPos = 0; nPos < nCount;) {
				DownLeader.DownFile df = leader.getNext();
				if (df == null) {
					// A null entry ends a pass; the walk stops at the (nLoop + 1)th null, which is
					// the first one when DownLoop is 0.
					if (++loop > nLoop)
						break;
					continue;
				}
				if (!leader.DoDownload(df))
					break;
				nPos++;
			}
			leader.SaveDownFile();
			break;
		case 3:
			String sFile = intent.getStringExtra("UploadFile");
			// Slashes become underscores so a nested upload maps to one flat file name, e.g. rec/a
			// becomes rec_a.
			String sRetFile = "/sdcard/QisiEn/cache/ret/" + sFile.replace('/', '_');
			try {
				if (Util_2.EnsureDirs(sRetFile)) {
					FileOutputStream outStream = new FileOutputStream(sRetFile);
					HttpUtil.FileUpload(sRequest, "/sdcard/QisiEn/" + sFile, outStream);
					outStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
