/*
 * Drives the edit page of the auxiliary production allocation bill: `registerListener` attaches
 * the row-click handler to the parallel entry grid, and `beforeBindData` expands that grid. On
 * each `afterBindData` it shows or hides the manufacturing org, rate, quantity and amount fields
 * from the header's cost account, allocation method and public-auxiliary flag. For a saved bill
 * that is still unallocated, it also runs allocation once per bill id per page and then refreshes.
 * A row click under either divide allocation method fills the empty sub-entry from the database
 * rows of the first parallel entry row.
 */
package kd.macc.cad.formplugin.planfeealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.formplugin.feealloc.MfgAllocBaseListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 辅助生产分配单(编辑页)
 */
public class PlanFeeAuxProdAllocEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

	/**
	 * Operation key invoked after auto allocation so the page reloads the bill and shows its new
	 * status and figures.
	 */
	private static final String KEY_REFRESH = "refresh";
	/**
	 * Page-cache key holding the id of the bill already auto-allocated on this page, so a rebind
	 * after the refresh cannot start allocation again even if the status is still unallocated.
	 */
	private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

	@Override
	public void afterBindData(EventObject e) {
		setManuOrg();
		// 隐藏字段
		hiddenField();
		// 按需执行一次分配动作
		doAllocOperation();
	}

	/**
	 * 打开页面时，如果单据状态为未分配，则自动执行分配一次
	 */
	private void doAllocOperation() {
		// A bill in ADDNEW status has not been saved, so there is no id to allocate yet.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status.equals(OperationStatus.ADDNEW)) {
			// 新增状态时，单据未建立，无需分配
			return;
		}

		String allocstatus = getModel().getDataEntity().getString("allocstatus");
		Long id = getModel().getDataEntity().getLong("id");
		String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
		// Example: bill 1001 is unallocated and the cache is empty, so it is allocated and "1001"
		// is stored; when the refresh binds data again, the cache matches and the step is skipped.
		if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)
				&& (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
			// The id is cached before allocating, so the guard is already set when the refresh
			// below triggers another bind.
			this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
			List<Long> ids = new ArrayList<Long>();
			ids.add(id);
			doAlloc(ids);
			// 重新加载界面数据
			this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
		}
	}

	private void setManuOrg() {
		// A null id string means no cost account, and the manufacturing org field is then hidden.
		String costAccount = getModel().getDataEntity().getString("costaccount.id");
		boolean enableMulFactory = costAccount != null ? CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount))
				: false;
		this.getView().setVisible(enableMulFactory, new String[] { "manuorg" });
	}

	private void doAlloc(List<Long> ids) {
		MfgFeeAuxProdAllocService  service = new MfgFeeAuxProdAllocService();
		// The result goes to `viewAllocResult`, which presents it on this view; this method does
		// not catch exceptions.
		MfgAllocResult allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), null, true);
		MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener, `entryRowClick` would never run for the parallel entry grid.
		EntryGrid entryGrid = this.getView().getControl("parallelentity");
		entryGrid.addRowClickListener(this);
	}

	/**
	 * 默认展开分录
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		EntryGrid entryGrid = this.getView().getControl("parallelentity");
		// The parallel entry grid opens expanded instead of collapsed.
		entryGrid.setCollapse(false);
	}

	/**
	 * 分录 检查 行点击事件 监听
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		String allocmethod = getModel().getDataEntity().getString("allocmethod");
		// Sub-entry lazy loading applies only to the mutual and algebraic divide methods.
		boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
		boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);
		// Clicking the first row (index 0) does nothing here. Any other row loads the sub-entries
		// of row 0: with DIVIDE_MUTUAL, clicking row 2 queries the sub-entries by the id of row 0,
		// not row 2.
		if ((isDivideAllocMethod || isAlgebraAllocMethod) && evt.getRow() != 0) {
			DynamicObjectCollection dynCols = getModel().getEntryEntity("parallelentity");
			if (dynCols.size() > 0) {
				Long id = ((DynamicObject) dynCols.get(0)).getLong("id");
				DynamicObjectCollection subcols = getModel().getEntryEntity("parallelsubentity");
				// Rows are only added while the sub-entry is empty, so later clicks reuse the rows
				// already loaded instead of duplicating them.
				if (subcols.size() == 0) {
					DynamicObjectCollection cols = getAuxProdBill(id);
					for (DynamicObject dyn : cols) {
						DynamicObject dynObj = subcols.addNew();
						// The query aliases hold raw ids, so they are written to the `_id` fields
						// and resolved into objects by `loadRefence` below.
						dynObj.set("parsubexpenseitem_id", dyn.getLong("parsubexpenseitem"));
						dynObj.set("parsubcostdriver_id", dyn.getLong("parsubcostdriver"));
						dynObj.set("parsubbaseunit_id", dyn.getLong("parsubbaseunit"));
						dynObj.set("parsubcostcenter_id", dyn.getLong("parsubcostcenter"));
						dynObj.set("parsubqty", dyn.getBigDecimal("parsubqty"));
						dynObj.set("parsubinqty", dyn.getBigDecimal("parsubinqty"));
						dynObj.set("parsuboutqty", dyn.getBigDecimal("parsuboutqty"));
						dynObj.set("parsubamt", dyn.getBigDecimal("parsubamt"));
						dynObj.set("parsubinamt", dyn.getBigDecimal("parsubinamt"));
						dynObj.set("parsuboutamt", dyn.getBigDecimal("parsuboutamt"));
					}
					// Loads the referenced base data for the new rows from their ids, so cost
					// center, expense item and unit show as objects rather than bare ids.
					BusinessDataServiceHelper.loadRefence(subcols.toArray(new DynamicObject[0]),
							subcols.getDynamicObjectType());
					this.getView().updateView("parallelsubentity");
				}
				// Marks the model as unchanged, so rows filled from the database are not treated
				// as user edits.
				this.getModel().setDataChanged(false);
			}
		}
	}

	/**
	 * 获取 辅助生产分配单 子分录数据
	 */
	public DynamicObjectCollection getAuxProdBill(Long id) {
		// Matches bills containing the given parallel entry row. Each result row is one of its
		// sub-entries, flattened under the aliases read in `entryRowClick` and ordered by
		// sub-entry sequence.
		QFilter filter = new QFilter("parallelentity.id", "=", id);
		String absorbSelectFields = "parallelentity.parallelsubentity.parsubcostcenter parsubcostcenter,parallelentity.parallelsubentity.parsubexpenseitem parsubexpenseitem,"
				+ "parallelentity.parallelsubentity.parsubcostdriver parsubcostdriver,parallelentity.parallelsubentity.parsubbaseunit parsubbaseunit,"
				+ "parallelentity.parallelsubentity.parsubqty parsubqty,parallelentity.parallelsubentity.parsubinqty parsubinqty,"
				+ "parallelentity.parallelsubentity.parsuboutqty parsuboutqty,parallelentity.parallelsubentity.parsubamt parsubamt,"
				+ "parallelentity.parallelsubentity.parsubinamt parsubinamt,parallelentity.parallelsubentity.parsuboutamt parsuboutamt";
		DynamicObjectCollection bills = QueryServiceHelper.query("cad_planauxprodalloc", absorbSelectFields, filter.toArray(),
				"parallelentity.parallelsubentity.seq");
		return bills;
	}

	/**
	 * 隐藏不显示字段
	 */
	private void hiddenField() {
		// 1、公共辅助时，隐藏分配率和分配方法
		// 2、分配方法为除法-纯代数法或除法-相互反复分配法时，显示分入分出的数量和金额
		String allocmethod = getModel().getDataEntity().getString("allocmethod");
		Boolean publicaux = getModel().getDataEntity().getBoolean("publicaux");

		// 分配方法名称（辅助生产用）
		boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
		// In the field-visibility rules below, the actual in and out rates appear only for the
		// mutual method, while the single actual rate covers every other method.
		boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);
		// Under either divide method, in and out quantities and amounts replace the single
		// quantity and amount, so each pair below is shown exactly opposite to the other.
		boolean showFlag = isDivideAllocMethod || isAlgebraAllocMethod;
		// 实际分配率-分出分录界面展示
		this.getView().setVisible((!publicaux) && isDivideAllocMethod, new String[] { "actualoutrate" });
		// 实际分配率-分入分录界面展示
		this.getView().setVisible((!publicaux) && isDivideAllocMethod, new String[] { "actualinrate" });
		// 实际分配率-其他分录界面展示
		this.getView().setVisible((!publicaux) && !isDivideAllocMethod, new String[] { "actualrate" });
		// The allocation method field is hidden for public auxiliary bills.
		this.getView().setVisible(!publicaux, new String[] { "allocmethod" });

		// 下面归集分录显示
		this.getView().setVisible(showFlag, new String[] { "subinamt" });
		this.getView().setVisible(showFlag, new String[] { "suboutamt" });
		this.getView().setVisible(showFlag, new String[] { "subinqty" });
		this.getView().setVisible(showFlag, new String[] { "suboutqty" });
		// Plain quantity and amount show only when the in/out split is hidden.
		this.getView().setVisible(!showFlag, new String[] { "subqty" });
		this.getView().setVisible(!showFlag, new String[] { "subamt" });

		// 辅助生产界面
		this.getView().setVisible((!publicaux) && isDivideAllocMethod, new String[] { "paractualoutrate" });
		this.getView().setVisible((!publicaux) && isDivideAllocMethod, new String[] { "paractualinrate" });
		this.getView().setVisible((!publicaux) && !isDivideAllocMethod, new String[] { "paractualrate" });
		// The allocation total is shown only for methods that are not divide methods.
		this.getView().setVisible(!showFlag, new String[] { "parallocsum" });

		// 辅助生产界面的分录
		this.getView().setVisible(showFlag, new String[] { "parsubinqty" });
		// The same in/out versus single-value rule is applied to the sub-entry columns of the
		// parallel section.
		this.getView().setVisible(showFlag, new String[] { "parsuboutqty" });
		this.getView().setVisible(showFlag, new String[] { "parsubinamt" });
		this.getView().setVisible(showFlag, new String[] { "parsuboutamt" });
		this.getView().setVisible(!showFlag, new String[] { "parsubqty" });
		this.getView().setVisible(!showFlag, new String[] { "parsubamt" });
	}
}
