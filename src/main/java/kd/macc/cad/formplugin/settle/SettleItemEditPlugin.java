/*
 * Drives the settlement item edit form: the "parampage" field names a form that opens modally when
 * the calcparam or precondition control is clicked, receiving the stored "defaultparam_tag" JSON
 * and the item number. The popup's returned JSON is saved back to defaultparam_tag. Its
 * "calcparainfo" summary is shown in precondition when method is "oper", and in calcparam
 * otherwise. New records take appnum from the opening app and show a summary of any preset
 * defaultparam_tag.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SettleItemEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SettleItemEditPlugin.class);
    private static final String CALCPARAM="calcparam";
    private static final String PRE_CONDITION="precondition";
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Choosing "oper" points parampage at cad_settleoperation, so the next click opens that
        // form; other methods leave parampage unchanged.
        if ("method".equals(propertyName)){
            String method =(String)this.getModel().getValue("method");
            if ("oper".equals(method)){
                this.getModel().setValue("parampage", "cad_settleoperation");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both display fields are filled only from the popup result, so their clear buttons are
        // hidden through control metadata.
        deleteTextClearButton(PRE_CONDITION);
        deleteTextClearButton(CALCPARAM);
        super.afterBindData(e);
        // Once mannulconfirm is true on load, the field is disabled so it can't be switched back
        // off in this form.
        Boolean mannulconfirm  = (Boolean) getModel().getValue("mannulconfirm");
        if (mannulconfirm){
            getView().setEnable(Boolean.FALSE,"mannulconfirm");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置业务系统
        String appId = this.getView().getFormShowParameter().getAppId();
        this.getModel().setValue("appnum",appId);
        // Only a non-empty preset parameter is summarised into the display field.
        String defaultparam = (String) this.getModel().getValue("defaultparam_tag");
        if(CadEmptyUtils.isEmpty(defaultparam)){
            return;
        }
        setCalcParam(defaultparam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("calcparam");
        this.addClickListeners(new String[]{"precondition"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // Both controls open the same page, and the clicked key becomes the close callback action
        // id that closedCallBack checks.
        if (CALCPARAM.equals(fieldKey) || PRE_CONDITION.equals(fieldKey)){
            FormShowParameter showParameter = new FormShowParameter();
            //设置要打开的界面，根据字段中设置的界面打开
            showParameter.setFormId(String.valueOf(this.getModel().getValue("parampage")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
            showParameter.getCustomParams().put("settleitemnumber", this.getModel().getValue("number"));
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            try {
                this.getView().showForm(showParameter);
            }catch (Exception e){
                logger.info("SettleItemEditPlugin -> click -> ",e);
                this.getView().showErrorNotification(ResManager.loadKDString("此参数页面不存在。","SettleItemEditPlugin_0", "macc-cad-formplugin", new Object[0]));
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALCPARAM.equals(actionId) || PRE_CONDITION.equals(actionId)){
            // An empty return, for example when the popup closes without a result, keeps the
            // current values.
            String defaultparam = (String) closedCallBackEvent.getReturnData();
            if(CadEmptyUtils.isEmpty(defaultparam)){
                return;
            }
            // The summary is shown first, then the raw JSON is stored in defaultparam_tag so the
            // next click passes it back to the popup.
            setCalcParam(defaultparam);
            this.getModel().setValue("defaultparam_tag",defaultparam);
        }
    }
    private void setCalcParam(String defaultparam){
        if (CadEmptyUtils.isEmpty(defaultparam)) {
            return;
        }
        // Example: {"calcparainfo":"A>0"} displays "A>0"; JSON without that key displays the
        // localised "already set" text.
        Map<String, String> map = SerializationUtils.fromJsonString(defaultparam, Map.class);
        String calcparainfo = map.get("calcparainfo");
        if(CadEmptyUtils.isEmpty(calcparainfo)){
            calcparainfo=ResManager.loadKDString("已设置","SettleItemEditPlugin_1", "macc-cad-formplugin", new Object[0]);
        }
        String method = (String) this.getModel().getValue("method");
        if ("oper".equals(method)){
            this.getModel().setValue(PRE_CONDITION, calcparainfo);
        }else{
            this.getModel().setValue(CALCPARAM, calcparainfo);
        }
        //关联视图未保存提示处理
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * Builds {"item":{"showClearButton":false}} and applies it to the named control's metadata.
     */
    private void deleteTextClearButton(String buttonKey){
        Map<String,Object> editor = new HashMap<>();
        Map<String,Object> item = new HashMap<>();
        editor.put("showClearButton",false);
        item.put("item",editor);
        this.getView().updateControlMetadata(buttonKey,item);
    }
}
