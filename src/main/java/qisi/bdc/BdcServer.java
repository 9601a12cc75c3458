/*
 * Serves command strings against data files kept under /sdcard/QisiEn/ and answers each one with a
 * JSON reply carrying error, msg and res. onQuery writes the reply for a query into one of a
 * rotating set of cache files and returns a read-only descriptor to that file. ProcQuery splits
 * the pipe-separated command and dispatches it to the file, download and dictionary methods.
 * Opened CDictCon and CDictVar objects are kept in ConMap and VarMap by key, so later queries
 * reuse them until Reset closes them. Remote URLs are built with Config.get over mGlobalVar, which
 * stays an empty object until Init fills it from global_vars.
 */
package qisi.bdc;

import Http.HttpUtil;

import Util.Unzip;
import Util.Util_2;
import Util.Zip;

import android.os.ParcelFileDescriptor;

import en.qisi.cc.Config;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdcServer {

    /**
     * Opened .con dictionaries keyed by their path relative to /sdcard/QisiEn/ without extension;
     * getCon fills it lazily and only Reset empties it.
     */
    HashMap<String, CDictCon> ConMap = new HashMap<String, CDictCon>();
    /**
     * Same for var dictionaries, filled by getVar; GetVarFile, SetVarText, ReloadVar and
     * PumpVarFile all work on the instance held here.
     */
    HashMap<String, CDictVar> VarMap = new HashMap<String, CDictVar>();
    private JSONObject mGlobalVar = new JSONObject();
    /**
     * Slot counter advanced by CachedFile.
     */
    int nCacheFile = 0;

    /**
     * Returns false when Util_2.LoadJson reports failure; the UrlDown, UrlSvr and UrlAos bases
     * later read through Config.get come from the object filled here.
     */
    public boolean Init() {
        if ( !Util_2.LoadJson("/sdcard/QisiEn/global_vars", mGlobalVar) )
        	return false;
        
        return true;
    }
    
	/**
	 * Hands out reply files round-robin: the counter goes 1, 2, up to 16, then 17 wraps to 0, so
	 * the 17 names 0.cache to 16.cache are reused and a reply file is overwritten 17 calls later.
	 */
	public String CachedFile() {
		nCacheFile++;
		if (nCacheFile > 16)
			nCacheFile = 0;
		String sFile = "/sdcard/QisiEn/cache/ret/" + nCacheFile + ".cache";
		return sFile;
	}
	
	/**
	 * Closes every opened dictionary before clearing the maps so no file stays open, then removes
	 * the entries extracted under cache/var/, which came from the dictionaries just dropped; the
	 * next lookup reopens from disk.
	 */
	public String Reset() {
		for (CDictCon con : ConMap.values()) {
			con.Uninitialize();
		}
		for (CDictVar var : VarMap.values()) {
			var.Uninitialize();
		}
		ConMap.clear();
		VarMap.clear();
		Util_2.RemoveAll( new File("/sdcard/QisiEn/cache/var/") );
		return OK("reset");
	}
	
	public String EnsureFile(String sFile) {
		File file = new File("/sdcard/QisiEn/" + sFile);
		if ( file.exists() ) {
			return OK("exists");
		}
		else {
			return Error("not found " + file.getPath());
		}
	}
	
	/**
	 * For a directory only the entries directly inside are deleted and the directory itself stays;
	 * the reply is "delete" whatever each delete call returned.
	 */
	public String RemoveFile(String sFile) {
		File file = new File("/sdcard/QisiEn/" + sFile);
		if ( file.exists() ) {
			if ( file.isDirectory() ) {
				String[] ls = file.list();
				for ( int i=0; i<ls.length; i++) {
					new File(file, ls[i]).delete();
				}
			}
			else {
				file.delete();
			}
			return OK("delete");
		}
		else {
			return Error("not found");
		}
	}
	
	/**
	 * flag decides what happens to an existing cached archive under cache/: above zero it is
	 * extracted again beside the target, zero just reports "exist", below zero it is deleted and
	 * fetched again. Without a cached copy the archive is downloaded from the UrlDown base plus
	 * sFile and extracted by DownloadFile. E.g. sFile "a/b.zip" is cached at cache/a/b.zip and
	 * extracted into /sdcard/QisiEn/a.
	 */
	public String DownRemote(String sFile, int flag) {
		String sTargetFile = "/sdcard/QisiEn/" + sFile;
		String sTargetDir = null;
		Util_2.EnsureDirs(sTargetFile);
        File file = new File(sTargetFile);
        sTargetDir = file.getParent();
		
		String sCacheFile = "/sdcard/QisiEn/cache/" + sFile;
		File cacheFile = new File(sCacheFile);
		if ( cacheFile.exists() ) {
            if (flag >= 0) {
                if ( flag > 0 ) {
                    if ( !Unzip.Extract(sCacheFile, sTargetDir) ) {
                        return Error("Unzip failed");
                    }
                    return OK("extract");
                }
                return OK("exist");
            } else {
                cacheFile.delete();
            }
		}
		
		if ( Util_2.EnsureDirs(sCacheFile) ) {
			String sUrl = Config.get("UrlDown", mGlobalVar) + sFile;
			if ( !DownloadFile(sUrl, sCacheFile, sTargetDir)) {
				return Error("download failed");
			}
			return OK("download");
		}
		
		return Error("invalid directory");
	}
	
	/**
	 * Carries the fields PumpVarFile sets before start(); download and append run on this thread,
	 * and their outcome never reaches the caller, which has already returned "PumpDownload".
	 */
	private class PumpVarThread extends Thread {
    	String sUrl = null;
    	String sCacheFile = null;
    	File courseFile = null;
    	CDictVar var = null;
		@Override
		public void run() {
			if ( DownloadFile(sUrl, sCacheFile, courseFile.getParent()) ) {
				var.PumpAppend(courseFile, "raw");
			}
		}
	}
	
	/**
	 * Loads the next pump part of a var dictionary, named by the key, GetPumpN and ".vip": key
	 * "x/d" with pump number 3 gives x/d3.vip. An extracted part is appended at once, a cached
	 * archive is extracted first, and otherwise a PumpVarThread downloads it and appends it when
	 * done.
	 */
	public String PumpVarFile(String sKey, int nFlag) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			int nPumpN = var.GetPumpN();
			String sVip = sKey + nPumpN + ".vip";
			String sCourseFile = "/sdcard/QisiEn/" + sVip;
			File courseFile = new File( sCourseFile );
			String sCacheFile = "/sdcard/QisiEn/cache/" + sVip;
			File cacheFile = new File( sCacheFile );
			Util_2.Log_d("PumpVarFile", sCourseFile);
			if ( courseFile.exists() ) {
				if ( var.PumpAppend(courseFile, "raw") ) {
					return OK("PumpAppended");
				}
				else {
					return Error("PumpAppend failed");
				}
			}
			else if ( cacheFile.exists() ) {
				if ( Unzip.Extract(sCacheFile, courseFile.getParent()) ) {
					if ( var.PumpAppend(courseFile, "raw") ) {
						return OK("PumpAppended");
					}
					else {
						return Error("PumpAppend failed");
					}
				}
				else {
					return Error("Unzip Extract failed");
				}
			}
			else if ( Util_2.EnsureDirs(sCacheFile) ) {
				PumpVarThread download = new PumpVarThread();
				download.sUrl = Config.get("UrlDown", mGlobalVar) + sVip;
				download.courseFile = courseFile;
				download.sCacheFile = sCacheFile;
				download.var = var;
				download.start();
				return OK("PumpDownload");
			}
		}
		return Error("getVar return null");
	}
	
	public String GetConCount(String sKey) {
		CDictCon con = getCon(sKey);
		if ( con != null ) {
			int nCount = con.GetCount();
			return OK_int("GetConCount", nCount);
		}
		else {
			return Error("getCon return null");
		}
	}
	
	/**
	 * With bFromTo above zero and exactly two elements, iArray is a half-open range, so {2,5}
	 * returns entries 2, 3 and 4; otherwise each element is an index. Each entry becomes one
	 * string through PutTextTo, so an index GetContent rejects gives "" and res keeps one item per
	 * requested index.
	 */
	public String GetConText(String sKey, int[] iArray, int bFromTo) {
		CDictCon con = getCon(sKey);
		if ( con != null ) {
			try {
		    	JSONObject json = new JSONObject();
				json.put( "error", 0 );
				json.put( "msg",  "GetConText" );
				JSONArray res = new JSONArray();
				
				if ( bFromTo > 0 && iArray.length == 2 ) {
					for ( int i=iArray[0]; i<iArray[1]; i++ ) {
						byte[] data = con.GetContent(i);
						PutTextTo(res, data);
					}
				}
				else {
					for ( int i=0; i<iArray.length; i++ ) {
						byte[] data = con.GetContent( iArray[i] );
						PutTextTo(res, data);
					}
				}
	        	json.put( "res", res );
	            return json.toString();
	        } catch ( JSONException ex ) 
	        {
	        	return Error(ex.getMessage());
	        }
		}
		else {
			return Error("getCon return null");
		}
	}
	
	/**
	 * Extracts one var entry to cache/var/<key><index> and returns that path; an existing file is
	 * returned as it is, which is why SetVarText and Reset delete these files when the data
	 * changes.
	 */
	public String GetVarFile(String sKey, int iIndex) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			String sFilePath = "/sdcard/QisiEn/cache/var/" + sKey + iIndex;
			File file = new File(sFilePath);
			if ( file.exists() ) {
				return OK(sFilePath);
			}
			if ( Util_2.EnsureDirs(sFilePath) ) {
				byte[] data = var.GetContent(iIndex);
				if ( data != null ) {
					try {
						file.createNewFile();
						FileOutputStream outStream = new FileOutputStream(file);
						outStream.write(data);
						outStream.close();
						return OK(sFilePath);
					}
					catch (IOException e) {
						e.printStackTrace();
						return Error("io exception");
					}
				}
				else {
					return Error("GetContent return null");
				}
			}
			else {
				return Error("invalid file path");
			}
		}
		else {
			return Error("getVar return null");
		}
	}
	
	/**
	 * Closes and reopens the same instance in place, so the VarMap entry stays usable, and replies
	 * with the count read after reopening.
	 */
	public String ReloadVar(String sKey) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			var.Uninitialize();
			if ( var.Initialize("/sdcard/QisiEn/" + sKey) ) {
				int nCount = var.GetCount();
				return OK_int("ReloadVar", nCount);
			}
			else {
				return Error("ReloadVar initialize failed");
			}
		}
		return Error("getVar return null");
	}
	
	public String GetVarCount(String sKey) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			int nCount = var.GetCount();
			return OK_int("GetVarCount", nCount);
		}
		else {
			return Error("getVar return null");
		}
	}
	
    // Appends the bytes up to the first zero byte as a string
    private void PutTextTo(JSONArray res, byte[] data) {
        if (data != null) {
            for (int i=0;i <data.length;i++)
            {
                if (data[i] == 0)
                {
                    String sData = new String( data, 0, i );
                    res.put( sData );
                    return;
                }
            }
            // No zero byte found, so the whole array is used; both String constructors here decode
            // with the platform default charset.
            String sData = new String(data);
            res.put(sData);
        }
        else {
            // A null entry still adds an item, keeping res positions aligned with the requested
            // indexes.
            res.put("");
        }
    }

    /**
     * Same request shapes and reply layout as GetConText, read from the var dictionary.
     */
    public String GetVarText(String sKey, int[] iArray, int bFromTo) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			try {
		    	JSONObject json = new JSONObject();
				json.put( "error", 0 );
				json.put( "msg",  "GetVarText" );
				JSONArray res = new JSONArray();
                if ( bFromTo > 0 && iArray.length == 2 ) {
                	for ( int i=iArray[0]; i<iArray[1]; i++ ) {
						byte[] data = var.GetContent(i);
						PutTextTo(res, data);
                    }
				}
				else {
			        for ( int i=0; i<iArray.length; i++ ) {
			        	byte[] data = var.GetContent( iArray[i] );
                        PutTextTo(res, data);
			        }
				}
	        	json.put( "res", res );
	            return json.toString();
	        } catch ( JSONException ex ) 
	        {
	        	return Error(ex.getMessage());
	        }
		}
		else {
			return Error("getVar return null");
		}
	}
	
	/**
	 * Writes the same text to every listed index and deletes that index's extracted file in
	 * cache/var/ whether or not the write succeeded, so GetVarFile extracts it again; failures are
	 * counted, e.g. two rejected indexes reply "2 failed".
	 */
	public String SetVarText(String sKey, int[] iArray, String sText) {
		CDictVar var = getVar(sKey);
		if ( var != null ) {
			byte[] data = sText.getBytes();
			int failed = 0;
	        for ( int i=0; i<iArray.length; i++ ) {
				if ( !var.ContentSet(iArray[i], data) ) {
					failed++;
				}
				new File("/sdcard/QisiEn/cache/var/" + sKey + iArray[i]).delete();
	        }
	        if ( failed == 0 )
	        	return OK("done");
	        else
	        	return Error(failed + " failed");
		}
		else {
			return Error("getVar return null");
		}
	}

	/**
	 * Joins the file's lines without line breaks and splices the text unparsed in as res, so the
	 * reply is valid JSON only when the file holds JSON; an .xdc file starting with "<?" goes
	 * through Xml2Json.ParseXdc first. A missing or empty file replies OK without content when
	 * bCreate is set (OpenFile) and an error otherwise (LoadFile).
	 */
	public String JsonFile(String sFile, boolean bCreate) {
		try {
	        File file = new File("/sdcard/QisiEn/" + sFile);
			if ( file.exists() && file.length() > 0 ) {
				FileInputStream inStream = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(inStream);
				BufferedReader br = new BufferedReader(isr);
				String s;
				StringBuilder sf = new StringBuilder();
				while( (s = br.readLine()) != null ) {
					sf.append(s);
				}
				s = sf.toString();
				StringBuilder sb = new StringBuilder();
				sb.append("{\"error\":0,");
				sb.append("\"msg\":\"JsonFile\",");
				sb.append("\"res\":");
				if ( sFile.endsWith(".xdc") ) {
					if ( s.startsWith("<?") ) {
						JSONObject json = Xml2Json.ParseXdc(s);
						sb.append(json.toString());
					}
					else {
						sb.append(s);
					}
				}
				else {
					sb.append(s);
				}
				br.close();
				isr.close();
				inStream.close();
				sb.append("}");
				return sb.toString();
			}
			if ( bCreate ) {
				return OK("JsonFile");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return Error("invalid file: " + sFile);
	}
	
	/**
	 * Needs exactly one '=', so "a=1=2" or "a" give null; a null key accepts any name, which is
	 * how the trailing value part is read.
	 */
	private String QueryValue(String s, String key) {
		String[] ss = s.split("=");
		if ( ss.length == 2 ) {
			if ( key == null || ss[0].compareToIgnoreCase(key) == 0 )
				return ss[1];
		}
		return null;
	}
	
	/**
	 * Expects "cmd=<Name>" plus '|'-separated parts, and the part count picks the command set: two
	 * for file commands, three for file plus integer value, four or more for file, iArray and
	 * value (extra parts ignored), anything else only Reset. E.g.
	 * "cmd=GetVarText|file=d/x|iArray=0,3|1" has four parts and reads entries 0 to 2. Names match
	 * by prefix, and a non-numeric iArray or value lets NumberFormatException escape this method.
	 */
	public String ProcQuery(String s) {
		if ( !s.startsWith("cmd=") ) {
			return Error("invalid query string");
		}
		
		String[] sList = s.split("\\|");
		// substring(4) drops "cmd=" and leaves the command name.
		String sCmd = sList[0].substring(4);
		if ( sList.length == 2 ) {
			String sFile = QueryValue(sList[1], "file");
			if ( sFile == null ) {
				return Error("invalid query file");
			}
			
			if ( sCmd.startsWith("EnsureFile") ) {
				return EnsureFile(sFile);
			}
			else if ( sCmd.startsWith("RemoveFile") ) {
				return RemoveFile(sFile);
			}
			else if ( sCmd.startsWith("GetVarCount") ) {
				return GetVarCount(sFile);
			}
			else if ( sCmd.startsWith("ReloadVar") ) {
				return ReloadVar(sFile);
			}
			else if ( sCmd.startsWith("GetConCount") ) {
				return GetConCount(sFile);
			}
			else if (sCmd.startsWith("LoadFile")) {
				return JsonFile(sFile, false);
			}
			else if (sCmd.startsWith("OpenFile")) {
				return JsonFile(sFile, true);
			}
		}
		else if ( sList.length > 3 ) {
			String sFile = QueryValue(sList[1], "file");
			String pArray = QueryValue(sList[2], "iArray");
			String sValue = QueryValue(sList[3], null);
			if ( sFile == null || pArray == null || sValue == null ) {
				return Error("invalid query file iArray value");
			}
			
			String[] sArray = pArray.split(",");
			int[] iArray = new int[sArray.length];
			for ( int i=0; i<sArray.length; i++ ) {
				iArray[i] = Integer.parseInt(sArray[i]);
			}
			if ( sCmd.startsWith("GetConText") ) {
				return GetConText(sFile, iArray, Integer.parseInt(sValue));
			}
			else if ( sCmd.startsWith("GetVarText") ) {
				return GetVarText(sFile, iArray, Integer.parseInt(sValue));
			}
			else if ( sCmd.startsWith("SetVarText") ) {
				return SetVarText(sFile, iArray, sValue);
			}
		}
		else if ( sList.length == 3 ) {
			String sFile = QueryValue(sList[1], "file");
			String sValue = QueryValue(sList[2], null);
			if ( sFile == null || sValue == null ) {
				return Error("invalid query file value");
			}
			int nValue = Integer.parseInt(sValue);
			if ( sCmd.startsWith("GetVarFile") ) {
				return GetVarFile(sFile, nValue);
			}
			else if ( sCmd.startsWith("DownRemote") ) {
				return DownRemote(sFile, nValue);
			}
			else if ( sCmd.startsWith("PumpVarFile") ) {
				return PumpVarFile(sFile, nValue);
			}
		}
		else {
			if ( sCmd.startsWith("Reset") ) {
				return Reset();
			}
		}
		return Error("undefined command");
	}
	
	/**
	 * Opens and keeps a .con dictionary on first use; a failed Initialize is not stored, so
	 * callers get null and the next call tries again.
	 */
	private CDictCon getCon(String sKey) {
		CDictCon con = ConMap.get( sKey );
		if ( con == null ) {
			con = new CDictCon();
			if ( con.Initialize("/sdcard/QisiEn/" + sKey) ) {
				ConMap.put( sKey, con );
			}
			else {
				con = null;
			}
		}
		return con;
	}
	
	/**
	 * Same lazy open for var dictionaries; a failed Initialize yields null and is retried on the
	 * next call.
	 */
	private CDictVar getVar(String sKey) {
		CDictVar var = VarMap.get( sKey );
		if ( var == null ) {
			var = new CDictVar();
			if ( var.Initialize("/sdcard/QisiEn/" + sKey) ) {
				VarMap.put( sKey, var );
			}
			else {
				var = null;
			}
		}
		return var;
	}

	/**
	 * With org.json, putting null for "res" removes that key, so the normal reply holds only error
	 * and msg, while the catch text spells "res":null.
	 */
	private String OK(String s) {
		try {
	    	JSONObject json = new JSONObject();
			json.put( "error", 0 );
			json.put( "msg",  s );
			json.put( "res", null );
            return json.toString();
        } catch ( JSONException e ) 
        {
            return "{\"error\":0,\"msg\":\"" + s
            	+ "\",\"res\":null}";
        }
	}
	
	/**
	 * Same envelope with an integer result, e.g. msg "GetVarCount" with res 12.
	 */
	private String OK_int(String s, int value) {
		try {
	    	JSONObject json = new JSONObject();
			json.put( "error", 0 );
			json.put( "msg",  s );
			json.put( "res", value );
            return json.toString();
        } catch ( JSONException e ) 
        {
            return "{\"error\":0,\"msg\":\"" + s
            	+ "\",\"res\":null}";
        }
	}
	
	/**
	 * error is -1 here against 0 in OK and OK_int, which is how a reader tells the two apart.
	 */
	private String Error(String s) {
		try {
	    	JSONObject json = new JSONObject();
			json.put( "error", -1 );
			json.put( "msg",  s );
			json.put( "res", null );
            return json.toString();
        } catch ( JSONException e ) 
        {
            return "{\"error\":-1,\"msg\":\"" + s
            	+ "\",\"res\":null}";
        }
	}
	
	/**
	 * s is "<path>|<encoded params>|<fresh>": params are URL-decoded and appended after '?' to the
	 * UrlSvr base. The response is cached under cache/ret/ with the URL-encoded full URL as file
	 * name and fetched again only when that file is missing, empty or fresh is "true"; the file
	 * path is returned.
	 */
	public String cmdHttpGet(String s) {
		String sFile = null;
		boolean fresh = false;
		String sUrl = s;
		try {
			String[] sList = sUrl.split("\\|");
			if ( sList.length > 1 ) {
				String sParam = URLDecoder.decode(sList[1]);
				sUrl = Config.get("UrlSvr", mGlobalVar) + sList[0] + "?" + sParam;
				if ( sList.length > 2 ) {
					fresh = sList[2].equalsIgnoreCase("true");
				}
			}
			sFile = URLEncoder.encode(sUrl);
			File file = new File("/sdcard/QisiEn/cache/ret/", sFile);
			if ( !file.exists() || file.length() == 0 || fresh ) {
				file.createNewFile();
				FileOutputStream outStream = new FileOutputStream(file);
				HttpUtil.RequestGet(sUrl, outStream);
				outStream.close();
			}
			sFile = file.getPath();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return sFile;
	}
	
	/**
	 * Closing the buffered stream also closes outStream, so nothing more may be written to it
	 * afterwards.
	 */
	private void outputOf(String ret, FileOutputStream outStream) throws IOException {
		BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
		bufStream.write(ret.getBytes());
		bufStream.flush();
		bufStream.close();
	}
	
	/**
	 * s is the text after "cmd=HttpDown|". A bare path downloads only when not cached (flag 0);
	 * any '|' after the path forces a fresh download by passing flag -1 to DownRemote.
	 */
	private void cmdHttpDown(String s, FileOutputStream outStream) {
		String sUrl = s;
        int flag = 0;
		try {
			String[] sList = s.split("\\|");
			if ( sList.length > 1 ) {
				sUrl = sList[0];
                flag = -1;
			}
			String ret = DownRemote(sUrl, flag);
			outputOf(ret, outStream);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packs a file or directory into cache/ under the same relative path, a directory getting
	 * "all.zip" appended: "notes/" becomes cache/notes/all.zip. Returns null when the source is
	 * missing or Zip.Compact fails.
	 */
	private String ZipFile(String sFile) {
		String sSrc = "/sdcard/QisiEn/" + sFile;
		File file = new File(sSrc);
		if ( file.exists() ) {
			String s = "/sdcard/QisiEn/cache/" + sFile;
			if ( file.isDirectory() )
				s += "all.zip";
			if ( Zip.Compact(sSrc, s) ) {
				return s;
			}
		}
		return null;
	}
	
	private void cmdUpload(String s, FileOutputStream outStream) {
		String sUrl = s;
		try {
			String[] sList = sUrl.split("\\|");
			if ( sList.length > 1 ) {
				String sFile = ZipFile(sList[1]);
				if ( sFile == null ) {
					outputOf(Error("invalid file"), outStream);
					return;
				}
				File file = new File(sFile);
				if ( !file.exists() ) {
					outputOf(Error("file not exists"), outStream);
					return;
				}
				
				StringBuilder sb = new StringBuilder();
				sb.append( Config.get("UrlSvr", mGlobalVar) );
				sb.append( sList[0] );
				if ( sList.length > 2 ) {
					String[] sParam = sList[2].split("&");
					sb.append("?");
					for ( int i=0; i<sParam.length; i++ ) {
						String[] es = sParam[i].split("=");
						if ( es.length == 2 ) {
							if ( i > 0 ) sb.append("&");
							sb.append(es[0]);
							sb.append("=");
							sb.append ( URLEncoder.encode(es[1], "utf-8") );
						}
					}
				}
				HttpUtil.FileUpload(sb.toString(), sFile, outStream);
			}
			else {
				outputOf(Error("missing filename param"), outStream);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every query is answered through a file: the reply goes into the next CachedFile slot and a
	 * read-only descriptor to it is returned. "cmd=HttpDown" has 12 characters and "cmd=Upload"
	 * 10, so substring(13) and substring(11) also skip the '|' after the name.
	 */
	public ParcelFileDescriptor onQuery(String s) throws FileNotFoundException {
    	String sFile = CachedFile();
    	File file = new File(sFile);
    	try {
			file.createNewFile();
			FileOutputStream outStream = new FileOutputStream(file);
			
			if ( s.startsWith("cmd=HttpDown") ) {
				cmdHttpDown(s.substring(13), outStream);
			}
			else if ( s.startsWith("cmd=Upload") ) {
				cmdUpload(s.substring(11), outStream);
			}
			else {
			    BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
				String ret = ProcQuery(s);
			    bufStream.write( ret.getBytes() );
			    bufStream.flush();
			    bufStream.close();
			}
		    // The buffered paths have already closed this stream; closing a FileOutputStream again
		    // has no further effect.
		    outStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
	
	/**
	 * Serves s from cache/, fetching it from the UrlAos base plus s only when no file exists yet;
	 * a failed fetch writes "file not found" so the reader receives that text.
	 */
	public ParcelFileDescriptor onCache(String s) throws FileNotFoundException {
		String filepath = "/sdcard/QisiEn/cache/"+s;
		Util_2.EnsureDirs(filepath);
		File file = new File(filepath);
		boolean bCreateNew = true;
		boolean bFailed = false;
		try {
			if ( file.exists() )
				bCreateNew = false;
	    	if ( bCreateNew ) {
	    		file.createNewFile();
	    		FileOutputStream outStream = new FileOutputStream(file);
	    		
	    		String sBaseUrl = Config.get("UrlAos", mGlobalVar);
	    		if ( !HttpUtil.RequestGet(sBaseUrl + s, outStream) ) {
	    			outStream.write("file not found".getBytes());
	    			bFailed = true;
	    		}
	    		outStream.close();
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The reply is read through the open descriptor; a failed fetch is not kept as cached.
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		if ( bFailed )
			file.delete();
        return pfd;
    }

    /**
     * Writes the response of sUrl into sFile, deleting the file when the request fails. On success
     * the archive is extracted into sUnzipDir when one is given, and the result then reflects the
     * extraction, with the archive kept either way. An exception leaves the result as it stood.
     */
    public boolean DownloadFile(String sUrl, String sFile, String sUnzipDir) {
        boolean ret = false;
        try {
            Util_2.Log_i("DownloadFile", "Url:" + sUrl + " File:" + sFile);
            File outFile = new File( sFile );
            outFile.createNewFile();
            FileOutputStream outStream = new FileOutputStream( outFile );
            ret = HttpUtil.RequestGet( sUrl, outStream);
            outStream.close();
            
            if ( ret ) {
                if ( sUnzipDir != null )
                    ret = Unzip.Extract(sFile, sUnzipDir);
            }
            else {
                outFile.delete();
            }
            
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

}
