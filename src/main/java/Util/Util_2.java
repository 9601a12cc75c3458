package Util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Util_2 {

	public static void Log_d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void Log_i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void Log_e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Makes the folders of a file path, up to its last '/'; a path ending in '/' is the folder
	 * itself.
	 */
	public static boolean EnsureDirs(String sPath) {
		File dir = new File(sPath.substring(0, sPath.lastIndexOf('/') + 1));
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean LoadJson(String sFile, JSONObject json) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(sFile));
			StringBuilder sb = new StringBuilder();
			String s;
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			br.close();
			return Response2Obj(sb.toString(), json);
		} catch (Exception e) {
			Log_e("LoadJson", sFile + ": " + e.getMessage());
		}
		return false;
	}

	public static boolean SaveJson(String sFile, JSONObject json) {
		try {
			if (EnsureDirs(sFile)) {
				FileOutputStream outStream = new FileOutputStream(sFile);
				outStream.write(json.toString().getBytes());
				outStream.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Puts each key of the JSON object in s into json; false when s is not a JSON object.
	 */
	public static boolean Response2Obj(String s, JSONObject json) {
		try {
			JSONObject obj = new JSONObject(s);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				json.put(key, obj.get(key));
			}
			return true;
		} catch (JSONException e) {
			Log_e("Response2Obj", e.getMessage());
		}
		return false;
	}

	public static void RemoveAll(File file) {
		File[] ls = file.listFiles();
		if (ls != null) {
			for (int i = 0; i < ls.length; i++) {
				RemoveAll(ls[i]);
			}
		}
		file.delete();
	}

	/**
	 * A source starting with '#' names a path under the app dir that DownLeader extracts
	 * "AppDir-" sections into.
	 */
	public static boolean CopyFile(String sSrc, String sDst) {
		if (sSrc.startsWith("#"))
			sSrc = "/data/data/qisi.cc/files/" + sSrc.substring(1);
		try {
			InputStream in = new FileInputStream(sSrc);
			OutputStream out = new FileOutputStream(sDst);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			Log_e("CopyFile", sSrc + ": " + e.getMessage());
		}
		return false;
	}

	/**
	 * Reads a 32-bit little-endian int.
	 */
	public static int getIntFromBytes(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8
			| (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	public static byte[] readBytesFromFile(File file, int size) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			byte[] bytes = new byte[size];
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			return bytes;
		} catch (Exception e) {
			Log_e("readBytesFromFile", file + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads one "HH:MM" reminder a line and hands each to cb with the id "1" + HH + MM.
	 */
	public static void SetTixing(String sFile, Tixing cb) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(sFile));
			String s;
			while ((s = br.readLine()) != null) {
				String[] hm = s.trim().split(":");
				if (hm.length == 2) {
					cb.TixingAt(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]), Integer.parseInt("1" + hm[0] + hm[1]));
				}
			}
			br.close();
		} catch (Exception e) {
			Log_e("SetTixing", sFile + ": " + e.getMessage());
		}
	}
}
