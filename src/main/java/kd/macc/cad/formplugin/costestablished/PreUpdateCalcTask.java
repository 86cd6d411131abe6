/*
 * Runs the preliminary calculation for a cost update on a background thread. It reports each stage
 * as a percentage under the page-cache key preprogress for the page id carried in UpdateParam.
 * doTask loads the first update bill, optionally runs a standard-cost roll-up through doCalc, then
 * purchase-price and end-of-period WIP calculation, and finally builds and saves an established
 * bill whose id is written back onto the update bill. doCalc takes its rule settings from
 * setBomRouteRule and its material scope from getCalcMat, which expands material-group lines
 * through getMaterialByGroupIds. A cached value of -1 marks failure and ends doTask.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Needs an UpdateParam carrying a request context, a page id and at least one update bill id; only
 * the first bill id is processed.
 */
public class PreUpdateCalcTask implements Runnable {

    private Log logger = LogFactory.getLog(PreUpdateCalcTask.class);

    /**
     * Page-cache key under which every stage writes its percentage, from "5" up to "100", or "-1"
     * on failure.
     */
    private final static String PREPROGRESS = "preprogress";

    private UpdateParam updateParam;

    public PreUpdateCalcTask(UpdateParam updateParam){
        this.updateParam =updateParam;
    }

    @Override
    public void run() {
        // The caller's request context is copied onto this worker thread first, so every service
        // call in doTask runs under it.
        RequestContext.copyAndSet(updateParam.getRc());
        doTask();
    }

    private void doTask() {
        long initTime = System.currentTimeMillis();
        setProgress(updateParam.getPageId(), PREPROGRESS, "5");

        Long updateBillId = updateParam.getUpdateBillIds().get(0);
        // updateId is called with 0 here and again with the saved established bill's id near the
        // end, when one is created.
        CostUpdateEstablishedHelper.updateId(updateBillId,0L);
        setProgress( updateParam.getPageId(), PREPROGRESS, "10");
        long time = System.currentTimeMillis();
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(updateBillId, "cad_costupdatenew");
        logger.info("预更新加载更新申请单(ms)：" + (System.currentTimeMillis() - time));
        // A null purchase-material flag counts as false.
        boolean isPurMat = updateParam.getIsPurMat() == null ? false : updateParam.getIsPurMat();


        // The roll-up block runs only when the background parameter updateForStdCalc is "1" (the
        // default is "0") and the bill's iscalccurlevel is not true.
        String updateForStdCalc = CadBgParamUtils.getCadBgParamForString("updateForStdCalc", "0");
        if("1".equals(updateForStdCalc) && !Boolean.TRUE.equals(updateBill.getBoolean("iscalccurlevel"))){
            //成本更新前计算根据用户设置动态参与。
            boolean quickUpdateFlag = updateParam.getQuickUpdateFlag();
            if (quickUpdateFlag){//针对预更新
                setProgress(updateParam.getPageId(), PREPROGRESS, "20");
                long startTime = System.currentTimeMillis();
                doCalc(updateBill, isPurMat);
                // doCalc reports failure only by writing -1, so the value is read back here, and
                // the task stops before any confirmation bill is built.
                if ("-1".equals(new PageCache(updateParam.getPageId()).get(PREPROGRESS))) {
                    return;
                }
                logger.info("预更新时调用卷算耗时(ms)："+(System.currentTimeMillis() - startTime));
            }
            setProgress( updateParam.getPageId(), PREPROGRESS, "40");
            long startTime = System.currentTimeMillis();
            logger.info("预更新时基础资料变动调用卷算耗时(ms)："+(System.currentTimeMillis() - startTime));
        }

		time = System.currentTimeMillis();
		// Purchase-price calculation over the source bill ids runs only for a quick update of
		// purchased materials, regardless of the roll-up setting above.
		if(Boolean.TRUE.equals(updateParam.getQuickUpdateFlag()) && isPurMat){
			CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices", updateParam.getSourceBillIds());
		}
        logger.info("预更新调用外购卷算(ms)：" + (System.currentTimeMillis() - time));
        setProgress( updateParam.getPageId(), PREPROGRESS, "60");

        //同步期末计算相关数据
        boolean isAutoEndPeriodCal= CostUpdateHelper.isAutoEndPeriodCalPage();
        // WIP data is recalculated with true only when the auto end-of-period setting is on. The
        // progress plugin calls the same helper with false for non-track updates.
        if(isAutoEndPeriodCal){
            CostUpdateEstablishedHelper.doWipCalc(updateBillId, Boolean.TRUE);
        }
        setProgress( updateParam.getPageId(), PREPROGRESS, "80");

        // A new, unsaved established bill is filled from the update bill by initEstablishedBill;
        // whether it gets costupdateentry rows decides the branch below.
        DynamicObject establishedBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
        time = System.currentTimeMillis();
        CostUpdateEstablishedHelper.initEstablishedBill(updateBill,establishedBill);
        logger.info("预更新计算差异后确认单(ms)：" + (System.currentTimeMillis() - time));
        setProgress( updateParam.getPageId(), PREPROGRESS, "90");

        DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
        time = System.currentTimeMillis();
        // With rows, the bill is saved and its primary key linked back to the update bill. If save
        // returns nothing, -1 is written and 100 is never reached.
        if(!CadEmptyUtils.isEmpty(entrys)) {
            Object[] establishedBills = SaveServiceHelper.save(new DynamicObject[]{establishedBill});
            if (CadEmptyUtils.isEmpty(establishedBills)) {
                setProgress(updateParam.getPageId(), PREPROGRESS, "-1");
                return;
            }
            Object established = establishedBills[0];
            // The link is written only when the saved result is a DynamicObject; otherwise the
            // update bill keeps the 0 set at the start.
            if(established instanceof DynamicObject){
                CostUpdateEstablishedHelper.updateId(updateBillId,Long.valueOf(((DynamicObject) established).getPkValue().toString()));
            }
        }else{
            // 明细行为空时，将更新申请单的更新状态改为Y
            updateBill.set("updatestatus","Y");
            SaveServiceHelper.update(new DynamicObject[]{updateBill});
        }
        logger.info("预更新确认单处理(ms)：" + (System.currentTimeMillis() - time));

        logger.info("预更新耗时(ms)："+(System.currentTimeMillis() - initTime));

        // 100 is written only on the normal path; each early return above leaves -1 instead.
        setProgress( updateParam.getPageId(), PREPROGRESS, "100");

    }

