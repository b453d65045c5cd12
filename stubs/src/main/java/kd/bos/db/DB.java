// Stand-in of the host platform: runs SQL on the stand-in's tables.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.Tables;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Tables.query(sql.getSql(), sql.getParams());
    }
}
