// Stand-in for the host platform's kd.bos.algo.DataSet: an in-memory result (standin.db.MemDataSet).
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();
    Row next();
    String[] getFieldNames();
    GroupbyDataSet groupBy(String... fields);
    @Override
    void close();
}
