/*
 * Drives a formula editing dialog: it reads a serialized CRFormula and an optional field tree from
 * the show parameters, and lets the user build the expression in fexpression by clicking tree
 * nodes, operator buttons or a function picker. ftranexpr shows a readable form of the expression
 * in which each variable is replaced by the caption of its tree node. On btnok the edited
 * expression, the default-language description and the translated text are written into a freshly
 * deserialized formula, which is serialized to JSON and returned to the parent view. A translation
 * error stops the return and shows a notification instead. The function picker's result comes back
 * through closedCallBack under the action id btnfunction and is inserted into the expression.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.formplugin.costobject.CostObjectEditPlugin;

/**
 * Handles clicks on the dialog buttons and node clicks on the tv_fields tree; both kinds of
 * listener are attached in registerListener.
 */
public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    private Log logger = LogFactory.getLog(CostObjectEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Confirm, cancel, function picker, clear and backspace keys are dispatched by name in
        // click; every other registered key falls through to clickCompareButton.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
        this.addClickListeners(new String[]{"btnfunction", "clr", "backspace"});
        String[] buttonItems = new String[]{"btnadd",
                "btnsubtraction",
                "btnmultiplication",
                "btndivison",
                "btnequal",
                "btnnotequal",
                "btnlessthen",
                "btnmorethen",
                "btnlessequal",
                "btnmoreequal",
                "btnand",
                "btnor",
                "btnleft",
                "btnright"};
        // Each key in this array needs a case in clickCompareButton; a key without one leaves the
        // token empty, and the click inserts nothing.
        this.addClickListeners(buttonItems);
        // Registering this plugin on tv_fields routes node clicks to treeNodeClick, which inserts
        // the clicked node id into the expression.
        TreeView tv = (TreeView) this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The formula parameter may be blank, in which case deserialize yields a new empty
        // CRFormula and the editor starts empty.
        String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = deserialize(conditonJson);
        this.setFormulaObj(formulaObj);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When treenodes is blank the tree gets only a root captioned with the field-list label,
        // and no field captions are available for translation.
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(json)) {
            this.fillTreeNodes(json);
        } else {
            this.addTreeRootNode();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            // The formula is deserialized again from the original parameter, so its other
            // properties come from the caller and only the expression, description and translated
            // text are overwritten below.
            String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
            CRFormula formulaObj = deserialize(conditonJson);

            // This copies values from the model into formulaObj, the reverse of setFormulaObj.
            this.getFormulaObj(formulaObj);

            // 翻译表达式
            try {
                // A FormulaException is reported with its cause's message when it has a cause,
                // otherwise with its own message; any other exception reports its own message, and
                // both paths return early so the dialog stays open and nothing is returned.
                String tranExpr = this.tranFormula(formulaObj);
                formulaObj.setExprTran(tranExpr);
            } catch (FormulaException ex) {
                this.getView()
                        .showErrorNotification(String.format(
                                ResManager.loadKDString(
                                        "表达式语法错误：%s。",
                                        "FormulaEdit_0",
                                        "bos-designer-plugin"
                                ),
                                ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                return;
            } catch (Exception ex) {

                this.getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString(
                                        "表达式语法错误：%s。",
                                        "FormulaEdit_0",
                                        "bos-designer-plugin"
                                ),
                                ex.getMessage()));
                return;
            }

            // This point is reached only when translation succeeded; the parent receives the whole
            // formula as a JSON string.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "btnfunction")) {
            showFuncSetting();
        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "clr")) {
            // Clearing also resets the cursor to 0, so the next insertion starts at the beginning
            // of the now empty text.
            this.getModel().setValue("fexpression", "");
            FormulaEditHelper.setCursorIndex(this.getView(), "fexpression", 0);
        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "backspace")) {
            FormulaEditHelper.backSpaceExpression(this.getView(), "backspace", "fexpression");
        } else {
            this.clickCompareButton(ctlSource.getKey());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The node id, not its caption, goes into the expression; tranExpression maps ids back to
        // captions only for display.
        FormulaEditHelper.insertExpression(
                this.getView(),
                "tv_fields",
                "fexpression",
                e.getNodeId().toString()
        );
    }

    /**
     * Double clicks do nothing, because a single click already inserts the node.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 在表达式发生变化时，重新解析表达式
        if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
            String expression = (String) this.getModel().getValue("fexpression");

            String tranExpr = "";
            try {
                tranExpr = this.tranExpression(expression);
            } catch (FormulaException formulaEx) {
                // Syntax errors are shown in ftranexpr itself rather than as a notification, so
                // the user sees them while editing.
                tranExpr = formulaEx.getCause() != null ? formulaEx.getCause().getMessage() : formulaEx.getMessage();
            } catch (Exception ex) {
                // Other failures are logged with their stack trace and replaced in ftranexpr by a
                // fixed localized message.
                this.logger.error("表达式语法解析错误，自动翻译失败：", ex);
                tranExpr = ResManager.loadKDString(
                        "表达式语法解析错误，自动翻译失败。",
                        "FormulaEdit_1",
                        "bos-designer-plugin");
            }

            this.getModel().setValue("ftranexpr", tranExpr);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Only showFuncSetting opens a view with this action id; blank return data inserts
        // nothing.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "btnfunction")) {
            // 函数设置界面返回，插入选中的函数
            if (StringUtils.isBlank((Object) closedCallBackEvent.getReturnData())) {
                return;
            }
            this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Returns a new empty CRFormula for a null or blank string; otherwise it returns the result of
     * JSON deserialization.
     */
    protected CRFormula deserialize(String json) {
        CRFormula formulaObj = null;
        if (StringUtils.isBlank(json)) {
            formulaObj = new CRFormula();
        } else {
            formulaObj = (CRFormula) SerializationUtils.fromJsonString(json, CRFormula.class);
        }
        return formulaObj;
    }

    protected void setFormulaObj(CRFormula formulaObj) {
        this.getModel().setValue("fexpression", formulaObj.getExpression());
        // The description's toString() value is what the field shows, while getFormulaObj writes
        // back only the default-language entry.
        this.getModel().setValue("fdescription", formulaObj.getDescription().toString());

        // Unlike propertyChanged, this call has no try block, so a translation exception
        // propagates out of afterCreateNewData.
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        this.getModel().setValue("ftranexpr", tranExpr);

    }

    protected void getFormulaObj(CRFormula formulaObj) {
        String expression = (String) this.getModel().getValue("fexpression");
        formulaObj.setExpression(expression);

        String desc = (String) this.getModel().getValue("fdescription");
        // The edited text is stored only under the default language key; other language entries
        // keep their deserialized values.
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
    }


    private void fillTreeNodes(String strJson) {
        // treenodes holds one serialized TreeNode, which is added as the tree's top node.
        TreeNode node = (TreeNode) SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(node);
    }

    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", "0",
                ResManager.loadKDString("单据字段列表",
                        "FormulaEdit_2",
                        "bos-designer-plugin",
                        new Object[0]));
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(root);
    }

    /**
     * Maps an operator button key to the token it inserts, for example btnlessequal gives <= and
     * btnand gives and; the key is also passed as the source control to insertExpression.
     */
    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "=";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
        }
        // An unknown key leaves compareValue empty, so nothing is inserted.
        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(this.getView(), compareKey, "fexpression", compareValue);
        }
    }

    /**
     * 表达式转译
     */
    protected String tranFormula(CRFormula formulaObj) {
        // 表达式转译
        String expressionDesc = this.tranExpression(formulaObj.getExpression());

        return expressionDesc;
    }

    /**
     * Builds the display form of an expression by replacing each variable with the text of the
     * tree node whose id matches it, and keeps the raw variable when no node is found.
     */
    protected String tranExpression(String expression) {
        // Blank input yields an empty string, and an expression with no variables is returned
        // unchanged.
        if (StringUtils.isBlank(expression)) {
            return "";
        }

        String expressionDesc = expression;
        String[] vars = new String[0];

        // 提取表达式中的变量
        vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            // 表达式中如果没有变量，直接显示变量公式
            return expression;
        }

        // The tree is rebuilt from the show parameter on every call; without the parameter an
        // empty TreeNode is searched.
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        // 变量名字排序处理——从长到短
        List<String> orderVars = new ArrayList<>(10);
        for (String variable : vars) {
            orderVars.add(variable);
        }
        // Longer names sort first, so a variable containing a shorter one is replaced whole before
        // its shorter part; equal lengths sort in reverse lexical order so the order is fixed.
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                } else {
                    // 字符串逆序，保证表达式转译出来后，变量拼接不错位。
                    return o2.compareTo(o1);
                }
            }
        });

        // 变量符号化
        Map<String, String> tmpVariables = new HashMap<>(16);
        int count = 1;
        for (String variable : orderVars) {
            // Two-step replacement: for a+ab the sorted variables are ab then a, giving a+###1###
            // and then ###2###+###1###, after which the markers become captions, so a caption
            // containing another variable name is never rewritten.
            String tempVariable = String.format("###%s###", String.valueOf(count));
            String varCaption = variable;
            TreeNode node = rootNode.getTreeNode(variable, 5);
            if (node != null) {
                // 保存变量和名字对应关系
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            // 为避免表达式变量名字中有类似重复子串，先用唯一标记替换表达式中变量
            expressionDesc = expressionDesc.replace(variable, tempVariable);
            count = count + 1;
        }

        // 替换回变量名字
        for (Map.Entry<String, String> entry : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(entry.getKey(), entry.getValue());
        }
        return expressionDesc;
    }

    private void showFuncSetting() {
        // The function list comes from the functiontypes parameter first and then from the page
        // cache; only when both are blank is the built-in list filtered to the Math, String and
        // Set groups and cached as XML, so later opens skip the filtering.
        String funcsXML = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = this.getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = FunctionTypes.get();

                // 只保留 Math、String、Set 函数分组
                List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
                List<FunctionGroup> removeGroup = new ArrayList<>(6);
                for (FunctionGroup functionGroup : functionGroups) {
                    if (!functionGroup.getId().equals("Math") && !functionGroup.getId().equals("String") && !functionGroup.getId().equals("Set")) {
                        removeGroup.add(functionGroup);
                    }
                }
                // Groups are collected first and removed after the loop, because removing them
                // inside the for-each would throw ConcurrentModificationException on a standard
                // list.
                functionGroups.removeAll(removeGroup);

                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                getPageCache().put("functiontypes", funcsXML);
            }
        }

        String jsonNode = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        // closedCallBack checks this action id to route the picker's result to receiveFuncSetting.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnfunction");
        FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, (Map) null, this.getView(), closeCallBack);
    }

    private void receiveFuncSetting(String funcSetting) {
        // The chosen function text goes into fexpression through the same helper that tree and
        // operator insertions use.
        FormulaEditHelper.insertExpression(this.getView(), "btnfunction", "fexpression", funcSetting);
    }
}
