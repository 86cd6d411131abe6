/* Stand-in for the host platform's API: an operation a form invokes, known by its key. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type; the stand-in's operations are typed by their key. */
    public String getType() {
        return operateKey;
    }

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }
}
