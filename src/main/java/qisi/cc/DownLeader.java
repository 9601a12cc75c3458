/*
 * Downloads a set of files described by a list file, section by section, checking each against its
 * MD5, extracting it and recording how far each section has got. The request name locates the list
 * under /sdcard/QisiEn/, which is fetched from the remote base URL when absent. LoadList parses
 * the list into Sections in SecMap, and LoadDown restores per-section progress from a ".down" file
 * beside it. Prepare queues the keys that still have files, getNext hands out files across those
 * keys, DoDownload fetches into the cache, CheckFile verifies and extracts, DownOne advances the
 * count, and SaveDown writes the counts back. ThreadRun drives all of this on a worker thread
 * behind a progress dialog.
 */
package qisi.cc;

import Http.HttpUtil;

import Util.Md5Sum;
import Util.Unzip;
import Util.Util_2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import qisi.bdc.CDictVar;

public class DownLeader {
	private Thread mThread;
	private ProgressDialog mDlg;
	/**
	 * Set from the list's "$" line; LoadDown requires the ".down" file to carry the same pair.
	 */
	String e_name;
	String chapter;
	/**
	 * Set from the list's "#" line and checked against the ".down" file's "#" line.
	 */
	int nTotalSize = 0;
	int nTotalCount = 0;
	/**
	 * Keys queued by the last Prepare call; getNext and hasNext only look at these sections.
	 */
	ArrayList<String> keyList = new ArrayList<String>();
	/**
	 * Cursor into keyList for getNext; equal to keyList.size() means the round is over and the
	 * next section must be chosen again.
	 */
	int keyIndex = 0;
	/**
	 * Sections by key; "!" holds the global section and every other key comes from a "?" line.
	 */
	HashMap<String, Section> SecMap = new HashMap<String, Section>();
	private Handler mHandler;
	private String sDownRequest = null;
	/**
	 * The list path plus ".down", set by Prepare; SaveDownFile writes nothing until it is set.
	 */
	private String sDownFile = null;
	private String sRemoteUrl = null;

	/**
	 * One section of the list: its files, where they come from and go, and how many are done.
	 */
	class Section {
		String sPath;
		String sDir;
		String sKey;
		int nSize = 0;
		int nCount = 0;
		/**
		 * Number of files from the start of fList already downloaded and extracted; it is also the
		 * index of the next file to fetch.
		 */
		int nDowned = 0;
		String sPump;
		/**
		 * Files in list order between "{" and "}"; getNext indexes it by nDowned, so it must hold
		 * at least nCount entries.
		 */
		ArrayList<FileMd5> fList;
		CDictVar dict;
	};

	class FileMd5 {
		String sFile;
		String sMd5;
	};
	
	/**
	 * One file handed out by getNext: URL base, target dir, name and expected MD5.
	 */
	public class DownFile {
		String sUrl;
		String sDir;
		String sFile;
		String sMd5;
		/**
		 * Position in keyList when the file was handed out; DownOne uses it to find the section to
		 * advance.
		 */
		int keyIndex;
	}
	
	/**
	 * sRequest names the list file under /sdcard/QisiEn/; sBaseUrl is prefixed to every remote
	 * list name.
	 */
	public DownLeader(String sRequest, String sBaseUrl) {
		sDownRequest = sRequest;
		sRemoteUrl = sBaseUrl;
	}
	
	/**
	 * Shows a cancelable progress dialog and starts a thread that first fetches the remaining
	 * files of the "!" section, then files of sKeys. The Handler gets what = 0 on success, -1 if
	 * incomplete, -2 if cancelled, -3 if a keyed download failed, with arg1 the target count and
	 * arg2 the count done.
	 */
	public void ThreadRun(Context ct, String sTitle, String sMsg, final String sKeys, final int nLoop, Handler handler) {
		mHandler = handler;
		mDlg = new ProgressDialog(ct);
		mDlg.setTitle(sTitle);
		mDlg.setMessage(sMsg);
		mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);   
		mDlg.setIndeterminate(false);
		mDlg.setCancelable(true);

