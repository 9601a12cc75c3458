/*
 * Wraps an HttpConnect for single asynchronous GET, POST and file downloads, and forwards its
 * ResponseNotify callbacks to the registered DownListener. DownloadFiles syncs a batch of files on
 * a background thread. Each list line is split on tabs: a "delete" line removes a path under
 * sFilePath. Any other line appends its relative path to both the base URL and the save path, is
 * skipped when the local MD5 matches, is fetched synchronously through HttpUtil, and may be
 * unzipped. Set the listener before DownloadFiles, since the worker reads m_listener only once it
 * starts running.
 */
package qisi.cc;

import Http.HttpConnect;
import Http.HttpListener;
import Http.HttpUtil;

import Util.Md5Sum;
import Util.Unzip;
import Util.Util_2;

import java.io.File;
import java.io.FileOutputStream;

//直接下载文件,下载压缩包,有缓存机制

/**
 *读取下载列表文件格式:
下载文件1(相对路径)\t MD5码 \t zip|nozip
下载文件2(相对路径)\t MD5码 \t zip|nozip
下载文件3(相对路径)\t MD5码 [\t zip|nozip]
... ...
下载文件n(相对路径)\t MD5码 [\t zip|nozip]
delete\t删除文件,或者目录

注:
1.默认不是zip压缩包
2.下载的文件路径相对于sFilePath
 *
 */
public class Downloader implements HttpListener {
	/**
	 * Passed as nFlag to DownNotify during a batch: BEGIN carries the list length, PROC the entry
	 * index, END zero.
	 */
	public static final int DOWNLOAD_FILES_BEGIN = 1;
	public static final int DOWNLOAD_FILES_PROC = 2;
	public static final int DOWNLOAD_FILES_END = 3;
	
	HttpConnect m_connect = null;
	DownListener m_listener = null;
	public void SetDownListener(DownListener listener) {
		m_listener = listener;
	}
	
	//启动下载文件与返回异步调用
	public int Get(String sUrl,int nTaskId) {
		// The connection is created on first use and reused; its callbacks arrive in
		// ResponseNotify. The 0 returned says nothing about success, which is reported
		// asynchronously.
		if (m_connect == null) {
			m_connect = new HttpConnect(this);
		}
		m_connect.HttpGet(sUrl, nTaskId);
		return 0;
	}
	//Post数据
	public int Post(String sUrl,String sData,int nTaskId) {
		if (m_connect == null) {
			m_connect = new HttpConnect(this);
		}
		m_connect.HttpPost(sUrl, sData, nTaskId);
		return 0;
	}
	//文件下载
	public int Download(String sUrl,String sSaveFile,String sUnzip,int nDownTaskId){
		if (m_connect == null) {
			m_connect = new HttpConnect(this);
		}
		Util_2.Log_d("downloader", "down to file: "+sSaveFile);
		m_connect.HttpDown(sUrl, sSaveFile,sUnzip,nDownTaskId);
		return 0;
	}
	
	
	//下载多个文件或者目录
	private String m_sBaseUrl;
	private String m_sFilePath;
	private String[] m_sFileList;
	private int m_nTaskId;
	public int DownloadFiles(final String sBaseUrl,final String sFilePath,final String[] sFileList,final int nTaskId) {
		// The worker uses the final parameters, not these fields, so a later call cannot change
		// the arguments of a batch already running.
		m_nTaskId = nTaskId;
		m_sBaseUrl = sBaseUrl;
		m_sFilePath = sFilePath;
		m_sFileList = sFileList;
		Thread downThread = new Thread() {
			@Override
			public void run() {
				DownloadsProc(sBaseUrl,sFilePath,sFileList,m_listener,nTaskId);
			}
		};
		downThread.start();
		
		return 0;
	}
	
