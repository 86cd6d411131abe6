/*
 * Drives the cost center group list (entity cad_costcentergroup). On filter setup it fills the
 * accounting-organization filter with the organizations the user may see. It defaults that filter
 * to the cached or first organization and caches the choice in the page cache. It also rebuilds
 * the manufacturing-organization filter from the organizations permitted under that accounting
 * organization. A search click re-caches a newly chosen organization and reruns the filter setup
 * with the stored arguments. When effective-date versioning is on, delete and unaudit are blocked
 * for dated or expired rows, and a successful unaudit saves an expired, renumbered copy of each
 * record. The list is then queried by an effect/expiry window overlap instead of the raw
 * expiry-date range.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.formplugin.base.BaseManuorgListPlugin;

public class CostCenterGroupListPlugin extends BaseManuorgListPlugin {


    /**
     * Page cache key holding the selected accounting organization ids as a JSON list; every
     * organization lookup in this class reads it.
     */
    private static final String ORG = "org";
    /**
     * Page cache key holding the first selected manufacturing organization id as a string.
     */
    private static final String MANUORG = "manuorg";
    /**
     * Kept so a search click can rerun filterContainerInit after the organization changes; stays
     * null until filter setup runs outside lookup mode.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the method returns before super.filterContainerInit, so neither the
        // resets nor the base setup run.
        if (listShowParameter.isLookUp()) {
            return;
        }
        filterContainerInitArgs = args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Read on every pass because resetOrg re-caches the organization; if the org column
            // comes before the manuorg column, the manuorg column sees the organization just
            // defaulted.
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            //核算组织
            if(fieldName.startsWith(String.format("%s.", ORG))) {
                // Clears and refills this column's combo and writes the chosen organization back
                // to the page cache.
                resetOrg(commonFilterColumn,orgIdList);
            }

            //成本中心所属组织
            if(fieldName.startsWith("manuorg.")) {
                // Rebuilds the manufacturing-organization choices from the first accounting
                // organization in the cache.
                resetManuorg(commonFilterColumn, orgIdList);
            }
        }
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // Each customfilter entry pairs a FieldName list with a Value list; only the first field
        // name is checked here.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        if( customFilter == null || customFilter.isEmpty()){
            return;
        }
        for (int i = 0; i < customFilter.size(); i++) {
            Map<String, List<Object>> map = customFilter.get(i);
            List<Object> names = map.get("FieldName");
            // When a new accounting organization is picked it is cached before setup reruns, so
            // resetOrg keeps it as the default rather than falling back to the first combo item.
            if (String.format("%s.id", ORG).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }

                //缓存所选择的核算组织
                putOrgCache(vals);

                //重置成本中心所属组织
                filterContainerInit(filterContainerInitArgs);
            }

            // Only the first selected manufacturing organization is cached; an empty selection
            // leaves the previous value in place.
            if("manuorg.id".equals(String.valueOf(names.get(0)))){
                List<Object> vals = map.get("Value");
                if(vals !=null && !vals.isEmpty()){
                    this.getPageCache().put(MANUORG,String.valueOf(vals.get(0)));
                }
            }
        }
        // Called after the caches are updated, so base search handling runs with the new
        // organization already stored.
        super.filterContainerSearchClick(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only new, unaudit and delete are checked; each check may cancel the operation by calling
        // e.setCancel.
        switch (operateKey) {
            case "new": //新增
                checkParamIsSelect(e);
                break;
            case "unaudit": //反审核
                checkUnAudit(e);
                break;
            case "delete": //删除
                checkDelete(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //反审核后复制数据
        String operateKey = e.getOperateKey();
        // Copies are made only for a successful unaudit and only when versioning is enabled;
        // otherwise nothing is written.
        if ("unaudit".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                boolean enableEffect = isEnableEffect();
                if (!enableEffect) {
                    return;
                }
                Date nowTime = new Date();
                List<DynamicObject> saveDataLIst = new ArrayList(successPkIds.size());
                Set<Long> ids = new HashSet<>(16);
                Map<String, Long> billIdMap = new HashMap<>(16);
                // Full objects are loaded because each one is cloned into a new record, and the
                // originals are rewritten.
                DynamicObject[] dataEntities = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType("cad_costcentergroup"));
                //设置失效状态
                for (DynamicObject dataEntity : dataEntities) {
                    // The clone becomes the history record: it keeps the old data but is expired
                    // now with status C, while the original restarts its window with effectdate
                    // now and the default expiry date.
                    DynamicObject newDataEntity = (DynamicObject) OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(),
                            true, true);
                    // The suffix is the current month, day and time, so number CC01 unaudited on
                    // the 15th of the third month at 14:30:05 gives CC01-0315143005.
                    String number = dataEntity.getString("number") + "-" + DateUtils.formatDate(new java.util.Date(), "MMddHHmmss");
                    newDataEntity.set("number", number);
                    newDataEntity.set("expdate", nowTime);
                    newDataEntity.set("status", "C");
                    saveDataLIst.add(newDataEntity);
                    dataEntity.set("effectdate", nowTime);
                    dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
                    // Maps each suffixed copy number back to its original id, so audit fields can
                    // be matched to copies after the update.
                    billIdMap.put(number, dataEntity.getLong("id"));
                    ids.add(dataEntity.getLong("id"));
                }
                if (dataEntities != null) {
                    // Originals are updated before the audit query, so that query reads the stored
                    // originals.
                    SaveServiceHelper.update(dataEntities);
                }
                QFilter qFilter = new QFilter("id", "in", ids);
                // Reads the stored auditor and audit date of each original so the history copy
                // carries them.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "id,auditor,auditdate", qFilter.toArray());
                Map<Long,DynamicObject> map = new HashMap<>(20);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    map.put(dynamicObject.getLong("id"),dynamicObject);
                }
                if (saveDataLIst.size() > 0) {
                    for (DynamicObject dynamicObject : saveDataLIst) {
                        DynamicObject oldBill = map.get(billIdMap.get(dynamicObject.getString("number")));
                        if (oldBill !=null){
                            dynamicObject.set("auditor",oldBill.getLong("auditor"));
                            // Both the object field and its id column are set to the same auditor
                            // id.
                            dynamicObject.set("auditor_id",oldBill.getLong("auditor"));
                            dynamicObject.set("auditdate",oldBill.getDate("auditdate"));
                        }
                    }
                    // The copies are saved as new records next to the updated originals.
                    SaveServiceHelper.save(saveDataLIst.toArray(new DynamicObject[0]));
                }
            }
        }

    }


    /**
     * 查询系统参数: 反审核/删除单据是否变更失效原单据
     * SCA: 直接启用
     * CA: 取当前核算组织下的系统参数
     */
    private boolean isEnableEffect() {
        // The SCA app always treats versioning as on; otherwise the parameter is read for the
        // first cached organization, and with no cached organization it is off.
        if (AppIdHelper.isSCA(this.getView())) {
            return true;
        }
        List<Object> orgCache = getOrgCache();
        boolean enableEffect = false;
        if (!CadEmptyUtils.isEmpty(orgCache)) {
            enableEffect= SysParamHelper.getEnableEffectByOrg(Long.parseLong(String.valueOf(orgCache.get(0))), AppIdHelper.getCurAppNum(this.getView()), "cad_costcentergroup");
        }
        return enableEffect;
    }

    /**
     * 删除校验
     */
    private void checkDelete(BeforeDoOperationEventArgs e) {
        // With versioning off, delete goes through without this check.
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            Set<Long> ids = new HashSet<>();
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                // Primary keys are turned into longs through their string form, so any numeric key
                // type works.
                ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            // Only rows with status A are checked; for each of them, a filled effectdate shows a
            // tip naming it and cancels the whole delete.
            qFilter.and("status", "=", "A");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "effectdate,number", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date effectdate = dynamicObject.getDate("effectdate");
                if (effectdate != null) {
                    String tips = String.format(ResManager.loadKDString("删除失败，%s单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "CostCenterGroupListPlugin_0", "macc-cad-formplugin", new Object[0]),
                            dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 反审核拦截校验
     */
    private void checkUnAudit(BeforeDoOperationEventArgs e) {
        boolean enableEffect = isEnableEffect();
        if (enableEffect) {
            Set<Long> ids = new HashSet<>();
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costcentergroup", "id,number,expdate", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // A row is expired only when expdate is set and strictly before now; a null
                // expdate never blocks. Any expired row cancels the whole unaudit.
                if (dynamicObject.getDate("expdate") != null && dynamicObject.getDate("expdate").before(new Date())) {
                    String tips = String.format(ResManager.loadKDString("%s：反审核失败，数据已经失效，无法进行反审核。", "CostCenterGroupListPlugin_2", "macc-cad-formplugin", new Object[0]),
                            dynamicObject.getString("number"));
                    this.getView().showTipNotification(tips);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 新增校验
     */
    private void checkParamIsSelect(BeforeDoOperationEventArgs e) {
        List<Object> orgCache = getOrgCache();
        // New records need an accounting organization, so a missing or empty cache cancels the
        // operation.
        if (CadEmptyUtils.isEmpty(orgCache)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostCenterGroupListPlugin_3", "macc-cad-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 缓存所选择的核算组织id
     */
    protected void putOrgCache(List<Object> vals) {
        // Stored as JSON, so ids read back may come out as strings or numbers; callers convert
        // them with String.valueOf.
        this.getPageCache().put(ORG, SerializationUtils.toJsonString(vals));
    }

    /**
     * 获取所选择的核算组织id
     */
    protected List<Object> getOrgCache() {
        // Returns null, not an empty list, when nothing is cached; every caller checks the result
        // with an isEmpty helper.
        String orgId = this.getPageCache().get(ORG);
        if (StringUtils.isNotEmpty(orgId)) {
            return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
        } else {
            return null;
        }
    }

    public void resetManuorg(CommonFilterColumn commonFilterColumn,List<Object> orgIdList){
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        // The existing items are cleared in place first, so with no organization or no permitted
        // result the combo ends up empty.
        listComItem.clear();

        if(!CollectionUtils.isEmpty(orgIdList)) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            // Only the first cached accounting organization is used to look up the permitted
            // manufacturing organizations for this entity and app.
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(comboItems)){
                commonFilterColumn.setComboItems(comboItems);
            }
        }
    }

    @Override
    protected String getBillEntityId() {
        // The entity name comes from the list model, so org lookups follow whatever entity the
        // list shows.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    protected void resetOrg(CommonFilterColumn commonFilterColumn,List<Object> orgIdList) {
        List<ComboItem> listComItem = commonFilterColumn.getComboItems();
        // Cleared before refilling; if no organizations are returned, the combo stays empty and
        // the cache is left untouched.
        listComItem.clear();
        //核算组织列表过滤
        List<ComboItem> acctOrgs = OrgHelper.getOrgComboItems(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        commonFilterColumn.setComboItems(acctOrgs);

        // The first permitted organization is the fallback default; a non-empty cached list takes
        // precedence over it.
        ComboItem item = acctOrgs.get(0);
        String defOrgId = (String) item.getValue();
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList  = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        //缓存核算组织
        putOrgCache(orgIdList);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // The expiry-date range is taken out of the list first, so only the overlap condition
        // below filters by date.
        Map<String, Date> dateMap = removeDateFilter(filters);
        setEffectDateFilter(filters, dateMap);
        // 编码升序，生效时间降序
        e.setOrderBy("number asc,effectdate desc");
    }

    protected Map<String, Date> removeDateFilter(List<QFilter> filters) {
        Map<String, Date> result = new HashMap(8);
        Iterator<QFilter> iter = filters.iterator();
        while (iter.hasNext()) {
            QFilter filter = iter.next();
            //截取失效日期过滤条件的起止日期，改为按生效、失效日期区间过滤
            if (("expdate").equals(filter.getProperty())) {
                Date startDate = (Date) filter.getValue();
                Date endDate = (Date) ((QFilter.QFilterNest) filter.getNests(true).get(0)).getFilter().getValue();
                result.put("startDate", startDate);
                result.put("endDate", endDate);
                iter.remove();
            }
        }
        return result;
    }

    protected void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap) {
        if (dateMap.isEmpty()) {
            return;
        }
        Date startDate = (Date) dateMap.get("startDate");
        // The end date is shifted with DateUtils.getLastSecond before use; the start is used as
        // given.
        Date endDate = DateUtils.getLastSecond((Date) dateMap.get("endDate"), 1);

        // Four clauses are ORed: a record in force at the start (effective before it and expiring
        // at or after it), or one whose effectdate falls inside the range; clauses 2 and 4 differ
        // from 1 and 3 only in which bound is inclusive. With a start of day 1 and an end of day
        // 31, a record running from day -10 to day 5 matches the first clause, and one effective
        // on day 15 matches the third.
        QFilter dateFilter1 = new QFilter("effectdate", "<", startDate).and(new QFilter("expdate", ">=", startDate));
        QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate));
        QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate));
        QFilter dateFilter4 = new QFilter("effectdate", ">", startDate).and(new QFilter("effectdate", "<=", endDate));
        filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
    }
}
