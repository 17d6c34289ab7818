// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);
    DataSet finish();
}
