// Stand-in for the app's back-end, which can't be had: requests, replies and generated images.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Http {

	static final class Request {
		final String method, host, path, query;
		/** scheme://host:port the app called, for links back to this server */
		final String base;
		/** query parameters, then the fields of a form POST */
		final Map<String, String> params;

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			base = (ex instanceof HttpsExchange ? "https://" : "http://") + h;
			host = h == null ? "" : h.replaceFirst(":\\d+$", "");
			path = ex.getRequestURI().getPath();
			query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
			params = params(query);
			if (method.equals("POST")) {
				params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
		}

		String get(String key) {
			return params.getOrDefault(key, "");
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(Json j) {
			return new Reply(200, "application/json; charset=utf-8", j.text.getBytes(StandardCharsets.US_ASCII));
		}

		static Reply page(String title, String body) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
					+ " content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
					+ "</h1>" + body + "</body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply notFound() {
			return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : query.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(decode(i < 0 ? kv : kv.substring(0, i)), decode(i < 0 ? "" : kv.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A solid image in the colour of an air-quality level, as "png" or "jpg". */
	static byte[] image(String format, int size, int level) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt)img.getRaster().getDataBuffer()).getData(), Data.LEVEL_COLOURS[level - 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
