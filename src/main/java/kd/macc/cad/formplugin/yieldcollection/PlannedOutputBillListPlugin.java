/*
 * Backs the list page of planned output collection bills ("cad_plannedoutputbill"). Filter panel
 * events keep the chosen accounting org, cost center, manufacturing org and multi-selected cost
 * centers in the page cache. Those cached values then filter the list, seed opened bill forms, and
 * drive the import from internal systems. When opened from the home page, afterCreateNewData arms
 * two one-shot flags, which filterContainerInit and setFilter each consume once to apply the
 * passed defaults and serialized filter. Business-date changes and deletes of date-modified bills
 * run as a check, then a modal or confirm dialog, then a callback that finishes the work.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.planoutput.PlanOutputService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.costobject.BaseCostObjectListPlugin;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;

public class PlannedOutputBillListPlugin extends BaseCostObjectListPlugin {

	private static final Log logger = LogFactory.getLog(PlannedOutputBillListPlugin.class);
	/**
	 * Set in afterCreateNewData and cleared in filterContainerInit after the home-page defaults
	 * are written into the filter columns, so those defaults are applied on the first panel init
	 * only.
	 */
	private boolean isFirstInitFilterByMainPage = false;
	/**
	 * Counterpart for setFilter: the serialized home-page filter replaces the list filters on the
	 * first query only, and later queries use the panel's own filters.
	 */
	private boolean isfirstSetFilterByMainPage = false;
	/**
	 * Page cache key for the JSON set of values offered by the "costcenter.name" filter column;
	 * beforeItemClick reads it to tell whether any cost center is available at all.
	 */
	private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
	private static final String closeBack_importResult = "importResult";
	/**
	 * Used both as the confirm callback id and as the OperateOption variable name when delete is
	 * re-run after the user confirms.
	 */
	private static final String BIZDATE_DEL_CHERCK ="bizDateDelCherck";
	/**
	 * Cost center combo items of the cached accounting org, rebuilt in filterContainerInit and
	 * filterContainerSearchClick; a searched cost center not among them is blanked out.
	 */
	private List<ComboItem> costCenterComboItemListBy;
	private static final String closeBack_bizDate ="bizDateModify";
	/**
	 * Binds the inherited field-name settings to this bill's keys; the same strings also serve as
	 * page cache keys and as custom parameter names passed to bill forms.
	 */
	public PlannedOutputBillListPlugin() {
		ORG_FIELD = "accountorg";
		PROORG_FIELD = "manuorg";
		COSTCENTER_FIELD = "costcenter";
		BIZDATE_FIELD = "bizdate";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tblshut");
	}

	@Override
	public String getOrgCacheKey() {
		// Org values are cached under the field key itself, so the cache key is "accountorg".
		return ORG_FIELD;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Newest business dates first; billno orders bills that share the same date.
		e.setOrderBy("bizdate desc,billno desc");
		// 获取入口参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		// 如果是从主页跳转过来
		if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
			String filterStr = (String) paramMap.get("filter");
			if (StringUtils.isNotBlank(filterStr)) {
				// 生成过滤条件
				QFilter filter = QFilter.fromSerializedString(filterStr);
				// Clearing drops the filters built from the panel so the home-page filter alone
				// applies on that first load; the cost center, manufacturing org and app filters
				// below are still appended afterwards.
				e.getQFilters().clear();
				e.getQFilters().add(filter);
			}
			// Reset even when the filter string is blank, so the flag cannot fire on a later
			// query.
			isfirstSetFilterByMainPage = false;
		}
		QFilter costCenterFilter = this.getCostCenterQFilter();
		if (costCenterFilter != null) {
			e.getQFilters().add(costCenterFilter);
		}

		QFilter manuOrgQFilter = this.getManuOrgQFilter();
		if (manuOrgQFilter != null) {
			e.getQFilters().add(manuOrgQFilter);
		}
		// Added on every query, unlike the two optional filters above, which are skipped when
		// their helpers return null.
		e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		isFirstInitFilterByMainPage = true;
		isfirstSetFilterByMainPage = true;
	}

	/**
	 * True only when the custom param "source" equals "GardHomePlugin"; a missing or null source
	 * gives false because equals is called on the constant.
	 */
	private boolean isMatchCondition(Map<String, Object> paramMap) {
		boolean flag = false;// 表明无此参数，或其他来源
		String key = (String) paramMap.get("source");
		if ("GardHomePlugin".equals(key)) { // 表明是从主页跳转过来
			flag = true;
		}
		return flag;
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter listShowParameter =  (ListShowParameter) getView().getFormShowParameter();
		// 查找（F7）模式下直接返回
		if(listShowParameter.isLookUp()) {
			return ;
		}

		String org = getPageCache().get(ORG_FIELD);
				
		// With no cached org, costCenterComboItemListBy keeps its previous value, which is null if
		// it was never set.
		if (!CadEmptyUtils.isEmpty(org)) {
			costCenterComboItemListBy = this.getCostCenterComboItemListBy(org);
		} 
		
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
			mainPageFilterInit(filterColumns,paramMap);
			//只执行一次
			isFirstInitFilterByMainPage = false;
		}
		
		// Assumes the panel has a "costcenter.name" common filter. Its combo values are cached as
		// a JSON set; for example, three offered centers give a three-element set, and an empty
		// combo gives an empty set that later blocks "new".
		CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
		List<ComboItem> comboItems = filterColumn.getComboItems();
		Set<String> costCenterSet = new HashSet(10);
		for(ComboItem comboItem:comboItems) {
			costCenterSet.add(comboItem.getValue());
		}
		getPageCache().put("costcenterset", SerializationUtils.toJsonString(costCenterSet));
		// Each init resets the multi-selection to an empty list, so manuBillImport falls back to
		// the single or org-wide cost centers until a search stores a new selection.
		getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));
		
	}

	/**
	 * Empties the column's items first. If Util returns no cost centers for the org, the column is
	 * left with no items. The passed cost center still becomes the default and the cached cost
	 * center, whether or not it is among the items.
	 */
	private void setCenterComboItems(String orgId, String costCenterId, CommonFilterColumn commonFilterColumn) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> comboItems = Util.getCostCenterByAccoutOrg(orgId, true);
		if (!CadEmptyUtils.isEmpty(comboItems)) {
			commonFilterColumn.setComboItems(comboItems);
		}
		commonFilterColumn.setDefaultValue(costCenterId);
		getPageCache().put(COSTCENTER_FIELD, costCenterId);
	}

	private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
		// Each common column is cast to CommonFilterColumn. The cost center, accounting org and
		// business date columns take defaults from the custom params, and every other column has
		// its default cleared.
		for (int i = filterColumns.size() - 1; i >= 0; i--) {
			FilterColumn filterColumn = filterColumns.get(i);
			CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;// 获取第i个过滤列
			String schemeFilterColumnName = schemeFilterColumn.getFieldName();// 获取字段名属性

			// Expects an "org" param whenever "costcenter" is given, since both are read with
			// toString here.
			if ("costcenter.name".equals(schemeFilterColumnName) && paramMap.get("costcenter")!= null) {	
				setCenterComboItems(paramMap.get("org").toString(), paramMap.get("costcenter").toString(),
						schemeFilterColumn);
			}else if ("accountorg.name".equals(schemeFilterColumnName) && paramMap.get("org")!= null) {
				schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
				// Caching the org here lets "new", the import and the report pick up the home-page
				// org before any search is clicked.
				getPageCache().put(ORG_FIELD, paramMap.get("org").toString());
			} else if("bizdate".equals(schemeFilterColumnName) && paramMap.get(BIZDATE_FIELD)!= null) {
				schemeFilterColumn.setDefaultValue(paramMap.get(BIZDATE_FIELD).toString());
			}else {
				// 其它过滤，设置为空，避免过滤后无数据
				schemeFilterColumn.setDefaultValue((String) null);
			}
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		//直通式表体的字段不进行显示
		Set<String> hideFields = new HashSet(Arrays.asList("totalinqty","wipqty"));
		if("aca".equals(getView().getFormShowParameter().getAppId())) {
			ListViewUtils.hiddenListColumn(args , hideFields);
		}
		for (IListColumn column : listColumns) {
			// Only the first column whose string form is "billno" is frozen; the loop stops there.
			if (column.toString().equals("billno")) {
				column.setFixed(true);// 设置冻结列
				break;
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Rebuilds the valid cost center list for the cached org before the searched values are
		// checked against it.
		String orgForCheck = getPageCache().get(ORG_FIELD);
		if (!CadEmptyUtils.isEmpty(orgForCheck)) {
			costCenterComboItemListBy = this.getCostCenterComboItemListBy(orgForCheck);
		}
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// Without custom filter entries the method returns here, so the cached cost center and the
		// multiselect cache are left unchanged.
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");
			// Only the first value of a "costcenter.id" entry is checked. If it is not one of the
			// org's cost centers, or that list is empty, the values become a single empty string,
			// which is also cached. Example: org centers {"101","102"}, user picks "205", so vals
			// becomes [""] and the cached cost center becomes "".
			if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals != null && !vals.isEmpty()) {
					//选择“成本中心”值时，增加校验，如果该成本中心，不是在核算组织下面的就清空
					if (!CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
						Set<String> costCenterIdsSet = costCenterComboItemListBy.stream().map(o -> o.getValue())
								.collect(Collectors.toSet());
						if (!costCenterIdsSet.contains(vals.get(0))) {
							vals.clear();
							vals.add("");
						}
					} else {
						vals.clear();
						vals.add("");
					}
					String val = String.valueOf(vals.get(0));
					getPageCache().put(COSTCENTER_FIELD, val);
				} else {
					// A cost center filter with no value clears the cached cost center.
					this.getPageCache().put(COSTCENTER_FIELD, "");
				}
			}
		}
		String accountorg = getPageCache().get(ORG_FIELD);
		// The literal string "null" counts as no org, and in that case the multi-selection is not
		// refreshed.
		if(CadEmptyUtils.isEmpty(accountorg) || "null".equals(accountorg)) {
			return ;
		}
		Long costCenterId = getPageCache().get(ORG_FIELD) == null ? 0L : Long.parseLong(getPageCache().get(ORG_FIELD));
		// The list CadUtils derives from the "costcenter.id" filter is cached as JSON;
		// manuBillImport uses it only when it holds more than one id.
		List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", costCenterId);
		getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));				
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Copies the cached org, cost center, manufacturing org and business date into the opened
		// bill's custom params, so the bill starts with the list's current context; any of them
		// may be null when nothing was cached.
		BillShowParameter bsp = e.getParameter();
		String acctOrg = getPageCache().get(ORG_FIELD);
		String costCenter = getPageCache().get(COSTCENTER_FIELD);
		String manuOrg = getPageCache().get(PROORG_FIELD);
		String bizDate = getPageCache().get(BIZDATE_FIELD);
		bsp.setCustomParam(ORG_FIELD, acctOrg);
		bsp.setCustomParam(COSTCENTER_FIELD, costCenter);
		bsp.setCustomParam(PROORG_FIELD, manuOrg);
		bsp.setCustomParam(BIZDATE_FIELD, bizDate);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
		case "new":
			String accountOrg = getPageCache().get(ORG_FIELD);
			// "new" is cancelled when no org is cached or the cached org is "0".
			if (kd.bos.util.StringUtils.isEmpty(accountOrg)||"0".equals(accountOrg)) {
				getView()
						.showTipNotification(ResManager.loadKDString("核算组织为空时，不能新增。", "PlannedOutputBillListPlugin_0", "macc-cad-formplugin", new Object[0]));

				args.setCancel(true);
			}
			break;
		case "bizdate_modify" :
			BillList billist = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection rows = billist.getSelectedRows();
			// Primary keys of the selected rows are cast to Long; acctOrg must be a numeric string
			// for Long.valueOf below.
			List<Long> planIds = rows.stream().map((row)->(Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
			String acctOrg = getPageCache().get(ORG_FIELD);
			String message = PlanOutputService.cherckBizDateModify(planIds,Long.valueOf(acctOrg));
			// A non-empty message from the service blocks the change and cancels the operation.
			// Otherwise the modal opens and the operation is not cancelled here.
			if(!CadEmptyUtils.isEmpty(message)) {
				this.getView().showMessage(message);
				args.setCancel(true);
				return ;
			}
			showBizDateModifyPage();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		// Loaded on every click; only the "new" and import branches use it.
		List<ComboItem> orgComboItemList = Util.getAccountOrg();
		//新建判断核算组织是否为空
		if ("tblnew".equals(key) ||"manufacturebillcover".equals(key)) {
			if (CadEmptyUtils.isEmpty(orgComboItemList)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织为空，无法新增。", "PlannedOutputBillListPlugin_1", "macc-cad-formplugin", new Object[0])));
				evt.setCancel(true);
				return;
			}
			getPageCache().get(ORG_FIELD);
			String costCenter = getPageCache().get(COSTCENTER_FIELD);
			if (CadEmptyUtils.isEmpty(costCenter) && CadEmptyUtils
					.isEmpty((Set<String>) SerializationUtils.fromJsonString(getPageCache().get(PAGECACHE_COSTCENTERSET), Set.class))) {
				this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本中心。", "PlannedOutputBillListPlugin_2", "macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		switch (key) {
		// Both import buttons need at least one accounting org. "manufacturebillcover" has already
		// passed this check above and is checked again here.
		case "manufacturebillbulking":
		case "manufacturebillcover": // “覆盖导入”
			if (CadEmptyUtils.isEmpty(orgComboItemList)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("核算组织为空，无法从内部系统导入。", "PlannedOutputBillListPlugin_8", "macc-cad-formplugin", new Object[0])));
				evt.setCancel(true);
				return;
			}
			break;
		case "tbldel":
			//如果是自产的直接跳过
			if("sca".equalsIgnoreCase(AppIdHelper.getCurAppNum(getView()))) {
				break;
			}
			BillList billist = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection rows = billist.getSelectedRows();
			List<Long> planIds = rows.stream().map((row)->(Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
			//获取是否存在有修改过者账日期的单据
			DynamicObjectCollection planutputBillnos = PlanOutputService.getBizDateModifyInfo(planIds);
			if(!CadEmptyUtils.isEmpty(planutputBillnos)) {
				StringBuilder message = new StringBuilder();
				for(DynamicObject bill:planutputBillnos) {
					String billno = bill.getString("billno");
					String msg =String.format(ResManager.loadKDString("单据%s已修改记账日期。","PlannedOutputBillListPlugin_10",
											  "macc-cad-formplugin",new Object[0]),billno) ;
					message.append(msg);
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("请确认是否继续删除。","PlannedOutputBillListPlugin_11",
													   "macc-cad-formplugin",new Object[0]));
				this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BIZDATE_DEL_CHERCK,this));
				evt.setCancel(true);
			}
			break;
		case "tblnew":
				break;
		default:
			break;
		}
		
	}

	/**
	 * Looks up the latest period of the org under "aca" and passes that period's begin date to the
	 * modal as "beginDate". The Date the modal returns is applied in closedCallBack.
	 */
	private void showBizDateModifyPage() {
		String acctOrg = getPageCache().get(ORG_FIELD);
		Long maxPeriod = PeriodHelper.getMaxPeriodByAcctOrg(Long.valueOf(acctOrg), "aca");
		Set<Long> periodIds = new HashSet(16);
		periodIds.add(maxPeriod);
		Map<String,Date> dates= PeriodHelper.getDateByPeriod(periodIds);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_bizdatemodify");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("beginDate", dates.get("begindate"));
		fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack_bizDate));
		this.getView().showForm(fsp);
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "manufacturebillbulking":
		case "manufacturebillcover": // “覆盖导入”
			// Both import buttons share the same check of the current user's permission on
			// "cad_plannedoutputbill" for the given permission item; without it the import is not
			// started.
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					this.getView().getFormShowParameter().getAppId(), "cad_plannedoutputbill", "47156aff000000ac");
			if (!hasPerm) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“计划产量归集”的“新增”权限，请联系管理员。", "PlannedOutputBillListPlugin_25", "macc-cad-formplugin", new Object[0]));
				return;
			}
			// 从内部系统引入
			manuBillImport();
			break;
		case "searchup": // 查询上游单据
			searchUpManuBill();
			break;
		case "colreport": // 计划产量归集报告
			viewColReport();
			break;
		case "searchconfig": // 查询配置
			searchConfig();
			break;
		default:
			break;
		}

	}
	
	private void searchConfig() {
		BillList listView = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = listView.getSelectedRows();
		// With nothing selected this returns silently, while searchUpManuBill shows a tip instead.
		if (rows.size() == 0) {
			return;
		}
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_plannedoutputbill", this.getView());
	}

	private void viewColReport() {
		// 计划产量归集报告
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
		String acctOrgId = getPageCache().get(ORG_FIELD);
		// The report list receives the current app, the cached org and the planned-output
		// collection object.
		listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
		listShowParameter.setCustomParam("org", acctOrgId);
		listShowParameter.setCustomParam("colobj", CollectObjectEnum.PLAN_OUT.getObj());
		listShowParameter.setCaption(ResManager.loadKDString("计划产量归集报告", "PlannedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String appId = this.getView().getFormShowParameter().getAppId();
		if("sca".equals(appId)) {
			// Under "sca" the business-date, new and import toolbar items are hidden.
			this.getView().setVisible(false, new String[]{"tblbizdate","tblnew","importdata","importdetails"});
		}
		
	}

	private void searchUpManuBill() {
		BillList listView = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = listView.getSelectedRows();
		if (rows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的计划产量归集单据。", "PlannedOutputBillListPlugin_14", "macc-cad-formplugin", new Object[0]));
			return;
		}
		// Upstream ids of the selected bills, grouped by source bill type; an empty map means none
		// of them came from an internal-system import.
		Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(rows.getPrimaryKeyValues());
		if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
			this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。", "PlannedOutputBillListPlugin_15", "macc-cad-formplugin", new Object[0]));
			return;
		}
		for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
			String source = probill.getKey();
			// The four log types receive a "useorgIdFilter" holding one empty string; all other
			// types get a null parameter map.
			ArrayList<Object> orgIds = new ArrayList<Object>();
			orgIds.add("");
			Map<String, Object> map = new HashMap(2);
			map.put("useorgIdFilter", orgIds);
			switch (source) {
			case "pom_xmftorderlog":
			// The xmftorder log types use showSearchUpBillList; the split-log types and all other
			// types use showSearchUpBillOrList.
			case "om_xmftorderlog":
				SrcBillShowerUtils.showSearchUpBillList(this.getView(), source, probill.getValue(), map);
				break;
			case "pom_mftorder_splitlog":
			case "om_mftorder_splitlog":
				SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), map);
				break;
			default:
				SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
				break;
			}
		}
	}

	/**
	 * 获取上游单的分录ID
	 * 
	 * @param objIds 选中单据的主键
	 * @return 按来源单据类型分组的上游ID
	 */
	private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
		// The query keeps only the selected bills whose source is not "0", "1" or "2" and whose
		// sourcebill is above 0. For "pom_xmftorderlog", "pom_mftorder_splitlog" and
		// "om_xmftorderlog" rows, fromlogid is collected; for other types, sourcebill is
		// collected. Example: two bills of the same type give one key with two ids.
		Map<String, List<Object>> probillEntryIdMap = new HashMap<String, List<Object>>(10);
		QFilter filter = new QFilter("id", "in", objIds);// 选中的id
		filter.and(new QFilter("source", "not in", new String[] { "0", "1", "2" }));// 来源是内部系统导入
		filter.and(new QFilter("sourcebill", ">", 0L));// 来源单据分录id大于0
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_plannedoutputbill",
				"id,sourcebill,srcbilltype,source,fromlogid", new QFilter[] { filter });
		if (CadEmptyUtils.isEmpty(rows)) {
			return probillEntryIdMap;
		}
		for (DynamicObject row : rows) {
			String source = row.getString("srcbilltype");
			if("pom_xmftorderlog".equals(source) || "pom_mftorder_splitlog".equals(source) || "om_xmftorderlog".equals(source)) {
				probillEntryIdMap.computeIfAbsent(source, p -> new ArrayList<Object>(10)).add(row.getLong("fromlogid"));
			}else {
				probillEntryIdMap.computeIfAbsent(source, p -> new ArrayList<Object>(10)).add(row.getLong("sourcebill"));
			}
		}
		return probillEntryIdMap;
	}

	private void manuBillImport() {

		try {
			
			String accountorg = getPageCache().get(ORG_FIELD);
			String costcenter = getPageCache().get(COSTCENTER_FIELD);
			List<Long> costCenters = new ArrayList(10);
			// Without a cached org the import returns without any message.
			if (accountorg == null) {
				return;
			}
			List<Long> costCenterMultiSelect = (List<Long>)SerializationUtils.fromJsonString(getPageCache().get("multiselectcostcenters"), List.class);
			// Cost centers are chosen in this order. A multi-selection of more than one id is used
			// whole. Otherwise the single cached cost center is used. Otherwise all cost centers
			// mapped to the org and cached manufacturing org are used. Example: a multiselect of
			// [11,12] uses both, while [11] falls through to the cached single center.
			if(!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
				costCenters.addAll(costCenterMultiSelect);
			}else if(!CadEmptyUtils.isEmpty(costcenter)) {
				costCenters.add(Long.parseLong(costcenter));
			}else{
				String manuOrgId = getPageCache().get(PROORG_FIELD);
				List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(accountorg, manuOrgId);
				comboItems.forEach(p->{
					costCenters.add(Long.parseLong(p.getValue()));
				});
				boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(accountorg));
				// The error stops the import only when the org uses multiple factories; without
				// that, an empty list continues on to the data-rule step.
				if(isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "PlannedOutputBillListPlugin_16", "macc-cad-formplugin",
							new Object[0]));
					return;
				}
			}
			// Narrows the chosen cost centers to those the current user's data rules allow under
			// this org and app.
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(
					RequestContext.get().getCurrUserId(),
					Collections.singletonList(Long.parseLong(accountorg)), 
					Sets.newHashSet(costCenters), "cad_plannedoutputbill",this.getView().getFormShowParameter().getAppId());
			/********************以下是检测引入对象是否设置******************/
			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(accountorg), enableCostCenters);
			// The import needs at least one cost object rule for the allowed cost centers.
			if(CadEmptyUtils.isEmpty(objRules)) {
				this.getView().showTipNotification(ResManager
						.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。","PlannedOutputBillListPlugin_22", "macc-cad-formplugin",
								new Object[0]), "PlannedOutputBillListPlugin_17"));
				return;
			}
			
			
			/***************以下是检测是否启用归集方案因素*************************/
			if(ImportServiceHelper.isStartCollConfigScheme()) {
				Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(accountorg), enableCostCenters, objRules);
				List<DynamicObject> collConfigs = CommonCollConfigService
						.getCollConfigs(Long.parseLong(accountorg), null, calDimensionIds, "cad_plannedoutputbill",this.getView().getFormShowParameter().getAppId());
				if (CadEmptyUtils.isEmpty(collConfigs)) {
					this.getView().showTipNotification(ResManager
							.LoadKDString(ResManager.loadKDString("没有可用的计划产量归集方案。","PlannedOutputBillListPlugin_24",
									              "macc-cad-formplugin",new Object[0]), "PlannedOutputBillListPlugin_18"));
					return;
				}
			}
			Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(accountorg));
			List<Long> manuOrgs = new ArrayList(10);
			//如果生产组织为空，取用户在该核算组织下有权限的生产组织
			if(isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(getPageCache().get(PROORG_FIELD))) {
				List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(userHasPermManuOrgs);
			}else if(isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(getPageCache().get(PROORG_FIELD))) {
				manuOrgs.add(Long.parseLong(getPageCache().get(PROORG_FIELD)));
			}
			// The same id ties the progress dialog to the import call, so the service can report
			// progress to this dialog.
			String progressId = UUID.randomUUID().toString();
			ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlannedOutputBillListPlugin_17", "macc-cad-formplugin", new Object[0]), () -> {
				// Runs inside the progress dialog. On an exception, two error messages are put
				// into the map and the progress shows the error. The map is serialized to
				// "responseInfo" in every case, so the importResult close callback finds a result.
				Map<String, String> responseInfo = new HashMap(2);
				try {
					responseInfo = (Map<String, String>) PlannedOutputServiceHelper.importPlannedOut(Long.parseLong(accountorg),
									enableCostCenters, null,manuOrgs, AppIdHelper.getCurAppNum(this.getView()), progressId);
				} catch (Exception e) {
					MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
					MsgUtils.putMsg2Map("error", String.format(
							ResManager.loadKDString("导入失败：%s。", "PlannedOutputBillListPlugin_20", "macc-cad-formplugin", new Object[0]),
							e.toString()), responseInfo);
					ProgressHelper.showError(progressId, e.getMessage());
				}
				String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
				getPageCache().put("responseInfo", responseInfoStr);
			}, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
		} catch (Exception ex) {
			// Logs the failure and rethrows, so the error still reaches the caller.
			logger.error("从内部系统引入报错：",ex);
			throw ex;
		}
	
	}

	@Override
	protected String getOrgFileName() {
		// Returns the same key as getOrgCacheKey.
		return ORG_FIELD;
	}
	/**
     * 关闭页面后回调
     */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Hides the loading mask before either callback is handled.
		getView().hideLoading();
		String actionId = closedCallBackEvent.getActionId();
		switch(actionId) {
		case closeBack_importResult:
			BillList billList = (BillList) getControl("billlistap");
			String responseInfoStr = getPageCache().get("responseInfo");
			if (CadEmptyUtils.isEmpty(responseInfoStr))
				return;
			Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
					Map.class);
			// A "confirm" result refreshes the list and offers to open the collection report; any
			// other result is shown and the list refreshed by MsgUtils.
			if ("confirm".equals(responseInfo.get("type"))) {
				billList.refresh();
				getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("showReport", this));
			} else {
				MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
			}
			break;
		case closeBack_bizDate:
			Date newBizDate = (Date) closedCallBackEvent.getReturnData();
			// A null return means the modal closed without a date, so nothing changes.
			if (newBizDate == null) {
				return;
			}
			dealBizDateModify(newBizDate);
			break;
		default:
			break;
		}
	}
	
	/**
     * 确认框关闭后回调
     */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Only a Yes result acts; any other result leaves the page unchanged.
		if (MessageBoxResult.Yes.equals(result)) {
			switch (callBackId) {
			case "showReport":
				String responseInfoStr = getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr))
					return;
				Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
						Map.class);
				// The report id comes from the same cached import response that triggered the
				// confirm.
				showColReport(responseInfo.get("colReportId"));
				break;
			case BIZDATE_DEL_CHERCK:
				OperateOption operationOption = OperateOption.create();
				// Re-runs delete with this variable set to "true", since the earlier click was
				// cancelled in beforeItemClick.
				operationOption.setVariableValue(BIZDATE_DEL_CHERCK,"true");
				this.getView().invokeOperation("delete",operationOption);
				break;
			}
		}
	}

	private void showColReport(String colReportId) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_colreport");
		billShowParameter.setCustomParam("id", colReportId);
		billShowParameter.setCaption(ResManager.loadKDString("计划产量归集报告", "PlannedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
		// The report bill opens in a new main tab, identified by the id passed as a custom param.
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}
	
	private void dealBizDateModify(Date newBizDate) {
		 BillList billist = (BillList) this.getControl("billlistap");
		 ListSelectedRowCollection rows = billist.getSelectedRows();
		 // Uses the rows selected when the modal closes, applies the new date through the service,
		 // then refreshes the list so the new dates show.
		 List<Long> planIds = rows.stream().map((row)->(Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		 PlanOutputService.dealBizDateModify(planIds,newBizDate);
		 this.getView().showSuccessNotification(ResManager.loadKDString("修改记账日期成功。","PlannedOutputBillListPlugin_19",
				 "macc-cad-formplugin",new Object[0]));
		 this.getView().invokeOperation("refresh");
		
	}
}
