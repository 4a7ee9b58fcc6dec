package com.gg.data.common.phoenix.spark;

import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * A real Phoenix on an HBase mini cluster in this process, for the tests and the example.
 */
public class LocalPhoenix {

    private final HBaseTestingUtility util = new HBaseTestingUtility();

    /**
     * @return the Phoenix URL, upserts committing every 2 rows
     */
    public String start() throws Exception {
        util.getConfiguration().setInt("hbase.master.info.port", -1);
        util.startMiniZKCluster();
        util.startMiniHBaseCluster();
        return "jdbc:phoenix:localhost:" + util.getZkCluster().getClientPort() + ";UpsertBatchSize=2";
    }

    public void stop() throws Exception {
        util.shutdownMiniCluster();
    }

    /**
     * @return the table's rows as "ID NAME" pairs in ID order, through PhoenixJdbc.select
     */
    public static String rows(String table) throws Exception {
        StringBuilder out = new StringBuilder();
        PhoenixJdbc.getInstance().select("SELECT ID, NAME FROM " + table + " ORDER BY ID", resultSet -> {
            while (resultSet.next()) {
                out.append(out.length() == 0 ? "" : ", ").append(resultSet.getInt(1)).append(' ').append(resultSet.getString(2));
            }
        });
        return out.toString();
    }
}
