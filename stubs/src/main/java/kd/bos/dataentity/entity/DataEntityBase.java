// Stand-in for the host platform's kd.bos.dataentity.entity.DataEntityBase.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
