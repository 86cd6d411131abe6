/*
 * Stores an audittoconfirm flag for each user in the cad_userdatarecord entity, keyed by the
 * current user's id. afterBindData shows the stored flag when the dialog opens, and btnok saves
 * the form value and closes the view. Unlike the shared end-period setting, each user sees and
 * changes only their own row.
 */
package kd.macc.cad.formplugin.costupdatebill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpdateToConfirmEditPlugin extends AbstractFormPlugin {

    private static final String ENTITY_CAD_USERDATARECORD = "cad_userdatarecord";
    private static final String USER = "user";
    private static final String AUDITTOCONFIRM = "audittoconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Filtering by the current user's id gives each user a separate setting; with no row the
        // form default stays.
        QFilter filter=new QFilter(USER,"=",RequestContext.getOrCreate().getCurrUserId());
        DynamicObject userRecord = QueryServiceHelper.queryOne(ENTITY_CAD_USERDATARECORD,AUDITTOCONFIRM,new QFilter[]{filter});
        if(userRecord!=null){
            // updateView below is needed because setValue alone does not redraw the control.
            this.getModel().setValue(AUDITTOCONFIRM, userRecord.getBoolean(AUDITTOCONFIRM));
            this.getView().updateView(AUDITTOCONFIRM);
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        if("btnok".equals(source.getKey())){
            saveUserData();
            getView().close();
        }
    }

    private void saveUserData(){
        // Read from the data entity so it reflects what the user changed in the dialog.
        boolean audittoconfirm = getModel().getDataEntity().getBoolean(AUDITTOCONFIRM);
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        QFilter filter=new QFilter(USER,"=",userId);
        // A full load rather than a query, so the rows can be changed and passed to save.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_CAD_USERDATARECORD,"user,modifytime,audittoconfirm",new QFilter[]{filter});
        // Only records[0] is changed; any further rows for the same user keep their old value.
        // modifytime is written whenever the row is created or changed.
        if (records!= null && records.length>0) {
            records[0].set("modifytime", new Date());
            records[0].set(AUDITTOCONFIRM, audittoconfirm);
            // The whole array is saved, including any rows left unchanged.
            SaveServiceHelper.save(records);
        } else {
            // First save for this user: a new row is built with the user id, time and flag.
            DynamicObject userData = BusinessDataServiceHelper.newDynamicObject(ENTITY_CAD_USERDATARECORD);
            userData.set(USER,userId);
            userData.set("modifytime", new Date());
            userData.set(AUDITTOCONFIRM,audittoconfirm);
            SaveServiceHelper.save(new DynamicObject[]{userData});
        }
    }
}
