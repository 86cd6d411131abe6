/*
 * Drives the list page for within-cost-center fee allocation bills (cad_mfgfeeallocco). It orders
 * and narrows the list, presets filters when opened from a home page, and refuses confirm,
 * unconfirm, allocate and voucher operations on bills outside the current period. Import and
 * allocation run as progress tasks. The import path is beforeDoOperation (requests the coImport
 * mutex), then afterDoOperation, then doSearchImport, then doImport, with a possible Yes/No pause
 * resumed in confirmCallBack; task results go through the page cache to closedCallBack, which
 * shows them and auto-confirms bills. The page cache also carries the selected cost account and
 * organization between these events.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

/**
 * 成本中心内分配-列表插件
 */
public class MfgFeeAllocCostcenterListPlugin extends MfgAllocBaseListPlugin {

	/**
	 * Set in afterCreateNewData and cleared by filterContainerInit after use, so home-page default
	 * filter values are applied only on the first filter container init.
	 */
	private boolean isFirstInitFilterByMainPage = false;  // 主页入口
	/**
	 * Same one-shot pattern for setFilter: the serialized otherFilter of a HyperLink entry is
	 * added on the first setFilter only, then the flag is cleared.
	 */
	private boolean isfirstSetFilterByMainPage = false;  // 主页入口
	
	/**
	 * Callback id of the Yes/No prompt raised in doSearchImport; confirmCallBack matches on it to
	 * resume or abandon the import.
	 */
	private static final String CONFIRMBACK_DOIMPORT = "do_import";
	/**
	 * Operation key invoked on the view to reload the list after confirm, unconfirm, allocation
	 * and import results.
	 */
	private static final String KEY_REFRESH = "refresh";
	/**
	 * Page cache key for the import parameters as JSON, written in doSearchImport and read back in
	 * confirmCallBack after the user answers.
	 */
	private static final String KEY_IMPORT_JSON = "importdtos";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList billlist = (BillList) e.getSource();
		// For the comexpentry entry view, rows inside each bill are also ordered by source expense
		// item number; otherwise the newest period comes first, then bill number.
		if("comexpentry".equals(billlist.getEntryEntity())){
			e.setOrderBy("period desc,billno asc,comexpentry.srcexpenseitem.number asc");
		}else{
			e.setOrderBy("period desc,billno asc");
		}
		
	   FormShowParameter formShowParameter = this.getView().getFormShowParameter();
	   String source = (String) formShowParameter.getCustomParam("source");
	   // Applies only for source "HyperLink" and only on the first setFilter after creation, so
	   // later refreshes keep just the base filters.
	   if (StringUtils.equals("HyperLink", source) && isfirstSetFilterByMainPage) {
	       Map<String, Object> paramMap = formShowParameter.getCustomParams();
           String filterStr = (String) paramMap.get("otherFilter");
           if (StringUtils.isNotBlank(filterStr)) {
                // otherFilter is a QFilter serialized by the caller; it is parsed back and added
                // to the list filters.
                QFilter filter = QFilter.fromSerializedString(filterStr); 
                e.getQFilters().add(filter);
           }
           isfirstSetFilterByMainPage = false;
       }
        	
