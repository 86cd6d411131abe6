/*
 * Maintains a plan-period control bill whose entry rows each hold a start period, an end period
 * and enable and close flags, scoped by an org and a cost account. Listeners narrow the
 * cost-account and period pickers, and propertyChanged rejects rows whose periods are reversed or
 * overlap other rows. beforeDoOperation sends enable, disable, close, open and delete-entry to
 * handlers that check the first selected row, flip one flag and save the whole bill at once.
 * Toolbar visibility and field locking are recomputed after binding and after every operation. A
 * disable click is intercepted first so that the user can confirm it when plan documents exist in
 * the row's range.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 计划预算期间控制
 *
 */
public class PlanPeriodControlEdit extends AbstractBillPlugIn {
	/**
	 * Key shared by the entry grid control and the row collection on the data model, so selected
	 * grid indexes are used directly as indexes into the collection.
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costaccountInput = this.getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			List<QFilter> qFilters = this.getInputQFilters(evt);
			// With no org, an id = -1 filter replaces the enabled-account filter, narrowing the
			// list to id -1.
			if (CadEmptyUtils.isEmpty(org)) {
				qFilters.add(new QFilter("id", "=", Long.valueOf(-1)));
				return;
			}

			// The enabled-account filter uses both the org id and the app id of the current form.
			QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),
					this.getView().getFormShowParameter().getAppId());
			qFilters.add(enabledCostAccountIdsFilter);
		});
		BasedataEdit startPeriod = this.getControl("startperiod");
		startPeriod.addBeforeF7SelectListener(evt -> {
			Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
			// Without a cost account the period type cannot be found, so the picker is cancelled
			// and a tip is shown.
			if (CadEmptyUtils.isEmpty(costaccount)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanPeriodControlEdit_0",
						"macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			List<QFilter> qFilters = this.getInputQFilters(evt);
			// Only periods of the cost account's current period type that are not adjustment
			// periods are offered.
			DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
			qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
			qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
		});
		BasedataEdit endPeriod = this.getControl("endperiod");
		// Applies the same rules as the start-period picker, so both ends of a range come from one
		// period type.
		endPeriod.addBeforeF7SelectListener(evt -> {
			Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
			if (CadEmptyUtils.isEmpty(costaccount)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanPeriodControlEdit_0",
						"macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			List<QFilter> qFilters = this.getInputQFilters(evt);
			DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
			qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
			qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
		});
	}

	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Visibility must be set before binding so that an unsaved bill never shows the enable,
		// disable, close and open toolbar items.
		super.beforeBindData(e);
		setVisible();
	}

	private void setVisible() {
		// A null or zero id means the bill has not been saved yet, and the row operations below
		// only apply to a saved bill.
		Long id = (Long) this.getModel().getValue("id");
		if (id != null && id != 0) {
			this.getView().setVisible(true,
					new String[] { "tblenable", "tbldisable", "tblclose_custom", "tblopen" });
		} else {
			this.getView().setVisible(false,
					new String[] { "tblenable", "tbldisable", "tblclose_custom", "tblopen" });
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// Locking runs before initByListData, so fields set during initialisation do not affect
		// the per-row lock computed here.
		setEnable();
		initByListData(e);
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Visibility and locks are recomputed because a save can give the bill an id and enable or
		// disable can change a row's lock.
		setVisible();
		setEnable();
		FormOperate operate = (FormOperate) e.getSource();

		switch (operate.getOperateKey()) {
		case "new":
			break;
		case "save":
			break;
		case "enable":
			break;
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Only the disable item is intercepted here. The range check runs before the operation so
		// that the user can be asked to confirm.
		if (("tbldisable".equals(evt.getItemKey()))) {
			EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
			int[] selectRows = entryEntityGrid.getSelectRows();

			DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
			// With no rows or no selection the click goes ahead, and the disable handler then
			// shows its own selection tip.
			if (CadEmptyUtils.isEmpty(entryEntity) || selectRows.length <= 0) {
				return;
			}

			// Only the first selected row is checked, matching the disable handler, which acts
			// only on that row.
			int currentRowIndex = selectRows[0];
			DynamicObject current = (DynamicObject) entryEntity.get(currentRowIndex);

			Long org = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
			Long costAccount = ((DynamicObject) this.getModel().getValue("costaccount")).getLong("id");
			
			// Plan documents are matched on the same org and cost account as the bill and on any
			// period from the row's start through its end.
			QFilter qFilter = new QFilter("org", "=", org);
			qFilter.and(new QFilter("costaccount", "=", costAccount));

			DynamicObject startPeriod = current.getDynamicObject("startperiod");
			DynamicObject endPeriod = current.getDynamicObject("endperiod");
			// For example, a row from period 3 to period 5 produces the ids of periods 3, 4 and 5
			// for the "in" filter.
			List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
			qFilter.and(new QFilter("period", "in", periodIds));

			boolean existPlanFee = QueryServiceHelper.exists("cad_planfeebill", qFilter.toArray());
			boolean existPlanResource = QueryServiceHelper.exists("cad_planresource", qFilter.toArray());
			boolean existPlanWork = QueryServiceHelper.exists("cad_planwork", qFilter.toArray());
			boolean existPlanCostDriver = QueryServiceHelper.exists("cad_plancostdriver", qFilter.toArray());
			
			// If any of the four plan entities has data in the range, the click is cancelled and a
			// confirm dialog with the callback id disable_confirm is raised in its place.
			if (existPlanFee || existPlanResource || existPlanWork || existPlanCostDriver) {
				String tipMsg = ResManager.loadKDString("是否反启用？期间内存在计划单据", "PlanPeriodControlEdit_19",
						"macc-cad-formplugin", new Object[0]);
				this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel,
				        new ConfirmCallBackListener("disable_confirm", this));
				evt.setCancel(true);
			}
		}
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		 String callBackId = messageBoxClosedEvent.getCallBackId();
		 // The disable operation is invoked again only when the callback id matches and the result
		 // equals Yes.
		 if ("disable_confirm".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
			 this.getView().invokeOperation("disable");
		 }
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// Each row-level operation runs its checks here. A handler that cancels the event stops
		// the platform operation, and a handler that passes has already saved its change.
		switch (operate.getOperateKey()) {
		case "new":
			// Records the new operation on the show parameter, where initByListData reads the
			// "operate" custom parameter.
			fsp.setCustomParam("operate", "new");
			break;
		case "enable":
			this.enable(e);
			break;
		case "disable":
			this.disable(e);
			break;
		case "close_custom":
			this.close(e);
			break;
		case "open":
			this.open(e);
			break;
		case "deleteentry":
			this.deleteEntry(e);
			break;
		case "save":
			break;
		}

	}

	/**
	 * An enabled row may not be deleted. Every selected row is checked.
	 */
	private void deleteEntry(BeforeDoOperationEventArgs e) {
		// On the first enabled row among the selection the whole delete is cancelled, so no
		// selected row is removed.
		List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();
		for (int rowIndex : selectRows) {
		if (this.checkEnable(entryEntity, rowIndex)) {
			e.setCancel(true);
			this.getView().showErrorNotification(ResManager.loadKDString("计划期间已启用，不可删除。", "PlanPeriodControlEdit_1",
					"macc-cad-formplugin", new Object[0]));
			return;
		}
		}
	}

