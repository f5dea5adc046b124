/*
 * Seeds this machine's Redis and a freshly built MariaDB database with devices, runs one pass of
 * the application's main in a child JVM, then checks the lock_enabled column of nrvp_redundant.
 * Redis holds a farm:session sorted set scored by last-seen millis, farm:realtime:<did> JSON
 * strings and an optional farm:session:offset hash. One Redis connection and one JDBC connection
 * are opened once, emptied before each test and closed after all tests. Each test seeds first and
 * only then calls runPass.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslockenabled;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program's main in a child JVM, as its users start it, against this machine's Redis
 * (database 15) and MariaDB (database nrvp_test, made from the shipped schema).
 */
class SyncPassTest {

    /**
     * The same URL is handed to the child JVM, so the test and the pass work on the same database.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/nrvp_test?allowMultiQueries=true";

    /**
     * The client connects to database 15 when the class loads, so flushdb in clear only empties
     * that database.
     */
    static RedisClient client = RedisClient.create("redis://127.0.0.1:6379/15");
    static RedisCommands<String, String> redis = client.connect().sync();
    static Connection db;

    @BeforeAll
    static void createDatabase() throws SQLException {
        // Connects with no default database so that nrvp_test can be dropped and recreated, giving
        // each run only the shipped schema.
        try (Connection root = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            root.createStatement().execute("DROP DATABASE IF EXISTS nrvp_test");
            root.createStatement().execute("CREATE DATABASE nrvp_test");
        }
        db = DriverManager.getConnection(URL, "root", "");
        ScriptUtils.executeSqlScript(db, new ClassPathResource("db/nrvp.sql"));
    }

    @AfterAll
    static void close() throws SQLException {
        db.close();
        client.shutdown();
    }

    @BeforeEach
    void clear() throws SQLException {
        // Also removes the offset hash, so each test starts with the default window.
        redis.flushdb();
        db.createStatement().execute("DELETE FROM nrvp_redundant");
    }

    /**
     * The values are pasted in unescaped, so did and f2959 must not contain quotes or backslashes.
     */
    static String realtime(String did, String f2959) {
        return "{\"did\":\"" + did + "\",\"2959\":\"" + f2959 + "\"}";
    }

    /** Seen online minutesAgo, with this realtime JSON unless null, and a row whose lock_enabled is null. */
    void device(String did, int minutesAgo, String realtime) throws SQLException {
        // The score is the last-seen time in millis, for example minutesAgo 6 gives now minus
        // 360000.
        redis.zadd("farm:session", System.currentTimeMillis() - minutesAgo * 60_000L, did);
        if (realtime != null) {
            redis.set("farm:realtime:" + did, realtime);
        }
        PreparedStatement insert = db.prepareStatement("INSERT INTO nrvp_redundant (did) VALUES (?)");
        insert.setString(1, did);
        insert.execute();
    }

    Map<String, Integer> rows() throws SQLException {
        Map<String, Integer> rows = new HashMap<>();
        ResultSet rs = db.createStatement().executeQuery("SELECT did, lock_enabled FROM nrvp_redundant");
        while (rs.next()) {
            // getObject with Integer.class keeps SQL NULL as null rather than 0, so untouched rows
            // can be told apart.
            rows.put(rs.getString(1), rs.getObject(2, Integer.class));
        }
        return rows;
    }

    void runPass() throws Exception {
        // Starts the same java binary with the test's classpath, overriding the Redis database and
        // the datasource URL.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                AzkabanTimedsyncStatusLockEnabledApplication.class.getName(),
                "--spring.redis.database=15", "--spring.datasource.dynamic.datasource.nrvp.url=" + URL)
                .redirectErrorStream(true).redirectOutput(new File("target/sync-pass.log")).start();
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the pass did not end");
        assertEquals(0, process.exitValue(), "exit code; see target/sync-pass.log");
    }

    @Test
    void syncsOnlineDevicesAndSkipsTheRest() throws Exception {
        device("on1", 1, realtime("on1", "1"));
        device("on0", 1, realtime("on0", "0"));
        device("two", 1, realtime("two", "2"));
        device("no2959", 1, "{\"did\":\"no2959\"}");
        device("bad", 1, "not json");
        device("nokey", 1, null);
        device("old", 6, realtime("old", "1"));
        // norow is online with valid data but has no table row, and the expected map leaves it
        // out, so the pass must not insert rows.
        redis.zadd("farm:session", System.currentTimeMillis(), "norow");
        redis.set("farm:realtime:norow", realtime("norow", "1"));
        runPass();
        Map<String, Integer> expected = new HashMap<>();
        // Value 2, a missing field, invalid JSON, a missing realtime key and a 6-minute-old
        // session must each leave the row null.
        for (String did : new String[]{"two", "no2959", "bad", "nokey", "old"}) {
            expected.put(did, null);
        }
        expected.put("on1", 1);
        expected.put("on0", 0);
        assertEquals(expected, rows());
    }

    @Test
    void windowComesFromTheOffsetHash() throws Exception {
        device("eight", 8, realtime("eight", "1"));
        // Offset 10 widens the window, so a device seen 8 minutes ago is synced.
        redis.hset("farm:session:offset", "lockenabled", "10");
        runPass();
        assertEquals(1, rows().get("eight"));
        // With a non-numeric offset, eight keeps 1 although its realtime now says 0, while four,
        // seen 4 minutes ago, gets 0.
        redis.hset("farm:session:offset", "lockenabled", "ten");
        redis.set("farm:realtime:eight", realtime("eight", "0"));
        device("four", 4, realtime("four", "0"));
        runPass();
        assertEquals(Map.of("eight", 1, "four", 0), rows());
    }

    @Test
    void syncsMoreDevicesThanOneBatch() throws Exception {
        Map<String, String> realtimes = new HashMap<>();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 10001; i++) {
            redis.zadd("farm:session", now, "b" + i);
            realtimes.put("farm:realtime:b" + i, realtime("b" + i, "1"));
        }
        // Writes all 10001 realtime keys in one command.
        redis.mset(realtimes);
        // The MariaDB sequence table gives one row for each number from 1 to 10001, matching the
        // Redis dids b1 to b10001.
        db.createStatement().execute("INSERT INTO nrvp_redundant (did) SELECT CONCAT('b', seq) FROM seq_1_to_10001");
        runPass();
        ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM nrvp_redundant WHERE lock_enabled = 1");
        rs.next();
        assertEquals(10001, rs.getInt(1));
    }

    @Test
    void nothingOnlineChangesNothing() throws Exception {
        // The only device was last seen 6 minutes ago, so its row must stay null and the run must
        // still exit with code 0.
        device("gone", 6, realtime("gone", "1"));
        runPass();
        assertEquals(Collections.singletonMap("gone", null), rows());
    }
}
