/*
 * Drives the edit form of a planned resource bill. It narrows the lookup (F7) lists of cost
 * center, manufacturing org, resource unit, start period and plan scheme by the header fields they
 * depend on. It fills defaults for new bills from the form's custom parameters and clears
 * dependent fields when a header value changes. It locks the header fields of bills that came from
 * a CONFIG source and opens upstream source bills on "searchup". After each data binding,
 * setManuOrg runs first, then initByListData (only for unsaved bills), then setBillEnable, and the
 * dirty flag is reset last.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * Each lookup filter reads the header values at the moment the lookup opens, so the filters follow
 * what the user has already chosen.
 */
public class PlanResourceBillEditPlugin extends AbstractBillPlugIn {

	/**
	 * F7 过滤：成本中心、生产组织、计量单位、计划开始期间、计划方案
	 * 
	 * 计量单位 只能选择 可转换成秒的
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// The cost center lookup depends on the accounting org and, when multi-factory is enabled,
		// on the manufacturing org.
		BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
		costCenterInput.addBeforeF7SelectListener(evt0 -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			ListShowParameter formShowParameter = (ListShowParameter) evt0.getFormShowParameter();
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// With no accounting org, the list is limited to id -1 and the method returns before
			// the status and enable filters are added.
			if (CadEmptyUtils.isEmpty(org)) {
				qFilters.add(new QFilter("id", "=", -1L));
				return;
			}

			Long orgId = org.getLong("id");
			// In multi-factory mode the lookup is cancelled until a manufacturing org is chosen.
			// The allowed centers are then those that OrgHelper maps to that manufacturing org for
			// the current app, and an empty mapping again falls back to id -1.
			boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
			if (enableMultiFactory) {
				Long manuOrgId = getModel().getDataEntity().getLong("manuorg.id");
				if (CadEmptyUtils.isEmpty(manuOrgId)) {
					getView().showTipNotification(
							ResManager.loadKDString("请先填充生产组织", "PlanResourceBillEditPlugin_4", "macc-cad-formplugin"));
					evt0.setCancel(true);
					return;
				}
				List<Long> manuOrgs = new ArrayList<Long>();
				manuOrgs.add(manuOrgId);
				Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs,
						this.getView().getFormShowParameter().getAppId());
				if (centerIds.isEmpty()) {
					qFilters.add(new QFilter("id", "=", -1));
				} else {
					qFilters.add(new QFilter("id", "in", centerIds));
				}
			} else {
				// Without multi-factory, centers are matched on their accountorg field alone.
				QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
				qFilters.add(orgQf);
			}
			// These filters are reached only when an org exists and the lookup was not cancelled,
			// so only audited (status C) and enabled centers are listed.
			qFilters.add(new QFilter("status", "=", "C"));
			qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
		});

		// 仅查生产组织
		BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
		// Without an accounting org the list is limited to id 0. Otherwise it is limited to the
		// manufacturing orgs the current user has permission for under that org, for this bill
		// entity and app.
		manuorg.addBeforeF7SelectListener(evt0 -> {
			ListShowParameter formShowParameter = (ListShowParameter) evt0.getFormShowParameter();
			DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
			QFilter orgfilter = new QFilter("id", "=", 0L);
			if (accountorg == null) {
				((List<QFilter>) formShowParameter.getListFilterParameter().getQFilters()).add(orgfilter);
				return;
			}

			List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId(),
					AppIdHelper.getCurAppNum(this.getView()));
			orgfilter = new QFilter("id", "in", manuorgList);
			((List<QFilter>) formShowParameter.getListFilterParameter().getQFilters()).add(orgfilter);
		});

		BasedataEdit resourceunit = (BasedataEdit) this.getControl("resourceunit");
		// The unit list is recomputed on every lookup from the conversion table. When no unit
		// qualifies, the filter "1=0" is used so the list shows nothing rather than every unit.
		resourceunit.addBeforeF7SelectListener(evt0 -> {
			ListShowParameter formShowParameter = (ListShowParameter) evt0.getFormShowParameter();
			Set<Long> transform2SecondUnitIds = getCanTransform2SecondsUnitIds();
			if (!CadEmptyUtils.isEmpty(transform2SecondUnitIds)) {
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", transform2SecondUnitIds));
			} else {
				// 没有可转换成秒的单位时不显示任何数据
				formShowParameter.getListFilterParameter().getQFilters().add(QFilter.of("1=0"));
			}
		});

		// 计划开始期间
		BasedataEdit period = (BasedataEdit) this.getControl("period");
		// The start period is cancelled until a plan scheme is chosen, and then offers only the
		// periods the helper returns for that scheme.
		period.addBeforeF7SelectListener(evt0 -> {
			Long schemeId = getModel().getDataEntity().getLong("planscheme.id");
			if (CadEmptyUtils.isEmpty(schemeId)) {
				// 请先选择计划方案。
				getView().showTipNotification(
						ResManager.loadKDString("请先选择计划方案。", "PlanResourceBillEditPlugin_5", "macc-cad-formplugin"));
				evt0.setCancel(true);
				return;
			}

			// 根据计划方案取可选的计划开始期间
			List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);

			ListShowParameter formShowParameter = (ListShowParameter) evt0.getFormShowParameter();
			List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(new QFilter("id", "in", periodIds));
		});

		// 计划方案
		BasedataEdit planScheme = (BasedataEdit) this.getControl("planscheme");
		// The plan scheme lookup is cancelled until a cost account is chosen, and then lists only
		// schemes of that cost account.
		planScheme.addBeforeF7SelectListener(evt0 -> {
			ListShowParameter formShowParameter = (ListShowParameter) evt0.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> qList = filterParameter.getQFilters();

			Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
			if (CadEmptyUtils.isEmpty(costaccount)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择成本账簿。", "PlanResourceBillEditPlugin_3", "macc-cad-formplugin"));
				evt0.setCancel(true);
				return;
			}
			qList.add(new QFilter("costaccount", "=", costaccount));
		});

	}

	/**
	 * Collects both sides of every unit-conversion row in which unit 9 is the source or the
	 * target. For example, a row with src 9 and des 12 adds 9 and 12. So unit 9 itself is in the
	 * set whenever any row exists, and the set is empty when none match.
	 */
	private Set<Long> getCanTransform2SecondsUnitIds() {
		QFilter desMuIdFilter = new QFilter("desmuid", "=", 9L);
		QFilter srcMuIdFilter = new QFilter("srcmuid", "=", 9L);
		desMuIdFilter.or(srcMuIdFilter);
		DynamicObjectCollection measureUnit = QueryServiceHelper.query("bd_measureunitconv",
				"denominator, numerator,srcmuid,desmuid", new QFilter[] { desMuIdFilter });

		Set<Long> transform2SecondUnitIds = new HashSet<>(10);
		measureUnit.forEach(e -> {
			transform2SecondUnitIds.add(e.getLong("srcmuid"));
			transform2SecondUnitIds.add(e.getLong("desmuid"));
		});
		return transform2SecondUnitIds;
	}

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);

	}

	@Override
	public void initialize() {

	}

	/**
	 * Fire on new一个BillView时被触发。 </br>
	 */
	@Override
	public void afterCreateNewData(EventObject arg0) {
		super.afterCreateNewData(arg0);
	}

	/**
	 * 绑定完成事件，设置生产组织、新单初始化、字段可编辑状态
	 */
	@Override
	public void afterBindData(EventObject arg0) {
		super.afterBindData(arg0);
		setManuOrg();
		// An id of 0 means the bill has not been saved yet, so only then are defaults applied.
		Long id = (Long) getModel().getValue("id");
		if (id == 0) {
			initByListData();
		}
		setBillEnable();
		// Resetting the flag here keeps the values set during binding from marking the bill as
		// edited.
		getModel().setDataChanged(false);
	}

	private void setBillEnable() {
		// The fields are locked only when srcbillid is non-zero and sourcetype is CONFIG. A bill
		// with either of these missing stays fully editable, and billno is locked or unlocked
		// together with the other fields.
		Long srcSys = getModel().getDataEntity().getLong("srcbillid");
		String sourceType = getModel().getDataEntity().getString("sourcetype");
		if (!CadEmptyUtils.isEmpty(srcSys) && CadEmptyUtils.equals(sourceType, "CONFIG")) { // 单据有值
			setEnable(false);
			getView().setEnable(false, "billno");
		} else {
			setEnable(true);
			getView().setEnable(true, "billno");
		}
	}

	private void setEnable(boolean flag) {
		// org stays disabled whatever the flag, so the accounting org can only come from defaults
		// or parameters.
		getView().setEnable(false, "org");
		getView().setEnable(flag, "costaccount");
		getView().setEnable(flag, "manuorg");
		getView().setEnable(flag, "period");
		getView().setEnable(flag, "costcenter");
		getView().setEnable(flag, "resource");
		getView().setEnable(flag, "resourceunit");
		getView().setEnable(flag, "qty");
		getView().setEnable(flag, "planscheme");
	}

	private void initByListData() {
		IDataModel model = this.getModel();
		// The source-link fields are reset before the copy check, so a copied bill keeps its
		// header values but loses its link to the source bill. Its sourcetype NEW then lets
		// setBillEnable unlock it.
		model.setValue("sourcetype", "NEW");
		model.setValue("srcbillnum", " ");
		model.setValue("collconfig", null);
		model.setValue("srcbillid", 0L);
		model.setValue("srcentryid", 0L);

		boolean isCopy = false;
		// When the "iscopy" parameter is true, the remaining defaults are skipped so the copied
		// values are not overwritten.
		if (getView().getFormShowParameter().getCustomParam("iscopy") != null) {
			isCopy = (boolean) getView().getFormShowParameter().getCustomParam("iscopy");
		}

		if (isCopy) {
			getModel().setDataChanged(true);
			return;
		}

		// 来源子系统(新增时，当前系统赋值)
		AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
		// 默认 秒
		getModel().setValue("resourceunit", 9L);
		FormShowParameter fsp = getView().getFormShowParameter();
		// The org id is kept as a string in both branches because it is parsed with Long.parseLong
		// below for the multi-factory check.
		String orgId = (String) fsp.getCustomParam("org");// 核算组织
		if (!CadEmptyUtils.isEmpty(orgId)) {
			model.setValue("org", orgId);
		} else {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			orgId = String.valueOf(org.getLong("id"));
		}
		String costAccountId = (String) fsp.getCustomParam("costaccount");
		if (!CadEmptyUtils.isEmpty(costAccountId)) {// 成本账簿
			model.setValue("costaccount", costAccountId);
		}

		model.setValue("appnum", this.getView().getFormShowParameter().getAppId());

		// 生产组织
		boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(Long.parseLong(orgId), "sca");
		String manuOrg = (String) fsp.getCustomParam("manuorg");
		if (!CadEmptyUtils.isEmpty(manuOrg) && enableMulFactory) {
			model.setValue("manuorg", manuOrg);
		} else {
			model.setValue("manuorg", null);
		}
		// Set after manuorg, whose change clears the cost center.
		String costCenterId = (String) fsp.getCustomParam("costcenter");
		if (!CadEmptyUtils.isEmpty(costCenterId)) {// 成本中心
			model.setValue("costcenter", costCenterId);
		}

		// The plan scheme is set after the cost account because changing the cost account clears
		// the plan scheme in propertyChanged. The period is set after both for the same reason,
		// since changing the plan scheme clears the period.
		String planSchemeId = (String) fsp.getCustomParam("planscheme");
		if (!CadEmptyUtils.isEmpty(planSchemeId)) {// 计划方案
			model.setValue("planscheme", planSchemeId);
		}

		// 单据日期 期间
		String periodId = (String) fsp.getCustomParam("period");
		if (!CadEmptyUtils.isEmpty(periodId)) {
			model.setValue("period", periodId);
			// Index 1 of the returned array is the period end time, which becomes the bill date.
			// If the helper returns null, the bill date is left unchanged.
			Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
			if (periodEndDateArr != null) {
				model.setValue("bizdate", periodEndDateArr[1]);
			}
		}
		getModel().setDataChanged(false);

	}

	/**
	 * 属性值改变事件，清空或带出相关字段。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// The cases form a clearing chain: a new cost account clears the plan scheme, which clears
		// the period, and a new manufacturing org clears the cost center. This keeps each value
		// within the lookup filter of the field it depends on.
		switch (name) {
		case "costaccount":
			getModel().setValue("planscheme", null);
			break;
		case "org":
			break;
		case "period":
			// When the period is cleared, periodDyn is null and the bill date keeps its last
			// value.
			DynamicObject periodDyn = getModel().getDataEntity().getDynamicObject("period");// 计划开始期间
			if (periodDyn != null) {
				Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
				if (periodEndDateArr != null) {
					getModel().setValue("bizdate", periodEndDateArr[1]);
				}
			}
			break;
		case "manuorg":
			getModel().setValue("costcenter", null);
			break;
		case "planscheme":
			getModel().setValue("period", null);
			break;
		}
	}

	/**
	 * 表头生产组织，在核算组织开启多工厂时才可输入
	 */
	public void setManuOrg() {
		// A manufacturing org is both required and visible only when the org has multi-factory
		// enabled for "sca"; otherwise it is hidden and not required.
		long orgId = (getModel().getDataEntity().getLong("org.id"));
		// 判断开启多工厂
		boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId, "sca");
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
		basedataEdit.setMustInput(enableMulFactory);
		this.getView().setVisible(enableMulFactory, "manuorg");
	}

	/**
	 * 根据组织ID获取启用标准成本的成本账簿
	 */
	private DynamicObjectCollection getCostaccount(Long orgId) {

		// Returns the id and name of cost accounts whose calorg is the given org and whose
		// standard cost is enabled, sorted by number.
		QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
		QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		String orderby = "enablestandardcost DESC, number ASC";
		DynamicObjectCollection costAccountOjcs = QueryServiceHelper.query("cal_bd_costaccount", "id, name",
				new QFilter[] { accountOrgQF, enableStdtQF }, orderby);

		return costAccountOjcs;
	}

	protected String getBillEntityId() {
		// The entity name of the bound model is used as the bill key for the permission and
		// org-list lookups.
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {

		// New is cancelled when the user has no accounting org available for this bill and app.
		case "bar_new":
			List<ComboItem> orgComboItemList = OrgHelper.getOrgComboItems(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
			if (CadEmptyUtils.isEmpty(orgComboItemList)) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("不能新增。核算组织为空", "PlanResourceBillEditPlugin_0", "macc-cad-formplugin")));

				evt.setCancel(true);
			}

			break;
		// Save is cancelled in multi-factory mode until a manufacturing org is filled, the same
		// rule the cost center lookup applies.
		case "bar_save":
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			Long orgId = org.getLong("id");
			boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
			if (enableMultiFactory) {
				Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
				if (CadEmptyUtils.isEmpty(manuorg)) {
					getView().showTipNotification(
							ResManager.loadKDString("请先填充生产组织", "PlanResourceBillEditPlugin_4", "macc-cad-formplugin"));
					evt.setCancel(true);
					return;
				}
			}
			break;

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormShowParameter fsp = getView().getFormShowParameter();
		// After "new" or "copy", the operation is recorded in the "operate" custom parameter and
		// the field locks are evaluated again for the new data.
		switch (args.getOperateKey()) {

		case "searchup":
			searchUpBill();
			break;
		case "new":
			fsp.setCustomParam("operate", "new");
			setBillEnable();
			break;

		case "copy":
			fsp.setCustomParam("operate", "copy");
			setBillEnable();
			break;
		}
	}

	/**
	 * 导入数据时设置来源类型和应用编码
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Imported rows are forced to sourcetype NEW and the current app number, so setBillEnable
		// treats them like manually entered bills.
		Map<String, Object> sourceData = e.getSourceData();
		sourceData.put("sourcetype", "NEW");
		sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
	}

	private void searchUpBill() {
		// A bill with no srcbillid has no upstream bill, so only a tip is shown.
		Long srcBillId = (Long) getModel().getValue("srcbillid");
		if (CadEmptyUtils.isEmpty(srcBillId)) {
			getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统引入，不能上查。",
					"PlanResourceBillEditPlugin_2", "macc-cad-formplugin"));
		} else {
			DynamicObject srcBillType = (DynamicObject) getModel().getValue("srcbilltype");
			String source = srcBillType == null ? null : srcBillType.getString("id");
			// Without a source bill type, the same id is looked up in four known entities, and
			// each entity that holds a row with that id is opened. With a type, its id is used
			// directly as the entity to show.
			if (CadEmptyUtils.isEmpty(source)) {
				QFilter[] srcBillIdQf = { new QFilter("id", "=", srcBillId) };
				showSearchBill("sfc_processreportbill", srcBillIdQf);
				showSearchBill("sfc_reportresource_adjust", srcBillIdQf);
				showSearchBill("pom_mftorderreport", srcBillIdQf);
				showSearchBill("om_processreport", srcBillIdQf);
			} else {
				SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(srcBillId));
			}
		}

	}

	/**
	 * 显示上查单据 Show search bill.
	 *
	 * @param entity   the entity
	 * @param srcBillIdQf the src bill id qf
	 */
	private void showSearchBill(String entity, QFilter[] srcBillIdQf) {
		// Nothing is opened when the entity has no row for the filter.
		DynamicObjectCollection srcBillIds = QueryServiceHelper.query(entity, "id", srcBillIdQf);
		if (!srcBillIds.isEmpty()) {
			SrcBillShowerUtils.showSearchUpBill(this.getView(), entity, DynamicObjectHelper.getFieldList(srcBillIds, "id"));
		}
	}

	/**
	 * 取当前用户可用核算组织下已审核且生效的成本中心
	 */
	private List<Long> getCostCenterByUser() {
		// When the user has no accounting orgs, the org filter is left out, so the query covers
		// all audited and enabled cost centers. The method returns null, not an empty list, when
		// no center is found.
		List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		List<Long> ids = new ArrayList<>(accountOrgs.size());
		for (ComboItem accountOrgItem : accountOrgs) {
			ids.add(Long.valueOf(accountOrgItem.getValue()));
		}
		List<QFilter> filters = new ArrayList<>();
		if (!accountOrgs.isEmpty()) {
			filters.add(new QFilter("accountorg", "in", ids));
		}
		filters.add(new QFilter("status", "=", "C"));// 审核状态
		filters.add(new QFilter("enable", "=", Boolean.TRUE));// 是否生效
		DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name",
				filters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(costCenter)) {
			return null;
		}

		List<Long> centerIds = new ArrayList<>();
		// Ids are de-duplicated while keeping load order, using a linear contains check on each
		// add.
		for (DynamicObject center : costCenter) {
			Long id = center.getLong("id");
			if (!centerIds.contains(id)) {
				centerIds.add(id);
			}
		}
		return centerIds;
	}

}
