/*
 * Edits a list of key, value and remark rows in the "entryentity" grid and hands it back to the
 * calling form as JSON. beforeBindData reads the caller's "defaultparam" custom parameter as a
 * SettleCommonJson and adds one grid row per map. When its add flag is false, it disables adding
 * and deleting rows and the key and remark cells, so only values can change. propertyChanged
 * rejects a key that already appears on another row. Clicking "btnok" runs returnDataToParent,
 * which serializes the rows and the "add" field back into SettleCommonJson JSON, returns it to the
 * parent and closes the form.
 */
package kd.macc.cad.formplugin.settle;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.model.SettleCommonJson;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 通用JSON设置插件
 */
public class CommonJsonSetPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(CommonJsonSetPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click listener, and the click handler below acts on that key
        // alone.
        addClickListeners(new String[]{"btnok"});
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
        Object defaultparam = this.getView().getFormShowParameter().getCustomParam("defaultparam");
        if (ObjectUtils.isNotEmpty(defaultparam)) {
            // These defaults apply when parsing fails: no rows are added and, with add still true,
            // no controls are disabled.
            SettleCommonJson settleCommonJson = null;
            List<Map<String,String>> entryEntityList = null;
            Boolean add = true;
            try{
                settleCommonJson = SerializationUtils.fromJsonString((String) defaultparam,
                        SettleCommonJson.class);
                entryEntityList = settleCommonJson.getEntryEntityList();
                add = settleCommonJson.getAdd();
            }catch (Exception ex){
                // A malformed payload is only logged at info level, so the form still opens, just
                // with an empty grid.
                logger.info("CommonJsonSetPlugin -> beforeBindData -> fromJsonString报错:",ex);
            }

            if (!CadEmptyUtils.isEmpty(entryEntityList)) {
                for (Map<String,String> entryentityMap : entryEntityList) {
                    DynamicObjectCollection entryentity =
                            this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                    // A map without a "key", "value" or "remark" entry sets that field to null on
                    // the new row.
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set("key",entryentityMap.get("key"));
                    dynamicObject.set("value",entryentityMap.get("value"));
                    dynamicObject.set("remark",entryentityMap.get("remark"));
                }
                // The add flag is copied into the "add" field only when rows were supplied,
                // because returnDataToParent reads it back from there.
                this.getModel().setValue("add",add);
            }

            if(!add) {
                this.getView().setEnable(add,"btn_add");
                this.getView().setEnable(add,"btn_delete");
                // The count is taken after the rows above were added, so every loaded row is
                // locked; the "value" cell stays editable on each.
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0;i < rowCount;i++) {
                    this.getView().setEnable(add,i, "key");
                    this.getView().setEnable(add,i, "remark");
                }
            }

            // hideflag is only checked when a defaultparam was passed; a missing or false flag
            // leaves both buttons visible.
            Boolean hideflag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            if (hideflag != null && hideflag) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
            }
        }
    }

    private void returnDataToParent() {
        DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        // Rows are copied in grid order with their three fields as strings; an empty grid still
        // returns a payload, with an empty list.
        List<Map<String,String>> entryEntityList = new ArrayList<>();
        if (!entryentity.isEmpty()) {
            entryentity.forEach(x-> {
                Map<String, String> entryentityMap = Maps.newHashMapWithExpectedSize(16);
                entryentityMap.put("key",x.getString("key"));
                entryentityMap.put("value",x.getString("value"));
                entryentityMap.put("remark",x.getString("remark"));
                entryEntityList.add(entryentityMap);
            });
        }
        SettleCommonJson settleCommonJson = new SettleCommonJson();
        // The add flag is read back from the model, so the parent gets the lock setting it sent
        // whenever rows were supplied.
        Boolean add = (Boolean) this.getModel().getValue("add");
        settleCommonJson.setAdd(add);
        settleCommonJson.setEntryEntityList(entryEntityList);
        String filterString = SerializationUtils.toJsonString(settleCommonJson);
        this.getView().returnDataToParent(filterString);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined, and its row index identifies the
        // edited row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (propertyName) {
            case "key":
                if (ObjectUtils.isNotEmpty(entryentity)) {
                    // 新值
                    String newValue = (String)changeData.getNewValue();
                    String oldValue = (String)changeData.getOldValue();
                    // Compares the new key with the key on every other row, skipping the edited
                    // row itself. Example: with keys "a", "b" and "c", changing row index 1 to "c"
                    // matches index 2, so the error names row 2 and "b" is written back. A null
                    // new value never counts as a duplicate.
                    for(int i = 0;i < entryentity.size();i++) {
                        if (rowIndex == i) {
                            continue;
                        }
                        DynamicObject dynamicObject = (DynamicObject)entryentity.get(i);
                        String key = dynamicObject.getString("key");
                        if (newValue != null && newValue.equals(key)) {
                            this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("第%1$s行，参数名“%2$s”重复。",
                                            "CommonJsonSetPlugin_1",
                                            "macc-cad-formplugin", new Object[0]),rowIndex + 1,newValue));
                            this.getModel().setValue("key",oldValue);
                            // Returning at the first match means only one notification is shown
                            // per edit.
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
