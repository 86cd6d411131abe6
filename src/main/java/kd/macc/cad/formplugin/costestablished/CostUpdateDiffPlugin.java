/*
 * Drives the cost update difference bill. Org, book, cost center and cost object pickers are
 * narrowed so that each depends on the fields above it. Changing a header field resets the
 * dependent fields and the detail entries. On a new bill it takes the org and book that the list
 * passed in, then derives the currency from the book's calculation policy and the period from
 * system control. Save and submit are blocked while the first detail row has no cost object.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostUpdateDiffPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * This plugin is registered as the F7 listener on all four fields, so beforeF7Select has to
	 * branch on the property name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit costaccountbook = getControl("costaccountbook");
		costaccountbook.addBeforeF7SelectListener(this);
		BasedataEdit costcenter = getControl("costcenter");
		costcenter.addBeforeF7SelectListener(this);
		BasedataEdit costobject = getControl("costobject");
		costobject.addBeforeF7SelectListener(this);
	}
	
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		// The org case replaces the list filter, while the other cases append to the existing
		// QFilters.
		switch (name) {
		case "org":
			List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			QFilter qFilter = new QFilter("id", "in", orgIds);
			listFilterParameter.setFilter(qFilter);
			break;
		case "costaccountbook":
			if (validateOrgNotNull(beforeF7SelectEvent)) {
				List<QFilter> baseFilter = listFilterParameter.getQFilters();
				// The book list is limited by StartCostHelper to books for the selected org, using
				// "sca" as its alias argument.
				baseFilter.add(StartCostHelper.getEndInitCostAccountIdsFilter(
						Long.valueOf(((DynamicObject) this.getModel().getValue("org")).getLong("id")), "sca"));
			}
			break;
		case "costcenter":
			if (validateOrgNotNull(beforeF7SelectEvent)) {
				List<QFilter> baseFilter = listFilterParameter.getQFilters();
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				QFilter filter = new QFilter("accountorg", "=", org.getLong("id"));
				// Cost centers must belong to the selected accounting org and have orgduty 4.
				filter.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
				baseFilter.add(filter);
			}
			break;
		case "costobject":
			// A cost object needs the org, cost center and period; each missing one shows a tip
			// and cancels the picker.
			if (validateOrgNotNull(beforeF7SelectEvent)) {
				DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
				if (CadEmptyUtils.isEmpty(costcenter)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本中心。",
	                        "CostUpdateDiffPlugin_0", "macc-cad-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				DynamicObject period = (DynamicObject) this.getModel().getValue("period");
				if (CadEmptyUtils.isEmpty(period)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。",
	                        "CostUpdateDiffPlugin_1", "macc-cad-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				QFilter filter = new QFilter("org", "=", org.getLong("id"));
				filter.and(new QFilter("costcenter", "=", Long.valueOf(costcenter.getLong("id"))));
				// Only cost objects created on or before the period's end date are offered; for
				// example, a period ending on the 31st hides objects created after that day.
				filter.and(new QFilter("createtime", "<=", period.getDate("enddate")));
				List<QFilter> baseFilter = listFilterParameter.getQFilters();
				baseFilter.add(filter);
			}
			break;
		}
	}

	/**
	 * Returns false and cancels the picker when no org is selected, so callers can skip adding
	 * their filter.
	 */
	private boolean validateOrgNotNull(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "CostUpdateDiffPlugin_2", "macc-cad-formplugin", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return false;
		}
		return true;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The list stores the org as a JSON list string, so it is cast to String, while the book
		// id is passed through as it is.
		String orgId = (String)fsp.getCustomParam("org");
		Object costAccBookId = fsp.getCustomParam("costaccountbook");
		if (orgId != null) {
			// Takes the text between the first and last double quote; for example, ["1001"] gives
			// 1001, so only a single id survives.
			int begin = orgId.indexOf(String.valueOf('\"'));
			int end = orgId.lastIndexOf(String.valueOf('\"'));
			this.getModel().setValue("org", orgId.substring(begin + 1, end));
		}
		if (costAccBookId != null) {
			this.getModel().setValue("costaccountbook", costAccBookId);
		}
		//货币
		setCurrency();
		//核算期间
		setPeriod();
	}

	/**
	 * 设置货币
	 */
	private void setCurrency() {
		// The currency comes from book → calculation policy → currency on cal_bd_calpolicy; a
		// missing link at any step clears the currency instead.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccountbook");
		if (costaccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			this.getModel().setValue("currency", null);
			return;
		}

		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id"))});

		if (result == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency", currency);
		this.getView().updateView("currency");		

	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldName = e.getProperty().getName();
		// Only the first change in the change set is read, both for its new value and, for
		// costobject, for its row index.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (fieldName) {
		case "org":
			// Dependent fields are reset only when a new org is chosen; clearing the org to null
			// leaves them as they are.
			if (newValue != null) {
				this.getModel().setValue("costaccountbook", null);
				this.getModel().setValue("currency", null);
				this.getModel().setValue("period", null);
				this.getModel().setValue("costcenter", null);
				clearEntity();
			}
			break;
		case "costaccountbook":
			//将账簿核算政策上的币别带回差异表
			setCurrency();
			//将系统控制的当前核算期间带回
			setPeriod();
			clearEntity();
			break;
		case "costcenter":
			clearEntity();
			break;
		case "period":
			clearEntity();
			break;
		case "costobject":
			// costobject is an entry field, so the material and auxiliary property are copied onto
			// the same row.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject costobject = (DynamicObject) this.getModel().getValue("costobject", rowIndex);
			if (costobject != null) {
				// A cost object without material writes 0L into productcode rather than null.
				Object materialId = (costobject.getDynamicObject("material") == null) ? Long.valueOf(0L)
						: costobject.getDynamicObject("material").getPkValue();
				this.getModel().setValue("productcode", materialId, rowIndex);
				this.getModel().setValue("auxpty", costobject.get("auxpty"), rowIndex);
			}
			break;
		}

	}

	/**
	 * 清空差异明细并新增一行空分录
	 */

	private void clearEntity() {
		// Builds the index list 0..n-1, so every existing row is deleted in one call.
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		int[] entryRows = new int[entryRowCount];
		for (int i = 0; i < entryRowCount; i++) {
			entryRows[i] = i;
		}
		this.getModel().deleteEntryRows("entryentity", entryRows);
		// Leaves exactly one blank row, which is why beforeItemClick checks the first row's cost
		// object instead of only the row count.
		this.getModel().createNewEntryRow("entryentity");
	} 
	

	/**
	 * 设置核算期间
	 *
	 */
	private void setPeriod() {
		// The period is only looked up once both org and book are set; this lets
		// afterCreateNewData and the book change both call it safely.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccountbook");
		if (costAccount == null) {
			return;
		}

		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		// queryOne takes a single matching system control row; when none matches, the period keeps
		// its current value.
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount});
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			this.getModel().setValue("period", currentperiod);
			this.getView().updateView("period");			
		}
	}
	
	/**
	 * 点击保存或提交按钮前判断差异明细是否为空
	 *
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)) {
        	// manbuild is set to true before the check, so it is set even when the save is
        	// cancelled.
        	this.getModel().setValue("manbuild", true);
        	DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        	// Only the first row is checked; after clearEntity that row is blank, so a cleared
        	// grid counts as empty.
        	if (entryentity == null || entryentity.size() == 0 || entryentity.get(0).getDynamicObject("costobject") == null) {
        		this.getView().showTipNotification(ResManager.loadKDString("差异明细为空",
                        "CostUpdateDiffPlugin_3", "macc-cad-formplugin", new Object[0]));
        		evt.setCancel(true);
        	}
		}
	}

}
