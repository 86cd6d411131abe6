package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the system parameter page. It restricts the F7 lookups on each entry and reloads
 * the cost-account, accumulation and setting tabs. For each tab it caches the keys of the rows it
 * loaded.
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

	protected void addListener() {
		BasedataEdit costCenter = getControl("costcenter");

		costCenter.setF7MultipleSelect(false);

		costCenter.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();

			// 过滤已选成本中心
			List<QFilter> filters = new ArrayList<>();
			// This includes the current row's own cost center, so the lookup never offers a center
			// that any row already holds. It is null when the entry has no rows.
			List<Object> costCenters = getAllSelectCostCenterId();
			if (!CadEmptyUtils.isEmpty(costCenters)) {
				filters.add(new QFilter("id", QCP.not_in, costCenters));
			}
			// 过滤当前核算组织下的成本中心
			int index = getModel().getEntryCurrentRowIndex("paramlist");

			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("paramlist", index);
			if (row != null && row.getDynamicObject("accountorg") != null) {
				filters.add(new QFilter("accountorg", QCP.equals, row.getDynamicObject("accountorg").getPkValue()));
			} else {
				// A row without an accounting org keeps the org condition, narrowed to id 0,
				// instead of dropping it and listing centers of every org.
				filters.add(new QFilter("accountorg", QCP.equals, 0L));
			}
			filters.add(new QFilter("orgduty", QCP.equals, 4L));

			filterParameter.setQFilters(filters);
		});

		BasedataEdit actOrg = getControl("actorg");
		actOrg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				// An empty permission list still filters, by id 0, rather than leaving the lookup
				// unrestricted.
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit accountOrg = getControl("accountorg");
		accountOrg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			// 成本中心为空时，不按成本中心过滤
			int index = getModel().getEntryCurrentRowIndex("paramlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("paramlist", index);
			// Once a cost center is chosen, the accounting org is pinned to that center's own org.
			// A center with no org pins the id to -1. Either way the permission filter below still
			// applies.
			if (row != null && row.getDynamicObject("costcenter") != null) {
				DynamicObject centerOrg = row.getDynamicObject("costcenter").getDynamicObject("accountorg");
				if (centerOrg != null) {
					filters.add(new QFilter("id", QCP.equals, centerOrg.getPkValue()));
				}else {
					filters.add(new QFilter("id", QCP.equals, -1L));
				}
			}
			// 过滤有权限的核算组织
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit transactiontype = getControl("transactiontype");
		transactiontype.addBeforeF7SelectListener(evt -> {
			DynamicObject paramlist = (DynamicObject) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("paramlist").get(evt.getRow());
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("id", QCP.in, getTransTypeFilter(paramlist)));
			filterParameter.setQFilters(filters);
		});

		BasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit costaccount = getControl("costaccount");
		costaccount.addBeforeF7SelectListener(evt -> {
			int index = getModel().getEntryCurrentRowIndex("accountparamlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("accountparamlist", index);
			// The cost account lookup needs the row's accounting org. Without one it shows a tip
			// and cancels the lookup.
			if (row != null && row.getDynamicObject("org") == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12",
						"macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				DynamicObject currOrg = row.getDynamicObject("org");
				ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
						.getListFilterParameter();
				QFilter enabledCostAccountIdsFilter = StartCostHelper
						.getEnableQfilterByOrg(currOrg.getLong("id"), null, getView().getFormShowParameter().getAppId());
				// This appends to the list's existing filters instead of replacing them as the
				// other lookups do.
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(enabledCostAccountIdsFilter);
			}
		});

		BasedataEdit settingOrg = getControl("settingorg");
		// The settingorg control is null-checked because the form may not contain it.
		if(settingOrg!=null) {
			settingOrg.addBeforeF7SelectListener(evt -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				List<QFilter> filters = new ArrayList<>();
				List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
				if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
					filters.add(new QFilter("id", QCP.equals, 0L));
				} else {
					filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
				}
				filterParameter.setQFilters(filters);
			});

		}
		BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
		restoreGetDataRange.addBeforeF7SelectListener(evt ->{
			// 还原计算范围包含暂估采购入库单时，只可选同一还原维度下其他分录的成本账簿，且核算组织与当前分录不同；否则不可选
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			int index = getModel().getEntryCurrentRowIndex("accountparamlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("accountparamlist", index);
			String restoredimension=row.getString("restoredimension");
			String restorecalcrange=row.getString("restorecalcrange");
			Long accountId=row.getLong("costaccount.id");
			Long orgId=row.getLong("org.id");
			// The data range is selectable only when this row's calc range includes the
			// purchase-in bill option and the row has a cost account. Any other case falls through
			// to the id 0 filter at the end.
			if(StringUtils.isNotEmpty(restorecalcrange)&&restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())&&!CadEmptyUtils.isEmpty(accountId)) {
				Set<Long> accountIds = new HashSet<>();
				DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
				for (DynamicObject dynObj : objList) {
					String dynRestoredimension = dynObj.getString("restoredimension");
					String dynRestorecalcrange=dynObj.getString("restorecalcrange");
					// This is a substring test on the stored range value. Matching rows must also
					// share this row's restore dimension.
					if(StringUtils.isNotEmpty(dynRestorecalcrange)&&dynRestorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())&&restoredimension.equals(dynRestoredimension)) {//获取已选成本账簿的分录数据
						Long id = dynObj.getLong("costaccount.id");
						if (!CadEmptyUtils.isEmpty(id)) {
							accountIds.add(id);
						}
					}
				}
				if(!accountIds.isEmpty()) {
					// The current row matches its own criteria, so its account is always collected
					// and must be removed. A row can't take data from its own account.
					accountIds.remove(accountId);
					qFilters.add(new QFilter("id", QCP.in, accountIds));
					qFilters.add(new QFilter("calorg", "!=", orgId));//核算组织不能与当前分录的核算组织一致
					return;
				}
			}
			qFilters.add(new QFilter("id", QCP.equals, 0L));
		});
	}

	/**
	 * Returns null for an empty entry. It returns an empty list when rows exist but none has a
	 * cost center.
	 */
	private List<Object> getAllSelectCostCenterId() {
		DynamicObjectCollection cols = getModel().getEntryEntity("paramlist");
		if (CadEmptyUtils.isEmpty(cols)) {
			return null;
		}
		List<Object> list = new ArrayList<>();
		for (DynamicObject row : cols) {
			DynamicObject costCenter = row.getDynamicObject("costcenter");
			if (costCenter == null) {
				continue;
			}
			list.add(costCenter.getPkValue());
		}
		return list;
	}

   	/**
   	 * Each fill clears its entry before loading, so calling this again replaces rows instead of
   	 * appending.
   	 */
   	private void fillForm() {
		// 填充成本核算参数页签
		fillAccountParamForm();

		// 填充累计参数页签
		fillAccumulParamForm();

		// 填充设置页签
		fillSettingParamForm();
	}

	private void fillSettingParamForm() {
		final String appId = getView().getFormShowParameter().getAppId();
		// The entry is cleared first. If no params are found it stays empty and the early return
		// skips updateView.
		getModel().deleteEntryData("settingparmlist");
		DynamicObject[] params = querySettingParams(appId);

		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		// The setValue calls run between beginInit and endInit, so the model treats them as
		// initialisation rather than as user edits.
		getModel().beginInit();
		// The entry was just cleared, so the returned indexes run from 0 and can index params
		// directly.
		int[] indexs = getModel().batchCreateNewEntryRow("settingparmlist", params.length);
		for (int index : indexs) {
			getModel().setValue("settingorg", params[index].get("actorg"), index);
			getModel().setValue("effectcontrol", params[index].get("effectcontrol"), index);
			getModel().setValue("hourexpense", params[index].get("hourexpense"), index);
			getModel().setValue("startbomrouterule", params[index].get("startbomrouterule"), index);
		}
		getModel().endInit();

		getView().updateView("settingparmlist");
	}

	private DynamicObject[] querySettingParams(final String appId) {
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			// With no permitted org, -1 still filters the query instead of dropping the org
			// condition.
			acctOrgFilter = new QFilter("actorg", QCP.equals, -1L);
		} else {
			acctOrgFilter = new QFilter("actorg", QCP.in, hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", QCP.equals, "settingtabpage");
		acctOrgFilter.and("appnum", QCP.equals, appId);
		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,actorg,effectcontrol,hourexpense,startbomrouterule", new QFilter[] { acctOrgFilter });
		// Callers get an empty array, never null.
		return ((costAccumulParams == null) ? new DynamicObject[0] : costAccumulParams);
	}

	private void fillAccountParamForm() {
		Set<String> preAccountParams = new HashSet<>(10);
		getModel().deleteEntryData("accountparamlist");
		String appNum = getView().getFormShowParameter().getAppId();
		getModel().setValue("appnum", appNum);
		DynamicObject[] params = queryCostAccountParams(appNum);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("accountparamlist", params.length);

		for (int index : indexs) {
			getModel().setValue("org", params[index].get("org"), index);
			getModel().setValue("costaccount", params[index].get("costaccount"), index);
			getModel().setValue("isupdatebyperiod", params[index].get("isupdatebyperiod"), index);
			getModel().setValue("isallupdate", params[index].get("isallupdate"), index);
			getModel().setValue("isMergeBill", params[index].get("isMergeBill"), index);
			getModel().setValue("reductstrategy", params[index].get("reductstrategy"), index);
			getModel().setValue("outsourceprice", params[index].get("outsourceprice"), index);
			getModel().setValue("calckeyfield", params[index].get("calckeyfield"), index);
			getModel().setValue("reductcalckeycol", params[index].get("reductcalckeycol"), index);
			getModel().setValue("matlevelcalckey", params[index].get("matlevelcalckey"), index);
			getModel().setValue("reductrestorekeycol", params[index].get("reductrestorekeycol"), index);

			Object assistant=params[index].get("assistant");
			// An empty assistant value is shown as the direct-transfer method.
			getModel().setValue("assistant",ObjectUtils.isEmpty(assistant)?AssistantEnum.DIVIDE_DIRECT.getValue():assistant,index);//辅助方法默认为直接转汇法
			String restoredimension = params[index].getString("restoredimension");
			getModel().setValue("restoredimension",restoredimension,index);
			String restoreCalcRange=params[index].getString("restorecalcrange");

			if(StringUtils.isEmpty(restoreCalcRange)) {
				// An empty calc range falls back to the default range. This keeps the contains
				// check below off a null value.
				restoreCalcRange=SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue();//为空时取默认还原计算范围
			}
			getModel().setValue("restorecalcrange",restoreCalcRange,index);
			boolean isContainsPurbill=restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());//判断包含选择暂估采购入库单对应的条件
			BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
			// Each row's data range is editable only when its calc range includes the purchase-in
			// bill option.
			restoreGetDataRange.setEnable("",isContainsPurbill, index);

			DynamicObjectCollection restoregegetdataranges = params[index].getDynamicObjectCollection("restoregetdatarange");
			List<Long> baseDataIdList = getBaseDataIdList(restoregegetdataranges);
			getModel().setValue("restoregetdatarange", baseDataIdList.toArray(), index);
			DynamicObject org1 = (DynamicObject)getModel().getValue("org",index);
			DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount",index);
			// The key is orgId@accountId, for example org 100 with account 200 gives "100@200".
			// The Set drops duplicate pairs.
			String str=org1.get("id")+"@"+costAccount.get("id");
			preAccountParams.add(str);
		}
		getModel().endInit();
		getView().updateView("accountparamlist");
		String preAccountParamsStr = StringUtils.join(preAccountParams.toArray(), ",");
		// This is cached as a comma-joined list, for example "100@200,101@201".
		getPageCache().put("PreAccountParams", preAccountParamsStr);
	}

	private void fillAccumulParamForm() {
		fillTimeParams();
		fillBizParams();
		getView().updateView("costaccumultabpage");
	}

	private void fillTimeParams() {
		Set<String> preTimeAccumulParams = new HashSet<>(10);
		getModel().deleteEntryData("timelist");
		DynamicObject[] params = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("timelist", params.length);

		for (int index : indexs) {
			getModel().setValue("actorg", params[index].get("actorg"), index);

			String importScopePeriodStr = params[index].getString("importperiodscope");
			if (!CadEmptyUtils.isEmpty(importScopePeriodStr)) {
				String[] importScopes = importScopePeriodStr.split(",");
				// Splits the stored scope, drops empty items and removes duplicates. For example
				// "1,,2,1" becomes "1" and "2". The rejoined order is not guaranteed.
				Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
				String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
				getModel().setValue("importperiodscope", selectedImportPeriodScope, index);
				getModel().setValue("ispreviousoneton", params[index].get("ispreviousoneton"), index);

				DynamicObject actOrg = ((DynamicObject) getModel().getValue("actorg", index));
				String periodStr = (String) getModel().getValue("importperiodscope", index);
				// A row without an actorg is passed org id 0.
				getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), AppIdHelper.getCurAppNum(getView())), index);
				DynamicObject org1 = (DynamicObject)getModel().getValue("actorg",index);
				// Only rows with a non-empty import scope are recorded in PreTimeAccumulParams.
				String str=org1.getString("id");
				preTimeAccumulParams.add(str);
			}

		}
		getModel().endInit();
		String preAccumulParamsStr = StringUtils.join(preTimeAccumulParams.toArray(), ",");
		getPageCache().put("PreTimeAccumulParams", preAccumulParamsStr);
	}

	private void fillBizParams() {
		String appId=getView().getFormShowParameter().getAppId();
		Set<String> preAccumulParams = new HashSet<>(10);
		getModel().deleteEntryData("paramlist");
		DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("paramlist", params.length);

		for (int index : indexs) {
			getModel().setValue("accountorg", params[index].get("accountorg"), index);
			getModel().setValue("costcenter", params[index].get("costcenter"), index);

			DynamicObjectCollection transactiontypes = params[index].getDynamicObjectCollection("transactiontype");
			List<Long> baseDataIdList = getBaseDataIdList(transactiontypes);
			getModel().setValue("transactiontype", baseDataIdList.toArray(), index);
			getModel().setValue("plancollecttype", params[index].get("plancollecttype"), index);
			getModel().setValue("completetype", params[index].get("completetype"), index);
			getModel().setValue("resourceusetype", params[index].get("resourceusetype"), index);
			getModel().setValue("mfgfeebilltype", params[index].get("mfgfeebilltype"), index);
			getModel().setValue("matcollectway", params[index].get("matcollectway"), index);
			getModel().setValue("warehousepoint", params[index].get("warehousepoint"), index);
			// In the aca app, completetype and matcollectway are read-only on every loaded row.
			if ("aca".equals(appId)) {
				this.getView().setEnable(Boolean.FALSE, index, new String[] { "completetype" });
				this.getView().setEnable(Boolean.FALSE, index, new String[] {"matcollectway"});
				this.getView().setEnable(Boolean.FALSE, index, new String[] {"matcollectway"});
			}
			String completetype = (String)params[index].get("completetype");
			// The range fields stay editable only when their type selects the object rule.
			// Otherwise they are disabled but still loaded below.
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completetype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"billrange"});
			}
			String plancollecttype = (String)params[index].get("plancollecttype");
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(plancollecttype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"plancollectrange"});
			}
			String resourceusetype = (String)params[index].get("resourceusetype");
			if (!SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(resourceusetype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"resourcerange"});
				// This overwrites the warehousepoint value loaded above. So this step must come
				// after that load, or the stored true value would survive.
				getModel().setValue("warehousepoint", Boolean.valueOf(false), index);
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"warehousepoint"});
			} else {
				getView().setEnable(Boolean.valueOf(true), index, new String[] {"warehousepoint"});
			}
			String matCollectWay = (String)params[index].get("matcollectway");
			if (!"INNERSYSIMPORT".equals(matCollectWay)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"matcollectrange"});
			}

			String planRange = params[index].getString("plancollectrange");
			// Only non-null ranges are written, so a missing range leaves the row's default.
			if (planRange != null) {
				getModel().setValue("plancollectrange", planRange, index);
			}

			String range = params[index].getString("billrange");
			if (range != null) {
				getModel().setValue("billrange", range, index);
			}

			String matcollectrange = params[index].getString("matcollectrange");
			if (matcollectrange != null) {
				getModel().setValue("matcollectrange", matcollectrange, index);
			}

			String resourcerange = params[index].getString("resourcerange");
			if (resourcerange != null) {
				getModel().setValue("resourcerange", resourcerange, index);
			}

			getModel().setValue("isautoupdate", params[index].get("isautoupdate"), index);

			DynamicObject org1 = (DynamicObject)getModel().getValue("accountorg", index);
			String str = org1.getString("id");
			preAccumulParams.add(str);
			
			
			DynamicObject accOrg=((DynamicObject)params[index].get("accountorg"));
			DynamicObject costCenter=((DynamicObject)params[index].get("costcenter"));
			// A row without a cost center looks up the calc method with center id 0.
			String costCalMethod=CostObjectHelper.getCostCalMethod(Long.parseLong(accOrg.getPkValue().toString()), costCenter==null?0L:costCenter.getLong("id"));
			//核算方法为BIZTYPE_SO或BIZTYPE_FL时，交易类型字段设置为不可编辑
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)||CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[]{"transactiontype"});
			}
		}
		getModel().endInit();

		// This stores the accounting org ids of the loaded rows, comma-joined, with duplicates
		// removed by the Set.
		String preAccumulParamsStr = StringUtils.join(preAccumulParams.toArray(), ",");
		getPageCache().put("PreAccumulParams", preAccumulParamsStr);
	}

}
