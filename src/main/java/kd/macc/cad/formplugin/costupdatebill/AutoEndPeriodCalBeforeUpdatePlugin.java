/*
 * Provides a confirm dialog for one on/off setting, autoendperiodcal, stored in the
 * cad_userdatarecord entity. The row is keyed by the fixed CostUpdateHelper.AUTOENDCAL_USERID
 * rather than the signed-in user, so every user reads and writes the same shared value.
 * afterBindData copies the stored value into the form when it opens. Clicking btnok writes the
 * form value back, creating the row if none exists, stamps modifytime, writes an operation log and
 * then closes the view.
 */
package kd.macc.cad.formplugin.costupdatebill;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class AutoEndPeriodCalBeforeUpdatePlugin extends AbstractFormPlugin {

    /**
     * Obtained once per plugin instance and handed to WriteLogUtils each time the setting is
     * saved.
     */
    private ILogService logService =(ILogService)ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never fires for btnok, so the setting could not be
        // saved.
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        QFilter filter=new QFilter("user","=",CostUpdateHelper.AUTOENDCAL_USERID);
        // Reads only the one flag; when no row exists yet the form keeps its own default value.
        DynamicObject userRecord = QueryServiceHelper.queryOne("cad_userdatarecord","autoendperiodcal",new QFilter[]{filter});
        if(userRecord!=null){
            this.getModel().setValue("autoendperiodcal", Boolean.valueOf(userRecord.getBoolean("autoendperiodcal")));
            // Setting the model alone does not redraw the control, so the field is refreshed
            // explicitly.
            this.getView().updateView("autoendperiodcal");
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        if("btnok".equals(source.getKey())){
            // Saving runs before close because the value is read from this view's model.
            saveUserData();
            getView().close();
        }
    }

    private void saveUserData(){
        boolean autoendperiodcal = getModel().getDataEntity().getBoolean("autoendperiodcal");
        QFilter filter=new QFilter("user","=",CostUpdateHelper.AUTOENDCAL_USERID);
        // Loaded as a full entity, not a query result, so it can be changed and saved; the field
        // list covers every field set below.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cad_userdatarecord","user,modifytime,autoendperiodcal",new QFilter[]{filter});
        // No row means this is the first save, so a new one is built under the shared user id.
        if(record==null){
            record = BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
            record.set("user", CostUpdateHelper.AUTOENDCAL_USERID);
        }
        record.set("modifytime",TimeServiceHelper.now());
        record.set("autoendperiodcal",autoendperiodcal);
        SaveServiceHelper.save(new DynamicObject[]{record});

        // The log text shows the new value as a localized on or off label.
        String desc = String.format(ResManager.loadKDString("生成在制更新差异=%s","AutoEndPeriodCalBeforeUpdatePlugin_4","macc-cad-formplugin"), (autoendperiodcal?ResManager.loadKDString("开启","AutoEndPeriodCalBeforeUpdatePlugin_1","macc-cad-formplugin"):ResManager.loadKDString("关闭","AutoEndPeriodCalBeforeUpdatePlugin_2","macc-cad-formplugin")));
        // Runs only after save returns, so a save that throws leaves no log entry.
        WriteLogUtils.writeLog(logService, RequestContext.get(), ResManager.loadKDString("参数修改","AutoEndPeriodCalBeforeUpdatePlugin_3","macc-cad-formplugin"),desc,"cad_userdatarecord",getModel());
    }
}
