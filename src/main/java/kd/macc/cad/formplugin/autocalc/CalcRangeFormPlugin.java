/*
 * Backs a dialog that chooses which materials to import for a calculation, either as an explicit
 * material list or as material groups under a group standard. The material picker is filtered by
 * the manufacturing org taken from the "manuorg" custom parameter, by material attribute and by
 * two excluded groups. The group picker needs a standard to be chosen first. Clicking OK checks
 * that one kind of range is complete, keeps only materials in the org's BOM id list, and saves
 * them through MaterialRangeImportHelper. It then returns {"total": saved count} to the parent
 * view and closes.
 */
package kd.macc.cad.formplugin.autocalc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.MaterialRangeImportHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadListUtils;

/**
 * 单独计算-选择要计算范围
 */
public class CalcRangeFormPlugin extends AbstractFormPlugin implements ClickListener {

	private final static Log LOG = LogFactory.getLog(CalcRangeFormPlugin.class);
	private static final String BUTTON_OK = "btnok";
	private static final String ITEM_MATERIAL = "material";
	private static final String ITEM_MATERIAL_GROUP_STANDARD = "materialgroupstandard";
	private static final String ITEM_MATERIAL_GROUP = "materialgroup";
	/**
	 * Material attribute value that the material picker leaves out through a "!=" filter.
	 */
	private static final String ATTR_OUT_SOURCING = "10040";
	/**
	 * Key of the background parameter that sets how many group ids are queried per batch; it
	 * defaults to "5".
	 */
	private static final String MATERIAL_GROUP_BATCH_SIZE="materialGroupBatchSize";

	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button confirm = this.getView().getControl(BUTTON_OK);
		confirm.addClickListener(this);
		// The group picker opens only when a standard is set, and the standard's pk goes to the
		// list as the "groupStandard" custom parameter.
		MulBasedataEdit materialgroup =  (MulBasedataEdit) this.getControl("materialgroup");
		materialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue(ITEM_MATERIAL_GROUP_STANDARD);
			if (materialgrpstdObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
						"CalcRangeFormPlugin_0", "macc-cad-formplugin", new Object[0]));
				// Cancelling stops the group list from opening with no standard to scope it.
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
		});

		MulBasedataEdit materialMul = (MulBasedataEdit) this.getControl(ITEM_MATERIAL);
		// 添加过滤
		materialMul.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			// getManaOrg gives 0 when no "manuorg" parameter was passed, so the picker then
			// filters on createorg = 0.
			Long manuOrg = getManaOrg();
			// 生产组织过滤
			filters.add(new QFilter("createorg", "=", manuOrg));
			// 物料属性过滤
			filters.add(new QFilter("materialattr", "!=", ATTR_OUT_SOURCING));
			// Materials of the excluded groups are filtered out by masterid, because picked
			// materials are later identified by their masterid.
			List<Long> groupFilterMaterIdList = queryFilterMaterialIdByGroup();
			if (!CollectionUtils.isEmpty(groupFilterMaterIdList)) {
				// InFilterHelper splits the id list into batches of 20000 for the "not in" filter.
				QFilter materialIdFilter = InFilterHelper.getQFilterByBachSize("masterid",
						new ArrayList<>(groupFilterMaterIdList), "not in", 20000);
				filters.add(materialIdFilter);
			}
			// The new filters are appended, so any filters already on the list parameter stay in
			// force.
			filterParameter.getQFilters().addAll(filters);
		});

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BUTTON_OK.equals(key)) {

			//计算总耗时,用于性能分析
			long importStartTime = System.currentTimeMillis();
			//获取物料范围
			DynamicObjectCollection materialRangeCollection = (DynamicObjectCollection) this.getModel().getValue(ITEM_MATERIAL);
			// 获取物料分类标准
			DynamicObject materialGroupStandard = (DynamicObject) getModel().getValue(ITEM_MATERIAL_GROUP_STANDARD);
			// 获取物料分类
			DynamicObjectCollection materialGroupCollection = (DynamicObjectCollection) this.getModel().getValue(ITEM_MATERIAL_GROUP);
			//判断物料范围是否为空
			if (CadEmptyUtils.isEmpty(materialRangeCollection) && (CadEmptyUtils.isEmpty(materialGroupStandard) || CadEmptyUtils.isEmpty(materialGroupCollection))) {
				getView().showTipNotification(ResManager.loadKDString("物料分类和物料范围选择其中一个。",
						"CalcRangeFormPlugin_1", "macc-cad-formplugin", new Object[0]));
				return;
			}
			LOG.info("manual import calculation  material start");
			//获取组织并获取需要计算维护产品结果的物料
			Long manuOrg = this.getManaOrg();
			// Both import paths save only materials whose id is in this BOM list for the org.
			List<Long> bomMaterialIdList = MaterialRangeImportHelper.getBomMaterialIdList(manuOrg);
			//记录物料分类或物料范围的导入数量
			int rangeNum = 0;
			int groupNum = 0;
			//若物料分类为空
			if (CadEmptyUtils.isEmpty(materialGroupCollection)) {
				//物料范围非空
				if (!CadEmptyUtils.isEmpty(materialRangeCollection)) {
					rangeNum = saveAndUpdateRangeMaterialBatch(bomMaterialIdList, materialRangeCollection, manuOrg);
				}
				LOG.info("manual import calculation  material update rangeNum,costTime={}", rangeNum, System.currentTimeMillis() - importStartTime);
			} else {
				//物料分类 分类标准存在
				if (!CadEmptyUtils.isEmpty(materialGroupStandard) && !CadEmptyUtils.isEmpty(materialGroupCollection)) {
					Long materialGroupStandardId = materialGroupStandard.getLong("id");
					List<Long> materialGroupIdList = getMaterialGroupList(materialGroupCollection);
					List<Map<String, Object>> materialRangeList = getMaterialRangeByFilter(materialRangeCollection,bomMaterialIdList);
					groupNum = saveAndUpdateGroupMaterialBatch(bomMaterialIdList, manuOrg, materialGroupStandardId,materialGroupIdList,materialRangeList);

				}
				LOG.info("manual import calculation  material update groupNum,costTime={}", groupNum, System.currentTimeMillis() - importStartTime);
			}
			//导入数量 = 物料分类 + 物料范围
			int total = groupNum + rangeNum;

			LOG.info("manual import calculation  material update total={},groupNum={}, rangeNum={}, costTime={}", total, groupNum, rangeNum, System.currentTimeMillis() - importStartTime);
			// The parent view reads the imported count from the "total" key.
			HashMap<String, Object> returnData = new HashMap<>();
			returnData.put("total", total);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}

	/**
	 * Queries group materials batch by batch, optionally intersects each batch with the chosen
	 * material list, saves each batch, and returns the sum of the saved counts.
	 */
	private int saveAndUpdateGroupMaterialBatch(List<Long> bomMaterialIdList, Long manuOrg,
												Long materialGroupStandardId, List<Long> materialGroupIdList,
												List<Map<String, Object>> materialRangeList) {
		//分批查询
		int materialGroupBatchSize=Integer.parseInt(CadBgParamUtils.getCadBgParamForString(MATERIAL_GROUP_BATCH_SIZE,"5"));
		// Example: 12 group ids with a batch size of 5 give three queries of 5, 5 and 2 ids. A
		// non-numeric parameter value makes Integer.parseInt throw before any query runs.
		List<List<Object>> splitGroupList = CadListUtils.splitLists(new ArrayList<>(materialGroupIdList), materialGroupBatchSize);
		int total = 0;
		for (List<Object> groupList : splitGroupList) {
			// The batches hold the Long group ids copied from materialGroupIdList, so this
			// unchecked cast matches their contents.
			List<Long> groupIdList = (List<Long>)(List)groupList;
			// 获取物料分类下所有物料
			List<Map<String, Object>> produceMaterialBatchList = MaterialRangeImportHelper.queryMaterialProduceListByParam(
					materialGroupStandardId,
					groupIdList,
					manuOrg, bomMaterialIdList);
			//判获取的产品结果的物料是否为空
			if (CadEmptyUtils.isEmpty(produceMaterialBatchList)) {
				LOG.info("MaterialRangeImportHelper#queryMaterialProduceListByParam is empty,manuOrg=" +
						"{},groupIdList={}", manuOrg, groupIdList);
				// A batch with no materials is skipped and adds nothing to the total.
				continue;
			}
			// 获取范围与物料技术属性关系
			List<Map<String, Object>> produceMaterialBatchFilterList = new ArrayList<>();

			// 获取范围与物料技术属性关系
			if (!CadEmptyUtils.isEmpty(materialRangeList)) {
				// Indexes the batch by material id so each chosen material is checked against the
				// batch in constant time.
				Map<Long, Map<String, Object>> produceMaterialBatchMap = new HashMap<>();
				produceMaterialBatchList.forEach(item ->{
					produceMaterialBatchMap.put((Long) item.get("id"),item);
				});
				//提取公共的物料
				for (Map<String, Object> materialRange : materialRangeList) {
					if (produceMaterialBatchMap.containsKey(materialRange.get("id"))) {
						// The chosen material's own map, with id, materialattr and createorg, is
						// saved rather than the group query row.
						produceMaterialBatchFilterList.add(materialRange);
					}
				}
			} else {
				// With no material list chosen, every material the batch returned is saved.
				produceMaterialBatchFilterList = produceMaterialBatchList;
			}
			//更新
			int updateNum = MaterialRangeImportHelper.saveAndUpdateMaterialRange(produceMaterialBatchFilterList, manuOrg);
			total += updateNum;
		}
		return total;
	}

	private int saveAndUpdateRangeMaterialBatch(List<Long> bomMaterialIdList,
			DynamicObjectCollection materialRangeCollection,
			Long manuOrg) {
		// The chosen materials are cut down to the BOM ids before saving, so materials outside the
		// BOM list are dropped without a notice.
		List<Map<String, Object>> materialRangeList = getMaterialRangeByFilter(materialRangeCollection, bomMaterialIdList);
		//更新物料范围
		int updateNum = MaterialRangeImportHelper.saveAndUpdateMaterialRange(materialRangeList, manuOrg);
		return updateNum;
	}


	/**
	 * 获取物料范围下的物料信息
	 * @param materialRangeCollection
	 * @param bomMaterialIdList
	 * @return
	 */
	private List<Map<String, Object>> getMaterialRangeByFilter(DynamicObjectCollection materialRangeCollection, List<Long> bomMaterialIdList) {
		List<Map<String, Object>> materialRangeList = new ArrayList<>();
		// An empty BOM list also gives an empty result. The group path then treats this as "no
		// material list" and saves whole batches.
		if (CadEmptyUtils.isEmpty(materialRangeCollection) || CadEmptyUtils.isEmpty(bomMaterialIdList)) {
			return materialRangeList;
		}
		for (DynamicObject dynamicObject : materialRangeCollection) {
			// Each multi-select entry holds the picked material record under "fbasedataid". Empty
			// entries are skipped.
			DynamicObject baseDataDynamicObject = dynamicObject.getDynamicObject("fbasedataid");
			if (CadEmptyUtils.isEmpty(baseDataDynamicObject)){
				continue;
			}
			// The id used is the one from masterid, the same field the picker's exclusion filter
			// uses.
			DynamicObject materialDynamicObject = (DynamicObject) baseDataDynamicObject.get("masterid");
			if (!CadEmptyUtils.isEmpty(materialDynamicObject) &&	//物料非空
					!CadEmptyUtils.isEmpty(materialDynamicObject.getLong("id"))	//物料中的id非空
			){
				Long materialId = materialDynamicObject.getLong("id");	//获取物料Id
				//由于只将维护产品结果的物料更新到物料表中，所以过滤掉不需要维护的物料
				if (!bomMaterialIdList.contains(materialId)) {
					continue;
				}
				// The map keys "id", "materialattr" and "createorg" are the shape passed to
				// MaterialRangeImportHelper.saveAndUpdateMaterialRange.
				Map<String, Object> material = new HashMap<>(3);
				material.put("id", materialId);	//将物料id放在放在materila,Map的id键中
				material.put("materialattr", baseDataDynamicObject.getString("materialattr"));	//物料属性
				material.put("createorg", baseDataDynamicObject.getLong("createorg.id"));	//创建组织
				materialRangeList.add(material);
			}
		}
		return materialRangeList;
	}

	private Map<Long, Map<String, Object>> getTotalMaterialProduceList(Map<Long,
			Map<String, Object>> materialRangeMap,Map<Long, Map<String, Object>> groupMaterialMap) {
		LOG.info("getTotalMaterialProduceList materialRangeMap size={}, groupMaterialMap size={}",materialRangeMap.size(), groupMaterialMap.size());
		Map<Long, Map<String, Object>> totalMaterialMap = new HashMap<>();
		// Group entries go in first so that a range entry with the same material id replaces them.
		if (!CadEmptyUtils.isEmpty(groupMaterialMap)) {
			totalMaterialMap.putAll(groupMaterialMap);
		}
		if (!CadEmptyUtils.isEmpty(materialRangeMap)) {
			totalMaterialMap.putAll(materialRangeMap);
		}
		LOG.info("getTotalMaterialProduceList material totalMaterialMap size={}", totalMaterialMap.size());
		return totalMaterialMap;
	}
	/**
	 *  获取物料分类
	 */
	private List<Long> getMaterialGroupList(DynamicObjectCollection dynamicObjectCollection) {
		if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
			return new ArrayList<>();
		}
		List<Long> materialGroupList = new ArrayList<>();
		// Collects the id of each picked group and skips entries without a record.
		dynamicObjectCollection.forEach(item -> {
			DynamicObject dynamicObject = item.getDynamicObject("fbasedataid");
			if (!CadEmptyUtils.isEmpty(dynamicObject)) {
				materialGroupList.add(dynamicObject.getLong("id"));
			}
		});
		return materialGroupList;
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 自动带出标准分类
		getModel().setValue(ITEM_MATERIAL_GROUP_STANDARD, 730148448254487552L);
	}

	private Long getManaOrg(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The parameter is read as a String. A non-numeric value makes Long.parseLong throw, while
		// an empty or missing one gives 0.
		String manuOrg = (String) formShowParameter.getCustomParam("manuorg");
		if (CadEmptyUtils.isEmpty(manuOrg)){
			return 0L;
		}
		return Long.parseLong(manuOrg);
	}

	/**
	 * Returns the ids of materials in two fixed groups under the preset standard; the material
	 * picker excludes them.
	 */
	private List<Long> queryFilterMaterialIdByGroup() {
		// 需排除的物料分类
		List<Long> defaultFilterGroupIdList = new ArrayList<>();
		defaultFilterGroupIdList.add(1703587904586090496L);
		defaultFilterGroupIdList.add(1675236224446617600L);
		List<Long> materialIdList = MaterialGroupHelper.queryMaterialIdList(730148448254487552L, defaultFilterGroupIdList);
		return materialIdList;
	}
}
