/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): the property
 * data of data/property.json and data/transactions.json - the lookup chain (areas, districts,
 * estates with their streets, buildings, blocks, units), nearby units by distance, a valuation
 * computed per unit, and the monthly price trend of a block built from its transactions.
 */
package bankstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Property {

	/** One unit: where it is and its areas. */
	static final class Unit {
		String code;
		String floor;
		int floorIndex;
		String flat;
		long saleable;
		long gross;
		Map<String, Object> block;
		/** The estate phase, or null for a building. */
		Map<String, Object> estate;
		/** The building, or null for an estate block. */
		Map<String, Object> building;
	}

	private final Map<String, Object> data;
	private final List<Object> transactions;
	private final Map<String, Unit> units = new LinkedHashMap<String, Unit>();

	Property(File dir) throws IOException {
		data = Json.parseObject(read(new File(dir, "property.json")));
		transactions = Json.list(Json.parseObject(read(new File(dir, "transactions.json"))).get("transactions"));
		for (Object e : Json.list(data.get("estates"))) {
			for (Object b : Json.list(Json.map(e).get("blocks"))) {
				addUnits(Json.map(b), Json.map(e), null);
			}
		}
		for (Object b : Json.list(data.get("buildings"))) {
			addUnits(Json.map(b), null, Json.map(b));
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void addUnits(Map<String, Object> block, Map<String, Object> estate, Map<String, Object> building) {
		String code = Json.str(block, "code");
		if (block.containsKey("whole")) {
			List<Object> area = Json.list(block.get("whole"));
			add(code + "-000-0000", "000", 0, "0000", area, block, estate, building);
			return;
		}
		List<Object> floors = Json.list(block.get("floors"));
		Map<String, Object> flats = Json.map(block.get("flats"));
		for (int f = 0; f < floors.size(); f++) {
			for (Map.Entry<String, Object> flat : flats.entrySet()) {
				String floor = floors.get(f).toString();
				add(code + "-" + floor + "-" + flat.getKey(), floor, f, flat.getKey(), Json.list(flat.getValue()), block, estate, building);
			}
		}
	}

	private void add(String code, String floor, int floorIndex, String flat, List<Object> area,
			Map<String, Object> block, Map<String, Object> estate, Map<String, Object> building) {
		Unit u = new Unit();
		u.code = code;
		u.floor = floor;
		u.floorIndex = floorIndex;
		u.flat = flat;
		u.saleable = ((Number) area.get(0)).longValue();
		u.gross = ((Number) area.get(1)).longValue();
		u.block = block;
		u.estate = estate;
		u.building = building;
		units.put(code, u);
	}

	// ---- the lookup chain ----

	List<Object> areas() {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("areas"))) {
			Map<String, Object> a = Json.map(o);
			out.add(Json.obj("strareacode", a.get("code"), "strareaE", a.get("E"), "strareaC", a.get("C"), "strareaS", a.get("S")));
		}
		return out;
	}

	List<Object> districts(String areaId) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("districts"))) {
			Map<String, Object> d = Json.map(o);
			if (Json.str(d, "area").equals(areaId)) {
				out.add(Json.obj("strdistrictcode", d.get("code"), "strdistrictE", d.get("E"), "strdistrictC", d.get("C"), "strdistrictS", d.get("S")));
			}
		}
		return out;
	}

	/** The estate phases of a district (only those with registered transactions when onlyTraded), with their streets. */
	List<Object> estates(String districtId, boolean onlyTraded) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("estates"))) {
			Map<String, Object> e = Json.map(o);
			if (!Json.str(e, "district").equals(districtId) || (onlyTraded && !hasTrades(e))) {
				continue;
			}
			List<Object> streets = new ArrayList<Object>();
			for (Object so : Json.list(e.get("streets"))) {
				Map<String, Object> s = Json.map(so);
				String since = Json.str(e, "completed") + " 00:00:00";
				streets.add(Json.obj("strareacode", areaOf(districtId), "strdistrictcode", districtId, "strstreetcode", s.get("code"),
						"strstreetE", s.get("E"), "strstreetC", s.get("C"), "strstreetS", s.get("S"),
						"intshow", "1", "intdeleted", "0", "dtadd", since, "dtupdate", since));
			}
			out.add(Json.obj("strestatecode", e.get("estate"), "strphasecode", e.get("phase"),
					"strestatephaseE", e.get("E"), "strestatephaseC", e.get("C"), "strestatephaseS", e.get("S"),
					"isStreet", !streets.isEmpty(), "streets", streets));
		}
		return out;
	}

	/** The blocks of an estate phase; with a street id (phase code + street code), that street's only. */
	List<Object> blocks(String estateId, String phaseId, String streetId) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("estates"))) {
			Map<String, Object> e = Json.map(o);
			if (!Json.str(e, "estate").equals(estateId) || !Json.str(e, "phase").equals(phaseId)) {
				continue;
			}
			for (Object bo : Json.list(e.get("blocks"))) {
				Map<String, Object> b = Json.map(bo);
				if (streetId.isEmpty() || streetId.equals(phaseId + Json.str(b, "street"))) {
					out.add(blockJson(b));
				}
			}
		}
		return out;
	}

	/** The single buildings of a district (only those with registered transactions when onlyTraded). */
	List<Object> buildings(String districtId, boolean onlyTraded) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Json.list(data.get("buildings"))) {
			Map<String, Object> b = Json.map(o);
			if (Json.str(b, "district").equals(districtId) && (!onlyTraded || hasTrades(b))) {
				Map<String, Object> m = blockJson(b);
				m.put("isStreet", false);
				out.add(m);
			}
		}
		return out;
	}

	private static Map<String, Object> blockJson(Map<String, Object> b) {
		return Json.obj("strblockcode", b.get("code"), "strblockE", b.get("E"), "strblockC", b.get("C"), "strblockS", b.get("S"),
				"fltwgs84latitude", b.get("lat"), "fltwgs84longitude", b.get("lng"));
	}

	/** Every unit of a block or building; a whole building is one unit with floor "000" and unit "0000". */
	List<Object> units(String blockId) {
		List<Object> out = new ArrayList<Object>();
		for (Unit u : units.values()) {
			if (!Json.str(u.block, "code").equals(blockId)) {
				continue;
			}
			Map<String, Object> owner = u.estate != null ? u.estate : u.building;
			String since = Json.str(owner, "completed") + " 00:00:00";
			out.add(Json.obj("strdistrictcode", owner.get("district"),
					"strestatecode", u.estate == null ? "" : u.estate.get("estate"),
					"strphasecode", u.estate == null ? "" : u.estate.get("phase"),
					"strstreetcode", u.estate == null ? "" : Json.str(u.block, "street"),
					"strblockcode", blockId, "strunitcode", u.code,
					"strfloor", u.floor, "intfloor", String.valueOf(u.floorIndex), "strunit", u.flat,
					"ftgrossfloorarea", u.gross, "ftsaleablefloorarea", u.saleable,
					"intshow", "1", "intdeleted", "0", "dtadd", since, "dtupdate", since));
		}
		return out;
	}

	/** Blocks and buildings within the data's radius of the point, nearest first. */
	List<Object> nearby(double lat, double lng) {
		double radius = Json.num(data, "nearbyRadiusKm") * 1000;
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object o : Json.list(data.get("estates"))) {
			Map<String, Object> e = Json.map(o);
			for (Object bo : Json.list(e.get("blocks"))) {
				Map<String, Object> b = Json.map(bo);
				double d = distance(lat, lng, Json.num(b, "lat"), Json.num(b, "lng"));
				if (d <= radius) {
					Map<String, Object> m = place(Json.str(e, "district"), b, false);
					m.put("strestatecode", e.get("estate"));
					m.put("strphasecode", e.get("phase"));
					m.put("strestatephaseE", e.get("E"));
					m.put("strestatephaseC", e.get("C"));
					m.put("strestatephaseS", e.get("S"));
					m.put("distance", Math.round(d));
					found.add(new Object[] {d, m});
				}
			}
		}
		for (Object o : Json.list(data.get("buildings"))) {
			Map<String, Object> b = Json.map(o);
			double d = distance(lat, lng, Json.num(b, "lat"), Json.num(b, "lng"));
			if (d <= radius) {
				Map<String, Object> m = place(Json.str(b, "district"), b, true);
				m.put("distance", Math.round(d));
				found.add(new Object[] {d, m});
			}
		}
		found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < found.size() && i < (int) Json.num(data, "nearbyMax"); i++) {
			out.add(found.get(i)[1]);
		}
		return out;
	}

	private Map<String, Object> place(String districtId, Map<String, Object> b, boolean isBuilding) {
		Map<String, Object> d = district(districtId);
		Map<String, Object> a = area(Json.str(d, "area"));
		Map<String, Object> m = Json.obj("strareacode", a.get("code"), "strareaE", a.get("E"), "strareaC", a.get("C"), "strareaS", a.get("S"),
				"strdistrictcode", districtId, "strdistrictE", d.get("E"), "strdistrictC", d.get("C"), "strdistrictS", d.get("S"),
				"strestatecode", "", "strphasecode", "", "strestatephaseE", "", "strestatephaseC", "", "strestatephaseS", "");
		m.putAll(blockJson(b));
		m.put("isBuilding", isBuilding);
		return m;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- valuation ----

	Unit unit(String unitId) {
		return units.get(unitId);
	}

	/** The code a rate is kept under: estate + phase code, or the building code. */
	static String rateCode(Unit u) {
		return u.estate != null ? Json.str(u.estate, "estate") + Json.str(u.estate, "phase") : Json.str(u.building, "code");
	}

	/**
	 * Market value: saleable area x the rate per square foot, plus the floor premium per floor
	 * above the lowest, rounded to HK$1,000.
	 */
	long marketValue(Unit u) {
		Integer override = BankStubServer.rates.get(rateCode(u));
		double rate = override != null ? override : Json.num(u.estate != null ? u.estate : u.building, "rate");
		double value = u.saleable * rate * (1 + Json.num(data, "floorPremium") * u.floorIndex);
		return Math.round(value / 1000) * 1000;
	}

	Map<String, Object> valuation(Unit u, String ref) {
		long market = marketValue(u);
		long forced = Math.round(market * Json.num(data, "forcedSaleRatio") / 1000) * 1000;
		String completed = Json.str(u.estate != null ? u.estate : u.building, "completed");
		int years = Math.max(0, LocalDate.now(ZoneOffset.ofHours(8)).getYear() - LocalDate.parse(completed).getYear());
		return Json.obj("success", "Y", "ref", ref, "unitId", u.code, "marketValue", market, "forcedSaleValue", forced,
				"saleAbleFloorArea", u.saleable, "grossFloorArea", u.gross, "ccDate", completed, "years", years);
	}

	// ---- price trend ----

	/** The block's transactions month by month, newest first: count, total, average per square foot. */
	List<Object> trend(String blockCode) {
		TreeMap<String, long[]> months = new TreeMap<String, long[]>();
		for (Object o : transactions) {
			Map<String, Object> t = Json.map(o);
			Unit u = units.get(Json.str(t, "unit"));
			if (u == null || !Json.str(u.block, "code").equals(blockCode)) {
				continue;
			}
			long[] m = months.computeIfAbsent(Json.str(t, "date").substring(0, 7), k -> new long[4]);
			m[0]++;
			m[1] += (long) Json.num(t, "price");
			m[2] += u.saleable;
			m[3] += u.gross;
		}
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, long[]> e : months.descendingMap().entrySet()) {
			long[] m = e.getValue();
			long start = LocalDate.parse(e.getKey() + "-01").atStartOfDay(ZoneOffset.ofHours(8)).toEpochSecond();
			out.add(Json.obj("streetNo", blockCode, "dtadd", String.valueOf(start), "regTranNum", String.valueOf(m[0]),
					"totalTranPrice", String.valueOf(m[1]),
					"avgTranPriceP", String.valueOf(Math.round((double) m[1] / m[2])),
					"avgTranPriceC", String.valueOf(Math.round((double) m[1] / m[3]))));
		}
		return out;
	}

	// ---- helpers ----

	/** Whether any registered transaction is of a unit of this estate phase or building. */
	private boolean hasTrades(Map<String, Object> owner) {
		for (Object o : transactions) {
			Unit u = units.get(Json.str(Json.map(o), "unit"));
			if (u != null && (u.estate == owner || u.building == owner)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> district(String code) {
		for (Object o : Json.list(data.get("districts"))) {
			if (Json.str(Json.map(o), "code").equals(code)) {
				return Json.map(o);
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	private Map<String, Object> area(String code) {
		for (Object o : Json.list(data.get("areas"))) {
			if (Json.str(Json.map(o), "code").equals(code)) {
				return Json.map(o);
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	private String areaOf(String districtId) {
		return Json.str(district(districtId), "area");
	}

	static String today(String pattern) {
		return LocalDate.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern(pattern));
	}
}
