/*
 * Shows the outcome of a standard cost roll-up and opens follow-up reports from it. beforeBindData
 * copies the counts passed in custom params into labels and stores the task, check task and cost
 * type ids in model fields. The click handlers later read those fields to open the roll-up record,
 * the check record, or one of four standard cost reports. The report path also queries every
 * result row of the task again, to pass material, configured code and track number ids to the
 * report.
 */
package kd.macc.cad.formplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class StandCostCalResultPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册按钮点击监听事件
		this.addClickListeners(new String[] { "btncaclresutl", "btncheckresutl", "btnstdcostrpt", "btnfinalstdrpt",
				"btnfinalstdanalysisrpt", "btnstdcostlevelrpt" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btncaclresutl":
			openCalcResultList();
			break;
		case "btncheckresutl":
			openCheckResultList();
			break;
		// The four report buttons differ only in the report form id they pass on.
		case "btnstdcostrpt":
			openStdCostReport("cad_stdrpt");
			break;
		case "btnfinalstdrpt":
			openStdCostReport("cad_finalstdrpt");
			break;
		case "btnstdcostlevelrpt":
			openStdCostReport("cad_stdcostlevelrptnew");
			break;
		case "btnfinalstdanalysisrpt":
			openStdCostReport("cad_finalstdanalysisrpt");
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> paramValues = param.getCustomParams();
		// Each of these custom params must be present, since each is converted with toString.
		String successCount = paramValues.get("successCount").toString();
		String failCheckCount = paramValues.get("failCheckCount").toString();
		String failMatCount = paramValues.get("failMatCount").toString();
		String remaindCheckCount = paramValues.get("remaindCheckCount").toString();
		Label labsuccesscount = (Label) this.getView().getControl("labsuccesscount");
		labsuccesscount.setText(successCount);
		Label labfailcheckcount = (Label) this.getView().getControl("labfailcheckcount");
		labfailcheckcount.setText(failCheckCount);
		Label labremcheckcount = (Label) this.getView().getControl("labremcheckcount");
		labremcheckcount.setText(remaindCheckCount);
		Label labfailmatcount = (Label) this.getView().getControl("labfailmatcount");
		labfailmatcount.setText(failMatCount);
		String taskId = paramValues.get("taskId").toString();
		String checkTaskId = paramValues.get("checkTaskId").toString();
		String costTypeId = paramValues.get("costTypeId").toString();
		// Storing the ids in model fields lets the click handlers read them back as loaded objects
		// with an id.
		getModel().setValue("costtype", costTypeId);
		getModel().setValue("checktask", checkTaskId);
		getModel().setValue("task", taskId);
	}

	private void openCalcResultList() {
		// Both result views open the same record form; only the primary key (task or check task)
		// and the caption differ.
		Long taskId = ((DynamicObject) getModel().getValue("task")).getLong("id");
		// 构造卷算结果报告参数
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_calctaskrecord");
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.MainNewTabPage);
		billShowParameter.setOpenStyle(style);
		billShowParameter.setPkId(taskId);
		billShowParameter.setCaption(
				ResManager.loadKDString("卷算报告", "StandCostCalResultPlugin_1", "macc-cad-formplugin", new Object[0]));
		// 打开卷算结果报告
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 卷算合法性检查报告
	 */
	private void openCheckResultList() {
		Long checkTaskId = ((DynamicObject) getModel().getValue("checktask")).getLong("id");
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("cad_calctaskrecord");
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.MainNewTabPage);
		billShowParameter.setOpenStyle(style);
		billShowParameter.setPkId(checkTaskId);
		billShowParameter.setCaption(ResManager.loadKDString("卷算合法性检查报告", "StandCostCalResultPlugin_0",
				"macc-cad-formplugin", new Object[0]));
		// 打开卷算合法性检查报告
		this.getView().showForm(billShowParameter);
	}

	private void openStdCostReport(String rptName) {
		// 构造标准成本报告参数
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId(rptName);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		// 成本类型
		DynamicObject costtype = (DynamicObject) getModel().getValue("costtype");

		// The final analysis report takes its cost type under a different filter key and is told
		// it was opened from the calculation.
		if ("cad_finalstdanalysisrpt".equals(rptName)) {
			filterInfo.addFilterItem("costtype_a", costtype, "=");
			showParameter.setCustomParam("fromType", "calc");
		} else {
			filterInfo.addFilterItem("costtype", costtype, "=");
		}

		// 默认当前时间
		filterInfo.addFilterItem("querydate", new Date(), "=");
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// "taskId" must be a string custom param holding a number; it filters all three result
		// queries by task.
		String taskId = (String) fsp.getCustomParam("taskId");
		QFilter filter = new QFilter("task", "=", Long.parseLong(taskId));
		Set<Long> matIds = new HashSet(16);
		Set<Long> configuredCodeIds = new HashSet(16);
		Set<Long> trackNumberIds = new HashSet(16);
		// All three result sources are queried with the same columns. Track results have no record
		// link, so they supply an empty calcrecord.
		DynamicObjectCollection calResults = QueryServiceHelper.query("cad_calcsimulationresult",
				"id,material,configuredcode,tracknumber,calcrecord.name calcrecord", new QFilter[] { filter });
		DynamicObjectCollection trackCalResults = QueryServiceHelper.query("cad_trackstdcalcresult",
				"id,material,configuredcode,tracknumber,'' as calcrecord", new QFilter[] { filter });
		DynamicObjectCollection purMatCalResults = QueryServiceHelper.query("cad_calcpurprices",
				"id,material,configuredcode,tracknumber,calcrecord.name calcrecord", new QFilter[] { filter });
		// Appending keeps simulation rows first, then track rows, then purchase price rows.
		calResults.addAll(trackCalResults);
		calResults.addAll(purMatCalResults);
		String calcRecord = "";
		// The record name comes from the first merged row. If that is empty, for example when
		// there are no simulation rows and the first row is a track result with '', it falls back
		// to the first purchase price row.
		if (!CadEmptyUtils.isEmpty(calResults)) {
			calcRecord = ((DynamicObject) calResults.get(0)).getString("calcrecord");
		}
		if (CadEmptyUtils.isEmpty(calcRecord) && !CadEmptyUtils.isEmpty(purMatCalResults)) {
			calcRecord = ((DynamicObject) purMatCalResults.get(0)).getString("calcrecord");
		}
		// Sets drop repeats, so three result rows for one material give one material id.
		calResults.forEach((p) -> {
			matIds.add(p.getLong("material"));
			configuredCodeIds.add(p.getLong("configuredcode"));
			trackNumberIds.add(p.getLong("tracknumber"));
		});

		showParameter.setCustomParam("matIds", SerializationUtils.toJsonString(matIds));
		showParameter.setCustomParam("configuredCodeIds", SerializationUtils.toJsonString(configuredCodeIds));
		showParameter.setCustomParam("trackNumberIds", SerializationUtils.toJsonString(trackNumberIds));
		showParameter.setCustomParam("calcrecord", calcRecord);
		// The level report gets its filters as a serialized map in the "param" custom param,
		// holding the id lists and a fixed group standard id. Every other report gets the filter
		// built above as its query param.
		if ("cad_stdcostlevelrptnew".equals(rptName)) {
			Map<String, Object> map = new HashMap(16);
			map.put("costtype", costtype.getPkValue());
			map.put("querydate", TimeServiceHelper.now());
			map.put("mulmaterial", new ArrayList(matIds));
			map.put("mulconfiguredcode", new ArrayList(configuredCodeIds));
			map.put("multracknumber", new ArrayList(trackNumberIds));
			map.put("materialgrpstd", 730148448254487552L);
			showParameter.setCustomParam("param", SerializationUtils.toJsonString(map));
		} else {
			showParameter.setQueryParam(queryParam);
		}

		showParameter.setHasRight(true);
		// 打开标准成本报告
		this.getView().showForm(showParameter);
	}
}
