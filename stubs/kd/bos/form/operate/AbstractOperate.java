/* Stand-in for the host platform's API: the base of an operation a form invokes. */
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
