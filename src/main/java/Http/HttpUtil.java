/*
 * Blocking HTTP helpers that run on the caller's thread. RequestGet copies a GET response body
 * into a caller-supplied stream. FileUpload posts one file as a multipart/form-data body and
 * copies the reply into a caller-supplied stream. Both return true only for a 200 or 206 response
 * and turn any exception into false. The caller keeps and closes the output stream.
 */
package Http;

import Util.Util_2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	public static boolean RequestGet(String sUrl, OutputStream outStream){
		
		boolean result = false;
		
		try {
			Util_2.Log_i("RequestGet", "Url:"+sUrl);
			URL url = new URL(sUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setRequestMethod("GET");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setReadTimeout(1000 * 60);
			
			con.connect();
			int mRespCode = con.getResponseCode();
			if (mRespCode == 200 || mRespCode == 206) {
				InputStream is = con.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// If reading fails partway, outStream keeps the bytes already written and the
				// method returns false.
				while ((len = is.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				is.close();
				result = true;
			} else {
				Util_2.Log_e("RequestGet", "error: response code="+mRespCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return result;
	}
	
	public static boolean FileUpload(String sUrl, String sFile, FileOutputStream outStream){
		
		try {
			Util_2.Log_i("RequestPost", "Url:"+sUrl);
			URL url = new URL(sUrl);
			HttpURLConnection con = (HttpURLConnection)url.openConnection(); 
			con.setUseCaches(false);  
			con.setDoInput(true); //允许输入  
			con.setDoOutput(true); //允许输出  
			con.setRequestMethod("POST"); // Post方式  
			con.setRequestProperty("Connection", "Keep-Alive"); //保持原来的链接  
			con.setRequestProperty("Charset", "UTF-8"); //设置编码  
			// The boundary "****" must match the delimiter lines written to the body below.
			con.setRequestProperty("Content-Type","multipart/form-data;boundary=****");  // 设置内容类型 
			con.setReadTimeout(1000 * 180);
			con.connect();
			
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());  
			ds.writeBytes("--****\r\n");  
			// The form field is named "upload", and the part's filename is sFile exactly as
			// passed, full path included.
			ds.writeBytes("Content-Disposition: form-data; name=\"upload\";filename=\""  
			+sFile+"\"" + "\r\n");  
			ds.writeBytes("\r\n");
			
			FileInputStream fIn = new FileInputStream(sFile);  
			int nBuffer = 1024;
			byte[] buffer = new byte[nBuffer];
			int length = -1;
			while ((length = fIn.read(buffer)) > 0) {
				ds.write(buffer, 0, length);
			}
			// The closing delimiter ends with "--", which marks the last part of the body.
			ds.writeBytes("\r\n");  
			ds.writeBytes("--****--\r\n");  
	
			fIn.close();
			ds.flush();
			ds.close();
			
			int mRespCode = con.getResponseCode();
			if (mRespCode == 200 || mRespCode == 206) {
				InputStream is = con.getInputStream();
				byte[] buffer2 = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer2)) != -1) {
					outStream.write(buffer2, 0, len);
				}
				is.close();
				
				// After a successful upload, source files under this fixed cache prefix are
				// deleted. Files elsewhere are kept.
				if (sFile.startsWith("/sdcard/QisiEn/cache/")) {
					new File(sFile).delete();
				}
				return true;
			} else {
				Util_2.Log_e("RequestPost", "error: response code="+mRespCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
