/*
 * Customizes the settlement report list. It limits rows to the current application and fills the
 * org filter column with the accounting orgs from OrgHelper, choosing a default org for it. It
 * also narrows the F7 pickers for org and period, hides the bill status column, and asks for
 * confirmation before abortcalc runs. The chosen org lives in the page cache under "orgId":
 * getCurrOrgId reads it, and filterContainerSearchClick writes it and reruns filterContainerInit
 * with the args saved on the first init. beforeItemClick cancels the abort button click, and
 * confirmCallBack reissues abortcalc once the user answers Yes.
 */
package kd.macc.cad.formplugin.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 结算报告控制台
 */
public class SettleReportListPlugin extends AbstractListPlugin {

	/**
	 * 获取单据标识
	 */
	protected String getBillEntityId() {

		// OrgHelper.getAccountOrg uses this name to look up the orgs offered for this bill type.
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String appId = getView().getFormShowParameter().getAppId();
		List<QFilter> qFilters = e.getQFilters();
		// When the show parameter has no app id, no appnum condition is added and rows of every
		// app stay visible.
		if (!StringUtils.isEmpty(appId)) {//按当前应用过滤
			qFilters.add(new QFilter("appnum", "=", appId));		
		}
		
	}

	/**
	 * Saved on the first non-lookup init so filterContainerSearchClick can rerun
	 * filterContainerInit. It stays null if the list was opened in lookup mode.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Serves as the confirm callback id, the operation key and the name of the option variable set
     * in confirmCallBack.
     */
    private static final String CONFIRMBACK_ABORTCALC = "abortcalc";
	
	
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if(listShowParameter.isLookUp()) {
			//查找模式下不处理，直接return
			return;
		}
		
		// Stored after the lookup check so later searches can rebuild the org column with the same
		// args.
		filterContainerInitArgs = args;
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		String orgId = getCurrOrgId(acctOrgs);
		//从入口链接过来，不设置默认核算组织
    	String islinkin = (String)listShowParameter.getCustomParam("islinkin");
    	// A non-empty islinkin param drops the default, so the org column opens with no
    	// preselected value. getCurrOrgId has still cached its pick by this point.
    	if (!StringUtils.isEmpty(islinkin)) {
    		orgId = null;
    	}
		
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch(fieldName) {
				case "org.id":
					// Existing items are cleared first. If no accounting orgs come back, the
					// column is left empty and continue moves to the next filter column without
					// setting a default.
					listcomitem.clear();
					if (CadEmptyUtils.isEmpty(acctOrgs)) {
						continue;
                    }
					commonFilterColumn.setComboItems(acctOrgs);
					commonFilterColumn.setDefaultValue(orgId);
            }
			
		}
		
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		
		String fieldName = args.getFieldName();

		// Because this is a prefix match, any field whose name begins with "org", such as
		// "org.id", gets the permitted-org condition. Fields beginning with "period" get the
		// non-adjustment-period condition.
		if (fieldName.startsWith("org")) {
			//选择组织，过滤有权限的核算组织
			args.getQfilters().add(new QFilter("id", "in", ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10")));
		}
		else if (fieldName.startsWith("period")) {
			//期间，过滤isadjustperiod为false
			args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
		}
		
	}

	/**
	 * Resolves the default org in this order: a non-empty cached "orgId"; else the user's current
	 * org if it passes the "10" function check; else the first item of acctOrgs. Example: with no
	 * cache, a current org that fails the check and acctOrgs = [A, B], the result is A's value,
	 * which is cached so later calls return it directly. If every source fails it returns null and
	 * caches nothing.
	 */
	private String getCurrOrgId(List<ComboItem> acctOrgs) {
		//从缓存中获取，若无‘orgId’则从组织中获取
        String orgId = this.getPageCache().get("orgId");
        if (orgId == null || "".equals(orgId)) {
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg + "";
            }
            else if (!CadEmptyUtils.isEmpty(acctOrgs)) {
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }
            if (orgId != null) {
                this.getPageCache().put("orgId", orgId);
            }
        }
        return orgId;
    }
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// With no custom filter values, the cached org and the filter column are left as they are.
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		
		String pageCacheOrg = null;
		for(int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object> listFieldName = filter.get("FieldName");
			List<Object> listValue = filter.get("Value");
			// FieldName and Value are read as parallel lists, so the value at index j belongs to
			// the field at index j.
			for(int j = 0; j < listFieldName.size(); j++) {
				String fieldName = (String) listFieldName.get(j);
				switch(fieldName) {
				case "org.id":
					// An org filter with no value ends the whole handler, and the cached org stays
					// unchanged.
					if (listValue == null || listValue.isEmpty()) {
						return;
					}
					String accountorgId = (String) listValue.get(j);
					pageCacheOrg = accountorgId;
					this.getPageCache().put("orgId", accountorgId);
                    // The org is cached before the rerun, so getCurrOrgId returns the
                    // just-selected org and the column default follows the search.
                    this.filterContainerInit(filterContainerInitArgs); //重新初始化过滤容器
				}
				
			}
			
		}

        // Writes the last org seen in the loop back to the cache after all rebuilds have run.
        if (pageCacheOrg != null) {
            this.getPageCache().put("orgId", pageCacheOrg);
        }

	}
	
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        Set<String> hiddenKeys = new HashSet<>(1);//只隐藏“单据状态”列，其他内容列表都要显示
        hiddenKeys.add("billstatus");
        ListViewUtils.hiddenListColumn(o, hiddenKeys);
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
	    String operateKey = args.getOperateKey();

	    switch(operateKey) {
	    // All three keys share one handling. The success notice appears only when the operation
	    // succeeded, but the list is refreshed either way, so updated rows show even after a
	    // failure.
	    case "abortcalc":
	    case "dofailclass":
	    case "dofailitem":
	    	if (args.getOperationResult().isSuccess()) {
		        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SettleReportListPlugin_0", "macc-cad-formplugin"));
		    }
		    this.getView().invokeOperation("refresh");//刷新页面
	    	break;
	    }
	    
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		
		String itemKey = evt.getItemKey();
		// Only the two abortcalc buttons are intercepted; every other item proceeds normally.
		if (!"tbl_abortcalc".equals(itemKey) && !"bar_abortcalc".equals(itemKey)) {
            return;
        }
		
		//判断勾选的行是否为空
		BillList billlistap = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();

		// With no rows selected, the click is not cancelled and the button's own operation goes
		// ahead.
		if (selectedRows.size() == 0) {
		    return;
		}

		String confirmTip = ResManager.loadKDString("您确认终止计算？", "SettleReportListPlugin_2", "macc-cad-formplugin");
		this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMBACK_ABORTCALC, this));
		// Cancelling the click stops the button's operation here, so abortcalc runs only from
		// confirmCallBack after a Yes.
		evt.setCancel(true);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Acts only on a Yes answer to the abortcalc confirmation. A No answer or another callback
		// id leaves the list untouched. The reissued operation carries an abortcalc variable set
		// to "true" in its option.
		if (e.getResult() == MessageBoxResult.Yes && CONFIRMBACK_ABORTCALC.equals(e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_ABORTCALC, "true");
            this.getView().invokeOperation(CONFIRMBACK_ABORTCALC, operationOption);
        }

	}

}
