// Stand-in for the host platform (kd.bos.*): only the members the project calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
