/*
 * Customizes the product group list. When opened from the "sca" app it hides toolbar items, drops
 * some group types and limits rows to group type "1". It fills the org filter with accounting orgs
 * and a default org, and caches that default as "orgId" in the page cache. Search clicks cache the
 * chosen org, multi-org flag and group type, and beforeShowBill passes them to the bill form the
 * list opens. The "enable" list filter becomes date conditions on effectdate and expdate. Force
 * delete confirms first, keeps the selected ids in the page cache, then logs the deleted numbers
 * and removes the cad_productintogroup rows in the confirm callback.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 产品组窗体插件
 */
public class ProductGroupList extends AbstractListPlugin {
	private static final String ORG_KEY = "calorg.name";
	private static final String USE_ORG = "useorg.id";
	private static final String GROUP_TYPE = "grouptype";
	/**
	 * Page cache keys written after a search click and read in beforeShowBill; GROUP_TYPE doubles
	 * as a cache key and a field name.
	 */
	private static final String CURRENT_ORG = "currentOrg";
	private static final String IS_MUL_ORG = "isMulOrg";
	private static final String ORG_FIELD = "calorg";
	
	private static final Log logger = LogFactory.getLog(ProductGroupList.class);
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

	/**
	 * The list model's entity name, used as the entity key when asking OrgHelper for accounting
	 * orgs.
	 */
	protected String getBillEntityId() {
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}


	@Override
    public void beforeBindData(EventObject e) {
		scaHide();
    }

