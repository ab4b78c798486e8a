/*
 * Prepares the database and files the tests run against, and queries them. reset creates a
 * temporary server home once per JVM and points PureUtils and FileConstants at it. On every call
 * it copies the project's conf files into that home, drops archive-table overflow copies, and
 * truncates the tables named in conf/schema.sql. The other methods run SQL on fresh connections,
 * poll a condition, or overwrite AdvancedReport.properties in that home.
 */
package testsupport;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.report.ReportConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A server home in a temporary folder with the project's conf/, and the database of its settings emptied. */
public final class TestServer {

    /**
     * Stays null until the first reset, so setAdvancedReportProperty can only be used after one.
     */
    public static Path home;

    public static synchronized void reset() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("server-home");
            Files.createDirectories(home.resolve("conf"));
            PureUtils.rootDir = home.toString();
            FileConstants.CONF_DIR = home + "/conf/";
        }
        // REPLACE_EXISTING undoes changes tests made to copied files such as
        // AdvancedReport.properties; files added to the home that are not in conf stay.
        try (var files = Files.list(Paths.get("conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve("conf").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            String schema = Files.readString(Paths.get("conf/schema.sql")).toLowerCase();
            for (String table : tables) {
                // An overflow copy is a table named after an archive table, lowercased and
                // followed by "_", such as x_1 for archive table X; these are dropped outright.
                boolean overflowCopy = ReportConstants.ARCHIVE_TABLE_LIST.stream().anyMatch(t -> table.startsWith(t.toLowerCase() + "_"));
                if (overflowCopy) {
                    statement.execute("DROP TABLE " + table + " CASCADE");
                } else if (schema.contains("exists " + table + " ")) {
                    statement.execute("TRUNCATE " + table + " CASCADE");
                }
            }
        }
    }

    /** Waits up to ten seconds for the condition; true when it holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries, 50 ms apart, give about ten seconds, and the condition is checked once more
        // after the last sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static void setAdvancedReportProperty(String key, String value) throws Exception {
        // The whole file is overwritten with a single line, so only one property is set at a time.
        Files.writeString(home.resolve("conf/AdvancedReport.properties"), key + "=" + value + "\n");
    }

    public static void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    public static long count(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            // Only the first column of the first row is read, so the query must return a row, as
            // COUNT(*) always does.
            rs.next();
            return rs.getLong(1);
        }
    }
}
