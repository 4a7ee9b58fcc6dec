package com.gg.data.common.phoenix.spark;

import java.util.ArrayList;
import java.util.List;

/**
 * Upserts one row per argument into a local Phoenix, prints the rows, deletes row 1 and prints them again.
 */
public class PhoenixJdbcExample {

    public static void main(String[] args) throws Exception {
        LocalPhoenix phoenix = new LocalPhoenix();
        PhoenixJdbc jdbc = PhoenixJdbc.getInstance().create(phoenix.start());
        jdbc.excute("CREATE TABLE EXAMPLE (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR)");
        List<Object[]> rows = new ArrayList<>();
        for (String arg : args) {
            rows.add(new Object[]{rows.size() + 1, arg});
        }
        jdbc.upsert("UPSERT INTO EXAMPLE (ID, NAME) VALUES (?, ?)", rows);
        System.out.println("rows: " + LocalPhoenix.rows("EXAMPLE"));
        jdbc.delete("DELETE FROM EXAMPLE WHERE ID = 1");
        System.out.println("after deleting row 1: " + LocalPhoenix.rows("EXAMPLE"));
        phoenix.stop();
    }
}