    /**
     * Only the "sca" app loses these items; every other app keeps the full toolbar.
     */
    private void scaHide() {
		String appId = getView().getFormShowParameter().getAppId();
		if("sca".equals(appId)) {
			getView().setVisible(false, new String[]{"tblnew","tbldel","tblsubmit","tblaudit","tbldisable","importdata",
					"importdetails","importentry","importgrade","forcedelete"});
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Matches any sub-field of calorg, such as "calorg.name" or "calorg.id".
		if (fieldName.startsWith(ORG_FIELD + ".")) {
			List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			if(CadEmptyUtils.isEmpty(acctOrgs)) {
				// With no accounting orgs the always-false "1=0" condition leaves the F7 lookup
				// empty.
				args.getQfilters().add(QFilter.of("1=0"));
			}
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Lookup lists skip org defaulting and filter column changes.
		if (listShowParameter.isLookUp()) {
			return;
		}

		String appId = listShowParameter.getAppId();

		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		// The default org is resolved once per page; later inits reuse the cached value.
		String orgId = this.getPageCache().get("orgId");
		if (StringUtils.isBlank(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();
			// The request's org is used if it passes checkOrgFunction with "10"; otherwise the
			// first accounting org; otherwise "0", which the tblnew check treats as no org.
			boolean isAccountingOrg = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if(isAccountingOrg){
				orgId = String.valueOf(currAcctOrg);
			} else {
				if(!CadEmptyUtils.isEmpty(acctOrgs)) {
					ComboItem comboItem = acctOrgs.get(0);
					orgId = comboItem.getValue();
				} else {
					orgId = "0";
				}
			}
			this.getPageCache().put("orgId",orgId);
		}

		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// Drops the useorg.id column so the calorg column is the only org filter.
		commonFilterColumns.removeIf(s -> s.getFieldName().equals(USE_ORG));
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = filterColumn.getFieldName();
			if(StringUtils.equals(ORG_KEY,fieldName)){
				List listComItem = commonFilterColumn.getComboItems();
				// Replaces the column's items with the accounting orgs and preselects the resolved
				// orgId.
				listComItem.clear();
				commonFilterColumn.setComboItems(acctOrgs);
				commonFilterColumn.setDefaultValue(orgId);
			}
			if(StringUtils.equals(GROUP_TYPE,fieldName)){
				List<ComboItem> listComItem = commonFilterColumn.getComboItems();
				if("sca".equals(appId)) {
					// In "sca" the items valued "2" and "3" are removed, in line with setFilter
					// forcing group type "1".
					listComItem.removeIf(s -> s.getValue().equals("3") || s.getValue().equals("2"));
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
		// Each customfilter entry maps "FieldName" and "Value" to lists; only the first field name
		// is checked.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}

		String pageCacheOrg = null;
		String pageCacheMulOrg = null;
		String pageCacheGroupType = null;
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");
			if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (!CadEmptyUtils.isEmpty(vals)) {
					pageCacheOrg = vals.get(0).toString();
					// More than one selected org marks a multi-org search; two org ids give
					// "true".
					pageCacheMulOrg = vals.size() > 1 ? "true" : "false";
				}
			} else if (GROUP_TYPE.equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (!CadEmptyUtils.isEmpty(vals)) {
					pageCacheGroupType = vals.get(0).toString();
				}
			}
		}

		// Cache entries are written only when present, so a search without that field leaves the
		// earlier value in place.
		if (pageCacheOrg != null) {
			this.getPageCache().put(CURRENT_ORG, pageCacheOrg);
		}
		if (pageCacheMulOrg != null) {
			this.getPageCache().put(IS_MUL_ORG, pageCacheMulOrg);
		}
		if(pageCacheGroupType != null) {
			this.getPageCache().put(GROUP_TYPE, pageCacheGroupType);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		// Uses the org from the last search, falling back to the default orgId from
		// filterContainerInit; the same value is also sent as "useorgId".
		String currentOrg = StringUtils.isBlank(this.getPageCache().get(CURRENT_ORG)) ? this.getPageCache().get("orgId")
				: this.getPageCache().get(CURRENT_ORG);
		parameter.setCustomParam(CURRENT_ORG, currentOrg);
		parameter.setCustomParam(IS_MUL_ORG, this.getPageCache().get(IS_MUL_ORG));
		parameter.setCustomParam("useorgId", currentOrg);
		String groupType = this.getPageCache().get(GROUP_TYPE);
		// Group type is passed only after a search has cached one.
		if(StringUtils.isNotBlank(groupType)) {
			parameter.setCustomParam(GROUP_TYPE, groupType);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		String appId = getView().getFormShowParameter().getAppId();
		if ("sca".equals(appId)) {
			// The "sca" app sees only group type "1" rows.
			filters.add(new QFilter(GROUP_TYPE, "=", "1"));
		}
		// The enable condition is taken out first, because the map it returns drives which date
		// conditions setEffectDateFilter adds.
		Map<String, String> dateMap = this.removeDateFilter(filters);
		this.setEffectDateFilter(filters, dateMap);
	}

	/**
	 * Removes every filter on "enable" and records its value only for "0" or "1", given as a
	 * string or a one-element list. A list such as ["0","1"] is removed with no entry, so no date
	 * condition replaces it.
	 */
	protected Map<String, String> removeDateFilter(List<QFilter> filters) {
		Map<String, String> result = new HashMap<String, String>(1);

		QFilter filter;
		Iterator<QFilter> iter = filters.iterator();
		while (iter.hasNext()) {
			filter = iter.next();
			if ("enable".equals(filter.getProperty())) {
				Object filterValue = filter.getValue();
				String enable = "";
				if (filterValue instanceof String) {
					enable = (String) filter.getValue();
				} else if (filterValue instanceof List) {
					List<String> enableList = (List<String>) filter.getValue();
					if (enableList != null && enableList.size() == 1) {
						enable = enableList.get(0);
					}
				}

				if ("0".equals(enable)) {
					result.put("enable", "0");
				} else if ("1".equals(enable)) {
					result.put("enable", "1");
				}

				iter.remove();
			}
		}

		return result;
	}

	protected void setEffectDateFilter(List<QFilter> filters, Map<String, String> dateMap) {
		// No enable value recorded means no date condition is added.
		if (dateMap.isEmpty()) {
			return;
		}

		String enable = dateMap.get("enable");
		if (enable != null) {
			Date date = new Date();
			if ("1".equals(enable)) {
				// Enabled means effective now: effectdate on or before now and expdate on or after
				// now, combined by or with a null expdate.
				filters.add(new QFilter("effectdate", "<=", date).and(new QFilter("expdate", ">=", date))
						.or(new QFilter("expdate", "is null", null)));
			} else if ("0".equals(enable)) {
				// Disabled means expired: expdate is set and on or before now.
				filters.add(new QFilter("expdate", "<=", date));
				filters.add(new QFilter("expdate", "is not null", null));
			}
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		// Force delete stores the selected ids in the page cache, since the confirm callback only
		// receives a callback id and a result.
		if ("forcedelete".equals(itemkey)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
            if (null == list) {
            	return;
			}
			
			Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
			// With no selected rows a tip is shown and no confirmation opens.
			if (primaryKeyValues == null || primaryKeyValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "ProductGroupList_0", "macc-cad-formplugin", new Object[0]));
				return;
			}
			//弹出确认框
			getView().getPageCache().put("forcedelete",SerializationUtils.toJsonString(primaryKeyValues));
			getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "ProductGroupList_1", "macc-cad-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
					new ConfirmCallBackListener("forcedelete", this));
		}
		else if("tblnew".equals(itemkey)) {
			String orgId = this.getPageCache().get("orgId");
			// New is cancelled when no org was resolved or the fallback "0" was cached.
			if(StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
				this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空，不能新增。", "ProductGroupList_4", "macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("delete".equalsIgnoreCase(operate.getType())) {
			// Delete operations run without the "createOrg" option variable.
			operate.getOption().removeVariable("createOrg");
		}
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if("forcedelete".equals(e.getCallBackId())){
			// Only a Yes answer deletes; any other answer leaves the rows untouched.
			if (MessageBoxResult.Yes == e.getResult()) {
				String forcedelete = this.getView().getPageCache().get("forcedelete");
				List<Object> deleteIds = (List<Object>) SerializationUtils.fromJsonString(forcedelete,List.class);
				// An empty or missing id list is logged and nothing is deleted.
				if(CadEmptyUtils.isEmpty(deleteIds)){
					logger.error("cad_productintogroup强制删除异常,未获取到选中id");
					return;
				}
				QFilter[] qFilters = {new QFilter("id", "in", deleteIds)};
				// Numbers are read before deletion so the log can name them.
				DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "cad_productintogroup", "number", qFilters, null);

				String opType = ResManager.loadKDString("强制删除操作", "ProductGroupList_2", "macc-cad-formplugin", new Object[0]);
				StringBuilder stringBuilder = new StringBuilder();
				while (rows.hasNext()){
					// Each number is followed by a full-width comma, including the last one.
					stringBuilder.append(rows.next().getString("number")).append("，");
				}
				// The dataset is closed once all numbers are read.
				rows.close();
				String checkType = String.format(ResManager.loadKDString("已强制删除编码为%s的产品组数据。", "ProductGroupList_3", "macc-cad-formplugin", new Object[0]), stringBuilder.toString());
				WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_productintogroup", this.getView().getFormShowParameter().getAppId());
				
				// Deletes with the same id filter used for the number query, after the log entry
				// is written.
				DeleteServiceHelper.delete("cad_productintogroup", qFilters);

				BillList list = (BillList) this.getView().getControl("billlistap");
				// The list is refreshed only if the billlistap control exists.
				if (null != list) {
					list.refresh();
				}
			}
		}
	}


}
