/*
 * Runs PhoenixJdbc against one mini cluster shared by the whole class: start builds the static
 * jdbc from the LocalPhoenix URL, and each test creates its own table with createTable, fills it
 * with upsert and reads it back through LocalPhoenix.rows, which goes through PhoenixJdbc.select.
 * Because the cluster and jdbc are shared, every test uses a distinct table name, so the tests
 * don't depend on their order.
 */
package com.gg.data.common.phoenix.spark;

import static com.gg.data.common.phoenix.spark.LocalPhoenix.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PhoenixJdbcTest {

    private static final LocalPhoenix phoenix = new LocalPhoenix();

    private static PhoenixJdbc jdbc;

    @BeforeClass
    public static void start() throws Exception {
        jdbc = PhoenixJdbc.getInstance().create(phoenix.start());
    }

    @AfterClass
    public static void stop() throws Exception {
        phoenix.stop();
    }

    private static void createTable(String table) throws Exception {
        jdbc.excute("CREATE TABLE " + table + " (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR)");
    }

    private static void upsert(String table, Object[]... rows) throws Exception {
        jdbc.upsert("UPSERT INTO " + table + " (ID, NAME) VALUES (?, ?)", Arrays.asList(rows));
    }

    @Test
    public void excuteCreatesTable() throws Exception {
        createTable("CREATED");
        assertEquals("", rows("CREATED"));
    }

    @Test
    public void upsertedRowsComeBackThroughSelect() throws Exception {
        createTable("UPSERTED");
        upsert("UPSERTED", new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"}, new Object[]{4, "d"}, new Object[]{5, "e"});
        assertEquals("1 a, 2 b, 3 c, 4 d, 5 e", rows("UPSERTED"));
    }

    @Test
    public void upsertCommitsFullBatchesAndDropsTheRestOnFailure() throws Exception {
        createTable("BATCHED");
        // The URL sets UpsertBatchSize=2, so rows 1 and 2 make a full batch and are committed,
        // while "x" cannot bind to the INTEGER ID and fails the call before row 3 is committed.
        // After row 1 is deleted, only "2 b" is left.
        assertThrows(SQLException.class, () -> upsert("BATCHED", new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"}, new Object[]{"x", "d"}));
        jdbc.delete("DELETE FROM BATCHED WHERE ID = 1");
        assertEquals("2 b", rows("BATCHED"));
    }

    @Test
    public void deleteRemovesOnlyMatchingRows() throws Exception {
        createTable("DELETED");
        upsert("DELETED", new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"});
        jdbc.delete("DELETE FROM DELETED WHERE ID = 2");
        assertEquals("1 a, 3 c", rows("DELETED"));
    }

    @Test
    public void failedQueryLeavesThreadUsable() throws Exception {
        // Table MISSING is never created, so the select throws; the createTable after it then
        // checks that the same thread can still run statements.
        assertThrows(SQLException.class, () -> rows("MISSING"));
        createTable("AFTER_FAILURE");
    }

    @Test
    public void threadsUpsertOnTheirOwnConnections() throws Exception {
        createTable("THREADED");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Object>> done = new ArrayList<>();
        // Thread 0 writes IDs 0 to 99 and thread 1 writes IDs 100 to 199, so the IDs never overlap
        // and the count reaches 200 only if both upserts land.
        for (int thread = 0; thread < 2; thread++) {
            List<Object[]> rows = new ArrayList<>();
            for (int id = thread * 100; id < thread * 100 + 100; id++) {
                rows.add(new Object[]{id, "t" + thread});
            }
            done.add(pool.submit(() -> {
                upsert("THREADED", rows.toArray(new Object[0][]));
                return null;
            }));
        }
        for (Future<Object> future : done) {
            // get rethrows any upsert failure as an ExecutionException, which fails the test
            // before the count runs.
            future.get();
        }
        pool.shutdown();
        jdbc.select("SELECT COUNT(*) FROM THREADED", resultSet -> {
            // COUNT(*) always returns exactly one row, so next is not checked.
            resultSet.next();
            assertEquals(200, resultSet.getInt(1));
        });
    }
}
