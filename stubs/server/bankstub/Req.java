/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): one request as
 * the server reads it, with the query, form, multipart or JSON-body fields gathered by name.
 */
package bankstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

	String method;
	String path;
	String query;
	/** Every field by name; repeated names are joined with ",". */
	final Map<String, String> params = new LinkedHashMap<String, String>();
	/** The file parts of a multipart body, by field name, and their file names. */
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	final Map<String, String> fileNames = new LinkedHashMap<String, String>();
	/** The body as text when it is no form (JSON, plain text), else "". */
	String body = "";
	/** The body as a JSON object, when it is one. */
	Map<String, Object> json;

	static Req read(HttpExchange exchange) throws IOException {
		Req r = new Req();
		r.method = exchange.getRequestMethod();
		r.path = exchange.getRequestURI().getPath();
		r.query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
		r.addPairs(r.query);
		byte[] data = BankStubServer.readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (data.length == 0) {
			return r;
		}
		if (type.startsWith("application/x-www-form-urlencoded")) {
			r.addPairs(new String(data, StandardCharsets.UTF_8));
		} else if (type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9);
			if (boundary.indexOf(';') >= 0) {
				boundary = boundary.substring(0, boundary.indexOf(';'));
			}
			r.addMultipart(data, boundary.replace("\"", "").trim());
		} else {
			r.body = new String(data, StandardCharsets.UTF_8);
			if (r.body.trim().startsWith("{")) {
				try {
					r.json = Json.parseObject(r.body);
					for (Map.Entry<String, Object> e : r.json.entrySet()) {
						Object v = e.getValue();
						r.add(e.getKey(), v == null ? "" : (v instanceof Map || v instanceof java.util.List) ? Json.write(v) : v.toString());
					}
				} catch (IllegalArgumentException e) {
					r.json = null;
				}
			}
		}
		return r;
	}

	String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** The first non-empty of the named fields, or "". */
	String param(String... names) {
		for (String n : names) {
			if (!param(n).isEmpty()) {
				return param(n);
			}
		}
		return "";
	}

	Map<String, String> record() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("method", method);
		m.put("path", path);
		m.put("query", BankStubServer.dec(query));
		m.putAll(params);
		if (!body.isEmpty()) {
			m.put("body", body);
		}
		return m;
	}

	private void add(String name, String value) {
		String old = params.get(name);
		params.put(name, old == null ? value : old + "," + value);
	}

	private void addPairs(String text) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = BankStubServer.dec(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : BankStubServer.dec(pair.substring(eq + 1));
			if (!k.isEmpty()) {
				add(k, v);
			}
		}
	}

	private void addMultipart(byte[] data, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(data, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
			int contentStart = headerEnd + 4;
			int contentEnd = next - 2; // CRLF before the next delimiter
			byte[] content = java.util.Arrays.copyOfRange(data, contentStart, Math.max(contentStart, contentEnd));
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName != null) {
				files.put(name, content);
				fileNames.put(name, fileName);
				add(name, fileName);
				add(name + ".size", String.valueOf(content.length));
			} else if (name != null) {
				add(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String key) {
		for (String part : headers.replace("\r\n", ";").split(";")) {
			String p = part.trim();
			if (p.startsWith(key + "=")) {
				return p.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
