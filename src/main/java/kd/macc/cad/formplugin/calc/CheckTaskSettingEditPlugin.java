/*
 * Fills a check-selection grid with the enabled check items configured for the calling calculation
 * type and app, then starts the chosen checks. afterCreateNewData loads the rows once when the
 * form is created, and the toolbar buttons tick all rows, untick all rows or start the check. The
 * start path, doCheck, reads the same "calType" and "calcParam" custom params and collects the
 * ticked item ids. It builds a request through buildCalcParam and branches on calType to open a
 * progress form, with some branches first creating report and task records. Each started check is
 * then logged through the shared log service.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.log.api.ILogService;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 合法性检查设置编辑页面插件
 */
public class CheckTaskSettingEditPlugin extends AbstractBillPlugIn {
	/**
	 * Obtained once per plugin instance and used by doCheck to log each check that is started.
	 */
	private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册工具栏按钮和高级工具栏按钮监听事件
		this.addItemClickListeners(new String[] { "toolbarap", "advcontoolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 获取合法性检查项数据
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		// 自动获取启用状态的合法性检查项并填充到界面
		String calType = (String) this.getView().getFormShowParameter().getCustomParam("calType");
		// The "calcParam" custom param must be present. It is read here as a standard-cost
		// parameter whatever the calc type, only to get its config and non-config flags.
		String paraJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) SerializationUtils.fromJsonString(paraJS,
				StandCostCalcParam.class);
		QFilter filter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());

		// Chooses which check-task categories to load. For calType "cad_stdcalcnew", only-config
		// gives caltype in {"cad_stdcalcnew_sale"}, only-non-config gives caltype =
		// "cad_stdcalcnew", and otherwise both values match.
		if (standCostCalcParam.isOnlyConfigCalc()) {
			filter.and(new QFilter("caltype", "in", new String[] { calType + "_sale" }));
		} else if (standCostCalcParam.isOnlyNoneConfigCalc()) {
			filter.and(new QFilter("caltype", "=", calType));
		} else {
			filter.and(new QFilter("caltype", "in", new String[] { calType, calType + "_sale" }));
		}

		// Loads only the entry fields, ordered by entry sequence so rows follow the configured
		// order; when two categories match, their tasks are appended one after another.
		DynamicObject[] taskArray = BusinessDataServiceHelper.load("cad_checktask",
				"entryentity.seq,entryentity.checkitem,entryentity.isenable,entryentity.level", new QFilter[] { filter },
				"entryentity.seq asc");

		for (DynamicObject task : taskArray) {
			DynamicObjectCollection taskEntryEntity = task.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(taskEntryEntity)) {
				continue;
			}

			for (DynamicObject taskEntry : taskEntryEntity) {
				// Disabled items are skipped, and each enabled item is added already ticked, with
				// its configured level.
				if (!taskEntry.getBoolean("isenable")) {
					continue;
				}

				DynamicObject row = entryEntity.addNew();
				row.set("checkitem", taskEntry.get("checkitem"));
				row.set("ischeck", Boolean.TRUE);
				row.set("level", taskEntry.getString("level"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only "btnstart" launches work; unknown keys do nothing.
		switch (itemKey) {
		case "selectall":
			setAllCheck(Boolean.TRUE);
			break;
		case "cancelselectall":
			setAllCheck(Boolean.FALSE);
			break;
		case "btnstart":
			doCheck();
			break;
		default:
			break;
		}
	}

	private void doCheck() {
		// 由启动时所携带的完整参数构造启动参数对象
		String calType = (String) this.getView().getFormShowParameter().getCustomParam("calType");
		String paraJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// An empty grid and a grid with nothing ticked both end with the same tip and no launch.
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前没有需要检查的合法性检查项。", "CheckTaskSettingEditPlugin_0",
							"macc-cad-formplugin", new Object[0]));
			return;
		}

