/* Stand-in for the host platform's API: opens the host's function-setting dialog (form bos_funcsetting) with the function groups and the field tree; it returns the function text chosen. */
package kd.bos.form.func;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static void show(String funcsXML, String entityNumber, String treeNodes, Map<String, Object> params,
                            IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_funcsetting");
        parameter.setCustomParam("functiontypes", funcsXML);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", treeNodes);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
