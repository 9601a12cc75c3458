/*
 * Hosts a WebView front end that first shows a bundled loading page and later a main page, and
 * gives page scripts a Java bridge named "qisi". Start-up runs onCreate, then UserLogin, which
 * calls Initialize to unpack bundled files and load saved JSON settings, checks the network and
 * sends a login request through the Downloader. Its reply reaches onNotify and onLoginResponse,
 * which queue handler messages that lead to an app package update prompt, a refresh of the page
 * files, or Start. mGlobalVar holds server settings that are merged and saved; mLocalVar holds
 * local settings saved on Quit. Bridge calls post their work to handler so dialogs and WebView
 * calls run on the thread that created the activity.
 */
package en.qisi.cc;

import Http.HttpConnect;

import Util.Tixing;
import Util.Unzip;
import Util.Util_2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pay.ali.BaseHelper;
import pay.ali.MakeOrder;
import pay.ali.MobileSecurePayHelper;
import pay.ali.MobileSecurePayer;
import pay.ali.ResultChecker;

import qisi.cc.DownLeader;
import qisi.cc.DownListener;
import qisi.cc.Downloader;

public class MainActivity extends Activity 
{
	/**
	 * Item ids given to menu.add and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_Quit = 2; 
	private static final int MENU_About = 3; 
    private WebView wv = null; 
    private MediaPlayer mMediaPlayer = null; 
    /**
     * fVolume is mVolume divided by 5, giving the 0..1 scale that MediaPlayer.setVolume takes; the
     * default level 3 gives 0.6.
     */
    private float fVolume = 0.6f;
    private int mVolume = 3;

    /**
     * WIFI matches what CheckNetConnect returns on a wifi network: the platform's TYPE_WIFI (1)
     * plus one.
     */
    final static int WIFI = 2;
    final static int EDGE = 3;
    
    private int mConnect = 0;   // 0: none, 1: edge, 2: wifi 
    
    /**
     * Set by UpdateApk and read again later by the install dialog's click listener, so it must be
     * a field rather than a local.
     */
    private String mUpdateApkFile = null;
    
    /**
     * mGlobalVar is loaded from global_vars, merged with the login reply and saved back; it holds
     * the URL keys read through Config.get, clientId, uid and the version flags. mLocalVar holds
     * the volume level and is written back in Quit.
     */
    private JSONObject mGlobalVar = new JSONObject();
    private JSONObject mLocalVar = new JSONObject();
    
    /**
     * One progress dialog reused by ShowDlg, hidden by PopHide and dismissed in onDestroy.
     */
    ProgressDialog mDlg = null;
    /**
     * Reports results through the listener set in onCreate, tagged with the task id passed to each
     * request.
     */
    private Downloader mDownloader = new Downloader();

    /**
     * mStarted lets Start load the main page once even when several NOTIFY_START messages arrive.
     * mForceQuit becomes true on the first Quit menu press, and the second press then calls Quit.
     */
    private boolean mStarted = false;
    private boolean mForceQuit = false;
    private ServiceReceiver receiver = null;

    /**
     * Task ids go to the Downloader and come back in its callbacks; TASK_GET_INDEX and
     * TASK_UPDATE_APK are also used as handler message codes, next to NOTIFY_START.
     */
    final static int TASK_LOGIN = 10;
    final static int TASK_GET_INDEX = 100;
    final static int TASK_OPEN_COURSE = 102;
    final static int TASK_UPDATE_FILES = 101;
    final static int TASK_UPDATE_APK = 201;
    
    final static int NOTIFY_START = 301;
   
