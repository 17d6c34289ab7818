// Stand-in for the host platform's kd.bos.algo.Row (one row of a DataSet; names are case-insensitive).
package kd.bos.algo;

public interface Row {
    Object get(int index);
    Long getLong(String field);
}
