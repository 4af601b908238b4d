/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): the AIP
 * (approval in principle) service - its config from data/aip_config.json, a captcha per uid that
 * it keeps and checks, and a sourcing result computed from the submitted figures: instalment, DSR
 * and stressed DSR, loan limit by LTV and DSR limits, recommendation.
 */
package bankstub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class Aip {

	private final Map<String, Object> config;
	private final Map<String, Object> rules;

	Aip(File dir) throws IOException {
		Map<String, Object> data = Json.parseObject(Property.read(new File(dir, "aip_config.json")));
		config = Json.map(data.get("config"));
		rules = Json.map(data.get("rules"));
	}

	Resp config() {
		return Resp.ok(Collections.singletonList(config));
	}

	/** A new five-digit code for the uid, drawn as a PNG; the code is kept for the check. */
	Resp captcha(Req req) {
		String uid = req.param("uid");
		if (uid.isEmpty()) {
			return Resp.text(400, "text/plain", "uid missing");
		}
		String code = String.format("%05d", ThreadLocalRandom.current().nextInt(100000));
		BankStubServer.captchas.put(uid, code);
		return Resp.png(Pictures.captcha(code));
	}

	Resp sourcing(Req req) {
		String expected = BankStubServer.captchas.remove(req.param("uid"));
		if (expected == null || !expected.equalsIgnoreCase(req.param("result").trim())) {
			return Resp.fail("201", "invalid captcha");
		}
		if (req.json == null) {
			return Resp.fail("400", "the application must be a JSON object");
		}
		double loan = num(req, "LnAmt");
		double value = num(req, "ColatValC1");
		int instalments = (int) num(req, "InstalmtNo");
		if (req.param("nameA1").isEmpty() || loan <= 0 || value <= 0 || instalments <= 0) {
			return Resp.fail("400", "nameA1, LnAmt, ColatValC1 and InstalmtNo are required");
		}

		double income = 0;
		double cards = 0;
		for (int k = 1; k <= 5; k++) {
			income += num(req, "MmIncmA" + k) + num(req, "FrMmIncmA" + k);
			cards += num(req, "TotMmCrPymtA" + k);
		}
		double others = num(req, "MmPymtFixRateOnOthDbt") + num(req, "MmPymtFltRateOnOthDbtSs");
		if (others == 0) {
			others = cards;
		}
		int perYear = "01".equals(req.param("RepymtFreq")) ? 26 : 12;
		double rate = Json.num(config, "P") - Json.num(config, "Mortgage_IntRate");
		double stressedRate = rate + Json.num(config, "StressTsRate");
		// monthly payment per dollar borrowed, at the rate and under stress
		double factor = payment(1, rate, perYear, instalments) * perYear / 12;
		double stressedFactor = payment(1, stressedRate, perYear, instalments) * perYear / 12;

		double eachInstalment = payment(loan, rate, perYear, instalments);
		double dsr = income > 0 ? (loan * factor + others) / income * 100 : 0;
		double stressedDsr = income > 0 ? (loan * stressedFactor + others) / income * 100 : 0;

		double maxLtv = Json.num(rules, "maxLtvWithoutInsurance");
		if ("BP006".equals(req.param("LnTp"))) {
			for (Object o : Json.list(config.get("MIP"))) {
				maxLtv = Math.max(maxLtv, Json.num(Json.map(o), "ltv"));
			}
		}
		double byLtv = value * maxLtv;
		double byDsr = (Json.num(rules, "dsrLimit") / 100 * income - others) / factor;
		double byStressedDsr = (Json.num(rules, "stressedDsrLimit") / 100 * income - others) / stressedFactor;
		long limit = Math.max(0, (long) Math.floor(Math.min(byLtv, Math.min(byDsr, byStressedDsr)) / 1000) * 1000);

		String recommendation;
		if (limit <= 0) {
			recommendation = Json.str(rules, "declinedId");
		} else if (loan <= limit) {
			recommendation = Json.str(rules, "approvedId");
		} else {
			recommendation = Json.str(rules, "partialId");
		}
		String appNo = "AIP" + Property.today("yyMMdd") + String.format("%04d", BankStubServer.sequence.incrementAndGet());
		Map<String, Object> result = Json.obj("AppNo", appNo, "FnlRcmmId", recommendation,
				"DSRLmt", round2(dsr), "SDSRLmt", round2(stressedDsr),
				"Lmt", limit * 100, "eachInstalmt", round2(eachInstalment), "IntRate", rate);

		Map<String, String> stored = req.record();
		for (Map.Entry<String, Object> e : result.entrySet()) {
			stored.put(e.getKey(), String.valueOf(e.getValue()));
		}
		BankStubServer.store("applications").add(stored);
		return Resp.ok(new ArrayList<Object>(Collections.singletonList(result)));
	}

	/** The annuity payment per instalment of loan at yearly rate % with perYear instalments a year. */
	static double payment(double loan, double yearlyRate, int perYear, int instalments) {
		double r = yearlyRate / 100 / perYear;
		if (r == 0) {
			return loan / instalments;
		}
		return loan * r / (1 - Math.pow(1 + r, -instalments));
	}

	private static double num(Req req, String name) {
		try {
			return Double.parseDouble(req.param(name).replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}
}
