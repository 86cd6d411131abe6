/*
 * Drives the list of cad_mfgfeebill bills: its filter panel, its toolbar operations and the import
 * from source systems. The chosen accounting org, cost account, cost center and production orgs
 * are kept in the page cache (accountorgId, costaccountId, costCenterId, manuorg, mutimanuorg).
 * filterContainerInit and filterContainerSearchClick write them; setFilter, beforeShowBill, the F7
 * filters and the operations read them. The sysimport operation builds a cost center id list, then
 * either imports at once or opens a selection form whose close callback calls
 * importMfgFeeBillBySys. That method locks the cost accounts and runs the import on a progress
 * thread, and closedCallBack shows the cached JSON result.
 */
package kd.macc.cad.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.base.BaseListPlugin;

/**
 * 制造费用归集单列表插件。
 */
public class MfgfeeBillListPlugin extends BaseListPlugin {

	private Log logger = LogFactory.getLog(MfgfeeBillListPlugin.class);
	/**
	 * Kept so filterContainerSearchClick can re-run filterContainerInit and costAccountChangeInit
	 * with the same panel arguments; it stays null when the list is opened as a lookup, because
	 * both init methods return before assigning it.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;// 过滤面板初始化参数

	/**
	 * Used as the action id of the progress thread's close callback in importMfgFeeBillBySys, and
	 * matched in closedCallBack to show the import outcome.
	 */
	private static final String closeBack_importResult = "importResult";// 导入关闭回调
	private static final String KEY_REFRESH = "refresh";
	private static final String KEY_DELETE = "delete";
	/**
	 * Set by initClickEvent when the org filter's current selection differs from the cached
	 * accountorgId; filterContainerSearchClick then drops the cost account, period and cost center
	 * filters so values from the previous org are not applied.
	 */
	private volatile boolean orgClick = false;

