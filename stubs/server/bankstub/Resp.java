/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): one answer,
 * with the reply envelopes the app reads.
 */
package bankstub;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class Resp {

	final int status;
	final String type;
	final byte[] body;

	Resp(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	static Resp text(int status, String type, String text) {
		return new Resp(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Resp html(String html) {
		return text(200, "text/html", html);
	}

	static Resp json(Object value) {
		return text(200, "application/json", Json.write(value));
	}

	static Resp png(byte[] png) {
		return new Resp(200, "image/png", png);
	}

	/** {"status":{"status":"success","code":"1"},"datas":[...]}, the envelope isAPIStatusOK checks. */
	static Resp ok(List<?> datas) {
		return json(Json.obj("status", Json.obj("status", "success", "code", "1"), "datas", datas));
	}

	/** The same envelope with more status fields (e.g. datetime). */
	static Resp ok(List<?> datas, Map<String, Object> status) {
		Map<String, Object> s = Json.obj("status", "success", "code", "1");
		s.putAll(status);
		return json(Json.obj("status", s, "datas", datas));
	}

	/** A refusal in the same envelope: status "fail" with the code and message. */
	static Resp fail(String code, String msg) {
		return json(Json.obj("status", Json.obj("status", "fail", "code", code, "msg", msg), "datas", new java.util.ArrayList<Object>()));
	}
}