    /**
     * Created while the activity is being built, so it runs messages on that thread; Downloader
     * callbacks and bridge calls use it to get back onto that thread.
     */
    public Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case NOTIFY_START:
    			Start();
    			break;
    		case TASK_GET_INDEX:
    			UpdateFiles(false);
    			break;
    		case TASK_UPDATE_APK:
    			UpdateApk();
    			break;
    		}
    		super.handleMessage(msg);
    	}
    	
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.main);
	    // The receiver is unregistered in onDestroy, and its onReceive does nothing with what it
	    // gets.
	    IntentFilter filter = new IntentFilter(ServiceReceiver.PROCESS_RESPONSE);
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    receiver = new ServiceReceiver();
	    registerReceiver(receiver, filter);
	    
	    // clear notify
	    NotificationManager notification = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    notification.cancel(0);

	    wv = (WebView)findViewById(R.id.wv);
	    wv.setBackgroundColor(Color.TRANSPARENT);
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.getSettings().setSaveFormData(false);
	    wv.getSettings().setSavePassword(false);
	    wv.getSettings().setSupportZoom(false);
	    wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); 
	    wv.addJavascriptInterface(new QisiJavaScriptInterface(), "qisi");
	    wv.setWebChromeClient(new QisiWebChromeClient());
	    // The loading page stays on screen until Start replaces it with the main page.
	    wv.loadUrl("file:///android_asset/Loading.html");
	    wv.clearHistory();
	    wv.clearCache(true);
	    
	    // The Downloader has two callbacks: a status-only one and one carrying received bytes.
	    // Each goes to the matching onNotify overload.
	    mDownloader.SetDownListener(new DownListener() 
	    {
			public void DownNotify(int taskId, int flag, int data) {
				onNotify(taskId, flag, data);
			}

			public void DataNotify(int taskId, int flag, int size, byte[] data) {
				onNotify(taskId, flag, size, data);
			}
	    });
	    
	    // Login starts the chain that ends in Start, whichever way the network request turns out.
	    UserLogin();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_About, 3, R.string.about); 
		menu.add(0, MENU_Quit, 4, R.string.quit);
		return super.onCreateOptionsMenu(menu);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		 switch(item.getItemId()) {
		 case MENU_Quit:
			 // The page is told about each Quit press. Only a press made after mForceQuit is
			 // already set calls Quit.
			 wv.loadUrl("javascript:QisiQuit(false);");
			 if(mForceQuit)
				 Quit();
			 mForceQuit = true;
			 break;
		 case MENU_About:
			 wv.loadUrl("javascript:QisiAbout();");
			 break;
		 }
		 return super.onOptionsItemSelected(item);
     }
	 
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
	    if(mDlg!=null)
	        mDlg.dismiss();
	    if(mMediaPlayer!=null)
	        mMediaPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Queues a message with the given code, so the handler acts on it later on its own thread
	 * rather than inside the caller.
	 */
	private void notify_msg(int what)
	{
		Message msg = new Message();
    	msg.what = what;
    	handler.sendMessage(msg);
	}

    /**
     * The bundled main.zip is unpacked into the app files folder only when main.htm is missing.
     * Files already there, including ones written by a file update, are left alone.
     */
    protected void Initialize()
    {
		String sFilePath = getFilesDir()+"/";
		File file = new File(sFilePath+"main.htm");
		if(!file.exists()) {
		    try {
		    	InputStream is = getAssets().open("main.zip");
	    		Unzip.Extract(is, sFilePath);
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		// These loads must finish before UserLogin reads clientId, uid and the URL keys from
		// mGlobalVar.
		Util_2.LoadJson("/sdcard/QisiEn/global_vars", mGlobalVar);
		Util_2.LoadJson("/sdcard/QisiEn/local_vars", mLocalVar);
    }
    
   /**
    * ApkFlag picks the mode. A value above 2 downloads on any connection and installs without
    * asking. Otherwise the package is downloaded only when the flag equals mConnect; for example,
    * flag 2 downloads on wifi (2) but not on mobile (1). Once the file exists, a dialog asks
    * before installing. The method returns true only when the installer was started directly.
    */
   protected boolean UpdateApk() 
   {
	    boolean bInstall = false;
    	int nFlag = mGlobalVar.optInt("ApkFlag", 0);
		String sApkFile = mGlobalVar.optString("ApkFile", "QisiEn.apk");
		mUpdateApkFile = "/sdcard/QisiEn/" + sApkFile;
		// The check compares canonical paths, so an ApkFile value that climbs out of the folder,
		// such as one starting with "../", stops the update here.
		if(!isUnderDir("/sdcard/QisiEn/", mUpdateApkFile))
			return bInstall;

		File file = new File(mUpdateApkFile);
	    if(!file.exists()) { 
	    	// The download runs inside the Downloader, so this call returns false; the install
	    	// branches only run on a later call that finds the file already on disk.
	    	if(Util_2.EnsureDirs(mUpdateApkFile)) {
		    	if(nFlag > 2 || nFlag == mConnect) {
					String sUpdateUrl = Config.get("UrlUpdate", mGlobalVar);
					mDownloader.Download(sUpdateUrl + sApkFile, mUpdateApkFile, null, TASK_UPDATE_APK);
		    	}
	    	}
	    } 
	    else if(nFlag > 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW);  
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
            bInstall = true;
	    }
	    else {
	    	String sVersion = mGlobalVar.optString("version", "");
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.update_qisi) + sVersion);
    		builder.setTitle(getString(R.string.update));
    		builder.setPositiveButton(getString(R.string.ok),
    			new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) {
    		    	dialog.dismiss();
    		    	// The activity is closed before the package installer is opened.
    		    	finish();
    		    	
    	            File file = new File(mUpdateApkFile);  
    	            Intent intent = new Intent(Intent.ACTION_VIEW);  
    	            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	            startActivity(intent);
    		    }
    		});
    		builder.setNegativeButton(getString(R.string.cancel),
    			new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) {
    		    	dialog.dismiss();
    		    }
    		});
    		
    		AlertDialog dlg = builder.create();
    		dlg.show();
	    } 
	    
	    return bInstall;
   }
    
   /**
    * Builds the index URL with clientId plus uid and LocalVersion when present. With bSyncService
    * true, as Quit calls it, the request goes to SyncService, and only on wifi. With false, it is
    * fetched now and the reply comes back as TASK_GET_INDEX.
    */
   protected void UpdateFiles(boolean bSyncService) 
   {
		StringBuilder sUrl = new StringBuilder();
		String sIndexUrl = Config.get("UrlIndex_htm", mGlobalVar);
		sUrl.append(sIndexUrl);

		int nClientId = mGlobalVar.optInt("clientId", 0);
		sUrl.append("?clientId="+nClientId);
		MakeParam(sUrl, "uid", mGlobalVar);
		MakeParam(sUrl, "LocalVersion", mGlobalVar);
		
		if(bSyncService) {
			if(mConnect == WIFI) {
	    		Intent msgIntent = new Intent(this, SyncService.class);
	    		String sAosUrl = Config.get("UrlAos", mGlobalVar);
	    		msgIntent.putExtra("SyncType", 1);
	    		msgIntent.putExtra("SyncRequest", sUrl.toString());
	    		msgIntent.putExtra("SyncBaseUrl", sAosUrl);
	    		startService(msgIntent);
			}
		} else {
			mDownloader.Get(sUrl.toString(), TASK_GET_INDEX);
		}
   }
   
   /**
    * Appends "&key=value" only when the key exists, with the value as stored; for {"uid":"42"} it
    * appends "&uid=42".
    */
   protected void MakeParam(StringBuilder sb, String key, JSONObject json)
   {
		if(json.has(key)) {
			sb.append("&" + key + "=");
			String val = json.optString(key, "");
			sb.append(val);
		}
   }
   
   /**
    * Canonical paths resolve ".." and links before the prefix test. Requiring the trailing
    * separator rejects a sibling such as /sdcard/QisiEnX and the base folder itself. An
    * IOException counts as outside.
    */
   private static boolean isUnderDir(String sBase, String sPath)
   {
       try {
           String base = new File(sBase).getCanonicalPath();
           String path = new File(sPath).getCanonicalPath();
           return path.startsWith(base + File.separator);
       } catch (IOException e) {
           return false;
       }
   }

   /**
    * Reads a manifest meta-data value. Any exception, for example when there is no meta-data,
    * yields null, the same result as a missing key.
    */
   private static String getMetaData(Context context, String key) 
   {
       try {
           ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
           Object value = ai.metaData.get(key);
           if(value != null) {
               return value.toString();
           }

       } catch(Exception e) {
       }
       return null;
   }

   /**
    * Returns 0 when there is no connection or when the lookup throws. Otherwise it returns the
    * network type plus one: mobile (0) gives 1 and wifi (1) gives 2.
    */
   public int CheckNetConnect()
   {
	   int nConnect = 0;
	   try {
		    ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		    if (networkInfo.isConnected())
		    	nConnect = networkInfo.getType() + 1;
	   } catch (Exception ex) {
		   Util_2.Log_e("CheckNetConnect", "error: "+ex.getMessage());
	   }
	   
	   return nConnect;
   }
   
   /**
    * When offline, the app starts straight away on its local files. When online, the login URL
    * carries clientId, uid, net_name, the device id, the channel name, the built-in version
    * string, course and viewed. The reply is handled in onNotify under TASK_LOGIN.
    */
   public void UserLogin()
   {
	    Initialize();
		mConnect = CheckNetConnect();
    	if(mConnect == 0) {
			Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
			Start();
   		} else {
    		StringBuilder sUrl = new StringBuilder();
    		String sIndexUrl = Config.get("UrlLogin_php", mGlobalVar);
    		sUrl.append(sIndexUrl);

    		int nClientId = mGlobalVar.optInt("clientId", 0);
    		sUrl.append("?clientId="+nClientId);
    		MakeParam(sUrl, "uid", mGlobalVar);
    		MakeParam(sUrl, "net_name", mGlobalVar);

    		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    		String sIMEI = tm.getDeviceId();
   
    		sUrl.append("&deviceId="+sIMEI);
    		// The channel comes from the manifest meta-data key "Qudao" and falls back to "qisi".
    		String Qudao = getMetaData(this, "Qudao");
    		if(Qudao == null)
    			Qudao = "qisi";
    		sUrl.append("&qudao="+Qudao);
			// onLoginResponse compares the server's version against this same string.
			sUrl.append("&version="+"20131124");
            MakeParam(sUrl, "course", mGlobalVar);
            MakeParam(sUrl, "viewed", mGlobalVar);
    		mDownloader.Get(sUrl.toString(), TASK_LOGIN);
    	}
   }
   
   /**
    * Clamps the level to 0..5; pressing up at 5 keeps 5 and fVolume 1.0. The page gets the new
    * level and the step. A player already running keeps its volume, because fVolume is only
    * applied when PlayAudio creates the next one.
    */
   protected void OnChangeVolume(int c)
   {
	    mVolume += c;
	    if(mVolume > 5)
	    	mVolume = 5;
	    else if(mVolume < 0)
	    	mVolume = 0;
	    fVolume = (float) mVolume / 5;
	    MainActivity.this.wv.loadUrl("javascript:QisiSetVolume("+mVolume+","+c+");"); 
	    try {
			mLocalVar.put("volume", mVolume);
		} catch (JSONException e) {
			e.printStackTrace();
		}
   }
   
   /**
    * Merges and saves the reply, then picks the next step. A server version above the built-in
    * one, with ApkFile set, queues TASK_UPDATE_APK and still sends NOTIFY_START. Otherwise a stale
    * package file is deleted and RmtFlag is checked: above 10 forces a file update, and otherwise
    * the versions are compared only when RmtFlag is at least mConnect. For example, RmtFlag 2 on
    * mobile (1) compares them, while RmtFlag 1 on wifi (2) skips the check.
    */
   protected void onLoginResponse(String s)
   {
		Util_2.Response2Obj(s, mGlobalVar);
		Util_2.SaveJson("/sdcard/QisiEn/global_vars", mGlobalVar);
   
		int nUpdateFlag = 0;	
   
		String sApkFile = mGlobalVar.optString("ApkFile", null);
		String sVersion = mGlobalVar.optString("version", null);
		// This is a plain string comparison, so it orders versions character by character.
		if(sVersion != null && sVersion.compareTo("20131124") > 0) {
			if(sApkFile != null) {
				notify_msg(TASK_UPDATE_APK);
    			nUpdateFlag = TASK_UPDATE_APK;
			}
		} else {
			if(sApkFile != null) {
	    		String sFile = "/sdcard/QisiEn/" + sApkFile;
				File file = new File(sFile);
	    		// The package file is removed only when it lies inside the app folder, so a bad
	    		// ApkFile name cannot delete anything elsewhere.
	    		if(file.exists() && isUnderDir("/sdcard/QisiEn/", sFile))
	    		     file.delete();
			}
		}

		if(nUpdateFlag == 0) {
			int nRmtFlag = mGlobalVar.optInt("RmtFlag", 0);
			if(nRmtFlag > 10) {
				nUpdateFlag = TASK_UPDATE_FILES;
			} else if(nRmtFlag >= mConnect) {
				String sRemoteVersion = mGlobalVar.optString("RemoteVersion", null);
				if(sRemoteVersion != null) {
					// optString with no default gives "" for a missing key, so any non-empty
					// RemoteVersion then counts as newer.
					String sLocalVersion = mGlobalVar.optString("LocalVersion");
					if(sLocalVersion != null) {
						if(sRemoteVersion.compareTo(sLocalVersion) > 0)
							nUpdateFlag = TASK_UPDATE_FILES;
					} else {
						nUpdateFlag = TASK_UPDATE_FILES;
					}
				}
			}
		}

		// On a file update, Start waits until the file downloads end or a request fails.
		if(nUpdateFlag == TASK_UPDATE_FILES)
			notify_msg(TASK_GET_INDEX);
		else
			notify_msg(NOTIFY_START);
	}
	
    /**
     * Data callback. A login reply goes to onLoginResponse. An index reply is a list of file
     * names, one per line, each fetched relative to UrlAos into the files folder as
     * TASK_UPDATE_FILES. An empty reply or a network error for either task still sends
     * NOTIFY_START, so the loading page is not left showing.
     */
    public void onNotify(int taskId, int flag, int size, byte[] data) 
    {
	    if(flag == HttpConnect.NETWORK_RECEIVED) {
	    	switch(taskId) {
	    	case TASK_LOGIN:
	    		if(data != null && size > 0) {
    				// new String(byte[]) decodes with the platform default charset.
    				String s = new String(data);
	        		Util_2.Log_d("onNotify", s);
	    			onLoginResponse(s);
	    		} else
	    			notify_msg(NOTIFY_START);
	    		break;
	    	case TASK_GET_INDEX:
	    		if(data != null && size > 0) {
    				String s = new String(data);
	        		Util_2.Log_d("onNotify", s);

	    			String[] sFileList = s.split("\n");
		    		String sFilePath = getFilesDir()+"/";
		    		
		    		String sBaseUrl = Config.get("UrlAos", mGlobalVar);
		    		mDownloader.DownloadFiles(sBaseUrl, sFilePath, sFileList, TASK_UPDATE_FILES);
	    		} else
	    			notify_msg(NOTIFY_START);
	    		break;
	    	}
	    } 
	    else if(flag == HttpConnect.NETWORK_ERROR) {
	    	switch(taskId) {
        	case TASK_LOGIN:
        	case TASK_GET_INDEX:
        		notify_msg(NOTIFY_START);
        		break;
	    	}
	    }
    }
    
    /**
     * Status callback. Any status for login or index sends NOTIFY_START, and mStarted keeps
     * repeats harmless. For file updates, only DOWNLOAD_FILES_END starts the app.
     */
    public void onNotify(int taskId, int flag, int data)
    {
	    switch(taskId)
	    {
	    case TASK_LOGIN:
	    case TASK_GET_INDEX:
    		notify_msg(NOTIFY_START);
    		break;
	    case TASK_UPDATE_FILES:
	    	if(flag == Downloader.DOWNLOAD_FILES_END) {
	    		notify_msg(NOTIFY_START);
	    	}
	    	break;
	    }
    }
    
    /**
     * Runs once only, and only when external storage is mounted. It creates the cache folders and
     * restores the saved volume. When CleanCache is set, it deletes the entries directly inside
     * cache/ret. Without storage, a dialog is shown, and its OK button closes the activity.
     */
    public void Start()
    {
    	if(!mStarted) {
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Util_2.EnsureDirs("/sdcard/QisiEn/cache/");
				Util_2.EnsureDirs("/sdcard/QisiEn/cache/ret/");
				Util_2.EnsureDirs("/sdcard/QisiEn/cache/var/");
				mVolume = mLocalVar.optInt("volume", 3);
				fVolume = (float) mVolume / 5;
				if(mGlobalVar.optBoolean("CleanCache")) {
					File file = new File("/sdcard/QisiEn/cache/ret/");
					if (file.isDirectory()) {
					    String[] ls = file.list();
					    for (int i=0; i < ls.length; i++) {
					        new File(file, ls[i]).delete();	        
					} }
				}
				// Replaces the loading page with the main page served through this content URI.
				wv.loadUrl("content://en.qisi.cc.local/main.htm");
				mStarted = true;
        	} else {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage(getString(R.string.no_sdcard));
        		builder.setTitle(getString(R.string.tip));
        		builder.setPositiveButton(getString(R.string.ok),
        			new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) {
        		    	dialog.dismiss();
        		    	finish();
        		    }
        		});
        		
        		AlertDialog dlg = builder.create();
        		dlg.show();
        	}
    	}
    }
   
   /**
    * Schedules a daily alarm for each reminder that SetTixing passes in, queues the wifi-only
    * background sync, and saves local settings before finish closes the activity.
    */
   private void Quit() 
   {
	    Util_2.SetTixing("/sdcard/QisiEn/tixing.dat", new Tixing() {
			public void TixingAt(int hour, int minute, int nId) {
				SetAlarmAt(hour, minute, nId);
			}
		});
        UpdateFiles(true);
   	 	Util_2.SaveJson("/sdcard/QisiEn/local_vars", mLocalVar);
	    finish(); 
   }
   
   /**
    * Targets the next hour:minute: today if it is still ahead, otherwise tomorrow. At 21:30 a
    * target of 21:30 moves to tomorrow, while at 07:59 a target of 08:00 stays today. nId is the
    * request code, so each id is its own daily alarm, and reusing an id replaces the earlier one.
    */
   private void SetAlarmAt(int hour, int minute, int nId)
   {
		Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(System.currentTimeMillis());   
	    c.set(Calendar.HOUR_OF_DAY, hour);   
	    c.set(Calendar.MINUTE, minute);   
	    c.set(Calendar.SECOND, 0);   
	    c.set(Calendar.MILLISECOND, 0);   
	      
	    Date dNow = new Date();
	    int h = dNow.getHours();
	    int m = dNow.getMinutes();
	    if(h > hour || (h == hour && m >= minute)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
	    }

	    Intent intent = new Intent(this, TimeAlarm.class);   
		PendingIntent pIntent = PendingIntent.getBroadcast(this, nId, intent, 0);   
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);  
   }

    /**
     * The positive button reports 1 to the script callback and the negative button reports 0; with
     * sNbt null the dialog has only the positive button.
     */
    protected void AskDlg(String sTitle, String sMessage, String sPbt, String sNbt, String cbKey)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(sTitle);
		builder.setMessage(sMessage);
		builder.setPositiveButton(sPbt,
			new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    	jsCallback(1, cbKey);
		    }
		});

		if(sNbt!=null) {
			builder.setNegativeButton(sNbt,
				new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    	jsCallback(0, cbKey);
			    }
			});
		}
		AlertDialog dlg = builder.create();
		dlg.show();   	
    }
    
    /**
     * Reuses one cancelable progress dialog, replacing its title and message each time.
     */
    protected void ShowDlg(String sTitle, String sMessage)
    {
		if(mDlg==null) 
			mDlg = new ProgressDialog(this);
		mDlg.setTitle(sTitle);
		mDlg.setMessage(sMessage);
		mDlg.setIndeterminate(false);
		mDlg.setCancelable(true);
		mDlg.show();
    }
		
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
       // Back is handed to the page script. The volume keys are consumed and change the app's own
       // level, not the system volume.
       switch (keyCode) 
       {   
       case KeyEvent.KEYCODE_BACK:   
    	   wv.loadUrl("javascript:QisiOnBack();"); 
           return true;
            
       case KeyEvent.KEYCODE_VOLUME_UP: 
    	   OnChangeVolume(1);
           return true;
            
       case KeyEvent.KEYCODE_VOLUME_DOWN: 
    	   OnChangeVolume(-1); 
           return true;
       }
        
       return super.onKeyDown(keyCode, event); 
    }     
    
    /**
     * Turns a dialog cancel into a back key press, so the page's QisiOnBack runs; the event passed
     * is null.
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener
	{
		Activity mcontext;
		
		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
		    mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	};
    
    /**
     * Shown while a payment is running and closed when payHandler gets the result or a new payment
     * starts.
     */
    private ProgressDialog payProgress = null;
    
	void closePayProgress() {
		try {
			if (payProgress != null) {
				payProgress.dismiss();
				payProgress = null;
				}
			} catch (Exception e )
			{
				e.printStackTrace();	
			}
	}
		
	/**
	 * Handles results with what 1, where msg.obj is the result string. The status sits between
	 * "resultStatus={" and "};memo="; in "resultStatus={9000};memo=..." the start index skips the
	 * 14 characters of "resultStatus={" and the substring gives "9000". The signature is checked
	 * first. If parsing fails, the raw result string is shown instead.
	 */
	private Handler payHandler = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
	try {
		String strRet = (String)msg.obj;
		Util_2.Log_e("pay", strRet);
		switch (msg.what) {
			case 1:
				{
					closePayProgress();
					// 处理交易结果
					// 获取交易状态码
					String tradeStatus = "resultStatus={";
					BaseHelper.log("pay", strRet);

					try {
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");

						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 解析交易状态代码，并做不同的处理
						ResultChecker resultChecker = new ResultChecker(strRet); 

						if (resultChecker.checkSign() == 1)
							BaseHelper.showDialog(MainActivity.this, "提示", getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
						else if (tradeStatus.equals("9000")) {// 判断交易状态码，只有9000表示交易成功
							BaseHelper.showDialog(MainActivity.this, "提示", 
								"支付成功。交易状态码：" + tradeStatus, R.drawable.infoicon);
							wv.loadUrl("javascript:QisiOnPayStatus(1);");
						} else {
							BaseHelper.showDialog(MainActivity.this, "提示", "支付失败。交易状态码:" + tradeStatus, R.drawable.infoicon);
							wv.loadUrl("javascript:QisiOnPayStatus(-1);");
						}
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(MainActivity.this, "提示", strRet, R.drawable.infoicon);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
		
		}
	};	
   
    /**
     * Returns without paying when detectMobile_sp reports false. MakeOrder builds the order
     * string, and the result arrives on payHandler with what 1. The progress dialog appears only
     * when pay returns true, and any exception shows a toast.
     */
    public void AliPay(String sMoney, String sOrderId, String sTitle) 
    {
    	MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
    	boolean isMobile_spExist = mspHelper.detectMobile_sp();
    	if (!isMobile_spExist)
    		return;
 
    	try {
    		MakeOrder mo = new MakeOrder();
    		String info = mo.MakePayInfo(sMoney, sOrderId, sTitle);

    		MobileSecurePayer msp = new MobileSecurePayer();
    		boolean bRet = msp.pay(info, payHandler, 1, this);

    		if (bRet) {
    			closePayProgress();
    			payProgress = BaseHelper.showProgress(this, null, "正在支付", false,true);
			}
    	} catch (Exception ex) {
    		Toast.makeText(MainActivity.this, "Failure calling remote service", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Calls the page's QisiCallback with the result code and cbKey, which is placed inside double
     * quotes as given.
     */
    protected void jsCallback(int ret, String cbKey)
    { 
    	MainActivity.this.wv.loadUrl("javascript:QisiCallback(" + ret + ",\"" + cbKey + "\");"); 
    }

    /**
     * Methods the page scripts call through "qisi". These calls arrive off the UI thread, so most
     * of them post their work to handler. debug_log and NetworkType run directly, and PlayAudio
     * uses its own thread.
     */
    final class QisiJavaScriptInterface 
    {
        public void debug_log(String s) 
        {
            Util_2.Log_d("from_js", s);
        }
        
        public void show(final String sMsg) 
        {
        	handler.post(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this, sMsg, 
					Toast.LENGTH_SHORT).show();
				}} );
        }
        
        /**
         * Returns the value found at login; it does not check the network again.
         */
        public int NetworkType()
        {
           	return mConnect;
        }
        
        /**
         * Checks the network again when the task runs. The leader's handler passes each msg.what
         * to the script callback under cbKey. With no connection, a progress dialog shows the
         * not-connected text.
         */
        public void DownLead(final String sFile, final String sTitle, final String sMsg, final String cbKey, final String sKeys, final int nLoop)
        {
        	Util_2.Log_d("DownLead", sFile);
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
					int nConnect = CheckNetConnect();
					if (nConnect > 0) {
						
						String sRemoteUrl = Config.get("UrlDown", mGlobalVar);
	
						DownLeader leader = new DownLeader(sFile, sRemoteUrl);
			
						leader.ThreadRun(MainActivity.this, sTitle, sMsg, sKeys, nLoop, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								MainActivity.this.jsCallback(msg.what, cbKey);
							}});
						
					} else {
						ShowDlg(getString(R.string.tip), getString(R.string.not_connect));
					}
				
				}
			} );   	
        }
        
        /**
         * SyncType 2 asks SyncService to download sFile from UrlDown, passing along the keys and
         * loop count.
         */
        public void DownService(final String sFile, final String sKeys, final int nLoop)
        {
        	Util_2.Log_d("DownService", sFile);
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
					Intent msgIntent = new Intent(MainActivity.this, SyncService.class);
					String sDownUrl = Config.get("UrlDown", mGlobalVar);
					msgIntent.putExtra("SyncType", 2);
					msgIntent.putExtra("SyncRequest", sFile);
					msgIntent.putExtra("SyncRemoteUrl", sDownUrl);
					msgIntent.putExtra("DownKeys", sKeys);
					msgIntent.putExtra("DownLoop", nLoop);
					startService(msgIntent);

				}} );  	
        }
        
        public void ShowAdWall(final int nScore, final String sType)
        {
        }
        
        /**
         * The standard clientId, uid and LocalVersion parameters are added only when sUrl has no
         * query string yet; SyncType 3 uploads sFile.
         */
        public void UploadService(final String sUrl, final String sFile)
        {
        	Util_2.Log_d("UploadService", sFile);
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
					Intent msgIntent = new Intent(MainActivity.this, SyncService.class);
					String sRequest;
					if(sUrl.indexOf("?") < 0) {
				        StringBuilder sb = new StringBuilder();
				        sb.append(sUrl);
						int nClientId = mGlobalVar.optInt("clientId", 0);
						sb.append("?clientId="+nClientId);
						MakeParam(sb, "uid", mGlobalVar);
						MakeParam(sb, "LocalVersion", mGlobalVar);
						sRequest = sb.toString();
					} else {
						sRequest = sUrl;
					}
					
					msgIntent.putExtra("SyncType", 3);
					msgIntent.putExtra("SyncRequest", sRequest);
					msgIntent.putExtra("UploadFile", sFile);
					startService(msgIntent);

				}} );  	
        }
        
        /**
         * Writes or appends sData under /sdcard/QisiEn, then reports to the script: 0 on success,
         * and -1 when the path is rejected, the folders cannot be made, or an IOException occurs.
         */
        public void SaveToFile(final String sFile, final String sData, final boolean bAppend, final String cbKey)
        {
        	Util_2.Log_d("SaveToFile", sFile);
        	Util_2.Log_d("SaveToFile", sData);
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
					int ret = -1;
					try {
						String sFileName = "/sdcard/QisiEn/"+sFile;
						if(isUnderDir("/sdcard/QisiEn/", sFileName) && Util_2.EnsureDirs(sFileName)) {
							File file = new File(sFileName);
							FileOutputStream outStream = new FileOutputStream(file, bAppend);
							BufferedOutputStream bufStream = new BufferedOutputStream(outStream);
							bufStream.write(sData.getBytes());
							bufStream.flush();
							bufStream.close();
							outStream.close();
							ret = 0;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					MainActivity.this.jsCallback(ret, cbKey); 
				}} );  
        }
        
        /**
         * Runs on its own thread because prepare blocks. It releases the previous player first. A
         * "#" prefix means a local copy: "#a/b.mp3" maps to /sdcard/QisiEn/a/b.mp3, which CopyFile
         * fills from url if it is missing. Errors are only logged. When playback ends, the page is
         * notified.
         */
        public void PlayAudio(final String url)
        {
        	Util_2.Log_d("PlayAudio", url);
        	new Thread() {
                public void run() 
                {
                	try {
                		String sFile;
						if(mMediaPlayer != null) {
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
						
						sFile = url;
						if(url.startsWith("#")) {
							sFile = "/sdcard/QisiEn/" + url.substring(1);
							if(!isUnderDir("/sdcard/QisiEn/", sFile))
								throw new IOException("invalid path: " + url);
							Util_2.EnsureDirs(sFile);
							File file = new File(sFile);
							if(!file.exists()) {
								Util_2.CopyFile(url, sFile);
							}
						}
						
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				            public void onCompletion(MediaPlayer mp) {
				            	wv.loadUrl("javascript:QisiOnAudioCompletion();"); 
				            }
				        });                		
				        mMediaPlayer.setDataSource(sFile);
				        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				        mMediaPlayer.setVolume(fVolume, fVolume);
				        mMediaPlayer.prepare();
						mMediaPlayer.start();
			    	} catch (Exception e) {
                        Util_2.Log_e("PlayAudio", "error: "+e.getMessage());
			    	}
		        
                }
            }.start();  
        }
        
        /**
         * A question dialog is shown only when both the positive text and cbKey are given;
         * otherwise a progress dialog shows the message.
         */
        public void PopDlg(final String sTitle, final String sMessage, final String sPbt, final String sNbt, final String cbKey)
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() {
					if(sPbt!=null && cbKey!=null) {
						AskDlg(sTitle, sMessage, sPbt, sNbt, cbKey);
					} else {
						ShowDlg(sTitle, sMessage);
					}
				}} );  	
        }
        
        public void PopHide()
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() {
					if(mDlg!=null) 
					    mDlg.hide();
				}} );  		
        }
         
        /**
         * Sets a one-time alarm nMinutes later on the elapsed-realtime clock; 10 minutes gives
         * 600000 ms. nMinutes is also the request code, so the same delay replaces an earlier
         * alarm.
         */
        public void DelayAlarm(final int nMinutes)
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() {
					int nId = nMinutes;
				    Intent intent = new Intent(MainActivity.this, TimeAlarm.class);   
					PendingIntent pIntent = PendingIntent.getBroadcast(MainActivity.this, nId, intent, 0);   
				    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				    long triggerAtTime = SystemClock.elapsedRealtime() + nMinutes*60*1000;
		            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pIntent);
				}} );  		
        }
        
        /**
         * The id is "1" followed by the hour and minute text, so "7","30" gives 1730 and "07","30"
         * gives 10730. RemoveAlarm must get the same strings to find the alarm again.
         */
        public void AppendAlarm(final String sHour, final String sMinute)
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
	                String sId = "1" + sHour + sMinute;
	                int nId = Integer.parseInt(sId);
	                int hour = Integer.parseInt(sHour);
	                int minute = Integer.parseInt(sMinute);
					SetAlarmAt(hour, minute, nId);
				}} );  				
        }
        
        /**
         * Cancels the daily alarm whose request code is built from the strings the same way as in
         * AppendAlarm.
         */
        public void RemoveAlarm(final String sHour, final String sMinute)
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
	                String sId = "1" + sHour + sMinute;
	                int nId = Integer.parseInt(sId);
					Intent intent = new Intent(MainActivity.this, TimeAlarm.class); 
		            PendingIntent pIntent = PendingIntent.getBroadcast(MainActivity.this, nId, intent, 0);
		            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		            am.cancel(pIntent);
				}} );  		
        }
        
        /**
         * Runs Quit on the handler thread, since Quit calls finish and starts a service.
         */
        public void QuitApp()
        {
            MainActivity.this.handler.post(new Runnable() {
				public void run() 
				{
                	Quit();
				}} );  		
        }
        
        /**
         * AliPay shows dialogs and toasts, so it is posted to the handler thread.
         */
        public void DoPay(final String sMoney, final String sOrderId, final String sTitle)
        {
        	MainActivity.this.handler.post(new Runnable(){  
                public void run() {  
                	AliPay(sMoney, sOrderId, sTitle);
                }
        	});
        }
    }
 
    /**
     * PROCESS_RESPONSE is the action this receiver is registered for in onCreate; onReceive is
     * empty, so matching broadcasts have no effect.
     */
    public class ServiceReceiver extends BroadcastReceiver 
    {
        public static final String PROCESS_RESPONSE = "QisiEn.PROCESS_RESPONSE";
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Confirms each script alert at once without showing it; returning true tells the WebView the
     * alert was handled, so the script is not held up.
     */
    final class QisiWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
        {
				result.confirm();
				return true;
        }
    } 
}
