/*
 * Converts an XML string into a JSONObject by walking start tags with an Android pull parser:
 * attributes of info become top-level keys, flag text becomes a digit array, today becomes one
 * object, and every before tag is added to one shared array. Any parse, IO, JSON or number error
 * is printed and the fields gathered up to that point are returned.
 */
package qisi.bdc;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Xml2Json {

	public static JSONObject ParseXdc(String xdc) {
		
		JSONObject result = new JSONObject();
	
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			JSONArray arr = new JSONArray();
			parser.setInput(new StringReader(xdc));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;
				switch (eventType) {
				// 开始节点
				case XmlPullParser.START_TAG:
					// 获取节点名
					nodeName = parser.getName();
					if(nodeName.equalsIgnoreCase("info")) {
						int nCount= parser.getAttributeCount();
						for(int i=0;i<nCount;i++)
						{
							String name= parser.getAttributeName(i);
							String value= parser.getAttributeValue(i);
							// Only name and chapter stay strings; any other info attribute must be
							// an integer, or parsing stops with the partial result.
							if(name.equalsIgnoreCase("name")
									||name.equalsIgnoreCase("chapter"))
								result.put(name, value);
							else
								result.put(name, Integer.parseInt(value));
						}
					}
					else if(nodeName.equalsIgnoreCase("flag")) {
						// nextText reads the element's text; each char minus '0' is stored, so
						// "101" gives [1,0,1].
						String sFlag=parser.nextText();
						JSONArray flag=new JSONArray();
						char[] cf=sFlag.toCharArray();
						for(int i=0;i<cf.length;i++) {
							int v=cf[i]-'0';
							flag.put(v);
						}
						result.put("flag",flag);
					} 
					else if(nodeName.equalsIgnoreCase("today")) {
						// A missing ifrom or ito makes parseInt throw, which ends the parse.
						String date=parser.getAttributeValue(null,"date");
						String ifrom=parser.getAttributeValue(null,"ifrom");
						String ito=parser.getAttributeValue(null,"ito");
						JSONObject node=new JSONObject();
						node.put("date",date);
						node.put("ifrom",Integer.parseInt(ifrom));
						node.put("ito",Integer.parseInt(ito));
						result.put("today", node);
					}
					else if(nodeName.equalsIgnoreCase("before")) {
						String date=parser.getAttributeValue(null,"date");
						String ifrom=parser.getAttributeValue(null,"ifrom");
						String ito=parser.getAttributeValue(null,"ito");
						JSONObject node=new JSONObject();
						node.put("date",date);
						node.put("ifrom",Integer.parseInt(ifrom));
						node.put("ito",Integer.parseInt(ito));
						// Every before tag goes into the same arr, so putting it under "before"
						// again keeps one growing array in document order.
						arr.put(node);
						result.put("before", arr);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
}
