// Stand-in for the host platform's kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.db.Orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** One plain DynamicObject per remaining row, its properties named like the DataSet's fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return Orm.toCollection(dataSet);
    }
}
