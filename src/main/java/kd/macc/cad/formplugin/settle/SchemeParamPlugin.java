/*
 * Lets the user pick a calculation scheme in the "calscheme" field and returns its ID and name to
 * the calling form as a JSON map. beforeBindData preselects the scheme from the "calscheme" entry
 * of the caller's "defaultparam" JSON. registerListener also attaches beforeF7Select to that
 * field, which narrows the scheme list according to the "settleitemnumber" custom parameter.
 * Clicking "btnok" runs returnDataToParent, which returns the map and closes the form.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class SchemeParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(SchemeParamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok"});
        // The F7 listener is attached here so that beforeF7Select runs each time the scheme list
        // is opened.
        addF7Listener(this, "calscheme");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            returnDataToParent();
        }
    }

    /**
     * 数据绑定前，给界面加载初始值
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object defaultParam = this.getView().getFormShowParameter().getCustomParam("defaultparam");
        if (ObjectUtils.isNotEmpty(defaultParam)) {
            Map<String, Long> map = null;
            try{
                // 基础数据控件赋值
                map = SerializationUtils.fromJsonString((String) defaultParam,
                        Map.class);
                this.getModel().setValue("calscheme",map.get("calscheme"));
            }catch (Exception ex){
                // Parse or assignment failures are only logged, so the form still opens with no
                // scheme preselected.
                logger.info("SchemeParamPlugin -> beforeBindData -> fromJsonString报错:",ex);
            }
            // 隐藏确定、取消按钮
            Boolean hideFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            // hideflag is only checked when a defaultparam was passed; a missing or false flag
            // leaves both buttons visible.
            if (hideFlag != null && hideFlag) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
            }
        }
    }

    private void returnDataToParent() {
        // With no scheme selected the map stays empty. Otherwise it carries the scheme ID under
        // "calscheme" and its name under "calcparainfo".
        Map<String,Object> paramMap = new HashMap<String,Object>(16);
        DynamicObject calScheme = (DynamicObject) this.getModel().getValue("calscheme");
        if (calScheme != null) {
            paramMap.put("calscheme",calScheme.getLong("id"));
            paramMap.put("calcparainfo",calScheme.getString("name"));
        }
        String filterString = SerializationUtils.toJsonString(paramMap);
        this.getView().returnDataToParent(filterString);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String settleItemNumber =
            (String)getView().getFormShowParameter().getCustomParam("settleitemnumber");
        // Only settle item "ACA_ITEM_021" maps to a form number; any other item leaves
        // entityNumber empty, and the list opens unfiltered.
        String entityNumber = "";
        // 终端核算
        if (settleItemNumber.equals("ACA_ITEM_021")) {
            entityNumber = "aca_terminalcalwizards";
        }
        if (!entityNumber.equals("")) {
            // Collects the IDs of "cad_query_scheme" records whose "formid.number" equals the
            // mapped form, for example "aca_terminalcalwizards" for "ACA_ITEM_021".
            QFilter filter = new QFilter("formid.number", "=", entityNumber);
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("cad_query_scheme", "id", new QFilter[] {filter});
            List<Long> ids = new ArrayList<>(16);
            if (!dynamicObjects.isEmpty()) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    ids.add(dynamicObject.getLong("id"));
                }
            }
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", "in", ids));
        }
    }

    /**
     * 设置过滤条件监听器
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // A name with no control on the view yields null and is skipped.
        for (String controlName : f7Name) {
            BasedataEdit f7Control = (BasedataEdit)getView().getControl(controlName);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }
}
