package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Description: 系统参数设置-编辑 <br>
 */

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

	private static final String TAB_COSTACCOUNTPAGE = "costaccounttabpage";
	private static final String TAB_COSTACCUMULTABPAGE = "costaccumultabpage";
	private static final String TAB_SETTINGTABPAGE = "settingtabpage";
	private static final String PAGECACHE_PREACCOUNTPARAMS = "PreAccountParams";
	private static final String PAGECACHE_PREACCUMULPARAMS = "PreAccumulParams";
	private static final String PAGECACHE_PRETIMEACCUMULPARAMS = "PreTimeAccumulParams";

	private static final SysParamEnum[] JHSC_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_JHSC_SCGD,
			SysParamEnum.BILLRANGE_JHSC_WWGD, SysParamEnum.BILLRANGE_JHSC_WGRK };
	private static final SysParamEnum[] WGRK_BILLANGE = new SysParamEnum[] { SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE,
			SysParamEnum.BILLRANGE_WGRK_WWGRK, SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE };
	private static final SysParamEnum[] ZYHY_BILLANGE = new SysParamEnum[] {
			SysParamEnum.BILLRANGE_ZYHY_PROCESSREPORT, SysParamEnum.BILLRANGE_ZYHY_PROCESSADJUST,
			SysParamEnum.BILLRANGE_ZYHY_MFTORDERREPORT, SysParamEnum.BILLRANGE_ZYHY_WGXHB };
	private static final SysParamEnum[] CLHY_BILLANGE = new SysParamEnum[] {
			SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE,
			SysParamEnum.BILLRANGE_CLHY_WLL, SysParamEnum.BILLRANGE_CLHY_CBTZ };

	private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

	/**
	 * Static, so it is shared by every instance of this plugin in the JVM. Only the first form
	 * opened after the class loads runs the three update steps below; later forms see count above
	 * zero and skip them.
	 */
	private static int count = 0;

	@Override
	public void initialize() {
		super.initialize();
		// 仅首次初始化时更新规则、时间范围和业务范围数据
		if (count == 0) {
			this.updateDataForRule();
			this.updateDataForTimeScope();
			this.updateDataForBizScope();
			count++;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// entryRowClick depends on this row click listener for paramlist.
		EntryGrid paramlist = this.getView().getControl("paramlist");
		paramlist.addRowClickListener(this);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("billrange");
		this.addClickListeners("paramlist");
		this.addClickListeners("settingparmlist");
		this.addListener();
	}

	/**
	 * Relocks range fields only when the clicked row differs from the row cached under
	 * "focusTimes", so clicking the same row again does no work. This method only disables fields
	 * and never re-enables them. Each row needs the four type fields to hold a value, because they
	 * are cast and compared with equals without a null check.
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
		int currentRow = evt.getRow();
		EntryGrid entryGrid = this.getView().getControl("paramlist");
		String fieldKey = entryGrid.getEntryState().getFocusField();
		String planCollectType = (String) this.getModel().getValue("plancollecttype", currentRow);
		String completeType = (String) this.getModel().getValue("completetype", currentRow);
		String resourceuseType = (String) this.getModel().getValue("resourceusetype", currentRow);
		String matcollectWay = (String) this.getModel().getValue("matcollectway", currentRow);
		// String.contains is used on the field key, so the literal must contain the focused key
		// for the match to hold. A focus on "resourceusetype" resets options whatever the row's
		// type values are.
		if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType) && "plancollectrange".contains(fieldKey)
				|| SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType) && "billrange".contains(fieldKey)
				|| SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay) && "matcollectrange".contains(fieldKey)
				|| SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType) && "resourcerange".contains(fieldKey)
				|| "resourceusetype".equals(fieldKey)) {
			resetComBoEditVal(currentRow, fieldKey);
		}
		// Only a focus on restorecalcrange continues. Its options depend on the row's
		// restoredimension: organization dimension offers WIPCOM and TRANSDIRBILL from the three
		// listed, and any other dimension offers only WIPCOM.
		if (!"restorecalcrange".equals(fieldKey)) {
			return;
		}
		String restoreCalcRange = (String) this.getModel().getValue("restoredimension", currentRow);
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
		this.setRestoreGetDataRangeEnable();
		// Redraws accountparamlist only when the row differs from the one last clicked, so the
		// option change above becomes visible.
		this.refresh("accountparamlist", currentRow);
	}

	private void resetComBoEditVal(int currentRow, String field) {
		DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRow);
		DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg", currentRow);
		// A row with no accounting organization leaves the range options and values unchanged.
		if (accountOrg == null) {
			return;
		}
		// Without a cost object rule for the organization, the four range fields get their full
		// option lists back and are cleared. Then the method stops before any method-based
		// filtering.
		if (!CostObjectHelper.isExistCostObjectRule(accountOrg.getLong("id"))) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("请维护核算组织“%s”的成本核算对象规则，然后设置单据范围。",
					"SysParamSettingEditPlugin_0", "macc-cad-formplugin", new Object[0]), accountOrg.getString("name")));
			this.resetComBoEditVal("plancollectrange", JHSC_BILLANGE, JHSC_BILLANGE);
			this.resetComBoEditVal("billrange", WGRK_BILLANGE, WGRK_BILLANGE);
			this.resetComBoEditVal("resourcerange", ZYHY_BILLANGE, ZYHY_BILLANGE);
			this.resetComBoEditVal("matcollectrange", CLHY_BILLANGE, CLHY_BILLANGE);
			this.getModel().setValue("plancollectrange", null, currentRow);
			this.getModel().setValue("billrange", null, currentRow);
			this.getModel().setValue("resourcerange", null, currentRow);
			this.getModel().setValue("matcollectrange", null, currentRow);
			this.refresh(currentRow);
			return;
		}
		// A missing cost center is passed as id 0, so the lookup runs at organization level.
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
			this.refresh(currentRow);
		}
		// The empty-method branch above has no return. It clears the ranges and still falls
		// through to resetComBoEditValByCostCalMethod with the empty value, followed by a second
		// refresh.
		this.resetComBoEditValByCostCalMethod(costCalMethod, currentRow, field, false);
		this.refresh(currentRow);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// For SCA, each call passes all options first and then a second list that omits the
		// system-rule or inner-import option.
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
		this.fillForm();
		EntryGrid entryGrid = (EntryGrid) this.getControl("paramlist");
		// Keeps the accounting organization column pinned while the grid scrolls sideways.
		entryGrid.setColumnProperty("accountorg", "isFixed", true);

		String appNum = AppIdHelper.getCurAppNum(this.getView());

		// The app number decides the combo options here and the hidden fields below. An app that
		// matches none of these branches keeps the options from the form definition.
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
			// For ECA the first container is forced open and cannot be collapsed, since the cost
			// accounting tab and advconap2 are hidden.
			AdvContainer costCollectEntryGrid = (AdvContainer)this.getView().getControl("advconap1");
			costCollectEntryGrid.setCollapse(false);
			costCollectEntryGrid.setCollapseable(false);
		}

		this.getView().setVisible(false, new String[] { "hourexpense" });//隐藏小时费用字段

		// advconap2 stays visible only for users that ImportServiceHelper reports as old users of
		// the business range parameter.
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
	 * Enables restoregetdatarange on a row only if that row's restorecalcrange string contains the
	 * PURINBILL value. The index counter supplies the row number, which the for-each loop does not
	 * give.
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
	 * The last row index is cached per control under "<controlName>_lastIndex", for example
	 * "accountparamlist_lastIndex". The view is updated only on a change of row, and the current
	 * index is always stored afterwards.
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
	 * The option values here are string literals, not enum values. refresh and entryRowClick
	 * compare matcollectway against COMPTYPE_SYS_INNERSYSIMPORT.getValue(), so "INNERSYSIMPORT"
	 * must stay equal to that enum value.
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
	 * SCA effect control offers a single option, SCA_PROALLOCSTD.
	 */
	private ArrayList<ComboItem> getEffectControlComboItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();
		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_PROALLOCSTD.getName()));
		comboItemObj.setValue(SysParamEnum.SCA_PROALLOCSTD.getValue());
		comboItems.add(comboItemObj);
		return comboItems;
	}

	/**
	 * ECA effect control offers a single option, SCA_DIYCOSTDRIVER.
	 */
	private ArrayList<ComboItem> getEcaEffectControlItems() {
		ArrayList<ComboItem> comboItems = new ArrayList<>();
		ComboItem comboItemObj = new ComboItem();
		comboItemObj.setCaption(new LocaleString(SysParamEnum.SCA_DIYCOSTDRIVER.getName()));
		comboItemObj.setValue(SysParamEnum.SCA_DIYCOSTDRIVER.getValue());
		comboItems.add(comboItemObj);
		return comboItems;
	}

	/**
	 * The template import caption comes from a resource string, while the other captions reuse the
	 * enum names.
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

}
