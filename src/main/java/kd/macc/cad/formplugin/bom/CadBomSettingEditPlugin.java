/*
 * Drives the edit form of a cost BOM setting. It narrows the F7 pickers for cost type, material,
 * configuration code, BOM, BOM version, sub-element and BOM type, each built from the form's
 * current values when the picker opens. propertyChanged cascades edits: material sets business
 * control and version/auxprop visibility, BOM type auto-picks a unique BOM, and BOM back-fills
 * type, material, version, auxprop, configuration code and keycol. Before save or submit a
 * calculation key is built. isKeepAutoFill is shared between changeBom and propertyChanged so that
 * one programmatic write does not restart the cascade.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadBomSettingEditPlugin extends AbstractBillPlugIn {
	// 为false时跳过下一次字段值变更的自动带出
	private boolean isKeepAutoFill = true; 
	@Override
	public void initialize() {  
		super.initialize();  
	}

	// 注册监听插件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addListener();
	}
	/**
	 * Registers one before-F7 listener per field. Each lambda reads the model when the user opens
	 * the list, not when it is registered, so filters always reflect the values current at that
	 * moment.
	 */
	protected void addListener() {
		// 成本类型F7选择时的过滤
		BasedataEdit costType = this.getControl("costtype");
		costType.addBeforeF7SelectListener(evt->{
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
	    	DynamicObject[] costTypes=ElementRelationHelper.getModeCostTypes();
	    	Set<Object> costs=ElementRelationHelper.getCostTypeIds(costTypes);
	    	// With no eligible cost types the filter id = -1 makes the picker show nothing, rather
	    	// than dropping the restriction and listing every cost type.
	    	if(!CadEmptyUtils.isEmpty(costs)) {
	    		filters.add(new QFilter("id", "in", costs));
			}else {
				filters.add(new QFilter("id", "=", -1L));
			}
			filterParameter.setQFilters(filters);
		   
		});

		BasedataEdit mat = this.getControl("material");
		mat.addBeforeF7SelectListener(evt->{
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
			this.getModel().getDataEntity().getDynamicObject("bomversion");
			// Candidate materials come from audited, enabled cost BOMs visible to the cost type's
			// creating org (see getBomMatIds).
			Set<Long> matIds = getBomMatIds(ct);
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(new QFilter("id", "in", matIds));
			filters.add(new QFilter("enableproduct", "=", true));
			filters.add(new QFilter("configproperties", "!=", "2"));
			DynamicObject configuredCodeObj=(DynamicObject)this.getModel().getValue("configuredcode");
			DynamicObject tracknumber=(DynamicObject)this.getModel().getValue("tracknumber");
			if(configuredCodeObj!=null || tracknumber!=null) {
				// A missing configuration code or track number is passed as 0L so the helper still
				// gets both arguments.
				Set<Long> materialBySalOrder =ConfigTrackHelper.getMaterialBySalOrder(configuredCodeObj==null?0L:configuredCodeObj.getLong("id"), tracknumber==null?0L:tracknumber.getLong("id"));
				// An empty result adds no extra restriction, so the picker then falls back to the
				// BOM-material, product and configproperties filters only.
				if(!CadEmptyUtils.isEmpty(materialBySalOrder)) {
					filters.add(new QFilter("id", "in", materialBySalOrder));	
				}
			}
			filterParameter.setQFilters(filters);
		   
		});
		//配置号
		BasedataEdit configuredcode = this.getControl("configuredcode");
		configuredcode.addBeforeF7SelectListener(evt->{
			DynamicObject materialDy=(DynamicObject)this.getModel().getValue("material");
			if(materialDy!=null) {
				ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				// Appends to the picker's existing filter list instead of replacing it, so filters
				// already on the list stay in force; without a chosen material nothing is added.
				List<QFilter> qFilters = filterParameter.getQFilters();
				List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(materialDy.getLong("id")));
				if(!CadEmptyUtils.isEmpty(configCodeIds)) {
					qFilters.add(new QFilter("id", "in", configCodeIds));
				}
			}
		});
		BasedataEdit bom = this.getControl("bom");
		bom.addBeforeF7SelectListener(evt->{
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			// BOM类型
			DynamicObject formBomType = this.getModel().getDataEntity().getDynamicObject("bomtype");
			if(formBomType!=null) {
				filters.add(new QFilter("type", "=", formBomType.getPkValue()));
			}
			// 产品
			DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
			// A chosen material matches BOMs by master id; otherwise the candidates are materials
			// linked to the cost type's creating org.
			if(material != null){
				filters.add(new QFilter("material.masterid", "=", material.getLong("masterid")));
			}else {
				//成本中心 找成本中心的组织 再找创建的物料一致的BOM明细返回
				DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
				List<Long> matIds = ElementRelationHelper.getMatIdsBy(ct.getDynamicObject("createorg").getLong("id"));
				if(!CadEmptyUtils.isEmpty(matIds)) {
					filters.add(new QFilter("material.masterid", "in", matIds));
				}
			}
			// 产品版本
			DynamicObject version = this.getModel().getDataEntity().getDynamicObject("bomversion");
			// The version filter applies only when isbomversion is set, which
			// showOrHideVersionAndAssistPropBy writes from the material; a missing version maps to
			// -1 and fails the > 0 test, so no filter is added.
			if (this.getModel().getDataEntity().getBoolean("isbomversion")) {
				Long vid = Optional.ofNullable(version).map(s -> s.getLong("id")).orElse(-1L);
				if (vid > 0L) {
					filters.add(new QFilter("version", "=", vid));
				}
			}
			// 辅助属性
			DynamicObject auxprop = this.getModel().getDataEntity().getDynamicObject("auxprop");
			if (this.getModel().getDataEntity().getBoolean("isauxprop")) {
				Long aid = Optional.ofNullable(auxprop).map(s -> s.getLong("id")).orElse(-1L);
				if (aid > 0L) {
					filters.add(new QFilter("auxproperty", "=", aid));
				}
			}
			//BOM明细引用成本中心唯一
			List<Long> settingIds =getSettingIdByCostType();
			if(!settingIds.isEmpty()) {
				filters.add(new QFilter("id", "not in", settingIds));
			}
			filterParameter.setQFilters(filters);

		});
		BasedataEdit matVer = this.getControl("bomversion");
		matVer.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			// 产品
			DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
			if (material != null) {
				filters.add(new QFilter("material", "=", material.getPkValue()));
			}
			filterParameter.setQFilters(filters);

		});
		BasedataEdit subElement = this.getControl("chargedefsubelement");
		subElement.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			// Appends a type = "002" filter to the sub-element list's existing filters.
			filterParameter.getQFilters().add(new QFilter("type", "=", "002"));
		});
		BasedataEdit bomType = this.getControl("bomtype");
		bomType.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			filterParameter.getQFilters().add(new QFilter("purpose", "not in", new String[]{"B", "C"}));
		});
	}
	
	/**
	 * Queries cad_bomsetting for rows with the same cost type and a different id than the current
	 * record, and returns their bom values. Both the BOM picker and setBom use the result as a
	 * "not in" list. The cost type must already be set, since its id is read without a null check.
	 */
	public List<Long> getSettingIdByCostType(){
		DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
		Long id = (Long)this.getModel().getValue("id");
		
		QFilter costTypeQF = new QFilter("costtype", "=", costType.getLong("id"));
		QFilter idQF = new QFilter("id", "!=", id);
		
		DynamicObjectCollection routerSettingIds = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[] { costTypeQF, idQF });
		
		List<Long> idList = DynamicObjectHelper.getIdList(routerSettingIds,"bom");
	
		return idList;
	}

	/**
	 * Collects material ids of cost BOMs with status "C" and enable = true. When a cost type is
	 * given, it also applies the base-data visibility filter of that cost type's creating org; a
	 * null filter from the helper is skipped. The DataSet is closed by try-with-resources even if
	 * reading fails, and null rows are skipped.
	 */
	private static Set<Long> getBomMatIds(DynamicObject ct) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", true));
		if (ct != null) {
			Long orgId = ct.getDynamicObject("createorg").getLong("id");
			QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("cad_costbom", orgId);
			if (matOrgFilter != null) {
				filters.add(matOrgFilter);
			}
		}
		Set<Long> matIds = new HashSet<>(200);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getBomMatIds", "cad_costbom", "material",
				filters.toArray(new QFilter[0]), null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				if (row == null) {
					continue;
				}
				matIds.add(row.getLong("material"));
			}
		}
		return matIds;
	}

	/**
	 * One suppressed event per false flag: the flag is reset, then the event is ignored. Example:
	 * changeBom sets it false and writes bomtype; the bomtype event returns here instead of
	 * clearing bom and re-running setBom, which would wipe the BOM the user just chose.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so the handler assumes a single-field
		// change.
		Object newValue = e.getChangeSet()[0].getNewValue();

		if(!isKeepAutoFill){
			isKeepAutoFill=true;
			return;
		}
		
		switch (e.getProperty().getName()) {
		case "material":
			// Business control and visibility are refreshed before dependent fields are cleared,
			// so the isbomversion and isauxprop flags are current for any BOM lookup that follows.
			changeMaterial();
			clearFieldValue("bomtype", "bomversion", "auxprop", "configuredcode");
			break;
		case "bomtype":
			// Clearing first ensures a BOM of the old type does not survive when setBom finds zero
			// or several matches.
			clearFieldValue("bom");
			setBom();
			break;
		case "bom":
			// changeBom fills only empty type and material fields; the version, auxprop,
			// configuration code and keycol copy then uses the material that may just have been
			// set.
			changeBom((DynamicObject) newValue);
			updateBomVersionAndAuxpty((DynamicObject) newValue);
			break;
		case "considersubmaterialloss":
			this.getView().setEnable((Boolean) newValue, "lossrateformula");
			break;
		case "chargedefsubelement":
			if(newValue!=null)
				this.getView().setEnable(true, "chargestdrate");
			else
				this.getView().setEnable(false, "chargestdrate");
			break;
		case "matcalcprop":
			// Any value other than "B" turns isdowncalc on; ispurprices enablement is then
			// recomputed from the same property.
			this.getModel().setValue("isdowncalc", !"B".equals(newValue));
			setPurPricesEnable();
			break;
		case "configuredcode":
			// A configuration code drives both the material and the track number, while a track
			// number drives only the configuration code.
			ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(),null);
			ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), null);
			break;
		case "tracknumber":
			ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), null);
			break;
		}
	}

	/**
	 * Only calculation property "A" enables ispurprices; for any other value the box is disabled
	 * and reset to false, so a stale true is not kept on a locked field.
	 */
	private void setPurPricesEnable() {
		String calcProp=this.getModel().getDataEntity().getString("matcalcprop");
		if("A".equals(calcProp))
			this.getView().setEnable(true, "ispurprices");
		else {
			this.getView().setEnable(false, "ispurprices");
			this.getModel().setValue("ispurprices", false);
		}
	}

	/**
	 * Back-fills header fields from the chosen BOM without overwriting what the user has already
	 * set. Each programmatic write is preceded by isKeepAutoFill = false, so its own change event
	 * is swallowed.
	 */
	private void changeBom(DynamicObject bom) {
		if (bom == null) {
			return;
		}
		// 带出BOM类型
		DynamicObject bomType = bom.getDynamicObject("type");
		DynamicObject formBomType = this.getModel().getDataEntity().getDynamicObject("bomtype");
		if(bomType!=null&&formBomType==null) {
			isKeepAutoFill=false;
			this.getModel().setValue("bomtype", bomType);
		}
		// 带出product
		DynamicObject formMat = this.getModel().getDataEntity().getDynamicObject("material");
		// Loads the full cost BOM record by primary key to read the material master id.
		DynamicObject bomDb = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "cad_costbom");
		Long bomMatId = Optional.ofNullable(bomDb.getDynamicObject("material")).map(s->s.getLong("masterid")).orElse(null);
		if(formMat==null&& bomMatId!=null) {
			// The material event is suppressed, so changeMaterial is called directly to run the
			// business control and visibility updates the event would have triggered, without
			// clearing bomtype, bomversion, auxprop or configuredcode.
			isKeepAutoFill=false;
			this.getModel().setValue("material", bomMatId);
			changeMaterial();
		}
	}

	/**
	 * A null material clears bizctrl; a material whose control name is empty leaves the previous
	 * bizctrl value unchanged.
	 */
	private void changeBizCtrl(DynamicObject mat) {
		if (mat == null) {
			this.getModel().setValue("bizctrl", null);
		} else {
			String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
			if (StringUtils.isNotEmpty(bizCtrlName)) {
				this.getModel().setValue("bizctrl", bizCtrlName);
			}
		}
	}

	private void changeMaterial() {
		// 带出配置项控制
		DynamicObject mat = this.getModel().getDataEntity().getDynamicObject("material");
		changeBizCtrl(mat);
		// 产品版本和辅助属性显隐
		showOrHideVersionAndAssistPropBy(mat);
	}

	private void clearFieldValue(String... fields) {
		for (String field : fields) {
			this.getModel().setValue(field, null);
		}
	}

	/**
	 * Rebuilds the same filters as the BOM picker from the current header and queries matching
	 * cost BOM ids. A value is written only when exactly one BOM matches; zero or several leave
	 * the bom field empty for the user to choose.
	 */
	private void setBom() {
		List<QFilter> filters = new ArrayList<>();
		// 根据BOM类型带出BOM明细
		DynamicObject bomType = this.getModel().getDataEntity().getDynamicObject("bomtype");
		if(bomType != null){
			filters.add(new QFilter("type", "=", bomType.getPkValue()));
		}

		// 产品
		DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
		if(material != null){
			filters.add(new QFilter("material.masterid", "=", material.getLong("masterid")));
		}else {
			//成本中心 找成本中心的组织 再找创建的物料一致的BOM明细返回
			DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
			// Unlike the picker, the no-material fallback uses getBomMatIds, i.e. audited, enabled
			// BOM materials of the cost type's org.
			Set<Long> matIds = getBomMatIds(ct);
			if(!CadEmptyUtils.isEmpty(matIds)) {
				filters.add(new QFilter("material.masterid", "in", matIds));
			}
		}
		// 产品版本
		DynamicObject version = this.getModel().getDataEntity().getDynamicObject("bomversion");
		if (this.getModel().getDataEntity().getBoolean("isbomversion")) {
			Long vid = Optional.ofNullable(version).map(s -> s.getLong("id")).orElse(-1L);
			if (vid > 0L) {
				filters.add(new QFilter("version", "=", vid));
			}
		}
		// 辅助属性
		DynamicObject auxprop = this.getModel().getDataEntity().getDynamicObject("auxprop");
		if (this.getModel().getDataEntity().getBoolean("isauxprop")) {
			Long aid = Optional.ofNullable(auxprop).map(s -> s.getLong("id")).orElse(-1L);
			if (aid > 0L) {
				filters.add(new QFilter("auxproperty", "=", aid));
			}
		}
		//BOM明细引用成本中心唯一
		List<Long> settingIds =getSettingIdByCostType();
		if(!settingIds.isEmpty()) {
			filters.add(new QFilter("id", "not in", settingIds));
		}
		
		DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "id", filters.toArray(new QFilter[0]));
		if(!CadEmptyUtils.isEmpty(boms) && boms.size()==1){//带出BOM编码, 唯一值才带出编码
			this.getModel().setValue("bom", boms.get(0).getLong("id"));
		}
	}

	/**
	 * Besides showing or hiding the fields, stores the material's version and auxprop switches in
	 * isbomversion and isauxprop, which the BOM filters read later.
	 */
	private void showOrHideVersionAndAssistPropBy(DynamicObject mat) {
		boolean showMatversion = BomRouterHelper.isEnableMatversion(mat);
		boolean showAssistProp = BomRouterHelper.isEnableAuxprop(mat);
		this.getView().setVisible(showMatversion, "bomversion");
		this.getView().setVisible(showAssistProp, "auxprop");
		this.getModel().setValue("isauxprop", showAssistProp);
		this.getModel().setValue("isbomversion", showMatversion);
	}

	/**
	 * Takes the cost type from the custom show parameter "costtype", then applies the
	 * material-based visibility and the enable states of the loss-rate formula, chargestdrate and
	 * bomversion. Resetting the changed flag keeps these programmatic writes from marking a
	 * freshly opened form as modified.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		this.getModel().setValue("costtype", fsp.getCustomParam("costtype"));
		changeMaterial();
		dealFormulaHide();
		DynamicObject defSunElement = (DynamicObject)this.getModel().getValue("chargedefsubelement");
		if(defSunElement==null)
			this.getView().setEnable(false, "chargestdrate");
		
		//受成本中心是否使用产品版本 控制版本字段产品版本输入
		DynamicObject costTypeDy = (DynamicObject)this.getModel().getValue("costtype");
		if(!CadEmptyUtils.isEmpty(costTypeDy)) {
			// When the cost type does not use material versions, bomversion stays locked whatever
			// the material allows.
			if(!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
				this.getView().setEnable(Boolean.FALSE, "bomversion");
			}
		}
		this.getModel().setDataChanged(false);
		setPurPricesEnable();
	}

	/**
	 * The loss-rate formula is editable only while considersubmaterialloss is on; propertyChanged
	 * later toggles it as the box changes.
	 */
	private void dealFormulaHide() {
		boolean considerSubMaterialLoss = (boolean) this.getModel().getValue("considersubmaterialloss");
		if(!considerSubMaterialLoss) {
			this.getView().setEnable(false, "lossrateformula");
		}
	}

	/**
	 * 补充字段值
	 *
	 * @param bom
	 */
	private void updateBomVersionAndAuxpty(DynamicObject bom) {
		if (bom == null) {
			return;
		}
		DynamicObject version = bom.getDynamicObject("version");
		DynamicObject auxproperty = bom.getDynamicObject("auxproperty");
		DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
		// 根据产品是否启用版本和辅助属性带出 bomversion 和 auxprop
		DynamicObject mat = this.getModel().getDataEntity().getDynamicObject("material");
		DynamicObject costTypeDy = (DynamicObject)this.getModel().getValue("costtype");
		if (BomRouterHelper.isEnableMatversion(mat)) {//启用产品版本
			if (version != null) {
				this.getModel().setValue("bomversion", version.getPkValue());
			}
		}
		if(configuredcode != null){
			this.getModel().setValue("configuredcode", configuredcode.getPkValue());
		}
		this.getModel().setValue("keycol", bom.getString("keycol"));
		//当受成本中心是否使用产品版本=否,则产品版本不带出
		if(!CadEmptyUtils.isEmpty(costTypeDy)) {
			if(!CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
				this.getModel().setValue("bomversion", null);
			}
		}
		
		if (BomRouterHelper.isEnableAuxprop(mat)) {//启用辅助属性
			if (auxproperty != null) {
				this.getModel().setValue("auxprop", auxproperty.getPkValue());
			}
		}
	}

	/**
	 * After an audit the form reloads its data through the refresh operation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key){
			case "audit":
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * For every operation, auxprop is first replaced with the value CalcDimenHelper derives from
	 * the material and current auxprop. Save and submit additionally build a calculation key from
	 * material master id, that auxprop, configuration code, track number, project and lot, then
	 * store the key string and its id on the record.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((FormOperate) args.getSource()).getOperateKey();
		
		Long affectAuxpty = CalcDimenHelper.getAffectAuxpty(getModel().getValue("material"), getModel().getValue("auxprop"));
		getModel().setValue("auxprop", affectAuxpty);

		// 保存或提交时生成计算键
		if ("save".equals(key) || "submit".equals(key)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			Map<String, Object> keycolMap = new HashMap<>(16);
			// The master id rather than the material row id is used, so the key groups by base
			// material.
			keycolMap.put("material", dataEntity.get("material.masterid"));//取物料基础id
			keycolMap.put("auxproperty", affectAuxpty);
			keycolMap.put("configuredcode", dataEntity.getLong("configuredcode.id"));
			keycolMap.put("tracknumber", dataEntity.getLong("tracknumber.id"));
			keycolMap.put("project", dataEntity.getLong("project.id"));
			keycolMap.put("lot", dataEntity.getString("lot"));

			Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
			this.getModel().setValue("keycol", calcKey.getKeycol());
			this.getModel().setValue("keycolid", calcKey.getId());
		}
	}

}
