/*
 * Repairs cost accounting objects on user request by clearing their track number and configured
 * code. After confirmation, the objects with a business bill and either field set are read and
 * handled in batches of 2000. For each object, the manufacturing org is mapped to an inventory
 * org, and the object is keyed as material@bill@org. The two static updaters then query material
 * inventory info per inventory org with a fixed strategy filter. They collect the objects whose
 * material and org are found and clear one column for those ids by direct SQL. The track-number
 * pass always runs before the configured-code pass within each batch.
 */
package kd.macc.cad.formplugin.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadBgParamListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(CadBgParamListPlugin.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only this toolbar item is intercepted; the repair itself runs in confirmCallBack and
        // only after the user confirms.
        if (evt.getItemKey().equals("costobjecttrack")){
            getView().showConfirm(ResManager.loadKDString("确认修复成本核算对象上的跟踪号和配置号？","CadBgParamListPlugin_0",
                    "macc-cad-formplugin",new Object[]{}), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("costobjecttrack_confirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("costobjecttrack_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                //查询带跟踪号或配置号的成本核算对象
                QFilter qfn = new QFilter("probill", ">", 0L);
                QFilter qf = new QFilter("configuredcode", ">", 0L);
                qf.or(new QFilter("tracknumber",">",0L));
                DynamicObjectCollection dsColl =
                        QueryServiceHelper.query("cad_costobject", "id,probill,manuorg,material", new QFilter[]{qfn,qf});
                // Batches of 2000 keep each batch's IN lists and base data queries limited in
                // size, and the org cache, key set and object list below are rebuilt for every
                // batch.
                List<List<DynamicObject>> lists = Lists.partition(dsColl, 2000);
                // The timestamp is taken once before the loop, so every row updated in this run
                // gets the same fmodifytime.
                Date updateDate = new Date();
                for (List<DynamicObject> listtmp : lists) {
                    //物料@业务单据@库存组织
                    Set<String> sbentryToTrackStSets = Sets.newHashSetWithExpectedSize(10);
                    //用于存储所有需要修改的成本核算对象集合
                    List<DynamicObject> list = new ArrayList<>(10);
                    Map<Long,Long> manuorgToStMap = Maps.newHashMapWithExpectedSize(10);
                    for (DynamicObject costobjectDyn : listtmp) {
                        //成本核算对象
                        Long material = costobjectDyn.getLong("material");
                        Long bizId = costobjectDyn.getLong("probill");
                        Long manuorgId = costobjectDyn.getLong("manuorg");
                        //物料，业务单据，生产组织不为空时获取库存组织
                        if (!(CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(bizId) || CadEmptyUtils.isEmpty(manuorgId))) {
                            //获取生产组织对应库存组织
                            Long stOrgId = manuorgToStMap.get(manuorgId);
                            // getInvOrgIdByProduce never returns null, so even a 0 result is
                            // stored and each manufacturing org is resolved once per batch.
                            if (stOrgId == null){
                                stOrgId = getInvOrgIdByProduce(manuorgId);
                                manuorgToStMap.put(manuorgId,stOrgId);
                            }
                            if (!CadEmptyUtils.isEmpty(stOrgId)){
                                // Example: material 101, probill 202 and inventory org 303 give
                                // "101@202@303". The set merges identical triples from several
                                // objects, while the list keeps every object.
                                sbentryToTrackStSets.add(String.format("%s@%s@%s", material, bizId,stOrgId));
                                //当前成本核算对象存在跟踪号或配置号则需要更新
                                list.add(costobjectDyn);
                            }
                        }
                    }
                    // Both passes get the same list and key set, and each clears its own column,
                    // so one object can have both fields cleared.
                    setBillEnableTracknumber(list,sbentryToTrackStSets,updateDate);
                    setBillEnableConfigcode(list,sbentryToTrackStSets,updateDate);
                }
                // The message is shown after all batches, including when no row was updated.
                getView().showMessage(ResManager.loadKDString("修复完成","CadBgParamListPlugin_1",
                        "macc-cad-formplugin",new Object[]{}));
            }
        }
    }

    /**
     * 根据生产组织获取对应库存组织
     * @param manuOrgId 生产组织
     * @return 返回生产组织对应库存组织
     */
    public Long getInvOrgIdByProduce(Long manuOrgId){
        // 0L is returned when the relation lookup yields no org.
        Long stOrgId = 0L;
        OrgRelationParam param = new OrgRelationParam();
        // 生产组织id
        param.setOrgId(manuOrgId);
        // 生产组织
        param.setFromViewType("04");
        // 库存组织
        param.setToViewType("05");
        // 关联方向
        param.setDirectViewType("toorg");
        // 包括自己本身
        param.setIncludeSelf(true);
        List<Long> invList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!CadEmptyUtils.isEmpty(invList)){
            // The manufacturing org itself is preferred when it is also in the result; otherwise
            // the first returned org is used. For example, org 7 with [9, 7] returns 7, and with
            // [9, 8] it returns 9.
            if (Sets.newHashSet(invList).contains(manuOrgId)){
                stOrgId = manuOrgId;
            }else{
                stOrgId = invList.get(0);
            }
        }
        return stOrgId;
    }

    /**
     * 更新成本核算对象跟踪号
     * @param bills 待修复数据
     * @param sbentryToTrackStSets 物料-单据行-库存组织数据
     * @param updateDate 更新日期
     */
    private static void setBillEnableTracknumber(List<DynamicObject> bills,
                                                 Set<String> sbentryToTrackStSets, Date updateDate) {
        // This returns early when no object in the batch got an inventory org.
        if (sbentryToTrackStSets.isEmpty()) {
            return;
        }
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10) ;
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10) ;
        //物料ID@业务单据ID@库存组织ID
        for(String sbentryToTrackSt:sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@") ;
            if (arr.length >=3) {
                matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2])
                        , t -> new ArrayList<>()).add(Long.valueOf(arr[1]));
                stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t -> new HashSet<>(10)).add(Long.valueOf(arr[0])) ;
            }
        }
        //存储物料ID@库存组织ID
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10) ;
        // For each inventory org, the query keeps only the listed materials whose
        // manustrategy.noupdateinvdim contains the fixed base data id; masterid is read under the
        // alias "material".
        for(Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=",
                    1297144009797647360L);
            filter.and("masterid", "in", stentry.getValue());
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData
                    ("bd_materialinventoryinfo", stentry.getKey(), filter,
                            "createorg,masterid material");
            for(DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                // A found material is recorded as "material@org", the same shape as the keys of
                // matTobizEntryIdMap, e.g. "101@303".
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key) ;
            }
        }
        Set<String> needClearEntryIds = Sets.newHashSetWithExpectedSize(10) ;
        for(Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
            // A material@org pair found in base data marks that material on each of its bills
            // (material@probill) for clearing.
            if(srcBillEntryKeys.contains(entry.getKey())) {
                // Example: key "101@303" with bills [202, 205] adds "101@202" and "101@205".
                entry.getValue().forEach(bizId -> needClearEntryIds.add(entry.getKey().split("@")[0] + "@" + bizId));
            }
        }
        //需要进行更新的成本核算对象
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject bill : bills) {
            // Matching is by material and probill.
            long srcBillEntryId = bill.getLong("probill");
            // The key is built from the object's material and probill, the same way as the
            // needClearEntryIds entries, e.g. material 101 with probill 202 gives "101@202".
            if (needClearEntryIds.contains(bill.getLong("material") + "@" + srcBillEntryId)) {
                idSet.add(bill.getLong("id"));
            }
        }
        logger.info("costobject tracknumber idSet:{}",idSet);
        // The ids are concatenated into the IN clause, and the modify time is bound as the single
        // parameter; the statement runs on the "cal" route.
        if (idSet.size() > 0) {
            String updateSql =
                    "UPDATE t_cad_costobject SET ftracknumberid=0,fmodifytime=? WHERE FID IN (" + StringUtils.join(
                            idSet.toArray(), ",") + ")";
            Object[] params = {new SqlParameter(":fmodifytime", 91, updateDate)};
            logger.info(updateSql);
            DB.execute(new DBRoute("cal"), updateSql, params);
        }
    }

    /**
     * 更新成本核算对象配置号
     * @param bills 待修复数据
     * @param sbentryToTrackStSets 物料-单据行-库存组织数据
     * @param updateDate 更新日期
     */
    private static void setBillEnableConfigcode(List<DynamicObject> bills,
                                                 Set<String> sbentryToTrackStSets, Date updateDate) {
        // The configured-code pass follows the same regrouping, base data query and matching as
        // the track-number pass. It differs only in the fixed id used in the noupdateinvdim filter
        // and in clearing fconfiguredcodeid instead of ftracknumberid.
        if (sbentryToTrackStSets.isEmpty()) {
            return;
        }
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10) ;
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10) ;
        //物料ID@业务单据ID@库存组织ID
        for(String sbentryToTrackSt:sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@") ;
            if (arr.length >=3) {
                matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2])
                        , t -> new ArrayList<>()).add(Long.valueOf(arr[1]));
                stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t -> new HashSet<>(10)).add(Long.valueOf(arr[0])) ;
            }
        }
        //存储物料ID@库存组织ID
        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10) ;
        for(Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=",
                    1721649779361985536L);
            filter.and("masterid", "in", stentry.getValue());
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData
                    ("bd_materialinventoryinfo", stentry.getKey(), filter,
                            "createorg,masterid material");
            for(DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key) ;
            }
        }
        Set<String> needClearEntryIds = Sets.newHashSetWithExpectedSize(10) ;
        for(Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
            // Only material@org pairs returned by base data expand into material@probill entries,
            // e.g. "101@303" with [202] gives "101@202".
            if(srcBillEntryKeys.contains(entry.getKey())) {
                entry.getValue().forEach(bizId -> needClearEntryIds.add(entry.getKey().split("@")[0] + "@" + bizId));
            }
        }
        //需要进行更新的成本核算对象
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject bill : bills) {
            long srcBillEntryId = bill.getLong("probill");
            if (needClearEntryIds.contains(bill.getLong("material") + "@" + srcBillEntryId)) {
                idSet.add(bill.getLong("id"));
            }
        }
        logger.info("costobject configure idSet:{}",idSet);
        // No statement runs when no object matched; otherwise fconfiguredcodeid is set to 0 and
        // fmodifytime to the shared run timestamp.
        if (idSet.size() > 0) {
            String updateSql =
                    "UPDATE t_cad_costobject SET fconfiguredcodeid=0,fmodifytime=? WHERE FID IN (" + StringUtils.join(
                            idSet.toArray(), ",") + ")";
            Object[] params = {new SqlParameter(":fmodifytime", 91, updateDate)};
            logger.info(updateSql);
            DB.execute(new DBRoute("cal"), updateSql, params);
        }
    }

}
