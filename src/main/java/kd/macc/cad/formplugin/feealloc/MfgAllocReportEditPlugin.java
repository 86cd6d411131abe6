/*
 * Drives the allocation report bill form. It renames captions when the task code is 9, fills the
 * report type on new data, and shows run time, counts and manufacturing-org visibility when data
 * binds. It also opens the matching detail bill from an entry hyperlink. The task code comes from
 * the show parameter in preOpenForm and hyperLinkClick but from the bound data in beforeBindData,
 * and is forwarded to the detail form.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

import net.sf.json.JSONObject;

/**
 * 成本分配的单据表单控件类
 */
public class MfgAllocReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRY);
        // Registering here routes clicks on hyperlink cells of entryentity to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is set on the parameter before opening, so the title shows the new text from
        // the start.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        //获取当前计算任务名称的编码
        String adjustType = (String) formShowParameter.getCustomParam("taskname");
        //任务名称编码为9时，变更单据标题名称为计算报告
        if ("9".equalsIgnoreCase(adjustType)) {
            String billTitle = ResManager.loadKDString("计算报告", "MfgAllocReportEditPlugin_3", "macc-cad-formplugin");
            formShowParameter.setCaption(billTitle);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("reporttype"
                , ResManager.loadKDString("分配报告", "MfgAllocReportEditPlugin_5", "macc-cad-formplugin"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRY);
        // The row's primary key also serves as the detail bill id, and a click is ignored when no
        // such detail exists.
        DynamicObject row = (DynamicObject) entryCol.get(e.getRowIndex());
        Object entryId = row.getPkValue();
        //判断该报告对应的明细单是否存在
        boolean exists = QueryServiceHelper.exists("cad_allocreportdetail", entryId);
        if (!exists) {
            return;
        }
        //构建单据的动态表单
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("cad_allocreportdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //增加主键参数
        formShowParameter.setCustomParam("entryId", entryId);
        // Opens in add-new status in a main tab, with the entry id passed as a custom param rather
        // than as the bill key.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object adjustType = fsp.getCustomParams().get("taskname");
        // Only task 9 forwards the task name and a check-detail caption; other tasks open with the
        // default caption.
        if (adjustType != null && "9".equals(adjustType.toString())) {
            formShowParameter.setCustomParam("taskname", adjustType);
            //任务名称编码为9时，变更单据标题名称为计算报告检查明细
            formShowParameter.setCaption(ResManager.loadKDString("计算报告检查明细", "MfgAllocReportEditPlugin_4", "macc-cad-formplugin"));
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String useTime = this.getModel().getDataEntity().getString("usetime");
        Label useTimeLabel = this.getControl("labusetime");
        // A use time of 0 leaves the label's text unchanged.
        if(!useTime.equals("0")){
            useTimeLabel.setText(useTime);
        }
        setSuccessAndFailCount();
        changManuorgStatus();
        String tasktype = this.getModel().getDataEntity().getString("taskname");
        if("9".equals(tasktype)){
            DateTimeEdit starttime = this.getControl("starttime");
            starttime.setCaption(new LocaleString(ResManager.loadKDString("计算时间", "MfgAllocReportEditPlugin_0",
                    "macc-cad-formplugin")));
            ComboEdit allocresult = this.getControl("allocresult");
            allocresult.setCaption(new LocaleString(ResManager.loadKDString("处理结果", "MfgAllocReportEditPlugin_1",
                    "macc-cad-formplugin")));
        }
    }

    private void setSuccessAndFailCount(){
        // pageparam holds a JSON object whose four count keys fill the labels. The value must be
        // non-null for toString, and getString needs every key present.
        String param = this.getModel().getValue("pageparam").toString();
        if(StringUtils.isNotBlank(param)){
            JSONObject json = JSONObject.fromObject(param);
            Label failCenterCountLabel = this.getControl("failcentercount");
            Label checkUnPassCountLabel = this.getControl("checkunpasscount");
            Label successCenterCountLabel = this.getControl("successcentercount");
            Label successCostObjCountLabel = this.getControl("successcostobjcount");
            failCenterCountLabel.setText(json.getString("failCenterCount"));
            checkUnPassCountLabel.setText(json.getString("checkUnPassCount"));
            successCenterCountLabel.setText(json.getString("successCenterCount"));
            successCostObjCountLabel.setText(json.getString("successCostObjCount"));
        }
    }
    /**
     * 更改生产组织显示状态
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        // manuorg is shown only when the accounting org has multi-factory enabled; a missing org
        // hides it.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
        }
    }
}
