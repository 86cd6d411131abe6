/*
 * Edit form for a check item that works in one of two modes chosen by "checkmode". Mode "A" relies
 * on the plugin field, which it makes required. Mode "B" relies on a business object plus a custom
 * filter condition. Clicking the filter text opens the cad_condition form modally, passing the
 * object's field tree and the current condition JSON. closedCallBack then stores the returned JSON
 * in customfilter_tag and its readable expression in customfiltertext. Changing the mode or the
 * business object clears the fields that depend on it. Preset items, and items opened from a
 * parent other than bos_list, are shown read-only.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CheckItemEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(CheckItemEdit.class);
	private static final String CHECKMODE = "checkmode";
	private static final String BIZOBJECT = "bizobject";
	private static final String CUSTOMFILTERTEXT = "customfiltertext";
	private static final String CUSTOMFILTER_TAG = "customfilter_tag";
	private static final String PLUGIN = "plugin";

	/**
	 * Apps whose business objects may be picked. The first list applies when the current app is
	 * "sca", the second to any other app.
	 */
	private static final String[] scaBizAppIds = new String[] { "sca", "cad", "cal", "calx" };
	private static final String[] acaBizAppIds = new String[] { "aca", "cad", "cal", "calx" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {CUSTOMFILTERTEXT});
		// If no bizobject control is present, addF7Listener simply skips it.
		this.addF7Listener(this, new String[] {BIZOBJECT});
	}

	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		for (String str : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(str);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		// Visibility is applied only when a mode is already stored. A new record keeps the form's
		// default layout.
		if (this.getModel().getValue(CHECKMODE) != null) {

			setFieldsView((String) this.getModel().getValue(CHECKMODE));
		}

		Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
		// Preset check items are locked against editing.
		if (isPreset) {
			getView().setEnable(false, new String[] { "number", "name", CHECKMODE, BIZOBJECT, CUSTOMFILTERTEXT,
					"description", "errorlog", "opsuggestion", "plugin", "ispreset" });
		}

		String formId = this.getView().getParentView().getFormShowParameter().getFormId();
		// Opened from anything other than a bos_list parent, the form is read-only and cannot be
		// saved.
		if (!"bos_list".equals(formId)) {
			getView().setEnable(false, new String[] { "number", "name", CHECKMODE, BIZOBJECT, CUSTOMFILTERTEXT,
					"description", "errorlog", "opsuggestion", "plugin", "ispreset" });
			getView().setVisible(false, new String[] { "btn_save" });
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.getModel().setValue("appnum",
				this.getView().getFormShowParameter().getAppId());
		String entityId = "cad_checkitem";

		DynamicObject dataInfo = this.getModel().getDataEntity();

		// The number comes from the code rule for cad_checkitem. If the rule yields nothing, the
		// number field is left untouched.
		String number = CodeRuleServiceHelper.getNumber(entityId, dataInfo, null);
		if (!CadEmptyUtils.isEmpty(number)) {
			this.getModel().setValue("number", number);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (CUSTOMFILTERTEXT.equals(key)) {
			doFilterClick(evt);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();

		// A new mode clears the plugin, the business object, the filter text and the condition
		// JSON before the visibility for that mode is applied.
		if (CHECKMODE.equals(key)) {
			this.getModel().setValue(PLUGIN, null);
			this.getModel().setValue(BIZOBJECT, null);
			this.getModel().setValue(CUSTOMFILTERTEXT, null);
			this.getModel().setValue(CUSTOMFILTER_TAG, null);

			setFieldsView(this.getModel().getDataEntity().getString(CHECKMODE));
		} else if (BIZOBJECT.equals(key)) {
			this.getModel().setValue(CUSTOMFILTERTEXT, null);
			this.getModel().setValue(CUSTOMFILTER_TAG, null);
		} else if (CUSTOMFILTERTEXT.equals(key)) {
			// A filter text that has been emptied also clears its stored condition JSON, which
			// keeps the two fields in step. This reset is done between beginInit and endInit.
			this.getModel().beginInit();
			Object object = this.getModel().getValue(CUSTOMFILTERTEXT);
			if (null == object || object.equals("")) {
				this.getModel().setValue(CUSTOMFILTER_TAG, null);
			}
			this.getModel().endInit();
		}
	}

	/**
	 * Mode "A" hides bizobject and the filter text, then shows plugin and makes it required. Mode
	 * "B" does the reverse but does not change the required flag. Any other code leaves the view
	 * unchanged.
	 */
	private void setFieldsView(String checkMode) {
		switch (checkMode) {
		case "A":
			this.getView().setVisible(Boolean.FALSE, new String[] { BIZOBJECT });
			this.getView().setVisible(Boolean.FALSE, new String[] { CUSTOMFILTERTEXT });

			this.getView().setVisible(Boolean.TRUE, new String[] { PLUGIN });
			TextEdit plugin = (TextEdit) this.getControl("plugin");
			plugin.setMustInput(true);
			break;

		case "B":
			this.getView().setVisible(Boolean.TRUE, new String[] { BIZOBJECT });
			this.getView().setVisible(Boolean.TRUE, new String[] { CUSTOMFILTERTEXT });

			this.getView().setVisible(Boolean.FALSE, new String[] { PLUGIN });

			break;

		default:
			break;
		}
	}

	private void doFilterClick(EventObject evt) {
		DynamicObject entityObject = (DynamicObject) getModel().getValue(BIZOBJECT);
		if (entityObject != null) {
			// The primary key of the chosen business object is used as its entity number for the
			// metadata lookup.
			String entityObjectId = String.valueOf(entityObject.getPkValue());
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityObjectId);

			BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
			parameter.setIncludePKField(true);

			TreeNode nodes = EntityParseHelper.buildBillTreeNodes(parameter);

			String nodesJson = SerializationUtils.toJsonString(nodes);

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cad_condition");
			showParameter.setShowTitle(Boolean.FALSE);
			// The condition form receives the field tree JSON, the entity number and the current
			// condition JSON, which may be null if none has been set yet.
			showParameter.getCustomParams().put("treenodes", nodesJson);
			showParameter.getCustomParams().put("entityNumber", entityObjectId);
			String conditionJson = (String) getModel().getValue(CUSTOMFILTER_TAG);
			showParameter.getCustomParams().put("formula", conditionJson);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The action id CUSTOMFILTERTEXT is what closedCallBack checks to route the result.
			showParameter.setCloseCallBack(new CloseCallBack(this, CUSTOMFILTERTEXT));
			getView().showForm(showParameter);
		} else {
			// Without a business object there is no field tree to build, so the click fails with a
			// message.
			throw new KDBizException(ResManager.loadKDString("请选择适用对象。", "CheckItemEdit_0", "macc-cad-formplugin", new Object[0]));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String key = closedCallBackEvent.getActionId();
		String returnData = (String) closedCallBackEvent.getReturnData();
		// A null return leaves both fields unchanged. A blank return clears both to "". Otherwise
		// the JSON is parsed as a CRCondition, the raw JSON is kept in the tag and its getExprTran
		// text is shown.
		if (returnData != null && CUSTOMFILTERTEXT.equals(key)) {
			if (StringUtils.isBlank(returnData)) {
				this.getModel().setValue(CUSTOMFILTER_TAG, "");
				this.getModel().setValue(CUSTOMFILTERTEXT, "");
			} else {
				CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
				this.getModel().setValue(CUSTOMFILTER_TAG, returnData);
				this.getModel().setValue(CUSTOMFILTERTEXT, condition.getExprTran());
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		String appNum = this.getView().getFormShowParameter().getAppId();
		if (BIZOBJECT.equals(key)) {
			// For app "sca" the picker lists objects of the sca, cad, cal and calx apps. Any other
			// app gets aca, cad, cal and calx. In both cases only bill and base form models are
			// listed, and setFilter replaces any earlier list filter.
			QFilter filter = new QFilter("bizappid.number", "in", "sca".equals(appNum) ? scaBizAppIds : acaBizAppIds);
			filter.and(new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" }));
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
		}
	}
}
