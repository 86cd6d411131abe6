/*
 * A dialog that sets a new effect date on records selected in a list. The caller passes the entity
 * number and the record ids as custom parameters. When OK is clicked, checkUpdateEffectDate first
 * limits the batch size, requires a date and rejects selections that share the same dimension
 * values. updateEffectDate then checks each record against its own expiry date and against the
 * preceding record of the same dimensions. It moves that record's expiry date to the new effect
 * date and saves both sets. The dialog closes only when both steps succeed.
 */
package kd.macc.cad.formplugin.price;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SetEffectDateEditPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button confirm = (Button) this.getView().getControl("btnok");
        // Listening on the OK button routes its clicks to click, which drives the whole update.
        confirm.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 点击确定按钮，设置生效日期
        if (key.equals("btnok")) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // More than two custom parameters are required; ids is read as a JSON array whose
            // entries are parsed as longs, and duplicate ids collapse in the set.
            if ((params != null) && (params.size() > 2)) {
                String entityNum = params.get("entityNum").toString();
                Set<Long> ids = new HashSet(16);
                JSONArray array = (JSONArray) params.get("ids");
                for (Object o : array) {
                    ids.add(Long.parseLong(o.toString()));
                }
                // Validation runs first, and the dialog stays open with the tip whenever either
                // step returns false.
                if (checkUpdateEffectDate(entityNum, ids) && updateEffectDate(entityNum, ids)) {
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 更新生效时间
     */
    private boolean updateEffectDate(String entityNum, Set<Long> ids) {
        // Each list names the dimension fields of its entity plus the two date fields; any other
        // entity number falls back to the cad_purprices list.
        String selectFields;
        if ("cad_purprices".equals(entityNum)) {
            selectFields = "costtype,material,auxpty,lot,configuredcode,tracknumber,project,effectdate,expdate";
        } else if ("cad_resourcerate".equals(entityNum)) {
            selectFields = "costtype,workcenter,resource,effectdate,expdate";
        } else if ("cad_resourceout".equals(entityNum)) {
            selectFields = "costtype,material,auxpty,resource,effectdate,expdate";
        } else {
            selectFields = "costtype,material,auxpty,lot,configuredcode,tracknumber,project,effectdate,expdate";
        }
        Date effectDate = this.getModel().getDataEntity().getDate("effectdate");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNum, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> updatePreBillList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // This return happens before any save, so one failing record leaves every selected
            // record unchanged.
            if (effectDate.after(dynamicObject.getDate("expdate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("生效日期不能大于当前所选单据的取价失效日期。", "SetEffectDateEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                return false;
            }
            // The preceding record is the one of the same dimensions whose expdate equals this
            // record's current effectdate; lot is matched as a string, and the other dimensions by
            // their base data id.
            QFilter filter = new QFilter("expdate", "=", dynamicObject.getDate("effectdate"));
            filter.and("id", "!=", dynamicObject.getLong("id"));
            for(String field : selectFields.split(",")){
                if(!"effectdate".equals(field) && !"expdate".equals(field)){
                    if("lot".equals(field)){
                        filter.and(field, "=", dynamicObject.getString(field));
                    }else {
                        filter.and(field, "=", dynamicObject.getLong(field + ".id"));
                    }
                }
            }
            DynamicObject[] load = BusinessDataServiceHelper.load(entityNum, "effectdate,expdate", new QFilter[]{filter});
            if (load != null && load.length > 0) {
                DynamicObject object = load[0];
                Date effDate = object.getDate("effectdate");
                // Only the first match is checked. For example, if the preceding record runs from
                // day 1 to day 10 and this one starts on day 10, a new date of day 5 moves the
                // preceding expdate to day 5, while a date before day 1 is rejected.
                if (effectDate.before(effDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效日期不能小于当前单据前一张单的取价生效日期。", "SetEffectDateEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                    return false;
                } else {
                    object.set("expdate", effectDate);
                    updatePreBillList.add(object);
                }
            }
            dynamicObject.set("effectdate", effectDate);
        }
        // The selected records are saved before the adjusted preceding records, in two separate
        // save calls.
        SaveServiceHelper.save(dynamicObjects);
        if(!updatePreBillList.isEmpty()){
            SaveServiceHelper.save(updatePreBillList.toArray(new DynamicObject[0]));
        }
        return true;
    }

    /**
     * 检查修改生效日期是否可以执行
     */
    private boolean checkUpdateEffectDate(String entityNum, Set<Long> ids) {
        // The 500-record limit is checked before the date and the duplicate test.
        if (ids.size() > 500) {
            this.getView().showTipNotification(ResManager.loadKDString("批量修改生效日期最多支持500张单，请重新选择。", "SetEffectDateEditPlugin_2", "macc-cad-formplugin", new Object[0]));
            return false;
        }
        Date effectDate = this.getModel().getDataEntity().getDate("effectdate");
        if (effectDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("生效日期不能为空。", "SetEffectDateEditPlugin_3", "macc-cad-formplugin", new Object[0]));
            return false;
        }
        QFilter filter = new QFilter("id", "in", ids);
        String selectFields;
        if ("cad_purprices".equals(entityNum)) {
            selectFields = "costtype,material,auxpty,lot,configuredcode,tracknumber,project";
        } else if ("cad_resourcerate".equals(entityNum)) {
            selectFields = "costtype,workcenter,resource";
        } else if ("cad_resourceout".equals(entityNum)) {
            selectFields = "costtype,material,auxpty,resource";
        } else {
            selectFields =  "costtype,material,auxpty,lot,configuredcode,tracknumber,project";
        }
        Map<String, String> repeatMap = new HashMap<>();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNum, selectFields, new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The key joins the dimension values with @. For cad_resourceout, two selected records
            // with the same costtype, material, auxpty and resource give equal keys and the whole
            // selection is refused.
            StringJoiner joinerKey = new StringJoiner("@");
            for (String field : selectFields.split(",")) {
                joinerKey.add(dynamicObject.getString(field));
            }
            String key = joinerKey.toString();
            String value = repeatMap.get(key);
            if (value != null) {
                this.getView().showTipNotification(ResManager.loadKDString("相同维度的数据不允许同时修改生效时间，请重新选择。", "SetEffectDateEditPlugin_4", "macc-cad-formplugin", new Object[0]));
                return false;
            }
            repeatMap.put(key, key);
        }
        return true;
    }
}