	private void enable(BeforeDoOperationEventArgs e) {
		// Nothing is selected, or the first selected row lacks a period: the tip was already
		// shown, so the operation is just cancelled.
		if (this.checkSelectEntryEmpty(e)) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();

		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		// This repeats the empty checks on the data entity's collection, which can differ from the
		// selection check above.
		if (CadEmptyUtils.isEmpty(entryEntity) || selectRows.length <= 0) {
			return;
		}

		int currentRowIndex = selectRows[0];
		DynamicObject current = (DynamicObject) entryEntity.get(currentRowIndex);

		boolean currentEnable = current.getBoolean("enable");
		boolean currentClose = current.getBoolean("close");
		// Enabling a row that is already enabled is refused.
		if (currentEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围已启用。", "PlanPeriodControlEdit_2",
					"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// A row being enabled is blocked by another enabled, unclosed row only when the row itself
		// is not closed. For example, with row 0 enabled and open, enabling an open row 1 fails,
		// but enabling a closed row 1 passes.
		boolean existEnableOpen = false;
		for (int i = 0; i < entryEntity.size(); i++) {
			if (i == currentRowIndex) {
				continue;
			}
			DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
			boolean enable = dynamicObject.getBoolean("enable");
			boolean close = dynamicObject.getBoolean("close");
			if (enable == true && close == false && currentClose == false) {
				existEnableOpen = true;
				break;
			}
		}
		if (existEnableOpen) {
			this.getView().showErrorNotification(ResManager.loadKDString("启用失败。已存在已启用未关闭的期间范围。", "PlanPeriodControlEdit_3",
					"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		} else {
			// The flag is written to the model and then saved at once, still inside
			// beforeDoOperation. The platform operation itself is not cancelled on success.
			this.getModel().setValue("enable", Boolean.valueOf(true), currentRowIndex);
			this.showNotificationAfterSave(ResManager.loadKDString("启用成功。", "PlanPeriodControlEdit_4",
					"macc-cad-formplugin", new Object[0]));
		}

	}

	private void disable(BeforeDoOperationEventArgs e) {
		if (this.checkSelectEntryEmpty(e)) {
			e.setCancel(true);
			return;
		}

		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();

		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		if (CadEmptyUtils.isEmpty(entryEntity) || selectRows.length <= 0) {
			return;
		}

		int currentRowIndex = selectRows[0];
		DynamicObject current = (DynamicObject) entryEntity.get(currentRowIndex);

		boolean currentEnable = current.getBoolean("enable");
		// Only an enabled row can be disabled. Disabling leaves the close flag as it is.
		if (!currentEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围未启用。", "PlanPeriodControlEdit_5",
					"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		this.getModel().setValue("enable", Boolean.valueOf(false), currentRowIndex);

		this.showNotificationAfterSave(ResManager.loadKDString("反启用成功。", "PlanPeriodControlEdit_7",
				"macc-cad-formplugin", new Object[0]));

	}

	private void close(BeforeDoOperationEventArgs e) {
		if (this.checkSelectEntryEmpty(e)) {
			e.setCancel(true);
			return;
		}

		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();

		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		if (CadEmptyUtils.isEmpty(entryEntity) || selectRows.length <= 0) {
			return;
		}

		int currentRowIndex = selectRows[0];
		DynamicObject current = (DynamicObject) entryEntity.get(currentRowIndex);

		boolean currentEnable = current.getBoolean("enable");
		boolean currentClose = current.getBoolean("close");
		// The close flag is checked first, so an already closed row gets the "already closed" tip
		// even if it is not enabled.
		if (currentClose) {
			this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围已关闭。", "PlanPeriodControlEdit_8",
					"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// A row must be enabled before it can be closed.
		if (!currentEnable) {
			this.getView().showErrorNotification(ResManager.loadKDString("关闭失败。所选行期间范围启用才能关闭。",
					"PlanPeriodControlEdit_9", "macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		this.getModel().setValue("close", Boolean.valueOf(true), currentRowIndex);

		this.showNotificationAfterSave(ResManager.loadKDString("关闭成功。", "PlanPeriodControlEdit_10",
				"macc-cad-formplugin", new Object[0]));

	}

	private void open(BeforeDoOperationEventArgs e) {
		if (this.checkSelectEntryEmpty(e)) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();

		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		if (CadEmptyUtils.isEmpty(entryEntity) || selectRows.length <= 0) {
			return;
		}

		int currentRowIndex = selectRows[0];
		DynamicObject current = (DynamicObject) entryEntity.get(currentRowIndex);

		boolean currentClose = current.getBoolean("close");

		// Reopening applies only to a closed row.
		if (!currentClose) {
			this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围未关闭。", "PlanPeriodControlEdit_11",
					"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// Unlike enable, this scan has no condition on the current row. Any other enabled,
		// unclosed row blocks reopening, which keeps at most one such row among those checked
		// here.
		boolean existEnableOpen = false;
		for (int i = 0; i < entryEntity.size(); i++) {
			if (i == currentRowIndex) {
				continue;
			}
			DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
			boolean enable = dynamicObject.getBoolean("enable");
			boolean close = dynamicObject.getBoolean("close");
			if (enable == true && close == false) {
				existEnableOpen = true;
				break;
			}
		}
		if (existEnableOpen) {
			this.getView().showErrorNotification(ResManager.loadKDString("反关闭失败。已存在已启用未关闭的期间范围。",
					"PlanPeriodControlEdit_12", "macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		} else {
			this.getModel().setValue("close", Boolean.valueOf(false), currentRowIndex);
			this.showNotificationAfterSave(ResManager.loadKDString("反关闭成功。", "PlanPeriodControlEdit_13",
					"macc-cad-formplugin", new Object[0]));
		}

	}

	/**
	 * Returns true, after showing a tip, when nothing is selected or when the first selected row
	 * lacks a start or end period. Callers then cancel their operation.
	 */
	private boolean checkSelectEntryEmpty(BeforeDoOperationEventArgs e) {
		EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
		int[] selectRows = entryEntityGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PlanPeriodControlEdit_14",
					"macc-cad-formplugin", new Object[0]));
			return true;
		}
		List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		int selectRow = selectRows[0];
		DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
		if (dynamicObject.getDynamicObject("startperiod") == null) {
			String tip = String.format(ResManager
					.loadKDString("请填写“单据体”第%s行：“开始期间”。", "PlanPeriodControlEdit_15",
					"macc-cad-formplugin", new Object[0]), new Object[] { selectRow + 1 });
			this.getView().showTipNotification(tip);
			return true;
		}
		if (dynamicObject.getDynamicObject("endperiod") == null) {
			String tip = String.format(ResManager
					.loadKDString("请填写“单据体”第%s行：“结束期间”。", "PlanPeriodControlEdit_16",
					"macc-cad-formplugin", new Object[0]), new Object[] { selectRow + 1 });
			this.getView().showTipNotification(tip);
			return true;
		}
		return false;
	}

	private void showNotificationAfterSave(String successNotification) {
		// Saves the whole current bill through the "save" operation on cad_planperiod. The success
		// text is shown only if the save succeeds; otherwise the operation result is shown.
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_planperiod",
				new DynamicObject[] { this.getModel().getDataEntity() }, OperateOption.create());
		if (operationResult.isSuccess()) {
			this.getView().showSuccessNotification(successNotification);
		} else {
			this.getView().showOperationResult(operationResult);
		}
	}

	private void setEnable() {

		Long id = (Long) this.getModel().getValue("id");
		// Once saved, org and cost account are locked because existing rows and plan-document
		// checks depend on them.
		if (id != null && id != 0) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "org", "costaccount" });
		}

		List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Each row's period fields are locked while that row is enabled and unlocked otherwise, so
		// an enabled range cannot be edited.
		for (int i = 0; i < entryEntity.size(); i++) {
			if (checkEnable(entryEntity, i)) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "startperiod", "endperiod" });
			} else {
				this.getView().setEnable(Boolean.valueOf(true), i, new String[] { "startperiod", "endperiod" });
			}
		}
	}


	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		switch (proName) {
		// Changing org replaces the cost account with the org's main cost account when one is
		// found, and otherwise leaves the current value.
		case "org":
			// 切换组织，重新设置成本账簿为主账簿

			DynamicObject org = dataEntity.getDynamicObject("org");
			if (org != null) {
				setCostAccount(org.getLong("id"));
			}
			break;
		case "startperiod":
		case "endperiod":

			List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

			EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
			int[] selectRows = entryEntityGrid.getSelectRows();
			// The row whose period changed is taken from the change set.
			int rowIndex = e.getChangeSet()[0].getRowIndex();

			// A reversed range clears only the field the user just changed and resets the dirty
			// flag, so the other end of the range stays.
			if (!checkPeriodStartLessEnd(entryEntity, rowIndex)) {
				this.getModel().setValue(proName, null, rowIndex);
				this.getModel().setDataChanged(false);
				this.getView().showErrorNotification(ResManager.loadKDString("结束期间不能小于开始期间。",
						"PlanPeriodControlEdit_17", "macc-cad-formplugin", new Object[0]));
			}

			// The overlap check runs even after the order check has cleared the field, and it then
			// sees the row with that field empty.
			if (checkPeriodOverlap(entryEntity, rowIndex)) {
				this.getModel().setValue(proName, null, rowIndex);
				this.getModel().setDataChanged(false);
				this.getView().showErrorNotification(ResManager.loadKDString("期间范围不能存在重叠或交叉。",
						"PlanPeriodControlEdit_18", "macc-cad-formplugin", new Object[0]));
			}
			break;
		}

	}