	public void DownloadsProc(String sBaseUrl,String sFilePath,
			String[] sFileList,DownListener listener,int nTaskId) {
		String sDownUrl;
		String sSaveFile;
		
		if(listener != null)
			listener.DownNotify(nTaskId, DOWNLOAD_FILES_BEGIN, sFileList.length);
		
		for(int i = 0;i < sFileList.length;i++){
			Util_2.Log_d("DownloadsProc", sFileList[i]);
			String []sTemp = sFileList[i].split("\t");
			if(sTemp.length <= 0)
				continue;
			
			// A bare "delete" line removes sFilePath itself; paths are joined without a separator,
			// so sFilePath must end with one.
			if(sTemp[0].equalsIgnoreCase("delete")) {
				String sFile = sFilePath;
				if(sTemp.length > 1) 
					sFile += sTemp[1];
				File file = new File(sFile);
				Util_2.RemoveAll(file);
				continue;
			}
			
			//目标文件完整路径
			sSaveFile = sFilePath +sTemp[0];
			
			//文件已存在且MD5匹配时不下载
			boolean bDownload = true;
			File file = new File(sSaveFile);
			if(file.exists() && sTemp.length > 1) {
				String sMD5 = Md5Sum.md5sum(sSaveFile);
				if(sMD5.equalsIgnoreCase(sTemp[1]) )
					bDownload = false;
			}
			// PROC is sent for every non-delete entry, including ones skipped by MD5, before any
			// download; for example, entries 0 and 2 around a delete at 1 give PROC 0 and PROC 2.
			if(listener != null)
				listener.DownNotify(nTaskId, DOWNLOAD_FILES_PROC,i);
			if(!bDownload)
				continue;
			
			//创建目录
			if(!Util_2.EnsureDirs(sSaveFile))
				continue;
			
			//下载文件
			Util_2.Log_e("DownloadsProc", sFileList[i]);
			sDownUrl = sBaseUrl+sTemp[0];
			// A failed download skips unzipping and sends no extra notification.
			if(!DownFileProc(sDownUrl, sSaveFile)) 
				continue;
			
			//解压文件
			if(sTemp.length > 2 && sTemp[2].equalsIgnoreCase("zip")) {
				// The archive is extracted into the directory that holds it, taken up to the last
				// '/'.
				int index = sSaveFile.lastIndexOf('/');
				String sTodir = sSaveFile.substring(0, index);
				Unzip.Extract(sSaveFile, sTodir);
			}
		}
		 if(listener != null)
			 listener.DownNotify(nTaskId, DOWNLOAD_FILES_END, 0);
	}
	
	private boolean DownFileProc(String sUrl,String sSaveFile){
		FileOutputStream out;
		try {	
			Util_2.Log_i("DownFileProc", "Url:"+sUrl+" File:"+sSaveFile);
			File newFile = new File(sSaveFile);
			// A new file is written directly. An existing file is fetched into ".tmp" and replaced
			// only if the result is non-empty, so an empty response keeps the old copy and returns
			// false. Exceptions are printed and also give false.
			if(!newFile.exists()) {
				newFile.createNewFile();
				out = new FileOutputStream(newFile);
				HttpUtil.RequestGet(sUrl,out);
				out.close();
				return true;
			} else {
				File tempFile = new File(sSaveFile+".tmp");
				tempFile.createNewFile();	//创建临时文件
				out = new FileOutputStream(tempFile);
				HttpUtil.RequestGet(sUrl,out);
				out.close();
				if(tempFile.length() > 0) {
					File dataFile = new File(sSaveFile);
					dataFile.delete();
					tempFile.renameTo(dataFile); //用临时文件替换数据文件
					return true;
				}
			}  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	//Http服务器文件状态反馈
	public void ResponseNotify(int nTaskId, int nFlag, int nSize, byte[] pData) {
		//传递下载状态到用户
		if(m_listener != null){
			// A payload goes to DataNotify; a flag without data goes to DownNotify with value 0.
			if(pData != null && nSize > 0)
				m_listener.DataNotify(nTaskId, nFlag, nSize, pData);
			else
				m_listener.DownNotify(nTaskId, nFlag, 0);
		}
		//网络状态栏
		switch(nFlag) {
		case HttpConnect.NETWORK_RECEIVING:
			Util_2.Log_d("downloader", "receiving....");
			break;
		case HttpConnect.NETWORK_RECEIVED:
			Util_2.Log_d("downloader", "received");
			break;
		case HttpConnect.NETWORK_RECEIVING_FILE:
			Util_2.Log_d("downloader", "receiving_file");
			break;
		case HttpConnect.NETWORK_RECEIVED_FILE:
			Util_2.Log_d("downloader", "received_file");
			break;
		}
	}
}