		mThread = new Thread()
        {
            @Override
            public void run()
            {
            	// Prepare("!") queues only the global section, since the key list is split on "|"
            	// and "!" has no separator.
            	int nCount = Prepare("!");
            	int nPos = 0;
        		int error = 0;
            	
            	// Starts as incomplete; it becomes 0 only when every queued file is done. With
            	// nothing to fetch it stays 0, so the keyed phase still runs.
            	if (nCount > 0)
            		error = -1;
            	
	            if (nCount > 0) {
	            	mDlg.setMax(nCount);
	            	while (hasNext()) {
				        if (Thread.currentThread().isInterrupted()) {
				        	error = -2;
				        	break;
				        }
				        DownFile df = getNext();
				        if (df == null) {
				        	continue;
				        }
	            		if (!DoDownload(df)) {
	            			break;
	            		}
	            		mDlg.setProgress(++nPos);
	            	}
	            	// A failed DoDownload leaves the loop early, so nPos falls short and error
	            	// stays -1.
	            	if (nCount == nPos) {
	            		error = 0;
	            	}
	            }
	            
	            // Writes progress even after a failure or cancel, so files already done are
	            // skipped next time.
	            SaveDownFile();
           		
            	int nTotal = 0;
            	int loop = 0;
	            if (error == 0 && sKeys!= null && sKeys.compareTo("undefined") != 0) {
	            	// Calling Prepare again rebuilds keyList and resets keyIndex for the requested
	            	// keys.
	            	nTotal = Prepare(sKeys);
	            	if (nTotal > 0) {
	            		nCount = keyCount();
	            		// nLoop limits the target to nLoop files per key. Example: 3 keys, nLoop 2
	            		// gives 6; if only 4 files remain, the target becomes 4. With nLoop 0
	            		// every remaining file is the target.
	            		if (nLoop > 0) {
	            			nCount = nCount * nLoop;
	            			if (nTotal <= nCount)
	            				nCount = nTotal;
	            		} else {
	            			nCount = nTotal;
	            		}
	            		error = -1;
	            		nPos = 0;
	            		loop = 0;
		            	mDlg.setMax(nCount);
		            	mDlg.setProgress(nPos);
		            	for (;;) {
		            		if (nPos >= nCount)
		            			break;
			            	if (Thread.currentThread().isInterrupted()) {
			                	error = -2;
			                	break;
			               	}
		            		DownFile df = getNext();
		            		// Null means no key has a file left. The loop gives up after nLoop + 1
		            		// of them.
		            		if (df == null) {
		            			if (++loop > nLoop) {
		            				break;
		            			} else {
		            				continue;
		            			}
		            		}
		            		if (!DoDownload(df)) {
		            			error = -3;
		            			break;
		            		}
		            		mDlg.setProgress(++nPos);
		            	}
		            	if (nPos == nCount) {
		               		error = 0;
		               	}
		            	SaveDownFile();
	            	}
	            }
	            
	            // Posted before dismissing the dialog; the dialog is also dismissed when no
	            // Handler is given.
	            if (mHandler != null) {
					Message msg = new Message();
					msg.what = error;
					msg.arg1 = nCount;
					msg.arg2 = nPos;
					mHandler.sendMessage(msg);
            	}
                mDlg.dismiss();
            }
        };
        
