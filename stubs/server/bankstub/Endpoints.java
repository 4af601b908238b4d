/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): every endpoint
 * the app calls, by path (config.xml: /api = config_http_domain, /aip = config_aip_domain and
 * config_aip_ssl_domain, /cert = config_mortgage_cert_domain, /apply =
 * config_apply_mortgage_domain, /vss/upload = config_vss_upload_url), answered from the data files
 * and the request.
 */
package bankstub;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Endpoints {

	private final Map<String, Object> startup;
	private final Map<String, Object> tnc;
	private final Map<String, Object> pages;
	private final Map<String, Object> news;
	private final Map<String, Object> faq;
	private final Property property;
	private final Aip aip;
	private final BranchDb branchDb;
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

	Endpoints(File dir) throws IOException {
		startup = Json.parseObject(Property.read(new File(dir, "startup.json")));
		tnc = Json.parseObject(Property.read(new File(dir, "tnc.json")));
		pages = Json.map(Json.parseObject(Property.read(new File(dir, "pages.json"))).get("pages"));
		news = Json.parseObject(Property.read(new File(dir, "news.json")));
		faq = Json.parseObject(Property.read(new File(dir, "faq.json")));
		property = new Property(dir);
		aip = new Aip(dir);
		branchDb = new BranchDb(dir);
	}

	Resp handle(Req req) {
		String p = req.path;
		switch (p) {
		// start-up checks (MainActivity)
		case "/api/setting/appNotice":
			return appNotice(req);
		case "/api/version":
			return version(req);
		case "/api/blacklist_of_version":
			return Resp.ok(Json.list(Json.map(startup.get("blacklist")).get(req.param("device", "vtype"))));
		case "/api/setting/config":
			return Resp.ok(Collections.singletonList(tncConfig(req.param("bankId"))));
		case "/AppAcclog_Common_IN.html":
			return rootError(req);
		// push registration, settings and price alerts
		case "/api/device.json":
			return device(req, "register");
		case "/api/device/pushAllow.json":
			return device(req, "allow");
		case "/api/device/changeLanguage.json":
			return device(req, "language");
		case "/api/evaluate/pushMessage/alert.json":
		case "/api/evaluate/pushMessage/mapping.json":
			return "DELETE".equals(req.method) ? deleteAlert(req) : saveAlert(req);
		case "/api/evaluate/pushMessage/alert/new.json":
			return checkAlerts(req);
		// the property lookup chain (the new* lists serve the price-trend search), nearby units, valuation
		case "/api/area.json":
			return Resp.ok(property.areas());
		case "/api/area/district.json":
			return Resp.ok(property.districts(req.param("areaId")));
		case "/api/area/district/building.json":
			return Resp.ok(property.buildings(req.param("districtId"), false));
		case "/api/area/district/newBuilding.json":
			return Resp.ok(property.buildings(req.param("districtId"), true));
		case "/api/area/district/estatePhase.json":
			return Resp.ok(property.estates(req.param("districtId"), false));
		case "/api/area/district/newEstatePhase.json":
			return Resp.ok(property.estates(req.param("districtId"), true));
		case "/api/area/district/estatePhase/block.json":
			return Resp.ok(property.blocks(req.param("estateId"), req.param("phaseId"), req.param("streetId")));
		case "/api/area/district/estatePhase/block/unit.json":
			return Resp.ok(property.units(req.param("blockId")));
		case "/api/area/district/estatePhase/block/nearby.json":
			return nearby(req);
		case "/api/evaluate/unit.json":
			return evaluate(req);
		case "/api/evaluate/generateQR.json":
			return generateQr(req);
		// statistics, news, price trend, FAQ, enquiry, branches
		case "/api/hitRate/summary":
			return hitRate(req);
		case "/api/news":
			return news(req);
		case "/api/priceTrend":
			return Resp.ok(property.trend(req.param("streetNo")),
					Json.obj("datetime", String.valueOf(Instant.now().getEpochSecond())));
		case "/api/askExpert/catergorys":
			return faq(req);
		case "/aip/askExpert/enquiry.json":
			return enquiry(req);
		case "/api/v2/branch":
			return Resp.ok(Collections.singletonList(Json.obj("bankId", req.param("bankId"), "jsonVersion", branchDb.version,
					"jsonPath", BankStubServer.BASE + "/files/boc_branch.db")));
		case "/files/boc_branch.db":
			return new Resp(200, "application/octet-stream", branchDb.file);
		// AIP
		case "/aip/aip/config":
			return aip.config();
		case "/aip/captcha":
			return aip.captcha(req);
		case "/aip/aip/sourcing":
			return aip.sourcing(req);
		// bank 012's apply page and its uploads
		case "/apply/main17/index.jsp":
			return ApplyPage.applyPage(req);
		case "/vss/upload":
			return ApplyPage.vssUpload(req);
		default:
		}
		if (p.startsWith("/cert/") && p.endsWith("/json/CertificatesList.json")) {
			List<Object> result = new ArrayList<Object>();
			for (Object path : Json.list(startup.get("certificates"))) {
				result.add(Json.obj("path", path.toString().replace("{base}", BankStubServer.BASE)));
			}
			return Resp.json(Json.obj("result", result));
		}
		if (p.startsWith("/pages/")) {
			return ApplyPage.textPage(pages, p.substring("/pages/".length()));
		}
		if (p.startsWith("/images/")) {
			return image(p.substring("/images/".length()));
		}
		if (p.startsWith("/share/")) {
			return ApplyPage.sharePage(find(BankStubServer.store("shares"), "id", p.substring("/share/".length())));
		}
		return null;
	}

	// ---- start-up ----

	private Resp appNotice(Req req) {
		LocalDate today = LocalDate.now(ZoneOffset.ofHours(8));
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(startup.get("notices"))) {
			Map<String, Object> n = Json.map(o);
			if (Json.str(n, "bankId").equals(req.param("bankId"))
					&& !today.isBefore(LocalDate.parse(Json.str(n, "from"))) && !today.isAfter(LocalDate.parse(Json.str(n, "to")))) {
				out.add(Json.obj("id", n.get("id"), "isTakedown", n.get("isTakedown"),
						"en", n.get("en"), "zh_TW", n.get("zh_TW"), "zh_CN", n.get("zh_CN")));
			}
		}
		// notices a test put up for today
		List<Map<String, String>> added = BankStubServer.store("notices");
		synchronized (added) {
			for (Map<String, String> n : added) {
				Map<String, Object> text = Json.obj("noticeText", n.get("text"), "btn", "OK");
				out.add(Json.obj("id", n.get("id"), "isTakedown", n.get("isTakedown"), "en", text, "zh_TW", text, "zh_CN", text));
			}
		}
		return Resp.ok(out);
	}

	/** datas[0] the suggested (soft) version, datas[1] the forced (hard) one. */
	private Resp version(Req req) {
		Map<String, Object> platform = Json.map(Json.map(startup.get("versions")).get(req.param("vtype")));
		if (platform == null) {
			return Resp.fail("404", "unknown vtype");
		}
		List<Object> out = new ArrayList<Object>();
		for (String kind : new String[] {"soft", "hard"}) {
			Map<String, Object> v = new LinkedHashMap<String, Object>(Json.map(platform.get(kind)));
			v.put("vtype", req.param("vtype"));
			v.put("isupdate", "hard".equals(kind));
			out.add(v);
		}
		return Resp.ok(out);
	}

	/** The TncObjectList of the bank: the shared config plus its emailTo and mainAppPath. */
	private Map<String, Object> tncConfig(String bankId) {
		Map<String, Object> c = Json.parseObject(Json.write(tnc.get("config")).replace("{base}", BankStubServer.BASE));
		Object bank = Json.map(tnc.get("perBank")).get(bankId);
		if (bank != null) {
			c.putAll(Json.map(bank));
		}
		return c;
	}

	private Resp image(String name) {
		Object spec = Json.map(tnc.get("images")).get(name);
		if (spec == null) {
			return null;
		}
		List<Object> s = Json.list(spec);
		return Resp.png(images.computeIfAbsent(name, k -> Pictures.plain(((Number) s.get(0)).intValue(),
				((Number) s.get(1)).intValue(), Integer.parseInt(s.get(2).toString(), 16))));
	}

	private Resp rootError(Req req) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String k : new String[] {"bankId", "lang", "bundleId", "rootErrorCode"}) {
			m.put(k, req.param(k));
		}
		m.put("time", Instant.now().toString());
		BankStubServer.store("rootErrors").add(m);
		return Resp.html("<html><body>logged " + ApplyPage.esc(req.param("rootErrorCode")) + "</body></html>");
	}

	// ---- devices and alerts ----

	/** The device's record, found by its FCM token (else registration token), made when new. */
	private static Map<String, String> deviceRecord(String token, String fcmToken) {
		List<Map<String, String>> devices = BankStubServer.store("devices");
		String key = fcmToken.isEmpty() ? token : fcmToken;
		synchronized (devices) {
			Map<String, String> d = find(devices, "key", key);
			if (d == null) {
				d = new LinkedHashMap<String, String>();
				d.put("key", key);
				d.put("allow", "true");
				devices.add(d);
			}
			return d;
		}
	}

	private Resp device(Req req, String what) {
		String token = req.param("token", "userToken");
		String fcmToken = req.param("fcmToken");
		if (token.isEmpty() && fcmToken.isEmpty()) {
			return "register".equals(what) ? Resp.json(Json.obj("status", "fail", "msg", "token or fcmToken required"))
					: Resp.fail("400", "userToken or fcmToken required");
		}
		Map<String, String> d = deviceRecord(token, fcmToken);
		synchronized (d) {
			d.put("token", token);
			d.put("fcmToken", fcmToken);
			if ("register".equals(what)) {
				for (String k : new String[] {"tokenType", "device", "version", "language"}) {
					d.put(k, req.param(k));
				}
			} else if ("allow".equals(what)) {
				d.put("allow", String.valueOf(Boolean.parseBoolean(req.param("allow"))));
			} else {
				d.put("language", req.param("language"));
			}
		}
		if ("register".equals(what)) {
			// device registration answers with a plain status, which postRegPush reads
			return Resp.json(Json.obj("status", "ok", "datas", Collections.singletonList(d.get("key"))));
		}
		return Resp.ok(Collections.singletonList(Json.obj("allow", Boolean.parseBoolean(d.get("allow")), "language", d.get("language"))));
	}

	/** Makes or updates the alert (by id, else by device and unit); datas[0] is its id. */
	private Resp saveAlert(Req req) {
		String unitId = req.param("unitId");
		long max;
		long min;
		try {
			max = Long.parseLong(req.param("maxValue").replace(",", ""));
			min = Long.parseLong(req.param("minValue").replace(",", ""));
		} catch (NumberFormatException e) {
			return Resp.fail("400", "maxValue and minValue must be numbers");
		}
		List<Map<String, String>> alerts = BankStubServer.store("alerts");
		Map<String, String> a;
		synchronized (alerts) {
			a = req.param("id").isEmpty() ? null : find(alerts, "id", req.param("id"));
			if (a == null) {
				for (Map<String, String> o : alerts) {
					if (o.get("unitId").equals(unitId) && o.get("fcmToken").equals(req.param("fcmToken")) && o.get("token").equals(req.param("token"))) {
						a = o;
					}
				}
			}
			if (a == null) {
				a = new LinkedHashMap<String, String>();
				a.put("id", "AL" + String.format("%05d", BankStubServer.sequence.incrementAndGet()));
				alerts.add(a);
			}
			a.put("token", req.param("token"));
			a.put("fcmToken", req.param("fcmToken"));
			a.put("unitId", unitId);
			a.put("maxValue", String.valueOf(max));
			a.put("minValue", String.valueOf(min));
		}
		return Resp.ok(Collections.singletonList(a.get("id")));
	}

	private Resp deleteAlert(Req req) {
		List<Map<String, String>> alerts = BankStubServer.store("alerts");
		int removed = 0;
		synchronized (alerts) {
			for (Map<String, String> a : new ArrayList<Map<String, String>>(alerts)) {
				if (a.get("unitId").equals(req.param("unitId")) && a.get("fcmToken").equals(req.param("fcmToken"))
						&& a.get("token").equals(req.param("token"))) {
					alerts.remove(a);
					removed++;
				}
			}
		}
		return Resp.ok(Collections.singletonList(Json.obj("removed", removed)));
	}

	/** For each id asked: indicator = the unit's valuation now lies outside the alert's range. */
	private Resp checkAlerts(Req req) {
		List<Object> out = new ArrayList<Object>();
		List<Map<String, String>> alerts = BankStubServer.store("alerts");
		for (String id : req.param("ids").split(",")) {
			if (id.isEmpty()) {
				continue;
			}
			Map<String, String> a;
			synchronized (alerts) {
				a = find(alerts, "id", id);
			}
			if (a == null || property.unit(a.get("unitId")) == null) {
				// an unknown alert, or one on a unit the server can't value
				out.add(Json.obj("id", id, "indicator", false));
				continue;
			}
			long value = property.marketValue(property.unit(a.get("unitId")));
			boolean outside = value > Long.parseLong(a.get("maxValue")) || value < Long.parseLong(a.get("minValue"));
			out.add(Json.obj("id", id, "unitId", a.get("unitId"), "indicator", outside, "marketValue", value));
		}
		return Resp.ok(out);
	}

	// ---- property ----

	private Resp nearby(Req req) {
		try {
			return Resp.ok(property.nearby(Double.parseDouble(req.param("latitude")), Double.parseDouble(req.param("longitude"))));
		} catch (NumberFormatException e) {
			return Resp.fail("400", "latitude and longitude must be numbers");
		}
	}

	private Resp evaluate(Req req) {
		Property.Unit u = property.unit(req.param("unitId"));
		if (u == null) {
			return Resp.ok(Collections.singletonList(Json.obj("success", "N", "ref", "", "unitId", req.param("unitId"),
					"marketValue", 0, "forcedSaleValue", 0, "saleAbleFloorArea", 0, "grossFloorArea", 0, "ccDate", "", "years", 0)));
		}
		String ref = "VAL" + Property.today("yyyyMMdd") + String.format("%05d", BankStubServer.sequence.incrementAndGet());
		Map<String, Object> v = property.valuation(u, ref);
		Map<String, String> stored = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : v.entrySet()) {
			stored.put(e.getKey(), String.valueOf(e.getValue()));
		}
		BankStubServer.store("valuations").add(stored);
		return Resp.ok(Collections.singletonList(v));
	}

	/** Keeps the shared address under a new id; answers the share URL and its QR code (base64 PNG). */
	private Resp generateQr(Req req) {
		if (req.param("address").isEmpty() && req.param("estate", "building", "block").isEmpty()) {
			return Resp.fail("400", "nothing to share");
		}
		Map<String, String> share = new LinkedHashMap<String, String>();
		String id = "S" + Long.toString(Instant.now().toEpochMilli(), 36) + BankStubServer.sequence.incrementAndGet();
		share.put("id", id);
		for (String k : new String[] {"token", "area", "district", "building", "estate", "block", "floor", "room", "address"}) {
			share.put(k, req.param(k));
		}
		String url = BankStubServer.BASE + "/share/" + id;
		share.put("url", url);
		BankStubServer.store("shares").add(share);
		String image = java.util.Base64.getEncoder().encodeToString(Pictures.qr(url, 300));
		return Resp.ok(Collections.singletonList(Json.obj("url", url, "image", image)));
	}

	// ---- statistics, news, FAQ, enquiry ----

	private Resp hitRate(Req req) {
		List<Object> hits;
		try {
			hits = Json.list(Json.parse(req.param("data")));
		} catch (RuntimeException e) {
			return Resp.fail("400", "data must be a JSON array");
		}
		for (Object o : hits) {
			Map<String, Object> h = Json.map(o);
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (String k : new String[] {"tag", "sub_tag", "plan_id", "hitNum", "summaryDate"}) {
				m.put(k, h.get(k) == null ? "" : h.get(k) instanceof Number ? String.valueOf(((Number) h.get(k)).longValue()) : h.get(k).toString());
			}
			m.put("bankId", req.param("bankId"));
			m.put("vtype", req.param("vtype"));
			BankStubServer.store("hitRates").add(m);
		}
		return Resp.ok(Collections.singletonList(Json.obj("received", hits.size())));
	}

	private Resp news(Req req) {
		String lang = req.param("language");
		lang = lang.startsWith("en") ? "en" : lang.contains("CN") ? "zh_CN" : "zh_TW";
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Object o : Json.list(news.get("news"))) {
			if (Json.str(Json.map(o), "language").equals(lang)) {
				items.add(Json.map(o));
			}
		}
		items.sort((a, b) -> Json.str(b, "date").compareTo(Json.str(a, "date")));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> n : items) {
			List<Object> subs = new ArrayList<Object>();
			int k = 0;
			for (Object so : Json.list(n.get("subNew"))) {
				Map<String, Object> s = Json.map(so);
				subs.add(Json.obj("newId", Json.str(n, "id") + "-" + (++k), "headline", s.get("headline"), "content", s.get("content"), "source", s.get("source")));
			}
			long created = LocalDate.parse(Json.str(n, "date")).atStartOfDay(ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
			out.add(Json.obj("id", n.get("id"), "title", n.get("title"), "language", lang, "createdAt", String.valueOf(created), "subNew", subs));
		}
		return Resp.ok(out);
	}

	private Resp faq(Req req) {
		List<Object> out = new ArrayList<Object>();
		int c = 0;
		for (Object o : Json.list(faq.get("categories"))) {
			Map<String, Object> cat = Json.map(o);
			c++;
			if (!Json.list(cat.get("bankIds")).contains(req.param("bankId"))) {
				continue;
			}
			List<Object> questions = new ArrayList<Object>();
			for (Object qo : Json.list(cat.get("questions"))) {
				Map<String, Object> q = new LinkedHashMap<String, Object>(Json.map(qo));
				q.put("catId", "C" + c);
				questions.add(q);
			}
			out.add(Json.obj("catId", "C" + c, "bankId", req.param("bankId"), "nameEn", cat.get("nameEn"), "nameTc", cat.get("nameTc"),
					"nameSc", cat.get("nameSc"), "questions", questions));
		}
		return Resp.ok(out);
	}

	private Resp enquiry(Req req) {
		String email = req.param("email");
		if (req.param("name").trim().isEmpty() || req.param("message").trim().isEmpty() || (email.isEmpty() && req.param("phone").isEmpty())
				|| (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
			return Resp.fail("400", "name, message and an email or a phone are required; an email given must be valid");
		}
		Map<String, String> m = req.record();
		String id = "ENQ" + Property.today("yyyyMMdd") + String.format("%04d", BankStubServer.sequence.incrementAndGet());
		m.put("enquiryId", id);
		BankStubServer.store("enquiries").add(m);
		return Resp.ok(Collections.singletonList(Json.obj("enquiryId", id)));
	}

	static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
		synchronized (list) {
			for (Map<String, String> m : list) {
				if (value.equals(m.get(key))) {
					return m;
				}
			}
		}
		return null;
	}
}
