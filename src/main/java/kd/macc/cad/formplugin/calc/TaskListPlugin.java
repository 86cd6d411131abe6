/*
 * Serves as the list page for calculation task records, and switches between two modes on the
 * custom parameter "source". When it equals "update", the list shows update tasks on cost types of
 * type "0". Otherwise it shows other tasks on cost types of type "1". That one check drives the
 * row filter, the cost-type combo items, the F7 filter and which columns are hidden, so the four
 * must stay in step. Deleting goes through a confirmation whose callback removes execution logs
 * and then task records. Toolbar items mark running tasks finished, or copy standard-cost rollup
 * records into validity-check reports.
 */
package kd.macc.cad.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The task-name fields used by setFilter are instance fields initialised with localized text when
 * the plugin is constructed, so the name filters match stored names in the current language.
 */
public class TaskListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(TaskListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        // A missing source, or any value other than "update", takes the non-update branch.
        if (source == null || !"update".equals(source.toString())) {

            // 排除更新、更新合法性检查
            e.getQFilters().add(new QFilter("taskname", QCP.not_in, new String[] { UPDATENAME, UPDATECHECKNAME }));
            e.getQFilters().add(new QFilter("costtype.type", QCP.equals, "1"));
        } else {
            // Update mode accepts the old and new names of both update and update-check tasks, so
            // records saved under either naming are listed.
            e.getQFilters().add(
                    new QFilter("taskname", QCP.in, new String[] { UPDATENAME, UPDATECHECKNAME, UPDATENAME_NEW, UPDATECHECKNAME_NEW }));
            e.getQFilters().add(new QFilter("costtype.type", QCP.equals, "0"));

            // 过滤目标成本类型ids.
            List<Long> targetCostTypeIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("targetcosttypeids");
            if (!CadEmptyUtils.isEmpty(targetCostTypeIds)) {
                e.getQFilters().add(new QFilter("costtype", QCP.in, targetCostTypeIds));
            }

            Long userId = (Long)this.getView().getFormShowParameter().getCustomParam("userid");
            if (!CadEmptyUtils.isEmpty(userId)) {
                e.getQFilters().add(new QFilter("executor", QCP.equals, userId));
            }
        }

        // 根据开始时间倒序
        e.setOrderBy("starttime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // In lookup mode the filter combos keep the platform defaults and are not rebuilt.
        if (listShowParameter.isLookUp()) {
            return;
        }
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        // This gives the same update/normal decision as setFilter, so the combo items match the
        // rows shown.
        boolean isUpdate = (source != null && "update".equals(source.toString())) ? true : false;
        // 获取过滤器控件集合
        List<FilterColumn> commonFilterColumns =
            args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Only cost-type sub-fields are handled. The break further down means only the first
            // such column has its items replaced.
            if (!fieldName.startsWith("costtype.")) {
                continue;
            }
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // The existing items are cleared before the new ones are set. If no cost types come
            // back, the column is left empty and a tip is shown instead.
            listcomitem.clear();
            List<ComboItem> costTypes = null;
            if (isUpdate) {
                costTypes = this.getCostTypeComboItemList("0");
            } else {
                costTypes = this.getCostTypeComboItemList("1");
            }
            if (costTypes != null && !costTypes.isEmpty()) {
                commonFilterColumn.setComboItems(costTypes);
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前用户没有可使用的成本类型。", "TaskListPlugin_2", "macc-cad-formplugin",
                        new Object[0]));
            }
            break;
        }
    }

    /**
     * Builds combo items from the cost types that ElementRelationHelper returns for the given type
     * code. The caption is the name and the value is the id as a string, so selections compare
     * against ids. A null or empty result yields an empty list, which filterContainerInit treats
     * as having no usable cost type.
     */
    protected List<ComboItem> getCostTypeComboItemList(String type) {
        List<ComboItem> acctItems = new ArrayList<>();
        DynamicObject[] costTypes = ElementRelationHelper.getCostTypesBy(type);
        if (costTypes != null && costTypes.length > 0) {
            List<DynamicObject> costTypeList = Arrays.asList(costTypes);
            for (DynamicObject costType : costTypeList) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(costType.getString("name")));
                item.setValue(costType.getString("id"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        return acctItems;
    }
    /**
     * 成本类型F7选择前过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        boolean isUpdate = (source != null && "update".equals(source.toString())) ? true : false;
        // The type code matches setFilter and getCostTypeComboItemList. The base-data control
        // filter is added only when CostTypeHelper returns one.
        if (fieldName.startsWith("costtype")) {
            List<QFilter> qFilters = e.getQfilters();
            if (isUpdate) {
                qFilters.add(new QFilter("type", QCP.equals, "0"));
            } else {
                qFilters.add(new QFilter("type", QCP.equals, "1"));
            }
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        // Only the "deletelog" operation is handled here. The actual deletion happens in
        // confirmCallBack once the user answers the dialog opened below.
        if ("deletelog".equals(source.getOperateKey())) {

            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (CadEmptyUtils.isEmpty(listSelectedData)) {
                return;
            }

            // The first placeholder takes the selected row count and the second a line break. With
            // 3 rows selected, the message names 3 records and breaks the line before the
            // question.
            String tip = String.format(ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复%2$s，确定要删除该记录吗？",
                    "TaskListPlugin_13", "macc-cad-formplugin", new Object[0]),
                listSelectedData.size(), "\n");

            // The callback id "deletelog" is what confirmCallBack matches on to start the
            // deletion.
            this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deletelog", this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("deletelog".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

                // The rows are read again at callback time, so the current selection is what gets
                // deleted.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // 分批删除执行日志和任务记录
                Lists.partition(selectedRows, 100).forEach(list -> {
                    Set<Object> taskIds = list.stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toSet());
                    DeleteServiceHelper.delete("cad_taskexecutelog", new QFilter[] { new QFilter("task", QCP.in, taskIds) });
                    DeleteServiceHelper.delete("cad_calctaskrecord", new QFilter[] { new QFilter("id", QCP.in, taskIds) });
                });

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "TaskListPlugin_5", "macc-cad-formplugin", new Object[0]));
                // Refreshing drops the deleted rows from the grid.
                this.getView().invokeOperation("refresh");

            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        String key = evt.getItemKey();
        switch (key) {
            // 标记为已完成
            case "tblfinish":

                BillList grid = (BillList)this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = grid.getSelectedRows();

                // With no selection the click does nothing and no message is shown.
                if (selectedRows == null || selectedRows.size() <= 0) {
                    return;
                }
                List<Long> taskIds = new ArrayList<>(10);

                for (ListSelectedRow selectedRow : selectedRows) {
                    String billStatus = selectedRow.getBillStatus();
                    // Only rows with status "1" are collected, which the tip below calls
                    // executing. Other rows are silently skipped unless none remain.
                    if (!"1".equals(billStatus)) {
                        continue;
                    }
                    taskIds.add((Long)selectedRow.getPrimaryKeyValue());
                }

                if (CadEmptyUtils.isEmpty(taskIds)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择“状态”为“执行中”的记录进行操作。",
                            "TaskListPlugin_6", "macc-cad-formplugin", new Object[0]));
                    return;
                }

                // The ids are Long primary keys joined with commas, so three tasks become
                // "11,12,13" inside the IN clause. Status 3 is written directly on the "cal"
                // route. This goes around the form model and touches only the status column.
                String taskIdStr = StringUtils.join(taskIds, ",");
                DB.execute(new DBRoute("cal"),
                    "update t_cad_calctaskrecord set fstatus = 3 where Fid in (" + taskIdStr + ")");

                break;
            case "updatedata":
                updateData();
                break;
        }
    }

    /**
     * TASK_NAME labels validity-check reports and TASK_STDCALC labels standard-cost rollup tasks.
     * updateData reads rollup tasks by TASK_STDCALC and writes their copies under TASK_NAME.
     * TASK_STDCALC_AUTO is not referenced in this class.
     */
    private final String TASK_NAME =
        ResManager.loadKDString("卷算合法性检查", "TaskListPlugin_15", "macc-cad-formplugin", new Object[0]);
    private final String TASK_STDCALC_AUTO = ResManager.loadKDString("自动卷算",
        "TaskListPlugin_19", "macc-cad-formplugin", new Object[0]);
    private final String TASK_STDCALC = ResManager.loadKDString("标准成本卷算任务", "TaskListPlugin_16",
        "macc-cad-formplugin", new Object[0]);
    private final String UPDATENAME =
        ResManager.loadKDString("更新", "TaskListPlugin_28", "macc-cad-formplugin", new Object[0]);
    private final String UPDATECHECKNAME = ResManager.loadKDString("更新合法性检查",
        "TaskListPlugin_27", "macc-cad-formplugin", new Object[0]);
    
    private final String UPDATENAME_NEW =
        ResManager.loadKDString("更新报告", "TaskListPlugin_29", "macc-cad-formplugin", new Object[0]);
    private final String UPDATECHECKNAME_NEW = ResManager.loadKDString("更新合法性检查报告",
        "TaskListPlugin_30", "macc-cad-formplugin", new Object[0]);
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The record is queried again by primary key, because the dialog caption depends on the
        // stored task name, not on what the grid shows.
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        DynamicObject record =
            QueryServiceHelper.queryOne("cad_calctaskrecord", "taskname", new QFilter[] {new QFilter("id", QCP.equals, pkId)});
        // If the record no longer exists, the caption is left unchanged.
        if (record == null) {
            return;
        }
        String taskName = record.getString("taskname");
        // 更新报告/更新合法性报告
        if (UPDATENAME_NEW.equals(taskName) || UPDATECHECKNAME_NEW.equals(taskName) ) {
            parameter.setCaption(ResManager.loadKDString(taskName, "TaskListPlugin_7","TaskListPlugin_31", new Object[0]));
        }else {
            if (!CadEmptyUtils.isEmpty(taskName)) {
                parameter.setCaption(String.format(ResManager.loadKDString("%s报告", "TaskListPlugin_32",
                        "macc-cad-formplugin", new Object[0]), taskName));
            } else {
                parameter.setCaption(ResManager.loadKDString("卷算报告", "TaskListPlugin_14", "macc-cad-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Copies each standard-cost rollup task record into a validity-check report with a new id. The
     * check results that pointed at the original record are then repointed to the copy. Both saves
     * share one transaction.
     */
    private void updateData() {
        // TX.required joins the current transaction or opens one. The catch marks it for rollback,
        // so a failure in either save undoes both. The finally block always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            // 防止重复执行
            List<Date> timeList = new ArrayList<>();
            QFilter checkTaskFilter = new QFilter("taskname", QCP.equals, TASK_NAME);
            DynamicObjectCollection hasUpdateCheckRpts =
                QueryServiceHelper.query("cad_calctaskrecord", "starttime", new QFilter[] {checkTaskFilter});
            for (DynamicObject hasUpdateCheckRpt : hasUpdateCheckRpts) {
                timeList.add(hasUpdateCheckRpt.getDate("starttime"));
            }

            QFilter taskFilter = new QFilter("taskname", QCP.equals, TASK_STDCALC);
            Map<Object, DynamicObject> recordsMap =
                BusinessDataServiceHelper.loadFromCache("cad_calctaskrecord", new QFilter[] {taskFilter});
            Map<Long, Long> recordsAndCopyMap = new HashMap<>(16);
            List<DynamicObject> checkRptList = new ArrayList<>(200);
            for (Map.Entry<Object, DynamicObject> record : recordsMap.entrySet()) {
                DynamicObject rec = record.getValue();
                if (timeList.contains(rec.getDate("starttime"))) {
                    continue;
                }
                // 进行深度克隆，获取卷算合法性检查汇总数据
                DynamicObject checkRpt = (DynamicObject)OrmUtils.clone(rec, true, true);
                checkRpt.set("id", this.getRecordID());
                checkRpt.set("taskname", TASK_NAME);
                // Maps original id to copy id; for example 1001 maps to a newly generated 2002.
                recordsAndCopyMap.put(rec.getLong("id"), checkRpt.getLong("id"));
                checkRptList.add(checkRpt);
            }

            List<DynamicObject> resultList = new ArrayList<>();
            // Only the calctaskrecord field is loaded, because that is the only field changed
            // before the update save. The filter uses the original ids, the keys of the map.
            DynamicObject[] checkResults = BusinessDataServiceHelper.load("cad_calccheckresult", "calctaskrecord",
                new QFilter[] {new QFilter("calctaskrecord", QCP.in, recordsAndCopyMap.keySet())});
            for (DynamicObject checkResult : checkResults) {
                Long checkRptId = checkResult.getLong("calctaskrecord.id");
                if (CadEmptyUtils.isEmpty(checkRptId)) {
                    continue;
                }
                // A result pointing at 1001 now points at 2002, which moves it from the rollup
                // record to its new check report.
                checkResult.set("calctaskrecord", recordsAndCopyMap.get(checkRptId));
                resultList.add(checkResult);
            }

            // Copies are saved before the results are updated, so the new ids exist by the time
            // the results refer to them.
            SaveServiceHelper.save(checkRptList.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(resultList.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(
                ResManager.loadKDString("升级完成", "TaskListPlugin_9", "macc-cad-formplugin", new Object[0]));
        } catch (Exception e) {
            txHandle.markRollback();
            TaskListPlugin.logger.error("数据升级失败。", e);
            this.getView().showErrorNotification(
                ResManager.loadKDString("升级失败", "TaskListPlugin_10", "macc-cad-formplugin", new Object[0]));
        } finally {
            txHandle.close();
        }
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // This set starts as the columns to hide in update mode. The else branch swaps in the
        // update-only columns, which the normal view hides.
        Set<String> toVisibleColList =
                Sets.newHashSet("calcdate", "iscalccurlevel", "issaverecord", "recordname", "isautoreplacerecord", "scopetype","isconfigcalc");
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        if (source != null && "update".equals(source.toString())) {
            ListViewUtils.hiddenListColumn(args, toVisibleColList);
            for (IListColumn listColumn :listColumns) {
                LocaleString caption = listColumn.getCaption();
                // Columns are matched by their localized caption, so only a column whose caption
                // reads exactly "cost type" in the current language is renamed to "target cost
                // type".
                if (ResManager.loadKDString("成本类型",
                        "TaskListPlugin_33", "macc-cad-formplugin", new Object[0]).equals(caption.getLocaleValue())) {
                    listColumn.setCaption(new LocaleString( ResManager.loadKDString("目标成本类型",
                            "TaskListPlugin_34", "macc-cad-formplugin", new Object[0])));
                }
            }
        }else {
            toVisibleColList =
                    Sets.newHashSet("updatebillno", "srccosttype", "srccosttype.name", "attachtargetcosttype", "attachtargetcosttype.name", "isspecifymaterial",
                            "isupdatecurlevel", "isquickupdate");
            ListViewUtils.hiddenListColumn(args, toVisibleColList);
        }
    }

    /**
     * 生成卷算任务记录ID
     */
    private Long getRecordID() {
        // The id comes from the platform's long-id generator for the task record table. It is
        // assigned before saving so that updateData can map old ids to new ones up front.
        return DB.genLongId("t_cad_calctaskrecord");
    }

}