        // Cancelling interrupts the worker, which checks the flag before each file and ends with
        // error -2.
        mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mThread.interrupt();
			}
        });
        mDlg.show();
		mThread.start();
	}

	/**
	 * Downloads sUrl into sFile and, if sUnzipDir is given, extracts it there. Returns true only
	 * if the request and any extraction succeed; an exception leaves the result false unless it
	 * comes after success.
	 */
	public boolean DownloadFile(String sUrl, String sFile, String sUnzipDir)
	{
		boolean ok = false;

		try {
			Util_2.Log_i("DownloadFile", "Url:" + sUrl + " File:" + sFile);
			File outFile = new File(sFile);
			outFile.createNewFile();
			FileOutputStream outStream = new FileOutputStream(outFile);

			// The stream is closed before the result is acted on, so the file is complete before
			// extraction or deletion.
			ok = HttpUtil.RequestGet(sUrl, outStream);

			outStream.close();
			if (ok) {
				if (sUnzipDir != null) {
					ok = Unzip.Extract(sFile, sUnzipDir);
				}
			} else {
				// A failed request leaves no partial file in place.
				outFile.delete();
			}
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ok;
	}

	/**
	 * Ensures sFile is present under /sdcard/QisiEn/ by way of a copy kept in
	 * /sdcard/QisiEn/cache/. flag > 0 extracts an existing cached copy, flag 0 accepts it as is,
	 * and flag < 0 discards it and downloads again. Returns 1 extracted from cache, 2 cached, 3
	 * downloaded, or negative on failure.
	 */
	public int DownRemote(String sFile, int flag)
	{
		String sTargetFile = "/sdcard/QisiEn/" + sFile;
		Util_2.EnsureDirs(sTargetFile);
		File file = new File(sTargetFile);
		String sTargetDir = file.getParent();

		String sCacheFile = "/sdcard/QisiEn/cache/" + sFile;
		File cacheFile = new File(sCacheFile);
		// A cached copy whose extraction fails is deleted, so the next call downloads it again.
		if (cacheFile.exists()) {
			if (flag >= 0) {
				if (flag > 0) {
					if (Unzip.Extract(sCacheFile, sTargetDir)) {
						return 1;
					} else {
						cacheFile.delete();
						return -1; // extract failed
					}
				} else {
					return 2; // cached
				}
			} else {
				cacheFile.delete();
			}
		}

		if (!Util_2.EnsureDirs(sCacheFile)) {
			return -3; // io error
		}
		
		String sUrl = sRemoteUrl + sFile;
		if (!DownloadFile(sUrl, sCacheFile, sTargetDir)) {
			return -2; // download failed
		}
		return 3;  // downloaded
	}

	/**
	 * Forces a fresh list: deletes the extracted list and its cached archive, then downloads and
	 * extracts the archive (sDownRequest plus "z", e.g. "a.dl" to "a.dlz").
	 */
	public boolean RefreshListFile()
	{
		String sFile = "/sdcard/QisiEn/" + sDownRequest;
		File file = new File(sFile);
		file.delete();
		String sDlz = sDownRequest + "z";
		String sCacheFile = "/sdcard/QisiEn/cache/" + sDlz;
		File cache = new File(sCacheFile);
		cache.delete();
		return DownRemote(sDlz, 1) > 0;
	}

	/**
	 * Returns true if sFile exists; otherwise downloads and extracts the request's archive,
	 * whatever sFile names, and reports whether that worked.
	 */
	public boolean EnsureFile(String sFile)
	{
		boolean ret;
		File file = new File(sFile);
		ret = file.exists();
		if (!ret) {
			String sDlz = sDownRequest + "z";
			if (DownRemote(sDlz, 1) > 0)
				ret = true;
			else
				ret = false;
		}
		return ret;
	}

	/**
	 * sKeys is separated by "|". "undefined" or null selects every section except "!". Only
	 * sections with files still missing are queued. The count adds the files that remain in each.
	 * Returns 0 if the list or its .down file cannot be used.
	 */
	public int Prepare(String sKeys)
	{
		int nCount = 0;
		keyList.clear();
		keyIndex = 0;
		String sListFile = "/sdcard/QisiEn/" + sDownRequest;
		if (EnsureFile(sListFile)) {
			// The progress file sits beside the list and is read after it, because LoadDown checks
			// against the values LoadList just set.
			sDownFile = sListFile + ".down";
			if (LoadList(sListFile) && LoadDown(sDownFile)) {
				nCount = 0;
				if (sKeys!= null && sKeys.compareTo("undefined") != 0) {
					String ls[] = sKeys.split("\\|");
					for (int i = 0; i < ls.length; i++) {
						Section sec = SecMap.get(ls[i]);
						if (sec != null && sec.nDowned < sec.nCount) {
							nCount += sec.nCount - sec.nDowned;
							keyList.add(ls[i]);
						}
					}
				} else {
					for (String key : SecMap.keySet()) {
						if (key == "!")
							continue;
						Section sec = SecMap.get(key);
						if (sec != null && sec.nDowned < sec.nCount) {
							nCount += sec.nCount - sec.nDowned;
							keyList.add(key);
						}
					}
				}
			}
		}
		return nCount;
	}

	/**
	 * Parses the list line by line, keyed by the first character. "@" sets the path and dir used
	 * by every section that follows, "!" and "?" start a section, "{" opens its file list and "}"
	 * stores it. Returns false on a read or number error, including an empty line, since charAt(0)
	 * then throws.
	 */
	public boolean LoadList(String sFile)
	{
		InputStream in = null;
		try {
			in = new FileInputStream(sFile);
			if (in != null) {
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				String sPath = null;
				String sDir = null;
				int nState = 0;
				Section sec = null;
				for (;;) {
					String line = br.readLine();
					if (line == null)
						break;

					switch (line.charAt(0)) {
					case '#':		// Statics
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 2) {
								nTotalSize = Integer.parseInt(ms[0]);
								nTotalCount = Integer.parseInt(ms[1]);
							}
						}
						break;
					case '$':		// e_name,chapter
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 2) {
								e_name = ms[0];
								chapter = ms[1];
								nState = 1;
							}
						}
						break;
					// A new "!" or "?" line stores any section still pending, so a section is kept
					// even without a closing "}".
					case '!':		// global dict
						if (sec != null) {
							SecMap.put(sec.sKey, sec);
							sec = null;
						}
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length > 1) {
								sec = new Section();
								sec.sPath = sPath;
								sec.sDir = sDir;
								sec.sKey = "!";
								sec.nSize = Integer.parseInt(ms[0]);
								sec.nCount = Integer.parseInt(ms[1]);
								sec.nDowned = 0;
								if (ms.length > 2) {
									sec.sPump = ms[2]; 
								}
							}
						}
						break;
					// With one field the whole line is the path and sDir keeps its previous value.
					case '@':		// sPath, sDir
						nState = 2;
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 2) {
								sPath = ms[0];
								sDir = ms[1];
							} else {
								sPath = line.substring(1);
							}
						}
						break;
					case '?':		// sec
						if (sec != null) {
							SecMap.put(sec.sKey, sec);
							sec = null;
						}
						{
							String[] ms = line.substring(1).split("\\|");
							// Key, size and count are required; a "?" line with fewer fields
							// leaves sec null, and its file lines are then ignored.
							if (ms.length > 2) {
								sec = new Section();
								sec.sPath = sPath;
								sec.sDir = sDir;
								sec.sKey = ms[0];
								sec.nSize = Integer.parseInt(ms[1]);
								sec.nCount = Integer.parseInt(ms[2]);
								sec.nDowned = 0;
								if (ms.length > 3) {
									sec.sPump = ms[3]; 
								}
							}
						}
						break;
					case '{':		// list of sec
						nState = 3;
						if (sec != null && sec.fList == null) {
							sec.fList = new ArrayList<FileMd5>();
						}
						break;
					case '}':
						nState = 4;
						if (sec != null) {
							SecMap.put(sec.sKey, sec);
							sec = null;
						}
						break;
					// File lines count only inside "{"; they need a tab between name and MD5 and
					// more than three characters.
					default:
						if (sec != null) {
							if (nState == 3) {
								if (line.length() > 3) {
									String[] s = line.split("\t");
									if (s.length == 2) {
										FileMd5 fm = new FileMd5();
										fm.sFile = s[0];
										fm.sMd5 = s[1];
										sec.fList.add(fm);
									}
								}
							}
						}
						break;
					}
				}
				br.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Restores progress from a ".down" file. A missing file counts as success with no progress.
	 * Returns false if the totals, the name pair or any section's size and count differ from the
	 * list, or the file cannot be read.
	 */
	public boolean LoadDown(String sFile)
	{
		File file = new File(sFile);
		if (!file.exists()) {
			return true;
		}
		boolean ok = false;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			if (in != null) {
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				ok = true;
				for (;;) {
					String line = br.readLine();
					if (line == null)
						break;
					// A mismatch only leaves the switch; this check stops reading at the next
					// line.
					if (!ok)
						break;
					switch (line.charAt(0)) {
					case '#':		// totalSize totalCount
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 2) {
								int size = Integer.parseInt(ms[0]);
								int count = Integer.parseInt(ms[1]);
								if (nTotalSize != size || nTotalCount != count) {
									ok = false;
									break;
								}
							}
						}
						break;
					case '$':
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 2) {
								if (e_name.compareTo(ms[0]) != 0 || chapter.compareTo(ms[1]) != 0) {
									ok = false;
									break;
								}
							}
						}
						break;
					case '!':		// global
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 3) {
								int size = Integer.parseInt(ms[0]);
								int count = Integer.parseInt(ms[1]);
								int down = Integer.parseInt(ms[2]);
								// The global section is saved as "!size|count|down" and is
								// restored into the "!" entry.
								Section sec = SecMap.get("!"); 
								ok = setSection(sec, size, count, down);
							}
						}
						break;
					case '?':		// sec
						{
							String[] ms = line.substring(1).split("\\|");
							if (ms.length == 4) {
								String sKey = ms[0];
								int size = Integer.parseInt(ms[1]);
								int count = Integer.parseInt(ms[2]);
								int down = Integer.parseInt(ms[3]);
								Section sec = SecMap.get(sKey); 
								ok = setSection(sec, size, count, down);
							}
						}
						break;
					default:
						break;
					}
				}
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ok;
	}

	public void SaveDownFile()
	{
		if (sDownFile != null)
			SaveDown(sDownFile);
	}
	
	/**
	 * Rewrites the progress file with the "$" and "#" lines and one line per section in SecMap
	 * order, the "!" section as "!size|count|down" and others as "?key|size|count|down".
	 */
	private boolean SaveDown(String sFile)
	{
		boolean ok = false;
		File file = new File(sFile);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (out != null) {
				StringBuilder sb = new StringBuilder();
				
				sb.append("$" + e_name + "|" + chapter + "\n");
				sb.append("#" + nTotalSize + "|" + nTotalCount + "\n");
				for (String key : SecMap.keySet()) {
					Section sec = SecMap.get(key); 
					if (key == "!") {
						sb.append(sec.sKey + sec.nSize + "|" + sec.nCount + "|" + sec.nDowned + "\n");
					} else {
						sb.append("?" + sec.sKey + "|" + sec.nSize + "|" + sec.nCount + "|" + sec.nDowned + "\n");
					}
				}
				out.write(sb.toString().getBytes());
				out.close();
				out = null;
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ok;
	}

	/**
	 * Applies saved progress only if size and count still match the list, then rebuilds any pump
	 * dictionary up to the restored count.
	 */
	public boolean setSection(Section sec, int nSize, int nCount, int nDowned)
	{
		boolean ok = false;
		if (sec != null) {
			if (sec.nSize == nSize) {
				if (sec.nCount == nCount) {
					sec.nDowned = nDowned;
					ok = true;
					if (sec.sPump != null) {
						PumpAdd(sec);
					}
				}
			}
		}
		
		return ok;
	}

	/**
	 * True if any queued section still has files left.
	 */
	public boolean hasNext()
	{
		boolean ok = false;
		for (int i = 0; i < keyList.size(); i++) {
			String sKey = keyList.get(i);
			Section sec = SecMap.get(sKey);
			if (sec != null && sec.nCount > sec.nDowned) {
				ok = true;
				break;
			}
		}
		return ok;
	}
	
	public int keyCount()
	{
		return keyList.size();
	}
	
	/**
	 * Returns the next file of the section at keyIndex and moves the cursor on; the section's
	 * count does not change until DownOne, so a failed file is offered again. Returns null and
	 * ends the round when no queued section has files left.
	 */
	public DownFile getNext()
	{
		Section sec;
		DownFile df;
		String sKey;
		
		// At the end of a round, restarts at the unfinished section with the fewest files done.
		// Example: keys [a, b] with a at 3 and b at 1 restart at b, index 1.
		if (keyIndex == keyList.size()) {
			int min = -1;
			for (int i = 0; i < keyList.size(); i++) {
				sKey = keyList.get(i);
				sec = SecMap.get(sKey);
				if (sec != null && sec.nCount > sec.nDowned) {
					if (min < 0 || sec.nDowned < min) {
						min = sec.nDowned;
						keyIndex = i;
					}
				}
			}
		}
		
		if (keyIndex < keyList.size()) {
			sKey = keyList.get(keyIndex);
			sec = SecMap.get(sKey);
			if (sec != null && sec.nCount > sec.nDowned) {
				int i = sec.nDowned;
				FileMd5 fm = sec.fList.get(i);
				if (fm != null) {
					df = new DownFile();
					df.sUrl = sec.sPath;
					df.sDir = sec.sDir;
					df.sFile = fm.sFile;
					df.sMd5 = fm.sMd5;
					df.keyIndex = keyIndex;		// used only for DownOne
					keyIndex++;
					return df;
				}
			} else if (hasNext()) {
				keyIndex++;
				return getNext();
			}
		}
		keyIndex = keyList.size();
		return null;
	}
	
	/**
	 * Feeds the section's downloaded files into its dictionary at /sdcard/QisiEn/ + sDir + sKey,
	 * from the dictionary's GetPumpN value up to nDowned. Example: sDir "d/", sKey "x", GetPumpN
	 * 1, nDowned 3 appends "d/1.x" and "d/2.x". Returns false only when there is no pump or
	 * nothing downloaded, or the path leaves the base.
	 */
	public boolean PumpAdd(Section sec) {
		if (sec.sPump != null && sec.nDowned > 0) {
			String path = "/sdcard/QisiEn/" + sec.sDir;
			if (!isInside("/sdcard/QisiEn/", path + sec.sKey)) {
				Util_2.Log_d("Pump failed", path + sec.sKey);
				return false;
			}
			if (sec.dict == null) {
				sec.dict = new CDictVar();
				sec.dict.Initialize(path + sec.sKey);
			}
			// The bound is read again after each append, so the loop moves on only as GetPumpN
			// grows; a missing file or failed append stops it.
			for (int nPumpN = sec.dict.GetPumpN(); nPumpN < sec.nDowned; nPumpN = sec.dict.GetPumpN()) {
				String sFile = path + nPumpN + "." + sec.sKey;
				File file = new File(sFile);
				if (!file.exists()) {
					Util_2.Log_d("Pump failed", sFile);
					break;
				}
				Util_2.Log_d("PumpAdd", sFile);
				if (!sec.dict.PumpAppend(file, sec.sPump)) {
					Util_2.Log_d("PumpAdd failed", sFile);
					break;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Marks the file's section as one further along and pumps the new file; false if the section
	 * is gone or already complete.
	 */
	public boolean DownOne(DownFile df)
	{
		boolean ok = false;
		String sKey = keyList.get(df.keyIndex);
		Section sec = SecMap.get(sKey);
		if (sec != null && sec.nCount > sec.nDowned) {
			ok = true;
			sec.nDowned++;
			PumpAdd(sec);
		}
		return ok;
	}
	
	/**
	 * Verifies the cached file by MD5 and extracts it into its target dir, then advances the
	 * section. A mismatch fetches a fresh list and returns false; a missing file or failed
	 * extraction also returns false.
	 */
	private boolean CheckFile(DownFile df, String sCacheFile) 
	{
		File file = new File(sCacheFile);
		if (file.exists()) {
			String md5 = Md5Sum.md5sum(sCacheFile);
			if (md5.equalsIgnoreCase(df.sMd5)) {
				String sToDir;
				String sBaseDir;
				// The prefix "AppDir-" is seven characters; such dirs go under the app's files
				// directory instead of the shared folder.
				if (df.sDir.startsWith("AppDir-")) {
					sBaseDir = "/data/data/qisi.cc/files/";
					sToDir = sBaseDir + df.sDir.substring(7);
				} else {
					sBaseDir = "/sdcard/QisiEn/";
					sToDir = sBaseDir + df.sDir;
				}
				if (!isInside(sBaseDir, sToDir)) {
					return false;
				}

				Util_2.EnsureDirs(sToDir);
				if (Unzip.Extract(sCacheFile, sToDir)) {
					return DownOne(df);
				} 
			} else {
				RefreshListFile();
			}
		}
		return false;
	}
	
	/**
	 * Resolves both paths canonically, so ".." or links cannot step out of sBase. Adding the
	 * separator keeps "/sdcard/QisiEnX" from matching "/sdcard/QisiEn".
	 */
	private static boolean isInside(String sBase, String sPath) {
		try {
			String base = new File(sBase).getCanonicalPath();
			String path = new File(sPath).getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fetches one file into the cache under its dir and name, unless a valid copy is already
	 * there. Success is judged by CheckFile, not by the request's result.
	 */
	public boolean DoDownload(DownFile df) {
		boolean ok = false;
		String sUrl;
		
		try {
			String sCacheFile;
			
			if (df.sDir.startsWith("AppDir-")) {
				sCacheFile = "/sdcard/QisiEn/cache/" + df.sDir.substring(7) + df.sFile;
			} else {
				sCacheFile = "/sdcard/QisiEn/cache/" + df.sDir + df.sFile;
			}
			if (!isInside("/sdcard/QisiEn/cache/", sCacheFile)) {
				return false;
			}
			
			// A copy left by an earlier run is used if its MD5 matches, which saves the download.
			if (CheckFile(df, sCacheFile)) {
				ok = true;
			} else {
				sUrl = df.sUrl + df.sFile;
				Util_2.Log_i("DoDownload", "Url:" + sUrl);
				Util_2.EnsureDirs(sCacheFile);
				File outFile = new File(sCacheFile);
				outFile.createNewFile();
				FileOutputStream outStream = new FileOutputStream(outFile);
	
				HttpUtil.RequestGet(sUrl, outStream);
	
				outStream.close();
				
				ok = CheckFile(df, sCacheFile);
			}
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
}
