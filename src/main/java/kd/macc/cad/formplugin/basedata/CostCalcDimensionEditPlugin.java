/*
 * Edit-form plugin for a cost calculation dimension whose entry rows each pick a field of the
 * "cad_costobject" entity. afterBindData sets which header fields and the save button are usable,
 * from the form status, the preset flag and the current app. Clicking "fieldname" opens a modal
 * column-tree picker, and its close callback fills "fieldname" and "field" in the current row.
 * Blanking a field name clears its "field" value. Picks, blanking and entry deletion all re-run
 * setRuleMustInput, so "calcrule" is required only while no row names a field.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.SimpleStrategy;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCalcDimensionEditPlugin extends AbstractBillPlugIn {

  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(new String[]{"fieldname", "field"});
  }

  /**
   * Enablement and visibility are decided by form status. The view status leaves the form's own
   * defaults untouched.
   */
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    OperationStatus status = this.getView().getFormShowParameter().getStatus();
    String[] args;
    // A preset record in edit mode locks number, name, level and calcrule, and it hides the save
    // button.
    if (OperationStatus.EDIT.equals(status)) {
      boolean preset = this.getModel().getDataEntity().getBoolean("preset");
      if (preset) {
        args = new String[]{"number", "name", "level", "calcrule"};
        this.getView().setEnable(Boolean.FALSE, args);
        args = new String[]{"bar_save"};
        this.getView().setVisible(false, args);
      }

      // This check runs after the preset lock, so in the "eca" app level becomes editable and save
      // reappears even for preset records. Number, name and calcrule stay locked.
      if ("eca".equals(AppIdHelper.getCurAppNum(this.getView()))) {
        args = new String[]{"level"};
        this.getView().setEnable(Boolean.TRUE, args);
        args = new String[]{"bar_save"};
        this.getView().setVisible(true, args);
      }
    }

    // A new record starts with all four header fields editable and the save button shown.
    if (OperationStatus.ADDNEW.equals(status)) {
      args = new String[]{"number", "name", "level", "calcrule"};
      this.getView().setEnable(Boolean.TRUE, args);
      args = new String[]{"bar_save"};
      this.getView().setVisible(true, args);
    }

  }

  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Each ChangeData carries its own row index, so a change spanning several rows clears "field"
    // in every row whose name became null or blank.
    if ("fieldname".equals(propertyName)) {
      ChangeData[] data = e.getChangeSet();

      for(int index = 0; index < data.length; ++index) {
        ChangeData changeData = data[index];
        Object newValue = changeData.getNewValue();
        if (null == newValue || StringUtils.isBlank(newValue)) {
          int rowIndex = changeData.getRowIndex();
          this.getModel().setValue("field", null, rowIndex);
          this.getView().updateView("field", rowIndex);
        }
      }

      // This re-evaluation runs for any "fieldname" change, because the new value may have filled
      // or emptied the last named row.
      this.setRuleMustInput();
    }

  }

  /**
   * Deleting rows can remove the only row with a field name. For example, deleting that single row
   * makes calcrule required again.
   */
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    String operateKey = evt.getOperateKey();
    if ("deleteentry".equals(operateKey)) {
      this.setRuleMustInput();
    }

  }

  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control)evt.getSource()).getKey();
    if ("fieldname".equals(key)) {
      this.clickCostBillField();
    }

  }

  private void clickCostBillField() {
    this.getModel();
    // The caption is the localized label for the cost object whose fields the picker lists.
    String caption = ResManager.loadKDString("成本核算对象", "CostCalcDimensionEditPlugin_0", "macc-cad-formplugin");
    IColsSelectStrategy selectStrategy = this.buildTargetObjSelectStrategy("field", "entryentity");
    this.showColsTreePage(this.getView(), "cad_costobject", selectStrategy, new CloseCallBack(this, "fieldNameCol"), caption);
  }

  /**
   * A null strategy falls back to SimpleStrategy. The tree is built from the given entity's
   * metadata with the second-development flag set. An empty caption keeps the picker form's
   * default title.
   */
  private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
    IColsSelectStrategy selectStrategy = strategy;
    if (strategy == null) {
      selectStrategy = new SimpleStrategy();
    }

    SelectParams params = new SelectParams();
    MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
    metaHelper.setSecondDevelop(true);
    String jsonTree = metaHelper.buildTree2JSON();
    params.setJsonTree(jsonTree);
    FormShowParameter fp = this.readyColsTreePage(params, closeBack);
    if (StringUtils.isNotEmpty(caption)) {
      fp.setCaption(caption);
    }

    view.showForm(fp);
  }

  private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("cad_colstree_select");
    showParameter.getCustomParams().putAll(params.toMap());
    showParameter.setCloseCallBack(callBack);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    return showParameter;
  }

  /**
   * Gathers the last dot segment of each non-empty "field" value in the rows. For example,
   * "material.number" becomes "number", and a value with no dot is kept as is. The list is passed
   * to FilterStrategy.
   */
  private IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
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
   * The return data is parsed before the action id is checked. Unparseable data from any callback
   * therefore raises KDBizException here, not only data from "fieldNameCol".
   */
  public void closedCallBack(ClosedCallBackEvent e) {
    IDataModel model = this.getModel();
    model.beginInit();
    String closeKey = e.getActionId();
    int fieldMapIndex = model.getEntryCurrentRowIndex("entryentity");
    JSONArray data = this.parseReturnData(e);
    if (data != null && data.size() > 0) {
      JSONObject info = data.getJSONObject(0);
      // Only the first node is taken, with its id stored as "field" and its text as "fieldname".
      // The required flag is recomputed because this row now names a field.
      if ("fieldNameCol".equals(closeKey)) {
        String costField = info.getString("id");
        model.setValue("fieldname", info.getString("text"), fieldMapIndex);
        model.setValue("field", costField, fieldMapIndex);
        this.getView().updateView("fieldname", fieldMapIndex);
        this.getView().updateView("field", fieldMapIndex);
        this.setRuleMustInput();
      }
    }

    model.endInit();
  }

  // the calculation rule is required only while no entry row has a field selected
  private void setRuleMustInput() {
    // The rule checks "fieldname", not "field". Example: rows with names "" and "Material" give
    // mustInput false, and no rows at all leave it true.
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
    boolean mustInput = true;
    if (!CadEmptyUtils.isEmpty(entryEntity)) {
      Iterator iterator = entryEntity.iterator();

      while(iterator.hasNext()) {
        DynamicObject entry = (DynamicObject)iterator.next();
        String fieldName = entry.getString("fieldname");
        if (StringUtils.isNotBlank(fieldName)) {
          mustInput = false;
          break;
        }
      }
    }

    // The "calcrule" control must be a ComboEdit for this cast to succeed. Only the required flag
    // changes, not the stored value.
    ComboEdit calcRule = (ComboEdit)this.getControl("calcrule");
    calcRule.setMustInput(mustInput);
  }

  /**
   * Casts the return data to String and parses it as a JSON array. Null data yields null. Any cast
   * or parse failure becomes a KDBizException carrying the parser message and the raw data.
   */
  private JSONArray parseReturnData(ClosedCallBackEvent evt) {
    Object data = evt.getReturnData();

    try {
      return JSON.parseArray((String)data);
    } catch (Exception ex) {
      throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s， 参数：%2$s。", "CostCalcDimensionEditPlugin_2", "macc-cad-formplugin"), ex.getMessage(), data));
    }
  }
}
