/*
 * Handles two toolbar actions on a list of resource rate records (cad_resourcerate): copying
 * selected records into other cost types, and opening a quick-update dialog. Both paths start from
 * the cost type id held in the page cache and the primary keys of the selected list rows. Each
 * path runs checks that stop with a notification at the first failure, then opens a modal form
 * whose close callback comes back here. closedCallBack routes by action id: the sync callback
 * receives target cost type ids and performs the copy, while the quick-update callback only shows
 * the returned message. Reference checks join routing, routing setting, cost BOM setting and
 * material data in memory to find which selected resources are in use.
 */
package kd.macc.cad.formplugin.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * List plugin that keeps no instance state; each call reads what it needs from the page cache, the
 * list control and the database.
 */
public class ResourceRateUpdateListPlugin extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(ResourceRateUpdateListPlugin.class);
    /**
     * Dispatches on the toolbar item key after the base class has handled the event; any key other
     * than quickupdate and norefsync does nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();

        switch (operateKey) {
            case "quickupdate":
                showQuickUpdateApply();
                break;
            case "norefsync":
                showSyncPage();
                break;
            default:
                break;
        }
    }

    //新增到其它成本类型
    private void showSyncPage() {
        // The selection is read again in copyResourcesToTarget when the dialog closes, so the rows
        // copied are the ones selected at that moment.
        List<Long> ids = getSelectedIds();
        if (CollectionUtils.isEmpty(ids)) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条资源费用记录执行同步。", "ResourceRateUpdateListPlugin_0", "macc-cad-formplugin", new Object[0]));
            return;
        }

        Map<String, Set<Object>> resultMap = getResourcesByIds(ids);

        // Any selected record not in status C blocks the sync, and the message lists the bill
        // numbers of those records.
        Set<Object> billNos = resultMap.get("billNos");
        //存在未审核的单据
        if (!CadEmptyUtils.isEmpty(billNos)) {
            String content = String.format(ResManager.loadKDString("以下单据未审核，请重新选择。单据编号为：%s。", "ResourceRateUpdateListPlugin_11", "macc-cad-formplugin", new Object[0]), billNos);
            getView().showMessage(ResManager.loadKDString("单据状态校验不通过。", "ResourceRateUpdateListPlugin_2", "macc-cad-formplugin", new Object[0]), content, MessageTypes.Default);
            return;
        }

        Set<Object> resIds = resultMap.get("resIds");

        //校验是否被工艺路线引用,获取被引用的资源编码
        String currCostTypeId = getCurrCostTypeId();
        // An empty id means getCurrCostTypeId has already shown its own tip, so this only returns.
        if (StringUtils.isEmpty(currCostTypeId)) {
            return;
        }
        // A selected resource blocks the sync when a routing in an approved setting of the current
        // cost type uses it and that setting's material also has an approved BOM setting; the
        // message lists the resource numbers.
        Set<String> existResNos = getResourceByRef(Long.parseLong(currCostTypeId), resIds);
        if (!CadEmptyUtils.isEmpty(existResNos)) {
            String content = String.format(ResManager.loadKDString("以下资源已被工艺路线引用，请重新选择。资源编码为：%s。", "ResourceRateUpdateListPlugin_12", "macc-cad-formplugin", new Object[0]), existResNos);
            getView().showMessage(ResManager.loadKDString("资源校验未通过。", "ResourceRateUpdateListPlugin_4", "macc-cad-formplugin", new Object[0]), content, MessageTypes.Default);
            return;
        }

        // 打开选择成本类型界面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_resourcesync");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id norefsync set here is what closedCallBack matches to run the copy with the
        // cost type ids the dialog returns.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "norefsync"));
        formShowParameter.setCustomParam("costtype", getCurrCostTypeId());
        getView().showForm(formShowParameter);
    }

    //快速更新
    private void showQuickUpdateApply() {
        // Checks run in a fixed order and stop at the first failure: cost type kind, selection,
        // approval, price rule conflicts, duplicate pairs. Only after all of them pass is
        // reference data gathered for the dialog.
        String costtypeId = getCurrCostTypeId();
        if (StringUtils.isEmpty(costtypeId)) {
            return;
        }
        DynamicObject cotType = CostTypeHelper.getCostType(Long.valueOf(Long.parseLong(costtypeId)), "type");

        // A cost type whose type field is 0 is rejected; when CostTypeHelper returns null the
        // check is skipped and the flow continues.
        if (cotType != null) {//类型不为null
            if ("0".equals(cotType.getString("type"))) {//核算成本
                getView().showTipNotification(ResManager.loadKDString("该成本类型为核算成本，不能进行快速更新。", "ResourceRateUpdateListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return;
            }
        }

        List<Long> ids = getSelectedIds();
        if (CollectionUtils.isEmpty(ids)) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条资源费用记录执行快速更新。", "ResourceRateUpdateListPlugin_7", "macc-cad-formplugin", new Object[0]));
            return;
        }

        Map<String, Set<Object>> resultMap = getResourcesByIds(ids);

        Set<Object> billNos = resultMap.get("billNos");
        //存在未审核的单据
        if (!CadEmptyUtils.isEmpty(billNos)) {
            String content = String.format(ResManager.loadKDString("以下单据未审核，请重新选择。单据编号为：%s。", "ResourceRateUpdateListPlugin_11", "macc-cad-formplugin", new Object[0]), billNos);
            getView().showMessage(ResManager.loadKDString("单据状态校验不通过。", "ResourceRateUpdateListPlugin_2", "macc-cad-formplugin", new Object[0]), content, MessageTypes.Default);
            return;
        }

        //同工作中心同资源不能设置多种取价规则
        String matInfo = getMulPriceRule(ids);
        // getMulPriceRule runs first, so a repeated workcenter and resource pair with differing
        // price rules is reported here; repeats that share one rule pass and are caught by
        // getMulMatKcInfo below.
        if (!CadEmptyUtils.isEmpty(matInfo)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”指定了多种取价规则，请重选。", "ResourceRateUpdateListPlugin_14", "macc-cad-formplugin", new Object[0]), matInfo));
            return;
        }

        //同工作中心同资源组合不能重复
        String mulMatKcInfo = getMulMatKcInfo(ids);
        if (!CadEmptyUtils.isEmpty(mulMatKcInfo)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，“%s”存在相同维度组合“资源+工作中心”。", "ResourceRateUpdateListPlugin_15", "macc-cad-formplugin", new Object[0]), mulMatKcInfo));
            return;
        }

        // This is the same set stored in resultMap. The next call removes referenced resources
        // from it in place, so afterwards it holds only the resources that were not found to be
        // referenced.
        Set<Object> resIds = resultMap.get("resIds");

        //获取未被引用的资源信息
        Map<String, Set<Object>> resMap = getResourcesByNoRefAndMaterialsForResourcesByRef(Long.parseLong(costtypeId), resIds);

        //打开快速更新弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_quickapplyupdate_md");
        // The action id closedcallback_quickupdate ties the dialog's return data to the message
        // branch in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "closedcallback_quickupdate"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 成本类型ID
        formShowParameter.setCustomParam("costtype", costtypeId);
        // 来源页面
        formShowParameter.setCustomParam("sourcePage", "resource");
        // The map keys read below must match those written in
        // getResourcesByNoRefAndMaterialsForResourcesByRef; a key that is not there gives a null
        // parameter.
        formShowParameter.setCustomParam("resourceformid", "cad_resourcerate");
        // 当前选择的记录id
        formShowParameter.setCustomParam("ids", ids);
        // 有引用的物料
        formShowParameter.setCustomParam("resourceMatIds", resMap.get("matForResByRef"));
        // 有引用且启用了辅助属性的物料编码
        formShowParameter.setCustomParam("resourceMatByUseAuxp", resMap.get("matNoForResByRefUseAuxpty"));
        // 未被引用的资源ids
        formShowParameter.setCustomParam("resourcesByNoRef", resMap.get("resourcesByNoRef"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        getView().showForm(formShowParameter);
    }

    private String getCurrCostTypeId() {
        // The cost type id comes from the page cache key CostType as text; nothing in this class
        // writes that key.
        String costTypeId = this.getPageCache().get("CostType");

        if (StringUtils.isEmpty(costTypeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成本类型。", "ResourceRateUpdateListPlugin_9", "macc-cad-formplugin", new Object[0]));
            // Returns an empty string so callers can test it with StringUtils.isEmpty and stop,
            // the tip having already been shown.
            return "";
        }

        return costTypeId;
    }

    private List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>(10);
        // Each selected row's primary key in the list control billlistap is parsed from its text
        // form into a Long, in selection order. No selection gives an empty list, never null.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (!CollectionUtils.isEmpty(rows)) {
            rows.forEach(row -> {
                ids.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
            });
        }
        return ids;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action ids match the CloseCallBack values set in showSyncPage and showQuickUpdateApply.
        // A null return, as when the dialog closes without data, ends handling with no message.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "norefsync":
                if (null == closedCallBackEvent.getReturnData()) {
                    return;
                }
                // The sync dialog's return data is taken as the list of target cost type ids; the
                // raw cast does not check element types.
                List<Object> targetCostTypeIds = (List)closedCallBackEvent.getReturnData();
                copyResourcesToTarget(targetCostTypeIds);
                break;
            case "closedcallback_quickupdate":
                HashMap returnData = (HashMap)closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }

                Object result = returnData.get("result");
                if (result == null) {
                    return;
                }

                String msg = (String)returnData.get("msg");

                // result is compared through String.valueOf, so any object that prints as success
                // shows msg as a success notification, and every other non-null result shows msg
                // as an error.
                if ("success".equals(String.valueOf(result))) {
                    getView().showSuccessNotification(msg);
                } else {
                    getView().showErrorNotification(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies each selected record into each target cost type in two saves. The first save expires
     * the target cost types' currently open records for the same resources by setting their
     * expdate to now; the second saves fresh clones. For 2 selected records and 3 target cost
     * types, 6 clones are saved, numbered from a batch of 6 codes.
     */
    private void copyResourcesToTarget(List<Object> targetCostTypeIds) {
        // 根据选择记录获取ID列表
        List<Long> srcIds = getSelectedIds();
        // 根据选中资源获取资源ID，用于查最终表目标成本类型中的资源记录
        Set<Object> resIds = getResourcesByIds(srcIds).get("resIds");
        // 添加辅助过滤条件，用于过滤策略(已审核)
        QFilter stateQF = new QFilter("billstatus", "=", "C");
        // 获取当前时间，用于设置生效时间、失效时间
        Date effectTime = TimeServiceHelper.now();
        // 实体类型定义，用于加载源单据
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_resourcerate");
        // 加载源单据，方便构建数据的时候拷贝
        DynamicObject[] resources = BusinessDataServiceHelper.load(srcIds.toArray(), mainEntityType);
        // 第一步，更新指定的成本类型当前资源记录的失效时间
        // 添加目标成本类型过滤条件
        QFilter tarCostTypeFilter = new QFilter("costtype", "in", targetCostTypeIds);
        // Only approved records (billstatus C) whose expdate equals the default expiry date count
        // as current in the target cost types, and only those are closed off.
        tarCostTypeFilter.and(stateQF)
                .and("resource", "in", resIds)
                .and(new QFilter("expdate", "=", TimeUtils.getDeFaultExpDate()));
        DynamicObject[] targetResources = BusinessDataServiceHelper.load("cad_resourcerate",
                "id,expdate,resource,costtype", new QFilter[] {tarCostTypeFilter});
        // 目标成本类型已存在的资源，key为“资源id_成本类型id”
        Set<String> existResource = new HashSet<>(10);
        // 更新资源失效记录
        for (DynamicObject res : targetResources) {
            // Each match gets the same now that the new copies use as their effect date. Its
            // resource_costtype key is kept so the copy loop can tell which copies replace an open
            // record.
            res.set("expdate", effectTime);
            existResource.add(res.getString("resource.id") + "_" + res.getString("costtype.id"));
        }
        // 更新已存在资源记录失效时间
        if (targetResources.length > 0) {
            SaveServiceHelper.update(targetResources);
        }
        int size = resources.length * targetCostTypeIds.size();
        // Each clone takes the next code in the order the nested loops visit them, source record
        // first and then target cost type. With sources S1, S2 and targets T1, T2, index 0 goes to
        // S1/T1, 1 to S1/T2, 2 to S2/T1 and 3 to S2/T2.
        String numbers[] = CodeRuleServiceHelper.getBatchNumber("cad_resourcerate", resources[0], null, size);
        // 循环赋值迭代拷贝表
        List<DynamicObject> resultList = new ArrayList<>(size);
        int index = 0;
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        for (DynamicObject bill : resources) {
            // 原资源ID
            String resStr = bill.getString("resource.id");
            // 循环赋值拷贝, 设置id,编码,时间,操作人,成本类型,生效及失效时间
            for (Object costTypeId : targetCostTypeIds) {
                // The key is built like the existResource keys, from the resource id text and the
                // target cost type id text, so a match depends on both printing the same way.
                String key = resStr + "_" + costTypeId;
                DynamicObject copyBill = (DynamicObject)OrmUtils.clone(bill, false, true);
                // Each clone gets a new global id, a new code, now as its create, modify and audit
                // time, and the current user as creator, modifier and auditor. It is then moved to
                // the target cost type.
                Long id = DBServiceHelper.genGlobalLongId();
                copyBill.set("id", id);
                copyBill.set("billno", numbers[index]);
                copyBill.set("createtime", effectTime);
                copyBill.set("modifytime", effectTime);
                copyBill.set("auditdate", effectTime);
                copyBill.set("creator_id", userId);
                copyBill.set("modifier_id", userId);
                copyBill.set("auditor_id", userId);
                copyBill.set("costtype_id", costTypeId);

                // When the target already had an open record for this resource, the copy starts at
                // now, right where the expired record ends; otherwise it starts at the default
                // effect date. Every copy stays open with the default expiry date.
                if (existResource.contains(key)) {
                    copyBill.set("effectdate", effectTime);
                } else {
                    copyBill.set("effectdate", TimeUtils.getDefaultEffectDate());
                }

                copyBill.set("expdate", TimeUtils.getDeFaultExpDate());
                index++;
                resultList.add(copyBill);
            }
        }
        // 保存单据
        SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(ResManager.loadKDString("资源价目表同步成功。", "ResourceRateUpdateListPlugin_10", "macc-cad-formplugin", new Object[0]));
    }

    //获取所选资源涉及的所有资源Id和未审核的单据
    private  Map<String,Set<Object>> getResourcesByIds(List<Long> ids) {
        // Queries the given record ids once and fills two sets under fixed keys. resIds holds each
        // distinct resource id, and billNos holds the bill numbers of records whose billstatus is
        // not C. Ids that are not found add nothing, so an empty result gives two empty sets.
        Map<String,Set<Object>> resMap = new HashMap<>(4);

        //获取自制资源标准费率信息
        DynamicObjectCollection resourceDyoCol = QueryServiceHelper.query("cad_resourcerate", "resource.id,billstatus,billno",
                new QFilter[] {new QFilter("id","in",ids)});
        Set<Object> resIds = new HashSet<>(ids.size());
        Set<Object> billNoIds = new HashSet<>(ids.size());

        resourceDyoCol.forEach(dyo -> {
            resIds.add(dyo.get("resource.id"));
            if (!"C".equals(dyo.getString("billstatus"))) {
                billNoIds.add(dyo.getString("billno"));
            }
        });

        resMap.put("resIds",resIds);
        resMap.put("billNos",billNoIds);

        return resMap;
    }

    /**
     * 获取被工艺路线引用的资源
     *
     * @param costType 选择的成本类型
     * @param resIds   资源列表
     * @return 查询结果
     */
    private Set<String> getResourceByRef(Long costType, Set<Object> resIds) {
        // Returns the resource numbers that pass the joins below; routing and BOM numbers are
        // collected only for the log line.
        Set<String> resources = new HashSet<>(10);
        Set<String> routerByRef = new HashSet<>(10);
        Set<String> bomByRef = new HashSet<>(10);

        DataSet routers = null;
        DataSet routerSettings = null;
        DataSet bomSettings = null;
        try {
            //被现在成本类型工艺路线引用的资源
            QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "in", resIds);
            // Routings are matched on a resource in any activity entry, with no cost type filter;
            // the cost type is applied through the settings joined next.
            routers = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_router", "cad_router",
                    "id as routerid,processentry.actentryentity.actresource as resource,processentry.actentryentity.actresource.number as actresnumber",
                    new QFilter[] {routerFilter}, null);
            //工艺路线对应的BOM
            QFilter costTypeFilter = new QFilter("costtype", "=", costType);
            QFilter statusFilter = new QFilter("status", "=", "C");
            routerSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_routersetting", "cad_routersetting",
                    "router,router.number as routernumber,materialentry.material as material",
                    new QFilter[] {costTypeFilter, statusFilter}, null);
            QFilter isdowncalcFilter = new QFilter("isdowncalc", "=", "1");
            bomSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_bomsetting", "cad_bomsetting",
                    "bom,bom.number bomnumber,material",
                    new QFilter[] {costTypeFilter, statusFilter,isdowncalcFilter}, null);
            // The left join keeps every routing row and adds the routing number and material from
            // approved settings of this cost type. The inner join then keeps only rows whose
            // material also has an approved BOM setting with isdowncalc 1, so a resource counts as
            // referenced only when both links exist.
            routers = (DataSet)routers.join(routerSettings, JoinType.LEFT).on("routerid", "router")
                    .select(new String[] {"actresnumber", "routernumber", "material"}).finish().join(bomSettings, JoinType.INNER)
                    .on("material", "material").select(new String[] {"actresnumber", "routernumber", "bomnumber", "material"}).finish();
            while(routers.hasNext()) {
                Row row = (Row)routers.next();
                // Rows without a resource number are skipped.
                if (null != row.getString("actresnumber")) {
                    resources.add(row.getString("actresnumber"));
                    routerByRef.add(row.getString("routernumber"));
                    bomByRef.add(row.getString("bomnumber"));
                }
            }

            logger.info("获取被引用的资源：" + resources +
                    "，引用的工艺路线：" + routerByRef +
                    "，引用的成本BOM及成本BOM设置：" + bomByRef);
        } catch (Exception e) {
            logger.error("获取被引用的资源失败，失败原因：", e);
            // On an exception the numbers collected before the failure are returned and the error
            // is logged.
            return resources;
        } finally {
            // Runs on both paths; by this point routers holds the joined data set.
            DataSetUtils.colse(new DataSet[] {routers, routerSettings, bomSettings});
        }

        return resources;
    }

    /**
     * 自制资源标准费率价目表快速更新：获取未被当前成本类型自制工艺路线引用的资源，以及被引用资源对应的物料
     * 逻辑处理：
     * 1.筛选出当前成本类型下，被自制工艺路线引用且有被BOM引用的物料
     * 2.判断该物料是否启用了辅助属性，启用则单独收集物料编码，否则收集物料id
     * 3.从用户选择的资源中移除被引用的资源，以及仅被非自制工序引用的资源
     *
     * @param costType 当前成本类型
     * @param resIds   用户选择的资源id
     * @return 未被引用资源集合及被引用资源对应的物料
     */
    private Map<String, Set<Object>> getResourcesByNoRefAndMaterialsForResourcesByRef(Long costType, Set<Object> resIds) {
        // The three entries are put only after every query and loop has finished; if an exception
        // occurs, the map is returned without them.
        Map<String, Set<Object>> resMap = new HashMap<>(16);
        //已被路线引用的物料
        Set<Object> materialsForResourcesByRef = new HashSet<>(10);
        //已被路线引用的物料,且启用了辅助属性
        Set<Object> materialsNoForResourcesByRefUseAuxpty = new HashSet<>(10);

        Set<String> matNumbers = new HashSet<>(10);
        Set<String> resources = new HashSet<>(10);
        Set<String> routerByRef = new HashSet<>(10);
        Set<String> bomByRef = new HashSet<>(10);

        DataSet routers = null;
        DataSet routerSettings = null;
        DataSet bomSettings = null;
        DataSet materialsByNotUseAuxpty = null;
        try {
            //被现在成本类型工艺路线引用的资源(自制工序）
            QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "in", resIds);
            // Only routings with process type A count here, and the settings below are limited to
            // routing type A, in addition to the cost type and approval filters also used in
            // getResourceByRef.
            QFilter processTypeFilter = new QFilter("processtype", "=", "A");
            routers = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_router", "cad_router",
                    "id as routerid,processentry.actentryentity.actresource as resource,processentry.actentryentity.actresource.number as resourcenumber",
                    new QFilter[] {routerFilter, processTypeFilter}, null);

            //当前成本类型下已审核的自制工艺路线设置
            QFilter costTypeFilter = new QFilter("costtype", "=", costType);
            QFilter routerTypeFilter = new QFilter("routertype", "=", "A");
            QFilter statusFilter = new QFilter("status", "=", "C");
            routerSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_routersetting", "cad_routersetting",
                    "router,router.number as routernumber,materialentry.material as material,materialentry.material.number as matnumber",
                    new QFilter[] {costTypeFilter, routerTypeFilter, statusFilter}, null);

            //筛选物料应该为被BOM引用的
            QFilter isdowncalcFilter = new QFilter("isdowncalc", "=", "1");
            // BOM中从属物料
            bomSettings = QueryServiceHelper.queryDataSet("ResourceRateUpdateListPlugin#cad_bomsetting", "cad_bomsetting",
                    "bom,bom.number bomnumber,material,material.number as matnumber",
                    new QFilter[] {costTypeFilter, statusFilter, isdowncalcFilter}, null);

            // 查询已审核且启用的物料及其辅助属性启用状态
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Materials are limited to status C and enable 1; the isuseauxpty flag from this set
            // decides which output set a material goes to.
            materialsByNotUseAuxpty = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#bd_material", "bd_material", "number as matnumber,masterid as materialid,isuseauxpty",
                    new QFilter[] {statusFilter, enableFilter}, null);
            // Routing rows left-join approved type A settings by routing id, inner-join approved
            // isdowncalc BOM settings by material, then inner-join the material set on material
            // against masterid. A row survives only when every link holds.
            routers = (DataSet)routers.join(routerSettings, JoinType.LEFT).on("routerid", "router")
                    .select(new String[] {"resource", "resourcenumber", "routernumber", "material", "matnumber"}).finish()
                    .join(bomSettings, JoinType.INNER).on("material", "material")
                    .select(new String[] {"resource", "resourcenumber", "routernumber", "bomnumber", "material", "matnumber"}).finish()
                    .join(materialsByNotUseAuxpty, JoinType.INNER).on("material", "materialid")
                    .select(new String[] {"resource", "resourcenumber", "routernumber", "bomnumber", "material", "matnumber", "isuseauxpty"}).finish();

            //移除被现在成本类型工艺路线引用的资源，剩下的就是未被引用的资源
            while(routers.hasNext()) {
                Row row = routers.next();
                //资源编码为空时跳过
                if (row.getString("resourcenumber") == null) {
                    continue;
                }
                // This removes the resource from the set passed in by the caller, so the caller's
                // own set shrinks.
                if (resIds.contains(row.getLong("resource"))) {
                    resIds.remove(row.getLong("resource"));
                }

                // A material with auxiliary properties enabled is collected by number only.
                // Otherwise its id goes to matForResByRef and its number is kept for the log; for
                // example, a surviving row for material M1 with isuseauxpty true adds only M1's
                // number, to the auxiliary set.
                if (row.getBoolean("isuseauxpty")) {
                    materialsNoForResourcesByRefUseAuxpty.add(row.getString("matnumber"));
                } else {
                    //收集已引用的物料
                    materialsForResourcesByRef.add(row.getLong("material"));
                    matNumbers.add(row.getString("matnumber"));
                }
                resources.add(row.getString("resourcenumber"));
                routerByRef.add(row.getString("routernumber"));
                bomByRef.add(row.getString("bomnumber"));
            }
            List<Long> routerIds = new ArrayList<>(10);
            // Routing ids come from every approved setting of this cost type, without the routing
            // type A filter used above.
            DynamicObjectCollection routerEntrys = QueryServiceHelper.query("cad_routersetting", "router",
                    new QFilter[] { costTypeFilter, statusFilter });
            for (DynamicObject router : routerEntrys) {
                routerIds.add(router.getLong("router"));
            }
            //移除仅被非"A"类型工序引用的资源
            Iterator<Object> resIdIterator = resIds.iterator();
            while (resIdIterator.hasNext()) {
                Object resId = resIdIterator.next();
                // Each resource still in resIds costs two exists queries. Resources referenced in
                // these routings only by non-A processes are dropped, so what remains is resources
                // with an A process reference that did not survive the joins, or with no reference
                // in these routings at all.
                if (isOnlyRefByNotAType(routerIds, resId)) {
                    resIdIterator.remove();
                }
            }

            // showQuickUpdateApply reads these same keys to fill the dialog parameters.
            resMap.put("resourcesByNoRef", resIds);
            resMap.put("matForResByRef",materialsForResourcesByRef);
            resMap.put("matNoForResByRefUseAuxpty",materialsNoForResourcesByRefUseAuxpty);

            logger.info("资源快速更新-未被引用的资源：" + resIds);
            logger.info("资源快速更新-已被引用的资源：" + resources +
                    "，引用的工艺路线：" + routerByRef +
                    "，引用的成本BOM及成本BOM设置：" + bomByRef);
            logger.info("资源快速更新-可快速更新的物料："+matNumbers+",启用了辅助属性的物料："+ materialsNoForResourcesByRefUseAuxpty);
        } catch (Exception e) {
            logger.error("自制资源标准费率价目表快速更新-获取被引用的资源失败，失败原因：", e);
            return resMap;
        } finally {
            DataSetUtils.colse(new DataSet[] {routers, routerSettings, bomSettings,materialsByNotUseAuxpty});
        }

        return resMap;
    }

    /**
     * 用于判断资源是否仅被非"A"类型工序引用
     * @return true:仅被非"A"类型工序引用 false:被"A"类型工序引用或未被引用
     */
    private boolean isOnlyRefByNotAType(List<Long> routerIds,Object resId) {
        // Both queries are limited to the given routing ids and to routings that use this resource
        // in an activity entry; resId is parsed from its text. An A process match gives false
        // whatever else exists, no A match but a non-A match gives true, and no match at all gives
        // false.
        QFilter idFilter = new QFilter("id", "in", routerIds);
        QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", "=", Long.parseLong(resId.toString()));
        QFilter processAFilter = new QFilter("processtype", "=", "A");
        QFilter processBCFilter = new QFilter("processtype", "!=", "A");

        boolean existsA = QueryServiceHelper.exists("cad_router", new QFilter[] { idFilter, routerFilter, processAFilter });
        boolean existsBC = QueryServiceHelper.exists("cad_router", new QFilter[] { idFilter, routerFilter, processBCFilter });
        if (!existsA && existsBC) {
            return true;
        }
        return false;
    }

    //同工作中心同资源不能设置多种取价规则
    private String getMulPriceRule(List<Long> ids) {
        //获取自制资源标准费率信息
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        // Returns the resource number and name of the first group holding two different price
        // rules, or null when there are none. HashMap iteration order decides which group is
        // reported when several conflict.
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourcerate", "workcenter,resource,resource.number resourcenumber,resource.name resourcename,pricerule",
                filters);
        if (resOutPrices.isEmpty()) {
            return null;
        }
        //拼接“工作中心@资源”作为key，工作中心+资源组合相同的同一组
        Map<String, List<DynamicObject>> groups = new HashMap<>(resOutPrices.size());
        for (DynamicObject resOutPrice : resOutPrices) {
            String key = resOutPrice.getString("workcenter") + "@" + resOutPrice.getString("resource");
            groups.computeIfAbsent(key, p -> new ArrayList<>()).add(resOutPrice);
        }

        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // For example, three records with workcenter 7, resource 9 and price rules 1, 1, 2
            // give ruleIds {1}, {1}, then {1, 2}, so the third record's resource number and name
            // are returned. Groups with a single record are skipped.
            if (!CadEmptyUtils.isEmpty(group.getValue()) && group.getValue().size() >= 2) {
                Set<Long> ruleIds = new HashSet<>(group.getValue().size());
                for (DynamicObject value : group.getValue()) {
                    ruleIds.add(value.getLong("pricerule"));
                    if (ruleIds.size() > 1) {
                        return value.getString("resourcenumber") + "/" + value.getString("resourcename");
                    }
                }
            }
        }
        return null;
    }

    //同工作中心同资源不能重复
    private String getMulMatKcInfo(List<Long> ids) {
        //获取自制资源标准费率信息
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DynamicObjectCollection resOutPrices = QueryServiceHelper.query("cad_resourcerate", "workcenter,resource,resource.number resourcenumber,resource.name resourcename,pricerule",
                filters);
        if (resOutPrices.isEmpty()) {
            return null;
        }
        Set<String> existMats = new HashSet<>(10);
        Set<String> listedRes = new HashSet<>(10);
        // Unlike getMulPriceRule, this returns an empty string rather than null when records exist
        // but no workcenter and resource pair repeats.
        String msg = "";
        for (DynamicObject resOutPrice : resOutPrices) {
            String key = resOutPrice.getString("workcenter") + "@" + resOutPrice.getString("resource");
            // A false return from add means this workcenter and resource pair was already seen.
            // The listedRes check keeps each resource number from being listed twice.
            if (!existMats.add(key) && listedRes.add(resOutPrice.getString("resourcenumber"))) {
                if (CadEmptyUtils.isEmpty(msg)) {
                    // For example, two records each for R1/Oven and R2/Press under workcenter 1
                    // give R1/Oven、R2/Press. A third R1 record adds nothing, because its number is
                    // already listed.
                    msg = resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
                } else {
                    msg = msg + "、" + resOutPrice.getString("resourcenumber") + "/" + resOutPrice.getString("resourcename");
                }
            }
        }

        return msg;
    }
}
