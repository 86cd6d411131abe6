/*
 * Fills and guards the list view of standard-calculation records. Unless the list is opened as a
 * lookup, filter setup swaps the options of the first common filter column on a "costtype." field
 * for the cost types from getCostTypeComboItemList, makes the first one the default and stores its
 * id in the page cache under "costtype". Picking a cost type through F7 is limited to type "1"
 * plus the control base data filter. Clicking "tbldel" with rows selected opens a confirm dialog,
 * and its "confirmClose" callback deletes the selected records and then refreshes the list.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 卷算档案 
 **/
public class CadStdCalcRecordListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(CadStdCalcRecordListPlugin.class);

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the filter keeps its options, no default is set and the page cache is not
		// written.
		if (listShowParameter.isLookUp()) {
			return;
		}
		String pageCacheCosttype = null;
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only the first column whose field starts with "costtype." is changed, because the
			// loop breaks after handling it.
			if (!fieldName.startsWith("costtype.")) {
				continue;
			}
			List listcomitem = commonFilterColumn.getComboItems();
			// The old options are cleared first, so when no cost type is found the column is left
			// with no options at all.
			listcomitem.clear();
			List<ComboItem> costTypes = getCostTypeComboItemList();
			if (costTypes != null && !costTypes.isEmpty()) {
				commonFilterColumn.setComboItems(costTypes);
				// The list is already sorted, so its first entry becomes the default; with items
				// [A, B], A's id is both the default and the cached value.
				ComboItem item = (ComboItem) costTypes.get(0);
				commonFilterColumn.setDefaultValue(item.getValue());
				pageCacheCosttype = item.getValue();
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前用户没有可使用的成本类型。", "CadStdCalcRecordListPlugin_0",
								"macc-cad-formplugin", new Object[0]));
			}
			break;
		}
		// The cache is written only when a default was chosen, so an empty cost type list leaves
		// any earlier "costtype" value in place.
		if (pageCacheCosttype != null) {
			this.getPageCache().put("costtype", pageCacheCosttype);
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		super.filterContainerBeforeF7Select(e);
		String fieldName = e.getFieldName();
		// Here the field name is matched without the trailing dot, which differs from the check in
		// filterContainerInit.
		if (fieldName.startsWith("costtype")) {
			List<QFilter> qFilters = e.getQfilters();
			AppIdHelper.getCurAppNum(this.getView());
			// Type "1" matches the type that getCostTypeComboItemList asks ElementRelationHelper
			// for, so F7 offers the same kind of cost type as the combo.
			qFilters.add(new QFilter("type", "=", "1"));
			QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
			// A null base data filter adds no extra restriction.
			if (baseDataFilter != null) {
				qFilters.add(baseDataFilter);
			}
		}
	}

	/**
	 * Returns an empty list rather than null when no cost types exist. Its order, set by
	 * CostTypeHelper.sortByType, decides which cost type becomes the default filter value.
	 */
	protected List<ComboItem> getCostTypeComboItemList() {
		List<ComboItem> acctItems = new ArrayList<ComboItem>();
		String appNum = this.getView().getFormShowParameter().getAppId();
		DynamicObject[] costTypes = ElementRelationHelper.getCostTypesBy("1");
		if (costTypes != null && costTypes.length > 0) {
			List<DynamicObject> costTypeList = Arrays.asList(costTypes);
			// The list is a view over the array, so sorting it in place also reorders costTypes.
			CostTypeHelper.sortByType(costTypeList);
			for (DynamicObject costType : costTypeList) {
				// sca应用下不显示ACA成本类型
				if ("sca".equals(appNum) && CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
					continue;
				}

				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(costType.getString("name")));
				item.setValue(costType.getString("id"));
				// contains uses ComboItem.equals to decide whether an item is a repeat and should
				// be skipped.
				if (!acctItems.contains(item)) {
					acctItems.add(item);
				}
			}
		}
		return acctItems;
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// With no rows selected the method returns without asking for confirmation and without
		// cancelling the click.
		if(CadEmptyUtils.isEmpty(rows)) {
			return;
		}
		String itemKey = evt.getItemKey();
		if ("tbldel".equals(itemKey)) {
			// The id "confirmClose" is what confirmCallBack checks to recognise this dialog's
			// answer.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmClose", this);
			String confirmTip = ResManager.loadKDString("删除该物料维度下的档案，会同步删除其关联BOM树下所有物料维度档案，是否继续？",
					"CadStdCalcRecordListPlugin_1", "macc-cad-formplugin", new Object[0]);
			this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		BillList selectBillList = (BillList) getControl("billlistap");
		String callBackId = e.getCallBackId();
		if ("confirmClose".equals(callBackId)) {
			// Only a Yes result deletes anything; any other answer closes the dialog with no
			// change.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				BillList billList = (BillList) getControl("billlistap");
				// The selection is read again when the dialog closes, so the keys are those
				// selected at that moment.
				ListSelectedRowCollection rows = billList.getSelectedRows();
				Object[] primaryKeyValues = rows.getPrimaryKeyValues();
				// A positive count is shown as the number deleted (for example 3 gives "3
				// records"), zero means nothing matched, and a negative value is reported as a
				// failure.
				int count = StdCalculateHelper.deleteResultRecordDatas(primaryKeyValues);
				if(count > 0) {
					this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除卷算档案%s条。",
							"CadStdCalcRecordListPlugin_2", "macc-cad-formplugin", new Object[0]), count));
				} else if(count == 0){
					this.getView().showTipNotification(ResManager.loadKDString("没有需要删除的数据。", "CadStdCalcRecordListPlugin_3",
							"macc-cad-formplugin", new Object[0]));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "CadStdCalcRecordListPlugin_4",
							"macc-cad-formplugin", new Object[0]));
				}
				// The refresh runs after all three outcomes, so the list always shows the state
				// left by the delete.
				this.getView().invokeOperation("refresh");
			}
		}
	}
}
