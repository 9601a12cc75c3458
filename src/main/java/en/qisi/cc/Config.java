package en.qisi.cc;

import org.json.JSONObject;

public class Config {

	/**
	 * The backend's base URL: this machine's backend stand-in (stubs/backend). The login reply
	 * or /sdcard/QisiEn/global_vars may point each Url* key elsewhere.
	 */
	static final String BASE_URL = "http://localhost:8780/";

	/**
	 * The URL for key (UrlLogin_php, UrlIndex_htm, UrlAos, UrlDown, UrlUpdate, UrlSvr): the global
	 * var when set, else BASE_URL + "login.php", "index.htm" or the key's folder ("aos/", ...).
	 */
	public static String get(String key, JSONObject globalVar) {
		if (globalVar.has(key))
			return globalVar.optString(key);
		if (key.equals("UrlLogin_php"))
			return BASE_URL + "login.php";
		if (key.equals("UrlIndex_htm"))
			return BASE_URL + "index.htm";
		return BASE_URL + key.substring(3).toLowerCase() + "/";
	}
}
