/*
 * Edits which expense items map to one cost subelement, for the accounting org passed in the
 * form's custom "org" parameter and the current app. The entry grid is the working state: it is
 * loaded from saved cad_subelementexpense rows when the form opens or the subelement changes, and
 * extended through a modal multi-select expense item list. Saving checks the "new" permission,
 * then in one transaction deletes every saved mapping for that subelement, org and app and writes
 * one row per grid item. Each grid refresh deletes all rows and rebuilds them from an id set, so
 * ids never appear twice.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;

/**
 * 成本子要素与费用项目对应表新增窗体界面
 *
 */
public class SubelementExpenseEditPlugin extends AbstractFormPlugin {

	/**
	 * Records save failures and lookup errors in expenseitemIdToMasterId; neither is rethrown.
	 */
	private static final Log logger = LogFactory.getLog(SubelementExpenseEditPlugin.class);

	/**
	 * 费用项目F7弹窗
	 */
	private static final String CALLBACKID_EXPENSEITEM = "callbackid_expenseitem";

	/**
	 * The F7 listeners registered here build their filters each time a picker opens, so they
	 * reflect the grid contents at that moment.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap", "advcontoolbarap");

		String appId = getView().getFormShowParameter().getAppId();

		// 成本子要素过滤科目类型
		BasedataEdit subelement = this.getControl("subelement");
		// Limits the subelement picker to enabled subelements. For the aca and eca apps it also
		// excludes types 001 and 002.
		subelement.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();

			List<Object> list = getAllSubElement();
			if (list != null && !list.isEmpty()) {
				filters.add(new QFilter("id", "in", list));
			} else {
				// With no enabled subelement this still adds an id filter (on -1) rather than
				// leaving the picker unfiltered.
				filters.add(new QFilter("id", "=", -1L));
			}
			if ("aca".equals(appId) || "eca".equals(appId)) {
				filters.add(new QFilter("type", "not in", new String[] { "001", "002" }));
			}
			filterParameter.setQFilters(filters);
		});

		// 费用项目过滤
		BasedataEdit expenseItem = this.getControl("expenseitem");
		// Uses the same filter as the add-button list, so both ways of choosing an item hide the
		// same items.
		expenseItem.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			Long orgId = getOrgId();
			filters.add(getExpenseItemQFilter(orgId));
			filterParameter.setQFilters(filters);
		});

	}

	/**
	 * 当基础资料（属性）值变化时触发
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// 变化集合
		ChangeData[] changeDatas = e.getChangeSet();
		// The first change entry is read before the property name is checked, so every property
		// change must carry at least one entry.
		Object newValue = changeDatas[0].getNewValue();
		if (!"subelement".equals(name)) {
			return;
		}
		// Choosing a subelement replaces the grid with the items saved for it. Clearing the field
		// empties the grid.
		if (newValue != null) {
			Long orgId = getOrgId();
			Long subElementId = ((DynamicObject) newValue).getLong("id");
			Set<Long> mids = getAllDbExpenseItemIdBy(orgId, subElementId);
			fillExpenseItemInfo(mids);
		} else {
			getModel().deleteEntryData("entryentity");
		}
	}

	/**
	 * 新建数据后加载已录入的费用项目
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = getView().getFormShowParameter();
		// Without a "subelement" custom parameter the id is null, getAllDbExpenseItemIdBy returns
		// null and the grid stays empty, but org is still set.
		Long subElementId = (Long) fsp.getCustomParam("subelement");
		Long orgId = getOrgId();
		Set<Long> mids = getAllDbExpenseItemIdBy(orgId, subElementId);
		fillExpenseItemInfo(mids);
		getModel().setValue("subelement", subElementId);
		getModel().setValue("org", orgId);
	}

	/**
	 * 弹出框点确定后事件处理
	 * 
	 * @param e
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();

		// Closing the list without a selection gives no ListSelectedRowCollection, and instanceof
		// also rejects null, so nothing changes.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection ids = (ListSelectedRowCollection) e.getReturnData();
		if (ids == null || ids.size() <= 0) {
			return;
		}
		switch (actionId) {
		case CALLBACKID_EXPENSEITEM:
			fillExpenseItemInfo(ids);
			return;

		default:
			return;
		}
	}

	/**
	 * 工具栏事件监听
	 * 
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		switch (key) {
		case "bar_add":
			Long orgId = getOrgId();
			// getOrgId returns 0 rather than null when the parameter is missing, so this check
			// needs the positive test.
			if (orgId != null && orgId >= 1L) {
				openExpenseItemF7();
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“核算组织”。", "SubelementExpenseEditPlugin_0", "macc-cad-formplugin"),
						10000);
			}
			break;
		// 点击保存按钮
		case "btn_save":
			// The toolbar save runs the custom save() and skips the op_save operation, so the
			// permission check in beforeDoOperation is repeated here.
			if (!checkSavePermission()) {
				getView().showErrorNotification(ResManager.loadKDString(
						"该核算组织无“成本子要素与费用项目对应表”的“新增”权限，请联系管理员。", "SubelementExpenseEditPlugin_4",
						"macc-cad-formplugin"));
				return;
			}
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查是否有新增权限
	 */
	private boolean checkSavePermission() {
		// With no org in the model the check fails and saving is refused.
		boolean permission = false;
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			long orgId = org.getLong("id");
			permission = PermissionHelper.checkPermission(getView().getFormShowParameter().getAppId(), orgId,
					"cad_subelementexpense", PermitItemEnum.ITEM_NEW.getKey());
		}
		return permission;
	}

	/**
	 * 打开费用项目F7
	 */
	private void openExpenseItemF7() {
		Long orgId = getOrgId();
		// The second argument opens the list in multi-select mode.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("er_expenseitemedit", true);
		ListFilterParameter filterParam = new ListFilterParameter();
		QFilter filter = getExpenseItemQFilter(orgId);

		filterParam.getQFilters().add(filter);
		lsp.setListFilterParameter(filterParam);

		// Pre-selects the master ids of the items already in the grid.
		lsp.setSelectedRows(getAllFormExpenseItemId().toArray());
		lsp.setCloseCallBack(new CloseCallBack(this, CALLBACKID_EXPENSEITEM));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(lsp);
	}

	private List<Object> getAllSubElement() {
		QFilter[] filters = new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) };
		return QueryServiceHelper.queryPrimaryKeys("cad_subelement", filters, null, -1);
	}

	/**
	 * 获取已经选择的费用项目的主数据ID
	 * 
	 * @return
	 */
	private Set<Long> getAllFormExpenseItemId() {
		// Collects each row's masterid, not its id. Rows with an empty item are skipped, and an
		// empty grid gives an empty set.
		Set<Long> ids = new HashSet<>(16);

		DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
		if (CadEmptyUtils.isEmpty(rows)) {
			return ids;
		}
		for (DynamicObject row : rows) {
			DynamicObject expenseitem = row.getDynamicObject("expenseitem");
			if (expenseitem == null) {
				continue;
			}
			ids.add(expenseitem.getLong("masterid"));
		}

		return ids;
	}

	/**
	 * 根据核算组织和成本子要素获取所有已录入的费用项目id
	 * 
	 * @param orgId
	 * @param subElementId
	 * @return
	 */
	private Set<Long> getAllDbExpenseItemIdBy(Long orgId, Long subElementId) {
		// Null means "leave the grid alone" to fillExpenseItemInfo, while an empty set clears it.
		// A missing org or subelement therefore keeps the current rows.
		if (orgId == null || subElementId == null) {
			return null;
		}
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
		QFilter appnum = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());

		Set<Long> ids = new HashSet<>();
		DynamicObjectCollection expenseitems = QueryServiceHelper.query("cad_subelementexpense",
				"id,expenseitem", new QFilter[] { qfOrg, qfSubElement, appnum });
		if (expenseitems == null) {
			return null;
		}
		for (DynamicObject row : expenseitems) {
			// Takes the expense item id stored in each saved mapping row.
			ids.add(row.getLong("expenseitem"));
		}
		return ids;
	}

	private void fillExpenseItemInfo(ListSelectedRowCollection rows) {
		// Merges the grid's master ids with the selected primary keys in a TreeSet, which drops
		// duplicates and sorts. Example: grid {12} plus selection {5, 12} gives rows 5, 12.
		Set<Long> mids = new TreeSet<Long>(getAllFormExpenseItemId());
		for (ListSelectedRow row : rows) {
			mids.add((Long) row.getPrimaryKeyValue());
		}
		fillExpenseItemInfo(mids);
	}

	/**
	 * 填充费用项目数据
	 * 
	 * @param ids
	 */
	private void fillExpenseItemInfo(Set<Long> ids) {
		// Apart from null, any input rebuilds the grid from scratch, so the new rows are exactly
		// the given ids in iteration order.
		if (ids == null) {
			return;
		}
		IDataModel model = getModel();
		if (model.getEntryRowCount("entryentity") > 0) {
			model.deleteEntryData("entryentity");
		}
		int orgListIndex;
		for (Long id : ids) {
			orgListIndex = model.createNewEntryRow("entryentity");
			// Sets the basedata field by id on the row just created.
			model.setValue("expenseitem", id, orgListIndex);
		}
	}

	/**
	 * 获取核算组织id
	 * 
	 * @return
	 */
	private Long getOrgId() {
		FormShowParameter fsp = getView().getFormShowParameter();
		// The org parameter must be a string. Empty gives 0, and text that is not a number makes
		// parseLong throw NumberFormatException.
		String orgId = (String) fsp.getCustomParam("org");
		if (StringUtils.isEmpty(orgId)) {
			return 0L;
		}
		return Long.parseLong(orgId);
	}

	/**
	 * 获取成本子要素
	 * 
	 * @return
	 */
	private Long getSubelementId() {
		// Returns 0 when no subelement is chosen, which save() rejects.
		DynamicObject subelement = (DynamicObject) getModel().getValue("subelement");
		if (subelement == null) {
			return 0L;
		}
		return subelement.getLong("id");
	}

	/**
	 * 保存数据
	 */
	private void save() {
		// The grid's master ids become the expenseitem values of the new rows.
		Set<Long> ids = getAllFormExpenseItemId();
		List<DynamicObject> list = new ArrayList<>(ids.size());
		Long orgId = getOrgId();

		Long subElementId = getSubelementId();
		if (CadEmptyUtils.isEmpty(subElementId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写成本子要素。", "SubelementExpenseEditPlugin_1", "macc-cad-formplugin"));
			return;
		}
		// The parent cost element comes from cad_elementdetail, or 0 when no detail row exists.
		Long elementId = getElementId(subElementId);
		Long userId = RequestContext.getOrCreate().getCurrUserId();
		Date date = TimeServiceHelper.now();
		String appNum = getView().getFormShowParameter().getAppId();
		for (Long id : ids) {
			DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cad_subelementexpense");
			item.set("org", orgId);
			item.set("element", elementId);
			item.set("subelement", subElementId);
			item.set("expenseitem", id);
			item.set("appnum", appNum);
			item.set("creater", userId);
			item.set("modifier", userId);
			item.set("createdate", date);
			item.set("modifydate", date);
			list.add(item);
		}
		// Delete and save share one transaction. If either throws, markRollback undoes the delete,
		// so the old mapping remains. With an empty grid only the delete runs, and the mapping is
		// cleared.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 删除已存在的数据
				DeleteServiceHelper.delete("cad_subelementexpense",
						QFilter.of("subelement = ? and org = ? and appnum = ?", subElementId, orgId, appNum).toArray());
				// 重新保存数据
				if (!CadEmptyUtils.isEmpty(list)) {
					DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_subelementexpense");
					SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
				}
				// Success is reported inside the try, only after both steps return.
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SubelementExpenseEditPlugin_2", "macc-cad-formplugin"));
			} catch (Exception e) {
				logger.error("保存失败", e);
				txHandle.markRollback();
				getView().showErrorNotification(ResManager.loadKDString("保存失败。", "SubelementExpenseEditPlugin_3", "macc-cad-formplugin"));
			}
		}
	}

	/**
	 * 前端按钮操作之前进行校验
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Cancels the standard save operation when the user lacks the "new" permission for the
		// selected org.
		if ("op_save".equals(operateKey)) {
			if (!checkSavePermission()) {
				getView().showErrorNotification(ResManager.loadKDString(
						"该核算组织无“成本子要素与费用项目对应表”的“新增”权限，请联系管理员。", "SubelementExpenseEditPlugin_4",
						"macc-cad-formplugin"));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 获取费用项目数据
	 * 
	 * @param orgId 核算组织
	 */
	private Set<Long> getExpenseItem(Long orgId) {
		// Builds the set of ids to hide from the picker. It holds items already mapped to any
		// subelement of this org and app, rows of er_expenseitemedit whose masterid is in that
		// set, and items already in the grid.
		Set<Long> expenseItemIds = new HashSet<>(16);
		// 筛选成本子要素与费用项目对应表中已被应用的费用项目,不再出现在下拉框中
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()) };
		DynamicObjectCollection subElementExpense = QueryServiceHelper.query(
				"cad_subelementexpense", "expenseitem.id", filters);
		subElementExpense.forEach(p -> expenseItemIds.add(p.getLong("expenseitem.id")));
		if (!CadEmptyUtils.isEmpty(expenseItemIds)) {
			List<Long> expenseitemIdList = new ArrayList<>(expenseItemIds);
			// Despite its name, this helper returns the ids of rows whose masterid is in the list.
			// Example: mapped id 7 shared as masterid by rows 7 and 9 adds 9 as well.
			List<Long> expenseitemIds = expenseitemIdToMasterId(expenseitemIdList);
			if (!CadEmptyUtils.isEmpty(expenseitemIds)) {
				expenseItemIds.addAll(expenseitemIds);
			}
		}
		// The query result is emptied before the variable is reused for the grid rows.
		subElementExpense.clear();

		subElementExpense = getModel().getEntryEntity("entryentity");
		// Grid items are added by their own id, not their masterid.
		subElementExpense.forEach(p -> expenseItemIds.add(p.getLong("expenseitem.id")));

		return expenseItemIds;
	}

	/**
	 * 根据费用项目主数据ID，查询对应的费用项目ID
	 * 
	 * @param expenseitemIdList 费用项目主数据ID
	 *
	 */
	public static List<Long> expenseitemIdToMasterId(List<Long> expenseitemIdList) {
		// Always returns a list, empty when the input is empty, nothing matches or the query
		// throws.
		List<Long> expenseitemList = new ArrayList<>(10);
		try {
			if (!CadEmptyUtils.isEmpty(expenseitemIdList)) {
				QFilter filter = new QFilter("masterid", "in", expenseitemIdList);
				DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
						.query("er_expenseitemedit", "id", filter.toArray());
				if (!dynamicObjectCollection.isEmpty()) {
					expenseitemList = (List<Long>) dynamicObjectCollection.stream().map(x -> x.getLong("id"))
							.collect(Collectors.toList());
				}
			}
		} catch (Exception e) {
			logger.info("SubelementExpenseEditPlugin -> expenseitemMasterId:{}", e);
		}

		return expenseitemList;
	}

	/**
	 * 封装费用项目查询过滤条件
	 * 
	 * @param orgId
	 * @return
	 */
	private QFilter getExpenseItemQFilter(Long orgId) {
		// Allows only enabled leaf expense items that are not in the exclusion set. The org's
		// basedata control filter is added when one is returned.
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE);

		// 获取最末级数据
		filter.and("isleaf", "=", Boolean.TRUE);

		Set<Long> notExpenseItem = getExpenseItem(orgId);
		// The not-in clause is added only for a non-empty set, so an empty exclusion set adds no
		// condition.
		if (!notExpenseItem.isEmpty()) {
			filter.and("id", "not in", notExpenseItem);
		}

		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataProFilter("er_expenseitemedit", orgId, "id");
		if (baseDataFilter != null) {
			filter.and(baseDataFilter);
		}
		return filter;
	}

	/**
	 * 获取成本要素
	 * 
	 * @param subElementId
	 * @return
	 */
	private Long getElementId(Long subElementId) {
		QFilter[] filters = new QFilter[] { new QFilter("subelement", "=", subElementId) };
		// queryOne takes the first matching detail row. The subelement is expected to belong to a
		// single element.
		DynamicObject element = QueryServiceHelper.queryOne("cad_elementdetail", "element", filters);
		return element != null ? element.getLong("element") : 0L;
	}
}
