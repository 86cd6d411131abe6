package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * description: 系统参数设置 edit plugin
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
	private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);
	/**
	 * 计划产量归集范围
	 */
	private static final SysParamEnum[] JHSC_BILLANGE = {SysParamEnum.BILLRANGE_JHSC_SCGD, SysParamEnum.BILLRANGE_JHSC_WWGD, SysParamEnum.BILLRANGE_JHSC_WGRK};
	/**
	 * 完工入库完工成本计算范围
	 */
	private static final SysParamEnum[] WGRK_BILLANGE = {SysParamEnum.BILLRANGE_WGRK_WIPCOMPELETE, SysParamEnum.BILLRANGE_WGRK_WWGRK, SysParamEnum.BILLRANGE_WGRK_PRODUCTCOMPELETE};
	/**
	 * 材料耗用归集范围
	 */
	private static final SysParamEnum[] CLHY_BILLANGE = {SysParamEnum.BILLRANGE_CLHY_PROGET, SysParamEnum.BILLRANGE_CLHY_GETOUTSTORAGE, SysParamEnum.BILLRANGE_CLHY_WLL, SysParamEnum.BILLRANGE_CLHY_CBTZ};

	/**
	 * 根据成本计算方法重新设置分录下拉框的内容
	 * @param costCalMethod 算法
	 * @param rowIndex row
	 * @param field 当前字段
	 * @param isChange 是否是成本算法改变
	 */
	private void resetComBoEditValByCostCalMethod(String costCalMethod, int rowIndex, String field, Boolean isChange)  {
		// Resets the range options for the RO cost method. SCA hides the system-derived collection
		// options, and other apps rebuild resourceusetype only when the method changed.
		if (CostObjectEnum.BIZTYPE_RO.getValue().equals(costCalMethod)) {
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
					// Clicking the resource usage field returns early, so the range lists and
					// defaults below are left untouched for that row.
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
					// A default is written only when the page cache has no "focusTimes" entry or
					// it holds another row index. Returning to the same row therefore keeps what
					// the user chose instead of resetting the range.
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

		// Under SO or FL, the object-rule choice for resource usage is hidden, and the range lists
		// keep fewer visible options than under RO.
		if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {

			if (isChange) {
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
			// Every resource range option is hidden here, because the shown and hidden lists are
			// the same array.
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
					// With object-rule usage the resource range is cleared and locked. Any other
					// usage type leaves it as it is.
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
			// Transaction type is locked on every SO or FL pass that does not return early.
			this.getView().setEnable(false, rowIndex, new String[]{"transactiontype"});
		}

		// PZ keeps every option visible; its defaults match the RO non-SCA path.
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
		// Runs after any branch, and also when the method matches none of them, so the aca lock is
		// always applied.
		setEnableForCollectWay(rowIndex);
	}

	/**
	 * The lock is applied only for the aca app and only to the given row.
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
		ComboEdit ruleEdit = (ComboEdit)this.getControl(field);
		List<ComboItem> propertyItems = new ArrayList<>(10);
		// The item list is rebuilt between beginInit and endInit. Values in needHides stay in the
		// list with visibility off rather than being dropped, so the full set of options is always
		// present for the field.
		this.getModel().beginInit();
		for (SysParamEnum sysParamEnum : sysParamEnums) {
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(sysParamEnum.getValue());
			comboItem.setCaption(new LocaleString(sysParamEnum.getName()));
			// needHides may be empty, in which case every item is visible.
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
		// Only parameters without a cost centre, at accounting-org level, are candidates for a
		// default rule.
		DynamicObject[] params = queryCostAccumulParams(getView().getFormShowParameter().getAppId());
		if(CadEmptyUtils.isEmpty(params)) {
			return;
		}
		// Keyed by org id, so several parameter rows for one org create only one rule; the last
		// name read wins.
		Map<Long, String> needCreateRuleOrgs = new HashMap<>(16);
		for(DynamicObject param : params) {
			Long costcenter = param.getLong("costcenter.id");
			Long org = param.getLong("accountorg.id");
			if(!CadEmptyUtils.isEmpty(org) && CadEmptyUtils.isEmpty(costcenter)) {
				String costCalMethod = CostObjectHelper.getCostCalMethod(org, costcenter);
				// An org gets a default rule only when no cost calculation method is found for it.
				if(CadEmptyUtils.isEmpty(costCalMethod)) {
					needCreateRuleOrgs.put(org, param.getString("accountorg.name"));
				}
			}
		}

		if(CadEmptyUtils.isEmpty(needCreateRuleOrgs)) {
			return;
		}

		// All new rules are saved under one required transaction.
		TXHandle txHandle = TX.required();
		try {
			List<DynamicObject> list = new ArrayList<>(10);
			int pn = 0;
			for(Map.Entry<Long, String> needCreateRuleOrg : needCreateRuleOrgs.entrySet()) {
				final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_costobjectrule");
				// The number is the fixed prefix plus the loop counter. For example, pn 0 gives
				// "CR-000100" and pn 10 gives "CR-0001010", so numbers are unique only within one
				// call.
				dynamicObject.set("number", "CR-00010" + pn);
				dynamicObject.set("name", needCreateRuleOrg.getValue());
				dynamicObject.set("accountorg", needCreateRuleOrg.getKey());
				dynamicObject.set("biztype", "RO");
				dynamicObject.set("rule", "SN");
				dynamicObject.set("sotype", "PB");
				dynamicObject.set("objrule", "CR_SRC");
				dynamicObject.set("objrulename", "CRN_SRC");
				// Rules are created already audited and enabled, with the current user as creator,
				// modifier and auditor.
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
			// Any failure rolls back every rule in the batch and is reported on the form instead
			// of being rethrown.
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("升级失败：%s。", "SysParamSettingEditPlugin_48",
					"macc-cad-formplugin", new Object[0]), e.getMessage()));
		} finally {
			// The handle is closed on both success and failure.
			txHandle.close();
		}
	}

	private void updateDataForTimeScope() {
		// Only system parameters with a positive actorg are migrated.
		QFilter orgFilter = new QFilter("actorg", ">", 0L);
		DynamicObject[] timeDys = BusinessDataServiceHelper.load("cad_sysparam", "importtimescope,ispreviousoneton,effectcontrol",
				new QFilter[]{orgFilter});
		if(CadEmptyUtils.isEmpty(timeDys)) {
			return;
		}

		for(DynamicObject time : timeDys) {
			String effectControl = time.getString("effectcontrol");
			// Removes every occurrence of the leading-comma token from the effect-control list.
			if(!CadEmptyUtils.isEmpty(effectControl) && effectControl.contains(",aca_subelementandmat")) {
				time.set("effectcontrol", effectControl.replace(",aca_subelementandmat", ""));
			}

			String importTimeScope = time.getString("importtimescope");
			if(CadEmptyUtils.isEmpty(importTimeScope)) {
				continue;
			}

			boolean isPreviousOneToN = time.getBoolean("ispreviousoneton");
			// Arrays.asList gives a fixed-size list, so it is copied before items are removed and
			// added.
			List<String> timeScopes = Arrays.asList(importTimeScope.split(","));
			List<String> timeScopesList = new ArrayList<>(timeScopes);
			// "previousmonth" is converted only while the flag is still false. Because the flag is
			// then set true, a second run leaves the scope unchanged. For example,
			// "previousmonth,nextmonth,currentmonth" becomes "currentmonth,previousonlymonth".
			if(timeScopesList.contains("previousmonth") && !isPreviousOneToN) {
				timeScopesList.remove("previousmonth");
				timeScopesList.add("previousonlymonth");
			}
			time.set("ispreviousoneton", true);

			// "nextmonth" is dropped regardless of the flag; only its first occurrence is removed.
			timeScopesList.remove("nextmonth");

			final String timeScopeStr = StringUtils.join(timeScopesList, ",");
			time.set("importtimescope", timeScopeStr);

		}
		// Every loaded row is written back, including rows skipped for an empty import scope, so
		// their effectcontrol change is kept too.
		SaveServiceHelper.update(timeDys);
	}
}