	/**
	 * Read from the list model's entity type, and passed as the entity key to the permission
	 * lookups for accounting and production orgs.
	 */
	@Override
	protected String getBillEntityId() {
		// 业务对象表单等标识
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	/**
	 * Rebuilds the combo items and defaults of the org, cost account, cost center, production org
	 * and period columns. The framework calls it, and filterContainerSearchClick calls it again
	 * after an org or production org change.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		// Runs before the lookup check and before the combos are replaced, because it compares the
		// org column's current selection with the cached accountorgId.
		this.initClickEvent(args);

		// 判断是否为查找界面
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		this.filterContainerInitArgs = args;

		// 核算组织
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
				AppIdHelper.getCurAppNumAndDefaultSca(getView()));
		// Stays "0" when the user has no accessible accounting org; later lookups then parse "0"
		// as the org id.
		String orgId = "0";
		if (!acctOrgs.isEmpty()) {
			// 设置默认值，当前登录组织，选择过核算组织就取选择的组织
			orgId = this.getDefOrg(acctOrgs);

			// 移到第一个
			this.moveTop(acctOrgs, orgId);
		}

		List<ComboItem> costAccountItems = null;
		List<ComboItem> costCenterItems = null;
		List<ComboItem> manuorgItems = null;
		// costAccountItems, costCenterItems and manuorgItems stay null when there is no org, and
		// each switch case below checks for that.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			costAccountItems = this.getCostAccountComboItemListBy(Collections.singletonList(orgId));
			costCenterItems = OrgHelper.getCostCenterByAccoutOrg(orgId);

			// 所有生产组织
			manuorgItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId), this.getBillEntityId(),
					AppIdHelper.getCurAppNumAndDefaultSca(getView()));
		}

		// 初始化核算组织及下拉列表
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();

			switch (fieldName) {
			case "org.id":
				listcomitem.clear();
				if (!CadEmptyUtils.isEmpty(acctOrgs)) {
					commonFilterColumn.setComboItems(acctOrgs);
					commonFilterColumn.setDefaultValue(orgId);
					// The chosen org is also stored under the cache key "org"; the rest of the
					// plugin reads accountorgId, which getDefOrg has already filled.
					getPageCache().put("org", orgId);
				}
				break;
			case "costaccount.name":
				listcomitem.clear();
				if (costAccountItems != null && !costAccountItems.isEmpty()) {
					commonFilterColumn.setComboItems(costAccountItems);
					// The "costaccount" custom param wins over the first available account. The
					// value is cached as costaccountId because the period case reads it later in
					// this same loop, so the period defaults follow the cost account only when
					// that column comes first.
					String defVal = this.getCustomParam("costaccount");
					if (CadEmptyUtils.isEmpty(defVal)) {
						defVal = costAccountItems.get(0).getValue();
					}
					commonFilterColumn.setDefaultValue(defVal);
					getPageCache().put("costaccountId", defVal);
				} else {
					// An empty value makes the period case and setFilter treat the cost account as
					// unchosen.
					getPageCache().put("costaccountId", "");
				}
				break;
			case "costcenter.name":
				listcomitem.clear();
				// The column is cleared first, so it stays empty when setCostCenter finds no
				// centers.
				this.setCostCenter(orgId, commonFilterColumn, costCenterItems);

				break;
			case "manuorg.name":
				listcomitem.clear();
				if (!CollectionUtils.isEmpty(manuorgItems)) {
					commonFilterColumn.setComboItems(manuorgItems);
				}

				break;
			case "period.name":
				// Reads the cost account cached by the cost account case or by an earlier search
				// click; getPeriodComboItemsByLast supplies the items, and the first one becomes
				// the default period.
				String costaccountId = getPageCache().get("costaccountId");
				listcomitem.clear();
				if (StringUtils.isNotBlank(costaccountId)) {
					long costAccountId = Long.parseLong(costaccountId);
					List<ComboItem> comboItems = getPeriodComboItemsByLast(costAccountId);
					if (!CollectionUtils.isEmpty(comboItems)) {
						commonFilterColumn.setComboItems(comboItems);
						commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
					}
				}
				break;
			default:
				break;
			}
		}

		// 初始化多选值;默认为空
		getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));
	}

	/**
	 * 设置成本中心下拉列表
	 *
	 * @param orgId
	 * @param commonFilterColumn
	 * @param costCenterItems
	 */
	private void setCostCenter(String orgId, CommonFilterColumn commonFilterColumn, List<ComboItem> costCenterItems) {
		// Holds a JSON list of id strings written by filterContainerSearchClick; for example
		// ["101","102"] becomes the Long list [101, 102] below.
		String manuorgIds = getPageCache().get("mutimanuorg");
		// 是否启用多工厂
		List<ComboItem> comboItems;
		if (OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId))) {
			String appId = getView().getFormShowParameter().getAppId();
			if (!CadEmptyUtils.isEmpty(manuorgIds)) {
				// 将多选值转换为Long数组
				@SuppressWarnings("unchecked")
				List<String> list = SerializationUtils.fromJsonString(manuorgIds, List.class);
				List<Long> manuList = new ArrayList<Long>(list.size());
				for (String manuOrgId : list) {
					manuList.add(Long.parseLong(manuOrgId));
				}
				comboItems = OrgHelper.getCentersByManuOrgIds(Long.parseLong(orgId), manuList, appId);
			} else {// 没有选择生产组织则按有权限的生产组织加载成本中心
				List<Long> manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(orgId),
						this.getBillEntityId(), getView().getFormShowParameter().getAppId());
				comboItems = OrgHelper.getCentersByManuOrgIds(Long.parseLong(orgId), manuList, appId);
			}
			if (!CadEmptyUtils.isEmpty(comboItems)) {
				commonFilterColumn.setComboItems(comboItems);
			}
		} else {
			// 没有启用“是否启用多生产组织”，所有成本中心
			if (!CadEmptyUtils.isEmpty(costCenterItems)) {
				commonFilterColumn.setComboItems(costCenterItems);
			}
		}
	}

	/**
	 * 进入列表初始化，标记是否重新点击核算组织，若是，需清除“成本账簿”、“成本中心”、“期间”等 用于单据列表查询核算组织时，点击查询按钮中，进行手工参数清除操作
	 *
	 * @param args
	 */
	private void initClickEvent(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();
		String org = getPageCache().get("accountorgId");
		while (filterColumnIterator.hasNext()) {
			FilterColumn filterColumn = filterColumnIterator.next();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// getSelectValue returns the column's current selection. An empty or null selection
			// leaves selOfFirstIndex as "", which never equals a non-blank cached org, so orgClick
			// becomes true.
			List<Object> selectValue = (List<Object>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),
					commonFilterColumn);
			boolean selNotNull = selectValue != null && selectValue.size() > 0;
			Object selOfFirstIndex = "";
			if (selNotNull) {
				selOfFirstIndex = selectValue.get(0);
			}

			// isDefValNull is true when the cached org is present.
			boolean isDefValNull = !(org == null || "".equals(org));
			if (fieldName.startsWith("org.") && isDefValNull) {
				if (!selOfFirstIndex.equals(org)) {
					this.orgClick = true;
				} else {
					this.orgClick = false;
				}
			}
		}
	}

	/**
	 * Refreshes only the period column from the cached cost account, and the production org column
	 * when that account has multiple factories enabled. It is called after an org change
	 * (following filterContainerInit) and after a cost account change.
	 */
	private void costAccountChangeInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		// 判断是否为查找界面
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		this.filterContainerInitArgs = args;
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;

			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();

			String fieldName = commonFilterColumn.getFieldName();

			// Read once per column, so every column in this loop sees the value the search click
			// or filterContainerInit has just cached.
			String costaccountId = getPageCache().get("costaccountId");
			// 期间
			if (fieldName.contains("period.")) {
				listcomitem.clear();
				if (StringUtils.isNotBlank(costaccountId)) {
					long costAccountId = Long.parseLong(costaccountId);
					List<ComboItem> comboItems = getPeriodComboItemsByLast(costAccountId);
					if (!CollectionUtils.isEmpty(comboItems)) {
						commonFilterColumn.setComboItems(comboItems);
						commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
					}
				}
			}
			// 是否启用双工厂，若是，根据是否选择过“生产组织”，控制数据
			if (fieldName.contains("manuorg.")) {
				boolean enableMulFactory = false;
				if (costaccountId != null && !"".equals(costaccountId)) {
					enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costaccountId));
				}
				listcomitem.clear();
				if (enableMulFactory) {
					// Needs accountorgId to be cached, which getDefOrg or the org case of the
					// search click has done by now.
					String orgId = getPageCache().get("accountorgId");

					List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId),
							this.getBillEntityId(), getView().getFormShowParameter().getAppId());
					commonFilterColumn.setComboItems(comboItems);
					// The production org default and its cache entry are reset to "" so a
					// production org picked under the previous account is not reused.
					String defVal = "";
					commonFilterColumn.setDefaultValue(defVal);
					getPageCache().put("manuorg", defVal);
				}
			}
		}
	}

	/**
	 * Narrows each F7 picker in the filter panel to rows valid for the cached org and cost
	 * account. Each branch adds the filter "1=0", which matches no row, when its prerequisite is
	 * missing.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		String accountOrgId = getPageCache().get("accountorgId");
		Long costAccountId;
		QFilter costaccountFilter;
		// 成本中心--核算组织同步
		if (fieldName.startsWith("costcenter")) {
			if (CadEmptyUtils.isEmpty(accountOrgId)) {
				args.getQfilters().add(QFilter.of("1=0"));
			} else {
				// Only enabled cost centers of the cached accounting org are offered.
				args.getQfilters().add(new QFilter("accountorg", "=", Long.parseLong(accountOrgId))
						.and(new QFilter("enable", "=", "1")));
			}
		}
		// 期间开始于成本核算方案的起始期间
		if (fieldName.startsWith("period")) {
			costAccountId = 0L;
			// beforeCostAccount is written only by the cost account case of the search click, so
			// an account the user picked explicitly takes precedence over the default cached by
			// filterContainerInit.
			String beforeCostAccount = getPageCache().get("beforeCostAccount");
			// 优先按原成本账簿
			if (!CadEmptyUtils.isEmpty(beforeCostAccount)) {
				costAccountId = Long.parseLong(beforeCostAccount);
			} else {
				String costAccount = getPageCache().get("costaccountId");
				if (!CadEmptyUtils.isEmpty(costAccount)) {
					costAccountId = Long.parseLong(costAccount);
				}
			}
			// costAccountId stays 0 when neither cache key has a value.
			if (CadEmptyUtils.isEmpty(costAccountId)) {
				args.getQfilters().add(QFilter.of("1=0"));
			} else {
				costaccountFilter = new QFilter("entry.costaccount", "=", costAccountId);
				// Reads the start period and period type of the cost account's control entry from
				// cal_sysctrlentity. When no entry exists, no period restriction is added.
				DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
						"id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
						new QFilter[] { costaccountFilter });
				if (sysCtrlEntity != null) {
					Long startPeriod = sysCtrlEntity.getLong("startperiod");
					// Offers periods whose id is at least the start period's id and whose type
					// matches; the comparison is on ids, not on dates. The isadjustperiod filter
					// hides adjustment periods.
					QFilter idQf = new QFilter("id", ">=", startPeriod);
					idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
					args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
					args.getQfilters().add(idQf);
				}
			}
		}
		// 成本账簿
		if (fieldName.startsWith("costaccount")) {
			if (!CadEmptyUtils.isEmpty(accountOrgId)) {
				// Limits the picker to the cost accounts that StartCostHelper reports as enabled
				// for this org and app.
				QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(Collections.singletonList(accountOrgId), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
				args.getQfilters().add(enabledCostAccountIdsFilter);
			} else {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		}
		// 生产组织
		if (fieldName.startsWith("manuorg")) {
			if (!CadEmptyUtils.isEmpty(accountOrgId)) {
				List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						Long.parseLong(accountOrgId), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
				// Only production orgs under the accounting org that the user has permission for
				// are selectable.
				args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
			} else {
				args.getQfilters().add(QFilter.of("1=0"));
			}
		}
	}

	/**
	 * 将表单上默认加载的组织置顶
	 *
	 * @param acctOrgs
	 * @param orgId
	 */
	private void moveTop(List<ComboItem> acctOrgs, String orgId) {
		String currOrg = StringUtils.isEmpty(this.getPageCache().get("currOrg")) ? orgId
				: this.getPageCache().get("currOrg");
		if (CadEmptyUtils.isEmpty(acctOrgs) || CadEmptyUtils.isEmpty(currOrg)) {
			return;
		}

		for (int i = 0; i < acctOrgs.size(); i++) {
			if (currOrg.equals(acctOrgs.get(i).getValue())) {
				ComboItem temp = acctOrgs.get(0);
				acctOrgs.set(0, acctOrgs.get(i));
				acctOrgs.set(i, temp);
			}
		}
		getPageCache().put("currOrg", currOrg);
	}

	/**
	 * 获取默认组织
	 *
	 * @param acctOrgs
	 * @return
	 */
	private String getDefOrg(List<ComboItem> acctOrgs) {
		// 是否已经设置默认加载的组织
		String orgId = getPageCache().get("accountorgId");
		// Resolution order is the cached accountorgId, then the "org" custom param, then the login
		// org if it passes the function check, else the first accessible org. The result is "0"
		// when the list is empty.
		if (CadEmptyUtils.isEmpty(orgId)) {
			// 是否有自定义参数
			orgId = (String) this.getCustomParam("org");
			// A custom param, when given, is cached and returned without checking it against
			// acctOrgs.
			if (!CadEmptyUtils.isEmpty(orgId)) {
				getPageCache().put("accountorgId", orgId);
				return orgId;
			}

			// 当前组织本身就是核算组织
			Long currAcctOrg = RequestContext.get().getOrgId();// 获取登录的组织
			// The login org is used only when checkOrgFunction accepts it for the function code
			// "10"; it is not checked against acctOrgs.
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if (isAccounting) {
				orgId = currAcctOrg.toString();
			} else {
				orgId = CadEmptyUtils.isEmpty(acctOrgs) ? "0" : acctOrgs.get(0).getValue();
			}

			getPageCache().put("accountorgId", orgId);
		}
		return orgId;
	}

	/**
	 * Applies the values just searched to the page cache and rebuilds the dependent filter
	 * columns. Every cached key read elsewhere in the plugin is refreshed here.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);

		if (orgClick) {
			ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
			ClickEventHelper.deleteCustomFilter(args, "period.id");
			ClickEventHelper.deleteCustomFilter(args, "costcenter.id");
		}
		// When the search came from the cost account column, the period filter is removed because
		// the selected period belonged to the previous account.
		if (args.getCurrentCommonFilter() != null){
			if ("costaccount.id".equals(((List<?>) args.getCurrentCommonFilter().get("FieldName")).get(0))){
				ClickEventHelper.deleteCustomFilter(args, "period.id");
			}
		}
		// 主动获取界面控件中的数据
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// 核算组织
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		String accountorgId = "";// 核算组织id
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object> listFieldName = filter.get("FieldName");
			// FieldName and Value are parallel lists. An entry with an empty Value list is
			// skipped, so clearing a column leaves its previously cached value in place.
			List<Object> listValue = filter.get("Value");
			if (CadEmptyUtils.isEmpty(listValue)) {
				continue;
			}

			for (int j = 0; j < listFieldName.size(); j++) {
				String fieldName = (String) listFieldName.get(j);
				String costaccountId;
				switch (fieldName) {
				case "org.id":
					accountorgId = (String) listValue.get(j);
					getPageCache().put("accountorgId", accountorgId);
					// The account and the cost center are cleared before the rebuild.
					// filterContainerInit then caches a fresh default account, and
					// costAccountChangeInit reads it for the period and production org columns, so
					// this order must be kept.
					getPageCache().put("costaccountId", "");// 初始化账簿
					getPageCache().put("costCenterId", "");// 初始化成本中心
					filterContainerInit(this.filterContainerInitArgs);
					costAccountChangeInit(this.filterContainerInitArgs);
					break;
				case "costaccount.id":
					costaccountId = (String) listValue.get(j);
					getPageCache().put("costaccountId", costaccountId);
					// 保存上一次选择的账簿id
					getPageCache().put("beforeCostAccount", costaccountId);
					costAccountChangeInit(this.filterContainerInitArgs);
					break;
				case "costcenter.id":
					String costCenterId = (String) listValue.get(j);
					getPageCache().put("costCenterId", costCenterId);
					break;
				case "manuorg.id":
					String manuorg = (String) listValue.get(j);
					// manuorg keeps one id, while mutimanuorg keeps the whole selection; for
					// example, Value ["101","102"] caches manuorg "101" and mutimanuorg
					// ["101","102"].
					getPageCache().put("manuorg", manuorg);
					if (CadEmptyUtils.isEmpty(manuorg)) {
						getPageCache().put("mutimanuorg", null);
					} else {
						getPageCache().put("mutimanuorg", SerializationUtils.toJsonString(listValue));
					}
					// 切换生产组织实时更新成本中心
					filterContainerInit(this.filterContainerInitArgs);
					break;
				default:
					break;
				}
			}
		}

		// Recomputes the multi-selected cost centers after any rebuild above has reset the value
		// to an empty list; checkAddWay reads it for sysimport.
		if (!CadEmptyUtils.isEmpty(getPageCache().get("accountorgId"))) {// 非null判断
			List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id",
					Long.parseLong(getPageCache().get("accountorgId")));
			getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
		}

	}

	/**
	 * Copies the cached org, cost account, cost center and production org into the custom params
	 * of the bill form being opened, so a new or opened bill starts with the list's choices.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		String accountorgId;
		String costaccountId;
		BillShowParameter customParams;
		String costCenterId;
		String manuorg;
		customParams = e.getParameter();
		accountorgId = getPageCache().get("accountorgId");
		costaccountId = getPageCache().get("costaccountId");
		customParams.setCustomParam("accountorgId", accountorgId);
		customParams.setCustomParam("costaccountId", costaccountId);

		costCenterId = getPageCache().get("costCenterId");
		customParams.setCustomParam("costCenterId", costCenterId);
		manuorg = getPageCache().get("manuorg");
		customParams.setCustomParam("manuorg", manuorg);

		// 若登录人没有该核算组织下生产组织的权限，不传生产组织
		accountorgId = getPageCache().get("accountorgId");
		// When the user has no permitted production org under the org, manuorg is passed as null
		// rather than the cached value.
		if (!CadEmptyUtils.isEmpty(accountorgId)) {
			List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
					Long.parseLong(accountorgId), this.getBillEntityId(), getView().getFormShowParameter().getAppId());
			if (userHasPermProOrgsByAccOrg.size() == 0) {
				customParams.setCustomParam("manuorg", null);
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// The selected rows come from the billlistap list control. Only the voucher report and the
		// upstream lookup use them; delete reads the selection from the event instead.
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();

		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		// 新增时需要预先选择核算组织和默认期间等
		switch (operateKey) {
		case "new":
			checkAddWay(e, "new");
			break;
		case "sysimport":
			checkAddWay(e, "sysimport");
			break;
		case "voucherrtpup":
			// 反写查看凭证日志
			viewVoucherReport(selectedRows);
			break;
		case "searchup":
			// 查看上游单据
			searchUpOriginalBillNew(selectedRows);
			break;
		case "delete":
			deleteTips(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 反写查看凭证日志
	 *
	 * @param selectedRows
	 */
	private void viewVoucherReport(ListSelectedRowCollection selectedRows) {

		String orgId = getPageCache().get("accountorgId");
		String costAccountId = getPageCache().get("costaccountId");

		if (CadEmptyUtils.isEmpty(orgId)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgfeeBillListPlugin_6", "macc-cad-formplugin"));
			return;
		}
		if (CadEmptyUtils.isEmpty(costAccountId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgfeeBillListPlugin_7", "macc-cad-formplugin"));
			return;
		}

		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cad_mfgfeebilllogarithm");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// 过滤条件 - 核算组织
		filterInfo.addFilterItem("org", Long.parseLong(orgId), "=");
		// 过滤条件 - 成本账簿
		filterInfo.addFilterItem("costaccount", Long.parseLong(costAccountId), "=");
		// 过滤条件 - 来源系统
		filterInfo.addFilterItem("srcsys", "A", "=");
		// 过滤条件 - 是否仅显示差异
		filterInfo.addFilterItem("isonlyshowdiff", Boolean.FALSE, "=");

		if (!CadEmptyUtils.isEmpty(selectedRows)) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
			DataSet mfgInfoDs = QueryServiceHelper
					.queryDataSet("getMfgInfo", "cad_mfgfeebill", "period,account",
							idFilter.toArray(), null)
					.distinct();

			// The loop overwrites periodId on every row, so when the selected bills span several
			// periods, only the period of the last row read is used.
			long periodId = 0L;
			Set<Long> accountIds = new HashSet<Long>(16);

			for (Row row : mfgInfoDs) {
				accountIds.add(row.getLong("account"));
				periodId = row.getLong("period");
			}

			// 过滤条件 - 期间
			filterInfo.addFilterItem("mulperiod", periodId, "=");
			// 过滤条件 - 会计科目
			filterInfo.addFilterItem("account", accountIds, "=");
		}

		showParameter.setQueryParam(queryParam);
		showParameter.setHasRight(true);

		getView().showForm(showParameter);
	}

	/**
	 * 删除提示
	 */
	private void deleteTips(BeforeDoOperationEventArgs e) {
		// 要删除的单据id
		List<String> pkValues = new ArrayList<String>();
		Set<Long> checkDeleteIds = new HashSet<Long>(256);
		List<String> billNumbers = new ArrayList<String>();

		// 选中行信息
		ListSelectedRowCollection selectedRows = e.getListSelectedData();
		for (ListSelectedRow listSelectedRow : selectedRows.getBillListSelectedRowCollection()) {
			String pkValue = listSelectedRow.getPrimaryKeyValue().toString();
			pkValues.add(pkValue);
			// Blank keys are kept in pkValues but left out of the existence check.
			if (!CadEmptyUtils.isEmpty(pkValue)) {
				checkDeleteIds.add(Long.parseLong(pkValue));
			}
		}

		// 单据是否生成业务数据
		Set<Long> billExistIds = this.checkBillExist(checkDeleteIds);

		// 获取已存在的
		if (!CadEmptyUtils.isEmpty(billExistIds)) {
			QFilter idQFilter = new QFilter("id", "in", billExistIds);
			DataSet mfgBillDs = QueryServiceHelper.queryDataSet("getMfgBill", "cad_mfgfeebill", "billno",
					idQFilter.toArray(), null);
			mfgBillDs.forEach(s -> billNumbers.add(s.getString("billno")));
			mfgBillDs.close();
		}

		// --- 校验当前期ID
		// 获取当前期ID
		String costAccountId = getPageCache().get("costaccountId");
		if (!CadEmptyUtils.isEmpty(costAccountId)) {
			DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(costAccountId));
			// With no current period the id is 0, so any selected bill whose period is not 0 is
			// blocked.
			long currentPeriodId = currentPeriod == null ? 0L : currentPeriod.getLong("id");

			// 检查非当前期的单据
			QFilter idQFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
			DataSet queryMfg = QueryServiceHelper.queryDataSet("queryMfg", "cad_mfgfeebill", "id,period",
					idQFilter.toArray(), null);
			// The first bill outside the current period cancels the whole delete and stops the
			// check; the allocation confirmation is then never shown.
			for (Row row : queryMfg) {
				if (row.getLong("period").longValue() == currentPeriodId) {
					continue;
				}
				// 阻止删除非当前期的单据
				e.setCancel(true);
				this.getView().showErrorNotification(
						ResManager.loadKDString("不能删除非当前期的制造费用归集单。", "MfgfeeBillListPlugin_10", "macc-cad-formplugin"));
				queryMfg.close();
				return;
			}
			queryMfg.close();
		}
		if (billNumbers.size() > 0) {
			// The operation is cancelled so the framework's delete does not run; deleteId holds
			// every selected id, not only the referenced ones, and confirmCallBack deletes all of
			// them.
			e.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
			// 弹窗提示
			String confirmTip = String.format(ResManager.loadKDString(
					"归集单%s已经生成了分配单，删除需要重新进行费用分配，确认删除？", "MfgfeeBillListPlugin_0", "macc-cad-formplugin"),
					org.apache.commons.lang.StringUtils.join(billNumbers, ","));
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			getPageCache().put("deleteId", SerializationUtils.toJsonString(pkValues));
		}
	}

	/**
	 * 单据是否生成业务数据
	 *
	 * @param checkDeleteIds
	 * @return
	 */
	private Set<Long> checkBillExist(Set<Long> checkDeleteIds) {
		Set<Long> existBillIds = new HashSet<Long>(256);
		QFilter filter = new QFilter("srcbillentry.srcbill", "in", checkDeleteIds);
		DataSet mfgAux = QueryServiceHelper.queryDataSet("getMfgAux", "cad_auxprodalloc",
				"srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
		mfgAux.forEach(s -> existBillIds.add(s.getLong("mfgbillid")));
		mfgAux.close();
		DataSet mfgNon = QueryServiceHelper.queryDataSet("getMfgNon", "cad_nonprodalloc",
				"srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
		mfgNon.forEach(s -> existBillIds.add(s.getLong("mfgbillid")));
		mfgNon.close();
		DataSet mfgBasic = QueryServiceHelper.queryDataSet("getMfgBasic", "cad_basicalloc",
				"srcbillentry.srcbill as mfgbillid", filter.toArray(), null);
		mfgBasic.forEach(s -> existBillIds.add(s.getLong("mfgbillid")));
		mfgBasic.close();

		QFilter cooFilter = new QFilter("srcexpentry.expbillid", "in", checkDeleteIds);
		DataSet mfgInner = QueryServiceHelper.queryDataSet("getMfgInner", "cad_mfgfeeallocco",
				"srcexpentry.expbillid as mfgbillid", cooFilter.toArray(), null);
		mfgInner.forEach(s -> existBillIds.add(s.getLong("mfgbillid")));
		mfgInner.close();
		return existBillIds;
	}

	/**
	 * 查看上游单据
	 *
	 * @param selectedRows
	 */
	private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows) {

		// 判定选中的信息
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}

		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
		// 查询来源单据类型及来源单据id
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_mfgfeebill", "srcbilltype,srcbillid",
				new QFilter[] { idFilter });
		Set<String> voucherIds = new HashSet<>();
		Set<String> apFiIds = new HashSet<>();
		Set<String> apBusIds = new HashSet<>();
		Map<String, Set<String>> billTypeIdsMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			String billId = dynamicObject.getString("srcbillid");
			String billType = dynamicObject.getString("srcbilltype");
			// Bills without a source id are skipped; the tip below appears only when every
			// selected bill was skipped.
			if (billId == null || "".equals(billId)) {
				continue;
			}
			if (billType == null || "".equals(billType) || billType.equals("VOUCHER")) {
				voucherIds.add(billId);
			} else if (billType.equals("AP_FI")) {
				apFiIds.add(billId);
			} else if (billType.equals("AP_BUS")) {
				apBusIds.add(billId);
			} else {
				billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet<>(16)).add(billId);
			}
		}
		if (voucherIds.isEmpty() && apFiIds.isEmpty() && apBusIds.isEmpty() && CadEmptyUtils.isEmpty(billTypeIdsMap)) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的数据没有来源单据号。",
					"MfgfeeBillListPlugin_1", "macc-cad-formplugin"));
			return;
		}

		if (!voucherIds.isEmpty()) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("gl_voucher");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			for (String srcBillId : voucherIds) {
				// One source id field may hold several ids joined by "@"; for example, "11@12"
				// links both 11 and 12.
				String[] pkidArr = srcBillId.split("@");
				for (String pkid : pkidArr) {
					showParameter.addLinkQueryPkId(Long.parseLong(pkid));
				}
			}
			// The voucher list is opened with blank org and booktype custom params.
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");
			this.getView().showForm(showParameter);
		}

		if (!apFiIds.isEmpty()) {
			ListShowParameter apFiShowParameter = new ListShowParameter();
			apFiShowParameter.setBillFormId("ap_finapbill");
			apFiShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			apFiShowParameter.setShowFilter(false);
			apFiShowParameter.setShowQuickFilter(false);
			for (String srcBillId : apFiIds) {
				String[] pkidArr = srcBillId.split("@");
				for (String pkid : pkidArr) {
					apFiShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
				}
			}
			this.getView().showForm(apFiShowParameter);
		}
		if (!apBusIds.isEmpty()) {
			ListShowParameter apBusShowParameter = new ListShowParameter();
			apBusShowParameter.setBillFormId("ap_busbill");
			apBusShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			apBusShowParameter.setShowFilter(false);
			apBusShowParameter.setShowQuickFilter(false);
			for (String srcBillId : apBusIds) {
				String[] pkidArr = srcBillId.split("@");
				for (String pkid : pkidArr) {
					apBusShowParameter.addLinkQueryPkId(Long.parseLong(pkid));
				}
			}
			this.getView().showForm(apBusShowParameter);
		}

		if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {
			for (Map.Entry<String, Set<String>> billTypeEntry : billTypeIdsMap.entrySet()) {
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId(billTypeEntry.getKey());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setShowFilter(false);
				showParameter.setShowQuickFilter(false);
				for (String srcBillId : billTypeEntry.getValue()) {
					String[] pkIdArr = srcBillId.split("@");
					for (String pkId : pkIdArr) {
						showParameter.addLinkQueryPkId(Long.valueOf(pkId));
					}
				}
				this.getView().showForm(showParameter);
			}
		}
	}

	/**
	 * Handles the two confirmations raised in this plugin, and only when the user answers Yes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (MessageBoxResult.Yes.equals(e.getResult())) {
			// 回调标识不为空且用户选择确定
			switch (callBackId) {
			case "delete":
				if (MessageBoxResult.Yes.equals(e.getResult())) {
					// 确认删除后，在重新进行删除,这次删除不做任何验证直接删除
					String deleteId = getPageCache().get("deleteId");
					if (StringUtils.isNotBlank(deleteId)) {
						@SuppressWarnings("unchecked")
						List<String> idList = SerializationUtils.fromJsonString(deleteId, List.class);
						if (!CollectionUtils.isEmpty(idList)) {
							MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
							// Deletes through DeleteServiceHelper instead of re-running the delete
							// operation, so deleteTips does not check these ids again; the list is
							// then refreshed and the cached ids removed.
							DeleteServiceHelper.delete(dt, idList.toArray());
							// 删除后刷新列表
							OperateOption operateOption = OperateOption.create();
							getView().invokeOperation("refresh", operateOption);
							getPageCache().remove("deleteId");
						}
					}
				}
				break;
			case "showReport":
				// 调用导入之后，弹出查看错误报告
				String responseInfoStr = getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr)) {
					return;
				}
				// 构造返回信息对象
				ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr,
						ExecuteResult.class);
				showColReport(executeResult.getReportId());
			default:
				break;
			}
		}
	}

	/**
	 * Freezes the column whose toString() equals "billno", then hides columns depending on the
	 * app.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn column : listColumns) {
			if (column.toString().equals("billno")) {
				column.setFixed(true);
				break;
			}
		}

		this.productGroupVisible(args);
		if (AppIdHelper.isSCA(this.getView())) {
			// Project number, track number and lot columns are hidden when AppIdHelper reports the
			// SCA app.
			ListViewUtils.hiddenListColumn(args, Sets.newHashSet("projectnumber.number", "tracknumber.number", "lot"));
		}
	}

	/**
	 * Adds list filters only once an accounting org is cached. With a cost account, bills are
	 * limited to the account's current period type; without one, the list is restricted to id -1.
	 * A production org permission filter is added when getManuOrgQFilter returns one.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		String accountorgId = getPageCache().get("accountorgId");
		if (accountorgId != null) {
			String costAccountId = getPageCache().get("costaccountId");
			if (StringUtils.isNotBlank(costAccountId)) {
				// 按当前期间类型过滤
				DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(Long.parseLong(costAccountId));
				if (currentPeriodType != null) {
					PeriodHelper.getPeriodItems(Long.parseLong(currentPeriodType.getPkValue().toString()));
					QFilter periodFilter = new QFilter("period.periodtype", "=", currentPeriodType.getPkValue());
					e.getQFilters().add(periodFilter);
				}
			} else {
				e.getQFilters().add(new QFilter("id", "in", -1));
			}
			// 生产组织权限过滤
			QFilter orFilter = this.getManuOrgQFilter();
			if (orFilter != null) {
				e.getQFilters().add(orFilter);
			}
			// 排序 业务日期 订单号
			e.setOrderBy("bookdate desc,billno desc");
		}
	}

	/**
	 * 判断是否能够新增
	 *
	 * @param e
	 * @param opr
	 */
	private void checkAddWay(BeforeDoOperationEventArgs e, String opr) {
		boolean hasNullValue = this.checkOrgAndCostAccount();
		if (hasNullValue) {
			e.setCancel(true);
			return;
		}

		// 获取选择的核算组织
		String orgId = getPageCache().get("accountorgId");
		String costCenterId = getPageCache().get("costCenterId");
		String appNum = getView().getFormShowParameter().getAppId();

		// 系统参数中的 新增拓展 inputtype 为mfgfeebilltype
		SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "mfgfeebilltype", appNum);

		if ("new".equals(opr)) {
			return;
		}

		if ("sysimport".equals(opr)) {
			List<Object> costCenterIdList = new ArrayList<>();
			// 多选了成本中心则用选中的值
			@SuppressWarnings("unchecked")
			List<Long> costCenters = SerializationUtils
					.fromJsonString(getPageCache().get("multiselectcostcenters"), List.class);
			// A single multi-selected center is not handled here; it falls through to the
			// costCenterId path below.
			if (!CadEmptyUtils.isEmpty(costCenters) && costCenters.size() > 1) {
				String costCenterString = SerializationUtils.toJsonString(costCenters);
				getPageCache().put("costCenterIdList", costCenterString);
				this.openImportWin();
				return;
			}
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				// 判断是否启用双工厂，获取成本中心
				boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
				if (enableMultiFactory) {
					String manuorgIds = getPageCache().get("mutimanuorg");
					List<Long> manuList = new ArrayList<>();
					if (CadEmptyUtils.isEmpty(manuorgIds)) {
						manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(orgId),
								this.getBillEntityId(), getView().getFormShowParameter().getAppId());
					} else {
						// 将多选值转换为Long数组
						@SuppressWarnings("unchecked")
						List<String> list = SerializationUtils.fromJsonString(manuorgIds, List.class);
						for (String manuOrgId : list) {
							manuList.add(Long.parseLong(manuOrgId));
						}
					}
					Set<Long> centerIds = new HashSet<>(16);
					DynamicObjectCollection dynamicObjects = OrgHelper.getCenterManyByManuOrgIds(Long.parseLong(orgId),
							manuList, appNum);
					if (!dynamicObjects.isEmpty()) {
						Map<Long, Long> centerManuMap = new HashMap<>();
						for (DynamicObject dynamicObject : dynamicObjects) {
							Long centerId = dynamicObject.getLong("costcenterid");
							centerIds.add(centerId);
							// 成本中心 生产组织对应关系
							centerManuMap.put(centerId, dynamicObject.getLong("manuorg"));
						}
						// 存储成本中心--生产组织对应关系
						getPageCache().put("centerManuMap", centerManuMap.toString());
					}
					// Without any center mapped to the chosen production orgs, the import stops
					// after the tip.
					if (CadEmptyUtils.isEmpty(centerIds)) {
						this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。",
								"MfgfeeBillListPlugin_5", "macc-cad-formplugin"));
						return;
					}
					List<Object> costCenterIds = new ArrayList<>(centerIds);
					getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIds));
				} else {
					// 按核算组织获取全部成本中心
					List<QFilter> filters = new ArrayList<>();
					Long orgIdLong = StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
					filters.add(new QFilter("accountorg", "=", orgIdLong));
					// Takes the org's cost centers with status "C" that are enabled.
					filters.add(new QFilter("status", "=", "C"));
					filters.add(new QFilter("enable", "=", true));
					costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
							filters.toArray(new QFilter[0]), null, -1);
					// 默认加入一个“未录入”值
					costCenterIdList.add(0L);
					getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
				}
				this.openImportWin();
				return;
			}
			// 若选择好成本中心，则仅导入该成本中心的数据
			costCenterIdList.add(Long.valueOf(costCenterId));
			getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
			this.openImportWin();
			return;

		}
	}

	/**
	 * 组织和成本账簿校验
	 */
	private boolean checkOrgAndCostAccount() {
		// 获取选择的核算组织
		String orgId = getPageCache().get("accountorgId");
		if (CadEmptyUtils.isEmpty(orgId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "MfgfeeBillListPlugin_6", "macc-cad-formplugin"));
			return true;
		}

		String costaccountId = getPageCache().get("costaccountId");
		if (CadEmptyUtils.isEmpty(costaccountId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本账簿”。", "MfgfeeBillListPlugin_7", "macc-cad-formplugin"));
			return true;
		}
		// 设置主动向页面中传参
		FormShowParameter e = (FormShowParameter) getView().getFormShowParameter();
		e.setCustomParam("accountorgId", orgId);
		e.setCustomParam("costaccountId", costaccountId);
		logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", orgId, costaccountId);
		return false;
	}

	/**
	 * 如果启动2个，或者2个以上，则进入选择窗口
	 */
	private void openImportWin() {
		String orgId = getPageCache().get("accountorgId");
		String appNum = getView().getFormShowParameter().getAppId();
		// accountorgId is present here because checkAddWay runs checkOrgAndCostAccount first.
		Long orgL = Long.parseLong(orgId);
		DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgL, null, appNum);
		if (costAccounts == null || costAccounts.isEmpty()) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("核算组织没有启用实际成本核算的成本账簿。",
							"MfgfeeBillListPlugin_12", "macc-cad-formplugin"));
			return;
		}

		if (costAccounts.size() == 1) {
			QFilter orgFilter = new QFilter("org", "=", orgL);
			QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
			QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
			enable.and("entryentity.isenabled", "=", Boolean.TRUE);
			QFilter appNumQf = new QFilter("appnum", "=", appNum);
			QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, enable, appNumQf };
			DynamicObject[] startStdCosts = BusinessDataServiceHelper.load("sca_startstdcost",
					"org,entryentity.costaccount,entryentity.isenabled,entryentity.isinit", filters);

			// The direct import runs only when exactly one sca_startstdcost record matches;
			// otherwise nothing is imported and no message is shown.
			if ((startStdCosts == null) || (startStdCosts.length != 1)) {
				return;
			}

			// 向下导入
			List<DynamicObject> selectData = new ArrayList<>();
			DynamicObject startStdCost = startStdCosts[0];
			DynamicObject org = startStdCost.getDynamicObject("org");
			// 启用了是否实际成本核算的会计账簿
			DynamicObjectCollection entryEntity = startStdCost
					.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(entryEntity)) {
				return;
			}
			for (DynamicObject entity : entryEntity) {
				boolean isEnabled = entity.getBoolean("isenabled");
				if (!isEnabled) {
					continue;
				}
				// 本来要加入界面的数据实体
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_matallocimport");
				DynamicObjectCollection costaccountlist = dynamicObject.getDynamicObjectCollection("costaccountlist");
				DynamicObject entry = costaccountlist.addNew();
				DynamicObject costaccount = entity.getDynamicObject("costaccount");
				if (!CadEmptyUtils.isEmpty(costaccount)) {
					entry.set("costaccount", costaccount);
					entry.set("currentperiod", PeriodHelper.getCurrentPeriod(costaccount.getLong("id")));
					entry.set("org", org);
					selectData.add(entry);
				}
			}
			if (!selectData.isEmpty()) {
				this.importMfgFeeBillBySys(selectData);
			}
			return;
		} else {
			// 关闭窗口获取选择的成本账簿、期间
			String manuorgId = getPageCache().get("manuorg");
			List<Object> orgIdList = new ArrayList<>(10);
			orgIdList.add(orgId);
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("sca_matallocimport");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("org", orgIdList);
			fsp.setCustomParam("manuorg", manuorgId);
			// The action id "form" routes the form's returned rows to the matching case in
			// closedCallBack.
			fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
			this.getView().showForm(fsp);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Hides the loading mask shown while the progress thread ran, before either result is
		// handled.
		this.getView().hideLoading();
		String actionId = e.getActionId();
		switch (actionId) {
		// 导入之后查看报告
		case (closeBack_importResult): {
			String responseInfoStr = getPageCache().get("responseInfo");
			if (CadEmptyUtils.isEmpty(responseInfoStr)) {
				return;
			}
			// 构造返回信息对象
			ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr,
					ExecuteResult.class);
			String submitTip = executeResult.getSubmitTip();
			String aduitTip = executeResult.getAduitTip();
			Map<String, String> falseInfo = executeResult.getFalseInfo();
			// 弹出错误报告
			if (!executeResult.isSuccess() && !CadEmptyUtils.isEmpty(falseInfo) && falseInfo.containsKey("confirm")) {
				this.getView().invokeOperation("refresh", OperateOption.create());
				this.getView().showConfirm(falseInfo.get("confirm"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("showReport", this));

			} else if (StringUtils.isEmpty(submitTip) && StringUtils.isEmpty(aduitTip)) {
				executeResult.showNotificationSample(getView());
				this.getView().invokeOperation("refresh", OperateOption.create());
			} else {
				StringBuilder tip = new StringBuilder();
				String successTip = (String) executeResult.getSuccessInfo().get("Success");
				tip.append(successTip).append("\r\n").append(submitTip).append(aduitTip);
				this.getView().showMessage(tip.toString());
				this.getView().invokeOperation("refresh", OperateOption.create());
			}
			break;
		}
		case ("form"):
			@SuppressWarnings("unchecked")
			List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
			// An empty or null return means the user closed the form without choosing, and nothing
			// is imported.
			if (selectData != null && selectData.size() != 0) {
				this.importMfgFeeBillBySys(selectData);
				this.getView().invokeOperation("refresh");
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 展示差异报告
	 */
	private void showColReport(Long colReportId) {
		// 查看日志字段
		if (CadEmptyUtils.isEmpty(colReportId)) {
			return;
		}

		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_mfgfee_report");
		billShowParameter.setPkId(colReportId);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);

	}

	/**
	 * 系统导入入口，手动点击按钮
	 *
	 */
	private void importMfgFeeBillBySys(List<DynamicObject> selectData) {
		// 所选中的成本账簿id，当前期间
		Map<String, Object> paramMap = new HashMap<String, Object>(16);
		Set<Long> costAccountSet = new HashSet<>(16);
		for (DynamicObject selectRow : selectData) {
			DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
			costAccountSet.add(costaccount.getLong("id"));
			// Each cost account id string maps to its current period id, or 0 without one; for
			// example, account 1001 in period 2002 gives the entry "1001" -> 2002.
			paramMap.put(String.valueOf(costaccount.getLong("id")),
					selectRow.getDynamicObject("currentperiod") == null ? 0L
							: selectRow.getDynamicObject("currentperiod").getLong("id"));
		}
		DynamicObject selectRow = selectData.get(0);
		Long orgId = selectRow.getDynamicObject("org").getLong("id");

		// 添加生产组织
		String manuorgId = getPageCache().get("manuorg");
		if (CadEmptyUtils.isEmpty(manuorgId)) {
			manuorgId = "0";
		}
		// 0 stands for no production org when none is cached.
		paramMap.put("manuorg", Long.parseLong(manuorgId));
		// 组织id--所有成本中心，包括所有的生产组织对应的中心，以及“未维护”中心
		String costCenterIdListStr = getPageCache().get("costCenterIdList");
		@SuppressWarnings("unchecked")
		List<Object> costCenterIdList = SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
		IFormView view = this.getView();

		// 成本中心数据规则
		Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(
				Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getAppId(),
				this.getEntityName(), "4730fc9f000003ae", Collections.singletonList(orgId));
		// 不为空则过滤中心
		if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
			List<Object> notInDataRules = new ArrayList<>(10);
			// Any center outside the user's data rule set is removed, including the 0 placeholder
			// unless the rule set contains 0. An empty rule set leaves the list unfiltered.
			costCenterIdList.forEach(p -> {
				if (!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))) {
					notInDataRules.add(p);
				}
			});
			if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
				// 过滤没有权限的成本中心
				costCenterIdList.removeAll(notInDataRules);
			}
		}
		paramMap.put("appnum", view.getFormShowParameter().getAppId());
		// 初始化日志
		MfgFeeImportReport report = initializeReport(orgId, view.getFormShowParameter().getAppId());
		// 获取页面上成本中心与生产组织对应关系
		String centerManuMapString = this.getPageCache().get("centerManuMap");
		if (centerManuMapString != null) {
			Map<Long, Long> centerManuMap = mapStringToMap(centerManuMapString);
			paramMap.put("centerManuMap", centerManuMap);
		}

		paramMap.put("report", report);

		// Every selected cost account is locked before the progress thread starts. The first
		// account that is already locked stops the import, shows its message and releases the
		// locks taken before it.
		List<Long> lockedAccountIds = new ArrayList<>(costAccountSet.size());
		for (Long costAccountId : costAccountSet) {
			String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("mfgFeeImport", costAccountId);
			if (StringUtils.isNotEmpty(lockErrStr)) {
				this.getView().showErrorNotification(lockErrStr);
				lockedAccountIds.forEach(id -> SimpleMutexHelper.releaseXMutex("mfgFeeImport", id + "mfgFeeImport"));
				return;
			}
			lockedAccountIds.add(costAccountId);
		}

		String progressId = UUID.randomUUID().toString();
		// 启动进度条线程
		ProgressHelper.excute(this.getView(), progressId,
				ResManager.loadKDString("引入数据", "MfgfeeBillListPlugin_11", "macc-cad-formplugin"), () -> {
					// If the import throws, the error is shown on the progress bar and an empty
					// ExecuteResult is cached. The progress parameters are cleared in both cases.
					ExecuteResult executeResult = new ExecuteResult();
					try {
						executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet,
								costCenterIdList, paramMap, progressId);
					} catch (Exception e1) {
						ProgressHelper.showError(progressId, e1.getMessage());
					} finally {
						ProgressHelper.clearProgressParam(progressId);
					}
					// 获取错误信息和正确信息；错误信息包括错误的信息填写框和错误报告
					String responseInfoStr = SerializationUtils.toJsonString(executeResult);
					// 将导入返回信息放入到缓存中
					getPageCache().put("responseInfo", responseInfoStr);
				}, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
		// Refreshes the list right after starting the progress thread; closedCallBack refreshes
		// again once the thread ends.
		view.invokeOperation("refresh");

	}

	/**
	 * 返回实体标识
	 *
	 * @return
	 */
	private String getEntityName() {
		return "cad_mfgfeebill";
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 生成生产组织权限过滤
	 *
	 * @return
	 */
	protected QFilter getManuOrgQFilter() {
		QFilter manuOrgQf = null;
		String manuOrgId = getPageCache().get("manuorg");
		if (StringUtils.isEmpty(manuOrgId)) {
			String orgId = getPageCache().get("accountorgId");
			boolean enableMultiFactory = !StringUtils.isEmpty(orgId)
					&& OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
			if (enableMultiFactory) {
				List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						Long.valueOf(orgId), this.getBillEntityId(), getView().getFormShowParameter().getAppId());
				if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
					userHasPermProOrgsByAccOrg.add(0L);
					manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
				} else {
					// 无权限都不展示
					manuOrgQf = new QFilter("manuorg", "=", 0L);
				}
			}
		}
		return manuOrgQf;
	}

	/**
	 * Fills the srcbillnum cell of each loaded row whose source type is VOUCHER with the numbers
	 * of its source vouchers. For example, srcbillid "11@12" becomes the two voucher bill numbers
	 * joined by ",". Ids with no matching voucher are skipped, and a row with none found keeps its
	 * cell as is.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("srcbillid", "!=", " ");
		filter.and("srcbillid", "is not null", null);
		filter.and("srcbilltype", "=", "VOUCHER");
		filter.and("id", "in", rows.getPrimaryKeyValues());
		DynamicObjectCollection cad_mfgfeebill = QueryServiceHelper.query("cad_mfgfeebill", "id,srcbillid",
				new QFilter[] { filter });
		if (cad_mfgfeebill.isEmpty()) {
			return;
		}

		Map<Long, String> mfgMap = new HashMap<>(20);
		Set<Long> ids = new HashSet<>();
		for (DynamicObject dynamicObject : cad_mfgfeebill) {
			String srcBillId = dynamicObject.getString("srcbillid");
			mfgMap.put(dynamicObject.getLong("id"), srcBillId);
			String[] split = srcBillId.split("@");
			for (int i = 0; i < split.length; i++) {
				ids.add(Long.parseLong(split[i]));
			}
		}

		// Keyed by the voucher id as a string so the pieces split from srcbillid match directly.
		Map<String, String> glMap = new HashMap<>(20);
		DynamicObjectCollection gl_voucher = QueryServiceHelper.query("gl_voucher", "id,billno",
				new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject dynamicObject : gl_voucher) {
			glMap.put(dynamicObject.getString("id"), dynamicObject.getString("billno"));
		}

		for (ListSelectedRow row : rows) {
			String value = mfgMap.get(row.getPrimaryKeyValue());
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			String[] glIds = value.split("@");
			StringJoiner result = new StringJoiner(",");
			for (int i = 0; i < glIds.length; i++) {
				String val = glMap.get(glIds[i]);
				if (!StringUtils.isEmpty(val)) {
					result.add(val);
				}
			}
			if (StringUtils.isEmpty(result.toString())) {
				continue;
			}
			billList.setCellFieldValue("srcbillnum", row.getRowKey(), result.toString());
		}
	}

	/**
	 * 产品组列表字段可见处理
	 * 
	 * @param args
	 */
	private void productGroupVisible(BeforeCreateListColumnsArgs args) {
		// The product group column is hidden when the list's app id is "sca".
		String appId = this.getView().getFormShowParameter().getAppId();
		if ("sca".equals(appId)) {
			ListViewUtils.hiddenListColumn(args, Sets.newHashSet("productgroup.name"));
		}
	}

	/**
	 * 初始化日志
	 *
	 * @param orgId
	 * @param appNum
	 * @return
	 */
	private MfgFeeImportReport initializeReport(Long orgId, String appNum) {
		// The creator, time, org and app are set here; the id and bill number come from the ID
		// generator.
		MfgFeeImportReport report = new MfgFeeImportReport();
		report.setCreator(RequestContext.get().getCurrUserId());
		report.setCreateTime(TimeServiceHelper.now());
		report.setId(ID.genLongId());
		report.setBillNo(ID.genStringId());
		report.setOrgId(orgId);
		report.setAppNum(appNum);
		return report;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "colreport":
			this.viewColReport();
			break;
		case "searchconfig":
			this.searchConfig();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询规则配置
	 */
	private void searchConfig() {
		// Does nothing without a selected row; otherwise ImportServiceHelper.seachConfig receives
		// the selected ids.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() == 0) {
			return;
		}
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_mfgfeebill", this.getView());
	}

	/**
	 * 查询日志表
	 */
	private void viewColReport() {
		// The report list is opened with the cached accounting org and the current app id as
		// custom params.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_mfgfee_report", true, 1, false);
		String acctOrgId = this.getPageCache().get("accountorgId");
		listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
		listShowParameter.setCustomParam("org", acctOrgId);
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 将字符串转为map（成本中心--生产组织）
	 *
	 * @param str
	 * @return
	 */
	public Map<Long, Long> mapStringToMap(String str) {
		str = str.substring(1, str.length() - 1);
		String[] strs = str.split(",");
		Map<Long, Long> map = new HashMap<Long, Long>(16);
		for (String string : strs) {
			String key = string.split("=")[0];
			String value = string.split("=")[1];
			String key1 = key.trim();
			String value1 = value.trim();
			map.put(Long.parseLong(key1), Long.parseLong(value1));
		}
		return map;
	}

}
