/*
 * Builds the read-only report view for a roll-up calculation task record, which comes in four
 * kinds: roll-up legality check, update legality check, update, and plain roll-up. afterLoadData
 * picks the kind from the taskname text, hides the fields that do not apply to it, fills the count
 * and elapsed-time labels, and appends grid rows from check results or execution logs.
 * afterBindData then colours the status cells of those rows. hyperLinkClick uses each row's
 * sourcebill and taskid to open the linked detail or report. The updateapply toolbar button runs
 * itemClick, then showFormByPeriod, then updateApply, directly or after closedCallBack returns an
 * effective period, to save and open a new update application bill.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.id.ID;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.price.PriceCommon;

import net.sf.json.JSONObject;

/**
 * Also registers itself as the hyperlink listener of the entryentity grid, so hyperLinkClick
 * receives clicks on that grid's link cells.
 */
public class TaskEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
	/**
	 * Used only by the operation-log writes at the end of afterLoadData.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	/**
	 * Localized labels compared against the stored taskname text. They decide which branch
	 * afterLoadData and hyperLinkClick take, so a task name only matches when it uses the same
	 * wording.
	 */
	private final String TASK_NAME = ResManager.loadKDString("卷算合法性检查", "TaskEditPlugin_32", "macc-cad-formplugin");
	private final String CHECK = ResManager.loadKDString("合法性检查", "TaskEditPlugin_33", "macc-cad-formplugin");
	private final String UPDATENAME = ResManager.loadKDString("更新", "TaskEditPlugin_39", "macc-cad-formplugin");
	private final String UPDATECHECKNAME = ResManager.loadKDString("更新合法性检查", "TaskEditPlugin_38", "macc-cad-formplugin");
	private final String CHECKREPORT = ResManager.loadKDString("合法性检查报告", "TaskEditPlugin_43", "macc-cad-formplugin");
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Object id = getModel().getDataEntity().getPkValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String taskName = (String)getModel().getValue("taskname");
        // The contains test runs first, then the update-check prefix, then the update prefix. A
        // name that matches more than one test takes the earliest branch, and any other name falls
        // to the plain roll-up branch.
        if(taskName != null && taskName.contains(TASK_NAME)){
        	getView().setVisible(false, new String[]{"flexpanelap1","updatebillno", "srccosttype", "attachtargetcosttype","isspecifymaterial","isupdatecurlevel","isquickupdate","updateapply"});
        	String scopeType = (String) getModel().getValue("scopetype");
        	// Scope type "0" hides the flexpanelap5 panel. Any other value, including null, keeps
        	// it visible.
        	if("0".equals(scopeType)) {
        		getView().setVisible(false, new String[]{"flexpanelap5"});
        	}
        	// Check results are linked to this record through calctaskrecord and sorted by
        	// createtime, so rows appear in the order the checks were created.
        	QFilter filter = new QFilter("calctaskrecord", "=", id);
        	Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_calccheckresult", "id,checkitem,checkresult,cnsmtime,checkresultdesc,entryentity.suggest",
                    new QFilter[]{filter}, "createtime asc");
        	for (Entry<Object, DynamicObject> taskLog : taskLogMap.entrySet()) {
        		DynamicObject val = taskLog.getValue();
        		if (val == null) {
	                continue;
	            }
        		// Maps the check result code into the grid's status codes: 0 becomes 4, 1 becomes
        		// 5 and 2 becomes 6. Any other value is kept as it is. afterBindData then colours
        		// 4 green, 5 orange and 6 red.
        		String status = val.getString("checkresult");
	        	if ("0".equals(status)) {
	                status = "4";
	            } else if ("1".equals(status)) {
	                status = "5";
	            } else if ("2".equals(status)) {
	                status = "6";
	            }
	        	// Results without a check item are skipped, because both taskdesc and taskid come
	        	// from the check item.
	        	if(val.get("checkitem") == null) {
	        		continue;
	        	}
	        	// Checked before addNew, so the grid never holds more than 1000 rows. Reaching the
	        	// cap ends afterLoadData entirely.
	        	if (entryEntity.size() >= 1000) {
	                return;
	            }
	        	DynamicObject row = entryEntity.addNew();
	        	row.set("taskdesc", val.get("checkitem"));
	            row.set("taskstatus", status);
	            row.set("tasktime", val.getLong("cnsmtime"));
	            row.set("errlog", val.getString("checkresultdesc"));
	            // sourcebill "2" marks a check-result row. For these rows hyperLinkClick opens the
	            // check result detail, using taskid as the check item id.
	            row.set("sourcebill","2");
	            row.set("taskid", val.getLong("checkitem.id"));
	            DynamicObjectCollection entrySuggestions = val.getDynamicObjectCollection("entryentity");
	            // Only the first suggestion entry is shown as the tip. A result with no
	            // suggestions leaves tip unset.
	            if(!CadEmptyUtils.isEmpty(entrySuggestions)) {
	            	row.set("tip", ((DynamicObject)entrySuggestions.get(0)).getString("suggest"));
	            }
        	}
        	Map<String,Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("卷算方案信息", "TaskEditPlugin_44", "macc-cad-formplugin")));
            getView().updateControlMetadata("conentpanel", props);
        }else if(taskName != null && taskName.startsWith(UPDATECHECKNAME)) {
        	getView().setVisible(false, new String[]{"flexpanelap1","calcdate","matgroupstd", "ruleplan","bomrule","routerule",
        			"iscalccurlevel","issaverecord","recordname","isautoreplacerecord","scopetype","isconfigcalc","updateapply"});
        	// With isupdatecurlevel false the whole flexpanelap5 panel is hidden. With it true
        	// only the matcalcprop and matstatus columns are hidden.
        	Boolean isUpdateCurLevel = (Boolean) getModel().getValue("isupdatecurlevel");
        	if(!isUpdateCurLevel) {
        		getView().setVisible(false, new String[]{"flexpanelap5"});
        	}else {
        		getView().setVisible(false, new String[]{"matcalcprop","matstatus"});
        	}
        	BasedataEdit costType=(BasedataEdit)this.getControl("costtype");
        	costType.setCaption(new LocaleString(ResManager.loadKDString("源成本类型", "TaskEditPlugin_45", "macc-cad-formplugin")));
        	//查询子任务集合
        	QFilter filter = new QFilter("calctaskrecord", "=", id);
        	Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_calccheckresult", "id,checkitem,checkresult,cnsmtime,checkresultdesc,entryentity.suggest",
                    new QFilter[]{filter}, "createtime asc");
        	for (Entry<Object, DynamicObject> taskLog : taskLogMap.entrySet()) {
        		DynamicObject val = taskLog.getValue();
        		if (val == null) {
	                continue;
	            }
        		String status = val.getString("checkresult");
	        	if ("0".equals(status)) {
	                status = "4";
	            } else if ("1".equals(status)) {
	                status = "5";
	            } else if ("2".equals(status)) {
	                status = "6";
	            }
	        	if(val.get("checkitem") == null) {
	        		continue;
	        	}
	        	if (entryEntity.size() >= 1000) {
	                return;
	            }
	        	DynamicObject row = entryEntity.addNew();
	        	row.set("taskdesc", val.get("checkitem"));
	            row.set("taskstatus", status);
	            row.set("tasktime", val.getLong("cnsmtime"));
	            row.set("errlog", val.getString("checkresultdesc"));
	            row.set("sourcebill","2");
	            row.set("taskid", val.getLong("checkitem.id"));
	            DynamicObjectCollection entrySuggestions = val.getDynamicObjectCollection("entryentity");
	            if(!CadEmptyUtils.isEmpty(entrySuggestions)) {
	            	// Unlike the roll-up check branch, rows that have suggestions get a fixed link
	            	// text in errlog, so the row shows a clickable error link instead of the raw
	            	// result description.
	            	row.set("errlog", ResManager.loadKDString("查看详情", "TaskEditPlugin_46", "macc-cad-formplugin"));
	            	row.set("tip", ((DynamicObject)entrySuggestions.get(0)).getString("suggest"));
	            }
        	}
        	Map<String,Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("更新失败物料", "TaskEditPlugin_54", "macc-cad-formplugin")));
            getView().updateControlMetadata("advconap1", props);
        } else if(taskName != null && taskName.startsWith(UPDATENAME)){
        	getView().setVisible(false, new String[]{"flexpanelap2","calcdate","matgroupstd", "matgroupstd", "ruleplan","bomrule","routerule",
        			"iscalccurlevel","issaverecord","recordname","isautoreplacerecord","scopetype","isconfigcalc","updateapply"});
        	Boolean isUpdateCurLevel = (Boolean) getModel().getValue("isupdatecurlevel");
        	if(!isUpdateCurLevel) {
        		getView().setVisible(false, new String[]{"flexpanelap5"});
        	}else {
        		getView().setVisible(false, new String[]{"matcalcprop","matstatus"});
        	}
        	BasedataEdit costType=(BasedataEdit)this.getControl("costtype");
        	costType.setCaption(new LocaleString(ResManager.loadKDString("目标成本类型", "TaskEditPlugin_47", "macc-cad-formplugin")));
        	//成功数量和失败数量显示
        	Object nextPagePara = getModel().getValue("nextpagepara");
        	String sucCount = "0";
        	if (nextPagePara == null || CadEmptyUtils.isEmpty(String.valueOf(nextPagePara))) {
            }else {
            	JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
            	sucCount = jsonObject.getString("successCount");
            }
            
        	// In current-level mode the failure count is the number of rows in matentryentity. For
        	// example, 3 material rows give "3".
        	if(isUpdateCurLevel) {
        		String failCount = String.valueOf(getModel().getEntryEntity("matentryentity").size());
        		if(CadEmptyUtils.isEmpty(sucCount) || CadEmptyUtils.isEmpty(failCount)) {
        			Label matLabelap1;
        			Label labelap;
        			// When only one of the two counts is non-empty by CadEmptyUtils, only that
        			// side is shown. A failure count shows the failure labels, blanks the
        			// check-failure labels, shows flexpanelap2 and hides flexpanelap21. Otherwise
        			// only the success labels are filled.
        			if(!CadEmptyUtils.isEmpty(failCount)){
        				labelap = this.getControl("labelap");
            			labelap.setText(ResManager.loadKDString("更新失败","TaskEditPlugin_55", "macc-cad-formplugin"));
                		matLabelap1 = this.getControl("labelap1");
            			matLabelap1.setText(ResManager.loadKDString("个物料", "TaskEditPlugin_41", "macc-cad-formplugin"));
            			
                		Label labcheckfail = this.getControl("labcheckfail");
            			Label labcheckRemaind = this.getControl("labcheckremaind");
            			Label labelap2 = this.getControl("labelap2");
            			Label labelap21 = this.getControl("labelap21");
            			labcheckfail.setText("");
            			labcheckRemaind.setText("");
            			labelap2.setText("");
            			labelap21.setText("");
            			Label failCountLabel = this.getControl("labfailcount");
            			failCountLabel.setText(failCount);
            			getView().setVisible(true,"flexpanelap2");
            			getView().setVisible(false,"flexpanelap21");
        			}else {
        				Label label = this.getControl("labelap3");
            			label.setText(ResManager.loadKDString("更新成功", "TaskEditPlugin_40", "macc-cad-formplugin"));
        				Label matLabel = this.getControl("labelap11");
            			matLabel.setText(ResManager.loadKDString("个物料", "TaskEditPlugin_41", "macc-cad-formplugin"));
            			Label successCount = this.getControl("labsuccesscount");
            			successCount.setText(sucCount);
        			}
        		}else {
        			Label label = this.getControl("labelap3");
        			label.setText(ResManager.loadKDString("更新成功", "TaskEditPlugin_40", "macc-cad-formplugin"));
            		Label matLabel = this.getControl("labelap11");
        			matLabel.setText(ResManager.loadKDString("个物料", "TaskEditPlugin_41", "macc-cad-formplugin"));
        			Label labelap = this.getControl("labelap");
        			labelap.setText(ResManager.loadKDString("更新失败","TaskEditPlugin_55", "macc-cad-formplugin"));
	        		Label matLabelap1 = this.getControl("labelap1");
	    			matLabelap1.setText(ResManager.loadKDString("个物料", "TaskEditPlugin_41", "macc-cad-formplugin"));
        			
            		Label labcheckfail = this.getControl("labcheckfail");
            		Label labcheckRemaind = this.getControl("labcheckremaind");
            		Label labelap2 = this.getControl("labelap2");
            		Label labelap21 = this.getControl("labelap21");
            		labcheckfail.setText("");
            		labcheckRemaind.setText("");
            		labelap2.setText("");
            		labelap21.setText("");
            		Label successCount = this.getControl("labsuccesscount");
        			successCount.setText(sucCount);
            		Label failCountLabel = this.getControl("labfailcount");
        			failCountLabel.setText(failCount);
        			getView().setVisible(true,"flexpanelap2");
        		}
        	}else {
        		Label label = this.getControl("labelap3");
    			label.setText(ResManager.loadKDString("更新成功", "TaskEditPlugin_40", "macc-cad-formplugin"));
				Label matLabel = this.getControl("labelap11");
    			matLabel.setText(ResManager.loadKDString("个物料", "TaskEditPlugin_41", "macc-cad-formplugin"));
    			Label successCount = this.getControl("labsuccesscount");
    			successCount.setText(sucCount);
        	}
        	
        	Label timeLabel = this.getControl("labelap31");
        	timeLabel.setText(ResManager.loadKDString("本次更新共耗时", "TaskEditPlugin_42", "macc-cad-formplugin"));
        	// time holds the elapsed seconds, which TimeUtils.formatSecondToTime turns into
        	// display text.
        	Integer time = (Integer) getModel().getValue("time");
    		Label labUseTime = this.getControl("labusetime");
    		labUseTime.setText(TimeUtils.formatSecondToTime(time));
        	//查询子任务集合
        	QFilter filter = new QFilter("task", "=", id);
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_taskexecutelog", "id,status,time,errlog,content",
                    new QFilter[]{filter}, "timestamp asc");
            for (Entry<Object, DynamicObject> taskLog : taskLogMap.entrySet()) {
                DynamicObject val = taskLog.getValue();
                if (val == null) {
                    continue;
                }
                String errlog = val.getString("errlog");
                if (entryEntity.size() >= 1000) {
                    return;
                }
                DynamicObject row = entryEntity.addNew();
                // The whole log object is stored in taskdesc, so the grid shows its display value,
                // not a single text field.
                row.set("taskdesc", val);
                row.set("taskstatus", val.getString("status"));
                row.set("tasktime", val.getLong("time"));
                // errlog is set, and so becomes a link, only when it begins with the check-report
                // label. Other rows put the error text, or the log content when errlog is empty,
                // into tip.
                if(errlog.startsWith(CHECKREPORT)) {
                	row.set("errlog", errlog);
                }else {
                	if(CadEmptyUtils.isEmpty(errlog)) {
                		row.set("tip", val.getString("content"));
                	}else {
                    	row.set("tip", errlog);
                	}
                }
                // sourcebill "1" with taskid set to the log row id. A link click on an
                // update-named task goes through the checktaskid branch of hyperLinkClick, not
                // through taskid.
                row.set("sourcebill","1");
                row.set("taskid", val.getLong("id"));
            }
            Map<String,Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("更新失败物料", "TaskEditPlugin_54", "macc-cad-formplugin")));
            getView().updateControlMetadata("advconap1", props);
        }else{
            getView().setVisible(false, new String[]{"updatebillno", "srccosttype", "attachtargetcosttype","isspecifymaterial","isupdatecurlevel","isquickupdate"});
            String scopeType = (String) getModel().getValue("scopetype");
        	if("0".equals(scopeType)) {
        		getView().setVisible(false, new String[]{"flexpanelap5"});
        	}
            // When the form is opened from the app with id "aca", the update application button is
            // hidden.
            if("aca".equals(getView().getFormShowParameter().getAppId())){
            	getView().setVisible(false,"updateapply");
            }
            //成功条数
            Object nextPagePara = getModel().getValue("nextpagepara");
            
            if (nextPagePara == null || CadEmptyUtils.isEmpty(String.valueOf(nextPagePara))) {
            	
            }else {
            	// failMatCount, failCheckCount and successCount are read with getString, which in
            	// json-lib throws when a key is absent. remaindCheckCount is optional and is only
            	// read after containsKey confirms it.
            	JSONObject jsonObject = JSONObject.fromObject(nextPagePara); 
            	Label labelFail = this.getControl("labfailcount");
            	labelFail.setText(jsonObject.getString("failMatCount"));
            	Label labCheckFail = this.getControl("labcheckfail");
            	labCheckFail.setText(jsonObject.getString("failCheckCount"));
            	Label labCheckRemaind = this.getControl("labcheckremaind");
            	String remaindCheckCount = "";
            	if(jsonObject.containsKey("remaindCheckCount")) {
            		remaindCheckCount = jsonObject.getString("remaindCheckCount");
            		labCheckRemaind.setText(remaindCheckCount);
            	}
            	Label successCount = this.getControl("labsuccesscount");
            	successCount.setText(jsonObject.getString("successCount"));
            	// When all three failure or remaining counts are empty, the failure panel
            	// flexpanelap2 is hidden and only the success side stays visible.
            	if(CadEmptyUtils.isEmpty(jsonObject.getString("failMatCount")) &&
            			CadEmptyUtils.isEmpty(jsonObject.getString("failCheckCount")) && CadEmptyUtils.isEmpty(remaindCheckCount)) {
            		getView().setVisible(false,"flexpanelap2");
            	}
            }
            //耗时：
    		Integer time = (Integer) getModel().getValue("time");
    		Label labUseTime = this.getControl("labusetime");
    		labUseTime.setText(TimeUtils.formatSecondToTime(time));
            //查询子任务集合
            QFilter filter = new QFilter("task", "=", id);
            Map<Object, DynamicObject> taskLogMap = BusinessDataServiceHelper.loadFromCache("cad_taskexecutelog", "id,status,time,errlog,content",
                    new QFilter[]{filter}, "timestamp asc");
            for (Entry<Object, DynamicObject> taskLog : taskLogMap.entrySet()) {
                DynamicObject val = taskLog.getValue();
                if (val == null) {
                    continue;
                }
                String errlog = val.getString("errlog");
                if (entryEntity.size() >= 1000) {
                    return;
                }
                DynamicObject row = entryEntity.addNew();
                row.set("taskdesc", val);
                row.set("taskstatus", val.getString("status"));
                row.set("tasktime", val.getLong("time"));
                row.set("sourcebill","1");
                // Here taskid is the current record's id, not the log id. hyperLinkClick later
                // uses it to look up this record's start time.
                row.set("taskid", id);
                // This branch uses contains where the update branch uses startsWith, so any errlog
                // that mentions the check-report label anywhere becomes a link.
                if(errlog.contains(CHECKREPORT)) {
                	row.set("errlog", errlog);
                }else {
                	if(CadEmptyUtils.isEmpty(errlog)) {
                		row.set("tip", val.getString("content"));
                	}else {
                    	row.set("tip", errlog);
                	}
                }
            }
            Map<String,Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("卷算方案信息", "TaskEditPlugin_44", "macc-cad-formplugin")));
            getView().updateControlMetadata("conentpanel", props);
        }
        // Writes a query operation log with either the update-report or the roll-up-report label.
        // Both update kinds count as the update report.
        if((taskName != null && taskName.startsWith(UPDATENAME)) || 
        		(taskName != null && taskName.startsWith(UPDATECHECKNAME))) {
        	String opType = ResManager.loadKDString("查询", "TaskEditPlugin_5", "macc-cad-formplugin");
            String checkType = ResManager.loadKDString("更新报告", "TaskEditPlugin_48", "macc-cad-formplugin");
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_calctaskrecord", getView().getFormShowParameter().getAppId());
        }else {
        	String opType = ResManager.loadKDString("查询", "TaskEditPlugin_5", "macc-cad-formplugin");
            String checkType = ResManager.loadKDString("卷算报告", "TaskEditPlugin_6", "macc-cad-formplugin");
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_calctaskrecord", getView().getFormShowParameter().getAppId());
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单元格颜色
        AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
        // The list is raw, and the initial capacity of 16 is only a sizing hint. Every row gets an
        // entry, whatever its status.
        ArrayList csList = new ArrayList(16);
        DynamicObjectCollection dys = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = (DynamicObject) dys.get(i);
            String dtstatus = obj.getString("taskstatus");
            CellStyle cs = new CellStyle();
            if ("2".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");// 红色
            }
            if ("3".equals(dtstatus) || "4".equals(dtstatus)) {
            	cs.setForeColor("#1BA854");// 绿色
			}
            if ("5".equals(dtstatus)) {
                cs.setForeColor("#FF991C");// 木橙色
            }
            cs.setFieldKey("taskstatus");
            cs.setRow(i);
            csList.add(cs);
        }
        grid.setCellStyle(csList);
    }
    
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String itemKey = evt.getItemKey();
    	switch (itemKey) {
    		case "updateapply":
	        	// 权限控制
	    		if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_costupdatenew", "47156aff000000ac")) {
	    			getView().showTipNotification(ResManager.loadKDString("无“更新申请单”的“新增”权限，请联系管理员。", "TaskEditPlugin_56", "macc-cad-formplugin"));
	    			return;
	    		}
	    		// 加锁
	    		Object pkValue = getModel().getDataEntity().getPkValue();
				// The lock key includes this record's primary key, so two users on different
				// records do not block each other, but two clicks on the same record do.
				DLock lock = DLock.create("updateapply@" + pkValue, ResManager.loadKDString("更新申请互斥锁", "TaskEditPlugin_57", "macc-cad-formplugin"));
				// tryLock does not wait. If another holder has the lock, the user gets an error
				// and the click ends.
				boolean isLocked = lock.tryLock();
				if (!isLocked) {
					getView().showErrorNotification(ResManager.loadKDString("当前单据正在生成更新申请单，请稍后执行。", "TaskEditPlugin_58", "macc-cad-formplugin"));
					return;
				}
				// The lock only covers this call. When showFormByPeriod opens the modal period
				// window, the bill is created later in closedCallBack, after this finally block
				// has released the lock.
				try {
					showFormByPeriod(itemKey);
				} finally {
	    			if (lock != null) {
	    				lock.close();
	    			}
				}
                break;
    	}
    }
    
    /**
     * Builds a new cad_costupdatenew bill in draft status ("A") with update status "N". It takes
     * the source and accounting cost types, an effective period (0 when period control is off),
     * and one entry per successful material row. It saves the bill through the save operation and
     * opens it in a new main tab.
     */
    private void updateApply(Long costType, Long targetCostType, Set<DynamicObject> matDyos, Long period) {
    	// 创建更新申请单
		DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
		// The id is generated before saving, so the same id can be used to open the saved bill
		// afterwards.
		long id = ID.genLongId();
		updateBill.set("id", id);
		updateBill.set("srccosttype_id", costType);
		updateBill.set("targetcosttype_id", targetCostType);
		updateBill.set("period_id", period); 
		updateBill.set("isspecifymaterial", Boolean.TRUE);
		updateBill.set("iscalccurlevel", Boolean.TRUE);
		updateBill.set("matgrpstd_id", 730148448254487552L);			//物料分组维度
		updateBill.set("billstatus", "A");  //A：暂存		
		updateBill.set("updatestatus","N");  //更新状态
		
		// Loads the referenced base data for the *_id values just set, so the save works with
		// populated reference objects.
		BusinessDataServiceHelper.loadRefence(new DynamicObject[] {updateBill}, updateBill.getDynamicObjectType());
		DynamicObjectCollection entryEntity = updateBill.getDynamicObjectCollection("entryentity");
		
		// Entries follow the HashSet's iteration order, which can differ from the order of rows in
		// the grid.
		for(DynamicObject matDyo:matDyos) {
			DynamicObject entry = entryEntity.addNew();
			entry.set("material", matDyo.get("material"));
			entry.set("auxprop", matDyo.get("auxpty"));
			entry.set("configuredcode", matDyo.get("configuredcode"));
			entry.set("configuredcode", matDyo.get("configuredcode"));
			entry.set("tracknumber", matDyo.get("tracknumber"));
			// A lot value equal to the literal text "null" is replaced by a single space. Any
			// other value is copied as it is.
			entry.set("lot", "null".equals(matDyo.getString("lot"))?" ":matDyo.getString("lot")); 
			entry.set("project", matDyo.get("project"));
		}
		
		updateBill.set("creator", RequestContext.get().getCurrUserId());
		updateBill.set("createtime", new Date());
		
		// 保存更新申请单
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[] {updateBill}, OperateOption.create());
		// On failure an error is shown and no bill is opened.
		if (!operateResult.isSuccess()) {
			String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            // When the message contains a full-width exclamation mark, only the text after the
            // first one is shown. For example, "A！B" shows "B".
            if(errorInfo.contains("！")) {
            	getView().showErrorNotification(errorInfo.substring(errorInfo.indexOf("！")+1));
            }else {
            	getView().showErrorNotification(errorInfo);
            }
			return;
		}
		
		// 打开更新申请单
		BillShowParameter formShowParameter = new BillShowParameter();                
        formShowParameter.setFormId("cad_costupdatenew");
        formShowParameter.setPkId(id);			 		                
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);	   	
        getView().showForm(formShowParameter);   	
    }
    
    /**
     * Checks the preconditions before creating an update application. The record must be
     * current-level only, have a cost type, and have at least one material row with status "1".
     * The cost type must also map to an accounting cost type. Then either creates the bill
     * directly or asks for an effective period first.
     */
    private void showFormByPeriod(String operateKey) {
    	Boolean isCalcCurlevel = (Boolean) getModel().getValue("iscalccurlevel");
    	if (!isCalcCurlevel) {
    		getView().showTipNotification(ResManager.loadKDString("只允许操作“仅计算本层”的单据。", "TaskEditPlugin_59", "macc-cad-formplugin"));
			return;
    	}
    	DynamicObject costTypeObj = (DynamicObject) getModel().getValue("costtype");
    	// A missing cost type becomes 0L, so the empty check that follows catches both null and an
    	// unset id.
    	Long costType = costTypeObj == null ? 0L : costTypeObj.getLong("id");
    	if (CadEmptyUtils.isEmpty(costType)) {
    		getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，成本类型为空。", "TaskEditPlugin_60", "macc-cad-formplugin"));
			return;
    	}
    	
    	// 勾选了物料状态=成功的物料
    	DynamicObjectCollection matEntryEntitys = getModel().getEntryEntity("matentryentity");
    	Set<DynamicObject> successDyos = new HashSet<>(10);
    	for (DynamicObject matEntryEntity : matEntryEntitys) {
    		String status = matEntryEntity.getString("matstatus");
    		if ("1".equals(status)) {
    			successDyos.add(matEntryEntity);
    		}
    	}
    	if (CadEmptyUtils.isEmpty(successDyos)) {
    		getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，卷算报告中不存在计算状态=成功的物料。", "TaskEditPlugin_61", "macc-cad-formplugin"));
			return;
    	}
    	
    	// Only the first accounting cost type returned for this cost type is used. No result
    	// leaves 0, which the next check rejects.
    	Long hsCostType = 0L;
    	List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costType);
    	if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
    		hsCostType = hsCostTypes.get(0);
    	}
    	if (CadEmptyUtils.isEmpty(hsCostType)) {
    		getView().showTipNotification(ResManager.loadKDString("生成更新申请单失败，未找到成本类型对应的核算成本类型。", "TaskEditPlugin_62", "macc-cad-formplugin"));
			return;
    	}
    	
    	// The helper's answer is a string. Only the exact text "false" skips period control. Any
    	// other value, including null, opens the period window.
    	String status = CostUpdateHelper.getIsUpdateByPeriod(hsCostType);
    	// 不管控生效期间，直接生成更新申请单
    	if (Boolean.FALSE.toString().equals(status)) {
    		updateApply(costType, hsCostType, successDyos, 0L);
    		return;
    	}
    	
    	// 管控生效期间，打开窗口
		FormShowParameter formShowParameter = new FormShowParameter();	
		formShowParameter.setFormId("cad_batmodifyperiod");					
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);	//打开类型 
		formShowParameter.setCustomParam("operatekey", operateKey);
		formShowParameter.setCustomParam("targgetCostType", hsCostType);
		formShowParameter.setCaption(ResManager.loadKDString("成本生效期间", "TaskEditPlugin_63", "macc-cad-formplugin"));   
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "updateApply_period"));		
		getView().showForm(formShowParameter);  
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    	super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "updateApply_period": // 接收弹出页面的返回值
				Map<String, Object> returns = (Map<String, Object>) closedCallBackEvent.getReturnData();
				// Empty return data, for example when the window was cancelled, ends the flow
				// without creating a bill.
				if (CadEmptyUtils.isEmpty(returns)) {
					return;
				}
				// 勾选了物料状态=成功的物料
		    	Long costType = ((DynamicObject) getModel().getValue("costtype")).getLong("id");
		    	List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costType);
		    	DynamicObjectCollection matEntryEntitys = getModel().getEntryEntity("matentryentity");
		    	Set<DynamicObject> successDyos = new HashSet<>(10);
		    	for (DynamicObject matEntryEntity : matEntryEntitys) {
		    		String status = matEntryEntity.getString("matstatus");
		    		if ("1".equals(status)) {
		    			successDyos.add(matEntryEntity);
		    		}
		    	}
		    	// 更新申请单
				Long periodId = (Long) returns.get("periodid");
				updateApply(costType, hsCostTypes.get(0), successDyos, periodId);
			// The case has no break of its own, so control falls into default, which only breaks.
			default:
				break;
		}
	}
    
    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭窗口时，保存一次单据
		getView().invokeOperation("save");
	}

	/**
	 * Handles link clicks on entryentity rows. Check-result rows (sourcebill "2") open the result
	 * detail. For update tasks, any other row opens the linked legality check report by
	 * checktaskid. Otherwise a row with errlog text opens a check report found by start time.
	 */
	public void hyperLinkClick(HyperLinkClickEvent arg) {
        int rowIndex = arg.getRowIndex();
        Long id = (Long) getModel().getDataEntity().getPkValue();
        String taskName = (String)getModel().getValue("taskname");
        String sourceBill = (String) getModel().getValue("sourcebill", rowIndex);
        //错误原因点击
        if("2".equals(sourceBill)){
            //合法性检查结果
        	Long checkItemId = (Long) getModel().getValue("taskid", rowIndex);
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("cad_calccheckresult");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("taskId", id);
            formShowParameter.setCustomParam("checkItem", checkItemId);
            // The caption fills the localized pattern's %s placeholder with the task name.
            formShowParameter.setCaption(String.format(ResManager.loadKDString("%s结果明细", "TaskEditPlugin_49", "macc-cad-formplugin"), getModel().getValue("taskname")));
            getView().showForm(formShowParameter);
        }else if(taskName != null && taskName.startsWith(UPDATENAME)) {
        	Long checkTaskId = (Long)getModel().getValue("checktaskid");
        	QFilter filter = new QFilter("id", "=", checkTaskId);
        	DynamicObject checkRpt = QueryServiceHelper.queryOne("cad_calctaskrecord", "id",
                    new QFilter[]{filter});
        	if(checkRpt == null) {
        		return;
        	}
        	BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(checkRpt.getLong("id"));
            getView().getFormShowParameter().getCaption();
            formShowParameter.setCaption(ResManager.loadKDString("更新合法性检查报告", "TaskEditPlugin_50", "macc-cad-formplugin"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(formShowParameter);
            
        }else{
            // Only rows whose errlog was set, meaning the check-report link rows, go any further.
            String error = (String) getModel().getValue("errlog", rowIndex);
            if(CadEmptyUtils.isEmpty(error)){
            	return;
            }
            //查看合法性检查报告
            Long taskId = (Long) getModel().getValue("taskid", rowIndex);
            QFilter filter = new QFilter("id", "=", taskId);
            DynamicObject record = QueryServiceHelper.queryOne("cad_calctaskrecord", "starttime",
                    new QFilter[]{filter});
            if(record == null){
            	return;
            }
            // The window covers the second of the start time. For example, 10:15:30.412 gives the
            // range from 10:15:30.000 up to and including 10:15:30.999. The record itself is
            // excluded by id. If several records match, queryOne returns just one of them.
            filter = new QFilter("starttime", ">=", getMinMSDate(record.getDate("starttime")));
            filter.and(new QFilter("starttime", "<=", getMaxMSDate(record.getDate("starttime"))));
            filter.and(new QFilter("id", "!=", taskId));
            DynamicObject checkRpt = QueryServiceHelper.queryOne("cad_calctaskrecord", "id",
                    new QFilter[]{filter});
            if(checkRpt == null) {
            	return;
            }
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("cad_calctaskrecord");
            formShowParameter.setPkId(checkRpt.getLong("id"));
            String caption = getView().getFormShowParameter().getCaption();
            // The new tab gets one check-report caption when the current view's caption equals the
            // roll-up report label, and another caption otherwise.
            if(ResManager.loadKDString("卷算报告", "TaskEditPlugin_6", "macc-cad-formplugin").equals(caption)){
                formShowParameter.setCaption(ResManager.loadKDString("卷算合法性检查报告", "TaskEditPlugin_52", "macc-cad-formplugin"));
            }else{
                formShowParameter.setCaption(ResManager.loadKDString("跟踪号成本自动卷算合法性检查报告", "TaskEditPlugin_53", "macc-cad-formplugin"));
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(formShowParameter);
        }
    }
    

    
    /**
     * Rebuilds the updateentryentity grid from a serialized set of key-column ids. The set comes
     * from this record's failkeycolid_tag, or for update tasks from the record whose checktaskid
     * matches.
     */
    private void setUpdateEntryEntity(String taskName){
    	String failKeycolId = (String) getModel().getValue("failkeycolid_tag");
    	//更新卷算转更新，需要去卷算的合法性检查任务中进行查询
    	if(taskName != null && taskName.startsWith(UPDATENAME)) {
    		// For update tasks the failed key columns come from the check record with the same
    		// checktaskid. If no such record exists, the method returns and leaves the grid as it
    		// was.
    		Long checkTaskId = (Long)getModel().getValue("checktaskid");
        	QFilter filter = new QFilter("checktaskid", "=", checkTaskId);
        	DynamicObject checkRpt = QueryServiceHelper.queryOne("cad_calctaskrecord", "failkeycolid_tag",
                    new QFilter[]{filter});
        	if(checkRpt == null) {
        		return;
        	}
        	failKeycolId = checkRpt.getString("failkeycolid_tag");
        }
    	// An empty id list returns before the grid is cleared, so any existing rows stay.
    	if(CadEmptyUtils.isEmpty(failKeycolId)) {
    		return;
    	}
    	// The JSON text is turned back into a Set, which becomes an "in" filter on cad_keycol ids.
    	Set<Long> keycolIds = (Set<Long>) SerializationUtils.fromJsonString(failKeycolId, Set.class);
    	QFilter kcFilter = new QFilter("id", "in", keycolIds);
    	DynamicObject[] keyColObjs = BusinessDataServiceHelper.load("cad_keycol", "material,matvers,auxproperty,project,"
        		+ "tracknumber,configuredcode,lot", new QFilter[]{kcFilter});
    	DynamicObjectCollection updateEntryEntity = getModel().getEntryEntity("updateentryentity");
    	// Clearing first means each call replaces the grid's rows instead of adding to them.
    	// updateView then refreshes the control.
    	updateEntryEntity.clear();
    	for(DynamicObject keyColObj : keyColObjs){
    		DynamicObject row = updateEntryEntity.addNew();
    		row.set("entrymaterial", keyColObj.get("material"));
    		row.set("entryauxpty", keyColObj.get("auxproperty"));
    		row.set("entryconfigcode", keyColObj.get("configuredcode"));
    		row.set("entrytracknumber", keyColObj.get("tracknumber"));
    		row.set("entryproject", keyColObj.get("project"));
            row.set("entrylot", keyColObj.get("lot"));
    	}
    	getView().updateView("updateentryentity");
    	
    }
    
    /**
     * Returns the last millisecond of the same second in the default time zone. The date, hour,
     * minute and second fields are set back to their own current values, so only the millisecond
     * changes. For example, 08:00:05.007 becomes 08:00:05.999.
     */
    private Date getMaxMSDate(Date curDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		int day = calendar.get(Calendar.DATE);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
	
	/**
	 * Counterpart of getMaxMSDate that sets the millisecond to 0. For example, 08:00:05.007
	 * becomes 08:00:05.000, which gives the lower bound of the one-second search window.
	 */
	private Date getMinMSDate(Date curDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		int day = calendar.get(Calendar.DATE);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

    
}
