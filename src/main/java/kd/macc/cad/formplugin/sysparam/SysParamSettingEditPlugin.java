package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description: 系统参数设置-编辑 <br>
 */

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Platform log service, looked up once per plugin instance. save() passes it to
     * WriteLogUtils.writeLog for the confirmed-change log, and logIsUpdateByPeriod and
     * logIsAllUpdate pass it to addBatchLog.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);//日志

	/**
	 * Tab keys that match the literal "tab" values written into cad_sysparam records: the account
	 * tab, the accumulation tab (shared by time rows and business rows) and the setting tab. The
	 * methods below repeat the same strings as literals, so renaming a constant changes nothing by
	 * itself.
	 */
	private static final String TAB_COSTACCOUNTPAGE = "costaccounttabpage";
	private static final String TAB_COSTACCUMULTABPAGE = "costaccumultabpage";
	private static final String TAB_SETTINGTABPAGE = "settingtabpage";
	/**
	 * Page cache keys for the record keys loaded when the form was filled: "org@costaccount" pairs
	 * for account rows, and accounting-org ids for business rows and for time rows. The save
	 * methods read the same literal keys to work out which stored records the user removed.
	 */
	private static final String PAGECACHE_PREACCOUNTPARAMS = "PreAccountParams";
	private static final String PAGECACHE_PREACCUMULPARAMS = "PreAccumulParams";
	private static final String PAGECACHE_PRETIMEACCUMULPARAMS = "PreTimeAccumulParams";

	/**
	 * 计划产量归集范围
	 */
	private static final SysParamEnum[] JHSC_BILLANGE = {SysParamEnum.BILLRANGE_JHSC_SCGD, SysParamEnum.BILLRANGE_JHSC_WWGD, SysParamEnum.BILLRANGE_JHSC_WGRK};
	/**
	 * 完工入库完工成本计算范围
	 */
	private static final SysParamEnum[] WGRK_BILLANGE = {SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE, SysParamEnum.BILLRANGE_WGRK_WWGRK, SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE};
	/**
	 * Full option sets for the four range combos (plan output, completion bills, resource use,
	 * material use). resetComBoEditVal shows every option of its first array and hides those also
	 * found in its second, so passing the same array twice hides every option, which is how rows
	 * without a cost object rule get an empty dropdown.
	 */
	private static final SysParamEnum[] ZYHY_BILLANGE = new SysParamEnum[] {
			SysParamEnum.BILLRANGE_ZYHY_PROCESSREPORT, SysParamEnum.BILLRANGE_ZYHY_PROCESSADJUST,
			SysParamEnum.BILLRANGE_ZYHY_MFTORDERREPORT, SysParamEnum.BILLRANGE_ZYHY_WGXHB };
	/**
	 * 材料耗用归集范围
	 */
	private static final SysParamEnum[] CLHY_BILLANGE = {SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE, SysParamEnum.BILLRANGE_CLHY_WLL, SysParamEnum.BILLRANGE_CLHY_CBTZ};

	/**
	 * Class logger for save failures, rule-upgrade errors and setting records whose encoded value
	 * does not split into the expected parts.
	 */
	private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

	/**
	 * Counter shared by every instance of this class, not kept per form. Once it is 1, later forms
	 * skip the three one-time data upgrades in initialize until the class is loaded again.
	 */
	private static int count = 0;

	@Override
	public void initialize() {
		super.initialize();
		// 仅首次初始化时更新规则、时间范围和业务范围数据
		synchronized (SysParamSettingEditPlugin.class) {
			if (count == 0) {
				this.updateDataForRule();
				this.updateDataForTimeScope();
				this.updateDataForBizScope();
				count++;
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// entryRowClick depends on these row click listeners for paramlist and accountparamlist.
		EntryGrid paramlist = this.getView().getControl("paramlist");
		paramlist.addRowClickListener(this);
		((EntryGrid) this.getView().getControl("accountparamlist")).addRowClickListener(this);
		// Toolbar item clicks go to beforeItemClick, which intercepts bar_close to warn about
		// unsaved changes.
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("billrange");
		this.addClickListeners("paramlist");
		this.addClickListeners("settingparmlist");
		// Installs the F7 picker filters from addListener. Each filter reads the current entry row
		// when its picker opens, so no row needs to be known here.
		this.addListener();
	}

	/**
	 * For every row of paramlist, disables each range field whose collection type is not the
	 * automatic one: the plan, completion and resource ranges need the object-rule type, and the
	 * material range needs the inner-system import type. It only disables fields; propertyChanged
	 * and fillBizParams do the enabling. The focusTimes cache holds the last row passed in, so a
	 * second call for the same row returns at once. For example, clicking row 2 and then row 2
	 * again scans the rows once.
	 */
	public void refresh(int currentRow) {
		if (this.getPageCache().get("focusTimes") == null
				|| Integer.parseInt(this.getPageCache().get("focusTimes")) != currentRow) {
			// 按各行的归集方式锁定对应的范围字段
			int rowCount = this.getModel().getEntryRowCount("paramlist");
			for (int row = 0; row < rowCount; row++) {
				String planCollectType = (String) this.getModel().getValue("plancollecttype", row);
				String completeType = (String) this.getModel().getValue("completetype", row);
				String resourceuseType = (String) this.getModel().getValue("resourceusetype", row);
				String matcollectWay = (String) this.getModel().getValue("matcollectway", row);
				if (!planCollectType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
					this.getView().setEnable(false, row, new String[] { "plancollectrange" });
				}
				if (!completeType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
					this.getView().setEnable(false, row, new String[] { "billrange" });
				}
				if (!resourceuseType.equals(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue())) {
					this.getView().setEnable(false, row, new String[] { "resourcerange" });
				}
				if (!matcollectWay.equals(SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue())) {
					this.getView().setEnable(false, row, new String[] { "matcollectrange" });
				}
				setEnableForCollectWay(row);
			}
			this.getView().updateView("paramlist");
			// resetComBoEditValByCostCalMethod compares against this same key. Storing the row
			// here stops later clicks in the row from overwriting its range values with defaults.
			this.getPageCache().put("focusTimes", String.valueOf(currentRow));
		}
	}

	/**
	 * 分录行点击：按焦点字段重置下拉选项
	 * 
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Handles clicks on both grids registered in registerListener. The paramlist part rebuilds
		// the range combos; the rest applies only when the focused cell is restorecalcrange in
		// accountparamlist.
		int currentRow = evt.getRow();
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String fieldKey = entryGrid.getEntryState().getFocusField();
		if ("paramlist".equals(entryGrid.getKey())) {
			String planCollectType = (String) this.getModel().getValue("plancollecttype", currentRow);
			String completeType = (String) this.getModel().getValue("completetype", currentRow);
			String resourceuseType = (String) this.getModel().getValue("resourceusetype", currentRow);
			String matcollectWay = (String) this.getModel().getValue("matcollectway", currentRow);
			// The range checks use String.contains on the field name, so a focus key equal to the
			// range field, or any substring of it, matches. A focus on a range counts only when
			// the row's collection type enables that range. A focus on resourceusetype always
			// passes, so its option list is rebuilt on each click.
			if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType) && "plancollectrange".contains(fieldKey)
					|| SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType) && "billrange".contains(fieldKey)
					|| SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay) && "matcollectrange".contains(fieldKey)
					|| SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType) && "resourcerange".contains(fieldKey)
					|| "resourceusetype".equals(fieldKey)) {
				resetComBoEditVal(currentRow, fieldKey);
			}
		}
		// Every click whose focus is not the restore calculation range stops here, including all
		// clicks on paramlist.
		if (!"restorecalcrange".equals(fieldKey)) {
			return;
		}
		String restoreCalcRange = (String) this.getModel().getValue("restoredimension", currentRow);
		// Under the org restore dimension, the work-in-process and transfer options are hidden and
		// only purchase-in stays visible. Under any other dimension only work-in-process is
		// hidden. All three options remain in the list, so stored values stay valid options.
		if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(restoreCalcRange)) {
			this.resetComBoEditVal("restorecalcrange",
					new SysParamEnum[] { SysParamEnum.RESTORECALCRANGE_WIPCOM,
							SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL, SysParamEnum.RESTORECALCRANGE_PURINBILL },
					new SysParamEnum[] { SysParamEnum.RESTORECALCRANGE_WIPCOM,
							SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL });
		} else {
			this.resetComBoEditVal("restorecalcrange",
					new SysParamEnum[] { SysParamEnum.RESTORECALCRANGE_WIPCOM,
							SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL, SysParamEnum.RESTORECALCRANGE_PURINBILL },
					new SysParamEnum[] { SysParamEnum.RESTORECALCRANGE_WIPCOM });

		}
		// Re-enables or disables the purchase-in data range cell on every account row. The grid is
		// then redrawn only when the clicked row differs from the last row recorded for
		// accountparamlist.
		this.setRestoreGetDataRangeEnable();
		this.refresh("accountparamlist", currentRow);
	}

	/**
	 * Rebuilds the four range combos for one paramlist row from the cost calculation method of its
	 * accounting org. Without an accounting org nothing happens. If the org has no cost object
	 * rule at all, or no method is found for the org and cost center pair, an error is shown,
	 * every range option is hidden and the four range values are cleared.
	 */
	private void resetComBoEditVal(int currentRow, String field) {
		DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRow);
		DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", currentRow);
		if (accountOrg == null) {
			return;
		}
		if (!CostObjectHelper.isExistCostObjectRule(accountOrg.getLong("id"))) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("请维护核算组织“%s”的成本核算对象规则，然后设置单据范围。",
					"SysParamSettingEditPlugin_0", "macc-cad-formplugin", new Object[0]), accountOrg.getString("name")));
			// Passing the same array as both shown and hidden hides every option, so the user
			// cannot pick a range until a rule exists.
			this.resetComBoEditVal("plancollectrange", JHSC_BILLANGE, JHSC_BILLANGE);
			this.resetComBoEditVal("billrange", WGRK_BILLANGE, WGRK_BILLANGE);
			this.resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			this.resetComBoEditVal("matcollectrange", CLHY_BILLANGE, CLHY_BILLANGE);
			// The values are cleared after the options are hidden, so the stored ranges do not
			// refer to options the row can no longer offer.
			this.getModel().setValue("plancollectrange", null, currentRow);
			this.getModel().setValue("billrange", null, currentRow);
			this.getModel().setValue("resourcerange", null, currentRow);
			this.getModel().setValue("matcollectrange", null, currentRow);
			this.refresh(currentRow);
			return;
		}
		// A missing cost center is passed as 0. An empty result is reported in two ways: without a
		// cost center the message asks for one, and with one it names both the org and the center.
		String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg.getLong("id"), costcenter == null ? 0 : costcenter.getLong("id"));
		if (CadEmptyUtils.isEmpty(costCalMethod)) {
			if (costcenter == null) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"该核算组织“%s”下成本核算对象规则按成本中心设置，请在业务范围下填写成本中心。",
						"SysParamSettingEditPlugin_1", "macc-cad-formplugin", new Object[0]),
						accountOrg == null ? "" : accountOrg.getString("name")));
			} else {
				this.getView()
						.showErrorNotification(String.format(
								ResManager.loadKDString(
										"该核算组织“%1$s”和成本中心“%2$s”未维护成本核算对象规则，请维护后再设置单据范围。",
										"SysParamSettingEditPlugin_35", "macc-cad-formplugin", new Object[0]),
										accountOrg == null ? "" : accountOrg.getString("name"),
										costcenter.getString("name")));
			}
			this.resetComBoEditVal("plancollectrange", JHSC_BILLANGE, JHSC_BILLANGE);
			this.resetComBoEditVal("billrange", WGRK_BILLANGE, WGRK_BILLANGE);
			this.resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			this.resetComBoEditVal("matcollectrange", CLHY_BILLANGE, CLHY_BILLANGE);
			this.getModel().setValue("plancollectrange", null, currentRow);
			this.getModel().setValue("billrange", null, currentRow);
			this.getModel().setValue("resourcerange", null, currentRow);
			this.getModel().setValue("matcollectrange", null, currentRow);
			// There is no return here. With an empty method, the call below matches none of its
			// method branches and only re-locks the aca collect-way fields. The second refresh
			// does nothing because focusTimes already holds this row.
			this.refresh(currentRow);
		}
		this.resetComBoEditValByCostCalMethod(costCalMethod, currentRow, field, false);
		this.refresh(currentRow);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// In the SCA app, the automatic choices are hidden from the three collection type combos
		// before the data binds, leaving template import, API and manual entry. Other apps are
		// left unchanged here.
		if (AppIdHelper.isSCA(this.getView())) {
			this.resetComBoEditVal("completetype",
					new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
							SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
					new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API,
							SysParamEnum.COMPTYPE_MANUAL });

			this.resetComBoEditVal("matcollectway",
					new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT, SysParamEnum.COMPTYPE_TPLIMPORT,
							SysParamEnum.COMPTYPE_APIINTERFACE, SysParamEnum.COMPTYPE_MANUALENTER },
					new SysParamEnum[] { SysParamEnum.COMPTYPE_TPLIMPORT, SysParamEnum.COMPTYPE_APIINTERFACE,
							SysParamEnum.COMPTYPE_MANUALENTER });

			this.resetComBoEditVal("resourceusetype",
					new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL,
							SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
					new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API,
							SysParamEnum.COMPTYPE_MANUAL });

		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Loads all four entries from stored parameters first. The app-specific combo items and
		// visibility below are then applied on top of the loaded rows.
		this.fillForm();
		EntryGrid entryGrid = (EntryGrid) this.getControl("paramlist");
		entryGrid.setColumnProperty("accountorg", "isFixed", true);

		String appNum = AppIdHelper.getCurAppNum(this.getView());

		// In aca, completetype and matcollectway get fixed four-item lists and the setting org
		// becomes mandatory. sca and eca each get a one-item effect control list. The aca and sca
		// branches skip any control that the view does not return.
		if ("aca".equalsIgnoreCase(appNum)) {
			ComboEdit completeTypeEdit = (ComboEdit) this.getView().getControl("completetype");
			if (completeTypeEdit != null) {
				completeTypeEdit.setComboItems(this.getCompleteComboItems());
			}

			ComboEdit mfgFeeTypeEdit = (ComboEdit) this.getView().getControl("matcollectway");
			if (mfgFeeTypeEdit != null) {
				mfgFeeTypeEdit.setComboItems(this.getMfgFeeComboItems());
			}

			BasedataEdit settingorg = (BasedataEdit) this.getView().getControl("settingorg");
			if (settingorg != null) {
				settingorg.setMustInput(true);
			}
		} else if ("sca".equalsIgnoreCase(appNum)) {
			ComboEdit effectControlEdit = (ComboEdit) this.getView().getControl("effectcontrol");
			if (effectControlEdit != null) {
				effectControlEdit.setComboItems(this.getEffectControlComboItems());
			}
		} else if ("eca".equals(appNum)) {
			ComboEdit effectControlEdit = (ComboEdit) this.getView().getControl("effectcontrol");
			effectControlEdit.setComboItems(this.getEcaEffectControlItems());
		}

		// Field visibility per app: aca hides the restore and reduction settings, sca hides the
		// plan collection and calculation key fields, and eca hides the whole account tab and the
		// key fields and keeps the cost collection container expanded with no collapse. The hour
		// expense field is hidden in every app.
		if ("aca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(false, new String[] { "isupdatebyperiod", "isallupdate", "reductstrategy",
					"outsourceprice", "restorecalcrange", "restoregetdatarange", "startbomrouterule",
					"reductrestorekeycol"});
		}

		if ("sca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(false, new String[] { "plancollecttype", "plancollectrange", "calckeyfield",
					"reductcalckeycol", "matlevelcalckey"});
		}

		if ("eca".equalsIgnoreCase(AppIdHelper.getCurAppNum(this.getView()))) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] {"costaccounttabpage", "advconap2", "calckeyfield",
							"reductcalckeycol","matlevelcalckey","reductrestorekeycol"});
			this.getView().setVisible(false, new String[] { "startbomrouterule" });
			AdvContainer costCollectEntryGrid = (AdvContainer)this.getView().getControl("advconap1");
			costCollectEntryGrid.setCollapse(false);
			costCollectEntryGrid.setCollapseable(false);
		}

		this.getView().setVisible(false, new String[] { "hourexpense" });//隐藏小时费用字段

		// The advconap2 container is shown only when ImportServiceHelper reports an old user for
		// the business range. doCheck applies the same test before it asks for business ranges.
		if(!ImportServiceHelper.isOldUserForSysParamBizRange()){
			this.getView().setVisible(Boolean.FALSE, new String[] {"advconap2"});
		}
	}

	private void changeFileNameStatus() {
		DynamicObjectCollection timelist = (DynamicObjectCollection) this.getModel().getEntryEntity("timelist");
		if (CadEmptyUtils.isEmpty(timelist)) {
			return;
		}
	}

	/**
	 * Walks accountparamlist in order, so index equals the entry row. A row's purchase-in data
	 * range cell is editable only while its restore calculation range string contains the
	 * purchase-in value. The check is a substring test on the comma-joined string.
	 */
	private void setRestoreGetDataRangeEnable() {
		DynamicObjectCollection objList = this.getModel().getEntryEntity("accountparamlist");
		int index = 0;
		for (DynamicObject dynObj : objList) {
			String restoreCalcRange = dynObj.getString("restorecalcrange");
			boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
			BasedataEdit restoreGetDataRange = (BasedataEdit) this.getControl("restoregetdatarange");
			restoreGetDataRange.setEnable("", isContainsPurbill, index);
			index++;
		}
	}

	/**
	 * Redraws a grid only when the clicked row index differs from the one cached under
	 * "<control>_lastIndex", then records the new index. Clicking row 3 after row 1 redraws the
	 * grid; clicking row 3 again does not.
	 */
	private void refresh(String controlName, int curIndex) {
		String pageKey = controlName + "_lastIndex";
		String index = this.getPageCache().get(pageKey);
		if (!String.valueOf(curIndex).equals(index)) {
			this.getView().updateView(controlName);
		}
		this.getPageCache().put(pageKey, String.valueOf(curIndex));
	}

	/**
	 * Option list for matcollectway in the aca app. The first item has the object-rule caption but
	 * the value INNERSYSIMPORT, which is the value afterAddRow writes for new aca rows. The other
	 * values are the literals TPLIMPORT, APIINTERFACE and MANUALENTER.
	 */
	private List<ComboItem> getMfgFeeComboItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();

		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
		comboItemObj.setValue("INNERSYSIMPORT");

		ComboItem comboItemExcel = new ComboItem();
		comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入", "SysParamSettingEditPlugin_3",
				"macc-cad-formplugin", new Object[0])));
		comboItemExcel.setValue("TPLIMPORT");

		ComboItem comboItemApi = new ComboItem();
		comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
		comboItemApi.setValue("APIINTERFACE");

		ComboItem comboItemManual = new ComboItem();
		comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
		comboItemManual.setValue("MANUALENTER");

		comboItems.add(comboItemObj);
		comboItems.add(comboItemExcel);
		comboItems.add(comboItemApi);
		comboItems.add(comboItemManual);

		return comboItems;
	}

	/**
	 * sca and eca each offer exactly one effect control option, built from the enum's own value
	 * and caption.
	 */
	private ArrayList<ComboItem> getEffectControlComboItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();
		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_PROALLOCSTD.getName()));
		comboItemObj.setValue(SysParamEnum.SCA_PROALLOCSTD.getValue());
		comboItems.add(comboItemObj);
		return comboItems;
	}

	private ArrayList<ComboItem> getEcaEffectControlItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();
		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_DIYCOSTDRIVER.getName()));
		comboItemObj.setValue(SysParamEnum.SCA_DIYCOSTDRIVER.getValue());
		comboItems.add(comboItemObj);
		return comboItems;
	}

	/**
	 * Option list for completetype in the aca app: object rule, template import, API and manual.
	 * All values come from SysParamEnum; the template caption comes from a resource string instead
	 * of the enum.
	 */
	private ArrayList<ComboItem> getCompleteComboItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();

		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getName()));
		comboItemObj.setValue(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue());

		ComboItem comboItemExcel = new ComboItem();
		comboItemExcel.setCaption(new LocaleString(ResManager.loadKDString("模版引入", "SysParamSettingEditPlugin_3",
				"macc-cad-formplugin", new Object[0])));
		comboItemExcel.setValue(SysParamEnum.COMPTYPE_EXCEL.getValue());

		ComboItem comboItemApi = new ComboItem();
		comboItemApi.setCaption(new LocaleString(SysParamEnum.COMPTYPE_API.getName()));
		comboItemApi.setValue(SysParamEnum.COMPTYPE_API.getValue());

		ComboItem comboItemManual = new ComboItem();
		comboItemManual.setCaption(new LocaleString(SysParamEnum.COMPTYPE_MANUAL.getName()));
		comboItemManual.setValue(SysParamEnum.COMPTYPE_MANUAL.getValue());

		comboItems.add(comboItemObj);
		comboItems.add(comboItemExcel);
		comboItems.add(comboItemApi);
		comboItems.add(comboItemManual);

		return comboItems;
	}

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Reads only the first added row entity, so each call sets up one row.
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        String entityName = rowDataEntity.getDataEntity().getDataEntityType().getName();
        int rowIndex = rowDataEntity.getRowIndex();
        // Setting rows need no setup.
        if ("settingparmlist".equals(e.getEntryProp().getName())) {
            return;
        }
        // New time rows get their display text from the default import period scope and the row's
        // org, using org id 0 when no org is chosen.
        if ("timelist".equals(e.getEntryProp().getName())) {
            String periodStr = (String) getModel().getValue("importperiodscope", rowIndex);// 最小核算期间范围
            DynamicObject actOrg = (DynamicObject) getModel().getValue("actorg", rowIndex);// 核算组织
            getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
            getView().updateView("timeshow", rowIndex);
            return;
        }
        // Account rows are identified by the data entity type name, not the entry property name
        // used above. The current request org becomes the default org only if it has org function
        // "10". The purchase-in data range cell starts disabled; changeRestoreCalcRange enables it
        // once the range includes purchase-in.
        if ("accountparamlist".equals(entityName)) {
            //组织类型为“财务组织”
            long acctOrg = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(acctOrg, "10");
            if (isaccount)
                getModel().setValue("org", acctOrg, rowIndex);
            //“账簿交换原始数据的取的时间范围”置灰
            BasedataEdit restoreGetDataRange = (BasedataEdit) getControl("restoregetdatarange");
            restoreGetDataRange.setEnable("", false, rowIndex);
            return;
        }
        String appNum=AppIdHelper.getCurAppNum(getView());
        
        // Any remaining entry is paramlist. In aca, the material and completion collection types
        // are forced to the automatic values and locked, so the ranges checked below keep their
        // fields.
        if("aca".equalsIgnoreCase(appNum)){
        	getModel().setValue("matcollectway", "INNERSYSIMPORT", rowIndex);// 按期间倒扎加领料成本和工序流转成本，取自组织内其它系统
			getModel().setValue("completetype", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue(), rowIndex);// 完工计价类型
			getView().setEnable(false, rowIndex, "matcollectway");
			getView().setEnable(false, rowIndex, "completetype");
        }
        // Reads back the row's collection types, including any defaults, and clears and disables
        // each range whose type is not automatic. A fresh row therefore carries no range for a
        // manual type.
        String matCollectWay = (String) getModel().getValue("matcollectway", rowIndex);// 按期间倒扎加领料成本和工序流转成本
        String completeType = (String) getModel().getValue("completetype", rowIndex);// 完工计价类型
        String resourceUseType = (String) getModel().getValue("resourceusetype", rowIndex);// 资源使用报告产生方式
        String planCollectType = (String) getModel().getValue("plancollecttype", rowIndex);// 按期间倒扎加领料成本和工序流转成本
        //按期间倒扎加领料成本和工序流转成本，取自组织内其它系统
        if (!"INNERSYSIMPORT".equals(matCollectWay)) {
        	  getModel().setValue("matcollectrange", null, rowIndex);// 领料类，采集范围
            getView().setEnable(false, rowIndex, "matcollectrange");
          
        }
        //完工计价类型
        if (!"OBJECTRULE".equals(completeType)) {// 按单据行指定的计价类型(预设为按采集对象）
            getModel().setValue("billrange", null, rowIndex);
            getView().setEnable(false, rowIndex, "billrange");
        }

        //按单据行指定的计价类型（预设为按采集对象）
        if (!"OBJECTRULE".equals(resourceUseType)) {
            getModel().setValue("resourcerange", null, rowIndex);
            getView().setEnable(false, rowIndex, "resourcerange");
        }
        if (!"OBJECTRULE".equals(planCollectType)) {
            getModel().setValue("plancollectrange", null, rowIndex);
            getView().setEnable(false, rowIndex, "plancollectrange");
        }

    }




    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Closing with unsaved edits is cancelled and replaced by a confirmation whose callback
        // id, confirmClose, is handled in confirmCallBack. With no edits, or after a successful
        // save has reset the flag to false, the close goes through.
        if (evt.getItemKey().equals("bar_close")) {
            String isDataChange = this.getPageCache().get("isDataChange");
            if (StringUtils.equals("true", isDataChange)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmClose", this);
                String confirmTip = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "SysParamSettingEditPlugin_4", "macc-cad-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change marks the form as changed for the close check. save() sets the
        // flag back to false only after all three parameter groups are written.
        this.getPageCache().put("isDataChange", "true");
        // Only the first entry of the change set is used, so the row index and both values come
        // from that entry. The controls and row values below are read before the switch; periodStr
        // is read from the model after the change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        ComboEdit planCollectRange = (ComboEdit) getControl("plancollectrange");// 按期间倒扎加领料成本和工序流转成本
        ComboEdit billRange = (ComboEdit) getControl("billrange");// 按单据行指定的计价类型(预设为按采集对象）
        ComboEdit matCollectRange = (ComboEdit) getControl("matcollectrange");// 领料类，采集范围
        ComboEdit resourcerange = (ComboEdit) getControl("resourcerange");
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter", rowIndex);// 成本中心
        DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg", rowIndex);
        DynamicObject actOrg = (DynamicObject) getModel().getValue("actorg", rowIndex);// 核算组织
        String periodStr = (String) getModel().getValue("importperiodscope", rowIndex);// 最小核算期间范围
        switch (e.getProperty().getName()) {
            // Choosing a cost center copies its accounting org into the row, then looks up the
            // cost calculation method for that org and center. A non-empty method rebuilds the
            // range combos as a method change. reSetRangeValue then rewrites the defaults of every
            // automatic range even when the method is empty, in which case the non-SO/FL defaults
            // apply.
            case "costcenter": {
                if (newValue == null) {
                    return;
                }
                DynamicObject centerOrg = ((DynamicObject) newValue).getDynamicObject("accountorg");
                // 根据成本中心带出核算组织
                if (centerOrg == null) {
                    return;
                }
                getModel().setValue("accountorg", centerOrg.getPkValue(), rowIndex);
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(centerOrg.getPkValue().toString()), Long.parseLong(((DynamicObject) newValue).getPkValue().toString()));
                if (!CadEmptyUtils.isEmpty(costCalMethod)) {
                    resetComBoEditValByCostCalMethod(costCalMethod, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                reSetRangeValue(costCalMethod, rowIndex);
                break;
            }
            // Changing the org reuses the row's current cost center, or 0 when there is none, and
            // then follows the same path as the cost center case.
            case "accountorg": {
                // 切换组织
                if (newValue == null) {
                    return;
                }
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(((DynamicObject) newValue).getPkValue().toString()), costcenter == null ? 0L : costcenter.getLong("id"));
                if (!CadEmptyUtils.isEmpty(costCalMethod)) {
                    resetComBoEditValByCostCalMethod(costCalMethod, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                reSetRangeValue(costCalMethod, rowIndex);
                break;
            }
            // Switching the plan collection type away from object rule clears and locks its range.
            // Switching to object rule unlocks the range and picks a default: ",WGRK," when the
            // method is SO or FL, and ",SCGD," otherwise. Range values are stored as comma-wrapped
            // lists such as ",SCGD,".
            case "plancollecttype": {
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {// 按单据行指定的计价类型(预设为按采集对象）
                    getModel().setValue("plancollectrange", null, rowIndex);
                    planCollectRange.setEnable("", false, rowIndex);
                } else {
                    // 切换有值
                    planCollectRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("plancollectrange", ",WGRK,", rowIndex);
                    } else {
                        getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
                    }
                }
                break;
            }
            // Same pattern for completion: SO or FL defaults to the product completion bill, and
            // any other method to the work-in-process completion bill.
            case "completetype": {
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {// 按单据行指定的计价类型(预设为按采集对象）
                    getModel().setValue("billrange", null, rowIndex);
                    billRange.setEnable("", false, rowIndex);
                } else {
                    billRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex);
                    } else {
                        getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
                    }
                }
                break;
            }

            // Material collection uses the inner-system import type, not object rule, as its
            // automatic value. SO or FL defaults to ",GET_OUTSTORAGE,", and any other method to
            // ",PRO_GET,".
            case "matcollectway": {
                if (!SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(newValue.toString())) {// 按期间倒扎加领料成本和工序流转成本，取系统内其它系统
                    getModel().setValue("matcollectrange", null, rowIndex);
                    matCollectRange.setEnable("", false, rowIndex);
                } else {
                    // 切换有值
                    matCollectRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex);
                    } else {
                        getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
                    }
                }
                break;
            }
            // Leaving automatic resource use also unticks and locks warehousepoint, and returning
            // to it unlocks warehousepoint. Under SO or FL the resource range stays empty;
            // otherwise it defaults to ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,".
            case "resourceusetype": {
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    getModel().setValue("resourcerange", null, rowIndex);
                    resourcerange.setEnable("", false, rowIndex);
                    getModel().setValue("warehousepoint", false, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"warehousepoint"});//成品入库时获取标准资源单耗置灰
                } else {
                    // 切换有值
                    resourcerange.setEnable("", true, rowIndex);
                    getView().setEnable(true, rowIndex, new String[]{"warehousepoint"});//成品入库时获取标准资源单耗
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("resourcerange", null, rowIndex);
                    } else {
                        getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex);
                    }
                }
                break;
            }
            // A period scope needs the row's accounting org to compute timeshow. Without an org,
            // the choice is undone and a tip is shown. Otherwise timeshow is recomputed, and the
            // ispreviousoneton and timeshow cells of the row are redrawn.
            case "importperiodscope": {
                if (newValue == null) {
                    return;
                }
                if (actOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin"));
                    getModel().setValue("importperiodscope", null, rowIndex);
                    getView().updateView("importperiodscope", rowIndex);
                    return;
                }
                getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
                getView().updateView("ispreviousoneton", rowIndex);
                getView().updateView("timeshow", rowIndex);
                break;
            }
            // A new restore dimension normalises the calculation range for that dimension and
            // empties the purchase-in data range. The restoregetdatarange picker filter limits its
            // choices by dimension.
            case "restoredimension": {// 账套交换数据还原维度
                String restoreCalcRange=(String) getModel().getValue("restorecalcrange", rowIndex);
                changeRestoreCalcRange(newValue.toString(),restoreCalcRange, rowIndex);
                getModel().setValue("restoregetdatarange", null, rowIndex);//数据取数维度需要清空
                break;
            }
            // A cleared range is passed as an empty string, so changeRestoreCalcRange can still
            // add back the work-in-process value.
            case "restorecalcrange": {// 账套交换数据重算范围
                String restoredimension=(String) getModel().getValue("restoredimension", rowIndex);
                changeRestoreCalcRange(restoredimension,newValue == null ? "" : newValue.toString(), rowIndex);
                break;
            }
            // The picker returns whole collections. changeRestoreGetDataRange compares the old and
            // new ones to keep ranges valid across account rows.
            case "restoregetdatarange": {// 账套交换数据取数维度改变
                DynamicObjectCollection newRestoreRangeDyns = (DynamicObjectCollection) newValue;
                DynamicObjectCollection oldRestoreRangeDyns = (DynamicObjectCollection) oldValue;
                changeRestoreGetDataRange(oldRestoreRangeDyns, newRestoreRangeDyns, rowIndex);
                break;
            }
            // isupdatebyperiod follows the reduction strategy: it is ticked only for the itemized
            // strategy, compared case-insensitively. Both calls omit a row index, so they use the
            // model's current row.
            case "reductstrategy": { // 倒冲出库策略
                Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) getModel().getValue("reductstrategy"));
                getModel().setValue("isupdatebyperiod", isUpdateByPeriod);
                break;
            }
            // A new org on a time row recomputes timeshow with the existing period scope.
            case "actorg": {
                getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
                getView().updateView("timeshow", rowIndex);
                break;
            }
            default:
                break;
        }
    }



    /**
     * Re-derives the default of every range whose collection type is automatic after the org or
     * cost center changes. SO or FL methods pick ",WGRK,", ",PRODUCTCOMPELETE," and
     * ",GET_OUTSTORAGE,", and switch resource use to MANUAL with no range. Any other method,
     * including an empty one, picks ",SCGD,", ",WIPCOMPELETE,", the three resource reports and
     * ",PRO_GET,". Ranges under manual types are left as they are.
     */
    private void reSetRangeValue(String costCalMethod, Integer rowIndex) {
        String planCollectType = (String) getModel().getValue("plancollecttype", rowIndex.intValue());// 按期间倒扎加领料成本和工序流转成本
        String completeType = (String) getModel().getValue("completetype", rowIndex.intValue());// 完工计价类型
        String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex.intValue());// 资源使用报告产生方式
        String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex.intValue());//  按期间倒扎加领料成本和工序流转成本，取自来源。
        // 切换有值
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("plancollectrange", ",WGRK,", rowIndex.intValue());
            } else {
                getModel().setValue("plancollectrange", ",SCGD,", rowIndex.intValue());
            }
        }
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex.intValue());
            } else {
                getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex.intValue());
            }
        }
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                // 资源使用报告产生方式修改为按人工填写
                getModel().setValue("resourceusetype", "MANUAL",rowIndex.intValue());
                getModel().setValue("resourcerange", null,rowIndex.intValue());
            } else {
                getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex.intValue());
            }
        }

        if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex.intValue());
            } else {
                getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex.intValue());
            }
        }
    }

    /***
     *
     * 功能描述: 采购还原范围变化时，计算组织下成本账簿范围需唯一
     */
    private void changeRestoreGetDataRange(DynamicObjectCollection oldRestoreRangeDyns,
                                           DynamicObjectCollection restoreRangeDyns, int rowIndex) {
        // Keeps purchase-in data ranges consistent across account rows. A row's range may hold at
        // most one cost account per calculation org, and the relation is mirrored: if row A lists
        // B, B's row ends up listing A and A's other partners. Example with rows A, B and C and
        // empty ranges: A picks B, so B becomes {A}. If A then adds C, B becomes {C, A} and C
        // becomes {B, A}. Nothing happens unless both the new range and the row's cost account are
        // set.
        DynamicObject accountDyn = (DynamicObject) getModel().getValue("costaccount", rowIndex);
        if (restoreRangeDyns != null && accountDyn != null) {
            Long accountId = accountDyn.getLong("id");
            Map<Long, DynamicObject> orgCostaccountMap = new HashMap<Long, DynamicObject>();
            boolean isHasSameOrg = false;
            // First pass: if two selected accounts share the same calculation org, the whole edit
            // is undone.
            for (DynamicObject dyn : restoreRangeDyns) {
                Long calorgId = dyn.getLong("fbasedataid.calorg.id");
                if (orgCostaccountMap.containsKey(calorgId)) {
                    isHasSameOrg = true;
                } else {
                    orgCostaccountMap.put(calorgId, dyn);
                }
            }
            // Undoes the edit by emptying the new collection in place, copying the old entries
            // back and redrawing the cell.
            if (isHasSameOrg) {
                while (restoreRangeDyns.size() > 0) {
                    restoreRangeDyns.remove(0);
                }
                restoreRangeDyns.addAll(oldRestoreRangeDyns);
                getView().updateView("restoregetdatarange", rowIndex);
                getView().showTipNotification(ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
                        "SysParamSettingEditPlugin_5", "macc-cad-formplugin"));
                return;
            }
            //找出新增行
            List<Long> addDatas = getAddData(oldRestoreRangeDyns, restoreRangeDyns);
            Set<Long> addDataRanges = null;
            if (!CollectionUtils.isEmpty(addDatas)) {
                addDataRanges = getAddDataRange(addDatas);
                if (addDataRanges.size() > 0) {
                    List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
                    addDataRanges.addAll(restoreRange);
                    addDataRanges.remove(accountId);
                    orgCostaccountMap.clear();
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                            addDataRanges.toArray(), "cal_bd_costaccount");
                    for (DynamicObject dyn : map.values()) {
                        Long calorgId = dyn.getLong("calorg.id");
                        if (orgCostaccountMap.containsKey(calorgId)) {
                            isHasSameOrg = true;
                        } else {
                            orgCostaccountMap.put(calorgId, dyn);
                        }
                    }
                    if (isHasSameOrg) {
                        while (restoreRangeDyns.size() > 0) {
                            restoreRangeDyns.remove(0);
                        }
                        restoreRangeDyns.addAll(oldRestoreRangeDyns);
                        getView().updateView("restoregetdatarange", rowIndex);
                        getView().showTipNotification(ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
                                "SysParamSettingEditPlugin_5", "macc-cad-formplugin"));
                        return;
                    } else {
                        // Every row carrying this cost account gets the merged range. The field is
                        // cleared first, then refilled with fresh fbasedataid entries.
                        DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
                        for (DynamicObject dynObj : objList) {
                            Long curAccountId = dynObj.getLong("costaccount.id");
                            if (accountId.equals(curAccountId)) {
                                dynObj.set("restoregetdatarange", null);
                                restoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                                for (DynamicObject accObj : map.values()) {
                                    DynamicObject obj = restoreRangeDyns.addNew();
                                    obj.set("fbasedataid", accObj);
                                }
                                getView().updateView("restoregetdatarange", rowIndex);
                            }
                        }

                    }
                }
            }

            // Second pass over all other rows, using this row's range as it now stands in the
            // model. A listed row gets this range minus itself plus this account, unless it
            // already has the same size and lists this account. An unlisted row that still lists
            // this account drops it, and is left empty when nothing remains.
            restoreRangeDyns = (DynamicObjectCollection) getModel().getValue("restoregetdatarange", rowIndex);
            List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
            DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
            for (DynamicObject dynObj : objList) {
                Long curAccountId = dynObj.getLong("costaccount.id");
                DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
                if (accountId.equals(curAccountId)) {
                    continue;
                } else {
                    if (restoreRange.contains(curAccountId)) {
                        if (restoreRange.size() == curRestoreRange.size() && curRestoreRange.contains(accountId)) {
                            continue;
                        } else {
                            List<Long> destList = new ArrayList<Long>();
                            destList.addAll(restoreRange);
                            destList.remove(curAccountId);
                            destList.add(accountId);
                            dynObj.set("restoregetdatarange", null);
                            curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                                    destList.toArray(), "cal_bd_costaccount");
                            for (DynamicObject accObj : map.values()) {
                                DynamicObject obj = curRestoreRangeDyns.addNew();
                                obj.set("fbasedataid", accObj);
                            }
                        }
                    } else {
                        if (curRestoreRange.contains(accountId)) {
                            curRestoreRange.remove(accountId);
                            dynObj.set("restoregetdatarange", null);
                            if (curRestoreRange.size() > 0) {
                                curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                                        curRestoreRange.toArray(), "cal_bd_costaccount");
                                for (DynamicObject accObj : map.values()) {
                                    DynamicObject obj = curRestoreRangeDyns.addNew();
                                    obj.set("fbasedataid", accObj);
                                }
                            }
                        }
                    }
                }
            }
            // One redraw of the whole grid after all rows are rewritten.
            getView().updateView("accountparamlist");
        }
    }


    /**
     * Returns the account ids present in the new range but not in the old one. Returns null when
     * the new range is empty, and an empty list when nothing was added.
     */
    private List<Long> getAddData(DynamicObjectCollection oldRestoreRangeDyns, DynamicObjectCollection restoreRangeDyns) {
        List<Long> oldRestoreRange = getBaseDataIdList(oldRestoreRangeDyns);
        List<Long> newRestoreRange = getBaseDataIdList(restoreRangeDyns);
        if (newRestoreRange.size() == 0) {
            return null;
        }
        newRestoreRange.removeAll(oldRestoreRange);
        return newRestoreRange;
    }

    /**
     * Union of the current purchase-in ranges of the rows whose cost account was just added.
     * Duplicates collapse in the set.
     */
    private Set<Long> getAddDataRange(List<Long> addDatas) {
        Set<Long> sets = new HashSet<Long>();
        DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
        for (DynamicObject dynObj : objList) {
            Long curAccountId = dynObj.getLong("costaccount.id");
            if (!addDatas.contains(curAccountId)) {
                continue;
            } else {
                DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
                sets.addAll(curRestoreRange);
            }
        }
        return sets;
    }

    /***
     *
     * 功能描述: 实际成本还原计算范围变化时
     */
    private void changeRestoreCalcRange(String restoredimension, String restoreCalcRange, int rowIndex) {
        String[] selItems = restoreCalcRange.split(",");
        boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
        restoreGetDataRange.setEnable("", isContainsPurbill, rowIndex);
        if (!isContainsPurbill) {
            getModel().setValue("restoregetdatarange", null, rowIndex);
        }
        boolean isRemoveTransdirBill = false;
        boolean isAddWipCom = false;
        if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(restoredimension)
                && restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
            isRemoveTransdirBill = true;
        }
        if (!restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue())) {
            isAddWipCom = true;
        }
        if (isRemoveTransdirBill || isAddWipCom) {
            StringBuilder sb = new StringBuilder();
            if (isAddWipCom) {
                sb.append(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue());
                sb.append(",");
            }
            for (String item : selItems) {
                if (!StringUtils.isEmpty(item)) {
                    if (!SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue().equals(item) || !isRemoveTransdirBill) {
                        sb.append(item);
                        sb.append(",");
                    }
                }
            }
            // The substring drops the trailing comma that the loop leaves after the last item.
            getModel().setValue("restorecalcrange", sb.toString().substring(0, sb.length() - 1), rowIndex);
        }
    }

    /**
     * 是否变更了还原计算范围
     */
    private boolean isChangeRestoreCalcRange(String oldVal, String newVal) {
        //采购入库单
        boolean ov1 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        boolean nv1 = newVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        //调拨单
        boolean ov2 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        boolean nv2 = newVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        // Only the presence of the purchase-in and transfer values counts. Adding or removing the
        // work-in-process value alone, or reordering the items, is not reported as a change.
        if (ov1 != nv1) {
            return true;
        }
        if (ov2 != nv2) {
            return true;
        }
        return false;
    }


    /**
     * 是否变更了还原取数范围
     */
    private boolean isChangeRestoreGetDataRange(List<Long> oldRange, List<Long> newRange) {
        // Reports a change when the two id lists differ in size or, at equal size, when keeping
        // only the old ids also found in the new list loses any of them. Example: old [1,2] and
        // new [2,3] keep only [2], so this is a change. retainAll modifies oldRange, which the
        // caller builds fresh for each call.
        if (oldRange.size() != newRange.size()) {
            return true;
        } else {
            oldRange.retainAll(newRange);
            if (oldRange.size() != newRange.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取辅助分配方法名称
     */
    private String getAssistantName(String assistantValue) {
        // Maps the stored assistant value to its display name. mutual and algebra have their own
        // names, every other non-null value falls back to the direct method's name, and null gives
        // an empty string.
        if (assistantValue == null) return "";
        switch (assistantValue) {
            case "mutual":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_MUTUAL.getValue());

            case "algebra":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_ALGEBRA.getValue());
            default:
                return AssistantEnum.getName(AssistantEnum.DIVIDE_DIRECT.getValue());
        }
    }

    /**
     * confirmChange with Yes marks the save as confirmed and runs op_save again. beforeDoOperation
     * then skips the change comparison, and save() writes the operation log and resets the mark.
     * confirmClose with Yes runs close. The mark is set back to no afterwards, so a later
     * unconfirmed save is compared again.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("confirmChange".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            getPageCache().put("AConfrim", "yes");
            getView().invokeOperation("op_save");

        }
        if ("confirmClose".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            getView().invokeOperation("close");
        }
        getPageCache().put("AConfrim", "no");


    }

    /**
     * Before op_save, compares stored account parameters with the screen rows that have the same
     * org and cost account. If the assistant method, restore calculation range or purchase-in data
     * range changed, the save is cancelled and a confirmation lists each changed row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("op_save".equals(operateKey)) {
            DynamicObject[] accountParams = queryCostAccountParams(getView().getFormShowParameter().getAppId());
            DynamicObjectCollection newData = getModel().getEntryEntity("accountparamlist");
            if (accountParams == null || newData == null) {
                return;
            }
            // A save re-run from the confirmation skips the comparison.
            if ("yes".equals(getPageCache().get("AConfrim"))) {
                return;
            }
            // A row without an org or cost account, or a repeated org and cost account pair, ends
            // the check and lets the save proceed without confirmation. The duplicate key is the
            // two ids concatenated.
            HashMap<String, String> flagSameMap = new HashMap<>(newData.size());
            //判断是否有重复的核算单元
            for (DynamicObject newDatum : newData) {
                DynamicObject neworg = newDatum.getDynamicObject("org");
                DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                if (neworg == null || newcostaccount == null) {
                    return;
                }
                Long neworgPkValue = (Long) neworg.getPkValue();
                Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                String concat = neworgPkValue.toString().concat(newcostaccountPkValue.toString());
                String flag = flagSameMap.get(concat);
                if (flag == null) {
                    flagSameMap.put(concat, "Y");
                } else {
                    return;
                }
            }
            StringBuilder tipString = new StringBuilder();
            StringBuilder tipLogString = new StringBuilder();
            int tipHand = 0;
            // For each stored record, tipHand counts screen rows from 1, so the message names the
            // matching row by its position in accountparamlist.
            for (int i = 0; i < accountParams.length; i++) {
                DynamicObject oldDatum = accountParams[i];
                DynamicObject oldorg = oldDatum.getDynamicObject("org");
                DynamicObject oldcostaccount = oldDatum.getDynamicObject("costaccount");
                if (oldorg == null || oldcostaccount == null) {
                    continue;
                }
                String oldValue = oldDatum.getString("assistant");
                String restoreCalcRange = oldDatum.getString("restorecalcrange");
                DynamicObjectCollection restoreGetDataRange = oldDatum.getDynamicObjectCollection("restoregetdatarange");
                tipHand = 0;
                for (DynamicObject newDatum : newData) {
                    tipHand++;
                    DynamicObject neworg = newDatum.getDynamicObject("org");
                    DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                    //判断是不是同一核算单元
                    Long oldorgPkValue = (Long) oldorg.getPkValue();
                    Long oldcostaccountPkValue = (Long) oldcostaccount.getPkValue();
                    Long neworgPkValue = (Long) neworg.getPkValue();
                    Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                    if (oldorgPkValue.compareTo(neworgPkValue) == 0 && oldcostaccountPkValue.compareTo(newcostaccountPkValue) == 0) {
                        String tipHeadStr = ResManager.loadKDString("第%1$s行“%2$s”成本账簿%3$s",
                                "SysParamSettingEditPlugin_36", "macc-cad-formplugin");
                        tipHeadStr = String.format(tipHeadStr, tipHand, newDatum.getString("costaccount.name"), "，");
                        StringBuilder tipStr = new StringBuilder();
                        StringBuilder tipLogStr = new StringBuilder();
                        String newValue = newDatum.getString("assistant");
                        // An empty stored assistant is read as the direct method, the same default
                        // that fillAccountParamForm shows. An untouched row therefore reports no
                        // assistant change.
                        if (StringUtils.isEmpty(oldValue)) {
                            oldValue = AssistantEnum.DIVIDE_DIRECT.getValue();
                        }
                        //检测辅助分配方法
                        if (!oldValue.equals(newValue)) {
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            tipStr.append(String.format(ResManager.loadKDString(
                                    "辅助分配方法由“%1$s”修改为“%2$s %3$s”。",
                                    "SysParamSettingEditPlugin_37", "macc-cad-formplugin"), getAssistantName(oldValue),
                                    getAssistantName(newValue), "，"));
                            //日志需体现如下信息：
                            tipLogStr.append(String.format(ResManager.loadKDString(
                                    "【%1$s】的【%2$s】的辅助分配方法，由%3$s 修改为 %4$s %5$s",
                                    "SysParamSettingEditPlugin_38", "macc-cad-formplugin"),
                                    newDatum.getString("org.name"), newDatum.getString("costaccount.name"),
                                    getAssistantName(oldValue), getAssistantName(newValue), "，"));
                        }
                        //检测还原计算范围
                        String newRestoreCalcRange = newDatum.getString("restorecalcrange");
                        if (isChangeRestoreCalcRange(restoreCalcRange, newRestoreCalcRange)) {
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("实际成本还原计算范围已修改。",
                                    "SysParamSettingEditPlugin_9", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");

                        }
                        //采购入库单还原取数范围
                        DynamicObjectCollection newRestoreGetDataRange = newDatum.getDynamicObjectCollection("restoregetdatarange");
                        if (isChangeRestoreGetDataRange(getBaseDataIdList(restoreGetDataRange),
                                getBaseDataIdList(newRestoreGetDataRange))) {
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("修改了采购入库单取数范围",
                                    "SysParamSettingEditPlugin_10", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");

                        }
                        // Each row's pieces end in a comma; the last comma is cut and the row text
                        // is closed with a semicolon. After the loop, the final semicolon becomes
                        // a full stop, giving one sentence per changed row.
                        if (tipStr.length() > 0) {
                            tipString.append(tipStr.toString().substring(0, tipStr.length() - 1)).append("；");
                            tipLogString.append(tipLogStr.toString().substring(0, tipLogStr.length() - 1)).append("；");
                        }
                    }
                }
            }
            if (tipString.toString().length() > 0) {
                String tip = tipString.substring(0, tipString.length() - 1) + "。";
                getView().showConfirm(String.format(ResManager.loadKDString("%s 请确认",
                        "SysParamSettingEditPlugin_11", "macc-cad-formplugin"), tip),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmChange", this));
                // The log text waits in the page cache until save() writes it during the confirmed
                // re-run.
                getPageCache().put("tipLogStr", tipLogString.toString());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result counts as success. The parameters are written by save() here,
        // after the op_save operation itself has finished.
        boolean isSuccess = Optional.ofNullable(e.getOperationResult()).map(s -> s.isSuccess()).orElse(true);
        if ("op_save".equals(e.getOperateKey()) && isSuccess) {
            save();
        }
    }

	protected void addListener() {
		BasedataEdit costCenter = getControl("costcenter");

		// Cost center is single-select. Its picker hides centers already used on any business row,
		// including the current one. It shows only centers of the current row's accounting org
		// with org duty 4, using org id 0 when the row has no org.
		costCenter.setF7MultipleSelect(false);

		costCenter.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();

			// 过滤已选成本中心
			List<QFilter> filters = new ArrayList<>();
			List<Object> costCenters = getAllSelectCostCenterId();
			if (!CadEmptyUtils.isEmpty(costCenters)) {
				filters.add(new QFilter("id", QCP.not_in, costCenters));
			}
			// 过滤当前核算组织下的成本中心
			int index = getModel().getEntryCurrentRowIndex("paramlist");

			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("paramlist", index);
			if (row != null && row.getDynamicObject("accountorg") != null) {
				filters.add(new QFilter("accountorg", QCP.equals, row.getDynamicObject("accountorg").getPkValue()));
			} else {
				filters.add(new QFilter("accountorg", QCP.equals, 0L));
			}
			filters.add(new QFilter("orgduty", QCP.equals, 4L));

			filterParameter.setQFilters(filters);
		});

		BasedataEdit actOrg = getControl("actorg");
		// The time-row org picker shows only the accounting orgs the user has permission for. An
		// empty permission list becomes an id = 0 filter.
		actOrg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit accountOrg = getControl("accountorg");
		// When the row has a cost center, the accounting org picker is tied to that center's org,
		// or to id -1 when the center has none. The permission filter is added in both cases.
		accountOrg.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			// 成本中心为空时，不按成本中心过滤
			int index = getModel().getEntryCurrentRowIndex("paramlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("paramlist", index);
			if (row != null && row.getDynamicObject("costcenter") != null) {
				DynamicObject centerOrg = row.getDynamicObject("costcenter").getDynamicObject("accountorg");
				if (centerOrg != null) {
					filters.add(new QFilter("id", QCP.equals, centerOrg.getPkValue()));
				}else {
					filters.add(new QFilter("id", QCP.equals, -1L));
				}
			}
			// 过滤有权限的核算组织
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit transactiontype = getControl("transactiontype");
		// Transaction types are limited to the ids from getTransTypeFilter for the row's
		// accounting org. The row comes from evt.getRow() in the header's paramlist collection.
		transactiontype.addBeforeF7SelectListener(evt -> {
			DynamicObject paramlist = (DynamicObject) this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("paramlist").get(evt.getRow());
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("id", QCP.in, getTransTypeFilter(paramlist)));
			filterParameter.setQFilters(filters);
		});

		BasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
			if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
				filters.add(new QFilter("id", QCP.equals, 0L));
			} else {
				filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
			}
			filterParameter.setQFilters(filters);
		});

		BasedataEdit costaccount = getControl("costaccount");
		// A cost account needs the row's org first; otherwise the picker is cancelled with a tip.
		// The enabled-cost-account filter from StartCostHelper is appended to the picker's
		// existing filters rather than replacing them.
		costaccount.addBeforeF7SelectListener(evt -> {
			int index = getModel().getEntryCurrentRowIndex("accountparamlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("accountparamlist", index);
			if (row != null && row.getDynamicObject("org") == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12",
						"macc-cad-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else {
				DynamicObject currOrg = row.getDynamicObject("org");
				ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
						.getListFilterParameter();
				QFilter enabledCostAccountIdsFilter = StartCostHelper
						.getEnableQfilterByOrg(currOrg.getLong("id"), null, getView().getFormShowParameter().getAppId());
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(enabledCostAccountIdsFilter);
			}
		});

		BasedataEdit settingOrg = getControl("settingorg");
		// The setting org control is checked for null; when it exists, it gets the same permission
		// filter as the other org pickers.
		if(settingOrg!=null) {
			settingOrg.addBeforeF7SelectListener(evt -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				List<QFilter> filters = new ArrayList<>();
				List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
				if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
					filters.add(new QFilter("id", QCP.equals, 0L));
				} else {
					filters.add(new QFilter("id", QCP.in, hasPermAccountOrgs));
				}
				filterParameter.setQFilters(filters);
			});

		}
		BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
		restoreGetDataRange.addBeforeF7SelectListener(evt ->{
			// 还原计算范围包含暂估采购入库单时，只可选同一还原维度下其他分录的成本账簿，且核算组织与当前分录不同；否则不可选
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			int index = getModel().getEntryCurrentRowIndex("accountparamlist");
			DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("accountparamlist", index);
			String restoredimension=row.getString("restoredimension");
			String restorecalcrange=row.getString("restorecalcrange");
			Long accountId=row.getLong("costaccount.id");
			Long orgId=row.getLong("org.id");
			if(StringUtils.isNotEmpty(restorecalcrange)&&restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())&&!CadEmptyUtils.isEmpty(accountId)) {
				Set<Long> accountIds = new HashSet<>();
				DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
				for (DynamicObject dynObj : objList) {
					String dynRestoredimension = dynObj.getString("restoredimension");
					String dynRestorecalcrange=dynObj.getString("restorecalcrange");
					if(StringUtils.isNotEmpty(dynRestorecalcrange)&&dynRestorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())&&restoredimension.equals(dynRestoredimension)) {//获取已选成本账簿的分录数据
						Long id = dynObj.getLong("costaccount.id");
						if (!CadEmptyUtils.isEmpty(id)) {
							accountIds.add(id);
						}
					}
				}
				// The current row's own account is removed from the candidates, and the org filter
				// excludes its calculation org. When no qualifying row exists, the code falls
				// through to the id = 0 filter below.
				if(!accountIds.isEmpty()) {
					accountIds.remove(accountId);
					qFilters.add(new QFilter("id", QCP.in, accountIds));
					qFilters.add(new QFilter("calorg", "!=", orgId));//核算组织不能与当前分录的核算组织一致
					return;
				}
			}
			qFilters.add(new QFilter("id", QCP.equals, 0L));
		});
	}

	/**
	 * Collects the primary keys of all cost centers chosen in paramlist. Returns null when the
	 * entry is empty, which the picker's isEmpty check handles.
	 */
	private List<Object> getAllSelectCostCenterId() {
		DynamicObjectCollection cols = getModel().getEntryEntity("paramlist");
		if (CadEmptyUtils.isEmpty(cols)) {
			return null;
		}
		List<Object> list = new ArrayList<>();
		for (DynamicObject row : cols) {
			DynamicObject costCenter = row.getDynamicObject("costcenter");
			if (costCenter == null) {
				continue;
			}
			list.add(costCenter.getPkValue());
		}
		return list;
	}

   	/**
   	 * Runs from afterBindData. Each fill clears its entry and reloads it from cad_sysparam, so the
   	 * screen mirrors the stored records of permitted orgs for this app.
   	 */
   	private void fillForm() {
		// 填充成本核算参数页签
		fillAccountParamForm();

		// 填充累计参数页签
		fillAccumulParamForm();

		// 填充设置页签
		fillSettingParamForm();
	}

	/**
	 * Rebuilds settingparmlist from stored setting records. The entry is emptied first, so
	 * batchCreateNewEntryRow returns indexes from 0 that line up with params. The values are set
	 * between beginInit and endInit, and the grid is redrawn once.
	 */
	private void fillSettingParamForm() {
		final String appId = getView().getFormShowParameter().getAppId();
		getModel().deleteEntryData("settingparmlist");
		DynamicObject[] params = querySettingParams(appId);

		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("settingparmlist", params.length);
		for (int index : indexs) {
			getModel().setValue("settingorg", params[index].get("actorg"), index);
			getModel().setValue("effectcontrol", params[index].get("effectcontrol"), index);
			getModel().setValue("hourexpense", params[index].get("hourexpense"), index);
			getModel().setValue("startbomrouterule", params[index].get("startbomrouterule"), index);
		}
		getModel().endInit();

		getView().updateView("settingparmlist");
	}

	/**
	 * Setting records of this app for the user's permitted orgs. With no permitted org, the filter
	 * asks for org -1. The returned array is never null.
	 */
	private DynamicObject[] querySettingParams(final String appId) {
		List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
		QFilter acctOrgFilter = null;
		if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
			acctOrgFilter = new QFilter("actorg", QCP.equals, -1L);
		} else {
			acctOrgFilter = new QFilter("actorg", QCP.in, hasPermAccountOrgs);
		}
		acctOrgFilter.and("tab", QCP.equals, "settingtabpage");
		acctOrgFilter.and("appnum", QCP.equals, appId);
		DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
				"id,actorg,effectcontrol,hourexpense,startbomrouterule", new QFilter[] { acctOrgFilter });
		return ((costAccumulParams == null) ? new DynamicObject[0] : costAccumulParams);
	}

	/**
	 * Loads account rows and records each loaded org@costaccount key in the PreAccountParams
	 * cache. saveAccountParams uses that cache to delete records for rows the user removes. appnum
	 * is also written to the header here.
	 */
	private void fillAccountParamForm() {
		Set<String> preAccountParams = new HashSet<>(10);
		getModel().deleteEntryData("accountparamlist");
		String appNum = getView().getFormShowParameter().getAppId();
		getModel().setValue("appnum", appNum);
		DynamicObject[] params = queryCostAccountParams(appNum);
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("accountparamlist", params.length);

		for (int index : indexs) {
			getModel().setValue("org", params[index].get("org"), index);
			getModel().setValue("costaccount", params[index].get("costaccount"), index);
			getModel().setValue("isupdatebyperiod", params[index].get("isupdatebyperiod"), index);
			getModel().setValue("isallupdate", params[index].get("isallupdate"), index);
			getModel().setValue("isMergeBill", params[index].get("isMergeBill"), index);
			getModel().setValue("reductstrategy", params[index].get("reductstrategy"), index);
			getModel().setValue("outsourceprice", params[index].get("outsourceprice"), index);
			getModel().setValue("calckeyfield", params[index].get("calckeyfield"), index);
			getModel().setValue("reductcalckeycol", params[index].get("reductcalckeycol"), index);
			getModel().setValue("matlevelcalckey", params[index].get("matlevelcalckey"), index);
			getModel().setValue("reductrestorekeycol", params[index].get("reductrestorekeycol"), index);

			Object assistant=params[index].get("assistant");
			getModel().setValue("assistant",ObjectUtils.isEmpty(assistant)?AssistantEnum.DIVIDE_DIRECT.getValue():assistant,index);//辅助方法默认为直接转汇法
			String restoredimension = params[index].getString("restoredimension");
			getModel().setValue("restoredimension",restoredimension,index);
			String restoreCalcRange=params[index].getString("restorecalcrange");

			if(StringUtils.isEmpty(restoreCalcRange)) {
				restoreCalcRange=SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue();//为空时取默认还原计算范围
			}
			getModel().setValue("restorecalcrange",restoreCalcRange,index);
			boolean isContainsPurbill=restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());//判断包含选择暂估采购入库单对应的条件
			BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
			restoreGetDataRange.setEnable("",isContainsPurbill, index);

			DynamicObjectCollection restoregegetdataranges = params[index].getDynamicObjectCollection("restoregetdatarange");
			List<Long> baseDataIdList = getBaseDataIdList(restoregegetdataranges);
			// The multi-select field is set from the plain id array of the stored collection.
			getModel().setValue("restoregetdatarange", baseDataIdList.toArray(), index);
			DynamicObject org1 = (DynamicObject)getModel().getValue("org",index);
			DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount",index);
			// Key format is org id @ cost account id, for example "100@200". It matches the keys
			// built in saveAccountParams and the log methods. The keys are joined with commas for
			// the cache.
			String str=org1.get("id")+"@"+costAccount.get("id");
			preAccountParams.add(str);
		}
		getModel().endInit();
		getView().updateView("accountparamlist");
		String preAccountParamsStr = StringUtils.join(preAccountParams.toArray(), ",");
		getPageCache().put("PreAccountParams", preAccountParamsStr);
	}

	private void fillAccumulParamForm() {
		fillTimeParams();
		fillBizParams();
		getView().updateView("costaccumultabpage");
	}

	/**
	 * Loads time rows. Only records with a non-empty import period scope get the scope, the flag,
	 * timeshow and a cache entry; a record without a scope shows only its org. Scope items are
	 * de-duplicated through a set with empty items dropped, so ",a,b,a," loads as a and b in set
	 * order.
	 */
	private void fillTimeParams() {
		Set<String> preTimeAccumulParams = new HashSet<>(10);
		getModel().deleteEntryData("timelist");
		DynamicObject[] params = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("timelist", params.length);

		for (int index : indexs) {
			getModel().setValue("actorg", params[index].get("actorg"), index);

			String importScopePeriodStr = params[index].getString("importperiodscope");
			if (!CadEmptyUtils.isEmpty(importScopePeriodStr)) {
				String[] importScopes = importScopePeriodStr.split(",");
				Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
				String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
				getModel().setValue("importperiodscope", selectedImportPeriodScope, index);
				getModel().setValue("ispreviousoneton", params[index].get("ispreviousoneton"), index);

				DynamicObject actOrg = ((DynamicObject) getModel().getValue("actorg", index));
				String periodStr = (String) getModel().getValue("importperiodscope", index);
				getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, Long.valueOf(actOrg == null ? 0L : actOrg.getLong("id")), AppIdHelper.getCurAppNum(getView())), index);
				DynamicObject org1 = (DynamicObject)getModel().getValue("actorg",index);
				String str=org1.getString("id");
				preTimeAccumulParams.add(str);
			}

		}
		getModel().endInit();
		String preAccumulParamsStr = StringUtils.join(preTimeAccumulParams.toArray(), ",");
		getPageCache().put("PreTimeAccumulParams", preAccumulParamsStr);
	}

	/**
	 * Loads business rows and locks fields to match each stored collection type, as
	 * propertyChanged does. A range stays editable only under its automatic type, warehousepoint
	 * is cleared and locked unless resource use is object rule, and transaction type is locked for
	 * SO or FL methods. Each row's accounting org id goes into the PreAccumulParams cache.
	 */
	private void fillBizParams() {
		String appId=getView().getFormShowParameter().getAppId();
		Set<String> preAccumulParams = new HashSet<>(10);
		getModel().deleteEntryData("paramlist");
		DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(params)) {
			return;
		}

		getModel().beginInit();
		int[] indexs = getModel().batchCreateNewEntryRow("paramlist", params.length);

		for (int index : indexs) {
			getModel().setValue("accountorg", params[index].get("accountorg"), index);
			getModel().setValue("costcenter", params[index].get("costcenter"), index);

			DynamicObjectCollection transactiontypes = params[index].getDynamicObjectCollection("transactiontype");
			List<Long> baseDataIdList = getBaseDataIdList(transactiontypes);
			getModel().setValue("transactiontype", baseDataIdList.toArray(), index);
			getModel().setValue("plancollecttype", params[index].get("plancollecttype"), index);
			getModel().setValue("completetype", params[index].get("completetype"), index);
			getModel().setValue("resourceusetype", params[index].get("resourceusetype"), index);
			getModel().setValue("mfgfeebilltype", params[index].get("mfgfeebilltype"), index);
			getModel().setValue("matcollectway", params[index].get("matcollectway"), index);
			getModel().setValue("warehousepoint", params[index].get("warehousepoint"), index);
			// In aca the collection types are locked, as in afterAddRow.
			if ("aca".equals(appId)) {
				this.getView().setEnable(Boolean.FALSE, index, new String[] { "completetype" });
				this.getView().setEnable(Boolean.FALSE, index, new String[] {"matcollectway"});
				this.getView().setEnable(Boolean.FALSE, index, new String[] {"matcollectway"});
			}
			String completetype = (String)params[index].get("completetype");
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completetype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"billrange"});
			}
			String plancollecttype = (String)params[index].get("plancollecttype");
			if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(plancollecttype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"plancollectrange"});
			}
			String resourceusetype = (String)params[index].get("resourceusetype");
			if (!SysParamEnum.COMPTYPE_OBJECTRULE.getValue().equals(resourceusetype)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"resourcerange"});
				getModel().setValue("warehousepoint", Boolean.valueOf(false), index);
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"warehousepoint"});
			} else {
				getView().setEnable(Boolean.valueOf(true), index, new String[] {"warehousepoint"});
			}
			String matCollectWay = (String)params[index].get("matcollectway");
			if (!"INNERSYSIMPORT".equals(matCollectWay)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[] {"matcollectrange"});
			}

			// Ranges are set after the enable states, and only when stored, so a null range keeps
			// the row's default.
			String planRange = params[index].getString("plancollectrange");
			if (planRange != null) {
				getModel().setValue("plancollectrange", planRange, index);
			}

			String range = params[index].getString("billrange");
			if (range != null) {
				getModel().setValue("billrange", range, index);
			}

			String matcollectrange = params[index].getString("matcollectrange");
			if (matcollectrange != null) {
				getModel().setValue("matcollectrange", matcollectrange, index);
			}

			String resourcerange = params[index].getString("resourcerange");
			if (resourcerange != null) {
				getModel().setValue("resourcerange", resourcerange, index);
			}

			getModel().setValue("isautoupdate", params[index].get("isautoupdate"), index);

			DynamicObject org1 = (DynamicObject)getModel().getValue("accountorg", index);
			String str = org1.getString("id");
			preAccumulParams.add(str);
			
			
			DynamicObject accOrg=((DynamicObject)params[index].get("accountorg"));
			DynamicObject costCenter=((DynamicObject)params[index].get("costcenter"));
			// The method lookup uses the stored org and cost center, with 0 when no center is
			// stored.
			String costCalMethod=CostObjectHelper.getCostCalMethod(Long.parseLong(accOrg.getPkValue().toString()), costCenter==null?0L:costCenter.getLong("id"));
			//核算方法为BIZTYPE_SO或BIZTYPE_FL时，交易类型字段设置为不可编辑
			if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod)||CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
				getView().setEnable(Boolean.valueOf(false), index, new String[]{"transactiontype"});
			}
		}
		getModel().endInit();

		String preAccumulParamsStr = StringUtils.join(preAccumulParams.toArray(), ",");
		getPageCache().put("PreAccumulParams", preAccumulParamsStr);
	}

	/**
	 * Validates and writes all three parameter groups in one transaction. The order is: doCheck on
	 * org coverage, an optional restore-dimension check, checkSettingParams, then the account,
	 * accumulation and setting writes. Validation failures show a message and return. An exception
	 * rolls the transaction back, and its message is shown unless it is NotSetN. The finally block
	 * writes the operation log only for a save confirmed through confirmChange.
	 */
	private void save() {
		
        TXHandle txHandle = TX.required();
        // message stays "flag" unless an exception is caught, and the log text reports success or
        // failure from that alone.
        String message = "flag";
        try {
        	
        	String result = this.doCheck();
			if (!CadEmptyUtils.isEmpty(result)) {
				this.getView()
						.showErrorNotification(
								String.format(
										ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39",
												"macc-cad-formplugin", new Object[0]),
										result));
				return;
			}

            // 进行恢复后重新计算检查值
            String qureyChange = CadBgParamUtils.getCadBgParamForString("checkkeycolchange","1");
            if ("1".equals(qureyChange)) {
            	String restoreCheckResStr = this.changeRecoveryParam();
				if (!CadEmptyUtils.isEmpty(restoreCheckResStr)) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("保存失败：%s。", "SysParamSettingEditPlugin_39", "macc-cad-formplugin", new Object[0]), 
							restoreCheckResStr));
					return;
				}
            }
			
            Map<Long, String> mapResult = checkSettingParams();
			// A null map means checkSettingParams has already shown a tip.
			if (mapResult == null) {
				return;
			}
			saveAccountParams();
	        saveAccumulParams();
            saveSettingParams(mapResult);
            getPageCache().put("isDataChange", "false");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SysParamSettingEditPlugin_49","macc-cad-formplugin", new Object[0]));  
        } catch (Exception e) {
            message = e.getMessage();
            txHandle.markRollback();
            if (!"NotSetN".equals(e.getMessage())) {
                getView().showErrorNotification(ResManager.loadKDString("保存失败。","SysParamSettingEditPlugin_50","macc-cad-formplugin", new Object[0]));
                logger.error("保存失败：" + e.getMessage());
            }
        } finally {
        	if (txHandle != null) {
        		txHandle.close();
        	}
        	// 日志写入
        	Object gotoConfrim = this.getPageCache().get("AConfrim");	         
            if ("yes".equals(gotoConfrim)) {
            	getPageCache().put("AConfrim", "no");
            	try {
					String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14","macc-cad-formplugin",new Object[0]);
					String opSuc = ResManager.loadKDString("操作成功", "SysParamSettingEditPlugin_40","macc-cad-formplugin",new Object[0]);
					String opFail = ResManager.loadKDString("操作失败", "SysParamSettingEditPlugin_41","macc-cad-formplugin",new Object[0]);
					IPageCache pageCache = this.getView().getPageCache();
					String checkType = String.format("%1$s %2$s", pageCache.get("tipLogStr"),"flag".equals(message) ? opSuc : opFail + message);
					WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_sysparamsetting", this.getModel());
				} catch (Exception e) {
					logger.error("操作日志写入失败", e);
					String saveOp = ResManager.loadKDString("保存", "SysParamSettingEditPlugin_16","macc-cad-formplugin",new Object[0]);
					String sucOp = ResManager.loadKDString(" 成功", "SysParamSettingEditPlugin_42","macc-cad-formplugin",new Object[0]);
					String failOp = ResManager.loadKDString(" 失败  ", "SysParamSettingEditPlugin_43","macc-cad-formplugin",new Object[0]);
					String resultInfo = "flag".equals(message) ? sucOp : failOp + message;
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%1$s %2$s,并且操作日志写入是存在错误：%3$s。", "SysParamSettingEditPlugin_44",
									"macc-cad-formplugin",new Object[0]),saveOp, resultInfo,e.getMessage()));
				}
            }
        }
		
	}
	
	private HashMap<Long, String> checkSettingParams() {

		DynamicObjectCollection collParamRows = (DynamicObjectCollection) this.getModel().getEntryEntity("settingparmlist");
		HashMap<Long, String> returnMap = new HashMap<Long, String>();
		int i = 0;
		for (DynamicObject collParamRow : collParamRows) {
			i++;
			Long orgId = collParamRow.getLong("settingorg.id");
			if (CadEmptyUtils.isEmpty(orgId)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("保存失败：成本配置中第%s行核算组织未填写。", "SysParamSettingEditPlugin_17",
								"macc-cad-formplugin", new Object[0]), i));
				return null;
			} 
			else {
				if (returnMap.get(orgId) == null) {
					String effectcontrol = collParamRow.getString("effectcontrol");
					if (CadEmptyUtils.isEmpty(effectcontrol)) {
						effectcontrol = " "; 
					} 
					
                    // 工时费用配置
                    String hourExpense = collParamRow.getString("hourexpense");
                    if (CadEmptyUtils.isEmpty(hourExpense)) {
                        hourExpense = " ";
                    }

                    // 启用BOM路线规则配置
                    boolean startBomRouteRule = collParamRow.getBoolean("startbomrouterule");
					
					returnMap.put(orgId, effectcontrol + '@' + hourExpense + "@" +startBomRouteRule);	
				} 
				else {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，成本配置第%s行中核算组织重复,请检查。", "SysParamSettingEditPlugin_19",
							"macc-cad-formplugin", new Object[0]), i));
					return null;
				}
			}
		}
		return returnMap;
	}

    /**
     * 保存核算配置参数，参数如下：
     * 组织：有效期控制+工时费用维度
     *
     * @param orgIdToControl 最新的有权限的核算组织Id+有效期控制
     */
    private void saveSettingParams(Map<Long, String> orgIdToControl) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (orgIdToControl.size() == 0) {
            List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
            QFilter acctOrgFilter = null;
            if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
                acctOrgFilter = new QFilter("actorg", "=", -1L);
            } else {
                acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
            }
            acctOrgFilter.and("tab", "=", "settingtabpage");
            acctOrgFilter.and("appnum", "=", appId);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {acctOrgFilter});
        } else {
            DynamicObject[] actParams = this.querySettingParams(appId);// 已保存的核算配置参数
            HashSet<Long> deleteIdSet = new HashSet(actParams.length);
            ArrayList<DynamicObject> saveDataList = new ArrayList();
            ArrayList<DynamicObject> modifyDataList = new ArrayList();
            // 1.当前原有成本核算参数，在界面上参数更新
            for (DynamicObject actParam : actParams) {
                Long orgId = actParam.getLong("actorg.id");
                String control = orgIdToControl.get(orgId);// 从orgIdToControl中获取已经变更的 有效期控制×工时费用维度参数
                if (control == null) {
                    deleteIdSet.add(actParam.getLong("id"));
                } else {
                    // When checkSettingParams is the caller, every value splits into three parts.
                    // The length checks also accept shorter values, which leave the missing fields
                    // as stored.
                    String[] values = control.split("@");
                    if (values.length != 0) {
                        Boolean isModify = Boolean.FALSE;
                        if (!values[0].equals(actParam.getString("effectcontrol"))) {
                            actParam.set("effectcontrol", values[0]);
                            isModify = Boolean.TRUE;
                        }
                        if (values.length >= 2) {
                            if (!values[1].equals(actParam.getString("hourexpense"))) {
                                actParam.set("hourexpense", values[1]);
                                isModify = Boolean.TRUE;
                            }
                        }
                        // The BOM route flag is compared as a Boolean; "true" is the only text
                        // that turns it on.
                        Boolean startBomRouteRule =
                            values.length == 3 && "true".equals(values[2]) ? Boolean.TRUE : Boolean.FALSE;
                        // 更新委外提交工序，是否按bom工艺路线顺序
                        if (values.length == 3
                                && !startBomRouteRule.equals(actParam.getBoolean("startbomrouterule"))) {
                            actParam.set("startbomrouterule", startBomRouteRule);
                            isModify = Boolean.TRUE;
                        }
                        // 保存所有修改过的参数
                        if (Boolean.TRUE.equals(isModify)) {
                            modifyDataList.add(actParam);
                        }
                        orgIdToControl.remove(orgId);
                    }
                }
            }

            // 2.额外增加的核算组织，增加核算组织参数
            for (Entry<Long, String> entry : orgIdToControl.entrySet()) {
                DynamicObject addData = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                addData.set("actorg", entry.getKey());
                String[] values = entry.getValue().split("@");
                if (values.length == 1) {
                    addData.set("effectcontrol", values[0]);
                } else if (values.length == 2) {
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                } else if (values.length == 3) {
                    Boolean startBomRouteRule =
                        "true".equals(values[2]) ? Boolean.TRUE : Boolean.FALSE;
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                    addData.set("startbomrouterule", startBomRouteRule);
                } else {
                    logger.info("成本配置参数中，有效期控制与工时费用维度：" + entry.getValue());
                    continue;
                }
                addData.set("tab", "settingtabpage");
                addData.set("appnum", appId);
                saveDataList.add(addData);
            }

            if (saveDataList.size() > 0) {
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
            }

            if (modifyDataList.size() > 0) {
                SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
            }

            if (deleteIdSet.size() > 0) {
                DeleteServiceHelper.delete("cad_sysparam",
                    new QFilter[] {new QFilter("id", "in", deleteIdSet)});
            }
        }
    }

    /**
     * Blocks a change of restore dimension for cost accounts that already have a cost recovery
     * record. Screen rows give the new dimension per cost account, the grouped sca_costrecovry
     * query gives the recovered accounts, and an unfiltered cad_sysparam query gives the stored
     * dimension. Each recovered account whose screen dimension differs from the stored one is
     * named in brackets. An empty result means no conflict.
     */
    private String changeRecoveryParam() {
        String restoreCheckResStr = "";
        StringBuilder res = new StringBuilder();
        Map<DynamicObject, String> accountParam = new HashMap(16);
        Map<Long, String> accountParamF7 = new HashMap(16);
        Set<Long> accountDoCalc = new HashSet(16);
        DynamicObjectCollection accountSets = this.getModel().getEntryEntity("accountparamlist");

        for (DynamicObject p : accountSets) {
            accountParam.put(p.getDynamicObject("costaccount"), p.getString("restoredimension"));
        }

        // param.sca_costrecovry 是否已做过成本还原
        DataSet recoverResult = QueryServiceHelper.queryDataSet("param", "sca_costrecovry",
            "costaccount", null, null);
        // groupBy on costaccount collapses repeated recovery rows into one per account before they
        // are read.
        recoverResult = recoverResult.groupBy(new String[] {"costaccount"}).finish();

        while (recoverResult.hasNext()) {
            Row row = recoverResult.next();
            accountDoCalc.add(row.getLong("costaccount"));
        }
        recoverResult.close();

        DataSet paramF7 = QueryServiceHelper.queryDataSet("param", "cad_sysparam",
            "costaccount,restoredimension", null, null);

        while (paramF7.hasNext()) {
            Row row = paramF7.next();
            accountParamF7.put(row.getLong("costaccount"), row.getString("restoredimension"));
        }
        paramF7.close();

        for (Entry<DynamicObject, String> entry : accountParam.entrySet()) {
            DynamicObject accountDO = entry.getKey();
            if (accountDoCalc.contains(accountDO.getLong("id"))) {
                if (!entry.getValue().equals(accountParamF7.get(accountDO.getLong("id")))) {
                    res.append("[");
                    res.append(accountDO.getString("name"));
                    res.append("]");
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(res.toString())) {
            restoreCheckResStr = String.format(ResManager.loadKDString(
                "成本账簿%s已进行成本还原计算，不能变更还原计算维度。", "SysParamSettingEditPlugin_20",
                "macc-cad-formplugin", new Object[0]), new Object[] {res.toString()});
        }

        return restoreCheckResStr;
    }

    /**
     * Checks that time rows and business rows cover the same accounting orgs. An org on two time
     * rows fails first, and the message names each repeated org. Otherwise, orgs present in both
     * sets are removed from both; bizstr then lists orgs with only a time row, and timstr orgs
     * with only a business row. Example: business {A,B} and time {B,C} ask for a business range
     * for C (only for old users outside eca) and a time range for A. An empty string means the
     * check passed.
     */
    private String doCheck() {
        Set<DynamicObject> bizs = new HashSet(10);
        Set<DynamicObject> times = new HashSet(10);
        Set<DynamicObject> coms = new HashSet(10);
        Set<DynamicObject> reOrgs = new HashSet(10);

        DynamicObjectCollection bizParams = this.getModel().getEntryEntity("paramlist");
        // The sets compare DynamicObject values through their own equals and hashCode.
        bizParams.forEach(bizParam -> bizs.add(bizParam.getDynamicObject("accountorg")));

        DynamicObjectCollection timeParams = this.getModel().getEntryEntity("timelist");

        for (DynamicObject p : timeParams) {
            if (times.contains(p.getDynamicObject("actorg"))) {
                reOrgs.add(p.getDynamicObject("actorg"));
            }

            times.add(p.getDynamicObject("actorg"));
        }

        StringBuilder reOrgstr = new StringBuilder();
        if (!CadEmptyUtils.isEmpty(reOrgs)) {
            for (DynamicObject reOrg : reOrgs) {
                reOrgstr.append("【");
                reOrgstr.append(reOrg.getString("name"));
                reOrgstr.append("】");
            }
        }

        if (!CadEmptyUtils.isEmpty(reOrgstr.toString())) {
            return String.format(ResManager.loadKDString("核算组织%s已维护了时间范围，不需再维护。",
                "SysParamSettingEditPlugin_21", "macc-cad-formplugin", new Object[0]),
                new Object[] {reOrgstr.toString()});
        } else {
            coms.addAll(bizs);
            coms.retainAll(times);
            bizs.removeAll(coms);
            times.removeAll(coms);
            StringBuilder bizstr = new StringBuilder();
            if (!CadEmptyUtils.isEmpty(times)) {
                for (DynamicObject time : times) {
                    bizstr.append("【");
                    bizstr.append(time.getString("name"));
                    bizstr.append("】");
                }
            }

            StringBuilder timstr = new StringBuilder();
            if (!CadEmptyUtils.isEmpty(bizs)) {
                for (DynamicObject biz : bizs) {
                    timstr.append("【");
                    timstr.append(biz.getString("name"));
                    timstr.append("】");
                }
            }

            String res = "";
            if (CadEmptyUtils.isEmpty(bizstr.toString())
                    && CadEmptyUtils.isEmpty(timstr.toString())) {
                return res;
            } else if (ImportServiceHelper.isOldUserForSysParamBizRange()
                    && !"eca".equals(AppIdHelper.getCurAppNum(this.getView()))
                    && !CadEmptyUtils.isEmpty(bizstr.toString())) {
                res = String.format(ResManager.loadKDString("核算组织%s需要维护业务范围。",
                    "SysParamSettingEditPlugin_22", "macc-cad-formplugin", new Object[0]),
                    new Object[] {bizstr.toString()});
            }

            if (!CadEmptyUtils.isEmpty(timstr.toString())) {
                if (StringUtils.isNotBlank(res)) {
                    res = res + "，";
                }

                res = res + String.format(ResManager.loadKDString("请填写核算组织%s的时间范围。",
                    "SysParamSettingEditPlugin_23", "macc-cad-formplugin", new Object[0]),
                    new Object[] {timstr.toString()});
            }

            return res;
        }
    }

    /**
     * Rewrites account parameters, keyed by org@costaccount. The records to delete are the keys
     * loaded into the form but no longer on screen, plus every screen key already stored. All
     * screen rows are then inserted as new records, so a kept row is deleted and re-created.
     * Changes of isupdatebyperiod and isallupdate are logged against the records loaded before the
     * delete.
     */
    private void saveAccountParams() {
        List<DynamicObject> list = new ArrayList(10);
        DynamicObjectCollection accountParamRows = this.getModel().getEntryEntity("accountparamlist");
        DynamicObject[] accountParams =
            this.queryCostAccountParams(this.getView().getFormShowParameter().getAppId());
        Set<String> dbAccountParams = new HashSet(10);
        Set<String> curAccountParams = new HashSet(10);

        String key;
        for (DynamicObject accountParam : accountParams) {
            key = accountParam.get("org.id") + "@" + accountParam.get("costaccount.id");
            dbAccountParams.add(key);
        }

        for (DynamicObject accountParamRow : accountParamRows) {
            key = accountParamRow.get("org.id") + "@" + accountParamRow.get("costaccount.id");
            curAccountParams.add(key);
        }

        Set<String> delAccountParams = new HashSet(10);
        if (this.getPageCache().get("PreAccountParams") != null) {
            String[] preAccountParams = this.getPageCache().get("PreAccountParams").split(",");

            for (String preAccountParam : preAccountParams) {
                if (!CadEmptyUtils.isEmpty(preAccountParam)) {
                    if (!curAccountParams.contains(preAccountParam)) {
                        delAccountParams.add(preAccountParam);
                    }
                }
            }
        }

        for (String curAccountParam : curAccountParams) {
            if (dbAccountParams.contains(curAccountParam)) {
                delAccountParams.add(curAccountParam);
            }
        }

        List<Long> orgIds = new ArrayList(10);
        List<Long> costAccountIds = new ArrayList(10);

        for (String delAccountParam : delAccountParams) {
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }

        // The delete filters by tab, app, org in the id list and cost account in the id list.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccounttabpage");
            filter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
            filter.and("org", "in", orgIds);
            filter.and("costaccount", "in", costAccountIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {filter});
        }

        this.logIsUpdateByPeriod(accountParams, accountParamRows);
        this.logIsAllUpdate(accountParams, accountParamRows);
        if (!CadEmptyUtils.isEmpty(accountParamRows)) {

            for (DynamicObject row : accountParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccounttabpage");
                sysParam.set("org", row.getLong("org.id"));
                sysParam.set("costaccount", row.getLong("costaccount.id"));
                sysParam.set("isupdatebyperiod", row.getBoolean("isupdatebyperiod"));
                sysParam.set("isallupdate", row.getBoolean("isallupdate"));
                sysParam.set("isMergeBill", row.getBoolean("isMergeBill"));
                sysParam.set("reductstrategy", row.getString("reductstrategy"));
                sysParam.set("outsourceprice", row.getString("outsourceprice"));
                sysParam.set("restoredimension", row.getString("restoredimension"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", this.getView().getFormShowParameter().getAppId());
                sysParam.set("assistant", row.getString("assistant"));
                sysParam.set("restorecalcrange", row.getString("restorecalcrange"));
                sysParam.set("calckeyfield", row.getString("calckeyfield"));
                sysParam.set("reductcalckeycol", row.getString("reductcalckeycol"));
                sysParam.set("matlevelcalckey", row.getString("matlevelcalckey"));
                sysParam.set("reductrestorekeycol", row.getString("reductrestorekeycol"));
                DynamicObjectCollection restoreGetDataRangeDynCols =
                    sysParam.getDynamicObjectCollection("restoregetdatarange");

                // The purchase-in data range is copied as fbasedataid_id references, one new
                // sub-row per selected account.
                for (DynamicObject dyn : row.getDynamicObjectCollection("restoregetdatarange")) {
                    restoreGetDataRangeDynCols.addNew().set("fbasedataid_id",
                        dyn.getLong("fbasedataid.id"));
                }

                list.add(sysParam);
            }
        }

        if (CadEmptyUtils.isEmpty(list)) {
            return;
        } else {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));

        }
    }

    /**
     * Logs isupdatebyperiod differences between stored records and screen rows, keyed by
     * org@costaccount. A changed value, a stored key no longer on screen and a new key each
     * produce one description. Where both exist, the screen text for the org and account replaces
     * the stored text. Nothing is logged when there are no differences, and identical descriptions
     * collapse in the set.
     */
    private void logIsUpdateByPeriod(DynamicObject[] dbAccountParams,
        DynamicObjectCollection viewAccountParams) {
        // <成本账簿，账簿描述>
        Map<String, String> detailInfos = new HashMap(16);
        // <成本账簿，按期进行成本更新>
        Map<String, Boolean> dbParams = new HashMap(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isupdatebyperiod"));
        }

        Map<String, Boolean> viewParams = new HashMap(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key =
                viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isupdatebyperiod"));
        }

        // 日志描述
        Set<String> descriptions = new HashSet(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp =
            ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin", new Object[0]);
        String closeOp =
            ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin", new Object[0]);
        for (Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            String description;
            // 修改
            if (viewKeys.contains(dbParam.getKey())) {
                Boolean dbIsUpdateByPeriod = dbParam.getValue();
                if (!dbIsUpdateByPeriod.equals(viewParams.get(dbParam.getKey()))) {
                    description = String.format(ResManager.loadKDString(
                        "%1$s的“按期进行成本更新”状态由%2$s修改为%3$s。",
                        "SysParamSettingEditPlugin_45", "macc-cad-formplugin", new Object[0]),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbIsUpdateByPeriod) ? startOp : closeOp,
                        Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            // 删除
            if (!viewKeys.contains(dbParam.getKey())) {
                description = String.format(ResManager.loadKDString(
                    "%1$s的“按期进行成本更新”的状态=%2$s被删除。",
                    "SysParamSettingEditPlugin_46", "macc-cad-formplugin", new Object[0]),
                    detailInfos.get(dbParam.getKey()),
                    Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        // 新增
        Set<String> dbKeys = dbParams.keySet();
        for (Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description;
                description = String.format(ResManager.loadKDString(
                    "%1$s的“按期进行成本更新”的状态=%2$s新增。",
                    "SysParamSettingEditPlugin_47", "macc-cad-formplugin", new Object[0]),
                    detailInfos.get(viewParam.getKey()),
                    Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14",
            "macc-cad-formplugin", new Object[0]);
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType,
            descriptions, "cad_sysparamsetting");
    }

    /**
     * 记录是否支持全量更新的日志
     *
     * @param dbAccountParams   数据库数据
     * @param viewAccountParams 界面数据
     */
    private void logIsAllUpdate(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        // Same comparison as logIsUpdateByPeriod, for the isallupdate flag, with its own message
        // keys.
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isallupdate"));
        }

        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isallupdate"));
        }
        Set<String> descriptions = new HashSet<>(16);

        Set<String> viewKeys = viewParams.keySet();

        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");

        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            if (viewKeys.contains(dbParam.getKey()) && !dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”状态 由%2$s修改为%3$s。", "SysParamSettingEditPlugin_51", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()), Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                descriptions.add(description);
            }
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s被删除。", "SysParamSettingEditPlugin_52", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()), Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s新增。", "SysParamSettingEditPlugin_53", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()), Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return;
        }

        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    /**
     * 返回日志的描述信息
     *
     * @param sysParams 核算组织、成本账簿
     * @return 描述
     */
    private String getDetailTip(DynamicObject sysParams) {
        // Builds "accounting org [number/name]" followed by "cost account [number/name]" from the
        // org and costaccount references of a record or screen row.
        StringBuilder sg = new StringBuilder();
        String orgTip = String.format(ResManager.loadKDString("核算组织【%1$s/%2$s】", "SysParamSettingEditPlugin_32", "macc-cad-formplugin"),
                sysParams.getString("org.number"), sysParams.getString("org.name"));
        sg.append(orgTip);
        String accountTip = String.format(ResManager.loadKDString("成本账簿【%1$s/%2$s】", "SysParamSettingEditPlugin_33", "macc-cad-formplugin"),
                sysParams.getString("costaccount.number"), sysParams.getString("costaccount.name"));
        sg.append(accountTip);
        return sg.toString();
    }

    /**
     * 保存累计系统参数设置
     */
    private void saveAccumulParams() {
        // Time rows are written before business rows. Both use the costaccumultabpage tab; their
        // queries filter on actorg and accountorg respectively.
        saveTimeParams();
        saveBizParams();
    }

    /**
     * 保存时间累计系统参数设置
     */
    private void saveTimeParams() {
        // Rewrites time records keyed by actorg id, with the same delete-then-insert rule as
        // saveAccountParams: cached org ids no longer on screen, plus screen org ids already
        // stored, are deleted. Rows with an empty import period scope are not inserted, so a
        // stored org whose scope was cleared ends up with no time record.
        List<DynamicObject> list = new ArrayList<>();
        // 获取分录信息
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("timelist");
        //查询原数据
        DynamicObject[] actParams = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());

        Set<String> dbTimeAccumulParams = new HashSet<>(10);
        Set<String> curTimeAccumulParams = new HashSet<>(10);
        //原数据
        for (DynamicObject actParam : actParams) {
            String orgIdStr = actParam.getString("actorg.id");
            dbTimeAccumulParams.add(orgIdStr);
        }
        //最新数据
        for (DynamicObject collParamRow : collParamRows) {
            String orgIdStr = collParamRow.getString("actorg.id");
            curTimeAccumulParams.add(orgIdStr);
        }

        //求要删除的数据：缓存的所有数据-当前最新的数据+缓存（新增后缓存）的所有重复的最新数据
        Set<String> delTimeAccumulParams = new HashSet<>(10);
        //缓存中上次保存最新数据
        if (getPageCache().get("PreTimeAccumulParams") != null) {
            String[] preTimeAccumulParams = getPageCache().get("PreTimeAccumulParams").split(",");
            for (String preTimeAccumulParam : preTimeAccumulParams) {
                if (CadEmptyUtils.isEmpty(preTimeAccumulParam)) {
                    continue;
                }
                if (!curTimeAccumulParams.contains(preTimeAccumulParam)) {
                    delTimeAccumulParams.add(preTimeAccumulParam);
                }
            }
        }
        // 加上新增编辑后在缓存中但实际数据库也有的数据
        for (String curAccumulParam : curTimeAccumulParams) {
            if (dbTimeAccumulParams.contains(curAccumulParam)) {
                delTimeAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delTimeAccumulParam : delTimeAccumulParams) {
            orgIds.add(Long.valueOf(delTimeAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("actorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {
                    filter
            });
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("actorg", row.getLong("actorg.id"));
                // 可导入累计周期范围
                String importScopePeriodStr = row.getString("importperiodscope");
                if (CadEmptyUtils.isEmpty(importScopePeriodStr)) {
                    continue;
                }
                String[] importScopes = importScopePeriodStr.split(",");
                //去空值
                Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
                String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
                sysParam.set("importperiodscope", selectedImportPeriodScope);
                // The row's nnum field is stored as num.
                sysParam.set("num", row.get("nnum"));
                sysParam.set("ispreviousoneton", row.getString("ispreviousoneton"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                list.add(sysParam);
            }
        }
        if (CadEmptyUtils.isEmpty(list) || list.size() <= 0) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }

    /**
     * 保存业务累计系统参数设置
     */
    private void saveBizParams() {
        // Rewrites business records keyed by accounting org id, with the same delete-then-insert
        // rule. Deletion is by org, so all rows of an org, whatever their cost center, are
        // replaced together.
        List<DynamicObject> list = new ArrayList<>();
        // 获取分录信息
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("paramlist");
        //查询原数据
        DynamicObject[] accountParams = queryCostAccumulParams(getView().getFormShowParameter().getAppId());

        Set<String> dbAccumulParams = new HashSet<>(10);
        Set<String> curAccumulParams = new HashSet<>(10);
        //原数据
        for (DynamicObject accountParam : accountParams) {
            String orgIdStr = accountParam.getString("accountorg.id");
            dbAccumulParams.add(orgIdStr);
        }
        //最新数据
        for (DynamicObject collParamRow : collParamRows) {
            String orgIdStr = collParamRow.getString("accountorg.id");
            curAccumulParams.add(orgIdStr);
        }

        //求要删除的数据：缓存的所有数据-当前最新的数据+缓存（新增后缓存）的所有重复的最新数据
        Set<String> delAccumulParams = new HashSet<>(10);
        //缓存中上次保存最新数据
        if (getPageCache().get("PreAccumulParams") != null) {
            String[] preAccumulParams = getPageCache().get("PreAccumulParams").split(",");
            for (String preAccumulParam : preAccumulParams) {
                if (CadEmptyUtils.isEmpty(preAccumulParam)) {
                    continue;
                }
                if (!curAccumulParams.contains(preAccumulParam)) {
                    delAccumulParams.add(preAccumulParam);
                }
            }
        }
        // 加上新增编辑后在缓存中但实际数据库也有的数据
        for (String curAccumulParam : curAccumulParams) {
            if (dbAccumulParams.contains(curAccumulParam)) {
                delAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delAccumulParam : delAccumulParams) {
            orgIds.add(Long.valueOf(delAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            filter.and("accountorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {
                    filter
            });
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("accountorg", row.getLong("accountorg.id"));
                sysParam.set("costcenter", row.getLong("costcenter.id"));
                DynamicObjectCollection transactionTypes = row.getDynamicObjectCollection("transactiontype");
                // The row's transaction type collection is handed to the new record as it is.
                sysParam.set("transactiontype", transactionTypes);
                sysParam.set("plancollecttype", row.getString("plancollecttype"));
                sysParam.set("plancollectrange", row.getString("plancollectrange"));
                sysParam.set("completetype", row.getString("completetype"));
                sysParam.set("billrange", row.getString("billrange"));
                sysParam.set("resourceusetype", row.getString("resourceusetype"));
                sysParam.set("mfgfeebilltype", row.getString("mfgfeebilltype"));
                sysParam.set("matcollectway", row.getString("matcollectway"));
                sysParam.set("matcollectrange", row.getString("matcollectrange"));
                sysParam.set("isautoupdate", row.getBoolean("isautoupdate"));
                sysParam.set("resourcerange", row.getString("resourcerange"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                sysParam.set("warehousepoint", row.getBoolean("warehousepoint"));
                list.add(sysParam);
            }
        }
        if (CadEmptyUtils.isEmpty(list) || list.size() <= 0) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }

    /***
     * 有权限核算组织
     */
    private List<Long> getHasPermAccountOrgs() {
        // Accounting orgs the current user may use. A super user gets every org with function
        // "10"; other users get their permitted orgs filtered to org duty "10".
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isSuperuser = PermissionServiceHelper.isSuperUser(userId);
        if (isSuperuser) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        return orgIds;
    }

    /**
     * 把多选字段获取出来
     */
    private static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        // Reads fbasedataid.id from each sub-row of a multi-select base data field. A null or
        // empty field gives an empty list, never null.
        List<Long> bastdataidList = new ArrayList<>();
        if (mulBaseData != null && mulBaseData.size() > 0) {
            for (DynamicObject baseDataRow : mulBaseData) {
                bastdataidList.add(baseDataRow.getLong("fbasedataid.id"));
            }
        }
        return bastdataidList;
    }

    /**
     * 交易类型过滤
     */
    private Set<Long> getTransTypeFilter(DynamicObject paramlist) {
        // Transaction type ids allowed for a business row: those of the row's own org when it has
        // org function "04", plus those of each org returned by getAllToOrg for "10" to "04" from
        // that org. An empty set is returned when the row or its org is missing.
        Set<Long> transSet = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(paramlist)) {
            return transSet;
        }
        Long orgId = paramlist.getLong("accountorg.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            return transSet;
        }

        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
        }

        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false);
        for (Long productOrg : productOrgs) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", productOrg));
        }

        return transSet;
    }

    /**
     * Adds the ids of the mpdm_transactproduct records that match the base data filter.
     */
    private void toTransaIdSet(Set<Long> transaIds, QFilter filter) {
        DynamicObjectCollection transactions = QueryServiceHelper.query("mpdm_transactproduct", "id", new QFilter[] {
                filter
        });
        for (DynamicObject transaction : transactions) {
            transaIds.add(transaction.getLong("id"));
        }
    }

    /**
     * 查询成本核算页签的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryCostAccountParams(String appNum) {
        // Account tab records of this app for permitted orgs, with org -1 when there are none. The
        // selected fields include everything that fillAccountParamForm, beforeDoOperation and the
        // log methods read.
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("org", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("org", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccounttabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccountParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,org,costaccount,isupdatebyperiod,isallupdate,ismergebill,reductstrategy,outsourceprice,restoredimension,assistant,restorecalcrange,restoregetdatarange,calckeyfield,reductcalckeycol,matlevelcalckey,reductrestorekeycol",
                new QFilter[] {
                        acctOrgFilter
                });
        return costAccountParams == null ? new DynamicObject[0] : costAccountParams;
    }

    /**
     * 查询时间累计的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryTimeAccumulParams(String appNum) {
        // Time tab records, filtered on actorg with the same -1 fallback.
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("actorg", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccumultabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,actorg,importperiodscope,num,ispreviousoneton",
                new QFilter[] {
                        acctOrgFilter
                });
        return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
    }

    /**
     * 查询业务累计的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryCostAccumulParams(String appNum) {
        // Business tab records, filtered on accountorg, with every field that fillBizParams and
        // updateDataForRule read.
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("accountorg", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("accountorg", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccumultabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,accountorg,costcenter,transactiontype,isautoupdate,completetype,resourceusetype,mfgfeebilltype,billrange,fbasedataid,matcollectway,matcollectrange,resourcerange,warehousepoint,plancollecttype,plancollectrange",
                new QFilter[] {
                        acctOrgFilter
                });
        return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
    }

	/**
	 * 根据成本计算方法重新设置分录下拉框的内容
	 * @param costCalMethod 算法
	 * @param rowIndex row
	 * @param field 当前字段
	 * @param isChange 是否是成本算法改变
	 */
	private void resetComBoEditValByCostCalMethod(String costCalMethod, int rowIndex, String field, Boolean isChange)  {
		// Sets the range combo options and defaults of a business row for a cost calculation
		// method. RO hides WGRK from plan output and product completion from the completion range.
		// SO and FL hide the work-in-process choices, all resource ranges and two material ranges,
		// and lock transaction type. PZ hides nothing. An empty or other method skips all
		// branches. A method change rebuilds the resourceusetype options; a click on
		// resourceusetype rebuilds only those options and returns before the range combos.
		if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {
			// In sca, the collection type lists lose their automatic options, as in
			// beforeBindData.
			if (AppIdHelper.isSCA(getView())) {
				resetComBoEditVal("completetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL });
				resetComBoEditVal("matcollectway", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT, SysParamEnum.COMPTYPE_TPLIMPORT, SysParamEnum.COMPTYPE_APIINTERFACE, SysParamEnum.COMPTYPE_MANUALENTER },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_TPLIMPORT, SysParamEnum.COMPTYPE_APIINTERFACE, SysParamEnum.COMPTYPE_MANUALENTER });

				resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_API, SysParamEnum.COMPTYPE_MANUAL });
			} else {
				// 成本算法改变时，重置资源使用方式的下拉值
				if (isChange) {
					resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL }, new SysParamEnum[]{});
				}
				// 点击分录中资源使用方式的值，不影响其他字段。
				else if ("resourceusetype".equals(field)) {
					resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL }, new SysParamEnum[]{});
					setEnableForCollectWay(rowIndex);
					return;
				}
			}

			// 分录中的下拉值
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE, new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_WGRK });
			resetComBoEditVal("billrange", WGRK_BILLANGE, new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE });
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] {});

			// 字段默认值
			if ("plancollectrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("plancollecttype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
					}
				}else {
					this.getModel().setValue("plancollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"plancollectrange"});
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("completetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
					}
				}else {
					this.getModel().setValue("billrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"billrange"});
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) this.getModel().getValue("resourceusetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex);
					}
				}else {
					this.getModel().setValue("resourcerange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"resourcerange"});
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) this.getModel().getValue("matcollectway", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
					}
				}else {
					this.getModel().setValue("matcollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"matcollectrange"});
				}
			}

		}

		if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {

			if (isChange) {
				// Under SO or FL, the object-rule resource use option is hidden.
				resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE });
			} else if ("resourceusetype".equals(field)) {
				resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL },
						new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE });
				setEnableForCollectWay(rowIndex);
				return;
			}

			// 下拉值
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE, new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_SCGD, SysParamEnum.BILLRANGE_JHSC_WWGD });
			resetComBoEditVal("billrange", WGRK_BILLANGE, new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE, SysParamEnum.BILLRANGE_WGRK_WWGRK });
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] { SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_WLL });

			// 字段默认值
			if ("plancollectrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("plancollecttype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("plancollectrange", ",WGRK,", rowIndex);
					}
				}else {
					this.getModel().setValue("plancollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"plancollectrange"});
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("completetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex);
					}
				}else {
					this.getModel().setValue("billrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"billrange"});
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) this.getModel().getValue("resourceusetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					// Under SO or FL, an automatic resource range is cleared and locked regardless
					// of focus history.
					this.getModel().setValue("resourcerange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"resourcerange"});
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) this.getModel().getValue("matcollectway", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex);
					}
				}else {
					this.getModel().setValue("matcollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"matcollectrange"});
				}
			}
			// Transaction type is locked for SO and FL rows, as in fillBizParams.
			this.getView().setEnable(false, rowIndex, new String[]{"transactiontype"});
		}

		if(CostObjectEnum.BIZTYPE_PZ.getValue().equals(costCalMethod)) {
			if (isChange) {
				resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL }, new SysParamEnum[]{});
			} else if ("resourceusetype".equals(field)) {
				resetComBoEditVal("resourceusetype", new SysParamEnum[] { SysParamEnum.COMPTYPE_SYS_OBJECTRULE, SysParamEnum.COMPTYPE_EXCEL, SysParamEnum.COMPTYPE_MANUAL }, new SysParamEnum[]{});
				setEnableForCollectWay(rowIndex);
				return;
			}

			// 下拉值
			resetComBoEditVal("plancollectrange", JHSC_BILLANGE, new SysParamEnum[] { });
			resetComBoEditVal("billrange", WGRK_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("resourcerange", ZYHY_BILLANGE, new SysParamEnum[] {});
			resetComBoEditVal("matcollectrange", CLHY_BILLANGE, new SysParamEnum[] {});

			// 字段默认值
			if ("plancollectrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("plancollecttype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
					}
				}else {
					this.getModel().setValue("plancollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"plancollectrange"});
				}
			} else if ("billrange".equals(field)) {
				String completeType = (String) this.getModel().getValue("completetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
					}
				}else {
					this.getModel().setValue("billrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"billrange"});
				}
			} else if ("resourcerange".equals(field)) {
				String resourceuseType = (String) this.getModel().getValue("resourceusetype", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex);
					}
				}else {
					this.getModel().setValue("resourcerange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"resourcerange"});
				}
			} else if ("matcollectrange".equals(field)) {
				String matcollectWay = (String) this.getModel().getValue("matcollectway", rowIndex);
				if(SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
					if(this.getPageCache().get("focusTimes") == null || !this.getPageCache().get("focusTimes").equals(String.valueOf(rowIndex))) {
						this.getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
					}
				}else {
					this.getModel().setValue("matcollectrange", null, rowIndex);
					this.getView().setEnable(false, rowIndex, new String[]{"matcollectrange"});
				}
			}
		}
		// Runs for every method except the early returns, which call it themselves.
		setEnableForCollectWay(rowIndex);
	}

	/**
	 * In aca, the completion and material collection types of the row stay locked whatever else
	 * changes.
	 */
	private void setEnableForCollectWay(int rowIndex) {
		// aca 应用下归集方式不可编辑
		if ("aca".equals(getView().getFormShowParameter().getAppId())) {
			getView().setEnable(false, rowIndex, new String[] {"completetype"});
			getView().setEnable(false, rowIndex, new String[] {"matcollectway"});
		}
	}

	/**
	 * 分录中编辑后值刷新
	 * @param field 字段
	 * @param sysParamEnums 展示
	 * @param needHides 需要隐藏
	 */
	private void resetComBoEditVal(String field, SysParamEnum[] sysParamEnums, SysParamEnum[] needHides) {
		// Rebuilds a combo's options from the first enum array, marking those also in needHides
		// invisible rather than dropping them. The combo control call takes no row index.
		ComboEdit ruleEdit = (ComboEdit)this.getControl(field);
		List<ComboItem> propertyItems = new ArrayList<>(10);
		this.getModel().beginInit();
		for (SysParamEnum sysParamEnum : sysParamEnums) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(sysParamEnum.getValue());
			comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
			if (Arrays.asList(needHides).contains(sysParamEnum)) {
				comboItem.setItemVisible(false);
			}
			propertyItems.add(comboItem);
		}
		ruleEdit.setComboItems(propertyItems);
		this.getModel().endInit();
	}

	/**
	 * 为未设置成本计算方法的核算组织初始化成本对象规则
	 */
	private void updateDataForRule() {
		DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
		if(CadEmptyUtils.isEmpty(params)) {
			return;
		}
		Map<Long, String> needCreateRuleOrgs = new HashMap<>(16);
		for(DynamicObject param : params) {
			Long costcenter = param.getLong("costcenter.id");
			Long org = param.getLong("accountorg.id");
			if(!CadEmptyUtils.isEmpty(org) && CadEmptyUtils.isEmpty(costcenter)) {
				String costCalMethod = CostObjectHelper.getCostCalMethod(org, costcenter);
				if(CadEmptyUtils.isEmpty(costCalMethod)) {
					needCreateRuleOrgs.put(org, param.getString("accountorg.name"));
				}
			}
		}

		if(CadEmptyUtils.isEmpty(needCreateRuleOrgs)) {
			return;
		}

		TXHandle txHandle = TX.required();
		try {
			List<DynamicObject> list = new ArrayList<>(10);
			int pn = 0;
			for(Map.Entry<Long, String> needCreateRuleOrg : needCreateRuleOrgs.entrySet()) {
				final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_costobjectrule");
				dynamicObject.set("number", "CR-00010" + pn);
				dynamicObject.set("name", needCreateRuleOrg.getValue());
				dynamicObject.set("accountorg", needCreateRuleOrg.getKey());
				dynamicObject.set("biztype", "RO");
				dynamicObject.set("rule", "SN");
				dynamicObject.set("sotype", "PB");
				dynamicObject.set("objrule", "CR_SRC");
				dynamicObject.set("objrulename", "CRN_SRC");
				dynamicObject.set("status", "C");
				dynamicObject.set("enable", "1");
				dynamicObject.set("creator", RequestContext.get().getUserId());
				dynamicObject.set("modifier", RequestContext.get().getUserId());
				dynamicObject.set("auditor", RequestContext.get().getUserId());
				dynamicObject.set("createtime", new Date());
				dynamicObject.set("modifytime", new Date());
				dynamicObject.set("auditdate", new Date());
				pn += 1;
				list.add(dynamicObject);
			}
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		}catch (Exception e) {
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("升级失败：%s。", "SysParamSettingEditPlugin_48",
					"macc-cad-formplugin", new Object[0]), e.getMessage()));
		} finally {
			txHandle.close();
		}
	}

	/**
	 * One-time upgrade over every cad_sysparam record with an actorg, across apps and regardless
	 * of permission. It strips ",aca_subelementandmat" from effect control, turns previousmonth
	 * into previousonlymonth when the previous-one-to-n flag was off, sets that flag on, and
	 * removes nextmonth. Example: "previousmonth,nextmonth" with the flag off becomes
	 * "previousonlymonth" with the flag on. Records without an import time scope keep their flag
	 * and scope, but their effect control change is still written by the update of all loaded
	 * records.
	 */
	private void updateDataForTimeScope() {
		QFilter orgFilter = new QFilter("actorg", ">", 0L);
		DynamicObject[] timeDys = BusinessDataServiceHelper.load("cad_sysparam", "importtimescope,ispreviousoneton,effectcontrol",
				new QFilter[]{orgFilter});
		if(CadEmptyUtils.isEmpty(timeDys)) {
			return;
		}

		for(DynamicObject time : timeDys) {
			String effectControl = time.getString("effectcontrol");
			if(!CadEmptyUtils.isEmpty(effectControl) && effectControl.contains(",aca_subelementandmat")) {
				time.set("effectcontrol", effectControl.replace(",aca_subelementandmat", ""));
			}

			String importTimeScope = time.getString("importtimescope");
			if(CadEmptyUtils.isEmpty(importTimeScope)) {
				continue;
			}

			boolean isPreviousOneToN = time.getBoolean("ispreviousoneton");
			List<String> timeScopes = Arrays.asList(importTimeScope.split(","));
			List<String> timeScopesList = new ArrayList<>(timeScopes);
			if(timeScopesList.contains("previousmonth") && !isPreviousOneToN) {
				timeScopesList.remove("previousmonth");
				timeScopesList.add("previousonlymonth");
			}
			time.set("ispreviousoneton", true);

			timeScopesList.remove("nextmonth");

			final String timeScopeStr = StringUtils.join(timeScopesList, ",");
			time.set("importtimescope", timeScopeStr);

		}
		SaveServiceHelper.update(timeDys);
	}

	// Normalises the stored bill range and material collection range settings of every
	// parameter record with an accounting org and saves them back.
	private void updateDataForBizScope() {
		QFilter orgFilter = new QFilter("accountorg", ">", 0L);
		DynamicObject[] rangeDys = BusinessDataServiceHelper.load("cad_sysparam", "billrange,matcollectrange",
				new QFilter[] { orgFilter });
		if (CadEmptyUtils.isEmpty(rangeDys)) {
			return;
		}
		for (DynamicObject range : rangeDys) {

			String billrange = range.getString("billrange");
			String matcollectrange = range.getString("matcollectrange");
			if (!CadEmptyUtils.isEmpty(billrange) || !CadEmptyUtils.isEmpty(matcollectrange)) {
				// defaultString turns a null range into an empty string so that split works. The
				// lists are copied because a list from Arrays.asList cannot shrink.
				List<String> billranges = Arrays.asList(StringUtils.defaultString(billrange).split(","));
				List<String> matcollectranges = Arrays.asList(StringUtils.defaultString(matcollectrange).split(","));
				List<String> billrangesList = new ArrayList<>(billranges);
				List<String> matcollectrangesList = new ArrayList<>(matcollectranges);
				Iterator<String> billRanges = billrangesList.iterator();
				while (billRanges.hasNext()) {
					String s = billRanges.next();
					if (CadEmptyUtils.isEmpty(s)) {
						billRanges.remove();
					}
				}
				Iterator<String> matCollectRanges = matcollectrangesList.iterator();
				while (matCollectRanges.hasNext()) {
					String s = matCollectRanges.next();
					if (CadEmptyUtils.isEmpty(s)) {
						matCollectRanges.remove();
					}
				}

				// Some items are folded into a main item: WIPCOMPELETEBACK into WIPCOMPELETE,
				// PRODUCTCOMPELETEBACK into PRODUCTCOMPELETE, PRO_FALLBACK or PRO_ADD into
				// PRO_GET, and WTL or WBL into WLL. The main item is added only when absent. The
				// removals further down drop any of these items still left, for example PRO_ADD
				// when PRO_FALLBACK matched first.
				if (!billrangesList.contains("WIPCOMPELETE")) {
					if (billrangesList.remove("WIPCOMPELETEBACK")) {
						billrangesList.add("WIPCOMPELETE");
					}
				}
				if (!billrangesList.contains("PRODUCTCOMPELETE")) {
					if (billrangesList.remove("PRODUCTCOMPELETEBACK")) {
						billrangesList.add("PRODUCTCOMPELETE");
					}
				}
				
				if(!matcollectrangesList.contains("PRO_GET")) {
					if(matcollectrangesList.remove("PRO_FALLBACK") || matcollectrangesList.remove("PRO_ADD")) {
						matcollectrangesList.add("PRO_GET");
					}
				}
				
				if(!matcollectrangesList.contains("WLL")) {
					if(matcollectrangesList.remove("WTL") || matcollectrangesList.remove("WBL")) {
						matcollectrangesList.add("WLL");
					}
				}

				billrangesList.remove("WIPCOMPELETEBACK");
				billrangesList.remove("PRODUCTCOMPELETEBACK");
				
				matcollectrangesList.remove("PRO_FALLBACK");
				matcollectrangesList.remove("PRO_ADD");
				matcollectrangesList.remove("WTL");
				matcollectrangesList.remove("WBL");
				
				billrange = StringUtils.join(billrangesList, ",");
				matcollectrange = StringUtils.join(matcollectrangesList, ",");
				// Both ranges are written back comma-wrapped, the format that propertyChanged
				// uses. Example: ",WIPCOMPELETEBACK,PRODUCTCOMPELETE," becomes
				// ",PRODUCTCOMPELETE,WIPCOMPELETE,".
				range.set("billrange", ",".concat(billrange).concat(","));
				range.set("matcollectrange", ",".concat(matcollectrange).concat(","));
			}
		}
		SaveServiceHelper.update(rangeDys);
	}

}
