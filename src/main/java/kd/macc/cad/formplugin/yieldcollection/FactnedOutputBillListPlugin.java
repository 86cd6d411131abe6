/*
 * Runs the list page of cad_factnedoutputbill: it sets filter defaults, narrows the list query,
 * gates toolbar actions, starts imports from internal systems and shows the resulting collection
 * report. The page cache is the shared state between events. filterContainerInit stores
 * "costcenterset" and resets "multiselectcostcenters", a search click updates "costcenter" and
 * "multiselectcostcenters", and inSysImport, beforeItemClick and beforeShowBill read these keys.
 * The import runs inside a progress task that writes "responseInfo". closedCallBack and then
 * confirmCallBack read that entry back, so they must run after the task. When the page is opened
 * with source "GardHomePlugin", the caller's filter values are applied once, on the first filter
 * init and the first setFilter.
 */
package kd.macc.cad.formplugin.yieldcollection;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.costobject.BaseCostObjectListPlugin;
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;

/**
 * Extends the cost-object list base, which supplies the inherited field keys and helpers such as
 * getCostCenterQFilter, getORGComboItemList and getBillEntityId that this class calls.
 */
public class FactnedOutputBillListPlugin extends BaseCostObjectListPlugin {

    private static final Log logger = LogFactory
            .getLog(FactnedOutputBillListPlugin.class);

    /**
     * Set true in afterCreateNewData and cleared after the first home-page filter init, so the
     * caller's default filter values are applied only once.
     */
    private boolean isFirstInitFilterByMainPage = false;

    /**
     * Companion flag for setFilter: the serialized filter passed by the home page replaces the
     * query filters only on the first setFilter after the page is created.
     */
    private boolean isfirstSetFilterByMainPage = false;

    /**
     * Action id of the progress-dialog close callback; closedCallBack matches on it to process the
     * import result.
     */
    private static final String closeBack_importResult = "importResult";

    /**
     * Cost centers of the org in this page's cache, loaded at filter init and at search.
     */
    private List<ComboItem> costCenterComboItemListBy;

	
    /**
     * Sets the inherited field keys to "org", "manuorg", "costcenter" and "bizdate", which are the
     * same literal keys this class uses directly for page-cache reads and writes.
     */
    public FactnedOutputBillListPlugin() {
        ORG_FIELD = "org";
        PROORG_FIELD = "manuorg";
        COSTCENTER_FIELD = "costcenter";
        BIZDATE_FIELD = "bizdate";
    }