	/**
	 * Returns false for an empty list. Otherwise it returns the row's enable flag. rowIndex must
	 * lie within the list.
	 */
	private boolean checkEnable(List<DynamicObject> entryEntity, int rowIndex) {
		if (!CadEmptyUtils.isEmpty(entryEntity)) {
			DynamicObject changeEntry = entryEntity.get(rowIndex);
			boolean enable = changeEntry.getBoolean("enable");
			if (enable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true unless both periods are set and compare2period(start, end) is positive. A row
	 * with either end empty passes.
	 */
	private boolean checkPeriodStartLessEnd(List<DynamicObject> entryEntity, int rowIndex) {
		if (!CadEmptyUtils.isEmpty(entryEntity)) {
			DynamicObject changeData = entryEntity.get(rowIndex);
			DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
			DynamicObject endPeriod = changeData.getDynamicObject("endperiod");

			if (startPeriod != null && endPeriod != null) {
				if (PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares the periodyear values of the two periods. A row with either period missing passes.
	 */
	private boolean checkPeriodInSameYear(List<DynamicObject> entryEntity, int rowIndex) {
		if (!CadEmptyUtils.isEmpty(entryEntity)) {
			DynamicObject changeData = entryEntity.get(rowIndex);
			DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
			DynamicObject endPeriod = changeData.getDynamicObject("endperiod");

			if (startPeriod != null && endPeriod != null) {
				if (startPeriod.getLong("periodyear") != endPeriod.getLong("periodyear")) {
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Returns true when the changed row meets another row that has both ends set. That happens in
	 * three cases: the row's start lies inside that row's range, its end lies inside it, or the
	 * row covers it on both sides. Bounds are inclusive, so ranges 1–3 and 3–5 overlap.
	 */
	private boolean checkPeriodOverlap(List<DynamicObject> entryEntity, int rowIndex) {

		boolean flag = false;
		if (!CadEmptyUtils.isEmpty(entryEntity)) {
			DynamicObject changeData = entryEntity.get(rowIndex);
			DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
			DynamicObject endPeriod = changeData.getDynamicObject("endperiod");

			// Other rows with an empty start or end are skipped, and so is the changed row itself.
			for (int i = 0; i < entryEntity.size(); i++) {
				if (i == rowIndex) {
					continue;
				}
				DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
				DynamicObject start = dynamicObject.getDynamicObject("startperiod");
				DynamicObject end = dynamicObject.getDynamicObject("endperiod");

				if (start != null && end != null) {
					if (startPeriod != null && PeriodHelper.compare2period(startPeriod, start) >= 0
							&& PeriodHelper.compare2period(startPeriod, end) <= 0) {
						flag = true;
						break;
					}
					if (endPeriod != null && PeriodHelper.compare2period(endPeriod, start) >= 0
							&& PeriodHelper.compare2period(endPeriod, end) <= 0) {
						flag = true;
						break;
					}
					// This case catches a range that encloses another, such as 1–8 around 3–5,
					// where neither end falls inside the other row.
					if (startPeriod != null && endPeriod != null
							&& PeriodHelper.compare2period(startPeriod, start) < 0
							&& PeriodHelper.compare2period(endPeriod, end) > 0) {
						flag = true;
						break;
					}
				}

			}
		}
		return flag;
	}

	/**
	 * 设置成本账簿为当前成本中心的主成本账簿
	 */
	private void setCostAccount(long orgId){

		// The main cost account is looked up for the org under the app number taken from the
		// current view. If none is found, the field is left as it is.
		Long mainCostAccountId =CostAccountHelper.getMainCostAccount(orgId,AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		if(!CadEmptyUtils.isEmpty(mainCostAccountId)){
			this.getModel().setValue("costaccount", mainCostAccountId);
		}
	}
	
	private DynamicObjectCollection getCostaccount(Long orgId) {
		// Queries ids and names of cost accounts for the org that have standard cost enabled,
		// sorted by that flag descending and then by number.
		QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
		QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		String orderby = "enablestandardcost DESC, number ASC";
		return QueryServiceHelper.query("cal_bd_costaccount", "id, name", new QFilter[] { accountOrgQF, enableStdtQF },
				orderby);
	}

	private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
		// Returns the filter list of the picker's list show parameter. The listeners add to this
		// list to narrow what the lookup shows.
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		return filterParameter.getQFilters();
	}

	private void initByListData(EventObject e) {

		String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operate");

		Long id = (Long) this.getModel().getValue("id");
		// Only an unsaved bill is initialised. A saved bill keeps its stored org and cost account.
		if (id == null || id == 0) {

			// On the first binding of the page, org and cost account are copied from the show
			// parameter's custom parameters. The page-cache marker stops this from repeating.
			if (getPageCache().get("hasinitorg") == null) {
				IDataModel model = this.getModel();

				FormShowParameter fsp = this.getView().getFormShowParameter();
				String orgId = ((String) fsp.getCustomParam("org"));
				if (!CadEmptyUtils.isEmpty(orgId)) {
					model.setValue("org", orgId);
				}
				String costAccountId = (String) fsp.getCustomParam("costaccount");
				if (!CadEmptyUtils.isEmpty(costAccountId)) {
					model.setValue("costaccount", costAccountId);
				}

				getPageCache().put("hasinitorg", "1");

			} else {
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				if (org != null) {
					setCostAccount(org.getLong("id"));
				}
			}

		}

	}

}