    /**
     * Builds a roll-up request for the bill's source cost type, using a fresh global id as the
     * task id, the current time as the calc date and the price precision of the cost type's
     * currency.
     */
    private void doCalc(DynamicObject updateBill, boolean isPurMat) {

        StandCostCalcParam param = new StandCostCalcParam();
        Date calcDate = new Date();
        param.setCalcDate(calcDate);
        param.setTaskId(DBServiceHelper.genGlobalLongId());
        param.setCostTypeId(updateBill.getString("srccosttype.id"));
        // The cast expects priceprecision to be present as an Integer on the loaded bill.
        int pricePrecision = (Integer) updateBill.get("srccosttype.currency.priceprecision");//成本类型币别的价格精度
        param.setPriceprecision(pricePrecision);
        setBomRouteRule(param);

        // setBomRouteRule must run first, because its BOM-rule flag decides how getCalcMat expands
        // material groups.
        List<Material> matIds = getCalcMat(updateBill,calcDate,isPurMat,param.isStartBomRuleCalc());

        // An empty scope sets scope type 0 with no material list; otherwise scope type 1 carries
        // the collected materials.
        if(CadEmptyUtils.isEmpty(matIds)){
            param.setScopetype(0);
        }else {
            param.setMaterials(matIds);
            param.setScopetype(1);
        }

        // A calculation failure is logged and written as -1 rather than rethrown; doTask checks
        // for that value after this returns.
        try{
            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            standCostCalculateService.calculate(param);
        }catch(Exception ex){
            logger.error(ex);
            setProgress(updateParam.getPageId(), PREPROGRESS, "-1");
            logger.info("调用卷算接口失败，未能获取到最新的成本信息，请卷算完成后进行更新。");
        }
    }

