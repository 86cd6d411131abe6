/*
 * List page for cost router settings that adds three toolbar actions to the shared cost-type
 * handling inherited from CadSettingBaseListPlugin. The chosen cost type sits in the page cache
 * under "costtype", put there by the base class's filter handlers, and every action reads it from
 * there rather than from the selected rows. Refreshing routes takes two steps: itemClick opens a
 * modal settings form, and closedCallBack, keyed by the action id "refreshRouterSetting", takes
 * the returned organisation and material choices and runs the refresh under a per-cost-type mutex.
 */
package kd.macc.cad.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.price.PriceCommon;

/**
 * 成本工艺路线设置列表界面插件
 *
 */
public class CadRouterSettingListPlugin extends CadSettingBaseListPlugin {

	private static final String MATERIAL_ROUTER_TYPE = "A";
	/**
	 * 刷新工艺路线 工具栏操作
	 */
	private static final String REFRESHROUTE = "refreshroute";
	private static final Log logger = LogFactory.getLog(CadRouterSettingListPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers syncosttype and autoexecrule on top of the standard tbl* buttons that the base
		// class registers.
		this.addItemClickListeners("syncosttype", "autoexecrule");
	}
	@Override
	protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
		// The incoming fields and entity are ignored, so the base query always runs against
		// cad_routersetting. It reads the material fields enableproduct and enablepur under those
		// aliases, and the base class's setBizCtrl then writes the result into the bizctrl column.
		fields = "id,materialentry.material.enableproduct enableproduct,materialentry.material.enablepur enablepur";
		entity = "cad_routersetting";
		return super.getBizCtrl(rows, fields, entity);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String appId = this.getView().getFormShowParameter().getAppId();
		// 自动执行规则设置按钮只在sca应用中显示
		if (!"sca".equals(appId)) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "autoexecrule" });
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
			case "syncosttype":
				// Each of the three actions first checks the current user's permission item on
				// cad_routersetting and returns silently when the permission is missing.
				if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_routersetting",
					"47156aff000000ac")) {
					return;
				}
				BillList billList = this.getControl("billlistap");
				ListSelectedRowCollection rows = billList.getSelectedRows();
				Util.openSyncCostTypeView(this.getView(), "cad_routersetting", rows);
				break;
			case "refreshroute":
				if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_routersetting",
					"47156aff000000ac")) {
					return;
				}
				// With no cost type in the page cache, the click does nothing.
				String costTypeId = this.getPageCache().get("costtype");
				if (costTypeId == null) {
					return;
				}
				// 非模拟类型不能执行刷新路线操作
				String costType = getCostType(costTypeId);
				// getCostType yields "0" for a missing cost type, so only an existing cost type
				// whose type is "1" gets past this check.
				if (!"1".equals(costType)) {
					String lockErr = ResManager.loadKDString("刷新工艺路线失败，属性为非模拟类型的成本类型不允许操作刷新工艺路线。", "CadRouterSettingListPlugin_5", "macc-cad-formplugin", new Object[0]);
					this.getView().showErrorNotification(lockErr);
					return;
				}

				/**
				 * 刷新工艺路线设置界面
				 */
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId("cad_refreshbomsetting");
				fsp.setCaption(ResManager.loadKDString("刷新工艺路线设置", "CadRouterSettingListPlugin_6", "macc-cad-formplugin", new Object[0]));
				// closedCallBack switches on the action id set here, and that is where the refresh
				// actually runs after the modal form closes.
				fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "refreshRouterSetting"));
				fsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
				fsp.setCustomParam("entity", "cad_routersetting");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(fsp);
				break;
			case "autoexecrule":
				if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_routersetting",
					"47156aff000000ac")) {
					return;
				}
				costTypeId = this.getPageCache().get("costtype");
				if (costTypeId == null) {
					return;
				}
				// 非模拟类型不能执行自动执行规则设置操作
				costType = getCostType(costTypeId);
				if (!"1".equals(costType)) {
					String lockErr = ResManager.loadKDString("操作自动执行规则设置失败，属性为非模拟类型的成本类型不允许操作自动执行规则设置。", "CadRouterSettingListPlugin_7", "macc-cad-formplugin", new Object[0]);
					this.getView().showErrorNotification(lockErr);
					return;
				}

				/**
				 * 自动执行规则设置界面
				 */
				ListShowParameter autoExecRuleFsp = new ListShowParameter();
				autoExecRuleFsp.setBillFormId("cad_autoexecrulesetting");
				// The rule list gets the cached cost type id as a long, under the same custom
				// parameter key that the refresh settings form uses.
				autoExecRuleFsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
				autoExecRuleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(autoExecRuleFsp);
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		BillList billList = this.getControl("billlistap");
		switch (e.getActionId()) {
			case "refreshRouterSetting":
				/**
				 * 刷新工艺路线设置界面的回调
				 */
				Map returnData = (HashMap) e.getReturnData();
				// Null return data ends the callback without locking or refreshing anything.
				if (returnData == null) {
					return;
				}
				String materialStr = (String) returnData.get("material_tag");
				Long manuorgId = (Long) returnData.get("manuorgId");
				Long calorg = (Long) returnData.get("calorgId");
				Boolean isRefreshNewMat = (Boolean) returnData.get("refreshNewMat");
				String costTypeId = this.getPageCache().get("costtype");
				try {
					// If either the cached cost type or the returned calorg is missing, nothing
					// runs and no notification is shown.
					if ((costTypeId != null) && (calorg != null)) {
						/**
						 * 对成本类型加锁
						 */
						boolean isSuccess = MutexHelper.enableReentrant("cad_routersetting", costTypeId, REFRESHROUTE);
						if (!isSuccess) {
							String lockErr = ResManager.loadKDString("该成本类型正在进行刷新成本工艺路线，请稍后执行。", "CadRouterSettingListPlugin_2", "macc-cad-formplugin", new Object[0]);
							this.getView().showErrorNotification(lockErr);
							return;
						}
						MutexHelper.require("cad_routersetting", costTypeId, REFRESHROUTE, true, new StringBuilder());

						Set<Long> materialIds = CostBomRouteRefreshHelper.getMaterialIds(calorg, materialStr, "cad_router");
						AtomicInteger size = new AtomicInteger();
						// Material ids are refreshed in batches of 100000 and the per-batch counts
						// are summed. For example, 250000 ids give three calls of 100000, 100000
						// and 50000.
						Lists.partition(new ArrayList<>(materialIds), 100000)
								.forEach(materialIdList -> size.addAndGet(
										CostBomRouteRefreshHelper.refreshRoute(calorg, manuorgId, Long.parseLong(costTypeId),
												new HashSet<>(materialIdList), isRefreshNewMat)));
						// The lock is released here on success and in the catch block when any
						// batch throws.
						MutexHelper.release("cad_routersetting", REFRESHROUTE, costTypeId);// 释放锁

						// The list reloads only when at least one route was changed, but the
						// success message appears even when the count is zero.
						if (size.get() > 0) {
							billList.refresh();
						}
						this.getView().showSuccessNotification(ResManager.loadKDString("成功刷新成本工艺路线", "CadRouterSettingListPlugin_3", "macc-cad-formplugin", new Object[0]));
					}
				} catch (Exception ex) {
					logger.error("刷新成本工艺路线报错。错误信息：", ex);
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("刷新成本工艺路线报错：%s。", "CadRouterSettingListPlugin_4", "macc-cad-formplugin", new Object[0]), ex.toString()));
					MutexHelper.release("cad_routersetting", REFRESHROUTE, costTypeId);
				}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// The entity name is cached before the base class runs its cost-type check on the clicked
		// button.
		this.getPageCache().put("EntityName", "cad_routersetting");
		super.beforeItemClick(evt);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Pins the cost type name, number, router number and router name columns, matching each
		// column by its string key.
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn column : listColumns) {
			switch (column.toString()) {
				case "costtype.name":
				case "number":
				case "router.number":
				case "router.name":
					column.setFixed(true);
			}
		}
	}

	/**
	 * 根据成本类型Id获取成本类型的类型属性
	 *
	 * @param costTypeId 成本类型Id
	 * @return 成本类型的类型属性，成本类型不存在时为"0"
	 */
	private String getCostType(String costTypeId) {
		DynamicObject type = CostTypeHelper.getCostType(Long.valueOf(Long.parseLong(costTypeId)), "type");
		if (type == null) {
			return "0";
		}
		return type.getString("type");
	}

}
