// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    /** A head field, or an entry field at the entry's current row. */
    Object getValue(String key);

    /** An entry field at the given row (of the current parent row for a sub-entry). */
    Object getValue(String key, int rowIndex);

    Object getValue(String key, int rowIndex, int parentRowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    int getEntryRowCount(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);
}
