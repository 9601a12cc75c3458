/*
 * Stand-in for the app's backend server (not rebuilt here): a small HTTP server on this machine.
 * GET serves the file at the request path from its folder (the query is ignored); POST takes the
 * multipart upload that HttpUtil.FileUpload sends, stores the "upload" part in the folder under
 * its file name and answers a JSON result.
 *   java -cp target/classes backend.Backend <folder> <port>
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Backend implements HttpHandler {

	private final File mDir;
	private final HttpServer mServer;
	/** Each request's method and URI, in order. */
	public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public Backend(File dir, int port) throws IOException {
		mDir = dir;
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int Port() {
		return mServer.getAddress().getPort();
	}

	public void Stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		byte[] body = ReadAll(ex.getRequestBody());
		byte[] reply;
		int code = 200;
		if (ex.getRequestMethod().equals("POST")) {
			reply = Upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
		} else {
			File file = new File(mDir, ex.getRequestURI().getPath());
			if (file.isFile()) {
				reply = Files.readAllBytes(file.toPath());
			} else {
				code = 404;
				reply = "not found".getBytes();
			}
		}
		ex.sendResponseHeaders(code, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	private byte[] Upload(String sType, byte[] body) throws IOException {
		String sBody = new String(body, "ISO-8859-1");
		int b = sType == null ? -1 : sType.indexOf("boundary=");
		String sDelim = b < 0 ? null : "--" + sType.substring(b + 9);
		int nPart = sDelim == null ? -1 : sBody.indexOf(sDelim + "\r\n");
		int nHead = nPart < 0 ? -1 : sBody.indexOf("\r\n\r\n", nPart);
		int nEnd = nHead < 0 ? -1 : sBody.indexOf("\r\n" + sDelim, nHead);
		String sHead = nEnd < 0 ? "" : sBody.substring(nPart, nHead);
		int f = sHead.indexOf("filename=\"");
		if (!sHead.contains("name=\"upload\"") || f < 0)
			return "{\"error\":-1,\"msg\":\"no upload part\",\"res\":null}".getBytes();
		String sName = new File(sHead.substring(f + 10, sHead.indexOf('"', f + 10))).getName();
		FileOutputStream out = new FileOutputStream(new File(mDir, sName));
		out.write(body, nHead + 4, nEnd - nHead - 4);
		out.close();
		return ("{\"error\":0,\"msg\":\"upload\",\"res\":{\"file\":\"" + sName + "\",\"size\":"
			+ (nEnd - nHead - 4) + "}}").getBytes();
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("backend stand-in serving " + args[0] + " on port " + backend.Port());
	}
}
