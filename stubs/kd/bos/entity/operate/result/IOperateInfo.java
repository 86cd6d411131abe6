/* Stand-in for the host platform's API: one error or check message of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