    /**
     * Each of the three lookups takes the enabled default record for the cost type, or, when none
     * exists, the enabled default record with cost type 0. Finding a BOM or route rule also
     * switches on its calc flag; the price rule scheme is only recorded.
     */
    private void setBomRouteRule(StandCostCalcParam param) {
        //查找出当前成本类型启用的默认Bom,工艺路线规则方案.
        QFilter costtypeFilter = new QFilter("costtype", QCP.equals, param.getCostTypeId());
        QFilter enableFilter = new QFilter("enable", QCP.equals,true);
        QFilter defaultFilter = new QFilter("default", QCP.equals,true);
        DynamicObject bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{costtypeFilter,enableFilter,defaultFilter});
        if(bomRule == null){
            bomRule = QueryServiceHelper.queryOne("cad_bomrulesetting", "id", new QFilter[]{new QFilter("costtype", QCP.equals, 0L),enableFilter,defaultFilter});
        }
        if(bomRule!=null) {
            param.setBomRuleSetting(bomRule.getLong("id"));
            param.setStartBomRuleCalc(Boolean.TRUE);
        }
        DynamicObject routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{costtypeFilter,enableFilter,defaultFilter});
        if(routeRule == null){
            routeRule = QueryServiceHelper.queryOne("cad_routerulesetting", "id", new QFilter[]{new QFilter("costtype", QCP.equals, 0L),enableFilter,defaultFilter});
        }
        if(routeRule!=null) {
            param.setRouteRuleSetting(routeRule.getLong("id"));
            param.setStartRouteRuleCalc(Boolean.TRUE);
        }
        DynamicObject rulePlan = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[]{costtypeFilter,enableFilter,defaultFilter});
        if(rulePlan == null){
            // costtypeFilter is reassigned only in this last fallback, after the BOM and route
            // lookups have already used it.
            costtypeFilter = new QFilter("costtype", QCP.equals, 0L);
            rulePlan = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[]{costtypeFilter,enableFilter,defaultFilter});
        }
        if(rulePlan != null) {
            param.setPriceRuleScheme(rulePlan.getLong("id"));//价格规则方案
        }
    }

    /**
     * Lines without a material add their non-empty group id to a list that is expanded later.
     * Every other line becomes one Material with its aux property, configured code, track number
     * and project when present, plus its lot, and is marked purchase-priced when isPurMat is true.
     */
    private List<Material> getCalcMat(DynamicObject updateBill,Date calcDate,boolean isPurMat,Boolean startBomRuleCalc) {
        //更新单核算 系列+物料（有计算对象的需要剥离出来）+ 辅助属性
        //先查出系列的，因为这个需要先去爆炸，其它的单物料直接取关联出来的辅助属性。
        DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");

        List<Material> materialList = new ArrayList<>(10);
        List<Long> matGrpIds = new ArrayList<>(10);

        for(DynamicObject entry:entrys){
             if(entry.getDynamicObject("material")==null){//单据行的系列
                 if(!CadEmptyUtils.isEmpty(entry.getLong("matgrp.id"))){
                     matGrpIds.add(entry.getLong("matgrp.id"));
                 }
                 continue;
             }
            //物料和辅助属性另行处理
            Material material = new Material();
            long matId = entry.getLong("material.id");
            material.setMaterialId(matId);
            if(entry.getDynamicObject("auxprop") != null){
                long auxptyId = entry.getLong("auxprop.id");
                material.setMaterialAuxPropId(auxptyId);
            }
            if (entry.getDynamicObject("configuredcode") != null) {
                long configCodeId = entry.getLong("configuredcode.id");
                material.setConfiguredcode(configCodeId);
            }
            if (entry.getDynamicObject("tracknumber") != null) {
                long trackNumId = entry.getLong("tracknumber.id");
                material.setTracknumber(trackNumId);
            }
            if (entry.getDynamicObject("project") != null) {
                long projectId = entry.getLong("project.id");
                material.setProject(projectId);
            }
            String lot = entry.getString("lot");
            material.setLot(lot);
            if(isPurMat){
                material.setPurPrice(Boolean.TRUE);
            }
            material.setKeycol();
            materialList.add(material);
        }

        // Group-expanded materials are appended after the explicit lines with no de-duplication,
        // so a material reached both ways appears twice.
        if(!CadEmptyUtils.isEmpty(matGrpIds)){
            DynamicObject costType = updateBill.getDynamicObject("srccosttype");
            DynamicObject matGrpStd = updateBill.getDynamicObject("matgrpstd");
            //序列取物料
            List<Material> materialByGroupIds = getMaterialByGroupIds(costType, matGrpStd, matGrpIds, calcDate,startBomRuleCalc);
            materialList.addAll(materialByGroupIds);
        }

        return materialList;
    }

    /**
     * 根据物料分组标准拿到物料范围
     */
    private List<Material> getMaterialByGroupIds(DynamicObject costType, DynamicObject matGroupStd, List<Long> matGroupIds,Date calcDate,Boolean isStartBomRule) {
        List<Material> materials = new ArrayList<>();
        if(CadEmptyUtils.isEmpty(matGroupIds)){
            return materials;
        }
        DynamicObjectCollection matGroupItems = new DynamicObjectCollection();
        DynamicObject[] matGroups = BusinessDataServiceHelper.load(matGroupIds.toArray(), EntityMetadataCache.getDataEntityType("bd_materialgroup"));
        matGroupItems.addAll(Arrays.asList(matGroups));
        Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(matGroupItems, false, matGroupStd);
        // A missing cost type is treated as id 0, both in the BOM-setting filter and when fetching
        // production organizations.
        QFilter listFilter = new QFilter("costtype", QCP.equals, costType == null ? 0L : costType.getLong("id"));
        listFilter.and("status", QCP.equals, "C");
        QFilter materialFilter = new QFilter("material", QCP.in, classifiedMaterialIds);
        //成本类型调用接口获取生产组织
        Set<Long> productOrgs = StdCalculateHelper.getProductOrgsByImitateCostType(costType == null ? 0L : costType.getLong("id"), calcDate);
        //根据物料取物料属性
        List<Long> noPurMatIds = getNoPurMatIds(productOrgs, classifiedMaterialIds);
        // Purchase materials are the classified ids minus those returned by getNoPurMatIds; for
        // example, classified {1,2,3} with non-purchase {2} leaves {1,3}.
        List<Long> purMatIds = new ArrayList<>(classifiedMaterialIds);
        purMatIds.removeAll(noPurMatIds);//获取到采购属性的物料
        //采购属性的取最新的外购
        //直接取
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices", "material,keycol", new QFilter[]{new QFilter("material", QCP.in, purMatIds)});
        for (DynamicObject purPrice : purPrices) {
            Material material = new Material();
            material.setMaterialId(purPrice.getLong("material"));
            material.setKeycol(purPrice.getString("keycol"));
            material.setPurPrice(Boolean.TRUE);
            materials.add(material);
        }

        // With a BOM rule enabled, each classified material outside the purchase list is passed by
        // id only. Without one, rows come from cad_bomsetting for the cost type with status C, and
        // rows whose matcalcprop is B are marked purchase-priced.
        if (isStartBomRule){//启用bom规则
            for(Long classifiedMaterialId:classifiedMaterialIds){
                if(purMatIds.contains(classifiedMaterialId)){//已默认处理的
                    continue;
                }
                Material material = new Material();
                material.setMaterialId(classifiedMaterialId);
                materials.add(material);
            }
        }else{

            //非采购的，从BOM设置中取物料
            DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting", "material.id material,bomversion.id matversion,auxprop.id auxpty,configuredcode,tracknumber,project,lot,matcalcprop,material.isuseauxpty isuseauxpty,material.auxptyentry.isaffectprice isaffectprice,material.isenablematerialversion isenablematerialversion",
                    new QFilter[]{listFilter, materialFilter});
            for (DynamicObject dynamicObject : bomSettingInfoList) {
                Material material = toMaterial(dynamicObject);
                String matcalcprop = dynamicObject.getString("matcalcprop");//外购件
                if("B".equals(matcalcprop)){
                    material.setPurPrice(Boolean.TRUE);
                }
                materials.add(material);
            }
        }

        return materials;
    }

    /**
     * 物料集合里面的非采购属性的
     */
    private List<Long> getNoPurMatIds(Set<Long> productOrgs,Set<Long> ids) {

        QFilter filter1 = new QFilter("createorg",QCP.in,productOrgs);
        filter1.or(new QFilter("ctrlstrategy",QCP.equals,"5"));
        QFilter filter2 = new QFilter("masterid", QCP.in, ids);
        QFilter filter22 = new QFilter("status", QCP.equals, "C");
        QFilter filter222 = new QFilter("enable", QCP.equals, "1");
        QFilter filter3 = new QFilter("materialattr", QCP.in, new String[]{"10030","10050","10020"});
        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialmftinfo", "masterid",
                new QFilter[]{filter1, filter2, filter22, filter222, filter3});

        List<Long> purMatIds = new ArrayList<>(200);

        for (DynamicObject dynamicObject : query) {
            purMatIds.add(dynamicObject.getLong("masterid"));
        }
        return purMatIds;
    }


    /**
     * Copies a cad_bomsetting row, read through the query aliases, into a Material. The aux
     * property is kept only when the material uses aux properties and that entry affects price;
     * otherwise it stays unset.
     */
    private Material toMaterial(DynamicObject dyo){
        Material material = new Material();
        material.setMaterialId(dyo.getLong("material"));
        material.setConfiguredcode(dyo.getLong("configuredcode"));
        material.setIsuseauxpty(dyo.getBoolean("isuseauxpty"));
        material.setAffectPrice(dyo.getBoolean("isaffectprice"));
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(dyo.getLong("auxpty"));
        }
        material.setTracknumber(dyo.getLong("tracknumber"));
        material.setLot(dyo.getString("lot"));
        material.setProject(dyo.getLong("project"));
        material.setKeycol();
        return material;
    }

    /**
     * A new PageCache bound to the given page id is how this worker thread reaches the page's
     * cache; the value is read back only for the log line.
     */
    private void setProgress(String pageId, String cacheKey,String progress) {
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(cacheKey, progress);
        this.logger.info(String.format(
                "任务中的PageId:%s，进度:%s，当前取出来的进度值:%s", pageId, progress, pageCache.get(cacheKey)));
    }


}