		// Inside the cost management app the list keeps only bills whose appnum equals the current
		// app id.
		if (AppIdHelper.isMacc(this.getView())) {  // 进成本管理
			e.getQFilters().add(new QFilter("appnum", QCP.equals, this.getView().getFormShowParameter().getAppId()));
		}

	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      // Arms the one-shot home-page handling consumed by filterContainerInit and setFilter.
      isFirstInitFilterByMainPage = true;
      isfirstSetFilterByMainPage = true;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opening the allocation calculation report first needs the view permission on
		// cad_alloccalcreport in the current app.
		if ("calcreport".equals(evt.getItemKey())) {
			boolean hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId())
					, AppIdHelper.getCurAppNum(this.getView())
					,"cad_alloccalcreport"
					, "47150e89000000ac");
			if (!hasPermission) {
				this.getView().showTipNotification(ResManager.loadKDString("无“分配计算报告”的查看权限。",
						"MfgFeeAllocCostcenterListPlugin_7", "macc-cad-formplugin", new Object[0]));
				return;
			}
			
			BillList bilist = this.<BillList>getControl("billlistap");
			ListSelectedRowCollection rows = bilist.getSelectedRows();
			Object[] primaryKeyValues = rows.getPrimaryKeyValues();
			
			boolean isSelectOneBill = false;
			// With exactly one selected row, the selected bill id is checked as a
			// cad_alloccalcreport primary key; if such a report exists it opens in bill view,
			// otherwise the report list opens.
			if (primaryKeyValues.length == 1) {  // 选中一张分配单，单据视图
				isSelectOneBill = QueryServiceHelper.exists("cad_alloccalcreport", primaryKeyValues[0]);
			}
						
			if (isSelectOneBill) {
				BillShowParameter billShowParameter = new BillShowParameter();
		        billShowParameter.setFormId("cad_alloccalcreport"); // 标识单据Id
		        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);  // MainNewTabPage为表示在主标签页中新增标签页显示
		        billShowParameter.setPkId(primaryKeyValues[0]);  // 设置单据id
		        // Page id combines this page's id and the report id, making it distinct per source
		        // page and report.
		        billShowParameter.setPageId(getPageCache().getPageId() + primaryKeyValues[0]);//新增唯一标识
		        this.getView().showForm(billShowParameter);
			} else {
				ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_alloccalcreport", true, 1, false);
				
				// The organization is cached as a JSON list and only its first id is passed on,
				// e.g. ["100"] gives orgId "100"; with nothing cached the report list is not
				// opened.
				String org = this.getPageCache().get(ORG_FIELD);
				if (org == null){
					return;
				}
				List<String> list = SerializationUtils.fromJsonString(org, List.class);
				String orgId = list.get(0);
				String accountId = this.getPageCache().get("costaccount");
				listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId()); 
				listShowParameter.setCustomParam("org", orgId);
				listShowParameter.setCustomParam("costAccount", accountId);
                // Fixed per-page id for the report list opened from this page.
                listShowParameter.setPageId(getPageCache().getPageId() + "cad_alloccalcreport");
				this.getView().showForm(listShowParameter);
			}
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		
		Map<String, Object> paramMap = formShowParameter.getCustomParams();

		// Home-page defaults apply only when the page was opened with source GardHomePlugin and
		// only on the first filter container init.
		if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
			mainPageFilterInit(filterColumns, paramMap);
			isFirstInitFilterByMainPage = false;
		}	
	}
	
	/**
	 * Walks the common filter columns and sets defaults from the caller's parameters. The cost
	 * account column gets combo items for the passed org plus its default, which is also cached;
	 * org and alloc status get defaults; every other column has its default cleared. The period
	 * column's items depend on a cost account already in the page cache, set earlier in this loop
	 * or before it.
	 */
	private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
		for (int i = 0; i < filterColumns.size(); i++) {
			FilterColumn filterColumn = filterColumns.get(i);
			// Every common filter column is cast to CommonFilterColumn; any other type throws
			// ClassCastException.
			CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
			String schemeFilterColumnName = schemeFilterColumn.getFieldName();
			if ("costaccount.name".equals(schemeFilterColumnName)
					&& paramMap.get("costaccount") != null) {
				List<Object> orgIdList = new ArrayList<>();
				orgIdList.add(paramMap.get("org"));
				List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);

				schemeFilterColumn.setComboItems(comboItems);
				schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
				this.getPageCache().put("costaccount", paramMap.get("costaccount").toString());
			} else if ("org.name".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
				schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
			} else if ("allocstatus".equals(schemeFilterColumnName) && paramMap.get("allocstatus") != null) {
				// allocstatus arrives as a JSON array string, so a two-element array becomes two
				// default values for the multi-select column.
				List<String> parseArray = JSONArray.parseArray(paramMap.get("allocstatus").toString(), String.class);
				schemeFilterColumn.setDefaultValues(parseArray.toArray());
			} else {
				if ("period.name".equals(schemeFilterColumnName)
						&& this.getPageCache().get("costaccount") != null) {
					List<ComboItem> pcomboItems = getPeriodComboItemsByLast(
							Long.valueOf(this.getPageCache().get("costaccount")));
					schemeFilterColumn.setComboItems(pcomboItems);
				}
				// Columns without a usable parameter land here too, e.g. org.name when org is
				// null, so their defaults are cleared as well.
				schemeFilterColumn.setDefaultValue(null);
			}
		}
	}
	
	/**
	 * True only when the source custom parameter equals "GardHomePlugin"; a missing source gives
	 * false.
	 */
	private boolean isMatchCondition(Map<String, Object> paramMap) {
		boolean flag = false;
		String key = (String) paramMap.get("source");
		if ("GardHomePlugin".equals(key)) {
			flag = true;
		}
		return flag;
	}
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {  // 若所选的数据中存在非当前账簿当前期间的数据，提示"操作失败。不允许对非当前期间数据进行操作。"
        case "importalloc":  // 导入
        	// Import requires a cost account chosen in the filter; its id is read from the page
        	// cache.
        	if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
        		this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"MfgFeeAllocCostcenterListPlugin_11", "macc-cad-formplugin", new Object[0]));
			    args.setCancel(true);
			    return;
			}
        	
        	Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
        	// A non-empty message means the coImport mutex for this cost account could not be
        	// obtained, and the import is cancelled; once obtained, the later import steps release
        	// it on their early exits.
        	String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("coImport", costAccountId);
        	if (StringUtils.isNotEmpty(lockErrStr)) {
        		this.getView().showErrorNotification(lockErrStr);
				args.setCancel(true);
				return;
        	}
        	break;
        case "op_confirm":   // 确认
        case "op_unconfirm": // 反确认
        case "allocation":   // 分配
			// Confirm, unconfirm and allocate are cancelled when any selected bill lies outside
			// the current period of the page's cost account.
			boolean historyPeriodData = historyDataPeriod(args);
			if (historyPeriodData) {
				this.getView().showTipNotification(ResManager.loadKDString("操作失败。不允许对非当前期间数据进行操作",
						"MfgFeeAllocCostcenterListPlugin_10", "macc-cad-formplugin", new Object[0]));
			    args.setCancel(true);
			    return;
			}
        	break;
        case "generatevoucher": // 生成凭证
        	// Voucher generation checks each selected bill against the current period of its own
        	// cost account, so bills from several cost accounts are checked together.
        	ListSelectedRowCollection selectedRows = args.getListSelectedData();
        	Object[] pkValues = selectedRows.getPrimaryKeyValues();
        	if (!CadEmptyUtils.isEmpty(selectedRows)) {
        		QFilter idFilter = new QFilter("id", QCP.in, pkValues);
        		DynamicObjectCollection bills = QueryServiceHelper.query("cad_mfgfeeallocco", "id,costaccount,period", idFilter.toArray());
        		Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
        		// 当前期间检查
        		Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
        		boolean isCurrentPeriod = true;
        		for(DynamicObject bill : bills) {
        			// The first bill whose period differs from its cost account's current period
        			// stops the loop and cancels the operation.
        			if(bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
        				isCurrentPeriod = false;
        				break;
        			}
        		}
        		if(!isCurrentPeriod) {
        			this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。",
        	        		"MfgFeeAllocCostcenterListPlugin_12", "macc-cad-formplugin", new Object[0]));
        			args.setCancel(true);
        			return;
        		}
			}
            break; 
            default:
            break;
        }
    }
	
	/**
	 * Returns true when any selected bill's period differs from the current period of the cached
	 * cost account. It needs that cost account in the page cache, and returns false when nothing
	 * is selected or no current period is found.
	 */
	private boolean historyDataPeriod(BeforeDoOperationEventArgs args) {
		Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		if(!CadEmptyUtils.isEmpty(listSelectedData)) {
			Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
			DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			if (curPeriod != null) {
				// Adding "period not equal to current" to the id filter turns the existence query
				// into "is any selected bill outside the current period".
				qFilter.and("period",  QCP.not_equals, curPeriod.getLong("id"));
				return QueryServiceHelper.exists("cad_mfgfeeallocco", qFilter.toArray());
			}
		}
		return false;
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch(e.getOperateKey()) {
        case "importalloc": // 导入
        	// A null parameter object ends the import here and releases the coImport mutex
        	// requested in beforeDoOperation.
        	MfgFeeAllocImportParam importDto = getPageImportDto();
        	Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
        	if (importDto == null) {  // 不执行导入，重置互斥锁
        		SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
        		return;
        	}
        	doSearchImport(importDto);
        	break;
        	
        case "op_confirm":  // 确认
        	// After confirm or unconfirm the list is refreshed to show the new status.
        	this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        	break;
        
        case "op_unconfirm":  // 反确认
        	this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        	break;
        	
        case "allocation":  // 分配
        	// Allocation runs only when the allocation operation itself succeeded and at least one
        	// row is selected.
        	if (e.getOperationResult().isSuccess()) {
        		List<Long> ids = getSelectIds();
        		if(ids.size()>0){
        			doAlloc(ids, null);
        		}
        	}
        	break;
        	
        case "allocreport": // 分配计算报告
        	// Same organization handling as the calcreport button: first id of the cached JSON
        	// list, with an error when none is cached.
        	String org = this.getPageCache().get(ORG_FIELD);  // 组织
        	if (org == null) {
        		this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。",
						"MfgFeeAllocCostcenterListPlugin_0", "macc-cad-formplugin", new Object[0]));
			    return;
        	}
        	List<String> list = SerializationUtils.fromJsonString(org, List.class);
        	String OrgId = list.get(0);
        	String accountId = this.getPageCache().get("costaccount");  // 成本账簿
    		openAllocReportPage("4", OrgId, accountId);
        	break;
        }
    }
    
    /**
     * Requests the coImport mutex and stops with an error message if it is unavailable. With
     * importProgressId it runs synchronously inside the import task and reports to that progress.
     * Without it, it starts its own progress task, and caches the result and the bill ids for
     * closedCallBack under action "allocResult".
     */
    private void doAlloc(List<Long> ids, String importProgressId) {
    	MfgFeeInnerCostcenterAllocService service = getService();

		Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
		String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("coImport", costAccountId);
		if (StringUtils.isNotEmpty(lockErrStr)) {
			this.getView().showErrorNotification(lockErrStr);
			return;
		}
		
		if(!CadEmptyUtils.isEmpty(importProgressId)){
			service.doAlloc(ids,this.getView().getFormShowParameter().getAppId(),importProgressId);
		}
		else{
			try{
	    		// A fresh UUID gives each allocation run its own progress id.
	    		String progressId = UUID.randomUUID().toString();
	    		ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("成本中心内分配",
						"MfgFeeAllocCostcenterListPlugin_8", "macc-cad-formplugin", new Object[0]), () -> {
				    MfgAllocResult allocResult = new MfgAllocResult();
					// An exception is shown on the progress dialog, and the result object created
					// before the call is cached instead, so closedCallBack still has a response to
					// read.
					try {
						allocResult = service.doAlloc(ids,this.getView().getFormShowParameter().getAppId(),progressId);
					} catch (Exception e) {
						ProgressHelper.showError(progressId, e.getMessage());
					}
					String responseInfoStr = SerializationUtils.toJsonString(allocResult);
					getPageCache().put("responseInfo", responseInfoStr);
					// Caching the ids lets closedCallBack confirm exactly the bills that were sent
					// to allocation.
					getPageCache().put("selectAllocIds", SerializationUtils.toJsonString(ids));
				} , new CloseCallBack(this.getClass().getName(), "allocResult"));
	    	} catch (Exception ex) {
	    		// Failures in starting the progress task are shown as an error notification.
	    		this.getView().showErrorNotification(ex.getMessage());
			}
		}
	
    	
    }

	/**
	 * Runs the pre-import checks in order, and each failed check releases the coImport mutex and
	 * stops. All auxiliary production allocation bills must be confirmed. In merge-bill mode
	 * outside app "eca", existing bills must have no vouchers and none may be confirmed.
	 * Unconfirmed basic production bills defer to the Yes/No prompt; otherwise existing bills are
	 * deleted and the import runs.
	 */
	private void doSearchImport(MfgFeeAllocImportParam importDto) {
		MfgFeeInnerCostcenterAllocService service = getService();
        long costAccountId = importDto.getCostaccount();
        
        boolean isAuxNotAllConfirm = service.isHasNotConfirmBill(importDto, "cad_auxprodalloc");  // 辅助生产分配，需全部确认的才能导入
        if (isAuxNotAllConfirm) {
        	SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
		    this.getView().showErrorNotification(ResManager.loadKDString("导入数据失败：对应的辅助生产分配单未全部确认，请处理。",
					"MfgFeeAllocCostcenterListPlugin_1", "macc-cad-formplugin", new Object[0]));
		    return;
        }
    	
        // The merge-bill flag is read per org, cost account and app, and stored on the parameters
        // for the service calls that follow.
        Boolean isMergeBill = SysParamHelper.isMergeBill(importDto.getOrg(), importDto.getCostaccount(), importDto.getAppnum());
        importDto.setMergeBill(isMergeBill);

        boolean billHasData = service.isBillHasData(importDto, "cad_mfgfeeallocco");
        // Voucher and confirmed-status checks apply only when bills exist, the app is not "eca"
        // and merge mode is on; in other cases existing bills are just deleted and rebuilt below.
        if (billHasData && !"eca".equals(importDto.getAppnum()) && isMergeBill) {
        	if(service.isBillGenVounums(importDto, "cad_mfgfeeallocco")) {
        		SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
        		this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
						"MfgFeeAllocCostcenterListPlugin_2", "macc-cad-formplugin", new Object[0]));
        		return;
        	} else {  // 合并单据模式下，分配单已确认，需要反确认
        		if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
        			SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
        			this.getView().showTipNotification(ResManager.loadKDString("导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。",
							"MfgFeeAllocCostcenterListPlugin_3", "macc-cad-formplugin", new Object[0]));
        			return;
        		}
        	}
        }
        
        boolean isBasicNotAllConfirm = service.isHasNotConfirmBill(importDto, "cad_basicalloc");  // 基本生产分配单有未确认的，由用户确认是否继续导入
        if (isBasicNotAllConfirm) {
        	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOIMPORT, this);
            String confirmTip = ResManager.loadKDString("基本生产分配单有未确认状态，请确认是否引入数据？",
					"MfgFeeAllocCostcenterListPlugin_4", "macc-cad-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        	// The parameters are cached for the answer, which arrives in a later event; the mutex
        	// stays held until confirmCallBack handles Yes or No.
        	getPageCache().put(KEY_IMPORT_JSON, SerializationUtils.toJsonString(importDto));
        	return;
        }      
        
		// Existing bills for the import scope are deleted so the import regenerates them.
		if(billHasData){
			service.deleteInnerCostcenterBills(importDto);
		}
		
		doImport(importDto);
	}
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes){
            	// The parameters are restored from the JSON cached by doSearchImport.
            	MfgFeeAllocImportParam importDto = JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
            	MfgFeeInnerCostcenterAllocService service = getService();
        	    
				service.deleteInnerCostcenterBills(importDto);
					
				 doImport(importDto);
				
            }else{
        	    Long costAccountId = Long.valueOf(getPageCache().get("costaccount"));
        		SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
            }
        }
    }
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Hides the product group column when the app is sca.
		productGroupVisible(args);
	}

	/**
	 * 关闭弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The loading mask is hidden before either task result is handled.
		this.getView().hideLoading();
		String actionId = e.getActionId();
		switch (actionId) {
			case "allocResult": 
				String responseInfoStr = this.getPageCache().get("responseInfo");
				// Without a cached response nothing is shown or confirmed.
				if (CadEmptyUtils.isEmpty(responseInfoStr)) {
					return;
				}
				MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
				
				// Any set status other than Failure confirms the allocated bills automatically,
				// partial results included.
				if(allocResult.getAllocStatus() != null && !AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())){
					// Ids cached by doAlloc; the whole selection is confirmed, not just bills the
					// result lists.
					String selectAllocIdstr = this.getPageCache().get("selectAllocIds");
					if (CadEmptyUtils.isEmpty(selectAllocIdstr)) {
						return;
					}
					List<Long> selectAllocIds= SerializationUtils.fromJsonString(selectAllocIdstr, List.class);
					OperationServiceHelper.executeOperate("op_confirm", "cad_mfgfeeallocco", selectAllocIds.toArray(), OperateOption.create());
					this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
				}
				
				// The result is shown in every case that reached here, after any auto-confirm.
				viewAllocResult(allocResult, this.getView());
				this.getView().invokeOperation(KEY_REFRESH);
				break;
				
			case "importResult":
				String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
				if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
					return;
				}
				ExecuteResult result = SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
				if (result.isSuccess()) {
					// A "Success" message from the service wins; otherwise the count is reported,
					// e.g. 3 gives a "generated 3 bills" message, and 0 gives a no-data tip.
					String successTip = (String) result.getSuccessInfo().get("Success");
					if (StringUtils.isEmpty(successTip)) {
						if (result.getSuccessQty() > 0) {
							String successMsg = ResManager.loadKDString("成功生成%s张单据。",
									"MfgFeeAllocCostcenterListPlugin_5", "macc-cad-formplugin", new Object[0]);
							this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。",
									"MfgFeeAllocCostcenterListPlugin_6", "macc-cad-formplugin", new Object[0]));
						}
					} else {
						this.getView().showSuccessNotification(successTip);
					}
					this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
				} else {
					// A failed result shows its own notification.
					result.showNotificationSample(this.getView());
				}
				
				// Bills of the import scope now in allocated status are confirmed, including those
				// allocated automatically in doImport; this runs whether or not the import
				// succeeded.
				String importDtoStr = this.getPageCache().get("importDto");
				if (CadEmptyUtils.isEmpty(importDtoStr)) {
					return;
				}
				MfgFeeAllocImportParam importDto = SerializationUtils.fromJsonString(importDtoStr, MfgFeeAllocImportParam.class);
				List<Long> allocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
				if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
					OperationServiceHelper.executeOperate("op_confirm", "cad_mfgfeeallocco", allocEntityBillIds.toArray(), 
							OperateOption.create());
				}
				
				this.getView().invokeOperation(KEY_REFRESH);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * 产品组列是否显示
	 * @param args
	 */
	private void productGroupVisible(BeforeCreateListColumnsArgs args) {
		String appId = this.getView().getFormShowParameter().getAppId();
		if ("sca".equals(appId)) {  // sca应用下隐藏产品组列
			ListViewUtils.hiddenListColumn(args,Sets.newHashSet("productgroup.name"));
		}
	}

	/**
	 * Collects ids of cad_mfgfeeallocco bills matching the import scope (org, cost account,
	 * period, app) and the given allocation status. Manufacturing orgs are filtered only when the
	 * factory option is enabled. The list is empty when nothing matches.
	 */
	public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
		List<Long> ids = new ArrayList<>();
		
		QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());  // 组织
		filter.and("costaccount", QCP.equals, importDto.getCostaccount());  // 成本账簿
		filter.and("period", QCP.equals, importDto.getPeriod());
		filter.and("allocstatus", QCP.equals, allocStatus);  // 分配状态
		if (importDto.isEnableFactory()) {
			filter.and("manuorg", QCP.in, importDto.getManuorg());  // 制造组织
		}
		filter.and("appnum", QCP.equals, importDto.getAppnum());  // 生效业务应用标识
		// try-with-resources closes the DataSet even if reading fails; column 0 is id, the only
		// selected field.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_mfgfeeallocco",
                "id", new QFilter[] {filter}, null)) {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
	        	ids.add(row.getLong(0));
			}
		}        
        return ids;
	}
	
	/**
	 * Runs the import in a progress task and caches its ExecuteResult and parameters for
	 * closedCallBack action "importResult". With auto allocation on, bills left unallocated by the
	 * import are allocated in the same task, reusing its progress id. An exception from either
	 * step is shown on the progress, and the last assigned result is cached.
	 */
	private void doImport(MfgFeeAllocImportParam importDto) {
		if(importDto == null){
 			return;
 		}
 		MfgFeeInnerCostcenterAllocService service = getService();
 	    // Auto allocation runs only when isDisableAutoAlloc returns false, that is when a
 	    // parameter row exists and does not disable it.
 	    boolean isAutoAlloc = !isDisableAutoAlloc();
 	    
 	    // One progress id is shared by the import and any automatic allocation in the same task.
 	    String progressId = UUID.randomUUID().toString();
 	    ProgressHelper.excute(this.getView(),progressId,ResManager.loadKDString("引入数据",
						"MfgFeeAllocCostcenterListPlugin_9", "macc-cad-formplugin", new Object[0]), () -> {
				ExecuteResult result = new ExecuteResult();
				try {
					result = service.feeAllocInnerCostcenterImport(importDto,progressId);
					
					// isAutoAlloc was read before the task started, so the parameter is looked up
					// once per import.
					if (isAutoAlloc){
						List<Long> unAllocEntityBillIds = getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
						if (!CadEmptyUtils.isEmpty(unAllocEntityBillIds)) {
							doAlloc(unAllocEntityBillIds, progressId);
						}
					}

				} catch (Exception e) {
					ProgressHelper.showError(progressId, e.getMessage());
				}
				String responseInfoStr = SerializationUtils.toJsonString(result);
				String importDtoStr = SerializationUtils.toJsonString(importDto);
				getPageCache().put("importresponseInfo", responseInfoStr);
				getPageCache().put("importDto", importDtoStr);
			} , new CloseCallBack(this.getClass().getName(), "importResult"));
	}
	
	/**
	 * Loads the cad_bgparam row keyed disableInnerAutoAlloc through the cached loader and returns
	 * its value field.
	 */
	public Boolean isDisableAutoAlloc() {
		QFilter filter = new QFilter("key",QCP.equals,"disableInnerAutoAlloc");
		DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[]{filter});
		if(param == null){
			return true;
		}
		return param.getBoolean("value");
	}
	
	/**
	 * A new service instance per call; the plugin keeps no service state.
	 */
	private MfgFeeInnerCostcenterAllocService getService() {
		return new MfgFeeInnerCostcenterAllocService();
	}
	
	@Override
	protected List<ComboItem> getORGComboItemList() {
		// Organization choices are limited to orgs permitted on cad_mfgfeeallocco for the
		// permission item also checked for the report, within the current app.
		return OrgHelper.getOrgComboItems("cad_mfgfeeallocco", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
	}
	
}
