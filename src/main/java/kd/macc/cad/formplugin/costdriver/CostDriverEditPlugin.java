/*
 * Drives the cost driver edit form by keeping field visibility, enabled state, required flags and
 * dependent values consistent as the user edits. Stored formulas reference other cost drivers by
 * id; beforeBindData and showFormulaEdit rewrite those ids to driver numbers, and the modal
 * editor's result comes back through closedCallBack into the formula and formulastr fields.
 * afterBindData sets the initial layout from allocclass, islinkresource and the copy-source
 * parameter, and propertyChanged then keeps the fields in step as values change. The flags
 * isrelatedwork, islinkresource and iscomplexcd are kept mutually exclusive, and a material-level
 * allocclass turns all three off. The cost type field is shown and required only when the formula
 * text contains one of the two driver numbers held in the constants.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostDriverEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
  * 成本动因编辑插件
  * 
  */
public class CostDriverEditPlugin extends AbstractBillPlugIn {
	/**
	 * Cost-driver numbers searched for as plain substrings of the formula expression; a match
	 * makes the costtype field visible and required, and can fill a default cost type after
	 * formula editing.
	 */
	private static final String MATNUM_NUM = "CD_ACA000018_sys";
	private static final String STANDARD_COST_ACA_NUM = "CD_ACA000020_sys";

