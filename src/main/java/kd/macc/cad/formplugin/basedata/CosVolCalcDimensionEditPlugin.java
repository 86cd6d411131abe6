/*
 * Edit-form plugin for a dimension record whose entry rows each pick one field from the
 * "cad_keycol" metadata tree, and whose header name is built from the selected dimension options.
 * Clicking the "fieldname" column builds a tree from the field values already held in the rows and
 * opens it in a modal picker. When the picker closes, closedCallBack writes the chosen node's id
 * and text into the current row's "field" and "fieldname". propertyChanged clears that pair
 * whenever "fieldname" changes, and it rebuilds "name" from the "dimension" multi-select. All
 * model writes are wrapped in beginInit/endInit.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;

public class CosVolCalcDimensionEditPlugin extends AbstractBillPlugIn {
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Registering "fieldname" as a click target is what sends that column's button clicks to
    // click(), which opens the picker.
    addClickListeners(new String[]{"fieldname"});
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control)evt.getSource()).getKey();
    if ("fieldname".equals(key)) {
      this.clickFieldName();
    }
  }

  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    IDataModel model = this.getModel();
    // The endInit at the end runs for every close action, including ones this plugin does not
    // handle, so the init bracket always stays balanced.
    model.beginInit();
    String closeKey = e.getActionId();
    // The result goes to whichever entry row is current at the moment the picker closes.
    int entryIndex = model.getEntryCurrentRowIndex("entryentity");
    if ("fieldNameCol".equals(closeKey)) {
      JSONArray data = this.parseReturnData(e);
      // Only the first selected node is used. A null or empty array leaves the row unchanged.
      if (data != null && !data.isEmpty()) {
        // The node's "id" becomes the stored field key and its "text" the display name. Both cells
        // are refreshed so the grid shows them straight away.
        JSONObject info = data.getJSONObject(0);
        String field = info.getString("id");
        String fieldName = info.getString("text");
        model.setValue("fieldname", fieldName, entryIndex);
        model.setValue("field", field, entryIndex);
        this.getView().updateView("fieldname", entryIndex);
        this.getView().updateView("field", entryIndex);
      }
    }
    model.endInit();
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    IDataModel model = this.getModel();
    model.beginInit();
    String name = e.getProperty().getName();
    // Any change to "fieldname" that reaches this handler empties both columns on the current row,
    // so a value typed in is not kept. Both columns get their values from the picker result in
    // closedCallBack.
    if ("fieldname".equals(name)) {
      int entryIndex = model.getEntryCurrentRowIndex("entryentity");
      model.setValue("fieldname", null, entryIndex);
      model.setValue("field", null, entryIndex);
      this.getView().updateView("fieldname", entryIndex);
      this.getView().updateView("field", entryIndex);
    }

    // When the dimension selection changes, the header name is rebuilt from the selected keys and
    // pushed to the view.
    if ("dimension".equals(name)) {
      String dimensionName = this.getDimensionName();
      model.setValue("name", dimensionName);
      this.getView().updateView("name");
    }
    model.endInit();
  }

  /**
   * Maps each selected key to its label and joins the labels with a full-width semicolon. For
   * example, ",lot,project," yields the "lot" label, then the "project" label. An empty selection
   * returns null, which clears "name".
   */
  private String getDimensionName() {
    StringJoiner joiner = new StringJoiner("；");
    List<String> dimension = this.getDimensions(this.getModel().getDataEntity().getString("dimension"));
    if (dimension.isEmpty()) {
      return null;
    } else {
      // The key-to-label map is rebuilt on each call.
      Map<String, String> dimensionsMap = this.getDimensionsMap();
      Iterator iterator = dimension.iterator();

      while(iterator.hasNext()) {
        String key = (String)iterator.next();
        joiner.add(dimensionsMap.get(key));
      }

      return joiner.toString();
    }
  }

  /**
   * The keys are the dimension option values. The labels come from resource ids
   * CosVolCalcDimensionEditPlugin_0 to _4, so the text follows the user's language.
   */
  private Map<String, String> getDimensionsMap() {
    Map<String, String> map = new HashMap(10);
    map.put("configuredcode", ResManager.loadKDString("配置号", "CosVolCalcDimensionEditPlugin_0", "macc-cad-formplugin"));
    map.put("tracknumber", ResManager.loadKDString("跟踪号", "CosVolCalcDimensionEditPlugin_1", "macc-cad-formplugin"));
    map.put("assist", ResManager.loadKDString("辅助属性", "CosVolCalcDimensionEditPlugin_2", "macc-cad-formplugin"));
    map.put("lot", ResManager.loadKDString("批号", "CosVolCalcDimensionEditPlugin_3", "macc-cad-formplugin"));
    map.put("project", ResManager.loadKDString("项目号", "CosVolCalcDimensionEditPlugin_4", "macc-cad-formplugin"));
    return map;
  }

  /**
   * A null value, or one shorter than two characters, yields an empty list. Example:
   * ",lot,project," becomes "lot,project", then [lot, project].
   */
  private List<String> getDimensions(String dimension) {
    List<String> list = new ArrayList(10);
    if (dimension == null || dimension.length() < 2) {
      return list;
    } else {
      // strip the leading and trailing separators of the multi-select value
      dimension = dimension.substring(1, dimension.length() - 1);
      String[] split = dimension.split(",");
      int length = split.length;

      for(int i = 0; i < length; ++i) {
        String item = split[i];
        list.add(item);
      }

      return list;
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
  }

  private void clickFieldName() {
    SelectParams params = new SelectParams();
    // The tree is built from "cad_keycol" metadata. Its strategy is given the fields already
    // chosen in the entry rows. The JSON tree goes into SelectParams, whose map becomes the picker
    // form's custom parameters.
    MetaHelper metaHelper = new MetaHelper(this.buildTargetObjSelectStrategy("field", "entryentity"), "cad_keycol");
    metaHelper.setSecondDevelop(true);
    String jsonTree = metaHelper.buildTree2JSON();
    params.setJsonTree(jsonTree);
    // The "fieldNameCol" action id is what closedCallBack matches to apply the result.
    FormShowParameter fp = this.readyColsTreePage(params, new CloseCallBack(this, "fieldNameCol"));
    fp.setCaption(ResManager.loadKDString("请选择卷算维度数据表中的“二开”字段。", "CosVolCalcDimensionEditPlugin_7", "macc-cad-formplugin"));
    this.getView().showForm(fp);
  }

  /**
   * Collects the given field from every row of the entry, skipping empty values. A dotted path
   * keeps only its last segment, so "material.number" becomes "number", and a value without a dot
   * is kept whole. The resulting names are passed to a FilterStrategy.
   */
  protected IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
    List<String> existCols = new ArrayList(16);
    DynamicObjectCollection fieldMap = this.getModel().getEntryEntity(entity);
    Iterator iterator = fieldMap.iterator();

    while(iterator.hasNext()) {
      DynamicObject colMap = (DynamicObject)iterator.next();
      String selectField = colMap.getString(field);
      if (StringUtils.isNotEmpty(selectField)) {
        String[] splitKey = selectField.split("\\.");
        if (splitKey.length > 1) {
          selectField = splitKey[splitKey.length - 1];
        }

        existCols.add(selectField);
      }
    }

    return new FilterStrategy(existCols);
  }

  /**
   * Opens "cad_colstree_select" as a modal form, so the close callback fires only after the user
   * finishes there.
   */
  protected FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("cad_colstree_select");
    showParameter.getCustomParams().putAll(params.toMap());
    showParameter.setCloseCallBack(callBack);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    return showParameter;
  }

  /**
   * The return data must be a JSON array string. A failed cast or parse is rethrown as
   * KDBizException with the parser message and the raw data. Null data gives null from fastjson,
   * which callers treat as no selection.
   */
  protected JSONArray parseReturnData(ClosedCallBackEvent evt) {
    Object data = evt.getReturnData();

    try {
      return JSON.parseArray((String)data);
    } catch (Exception ex) {
      throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s， 参数：%2$s", "CosVolCalcDimensionEditPlugin_8", "macc-cad-formplugin"), ex.getMessage(), data));
    }
  }
}
