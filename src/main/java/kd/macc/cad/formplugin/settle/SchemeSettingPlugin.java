/*
 * Drives a cost-accounting scheme settings page: a grid (scheme_entry) lists saved schemes, and
 * the page body holds the chosen scheme's steps (entryentity) with their settle items
 * (subentryentity). Loading, saving, adding, deleting and resetting schemes go through a
 * QuerySchemeHolder built around the view for each call. Field changes on settle item, parallel
 * and cost account refresh dependent fields such as calcparam, the parallel flag and period.
 * Page-cache keys (lastRow, nextRow, isDelete, dataSource, isclose) carry state between row
 * clicks, confirm dialogs and close events, so unsaved edits prompt before a scheme switch or page
 * close.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 方案设置
 */
public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
	/**
	 * Operation keys matched against the successful operation in afterDoOperation.
	 */
	private static final String SAVE_SCHEME_OP_KEY = "savescheme";
	private static final String DELETE_SCHEME_OP_KEY = "deletescheme";
	private static final String ADD_SCHEME_OP_KEY = "addscheme";
	private static final String RESET_SCHEME_OP_KEY = "resetcheme";
	/**
	 * Key of the grid that lists the saved schemes; row clicks on it switch the scheme shown.
	 */
	private String schemeEntryKey = "scheme_entry";
	private static final String BUTTONAP_KEY = "buttonap";
	/**
	 * Used three ways: the clickable field key, the close-callback action id for the parameter
	 * dialog, and the model field that shows the parameter text.
	 */
	private static final String CALCPARAM = "calcparam";
	private static final String PARALLEL = "parallel";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "settleitem":
			updateCalcparam(e);
			break;
		case "parallel":
			parallel();
			break;
		case "costaccount":
			updatePeriodByCostAccount();
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the first selected cost account, reads the object at property index 1 of that row and
	 * sets period to the current period PeriodHelper returns for its primary key. With no accounts
	 * nothing changes. It runs after a scheme is loaded as well as on edits, so period always
	 * follows the scheme's first account.
	 */
	private void updatePeriodByCostAccount() {
		DynamicObjectCollection costaccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
		if (!CadEmptyUtils.isEmpty(costaccount)) {
			DynamicObject currentPeriod = PeriodHelper
					.getCurrentPeriod(Long.valueOf(String.valueOf(((DynamicObject) ((DynamicObject) costaccount.get(0)).get(1)).getPkValue())));
			this.getModel().setValue("period", currentPeriod);
			// 多核算账簿时清空 CH_ITEM_007 的计算参数
			if (costaccount.size() > 1) {
				// Only the first step row's sub-entries are checked; items under other steps keep
				// their parameters.
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
				if (entryentity.isEmpty()) {
					return;
				}
				DynamicObjectCollection subentryentity = ((DynamicObject) entryentity.get(0)).getDynamicObjectCollection("subentryentity");
				if (!subentryentity.isEmpty()) {
					for (int i = 0; i < subentryentity.size(); i++) {
						DynamicObject dynamicObject = (DynamicObject) subentryentity.get(i);
						String number = dynamicObject.getString("settleitem.number");
						if ("CH_ITEM_007".equals(number)) {
							// Written straight on the row object rather than through the model's
							// setValue, and both the display text and the stored parameter JSON
							// are cleared.
							dynamicObject.set("calcparam", "");
							dynamicObject.set("defaultparam_tag", "");
						}
					}
				}
			}
		}
	}

	/**
	 * 数据改变，更新参数
	 */
	private void updateCalcparam(PropertyChangedArgs e) {
		// Only the first change in the set is used. Clearing the settle item (null new value)
		// leaves mannulconfirm, defaultparam_tag and calcparam as they were.
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		if (newValue != null) {
			Long id = (Long) ((DynamicObject) newValue).getPkValue();
			QFilter idQFilter = new QFilter("id", "=", id);
			// Reads the item's default parameter JSON and mannulconfirm flag from cad_settleitem
			// so the row starts with the item's defaults; calcparam text is then rebuilt from that
			// JSON.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_settleitem", "mannulconfirm,defaultparam_tag", new QFilter[] { idQFilter });
			String defaultparamTag = dynamicObject.getString("defaultparam_tag");
			this.getModel().setValue("defaultparam_tag", defaultparamTag);
			this.getModel().setValue("mannulconfirm", dynamicObject.get("mannulconfirm"));
			this.setCalcParam(defaultparamTag);
		}
	}

	// 并行判断
	private void parallel() {
		// Works on the first selected sub-entry row. A row may run in parallel only when its own
		// settle item and the item on the row above both allow it; the first row has no row above,
		// so only its own flag counts.
		EntryGrid entryGrid = this.getControl("subentryentity");
		int selectRows = entryGrid.getSelectRows()[0];
		DynamicObjectCollection subentryentity = this.getModel().getEntryEntity("subentryentity");
		DynamicObject settleItem = (DynamicObject) ((DynamicObject) subentryentity.get(selectRows)).get("settleitem");
		if (CadEmptyUtils.isEmpty(settleItem)) {
			// Parallel cannot stay ticked on a row that has no settle item yet.
			this.getModel().setValue("parallel", Boolean.FALSE);
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算执行项。", "SchemeSettingPlugin_7", "macc-cad-formplugin"));
			return;
		}
		boolean parallel = settleItem.getBoolean("parallel");
		boolean backParallel = true;

		if (selectRows > 0) {
			DynamicObject backSettleItem = (DynamicObject) ((DynamicObject) subentryentity.get(selectRows - 1)).get("settleitem");
			backParallel = backSettleItem != null && backSettleItem.getBoolean("parallel");
		}
		Boolean paraValue = (Boolean) this.getModel().getValue("parallel");
		// Example: row 2 holds an item with parallel true, row 1 an item with parallel false;
		// ticking parallel on row 2 gives backParallel false, so the tip shows and the tick is
		// reset. If the reset raises propertyChanged again, paraValue is then false and nothing
		// more happens.
		if (paraValue && (!parallel || !backParallel)) {
			this.getView().showTipNotification(ResManager.loadKDString("此执行项和上一步不能并行。", "SchemeSettingPlugin_6", "macc-cad-formplugin"));
			this.getModel().setValue("parallel", Boolean.FALSE);
			// The dirty flag is left as it stands so that earlier unsaved edits still trigger the
			// unsaved-changes prompts.
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
		holder.initSchemesList();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
		holder.setDefaultScheme();
		updatePeriodByCostAccount();
		this.getView().getModel().setDataChanged(false);// 加载方案后，方案数据改变状态默认初始为false
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl(this.schemeEntryKey);
		entryGrid.addRowClickListener(this);

		Button defaultBtn = this.getView().getControl(BUTTONAP_KEY);
		defaultBtn.addClickListener(this);

		this.addClickListeners(new String[] { CALCPARAM });

		BasedataEdit settleitem = this.getControl("settleitem");
		// Offers only settle items whose functype equals the current step row's stepname. In the
		// aca app items with appnum sca are hidden, in sca those with aca; any other app id adds
		// no appnum condition.
		settleitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			int rowNum = this.getModel().getEntryCurrentRowIndex("entryentity");
			String stepname = this.getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");
			QFilter qf = new QFilter("functype", "=", stepname);

			String appId = this.getView().getFormShowParameter().getAppId();
			if ("aca".equals(appId)) {
				qf.and(new QFilter("appnum", "!=", "sca"));
			} else if ("sca".equals(appId)) {
				qf.and(new QFilter("appnum", "!=", "aca"));
			}
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		});

		BasedataEdit costAccountEdit = this.getControl("costaccount");
		// Three conditions are appended to the existing ones: accounts from getEnableQfilter, the
		// enabled-account filter from StartCostHelper, and calorg within the current accounting
		// orgs. With no orgs, 1=0 is added and the list is empty; the first condition is already
		// in place by then.
		costAccountEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			// 追加过滤条件，不替代原有的过滤条件
			List<QFilter> filters = filterParameter.getQFilters();
			//已生成期初数的核算账簿
			filters.add(getEnableQfilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
			List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(this.getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			if(CadEmptyUtils.isEmpty(acctOrgs)){
				filters.add(QFilter.of("1=0"));
				return;
			}
			QFilter costAccountFilter = StartCostHelper.getEnabledCostAccountFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			costAccountFilter.and(new QFilter("calorg","in",acctOrgs));
			filters.add(costAccountFilter);
		});
	}

	/**
	 * 已生成期初且启用的核算账簿
	 */
	public static QFilter getEnableQfilter(String appNum){
		// All three conditions must hold: start-cost records of the given app, with an enabled
		// entry whose cost account is enabled. Ids go into a Set, so an account listed in several
		// records appears once in the in-list.
		QFilter appNumQF = new QFilter("appnum", QCP.equals, appNum);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
		QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
		QFilter[] filters = { appNumQF, isEnabledFilter, enable };
		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
		if (CollectionUtils.isNotEmpty(costAccountIds)){
			Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			// An id = 0 condition stands in for the in-list when no matching account is found.
			return new QFilter("id", QCP.equals, 0L);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		FormShowParameter showParameter = new FormShowParameter();
		switch (fieldKey) {
		case CALCPARAM:
			DynamicObject settleitem = (DynamicObject) this.getModel().getValue("settleitem");
			if (settleitem == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算执行项。", "SchemeSettingPlugin_7", "macc-cad-formplugin"));
				return;
			}
			showParameter.setFormId(settleitem.getString("parampage"));
			showParameter.getCustomParams().put("defaultparam", this.getModel().getValue("defaultparam_tag"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("settleitemnumber", settleitem.get("number"));
			// Only when stepname equals "10" does the dialog also get mulcostaccount, true when
			// more than one cost account is chosen.
			if ("10".equals(this.getModel().getValue("stepname"))) {
				DynamicObjectCollection costaccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
				showParameter.getCustomParams().put("mulcostaccount", costaccount.size() > 1);
			}
			showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
			this.getView().showForm(showParameter);
			break;
		case BUTTONAP_KEY:
			EntryGrid entryGrid = this.getView().getControl(this.schemeEntryKey);
			int[] selectRows = entryGrid.getSelectRows();
			// With nothing selected there is no row to reselect.
			if (selectRows.length < 1) {
				return;
			}
			entryGrid.selectRows(selectRows[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 计算参数
		if (CALCPARAM.equals(closedCallBackEvent.getActionId())) {
			String defaultparam = (String) closedCallBackEvent.getReturnData();
			if (!CadEmptyUtils.isEmpty(defaultparam)) {
				this.setCalcParam(defaultparam);
				this.getModel().setValue("defaultparam_tag", defaultparam);
			}
		}
	}

	/**
	 * Empty JSON clears the display text. Otherwise calcparainfo from the JSON is shown, or the
	 * "已设置" text when that key is missing or empty. Example: {"calcparainfo":"by qty"} shows "by
	 * qty"; {"rate":1} shows "已设置".
	 */
	private void setCalcParam(String defaultparam) {
		if (CadEmptyUtils.isEmpty(defaultparam)) {
			this.getModel().setValue("calcparam", "");
			return;
		}
		Map<String, String> map = SerializationUtils.fromJsonString(defaultparam, Map.class);
		String calcparainfo = (String) map.get("calcparainfo");
		if (CadEmptyUtils.isEmpty(calcparainfo)) {
			calcparainfo = ResManager.loadKDString("已设置", "SchemeSettingPlugin_8", "macc-cad-formplugin");
		}
		this.getModel().setValue("calcparam", calcparainfo);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
			return;
		}
		String opKey = event.getOperateKey();
		if (SAVE_SCHEME_OP_KEY.equals(opKey)) {

			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			holder.saveScheme();
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SchemeSettingPlugin_0", "macc-cad-formplugin"));
		} else if (DELETE_SCHEME_OP_KEY.equals(opKey)) {
			// This check runs after the delete operation has succeeded; with no scheme selected it
			// shows its own tip and suppresses the operation's message.
			int[] selectRows = ((EntryGrid) this.getView().getControl(this.schemeEntryKey)).getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "SchemeSettingPlugin_1", "macc-cad-formplugin"));
				event.getOperationResult().setShowMessage(false);
				return;
			}
			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			holder.deleteScheme();
			// 删除后，获取"已改变"码判断是否需要进行提示
			this.getView().getPageCache().put("isDelete", "true");
		} else if (ADD_SCHEME_OP_KEY.equals(opKey)) {
			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			holder.addScheme();
		} else if (RESET_SCHEME_OP_KEY.equals(opKey)) {

			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			holder.resetScheme();
		}
	}

	/**
	 * 方案切换时，是否保存数据
	 */
	@Override
	public void entryRowClick(RowClickEvent e) {
		// Switches the displayed scheme when a scheme row is clicked. lastRow is the row now shown
		// ("0" until first set, "-1" after an empty selection).
		String key = ((EntryGrid) e.getSource()).getKey();
		if (this.schemeEntryKey.equals(key)) {
			// Writing the default back makes the later lastRow lookup never null.
			String lastRow = CadEmptyUtils.isEmpty(this.getPageCache().get("lastRow")) ? String.valueOf(0) : this.getPageCache().get("lastRow");
			this.getPageCache().put("lastRow", lastRow);
			int[] selectRows = ((EntryGrid) e.getSource()).getSelectRows();

			if (CadEmptyUtils.isEmpty(selectRows)) {
				this.getPageCache().put("lastRow", "-1");
			}
			boolean isDataChange = getModel().getDataChanged();
			boolean isDelete = "true".equals(getView().getPageCache().get("isDelete"));
			if (isDelete) {
				this.getPageCache().remove("isDelete");
			}
			// 判断数据是否有变化，有变化弹出提示框
			if (CadEmptyUtils.isEmpty(selectRows) || !isDataChange || this.getPageCache().get("lastRow").equals(String.valueOf(selectRows[0])) || isDelete) {
				// 直接切换
				if ("switch".equals(this.getPageCache().get("dataSource"))) {
					this.getPageCache().remove("dataSource");
					return;
				} else {
					QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
					holder.setScheme(e.getRow());
					updatePeriodByCostAccount();
					// 记录最后一次点击
					if (!CadEmptyUtils.isEmpty(selectRows)) {
						this.getPageCache().put("lastRow", String.valueOf(selectRows[0]));
					}
					// Cleared after the new scheme and its period are set, so loading is not
					// counted as a change.
					this.getView().getModel().setDataChanged(false);
				}
			} else {
				// 弹框提示
				if (CadEmptyUtils.isEmpty(selectRows) || !isDataChange) {
					return;
				} else {
					String isClose = getView().getPageCache().get("isclose");
					boolean close = "true".equals(isClose);
					// Once closing has been confirmed no switch prompt is shown.
					if (close) {
						return;
					}
					// Remembered so confirmCallBack knows which scheme to load on Yes.
					this.getPageCache().put("nextRow", String.valueOf(selectRows[0]));
					Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
					btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SchemeSettingPlugin_3", "macc-cad-formplugin"));
					btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换", "SchemeSettingPlugin_9", "macc-cad-formplugin"));
					MessageBoxOptions options = MessageBoxOptions.OKCancel;
					ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("switch_" + e.getRow(), this);
					String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接切换？\r\n" + "若不保存，将丢失这些更改。",
							"SchemeSettingPlugin_10", "macc-cad-formplugin");
					getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		String callBackId = e.getCallBackId();
		if (callBackId.equals("close")) {
			boolean isClose = true;
			if (MessageBoxResult.Yes.equals(result)) {
				// Set before close() so beforeClosed, which runs during the close, lets it through
				// instead of prompting again.
				getView().getPageCache().put("isclose", String.valueOf(true));
				getView().close();
			} else if (MessageBoxResult.Cancel.equals(result)) {
				isClose = false;
			}
			// Cancel stores false, so a later close prompts again.
			getView().getPageCache().put("isclose", String.valueOf(isClose));
		} else if (callBackId.startsWith("switch")) {
			if (MessageBoxResult.Yes.equals(result)) {
				QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
				// Yes discards the edits: loads the remembered row, makes it lastRow, derives
				// period and clears the dirty flag.
				holder.setScheme(Integer.parseInt(this.getPageCache().get("nextRow")));
				// 记录最后一次点击
				this.getPageCache().put("lastRow", this.getPageCache().get("nextRow"));
				updatePeriodByCostAccount();
				this.getView().getModel().setDataChanged(false);// 切换方案，方案数据改变状态默认初始为false
			} else {
				// 返回编辑 跳回到切换前
				EntryGrid entryGrid = this.getView().getControl(this.schemeEntryKey);
				// Any other answer puts the selection back on the scheme still shown.
				entryGrid.selectRows(Integer.parseInt(getPageCache().get("lastRow")));
				// 标记防止再次弹框
				this.getPageCache().put("dataSource", "switch");
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		boolean isDataChange = getModel().getDataChanged();
		String isClose = getView().getPageCache().get("isclose");
		boolean close = "true".equals(isClose);
		if (!isDataChange || close) {
			return;
		} else {
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SchemeSettingPlugin_3", "macc-cad-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SchemeSettingPlugin_4", "macc-cad-formplugin"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改。", "SchemeSettingPlugin_5",
					"macc-cad-formplugin");
			getView().showConfirm(msg, getModel().getChangeDesc(), options, ConfirmTypes.Save, callBackListener, btnNameMaps);
			e.setCancel(true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("btn_addconfig".equals(operateKey)) {
			int rowNum = getModel().getEntryCurrentRowIndex("entryentity");
			String stepname = this.getModel().getEntryRowEntity("entryentity", rowNum).getString("stepname");
			IDataModel entryOperate = this.getModel();
			// Makes rowNum the current parent row so the new sub-entry row is created under that
			// step.
			entryOperate.setEntryCurrentRowIndex("entryentity", rowNum);
			int subRow = entryOperate.createNewEntryRow("subentryentity");
			// The last two arguments are the new sub-entry row index and its parent step row
			// index.
			this.getModel().setValue("functype", stepname, subRow, rowNum);// 核算项目步骤

			getView().updateView("subentryentity");
		}
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        if ("costaccount".equals(name)){
			QFilter appnumFilter = new QFilter("appnum", QCP.equals, getView().getFormShowParameter().getAppId());
			DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", new QFilter[] { appnumFilter });
			if (CollectionUtils.isNotEmpty(costAccountIds)){
				Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid"))
						.collect(Collectors.toSet());
				qFilters.add( new QFilter("id","in",costAccountIdList));
			} else {
				qFilters.add(new QFilter("id", QCP.equals, 0));
			}
		}
    }
}