	@Override
	public void registerListener(EventObject e) {
		// Before the cost type picker opens, a create organization must already be chosen;
		// otherwise the picker is cancelled with an error. The list is then narrowed to the cost
		// type ids CostTypeHelper returns for that organization.
		super.registerListener(e);
		// 注册公式编辑按钮“formulastr”单击事件
		addClickListeners("formulastr");
		
		BasedataEdit costType = (BasedataEdit) this.getControl("costtype");
		costType.addBeforeF7SelectListener((v) -> {
					DynamicObject createOrg = this.getModel().getDataEntity().getDynamicObject("createorg");
					if (createOrg == null) {
						this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CostDriverEditPlugin_6", "macc-cad-formplugin",
								new Object[0]));
						v.setCancel(true);
						return;
					}
				List<Long> costTypeIds = CostTypeHelper.getCostTypeIdsByOrg(createOrg.getLong("id"));
				QFilter idFilter = new QFilter("id", "in", costTypeIds);
				List<QFilter> qFilters = ((ListShowParameter) v.getFormShowParameter()).getListFilterParameter()
						.getQFilters();
				qFilters.add(idFilter);
		});
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Stored formulas hold driver ids, so they are rewritten to driver numbers before the form
		// shows them.
		String formula = (String) this.getModel().getValue("formula");
		formula = tranFidToNumber(formula);
		this.getModel().setValue("formula", formula);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
		// 调用changeLinkResource初始化关联资源相关数据
		this.getModel().beginInit();
		this.changeLinkResource((Boolean) this.getModel().getValue("islinkresource"));
		this.getModel().endInit();
		// 按应用初始化分配层级下拉项
		this.initEcaApp();
		// 设置 是否检测关联作业活动 字段enable
		String allocclass = String.valueOf(this.getModel().getValue("allocclass"));
		// Activity linking is allowed only for COSTCENTER allocation, and resource linking and
		// complex drivers are blocked for MATERIAL and MATERIALGROUP; propertyChanged applies the
		// same rules when allocclass changes.
		this.getView().setEnable(!"COSTOBJECT".equals(allocclass) && (!"MATERIAL".equals(allocclass)) && (!"MATERIALGROUP".equals(allocclass)),
				"isrelatedwork");
		// 设置 开启关联资源 字段enable
		this.getView().setEnable(!"MATERIAL".equals(allocclass) && (!"MATERIALGROUP".equals(allocclass)),
				"islinkresource","iscomplexcd");
		// 系统预置 字段不可编辑
		this.getView().setEnable(Boolean.valueOf(false), "issys");
		setCostTypeVisible(this.getModel().getDataEntity().getString("formula"));

		setIsMatGroupCal();
		BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// A copyCostDriverId custom parameter means the bill was opened as a copy of another
		// driver, so the structural flags are locked.
		boolean hasSrcCostDriver = (param.getCustomParam("copyCostDriverId") != null);
		// 源成本动因有值时
		if (hasSrcCostDriver) {
			this.getView().setEnable(Boolean.valueOf(false),
					new String[] { "allocclass", "isrelatedwork", "islinkresource", "iscomplexcd","ismatgroupcal" });
		}
		// The join and weight options are shown when a source driver is already stored, or when a
		// new bill was created from a copy, in which case the source id is written into
		// srccostdriver.
		boolean showJoin = !CadEmptyUtils.isEmpty((Long) getModel().getValue("srccostdriver"));
		if (OperationStatus.ADDNEW.equals(status)) {
			if (hasSrcCostDriver) {
				this.getModel().setValue("srccostdriver", param.getCustomParam("copyCostDriverId"));
				showJoin = true;
			}
		}
		this.getView().setVisible(showJoin, new String[] { "isjoin", "isweight", "issecond" });
		// The setValue calls made during binding would otherwise leave the new or loaded bill
		// marked as modified.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Hidden in the SCA app. Otherwise ismatgroupcal mirrors whether allocclass is MATERIALGROUP
	 * and is editable only in that case, so switching away from MATERIALGROUP also resets it to
	 * false.
	 */
	private void setIsMatGroupCal() {
		if (AppIdHelper.isSCA(this.getView())) {
			this.getView().setVisible(false, new String[] { "ismatgroupcal" });
		} else {
			String allocClass = (String) this.getModel().getValue("allocclass");
			boolean isMatGroup = "MATERIALGROUP".equals(allocClass);
			this.getModel().setValue("ismatgroupcal", isMatGroup);
			this.getView().setEnable(isMatGroup, new String[] { "ismatgroupcal" });
		}
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// If the display text was cleared, the stored formula is dropped too, so the editor opens
		// empty instead of showing the old expression.
		if ("formulastr".equals(control.getKey())) {
			String formulaStr = (String) this.getModel().getValue("formulastr");
			if (StringUtils.isBlank(formulaStr)) {
				this.getModel().setValue("formula", null);
			}
			
			this.showFormulaEdit();
			
		}
	}

	/**
	 * Rebuilds the allocclass combo with four fixed options. In the eca app the MATERIAL option
	 * and the activity and resource link switches are hidden.
	 */
	private void initEcaApp() {
		// 按应用设置分配层级下拉项
		Boolean isEca = "eca".equals(AppIdHelper.getCurAppNum(this.getView()));
		ComboEdit allocClassCom = (ComboEdit) this.getControl("allocclass");
		Map<String, LocaleString> allocClassMap = new HashMap<>(4);
		allocClassMap.put("COSTCENTER", new LocaleString(
				ResManager.loadKDString("成本中心", "CostDriverEditPlugin_2", "macc-cad-formplugin", new Object[0])));
		allocClassMap.put("MATERIAL",
				new LocaleString(ResManager.loadKDString("物料", "CostDriverEditPlugin_3", "macc-cad-formplugin", new Object[0])));
		allocClassMap
				.put(
						"COSTOBJECT", new LocaleString(ResManager.loadKDString("成本核算对象", "CostDriverEditPlugin_4",
								"macc-cad-formplugin", new Object[0])));
		allocClassMap.put("MATERIALGROUP", new LocaleString(
				ResManager.loadKDString("物料分类", "CostDriverEditPlugin_5", "macc-cad-formplugin", new Object[0])));
		List<ComboItem> comboItems = new ArrayList<>(allocClassMap.size()); 

		for (Map.Entry<String, LocaleString> entry : allocClassMap.entrySet()) {
			ComboItem item = new ComboItem();
			item.setValue(entry.getKey());
			item.setCaption((LocaleString) entry.getValue());
			if ("MATERIAL".equals(entry.getKey())) {
				item.setItemVisible(!isEca);
			}

			comboItems.add(item);
		}

		allocClassCom.setComboItems(comboItems);

		this.getView().setVisible(!isEca, new String[] { "isrelatedwork","islinkresource" });
	}

	
	
	/**
	 * Opens the cad_formula form modally with two JSON parameters: the tree of selectable drivers
	 * and a serialized CRFormula holding the current expression, already rewritten from ids to
	 * numbers. The result arrives in closedCallBack under action id fillFormula.
	 */
	private void showFormulaEdit() {
		FormShowParameter formShowParameter = new FormShowParameter();
		String formula = (String) getModel().getValue("formula");
		formula = tranFidToNumber(formula);
		String json = buildLeftTree();
		CRFormula formulaObj = new CRFormula();
		formulaObj.setExpression(formula);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("cad_formula");
		formShowParameter.setCustomParam("treenodes", json);
		formShowParameter.setCustomParam("formula", SerializationUtils.toJsonString(formulaObj));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "fillFormula"));
		getView().showForm(formShowParameter);
	}
	
	
	/**
	 * Splits the whitespace-free formula on every non-digit character, treats each all-digit token
	 * as a candidate id, queries cad_costdriver for them, and replaces each matched id with that
	 * driver's number in the original formula. For example, "101+202" with driver 101 numbered
	 * CD01 yields "CD01+202". If no id matches, the input comes back unchanged.
	 */
	private String tranFidToNumber(String formula) {
		String numberFormula = formula;
		boolean isNumber = true;
		String split = formula.replaceAll("\\s*", "");
		if(StringUtils.isNotEmpty(split)) {
			List<Long> ids = new ArrayList<>();
			// Non-digit characters act as separators, so a formula that already uses driver
			// numbers yields only the digit runs inside those numbers as candidates.
			String[] formulaArr = split.split("\\D");
			if(formulaArr != null) {
				for (String number : formulaArr) {
					if(isInteger(number)) {
						Long id = Long.valueOf(number);
						ids.add(id);
					}
				}
			}
			
			QFilter numberFilter = new QFilter("id", "in", ids);
			DynamicObjectCollection costDriverCollection = QueryServiceHelper.query("cad_costdriver",
					"id,number", new QFilter[]{numberFilter});
			for (DynamicObject driver : costDriverCollection) {
				// The first token equal to the driver's id triggers a replaceAll over the whole
				// formula, so one pass rewrites every occurrence; the break stops further token
				// checks for that driver.
				for (String fid : formulaArr) {
					if(fid.equals(driver.getString("id"))) {
						String number = driver.getString("number");
						formula = formula.replaceAll(fid, number);
						isNumber = false;
						break;
					}
				}
				
			}
		} 
		
		if(isNumber) {
			return numberFormula;
		}
		return formula;
	}
	
	/**
	 * Blank input is rejected first, so the [0-9]* pattern effectively requires one or more
	 * digits; "12" passes, while "" and "1a" fail.
	 */
	public static boolean isInteger(String str) {
		if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();  
    }

	/**
	 * Produces a one-level tree: a root node with id "1" and one child per enabled, audited driver
	 * of the form's app, keyed by driver number and labelled with its name. Because the keys are
	 * numbers, the editor returns expressions written in numbers.
	 */
	private String buildLeftTree() {
		String rootText = ResManager.loadKDString("成本动因", "CostDriverEditPlugin_0", "macc-cad-formplugin", new Object[0]);
		TreeNode root = new TreeNode(null, "1", rootText);
		List<TreeNode> childs = new ArrayList<>();
		// 准备查询参数
		// 用来查询启用状态的成本动因
		QFilter enableFilter = new QFilter("enable", "=", '1');
		// 'C'为已审核状态
		QFilter statusFitler = new QFilter("status", "=", 'C');
		// 容器中的appId
		QFilter appFilter = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());
		DynamicObjectCollection query = QueryServiceHelper.query("cad_costdriver", "name,number",
				new QFilter[] { enableFilter, statusFitler, appFilter });

		for (DynamicObject costDriver : query) {
			String number = costDriver.getString("number");
			String name = costDriver.getString("name");
			TreeNode treeNode = new TreeNode(root.getId(), number, name);
			childs.add(treeNode);
		}
		root.addChildren(childs);
		root.setExpend(true);
		String json = SerializationUtils.toJsonString(root);
		return json;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("fillFormula".equals(actionId)) {
			// Only a non-empty return with a non-null expression updates the bill; a cancelled
			// editor leaves formula and formulastr untouched.
			String formulaJSON = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isNotEmpty(formulaJSON)) {
				CRFormula formulaObj = (CRFormula) SerializationUtils.fromJsonString(formulaJSON, CRFormula.class);
				if (formulaObj != null && formulaObj.getExpression() != null) {
					String expression = formulaObj.getExpression();
					// Visibility is recalculated from the newly returned expression before the
					// default cost type is considered.
					setCostTypeVisible(expression);
					//若公式包含物料、标准成本，则默认成本类型为创建组织关联的成本类型，否则不默认；若创建组织关联成本类型只有一个，则默认携带；如果创建组织关联成本类型大于一个，则不携带默认值
					if (!StringUtils.isEmpty(expression) && (expression.contains(MATNUM_NUM)
							|| expression.contains(STANDARD_COST_ACA_NUM))) {
						DynamicObject createOrg = this.getModel().getDataEntity().getDynamicObject("createorg");
						// 首先判断是否有组织，如果没有组织直接不用查询
						if (createOrg != null) {
							List<Long> ids = CostTypeHelper.getCostTypeIdsByOrg(createOrg.getLong("id"));
							// A default is written only when the organization has exactly one cost
							// type; with zero or several, costtype keeps its current value.
							if (ids != null && ids.size() == 1) {
								this.getModel().setValue("costtype", ids.get(0));
							}
						}
					}
					// formula keeps the raw expression and formulastr keeps the editor's
					// translated display text; beforeDoOperation later relies on formulastr to
					// decide whether formula survives.
					this.getModel().setValue("formula",expression );
					this.getModel().setValue("formulastr", formulaObj.getExprTran());
				}
			}
		}
	}
	/**
	 * Shows the cost type and marks it required when either constant's driver number occurs in the
	 * expression; otherwise only hides it.
	 */
	private void setCostTypeVisible(String expression) {
		if(!StringUtils.isEmpty(expression) && (expression.contains(MATNUM_NUM) || expression.contains(STANDARD_COST_ACA_NUM))){
			this.getView().setVisible(true, new String[] { "costtype" });
			BasedataEdit costType = (BasedataEdit) this.getControl("costtype");
			costType.setMustInput(true);
		} else {
			this.getView().setVisible(false, new String[] { "costtype" });
		}
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String name = e.getProperty().getName();
		// Only the first change-set entry is read, giving the new and old values for single-value
		// edits.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		
		switch (name) {
		case "appnum": // 这个是幽灵属性  主动清除 保存时不用保存
			this.getModel().setDataChanged(false);
			break;
		case "islinkresource": // 是否开启关联资源字段值变化
			changeLinkResource((Boolean) newValue);
			break;
		case "matchpattern":
			changeMatchPattern(String.valueOf(newValue));
			break;
		case "isjoin":
			if (!((Boolean) newValue).booleanValue()) {
				// Weighting requires joining: turning isjoin off clears isweight, and turning
				// isweight on sets isjoin, so isweight true with isjoin false is never kept.
				this.getModel().setValue("isweight", Boolean.valueOf(false));
			}
			break;
		case "isweight":
			if (((Boolean) newValue).booleanValue()) {
				this.getModel().setValue("isjoin", Boolean.valueOf(true));
			}
			break;
		case "allocclass": {
			Boolean isrelatedwork = (Boolean) this.getModel().getValue("isrelatedwork");
			String newValueStr = String.valueOf(newValue);
			// The old value is restored inside beginInit/endInit so the rollback is written as
			// initialization instead of a new user edit, and the method returns before the other
			// allocclass rules run.
			if ((isrelatedwork.booleanValue()) && ("COSTOBJECT".equals(newValueStr))) {
				this.getView().showTipNotification(ResManager
						.loadKDString("分配层级为“成本核算对象”时无法关联作业活动，请先关闭作业活动开关再进行操作。",
						"CostDriverEditPlugin_1", "macc-cad-formplugin", new Object[0]));

				this.getModel().beginInit();
				this.getModel().setValue("allocclass", oldValue);
				this.getModel().endInit();
				return;
			}
			// Both MATERIAL and MATERIALGROUP count as material-level allocation, which forces off
			// activity linking, resource linking and complex drivers.
			boolean isMaterial=("MATERIAL".equals(newValueStr) || ("MATERIALGROUP".equals(newValueStr)));
			// 设置 是否检测关联作业活动 字段enable
			this.getView().setEnable(!"COSTOBJECT".equals(newValueStr) && !isMaterial,
					new String[] { "isrelatedwork" });
			// 设置 开启关联资源 字段enable
			this.getView().setEnable(!isMaterial, new String[] { "islinkresource","iscomplexcd" });
			
			if ((isMaterial)) {
				this.getModel().setValue("isrelatedwork", Boolean.valueOf(false));
				this.getModel().setValue("islinkresource", Boolean.valueOf(false));
				this.getModel().setValue("iscomplexcd", Boolean.valueOf(false));
				this.getView().setVisible(false, new String[] { "costtype" });
			}

			setIsMatGroupCal();
			break;
		}
		case "iscomplexcd":
			Boolean complexcd = (Boolean) newValue;
			// A complex driver excludes activity and resource linking, so both switches are
			// cleared along with the chosen work activity.
			if (complexcd) {
				this.getModel().setValue("isrelatedwork", Boolean.valueOf(false));
				this.getModel().setValue("workactivity", null);
				this.getModel().setValue("islinkresource", Boolean.valueOf(false));
				String formula = this.getModel().getDataEntity().getString("formula");
				// Only the MATNUM_NUM number brings the cost type back here; STANDARD_COST_ACA_NUM
				// alone does not re-show it.
				if(!CadEmptyUtils.isEmpty(formula) && formula.contains(MATNUM_NUM)) {
					this.getView().setVisible(true, new String[] { "costtype" });
				}
			} else {
				this.getView().setVisible(false, new String[] { "costtype" });
			}
			break;
		case "isrelatedwork":
			Boolean isrelatedwork = (Boolean) newValue;
			boolean iscomplexcd=this.getModel().getDataEntity().getBoolean("iscomplexcd");
			// Turning on activity linking while a complex driver is set discards the complex
			// setting and its formula.
			if(isrelatedwork&&iscomplexcd) {
				this.getModel().setValue("iscomplexcd", Boolean.valueOf(false));
				this.getModel().setValue("formula", null);
				this.getModel().setValue("formulastr", null);
			}
			if (!isrelatedwork) {
				this.getModel().setValue("workactivity", null);
			} else {
				// Activity linking and resource linking exclude each other; turning activity
				// linking off also drops the chosen work activity.
				this.getModel().setValue("islinkresource", Boolean.valueOf(false));
			}
			break;
		}
	}

	/**
	 * Switches between the resource and resource-type fields and requires only the field that
	 * matches the chosen pattern.
	 */
	private void changeMatchPattern(String newValueMatch) {
		this.setVisibleFileName(newValueMatch);
		this.setFileMustInputMul(CostDriverEnum.PATTERN_RESOURCE.getValue().equals(newValueMatch), "resource");
		this.setFileMustInput(CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(newValueMatch), "resourcetype");
	}

	/**
	 * When resource linking is turned on, matchpattern and matchreport become required and
	 * visible, with the pattern defaulting to resource matching if empty. Complex-driver and
	 * activity settings and the formula are cleared. When turned off, the resource fields are
	 * hidden, reset to their defaults inside init mode, and made optional.
	 */
	private void changeLinkResource(Boolean newValue) {
		this.setFileMustInput(newValue, "matchpattern");
		this.setFileMustInput(newValue, "matchreport");

		if (newValue) {
			this.getView().setVisible(true, new String[] { "matchpattern", "matchreport" });
			Object matchpattern = this.getModel().getValue("matchpattern");
			if ((matchpattern == null) || ("".equals(matchpattern))) {
				this.getModel().setValue("matchpattern", CostDriverEnum.PATTERN_RESOURCE.getValue());
			} else {
				this.setFileMustInputMul(CostDriverEnum.PATTERN_RESOURCE.getValue().equals(matchpattern), "resource");
				this.setFileMustInput(CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(matchpattern),
						"resourcetype");
			}

			// The pattern is read back after any default was written, and its field layout is
			// applied directly so it also holds when the value was set without a change event, as
			// during afterBindData's init block.
			String newValueMatch = String.valueOf(this.getModel().getValue("matchpattern"));

			this.setVisibleFileName(newValueMatch);

			this.getModel().setValue("isrelatedwork", Boolean.valueOf(false));
			this.getModel().setValue("iscomplexcd", Boolean.valueOf(false));
			this.getModel().setValue("formula", null);
			this.getModel().setValue("formulastr", null);

			this.getView().updateView("matchpattern");
		} else {
			this.getView().setVisible(false, new String[] { "matchpattern", "matchreport", "resource", "resourcetype" });
			this.getModel().beginInit();
			this.getModel().setValue("matchpattern", CostDriverEnum.PATTERN_RESOURCE.getValue());
			this.getModel().setValue("resource", null);
			this.getModel().setValue("resourcetype", null);
			this.getModel().setValue("matchreport", CostDriverEnum.MATCH_TOTAL.getValue());
			this.getModel().endInit();
			this.setFileMustInputMul(false, "resource");
			this.setFileMustInput(false, "resourcetype");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// A blank display text means the formula was removed, so the stored formula is cleared
		// before the operation proceeds.
		String formulaStr = (String) this.getModel().getValue("formulastr");
		if (StringUtils.isBlank(formulaStr)) {
			this.getModel().setValue("formula", null);
		} 
		
		
		super.beforeDoOperation(args);
	}

	/**
	 * Casts the control to ComboEdit and skips silently when no control has that key.
	 */
	private void setFileMustInput(Boolean mustInput, String fileName) {
		ComboEdit matchpatternEdit = (ComboEdit) this.getView().getControl(fileName);
		if (matchpatternEdit != null) {
			matchpatternEdit.setMustInput(mustInput);
		}
	}

	/**
	 * Same as setFileMustInput, but for multi-select basedata controls such as resource.
	 */
	private void setFileMustInputMul(Boolean mustInput, String fileName) {
		MulBasedataEdit matchpatternEdit = (MulBasedataEdit) this.getView().getControl(fileName);
		if (matchpatternEdit != null) {
			matchpatternEdit.setMustInput(mustInput);
		}
	}

	/**
	 * Whichever of resource and resourcetype is hidden also has its value cleared. For an unknown
	 * pattern both are hidden and cleared.
	 */
	private void setVisibleFileName(String newValue) {
		if (CostDriverEnum.PATTERN_RESOURCE.getValue().equals(newValue)) {
			this.getView().setVisible(true, new String[] { "resource" });
			this.getView().setVisible(false, new String[] { "resourcetype" });
			this.getModel().setValue("resourcetype", null);
		} else if (CostDriverEnum.PATTERN_RESOURCETYPE.getValue().equals(newValue)) {
			this.getView().setVisible(false, new String[] { "resource" });
			this.getModel().setValue("resource", null);
			this.getView().setVisible(true, new String[] { "resourcetype" });
		} else {
			this.getView().setVisible(false, new String[] { "resource", "resourcetype" });
			this.getModel().setValue("resource", null);
			this.getModel().setValue("resourcetype", null);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Imported rows get the current app number, matching how new bills are stamped in
		// afterBindData.
		sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
	}
}
