/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): the branch
 * database the app downloads - a real SQLite file written at start from data/branches.json with
 * sqlite-jdbc, holding the tables and columns _AbstractActivity reads (Region, District, Branch,
 * BranchFeature).
 */
package bankstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

final class BranchDb {

	final String version;
	final byte[] file;

	BranchDb(File dir) throws IOException {
		Map<String, Object> data = Json.parseObject(Property.read(new File(dir, "branches.json")));
		version = Json.str(data, "version");
		File db = File.createTempFile("boc_branch", ".db");
		db.delete();
		try {
			Class.forName("org.sqlite.JDBC");
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
				write(c, data);
			}
			file = Files.readAllBytes(db.toPath());
		} catch (SQLException | ClassNotFoundException e) {
			throw new IOException("cannot write the branch database", e);
		} finally {
			db.delete();
		}
	}

	private static void write(Connection c, Map<String, Object> data) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
			s.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
			s.executeUpdate("CREATE TABLE Region (id INTEGER PRIMARY KEY, name_en TEXT, name_zhs TEXT, name_zht TEXT)");
			s.executeUpdate("CREATE TABLE District (id INTEGER PRIMARY KEY, region_id INTEGER, name_en TEXT, name_zhs TEXT, name_zht TEXT)");
			s.executeUpdate("CREATE TABLE Branch (id INTEGER PRIMARY KEY, bocbranchid TEXT, longtitude TEXT, latitude TEXT,"
					+ " name_en TEXT, name_zhs TEXT, name_zht TEXT, address_en TEXT, address_zhs TEXT, address_zht TEXT,"
					+ " phone TEXT, fax TEXT, officehour_en TEXT, officehour_zhs TEXT, officehour_zht TEXT,"
					+ " salesperson TEXT, salespersontel TEXT, isbranch TEXT, district_id INTEGER, display_order INTEGER)");
			s.executeUpdate("CREATE TABLE BranchFeature (id INTEGER PRIMARY KEY AUTOINCREMENT, branch_id INTEGER, feature TEXT)");
		}
		insert(c, "Region", new String[] {"id", "name_en", "name_zhs", "name_zht"}, Json.list(data.get("regions")));
		insert(c, "District", new String[] {"id", "region_id", "name_en", "name_zhs", "name_zht"}, Json.list(data.get("districts")));
		List<Object> branches = Json.list(data.get("branches"));
		insert(c, "Branch", new String[] {"id", "bocbranchid", "longtitude", "latitude", "name_en", "name_zhs", "name_zht",
				"address_en", "address_zhs", "address_zht", "phone", "fax", "officehour_en", "officehour_zhs", "officehour_zht",
				"salesperson", "salespersontel", "isbranch", "district_id", "display_order"}, branches);
		try (PreparedStatement p = c.prepareStatement("INSERT INTO BranchFeature (branch_id, feature) VALUES (?, ?)")) {
			for (Object o : branches) {
				Map<String, Object> b = Json.map(o);
				for (Object feature : Json.list(b.get("features"))) {
					p.setObject(1, b.get("id"));
					p.setString(2, feature.toString());
					p.executeUpdate();
				}
			}
		}
	}

	private static void insert(Connection c, String table, String[] columns, List<Object> rows) throws SQLException {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")";
		try (PreparedStatement p = c.prepareStatement(sql)) {
			for (Object o : rows) {
				Map<String, Object> row = Json.map(o);
				for (int i = 0; i < columns.length; i++) {
					p.setObject(i + 1, row.get(columns[i]));
				}
				p.executeUpdate();
			}
		}
	}
}
