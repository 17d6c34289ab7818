// Stand-in for the host platform's kd.bos.algo.Row (one row of a DataSet; names are case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);
    Object get(int index);
    String getString(String field);
    Long getLong(String field);
    BigDecimal getBigDecimal(String field);
}
