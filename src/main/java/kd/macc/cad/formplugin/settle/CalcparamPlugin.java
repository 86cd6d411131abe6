/*
 * Shows a wizard's calculation parameters in a child form and sends the edited values back to the
 * parent form. Before binding, the JSON text passed in the "defaultparam" custom parameter is
 * parsed into an Acawipcalwizard and copied field by field into the model. Clicking "btnok" reads
 * the same fields back, serializes them to JSON, hands that string to the parent view and then
 * closes this form.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.model.Acawipcalwizard;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 成本核算向导核算参数tip页面的插件。
 * @see Acawipcalwizard
 */

public class CalcparamPlugin extends AbstractFormPlugin {

	private final static Log logger = LogFactory.getLog(CalcparamPlugin.class);


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only "btnok" is registered, so click reacts to no other key.
		addClickListeners(new String[] { "btnok" });
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if("btnok".equalsIgnoreCase(key)) {
			//将算法参数实体对象，转换为json字符串参数
			returnDataToParent();
		}
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//从表单向导，传递过来算法参数实体对象的json字符串
		Object defaultparam = getView().getFormShowParameter().getCustomParam("defaultparam");
		//将文本参数，转换为实体对象，再进行参数列表值的初始化处理
		if (ObjectUtils.isNotEmpty(defaultparam)) {
			Acawipcalwizard acawipcalwizard = null;
			try {
				// If the text is not valid JSON for Acawipcalwizard, the error is logged and a new
				// empty Acawipcalwizard is bound instead, so the form still opens with whatever
				// its getters return by default.
				acawipcalwizard = SerializationUtils.fromJsonString((String) defaultparam,
						Acawipcalwizard.class);
			} catch (Exception ex) {
				logger.error("CalcparamPlugin -> beforeBindData -> fromJsonString报错:",ex);
				acawipcalwizard = new Acawipcalwizard();
			}
			//各参数，设置到控件中
			getModel().setValue("matlevelonecalout", acawipcalwizard.getMatlevelonecalout());
			getModel().setValue("allinvmatcalout", acawipcalwizard.getAllinvmatcalout());
			getModel().setValue("calcreduct", acawipcalwizard.getCalcreduct());
			getModel().setValue("calccmpanal", acawipcalwizard.getCalccmpanal());
			getModel().setValue("nestmatautorework", acawipcalwizard.getNestmatautorework());
			getModel().setValue("importfacttransfer", acawipcalwizard.getImportfacttransfer());
			getModel().setValue("calcsize", acawipcalwizard.getCalcsize());
			getModel().setValue("negaunitpricedeal", acawipcalwizard.getNegaunitpricedeal());
			getModel().setValue("calscheme", acawipcalwizard.getCalscheme());

			// Hiding both buttons leaves no way to send values back to the parent. This check sits
			// inside the non-empty branch, so it applies only when "defaultparam" was supplied.
			Boolean hideflag = (Boolean)getView().getFormShowParameter().getCustomParam("hideflag");
			if(hideflag!=null && hideflag) {
				getView().setVisible(false, "btncancel","btnok");
			}
		}

	}


	/**
	 * 将算法参数实体对象，转换为json字符串参数
	 * 实体对象的json序列化
	 */
	private void returnDataToParent() {
		Acawipcalwizard acawipcalwizard = new Acawipcalwizard();
		acawipcalwizard.setMatlevelonecalout((Boolean)getModel().getValue("matlevelonecalout"));
		acawipcalwizard.setAllinvmatcalout((Boolean)getModel().getValue("allinvmatcalout"));
		acawipcalwizard.setCalcreduct((Boolean)getModel().getValue("calcreduct"));
		acawipcalwizard.setCalccmpanal((Boolean)getModel().getValue("calccmpanal"));
		acawipcalwizard.setNestmatautorework((Boolean)getModel().getValue("nestmatautorework"));
		acawipcalwizard.setImportfacttransfer((Boolean)getModel().getValue("importfacttransfer"));
		acawipcalwizard.setCalcsize((Integer)getModel().getValue("calcsize"));
		acawipcalwizard.setNegaunitpricedeal((Boolean)getModel().getValue("negaunitpricedeal"));

		// The scheme field holds a base-data object, but only its id is stored. When no scheme is
		// chosen, the id is left unset on the new object.
		DynamicObject calScheme = (DynamicObject)getModel().getValue("calscheme");
		if(calScheme != null) {
			acawipcalwizard.setCalscheme(calScheme.getLong("id"));
		}

		//将算法参数实体对象，转换为json字符串参数
		String filterString = null;
		try {
			filterString = SerializationUtils.toJsonString(acawipcalwizard);
		} catch (Exception e) {
			logger.error("CalcparamPlugin -> beforeBindData -> toJsonString报错:", e);
		}

		//传回上层界面
		getView().returnDataToParent(filterString);
		//关闭子页面
		getView().close();
	}

}
