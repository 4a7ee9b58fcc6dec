/*
 * Runs Phoenix SQL over JDBC through one shared instance. create sets the URL, then upsert,
 * select, excute and delete each open a connection for the calling thread on demand, run their
 * statement, commit where they write, and close the connection in a finally block. Connections
 * live in a ThreadLocal, while the URL and batch size are fields of the single instance that all
 * threads share. Upserts bind each Object[] row by position and commit in chunks sized by the
 * connection's mutate batch size.
 */
package com.gg.data.common.phoenix.spark;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.phoenix.jdbc.PhoenixConnection;
import org.apache.phoenix.jdbc.PhoenixDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoenixJdbc {

    private static final Logger logger = LoggerFactory.getLogger(PhoenixJdbc.class);

    static {
        try {
            // Loading the driver class registers it with DriverManager so that getConnection(url)
            // can resolve Phoenix URLs; a failure here is only logged.
            Class.forName(PhoenixDriver.class.getName());
        } catch (ClassNotFoundException e) {
            logger.error("未找到PhoenixDriver");
        }
    }
    public static final PhoenixJdbc PHOENIX_JDBC = new PhoenixJdbc();

    /**
     * Each thread holds its own connection, opened lazily by getConnection and closed and removed
     * at the end of every public operation.
     */
    private static final ThreadLocal<PhoenixConnection> conn = new ThreadLocal<>();

    /**
     * Overwritten from the connection's mutate batch size each time any thread opens a connection.
     */
    private int upsertBatchSize; // phoenix.mutate.batchSize

    private String url;

    public static PhoenixJdbc getInstance() {
        return PHOENIX_JDBC;
    }

    /**
     * Sets the URL on the shared singleton, so it must be called before the first operation; it
     * returns the same instance for chaining.
     */
    public PhoenixJdbc create(String url)throws Exception{
        this.url=url;
        return this;
    }

    private PhoenixJdbc() {
    }

    /**
     * @param prepareSql eg: upsert into TABLE_NAME(cols) values (?,?,...)
     * @param arguments  请注意，数量和类型需要和sql语句中一致
     */
    public void upsert(String prepareSql, List<Object[]> arguments) throws Exception {

        // Getting the connection here also sets upsertBatchSize, so the modulo check below uses
        // this connection's value.
        try (PreparedStatement prestmt = getConnection().prepareStatement(prepareSql)) {
            for (int i = 0; i < arguments.size(); i++) {
                Object[] row = arguments.get(i);
                for (int j = 0; j < row.length; j++) {
                    prestmt.setObject(j + 1, row[j]);
                }
                prestmt.execute();
                // Commits after every N rows, where N is the batch size; with N = 100,
                // the 100th, 200th and 300th rows each trigger a commit.
                if ((i + 1) % upsertBatchSize == 0)
                    getConnection().commit();
            }
            // Commits the remainder: with 250 rows and a batch size of 100, rows 1 to 200 are
            // committed in the loop and this call commits the last 50.
            getConnection().commit();
        } finally {
            closeConnection();
        }
    }

    public void select(String sql, ResultConsumer consumer) throws Exception {
        try (Statement stmt = getConnection().createStatement()) {
            // The consumer must finish reading the ResultSet inside accept, because the statement
            // and the connection are closed right after it returns.
            consumer.accept(stmt.executeQuery(sql));
        } finally {
            closeConnection();
        }

    }

    public void delete(String sql) throws Exception {
        excute(sql);
    }

    /**
     * 执行sql
     * create , delete
     *
     * @param sql str
     */
    public void excute(String sql) throws Exception {
        try (Statement stmt = getConnection().createStatement()) {
            stmt.execute(sql);
            getConnection().commit();
        } finally {
            closeConnection();
        }
    }

    public interface ResultConsumer {
        /**
         * 结果集消费者
         * 可自行处理 select 后的结果集
         *
         * @param resultSet 结果集
         */
        void accept(ResultSet resultSet) throws Exception;
    }

    private void closeConnection() {
        try {
            // Removing the entry after closing makes the next call on this thread open a fresh
            // connection.
            if (null != conn.get() && !conn.get().isClosed()) {
                conn.get().close();
                conn.remove();
                logger.info("关闭phoenix连接成功");
            }
        } catch (Exception e) {
            logger.error("关闭phoenix连接失败");
        }
    }

    private void initConnection() throws Exception {
        if (null == conn.get() || conn.get().isClosed()) {
            assert url !=null :"phoenix jdbc url 不能为null";
            conn.set((PhoenixConnection) DriverManager.getConnection(url));
            // Auto-commit is turned off so that the write methods decide when their changes are
            // committed.
            conn.get().setAutoCommit(false);
            this.upsertBatchSize = conn.get().getMutateBatchSize();
            logger.info("创建phoenix连接");
        }
    }

    private PhoenixConnection getConnection() throws Exception {
        if (null == conn.get() || conn.get().isClosed()) {
            initConnection();
        }
        return conn.get();
    }
}
