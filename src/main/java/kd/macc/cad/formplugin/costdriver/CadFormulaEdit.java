/*
 * Extends the platform formula editor for cost-driver formulas. On OK it rejects any expression
 * longer than 2000 characters: the entered text, its translated text, or the text with each
 * cost-driver number replaced by its stored id. Any error thrown while handling a click is shown
 * as an error notification instead of being propagated. After data binding, a field tree passed as
 * the JSON custom parameter "treenodes" is loaded. Clicking any node except the root inserts that
 * node's id into the expression, and "@autoCal" is displayed as a localized auto-calculation
 * label.
 */
package kd.macc.cad.formplugin.costdriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadFormulaEdit extends FormulaEdit {

	/**
	 * Id of the field tree's root node; it is expanded after loading and ignored when clicked.
	 */
	private static final String ROOT_NODE_ID = "1";
	private static final int EXPRESSION_MAX_LENGTH = 2000;

	public void click(EventObject evt) {
		try {
			Control ctlSource = (Control) evt.getSource();
			if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
				String expression = (String) this.getModel().getValue("fexpression");
				String tranExpr = (String) this.getModel().getValue("ftranexpr");
				// The id-based length is checked as well, so a formula that fits with numbers can
				// still be rejected once the numbers become ids.
				boolean isFidMax = checkFidLength(expression);
				if (isFidMax || expression.length() > EXPRESSION_MAX_LENGTH
						|| tranExpr.length() > EXPRESSION_MAX_LENGTH) {
					// 公式长度不能超过2000。
					getView().showErrorNotification(
							ResManager.loadKDString("公式长度不能超过2000。", "CadFormulaEdit_0", "macc-cad-formplugin", new Object[0]));
					return;
				}

			}
			// Clicks on other controls, and OK clicks that pass the length checks, reach the base
			// handler.
			super.click(evt);
		} catch (Throwable e) {
			// 公式解析失败
			String errorMessage = e.getMessage();
			// A blank exception message is replaced by a generic localized text, so the
			// notification is never empty.
			if (StringUtils.isBlank(errorMessage)) {
				errorMessage = ResManager.loadKDString("公式解析失败", "CadFormulaEdit_1", "macc-cad-formplugin", new Object[0]);
			}
			this.getView().showErrorNotification(errorMessage);
			return;
		}
	}

	private boolean checkFidLength(String expression) {

		if (StringUtils.isNotEmpty(expression)) {

			// 替换成成本动因id
			List<String> numbers = getNumbers(expression);
			// All numbers found in the formula are looked up in one query against cad_costdriver.
			QFilter numberFilter = new QFilter("number", "in", numbers);
			DynamicObjectCollection costDriverCollection = QueryServiceHelper.query("cad_costdriver", "id,number",
					new QFilter[] { numberFilter });
			Map<String, String> driverNumFidMap = new HashMap<>();
			for (DynamicObject driver : costDriverCollection) {
				driverNumFidMap.put(driver.getString("number"), driver.getString("id"));
			}

			for (String number : numbers) {
				// replaceAll swaps every occurrence of the number. For example, a 5-character
				// number whose id is 12 characters long adds 7 characters per occurrence.
				expression = expression.replaceAll(number, driverNumFidMap.get(number));
			}
			if (expression.length() > EXPRESSION_MAX_LENGTH) {
				return true;
			}
		}
		return false;
	}

	private List<String> getNumbers(String formula) {
		List<String> list = new ArrayList<String>();
		// Null or empty formulas yield an empty list, so nothing is queried or replaced.
		if (StringUtils.isEmpty(formula)) {
			return list;
		}
		// 提取公式中的变量编码
		String[] numbers = FormulaEngine.extractVariables(formula);
		return Arrays.asList(numbers);
	}

	protected String tranExpression(String expression) {
		if ("@autoCal".equalsIgnoreCase(expression)) {// 系统自动计算
			return ResManager.loadKDString("系统自动计算", "CadFormulaEdit_2", "macc-cad-formplugin", new Object[0]);
		} else {
			return super.tranExpression(expression);
		}
	}

	public void treeNodeClick(TreeNodeEvent e) {
		String nodeID = e.getNodeId().toString();
		// The root is only a container, so clicking it inserts nothing.
		if (ROOT_NODE_ID.equals(nodeID)) {
			return;
		}

		// The node id, not its display text, is what goes into the expression field.
		FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
	}

	public void afterBindData(EventObject e) {
		// 设置树
		String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
		// Without the parameter, the tree is left unfilled.
		if (StringUtils.isNotBlank(json)) {
			fillTreeNodes(json);
		}
	}

	private void fillTreeNodes(String strJson) {

		TreeNode node = (TreeNode) SerializationUtils.fromJsonString(strJson, TreeNode.class);
		TreeView tree = getView().getControl("tv_fields");
		tree.addNode(node);
		tree.expand(ROOT_NODE_ID);
	}

}