    /**
     * Hides the import and export buttons in the aca app and the user import/export settings in
     * the sca app. It then arms both one-shot flags for the home-page defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String appNum = getView().getFormShowParameter().getAppId();
        if("aca".equalsIgnoreCase(appNum)) {
        	//隐藏导入、导出按钮
            getView().setVisible(Boolean.FALSE, "importdata","importdetails","exportdata_expt","exportdata");  
        }
        if("sca".equalsIgnoreCase(appNum)) {
            getView().setVisible(Boolean.FALSE, "importexport_userset");  
        }
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }

    /**
     * Prepares the common filter panel. Lookup lists skip all of it. The method caches the cost
     * centers of the cached org for later validation and applies home-page defaults if this is the
     * first init. It then records the values offered by the cost center filter in "costcenterset",
     * which beforeItemClick uses as a fallback when no single cost center is cached.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        String org = getPageCache().get(ORG_FIELD);
        // With no org cached yet, the field keeps its previous value, which may be null.
        if (!CadEmptyUtils.isEmpty(org)) {
            costCenterComboItemListBy = getCostCenterComboItemListBy(org);
        }
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> paramMap = listShowParameter.getCustomParams();
        if ((isMatchCondition(paramMap)) && (this.isFirstInitFilterByMainPage)) {
            mainPageFilterInit(filterColumns, paramMap);
            this.isFirstInitFilterByMainPage = false;
        }
        // Assumes the common filters include a "costcenter.name" column; its combo values are the
        // cost center ids the user can pick.
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();

        Set<String> costCenterSet = new HashSet(10);
        for (ComboItem comboItem : comboItems) {
            costCenterSet.add(comboItem.getValue());
        }
        getPageCache().put("costcenterset", SerializationUtils.toJsonString(costCenterSet));
        // Resets the multi-select list to empty on every init, so inSysImport falls back to the
        // single cached cost center until a search records a multi-selection.
        getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * Walks the filter columns from last to first and sets defaults from the caller's parameters:
     * cost center, org and book date. Every other column gets a null default. The org is written
     * to the page cache only after the loop, and only if an org parameter was present.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        String pageCacheOrg = null;
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = (FilterColumn) filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            // The cost center branch builds its combo list from the "org" parameter, so the caller
            // is expected to pass an org whenever it passes a cost center.
            if (("costcenter.name".equals(schemeFilterColumnName)) && (paramMap.get("costcenter") != null)) {
                setCenterComboItems(paramMap.get("org").toString(),
                                    paramMap.get("costcenter").toString(),
                                    schemeFilterColumn);
            } else if (("org.name".equals(schemeFilterColumnName)) && (paramMap.get("org") != null)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
                pageCacheOrg = paramMap.get("org").toString();
            } else if (("bookdate".equals(schemeFilterColumnName)) && (paramMap.get("bookdate") != null)) {
                schemeFilterColumn.setDefaultValue(paramMap.get("bookdate").toString());
            } else {
                schemeFilterColumn.setDefaultValue((String) null);
            }
        }
        if (pageCacheOrg != null) {
            getPageCache().put("org", pageCacheOrg);
        }
    }

    /**
     * Replaces the column's choices with the cost centers of the given accounting org, then
     * selects costCenterId and caches it under "costcenter". The new list is installed only when
     * it is non-empty, but the default and the cache entry are set in every case.
     */
    private void setCenterComboItems(String orgId, String costCenterId, CommonFilterColumn commonFilterColumn) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = Util.getCostCenterByAccoutOrg(orgId, true);
        if (!CadEmptyUtils.isEmpty(comboItems)) {
            commonFilterColumn.setComboItems(comboItems);
        }
        commonFilterColumn.setDefaultValue(costCenterId);
        getPageCache().put("costcenter", costCenterId);
    }

    /**
     * After the base search handling, checks the chosen cost center against the cached org's cost
     * centers and caches the result. It also caches the multi-selected cost centers for the
     * import. Nothing changes when the search carries no custom filters.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = (List) filterValues.get("customfilter");
        if ((customfilter == null) || (customfilter.isEmpty())) {
            return;
        }
        String cachedOrg = getPageCache().get(ORG_FIELD);
        // Reloaded on every search because the cached org may have changed since the filter init.
        // With no org the list becomes null, and any cost center value is then blanked below.
        costCenterComboItemListBy = CadEmptyUtils.isEmpty(cachedOrg) ? null : getCostCenterComboItemListBy(cachedOrg);
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = (Map) customfilter.get(i);
            List<Object> names = (List) map.get("FieldName");
            // Only the "costcenter.id" entry is examined; its first FieldName element identifies
            // the filter.
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = (List) map.get("Value");
                if ((vals != null) && (!vals.isEmpty())) {
                    if (!CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
                        Set<String> costCenterIdsSet = (Set) costCenterComboItemListBy.stream().map(o -> {
                            return o.getValue();
                        }).collect(Collectors.toSet());
                        // A value outside the org's cost centers is replaced in the live filter
                        // with "", so the search does not filter by a cost center of another org,
                        // and "" is cached. For example, org cost centers {101, 102} with a
                        // selected 205 give vals [""] and a cached costcenter of "".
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
                    // An empty selection clears the cached cost center, so later imports fall back
                    // to the multi-selection or to all cost centers of the org.
                    getPageCache().put("costcenter", "");
                }
            }
        }
        String org = getPageCache().get("org");
        // The literal text "null" is treated like a missing org, and the multi-selection cache
        // then keeps its previous content.
        if (CadEmptyUtils.isEmpty(org) || "null".equals(org)) {
            return;
        }
        // The value passed to the helper is the cached org parsed as a long. The null branch is
        // not reached because of the check above.
        Long costCenterId = getPageCache().get("org") == null ? Long.valueOf(0L)
                : Long.valueOf(Long.parseLong(getPageCache().get("org")));

        List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", costCenterId);
        getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
    }

    /**
     * Builds the list query. On the first call from the home page, the caller's serialized filter
     * replaces all existing filters. The cost center and manufacturing-org restrictions are then
     * added when the base class provides them, and the app-id filter is always added last. The
     * list is sorted by newest book date, then bill number, both descending.
     */
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if ((isMatchCondition(paramMap)) && (this.isfirstSetFilterByMainPage)) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                // Clearing first means the home-page filter overrides the user's scheme filters
                // for that first load; the restrictions added below still apply.
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
			this.isfirstSetFilterByMainPage = false;
        }
        QFilter costCenterQFilter = getCostCenterQFilter();
        if (costCenterQFilter != null) {
            e.getQFilters().add(costCenterQFilter);
        }
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("bookdate desc,billno desc");				
		e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
    }

    
    /**
     * Passes the list's current context (accounting org, cost center, manufacturing org and
     * business date from the page cache) to the opened bill as custom parameters. Missing cache
     * entries are passed as null.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costCenter = getPageCache().get("costcenter");
        String manuOrg = getPageCache().get("manuorg");
        String bizDate = getPageCache().get("bizdate");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costcenter", costCenter);
        bsp.setCustomParam("manuorg", manuOrg);
        bsp.setCustomParam("bizdate", bizDate);
    }

    /**
     * Rounds displayed quantities to unit precision after each bind. The add button is hidden in
     * every app; in sca the "baritemap" item and the import buttons are hidden as well.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateAccuracy();
        if (!AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(Boolean.FALSE, "tblnew");  // 隐藏新增按钮
        } else {
            this.getView().setVisible(Boolean.FALSE, "tblnew", "baritemap", "importdata", "importdetails"); //隐藏新增、导入等按钮
        }; 
    }

    /**
     * Pre-checks the add and import buttons and cancels the click with a tip when their
     * prerequisites are missing. Add and both cover imports need a non-empty accounting-org list
     * and either a cached cost center or a non-empty "costcenterset". The plain internal imports
     * only need the org list.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
                
        List<ComboItem> orgComboItemList = getORGComboItemList();
        if("tblnew".equals(key)||"importdata".equals(key)
    			|| "innersysimportcover".equals(key)||"innersysimportcoveraca".equals(key)) {	//如果点击新增或导入
            if(CadEmptyUtils.isEmpty(orgComboItemList)){
            	getView()
                	.showTipNotification(String.format(ResManager.loadKDString("核算组织为空，无法新增。", "FactnedOutputBillListPlugin_0", "macc-cad-formplugin", new Object[0])));
            	evt.setCancel(Boolean.TRUE);         	// 停止后续操作
            	return ;
            }
	        String org = getPageCache().get(ORG_FIELD);
	        String costCenter = this.getPageCache().get(COSTCENTER_FIELD);
	        // "costcenterset" is written in filterContainerInit, so this check relies on the
	        // filter panel having been initialized.
	        Set<String> CostCenterSet = (Set<String>)SerializationUtils.fromJsonString(getPageCache().get("costcenterset"), Set.class);
	        if((CadEmptyUtils.isEmpty(costCenter)) && (CadEmptyUtils.isEmpty(CostCenterSet))){
	            this.getView().showTipNotification(
				ResManager.loadKDString("没有可用的成本中心。", "FactnedOutputBillListPlugin_1", "macc-cad-formplugin", new Object[0]));
	            evt.setCancel(Boolean.TRUE);         					// 停止后续操作
	            return ;
	        }
		}
        
		// The cover keys already passed the stricter check above; this switch adds the org check
		// for the plain internal-import keys.
		switch (key) {
        case "innersysimport":
        case "innersysimportaca":
        case "innersysimportcover":
    	case "innersysimportcoveraca":
        	if(CadEmptyUtils.isEmpty(orgComboItemList)){
	        	this.getView().showTipNotification(
	    			String.format(ResManager.loadKDString("不能内部系统导入，核算组织为空。", "FactnedOutputBillListPlugin_10", "macc-cad-formplugin", new Object[0])));
	            evt.setCancel(Boolean.TRUE);         					// 停止后续操作
	            return ;
	        }
            break;

		default:
			break;
		}
        
	}

	/**
	 * Dispatches toolbar actions after the base handling. Cover imports first require a specific
	 * permission on cad_factnedoutputbill for the current user and app; without it an error is
	 * shown and nothing is imported.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		switch (key) {      
			case "innersysimport":
			case "innersysimportaca":
	            inSysImport();
				break;
			case "innersysimportcover":
			case "innersysimportcoveraca":
	    		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(
	    				Long.parseLong(RequestContext.get().getUserId()), 
	    				this.getView().getFormShowParameter().getAppId(), 
						"cad_factnedoutputbill", "47156aff000000ac");
	    		
	    		if(!hasPerm ) {
	    			this.getView()
	    			.showErrorNotification(ResManager.loadKDString("无“完工产量归集”的“新增”权限，请联系管理员。", "FactnedOutputBillListPlugin_24", "macc-cad-formplugin", new Object[0]));
	    			break;
	    		}
	    		inSysImport();
				break;
			case "searchup":
				// Any failure while searching upstream, including a source type the shower cannot
				// handle, is logged and shown as a tip that the bill was not imported from an
				// internal system.
				try {
					searchUpManuBill();
				} catch (Exception e) {
					logger.error("上查失败：", e);
					this.getView().showTipNotification(
							ResManager.loadKDString("该单据不是来源内部系统引入，不能上查。", "FactnedOutputBillListPlugin_12", "macc-cad-formplugin", new Object[0]));
					return;
				}

				break;

			case "colreport":
				viewColReport();
				break;
			case "searchconfig":
				searchConfig();
				break;
			default:
				break;

		}
	}

	/**
	 * Opens the collection configuration for the selected bills through ImportServiceHelper; with
	 * no selection it does nothing.
	 */
	private void searchConfig() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();

		if (rows.size() == 0) {
			return;
		}
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_factnedoutputbill", this.getView());
	}

	/**
	 * 查看归集报告
	 */
	private void viewColReport() {
		// 创建归集报告列表
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
		// Passes the cached accounting org and the current app to the report list, and marks the
		// collection object as finished output so the report list can filter on it.
		String acctOrgId = this.getPageCache().get("org");
		listShowParameter.setCustomParam("appnum",this.getView().getFormShowParameter().getAppId());
		listShowParameter.setCustomParam("org", acctOrgId);
		// 归集对象
		listShowParameter.setCustomParam("colobj", CollectObjectEnum.FACTNED_OUT.getObj());
		listShowParameter.setCaption(ResManager.loadKDString("完工产量归集报告", "FactnedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 上查
	 */
	private void searchUpManuBill() {
		// Opens the source documents of the selected bills, one call per source bill type. Shows a
		// tip when nothing is selected or when no selected bill has a source bill.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();

		if (rows.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择需要上查的完工产量归集单据。", "FactnedOutputBillListPlugin_14", "macc-cad-formplugin", new Object[0]));
			return;
		}
		Object[] primaryKeys = rows.getPrimaryKeyValues();
		Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
		if(CadEmptyUtils.isEmpty(probillEntryIdMap)) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("内部系统引入的完工产量归集单据才能上查。", "FactnedOutputBillListPlugin_15", "macc-cad-formplugin", new Object[0]));
			return;
		}
		//按来源单据类型分别上查
		for( Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
			String source = probill.getKey();				
			SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source,probill.getValue(),null);
		}
	}
	
	/**
	 * 按来源单据类型获取来源单据ID
	 */
	private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
		// Returns source bill ids grouped by source bill type. Rows whose sourcebill is not
		// greater than zero are excluded by the query, so bills keyed in manually never appear.
		// For example, bills with (type A, source 7), (type A, source 9) and (type B, source 4)
		// give {A: [7, 9], B: [4]}. With no matching rows the map is empty.
		Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
		QFilter filter = new QFilter("id", "in", objIds);
		filter.and(new QFilter("sourcebill", ">", Long.valueOf(0L)));
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_factnedoutputbill", "id,sourcebill,srcbilltype,completetype", new QFilter[] { filter });
		if (CadEmptyUtils.isEmpty(rows)) {
			return probillEntryIdMap;
		}
		for (DynamicObject row : rows) {
			probillEntryIdMap.computeIfAbsent(row.getString("srcbilltype"),p->new ArrayList<>(10)).add(row.getLong("sourcebill"));
		}

		return probillEntryIdMap;
	}
	/**
	 * 更新精度
	 */
	private void updateAccuracy() {
		// Rounds each entry quantity shown in the list to its bill's base unit precision. Entry
		// quantities are loaded by bill id and keyed by entry id, then written into the grid by
		// row position. The row counter i must advance for every row, including skipped ones, so
		// it stays aligned with the grid row index.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.size() < 1) {
			return;
		}
		DynamicObject[] cols = BusinessDataServiceHelper.load("cad_factnedoutputbill",
				"baseunit,entryentity.qty", new QFilter[] { new QFilter("id", "in", rows.getPrimaryKeyValues()) });
		Map<Object, BigDecimal> costObjectMap = new HashMap(16);
		if(cols == null) {
			return;
		}
		for (DynamicObject item : cols) {
			int precision = item.getInt("baseunit.precision");
			DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(entryentity)) {
				continue;
			}
			for (DynamicObject entry : entryentity) {
				BigDecimal entryQty = entry.getBigDecimal("qty");
				// Zero quantities are left as displayed and are not added to the map, so their
				// rows are skipped below.
				if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				// Rounding mode 4 is BigDecimal.ROUND_HALF_UP: with precision 2, 3.14159 becomes
				// 3.14 and 2.005 becomes 2.01.
				entryQty = entryQty.setScale(precision, 4);
				costObjectMap.put(entry.get("id"), entryQty);
			}
		}

		int i = 0;
		for (ListSelectedRow row : rows) {
			// Each list row is one entry, so the entry key matches the "id" keys collected above.
			// Rows without an entry key are skipped.
			Long id = (Long) row.getEntryPrimaryKeyValue();
			if (CadEmptyUtils.isEmpty(id)) {
				i++;
				continue;
			}
			
			BigDecimal entryQty = costObjectMap.get(id);
			if (CadEmptyUtils.isEmpty(entryQty)) {
				i++;
				continue;
			}
			billList.setCellFieldValue("qty", i, entryQty.toString());
			i++;
		}
	}

	/**
	 * 从内部系统引入
	 */
	private void inSysImport() {
		// Collects the cost centers, checks the data rules, cost object rules and collection
		// schemes, then runs the import in a progress task. The task stores its outcome under
		// "responseInfo" for closedCallBack. The method returns silently when no org is cached,
		// and any synchronous failure is logged and rethrown.
		try {
			String accountOrg = this.getPageCache().get(ORG_FIELD);
	        String costCenter = this.getPageCache().get(COSTCENTER_FIELD);
	        List<Long> costCenters = new ArrayList(10);
	        if(accountOrg == null) {
	        	return;
	        }
	        List<Long> costCenterMultiSelect = (List<Long>) SerializationUtils
					.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
			// The multi-selection is used only when it holds more than one id. For example, [11,
			// 12] imports both, while [11] falls through to the single cached cost center.
			if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
				costCenters.addAll(costCenterMultiSelect);
			} else if (!CadEmptyUtils.isEmpty(costCenter)) {
				costCenters.add(Long.parseLong(costCenter));
			} else {
				// With no cost center chosen, all cost centers of the org and the cached
				// manufacturing org are used. An org with multiple factories must have at least
				// one such cost center mapped.
				String manuOrgId = this.getPageCache().get("manuorg");
				List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(accountOrg, manuOrgId);
				comboItems.forEach((p)->{costCenters.add(Long.parseLong(p.getValue()));});
				boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(accountOrg));
				if ((isEnableMultiFactory) && (CadEmptyUtils.isEmpty(comboItems))) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。", "FactnedOutputBillListPlugin_16", "macc-cad-formplugin", new Object[]{}));
					return;
				}
			}
			// Reduces the candidates to the cost centers the current user may access under the
			// data rules for this entity and app; only these are used for the rules lookup and the
			// import.
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(
					RequestContext.get().getCurrUserId(), Collections.singletonList(Long.parseLong(accountOrg)),
					Sets.newHashSet(costCenters), "cad_factnedoutputbill",this.getView().getFormShowParameter().getAppId());
			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(accountOrg),
					enableCostCenters);
			if (CadEmptyUtils.isEmpty(objRules)) {
				this.getView().showTipNotification(ResManager.LoadKDString(
						ResManager.loadKDString("没有可用的成本核算对象规则。", "FactnedOutputBillListPlugin_21", "macc-cad-formplugin", new Object[]{}),
						"CostObjectListPlugin_6"));
				return;
			}
	        
			// Collection configuration schemes are checked only when that mode is switched on. The
			// calculation dimensions derived from the org, cost centers and rules select the
			// applicable schemes.
			if (ImportServiceHelper.isStartCollConfigScheme()) {
				Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(accountOrg), enableCostCenters, objRules);
				List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(accountOrg), null,
						calDimensionIds, "cad_factnedoutputbill",this.getView().getFormShowParameter().getAppId());
				if (CadEmptyUtils.isEmpty(collConfigs)) {
					this.getView().showTipNotification(ResManager.LoadKDString(
							ResManager.loadKDString("没有可用的完工产量归集方案。", "FactnedOutputBillListPlugin_23", "macc-cad-formplugin", new Object[]{}),
							"PlannedOutputBillListPlugin_18"));
					return;
				}
			}

			Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(accountOrg));
			// 如果是多生产组织判断，有无生产组织权限，如果有，则不导入没有生产组织权限的数据
			List<Long> manuOrgs = new ArrayList(10);
			// With multiple factories enabled, an empty manufacturing-org filter imports for every
			// manufacturing org the user has permission on, and a cached one limits the import to
			// it. Without multiple factories the list stays empty.
			if ((isOrgEnableMultiFactory) && (CadEmptyUtils.isEmpty(getPageCache().get("manuorg")))) {
				List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						Long.valueOf(Long.parseLong(accountOrg)), getBillEntityId(),this.getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(userHasPermManuOrgs);
			} else if ((isOrgEnableMultiFactory) && (!CadEmptyUtils.isEmpty(getPageCache().get("manuorg")))) {
				manuOrgs.add(Long.parseLong(getPageCache().get("manuorg")));
			}
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] { new QFilter("id", "=", Long.valueOf(0L)) });
            // The app number and progress id are fixed before the task starts. The lambda reuses
            // the same progress id, so errors are reported on the dialog that is shown.
            String appNum = AppIdHelper.getCurAppNum(this.getView());
	        String progressId = UUID.randomUUID().toString();
			ProgressHelper.excute(this.getView(), progressId,
					ResManager.loadKDString("引入数据", "FactnedOutputBillListPlugin_17", "macc-cad-formplugin",
							new Object[]{}),
					() -> {
						Map<String, String> responseInfo = new HashMap(2);
						// A failure records the raw exception text and a localized "import failed"
						// message under "error" and marks the progress as failed. responseInfo is
						// still cached, so closedCallBack reports the failure.
						try {
							responseInfo = FactnedOutPutServiceHelper.importCompletion(null,
									Long.parseLong(accountOrg), enableCostCenters, manuOrgs,appNum,progressId);// 执行导入数据操作
						} catch (Exception e) {
							MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
							MsgUtils.putMsg2Map("error",
									String.format(
											ResManager.loadKDString("导入失败：%s。", "FactnedOutputBillListPlugin_19",
													"macc-cad-formplugin", new Object[] {}),
											e.toString()),
									responseInfo);
							ProgressHelper.showError(progressId, e.getMessage());
						}
						String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
						getPageCache().put("responseInfo", responseInfoStr);
					}, new CloseCallBack(getClass().getName(), closeBack_importResult));
		}catch(Exception ex){
	        logger.error("从内部系统引入报错：",ex);
	        throw ex;
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		this.getView().hideLoading();

		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case closeBack_importResult:
			BillList billList = (BillList) this.getControl("billlistap");
			String responseInfoStr = this.getPageCache().get("responseInfo");
			if (CadEmptyUtils.isEmpty(responseInfoStr)){
				return;
			}
			Map<String, String> responseInfo = (Map) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
			if ("confirm".equals(responseInfo.get("type"))) {
				billList.refresh();
				this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("showReport", this));
			} else {
				MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
			}

			break;
		default:
			break;

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (MessageBoxResult.Yes.equals(result)) {
			switch (callBackId) {
			case "showReport":
				String responseInfoStr = this.getPageCache().get("responseInfo");
				if (CadEmptyUtils.isEmpty(responseInfoStr)){
					return;
				}
				Map<String, String> responseInfo = (Map) SerializationUtils.fromJsonString(responseInfoStr, Map.class);
				showColReport(responseInfo.get("colReportId"));
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Opens one collection report by id in a new main tab, captioned as the finished-output
	 * collection report.
	 */
	private void showColReport(String colReportId) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_colreport");
		billShowParameter.setCustomParam("id", colReportId);
		billShowParameter
				.setCaption(ResManager.loadKDString("完工产量归集报告", "FactnedOutputBillListPlugin_13", "macc-cad-formplugin", new Object[0]));
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 创建列表的时候,隐藏字段
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {

		// Hides the four quantity, warehouse, location and status columns only when
		// "isShowTotalData" is explicitly false; a missing parameter keeps them. Other columns are
		// hidden per app: aca hides the cost and period columns, every other app hides the
		// planned-output and product-group columns. The bill number column is then pinned.
		super.beforeCreateListColumns(o);
		List<String> hideFields = new ArrayList(Arrays.asList(new String[] { "completeqty", "warehouse.name","location.name","billstatus" }));
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Boolean isShowTotalData = (Boolean) fsp.getCustomParam("isShowTotalData");
		List<IListColumn> listColumns = o.getListColumns();
		// 根据标识动态隐藏字段
		listColumns = o.getListColumns();
		for (IListColumn columns : listColumns) {
			if (isShowTotalData == null || isShowTotalData) {
				continue;
			}
			if (hideFields.contains(columns.toString())) {
				columns.setVisible(0);
			}
		}
		// 按应用隐藏字段
		if("aca".equals(this.getView().getFormShowParameter().getAppId())) {
			ListViewUtils.hiddenListColumn(o,
					new HashSet(Arrays.asList(new String[] { "srcauditdate","plannedoutput.billno","costaccount.name",
							"period.name","costtype.name","element.name",
							"subelement.name","stdprice","amount" })));
		}else {
			ListViewUtils.hiddenListColumn(o,
					new HashSet(Arrays.asList(new String[] {"plannedoutput.billno","costobjectproducttype",
							"costobject.productgroup.number","costobject.productgroup.name","costobject.weight" })));
		}
		for (IListColumn column : listColumns) {
			if (column.toString().equals("billno")) {
				column.setFixed(true);
				break;
			}
		}
	}
	
	/**
	 * True only when the custom parameter "source" equals "GardHomePlugin". A missing source gives
	 * false, so the home-page defaults are skipped.
	 */
	private boolean isMatchCondition(Map<String, Object> paramMap) {
		boolean flag = false;
		String key = (String) paramMap.get("source");
		if ("GardHomePlugin".equals(key)) {
			flag = true;
		}
		return flag;
	}
}