		// A set, so an item that appears in both a plain and a "_sale" task is sent once.
		Set<Long> checkItemIds = new HashSet(16);
		entryEntity.forEach((entry) -> {
			if (entry.getBoolean("ischeck")) {
				checkItemIds.add(entry.getLong("checkitem.id"));
			}

		});
		if (CadEmptyUtils.isEmpty(checkItemIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前没有需要检查的合法性检查项。", "CheckTaskSettingEditPlugin_0",
							"macc-cad-formplugin", new Object[0]));
			return;
		}

		String opType = ResManager.loadKDString("合法性检查", "CheckTaskSettingEditPlugin_1",
				"macc-cad-formplugin", new Object[0]);
		String checkType = null;
		// buildCalcParam returns null for any calType that has no branch below. Stopping here
		// means exactly one branch runs and checkType is set before logging.
		Object params = this.buildCalcParam(paraJS, calType);
		if (params == null) {
			return;
		}

		FormShowParameter lsp = new FormShowParameter();
		Long checkRecordId;
		Long checkReport;
		if ("cad_stdcalcnew".equals(calType)) {
			// The ticked ids go on the typed parameter, which is passed to the progress form as an
			// object rather than as JSON.
			StandCostCalcParam standCostCalcParam = (StandCostCalcParam) params;
			standCostCalcParam.setCheckItemIdSet(checkItemIds);
			lsp.setFormId("cad_taskprogresss");
			lsp.setCustomParam("calcParam", standCostCalcParam);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
			checkType = ResManager.loadKDString("卷算合法性检查", "CheckTaskSettingEditPlugin_2",
					"macc-cad-formplugin", new Object[0]);
		} else if ("cad_costupdatenew".equals(calType)) {
			UpdateParam updateParam = (UpdateParam) params;
			updateParam.setCheckItemIds(checkItemIds);
			checkType = ResManager.loadKDString("更新合法性检查报告", "CheckTaskSettingEditPlugin_8",
					"macc-cad-formplugin", new Object[0]);
			// The task record is created first, keyed by the source cost type, so the progress
			// form gets a parameter that already carries the task id.
			Long taskId = TaskServiceHelper.createTask(updateParam.getSrcCostTypeId(), checkType);
			updateParam.setTaskId(taskId);
			lsp.setFormId("cad_costupdateprogress");
			lsp.setCustomParam("params", updateParam);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			lsp.setShowTitle(false);
			this.getView().showForm(lsp);
		} else if ("sca_finishcalwizards".equals(calType)) {
			// Finish, WIP and difference share one pattern: add the ticked ids to the JSON, create
			// a check report, create a task record for the check type, then pass the JSON as text
			// with the record and report ids. Finish passes report code "2" and WIP passes "1".
			JSONObject jsonObject = (JSONObject) params;
			jsonObject.accumulate("checkItemList", checkItemIds);
			checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObject, "2", new Date());
			checkType = ResManager.loadKDString("完工产品结算合法性检查", "CheckTaskSettingEditPlugin_3",
					"macc-cad-formplugin", new Object[0]);
			checkRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList(checkItemIds), calType,
					this.getView().getFormShowParameter().getAppId());
			lsp.setFormId("sca_taskrunning");
			lsp.setCustomParam("calcParam", jsonObject.toString());
			lsp.setCustomParam("taskConfigId", checkRecordId);
			lsp.setCustomParam("taskRecordId", checkRecordId);
			lsp.setCustomParam("checkReportId", checkReport);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
		} else if ("sca_wipcalwizards".equals(calType)) {
			JSONObject jsonObject = (JSONObject) params;
			jsonObject.accumulate("checkItemList", checkItemIds);
			checkReport = CalcCheckHelper.initFinWipCalcCheckReport(jsonObject, "1", new Date());
			checkType = ResManager.loadKDString("期末成本计算合法性检查", "CheckTaskSettingEditPlugin_4",
					"macc-cad-formplugin", new Object[0]);
			checkRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList(checkItemIds), calType,
					this.getView().getFormShowParameter().getAppId());
			lsp.setFormId("sca_taskrunning");
			lsp.setCustomParam("calcParam", jsonObject.toString());
			lsp.setCustomParam("taskConfigId", checkRecordId);
			lsp.setCustomParam("taskRecordId", checkRecordId);
			lsp.setCustomParam("checkReportId", checkReport);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
		} else if ("sca_differencecalcwizards".equals(calType)) {
			JSONObject jsonObject = (JSONObject) params;
			jsonObject.accumulate("checkItemList", checkItemIds);
			checkType = ResManager.loadKDString("差异分摊计算合法性检查", "CheckTaskSettingEditPlugin_5",
					"macc-cad-formplugin", new Object[0]);
			// Unlike finish and WIP, the difference report initializer takes the localized check
			// type text instead of a code.
			checkReport = CalcCheckHelper.initDiffCalcCheckReport(jsonObject, checkType, new Date());
			checkRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList(checkItemIds), calType,
					this.getView().getFormShowParameter().getAppId());
			lsp.setFormId("sca_difftaskrunning");
			lsp.setCustomParam("calcParam", jsonObject.toString());
			lsp.setCustomParam("taskConfigId", checkRecordId);
			lsp.setCustomParam("taskRecordId", checkRecordId);
			lsp.setCustomParam("checkReportId", checkReport);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
		} else if ("sca_factcostreduction".equals(calType)) {
			JSONObject jsonObject = (JSONObject) params;
			jsonObject.accumulate("checkItemList", checkItemIds);
			checkType = ResManager.loadKDString("实际成本还原计算合法性检查", "CheckTaskSettingEditPlugin_6",
					"macc-cad-formplugin", new Object[0]);
			checkReport = CalcCheckHelper.initReductCalcCheckReport(jsonObject, new Date());
			checkRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList(checkItemIds), calType,
					this.getView().getFormShowParameter().getAppId());
			lsp.setFormId("sca_costredtaskrunning");
			lsp.setCustomParam("calcParam", jsonObject.toString());
			lsp.setCustomParam("taskConfigId", checkRecordId);
			lsp.setCustomParam("taskRecordId", checkRecordId);
			lsp.setCustomParam("checkReportId", checkReport);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
		} else if ("aca_terminalcalwizards".equals(calType)) {
			JSONObject jsonObject = (JSONObject) params;
			jsonObject.accumulate("checkItemList", checkItemIds);
			checkType = ResManager.loadKDString("期末成本计算合法性检查", "CheckTaskSettingEditPlugin_4",
					"macc-cad-formplugin", new Object[0]);
			checkRecordId = CalcCheckHelper.initTaskRecord(checkType, new ArrayList(checkItemIds), calType,
					this.getView().getFormShowParameter().getAppId());
			lsp.setFormId("aca_taskrunning");
			lsp.setCustomParam("calcParam", jsonObject.toString());
			lsp.setCustomParam("taskConfigId", checkRecordId);
			lsp.setCustomParam("taskRecordId", checkRecordId);
			lsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(lsp);
		}

		// Runs after whichever branch showed its form, recording the localized operation, the
		// check type and the current model.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_checktasksetting",
				this.getModel());
	}

	/**
	 * Turns the launch JSON into the request each branch expects. The two cad types get typed
	 * objects, the other listed types get the parsed JSON with extra keys, and any other type gets
	 * null.
	 */
	private Object buildCalcParam(String cparaJS, String calType) {
		JSONObject jsonObject = JSONObject.fromObject(cparaJS);
		StandCostCalcParam standCostCalcParam;
		switch (calType) {
		case "cad_stdcalcnew":
			standCostCalcParam = (StandCostCalcParam) SerializationUtils.fromJsonString(cparaJS,
					StandCostCalcParam.class);
			// When "matids" is present, it is reread from the raw JSON as a list of longs and
			// replaces the deserialized value.
			if (jsonObject.containsKey("matids")) {
				standCostCalcParam.setMatids(this.getMaterialGroupIds(jsonObject.getJSONArray("matids")));
			}

			return standCostCalcParam;
		case "cad_costupdatenew":
			UpdateParam updateParam = (UpdateParam) SerializationUtils.fromJsonString(cparaJS, UpdateParam.class);
			// Every update check launched from here uses operation mode "1".
			updateParam.setOpMode("1");
			return updateParam;
		case "sca_finishcalwizards":
			jsonObject.accumulate("checkConfigId", this.getPageCache().get("checkConfigId"));
			// checkMode 1 is added for every JSON-based type. Only finish and WIP also get
			// calType, and cost reduction and terminal get no checkConfigId.
			jsonObject.accumulate("checkMode", 1);
			jsonObject.accumulate("calType", calType);
			return jsonObject;
		case "sca_wipcalwizards":
			jsonObject.accumulate("checkConfigId", this.getPageCache().get("checkConfigId"));
			jsonObject.accumulate("checkMode", 1);
			jsonObject.accumulate("calType", calType);
			return jsonObject;
		case "sca_differencecalcwizards":
			jsonObject.accumulate("checkConfigId", this.getPageCache().get("checkConfigId"));
			jsonObject.accumulate("checkMode", 1);
			return jsonObject;
		case "sca_factcostreduction":
			jsonObject.accumulate("checkMode", 1);
			return jsonObject;
		case "aca_terminalcalwizards":
			jsonObject.accumulate("checkMode", 1);
			return jsonObject;
		default:
			return null;
		}
	}

	private List<Long> getMaterialGroupIds(JSONArray idArray) {
		List<Long> ids = new ArrayList(10);
		// Null or empty input gives an empty list rather than null.
		if (idArray == null || idArray.size() < 1) {
			return ids;
		}

		for (int index = 0; index < idArray.size(); ++index) {
			ids.add(idArray.getLong(index));
		}

		return ids;
	}

	private void setAllCheck(Boolean isSetAllCheck) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

		for (int i = 0; i < entryEntity.size(); ++i) {
			// Sets the flag on every grid row directly on the entry objects. The grid is then
			// refreshed so the new ticks show.
			DynamicObject object = (DynamicObject) entryEntity.get(i);
			object.set("ischeck", isSetAllCheck);
		}

		this.getView().updateView("entryentity");
	}
}
