/*
 * Drives a costing settlement run from a scheme form. The "distributcal" operation validates the
 * step and task entries, builds a SettleScheme, starts it through CalcSettleEngine and opens the
 * resulting settlement reports. When the form has unsaved edits, beforeDoOperation cancels the
 * operation and asks for confirmation. On Yes, confirmCallBack validates, saves the scheme and
 * re-invokes the same operation with an option variable that lets it through. Rows of
 * "entryentity" are steps, each with a "subentryentity" of task rows that become SettleTask
 * objects in row order.
 */
package kd.macc.cad.formplugin.settle;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算向导-单据-表单插件。
 */
public class CalculateSettlePlugin extends AbstractFormPlugin {
	
	private final static Log logger = LogFactory.getLog(CalculateSettlePlugin.class);
	
	/**
	 * One string serves as the operation key, the confirm callback id and the name of the option
	 * variable that marks an operation as already confirmed.
	 */
	private final static String CONFIRMBACK_CAL = "distributcal";
	private final static String schemeEntryKey = "scheme_entry";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObjectCollection schemeEntry = this.getModel().getDataEntity().getDynamicObjectCollection(schemeEntryKey);
		if(schemeEntry != null && schemeEntry.size() > 0) {
			// The same text is written once per entry row, so any non-empty scheme entry ends with
			// one value in "textfield"; an empty entry leaves it untouched.
			schemeEntry.forEach(obj ->{
				this.getModel().setValue("textfield", ResManager.loadKDString("修改时间：2023-11-10","CalculateSettlePlugin_6","macc-cad-formplugin",new Object[0]));
			});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		
		String opKey = event.getOperateKey();
		OperationResult operationResult = event.getOperationResult();
		
		// A missing result is treated as success; only an explicit failure stops the handler.
		if(operationResult != null) {
			boolean success = operationResult.isSuccess();
			if(!success) {
				return;
			}
		}
		
		if(CONFIRMBACK_CAL.equals(opKey)) {
			// The message states that a preset scheme has no cost accounts set, so calculation is
			// refused here instead of being sent to the engine.
			Boolean presetSet = (Boolean)getModel().getValue("preset_set");
			if(presetSet) {
				String schemeStr = ResManager.loadKDString("预置方案未设置成本账簿，如需使用，请另存方案后设置成本账簿。", "CalculateSettlePlugin_5", "macc-cad-formplugin", new Object[0]);
				getView().showMessage(schemeStr);
				return;
			}
			Long querySchemeId = new QuerySchemeHolder(this.getView()).getCurSchemeId();
			logger.info("成本核算工作台计算：开始!，方案id为【{}】", querySchemeId);
			SettleScheme scheme = getSettleScheme();
			// getSettleScheme has already shown why it returned null: missing task parameters, or
			// cost accounts outside the user's accounting organizations.
			if(scheme == null) {
				//中断业务处理，没有数据，提示界面操作
				return;
			}
			// The scheme id comes from the holder for the current scheme; getSettleScheme fills
			// only the tasks and cost account ids.
			scheme.setSchemeId(querySchemeId);
			
			Map<String, Object> retMsg = CalcSettleEngine.startSettle(scheme, this.getView().getFormShowParameter().getAppId());
			//将消息返回到前台提示
			if(retMsg != null && "0".equals(retMsg.get("code"))) {
				String msg = (String)retMsg.get("msg");
				if(CadEmptyUtils.isEmpty(msg)) {
					msg = ResManager.loadKDString("操作失败。", "CalculateSettlePlugin_0", "macc-cad-formplugin", new Object[0]);
					
				}
				this.getView().showErrorNotification(msg);
			}else {
				this.getView().showSuccessNotification(ResManager.loadKDString("任务发起成功。", "CalculateSettlePlugin_7", "macc-cad-formplugin", new Object[0]));
				this.jumpPage(retMsg);
			}
			//重新勾选刚才选中的表格行
			EntryGrid entryGrid = (EntryGrid)this.getControl(schemeEntryKey);
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(schemeEntryKey);
			entryGrid.selectRows(entryCurrentRowIndex);
			
			logger.info("成本核算工作台计算：结束!");

		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		if(operateKey.equals(CONFIRMBACK_CAL)) {
			// Only a form with unsaved edits needs the confirm step; an unchanged form runs the
			// operation directly.
			boolean dataChanged = getModel().getDataChanged();
			if(dataChanged) {
				RefObject<String> afterConfirm = new RefObject<>();
				// The variable is set only when confirmCallBack re-invokes the operation. So the
				// prompt appears on the first attempt and is skipped on the confirmed one, even if
				// the form still reports changes.
				if(!source.getOption().tryGetVariableValue(CONFIRMBACK_CAL, afterConfirm)) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_CAL, this);
					String confirmTip = ResManager.loadKDString("方案有变动，需要保存后执行，是否保存并执行？是，则原方案保存后执行，否则回到方案界面不执行。", "CalculateSettlePlugin_2", "macc-cad-formplugin", new Object[0]);
					getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,ConfirmTypes.Default, confirmCallBacks);
					// Cancelling stops this first attempt. The work continues only from
					// confirmCallBack when the user answers Yes.
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// A No answer does nothing, leaving the user on the scheme form with nothing saved or
		// calculated.
		if (e.getResult() == MessageBoxResult.Yes && CONFIRMBACK_CAL.equals(e.getCallBackId())) {
			//点击保存并计算，进行界面参数校验
			DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
			StringBuilder failMessage = new StringBuilder();
			for (DynamicObject dynamicObject : entryentity) {
				DynamicObjectCollection subentryentity = (DynamicObjectCollection)dynamicObject.get("subentryentity");
				for(int i=0;i < subentryentity.size(); i++) {
					DynamicObject subDyn = (DynamicObject)subentryentity.get(i);
					// The step number shown in messages is the first character of the step name.
					// For a step named "2..." and row index 0, the message reads step 2, row 1.
					String stepname = dynamicObject.getString("stepname").substring(0, 1);
					boolean paramismust = subDyn.getBoolean("settleitem.paramismust");
					boolean execute = subDyn.getBoolean("execute");
					//必须设置参数选项，方案设置，不能为空
					if(paramismust && execute) {
						String defaultparam = subDyn.getString("defaultparam_tag");
						if(CadEmptyUtils.isEmpty(defaultparam)) {
							//方案设置不能为空
							failMessage.append(String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，方案设置不能为空。%n", "CalculateSettlePlugin_12", "macc-cad-formplugin", new Object[0]), stepname, i + 1));
						}
					}
					//后一行的并行 = 是，前一行的并行 不能为否
					if(subentryentity.size() > (i + 1)) {
						DynamicObject dynNext = (DynamicObject)subentryentity.get(i + 1);
						boolean parallel = subDyn.getBoolean("settleitem.parallel");
						boolean parallelNext = dynNext.getBoolean("parallel");
						
						if(!parallel && parallelNext) {
							//失败
							failMessage.append(String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，不允许和上一步同时执行。%n", "CalculateSettlePlugin_13", "macc-cad-formplugin", new Object[0]), stepname, i + 2));
						}
					}
					
				}
			}
			// All rows are checked before anything is reported, so one message lists every failure
			// and nothing is saved.
			if(!CadEmptyUtils.isEmpty(failMessage.toString())) {
				getView().showMessage(failMessage.toString());
				return;
			}
			
			String schemename = getModel().getDataEntity().getString("schemename_set");
			if(CadEmptyUtils.isEmpty(schemename)) {
				getView().showErrorNotification(ResManager.loadKDString("请填写“方案名称”。", "CalculateSettlePlugin_14", "macc-cad-formplugin", new Object[0]));
				return;
			}
			
			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			// Saving comes before the operation is re-invoked; afterDoOperation then reads the
			// current scheme id from a new holder.
			holder.saveScheme();
			//触发分配操作中的执行动作
			OperateOption operationOption = OperateOption.create();
			operationOption.setVariableValue("distributcal", "true");
			getView().invokeOperation(CONFIRMBACK_CAL, operationOption);
		}
	}

	/**
	 *  从参数设置中，构建计算方案参数对象
	 */
	private SettleScheme getSettleScheme() {
		SettleScheme scheme = new SettleScheme();
		List<SettleTask> tasks = new ArrayList<>(10);
		
		DynamicObjectCollection entryentity = (DynamicObjectCollection)getModel().getValue("entryentity");
		//方案设置不能为空提示
		StringBuilder failMessage = new StringBuilder();
		for (DynamicObject dynamicObject : entryentity) {
			DynamicObjectCollection subentryentity = (DynamicObjectCollection)dynamicObject.get("subentryentity");
			// One SettleTask is built for every task row, including rows not set to execute. The
			// execute flag is copied, so the resulting list keeps every row in order.
			for(int i=0;i < subentryentity.size(); i++) {
				DynamicObject subDyn = (DynamicObject)subentryentity.get(i);
				boolean paramismust = subDyn.getBoolean("settleitem.paramismust");
				boolean execute = subDyn.getBoolean("execute");
				if(paramismust && execute) {
					String defaultparam = subDyn.getString("defaultparam_tag");
					// Missing parameters are collected rather than returned at once, so a single
					// message names every incomplete row, the same check as in confirmCallBack.
					if(CadEmptyUtils.isEmpty(defaultparam)) {
						//方案设置不能为空
						String stepname = dynamicObject.getString("stepname").substring(0, 1);

						failMessage.append(String.format(ResManager.loadKDString("“核算步骤”第%1$s步，核算任务项第%2$s行，方案设置不能为空。%n", "CalculateSettlePlugin_12", "macc-cad-formplugin", new Object[0]), stepname, i + 1));

					}
				}

				SettleTask settleTask = new SettleTask();
				settleTask.setSettleitem(subDyn.getLong("settleitem.id"));
				settleTask.setParampage(subDyn.getString("settleitem.parampage"));
				settleTask.setAppnum(subDyn.getString("settleitem.appnum"));
				settleTask.setDefaultparam(subDyn.getString("defaultparam_tag"));
				settleTask.setExecute(execute);
				settleTask.setExemethod(subDyn.getString("exemethod"));
				// The function type is the full step name, while messages use only its first
				// character.
				settleTask.setFunctype(dynamicObject.getString("stepname"));
				settleTask.setMannulconfirm(subDyn.getBoolean("mannulconfirm"));
				settleTask.setParallel(subDyn.getBoolean("parallel"));
				settleTask.setCalcparam(subDyn.getString("calcparam"));
				tasks.add(settleTask);
			}
		}
		
		// Any missing parameter makes the whole result null after the message, and no task list is
		// passed on.
		if(!CadEmptyUtils.isEmpty(failMessage.toString())) {
			getView().showMessage(failMessage.toString());
			return null;
		}
		
		DynamicObjectCollection costaccounts = (DynamicObjectCollection)getModel().getValue("costaccount");
		List<Long> costaccountIds = new ArrayList<>(10);
		for (DynamicObject costAccount : costaccounts) {
			// Each row of the "costaccount" collection holds the cost account object at property
			// index 1. Its primary key is turned into a Long through its string form.
			DynamicObject costaccountDyn = (DynamicObject)costAccount.get(1);
			costaccountIds.add(Long.valueOf(String.valueOf(costaccountDyn.getPkValue())));
		}
		//权限过滤提示
		Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
		List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(getView().getEntityId(), this.getView().getFormShowParameter().getAppId());
		StringBuilder sb = new StringBuilder();
		// An account whose calculation organization is not among the user's current accounting
		// organizations is named in the tip. Accounts with no organization are skipped and do not
		// block the run. For two such accounts A and B, the tip lists "A,B".
		for (Map.Entry<Object, DynamicObject> entry : costaccountDynMap.entrySet()) {
			DynamicObject orgdyn = entry.getValue().getDynamicObject("calorg");
			if(orgdyn == null) {
				continue;
			}
			if(!acctOrgs.contains(orgdyn.getLong("id"))) {
				if(sb.length() > 0) {
					sb.append(",");
				}
				sb.append(entry.getValue().getString("name"));
			}
		}
		if(sb.length() > 0) {
			getView().showTipNotification(String.format(ResManager.loadKDString("无成本账簿【%s】对应的核算组织的权限，不能发起计算。", "CalculateSettlePlugin_11", "macc-cad-formplugin", new Object[0]), sb.toString()));
			// A single unauthorized account is enough to block the whole run.
			return null;
		}
		
		scheme.setCostaccountIds(costaccountIds);
		scheme.setTasks(tasks);
		return scheme;
	}

	private void jumpPage(Map<String, Object> retMsg) {
		if(retMsg == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Long> reportIds = (List<Long>)retMsg.get("reportIds");
		// More than one report opens a list in a new tab filtered to those ids. Exactly one report
		// opens that bill directly, and an empty or null list opens nothing.
		if(!CadEmptyUtils.isEmpty(reportIds) && reportIds.size() > 1) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("cad_settlereport");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setFormId("bos_list");
			
			//跳转前设置哪些参数
			parameter.getCustomParams().put("islinkin", "true");
			QFilter costAccountFilter = new QFilter("id", "in", reportIds);
			parameter.getListFilterParameter().setFilter(costAccountFilter);
			getView().showForm(parameter);
		}else if(!CadEmptyUtils.isEmpty(reportIds)) {
			BillShowParameter lsp = new BillShowParameter();
			lsp.setFormId("cad_settlereport");
			lsp.setPkId(reportIds.get(0));
			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(lsp);
		}
	}
	
}
