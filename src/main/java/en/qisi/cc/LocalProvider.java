/*
 * Answers each content URI by opening a read-only file descriptor. A query string goes to
 * BdcServer, and for HttpGet the server returns a file path that is opened here. A path under
 * cache/ goes to the server's cache, and any other path opens that file below the app's files dir.
 * Only openFile does any work; the other provider operations return null or zero.
 */
package en.qisi.cc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import qisi.bdc.BdcServer;

/**
 * Serves content://en.qisi.cc.local/: the page files in the app's files dir, /cache/<path>
 * through the server's cache, and ?cmd=... queries answered by BdcServer.
 */
public class LocalProvider extends ContentProvider {

	private BdcServer mServer = new BdcServer();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Init is called on every openFile, before the server handles the query or path.
		mServer.Init();
		String sQuery = uri.getQuery();
		if (sQuery != null) {
			// 12 is the length of "cmd=HttpGet|", so only the command's arguments reach
			// cmdHttpGet.
			if (sQuery.startsWith("cmd=HttpGet|")) {
				File file = new File(mServer.cmdHttpGet(sQuery.substring(12)));
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			return mServer.onQuery(sQuery);
		}
		// Drops the leading '/' so the path resolves relative to the files dir.
		String sPath = uri.getPath().substring(1);
		if (sPath.startsWith("cache/"))
			return mServer.onCache(sPath.substring(6));
		File file = new File(getContext().getFilesDir(), sPath);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
