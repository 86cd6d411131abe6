/*
 * Keeps the cost driver list in step with the chosen use organisation and the current app, and
 * gates import and export behind a permission check. The filter panel's search click saves the
 * selected use organisation in the page cache under "useorg". permItemCheck reads that value back
 * whenever an import or export operation starts. Column setup hides the work-activity columns
 * under the eca app and pins the number and name columns. Opening a bill from a single selected
 * row passes that row's id to the bill page.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.ListViewUtils;

/**
 * 成本动因维护列表插件
 * 
 */
public class CostDriverListPlugin extends AbstractListPlugin {
	/**
	 * Key of the use-organisation field in the filter panel; its value is what the permission
	 * check later reads back from the page cache.
	 */
	private static final String USE_ORG = "useorg.id";
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Object filterValue = args.getFilterValue(USE_ORG);
		// The cache entry is only overwritten when a value is present, so clearing the filter
		// keeps the previous organisation cached.
		if (filterValue != null) {
			this.getPageCache().put("useorg", String.valueOf(filterValue));
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		// eca应用下隐藏作业相关的列
		if ("eca".equals(AppIdHelper.getCurAppNum(getView()))) {
			final Set<String> hiddenKeys = new HashSet<String>(3);
			hiddenKeys.clear();
			hiddenKeys.add("isrelatedwork");
			hiddenKeys.add("workactivity.name");
			hiddenKeys.add("islinkresource");
			ListViewUtils.hiddenListColumn(args, hiddenKeys);
		}
		// Marking both number and name as fixed keeps them in place while the user scrolls across
		// the other columns.
		for (IListColumn column : listColumns) {
			switch (column.toString()) {
			// 锁定编码列
			case "number":
				column.setFixed(true);
				break;
			// 锁定名称列
			case "name":
				column.setFixed(true);
				break;
			default:
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		event.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
		// System records (issys true) are listed first, then rows follow in number order.
		event.setOrderBy("issys desc,number");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final String appId = getView().getFormShowParameter().getAppId();
		FormOperate source = (FormOperate) args.getSource();
		switch (source.getOperateKey()) {
		case "importdata": // 成本动因引入
			if (!permItemCheck("cad_costdriver", "4730fc9f000003ae", appId)) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("没有“成本动因-导入”操作的功能权限。", "CostDriverListPlugin_0", "macc-cad-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			break;
		// These three export keys fall through to the same check, so they all need the export
		// permission.
		case "exportlist_expt":
		case "exportlistbyselectfields": // 指定字段导出
		case "exportlist": // 导出
			if (!permItemCheck("cad_costdriver", "4730fc9f000004ae", appId)) {
				this.getView().showErrorNotification(ResManager
						.loadKDString("没有“成本动因-导出”操作的功能权限。", "CostDriverListPlugin_1", "macc-cad-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent event) {
		super.beforeShowBill(event);
		// The id is only passed when exactly one row is selected; with none or several selected
		// the bill opens without it.
		Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
		if (primaryKeyValues != null && primaryKeyValues.length == 1) {
			BillShowParameter bsp = event.getParameter();
			// 将当前选中的成本动因ID传递到详情页面，供复制时引用
			bsp.setCustomParam("copyCostDriverId", primaryKeyValues[0]);
		}
	}

	/**
	 * 业务操作权限判断(使用组织HasPermOrgResult结果集hasAllOrgPerm的方法)
	 * 
	 * @param entityName 对象标识
	 * @param permItemKey 权限项编码
	 * @param appId 应用ID
	 * @return true，有操作权限或未选择使用组织；false，无操作权限
	 */
	public boolean permItemCheck(String entityName, String permItemKey, String appId) {
		// With no organisation cached (nothing chosen in the filter), the check passes without
		// asking the permission service.
		final String org = this.getPageCache().get("useorg");
		if (StringUtils.isBlank(org)) {
			return true;
		}
		// The cached value must parse as a long; it comes straight from the filter value saved in
		// filterContainerSearchClick.
		final Long orgId = Long.valueOf(org);
		final Long userId = Long.valueOf(RequestContext.get().getUserId());
		final HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
		// Access to all organisations passes at once; otherwise the cached organisation must be in
		// the permitted set, e.g. permitted {100, 200} with org 300 gives false.
		if (rs.hasAllOrgPerm()) {
			return true;
		}
		if (rs.getHasPermOrgs().contains(orgId)) {
			return true;
		}
		return false;
	}

}
