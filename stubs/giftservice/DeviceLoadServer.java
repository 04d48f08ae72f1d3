/*
 * Stand-in for the gift service's upload endpoint, Blocks/DeviceLoad.aspx, which can't be had
 * here. It takes the multipart POSTs that PhotoHandler and BradetraVideoRecorder send, stores the
 * file in the folder it is given and answers with the JSON they read.
 */
package giftservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class DeviceLoadServer {

	private final HttpServer server;
	private final File folder;

	/** Listens on 127.0.0.1 at port (0 for any) and stores uploads in folder. */
	public DeviceLoadServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Blocks/DeviceLoad.aspx", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Blocks/DeviceLoad.aspx";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * With Photo=1 in the query the file comes as "photo" and the answer is its stored path;
	 * otherwise it comes as "giftvid" with its extension as "ext", and the answer is its id.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		boolean photo = query != null && query.contains("Photo=1");
		String value = "";
		String error = "";
		try {
			Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory())
					.parseParameterMap(context(exchange));
			List<FileItem> files = parts.get(photo ? "photo" : "giftvid");
			FileItem file = files == null ? null : files.get(0);
			if (file == null || file.getSize() == 0) {
				error = "No file was received, please try again.";
			} else if (photo) {
				File stored = new File(folder, new File(file.getName()).getName());
				file.write(stored);
				value = stored.getPath();
			} else {
				String name = new File(file.getName()).getName();
				value = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				file.write(new File(folder, value + "." + parts.get("ext").get(0).getString()));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = ("{\"" + (photo ? "PhotoPath" : "VideoId") + "\":\"" + encode(value)
				+ "\",\"ErrorDesc\":\"" + encode(error) + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static RequestContext context(final HttpExchange exchange) {
		return new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		};
	}
}
