// Stand-in for the host platform's kd.bos.algo.DataSet: an in-memory result (standin.db.MemDataSet).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    boolean hasNext();
    Row next();
    String[] getFieldNames();
    GroupbyDataSet groupBy(String... fields);
    @Override
    void close();
}
