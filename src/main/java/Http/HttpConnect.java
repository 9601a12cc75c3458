/*
 * Runs HTTP GET, POST or file-download requests, each on its own background thread, and reports
 * progress and outcome to one listener as numeric message ids. HttpGet, HttpPost and HttpDown fill
 * a fresh Task's fields and start it, and run() dispatches on mMethod. A task sends chunk messages
 * while reading, then a whole-body or file-received message. It ends with NETWORK_TASK_END on
 * success, or NETWORK_ERROR on a response other than 200/206 or on any exception. Callbacks arrive
 * on the worker thread, and the shared listener tells tasks apart by taskId.
 */
package Http;

import Util.Unzip;
import Util.Util_2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnect {

	/**
	 * Shared by every task and called from their threads, so it must be non-null and must handle
	 * concurrent calls.
	 */
	HttpListener mListener;
	public static final int MESSAGE_MAX_ID = 100;
	public static final int NETWORK_BEGIN = 0;
	public static final int NETWORK_CONNECTING = NETWORK_BEGIN + 1;
	public static final int NETWORK_RECEIVING = NETWORK_BEGIN + 2;
	public static final int NETWORK_RECEIVED = NETWORK_BEGIN + 3;
	public static final int NETWORK_CANCEL = NETWORK_BEGIN + 4;
	public static final int NETWORK_TIMEOUT = NETWORK_BEGIN + 5;
	public static final int NETWORK_ERROR = NETWORK_BEGIN + 6;
	public static final int NETWORK_RECEIVING_FILE = NETWORK_BEGIN + 7;
	public static final int NETWORK_RECEIVED_FILE = NETWORK_BEGIN + 8;
	public static final int NETWORK_UNZIP_FILE = NETWORK_BEGIN + 9;
	public static final int NETWORK_UNZIP_DONE = NETWORK_BEGIN + 10;
	public static final int NETWORK_TASK_END = NETWORK_BEGIN + 11;
	
	/**
	 * Request kinds start at MESSAGE_MAX_ID (100..102), so their values never coincide with the
	 * notification ids 0..11.
	 */
	public static final int HTTP_GET = MESSAGE_MAX_ID;
	public static final int HTTP_POST = MESSAGE_MAX_ID + 1;
	public static final int HTTP_DOWN = MESSAGE_MAX_ID + 2;

	/**
	 * Each instance carries one request. Its fields are set before start() and only read
	 * afterwards by run().
	 */
	private class Task extends Thread {
		
		HttpURLConnection con = null;
		String mUrl = null;
		String mPostData = null;
		String mFilePath = null;
		String mUnzipDir = null;
		int mMethod = HTTP_GET;
		int mTaskId = 0;
		
		@Override
		public void run() {
			
			switch (mMethod) {
			case HTTP_GET:
				SendGetRequest();
				break;
			case HTTP_POST:
				SendPostRequest();
				break;
			case HTTP_DOWN:
				FileGetRequest();
				break;
			}
		}
		
		private void SendGetRequest() {
			
			try {
				URL url = new URL(mUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setUseCaches(false);
				con.setRequestMethod("GET");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type",
				"application/octet-stream");
				// GET reads time out after 5 s, while POST and download allow 60 s. No connect
				// timeout is set in any of them.
				con.setReadTimeout(5000);

				con.connect();
				int mRespCode = con.getResponseCode();
				// 206 (partial content) is accepted like 200.
				if (mRespCode == 200 || mRespCode == 206) {
					RecieveData();
					mListener.ResponseNotify(mTaskId, NETWORK_TASK_END, 0, null);
				} else {
					Util_2.Log_e(TAG, "error response code:" + mRespCode);
					con = null;
					mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
			}
		}

		private void SendPostRequest() {
			
			try {
				URL url = new URL(mUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("Content-Type", "multipart/form-data");
				con.setReadTimeout(1000 * 60);//60s
				con.setDoInput(true); 
				// With output enabled and no method set, HttpURLConnection sends the request as
				// POST once the output stream is used.
				con.setDoOutput(true);
				
				con.connect();
				
				DataOutputStream doc = new DataOutputStream(con.getOutputStream());
				// writeBytes sends only the low 8 bits of each char, so mPostData should hold
				// single-byte text.
				doc.writeBytes(mPostData);				
				doc.flush();
				doc.close();
				
				int mRespCode = con.getResponseCode();
				if (mRespCode == 200 || mRespCode == 206) {
					RecieveData();
					mListener.ResponseNotify(mTaskId, NETWORK_TASK_END, 0, null);
				} else {
					Util_2.Log_e(TAG, "error response code:" + mRespCode);
					con = null;
					mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
			}
		}

		private void FileGetRequest() {
			
			try {
				URL url = new URL(mUrl);
				con = (HttpURLConnection) url.openConnection();
				con.setUseCaches(false);
				con.setRequestMethod("GET");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type",
						"application/octet-stream");
				con.setReadTimeout(1000 * 60);//60s
				
				con.connect();
				int mRespCode = con.getResponseCode();
				if (mRespCode == 200 || mRespCode == 206) {
					File outFile = new File(mFilePath);
					// The parent folder must already exist. An existing file is truncated by the
					// FileOutputStream that follows.
					outFile.createNewFile();
					FileOutputStream outStream = new FileOutputStream(outFile);
					InputStream is = con.getInputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						// The listener receives the reused buffer with len valid bytes. It must
						// copy them before returning, because the next read overwrites the array.
						mListener.ResponseNotify(mTaskId, NETWORK_RECEIVING_FILE, len, buffer);
						outStream.write(buffer, 0, len);
					}
					outStream.close();
					is.close();
					mListener.ResponseNotify(mTaskId, NETWORK_RECEIVED_FILE, 0, null);
					// Extraction runs on this thread before NETWORK_TASK_END, so the end message
					// arrives after the files are written.
					if (mUnzipDir != null) {
						mListener.ResponseNotify(mTaskId, NETWORK_UNZIP_FILE, 0, null);
						Unzip.Extract(mFilePath, mUnzipDir);
					}
					mListener.ResponseNotify(mTaskId, NETWORK_TASK_END, 0, null);
				} else {
					Util_2.Log_e(TAG, "error response code:" + mRespCode);
					con = null;
					mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.ResponseNotify(mTaskId, NETWORK_ERROR, 0, null);
			}
		}

		
		/**
		 * Buffers the whole body in memory and ends with one NETWORK_RECEIVED carrying it. The
		 * loop stops at end of stream or once the Content-Length is reached. For example, a length
		 * of 2500 is read as 1024 + 1024 + 452 bytes, and readLength then equals 2500.
		 */
		private void RecieveData()throws IOException {

			InputStream in = null;
			ByteArrayOutputStream baos = null;
			try {
				int length = con.getContentLength();

				in = con.getInputStream();
				baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n = 0;
				int readLength = 0;

				while ((n = in.read(buf)) > 0) {
					if (n <= 0) {
						break;
					} else if (n > 0) {
						readLength += n;
						mListener.ResponseNotify(mTaskId, NETWORK_RECEIVING, n, buf);
						baos.write(buf, 0, n);
					}

					// a negative length means the size is unknown: read until end of stream
					if (length >= 0 && readLength >= length) {
						break;
					}
				}

				baos.flush();
				byte[] resultData = baos.toByteArray();
				mListener.ResponseNotify(mTaskId, NETWORK_RECEIVED, resultData.length, resultData);

			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

					}
				}
			}

		}

	}

	/**
	 * Returns at once. The outcome arrives only through the listener, tagged with taskId.
	 */
	public void HttpGet(String aUrl, int taskId) {

		Task t = new Task();
		t.mUrl = aUrl;
		t.mTaskId = taskId;
		t.mMethod = HTTP_GET;
		t.start();
	}

	public void HttpPost(String aUrl, String aPostData, int taskId) {

		Task t = new Task();
		t.mUrl = aUrl;
		t.mTaskId = taskId;
		t.mPostData = aPostData;
		t.mMethod = HTTP_POST;
		t.start();
	}
	
	/**
	 * Pass a null aUnzip to skip extraction.
	 */
	public void HttpDown(String aUrl, String aFile, String aUnzip, int taskId) {

		Task t = new Task();
		t.mUrl = aUrl;
		t.mTaskId = taskId;
		t.mFilePath = aFile;
		t.mUnzipDir = aUnzip;
		t.mMethod = HTTP_DOWN;
		t.start();
	}
	
	public HttpConnect(HttpListener aListener) {

		mListener = aListener;
	}
	
	private static final String TAG = "HttpConnect";
}
