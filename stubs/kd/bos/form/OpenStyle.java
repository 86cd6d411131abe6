/* Stand-in for the host platform's API: how a form is shown. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private String targetKey;

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
