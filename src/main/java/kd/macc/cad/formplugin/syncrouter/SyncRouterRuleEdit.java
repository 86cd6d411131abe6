/*
 * Lets a user edit a rule whose filter on the pdm_route entity is built in the filtertb filter
 * grid and kept as JSON text in the filter_tag field. Before data binding, the grid gets a
 * narrowed column set and is then filled from filter_tag, or from a preset condition for a new
 * record. On save, the grid's current condition is serialized back into filter_tag, so that field
 * is the only stored form of the condition.
 */
package kd.macc.cad.formplugin.syncrouter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class SyncRouterRuleEdit extends AbstractBasePlugIn {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);
        // Only the save operation is intercepted; every other operation key passes through the
        // switch with no extra work.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch(key){
            case "save":
                beforeSave(e);
                break;
        }

    }

    private void beforeSave(BeforeDoOperationEventArgs e) {
        IDataModel model = this.getModel();
        FilterGrid grid = this.getControl("filtertb");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        // The condition is written into the model before the save proceeds, so the stored JSON is
        // whatever the grid shows at the moment of saving.
        String jsonStr = SerializationUtils.toJsonString(condition);
        model.setValue("filter_tag",jsonStr);

    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The entity number and columns are set on the grid before bindFilterGrid assigns a
        // condition to it.
        this.setColsFilterGrid();

        this.bindFilterGrid();

    }
    private void setColsFilterGrid() {
        String controlName = "filtertb";
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pdm_route");
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(controlName);
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String,Object>> cols = helper.getFilterColumns(entityType);
        cols = filterCols(cols);
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(cols);
        this.getView().updateView(controlName);
    }

    /**
     * 过滤一下表过滤列描述
     */
    private List<Map<String,Object>> filterCols(List<Map<String,Object>> cols){
        List<Map<String,Object>> fsCols = new ArrayList<>(10);
        String  entity = null;
        String colName = null;
        for(Map<String,Object> col : cols) {
            entity = col.get("entryEntity").toString();
            colName = col.get("fieldName").toString();
            // Keeps only columns whose entryEntity is pdm_route itself and whose field name starts
            // with material., processtype or ismainprocess; for example material.number under
            // pdm_route is kept, while the same field under any other entryEntity is dropped.
            if("pdm_route".equals(entity) && (colName.startsWith("material.") || colName.startsWith("processtype") || colName.startsWith("ismainprocess"))) {
                fsCols.add(col);
            }
        }
        return fsCols;
    }

    /**
     * 绑定数据
     */
    private void bindFilterGrid(){
        String filter = getModel().getDataEntity().getString("filter_tag");
        // A non-blank filter_tag is deserialized and shown; a blank one leaves the grid empty
        // unless the form was opened in ADDNEW status.
        if(!StringUtils.isBlank(filter)) {
            FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid reserveFilter = this.getControl("filtertb");
            reserveFilter.SetValue(condition);
        }else {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if(OperationStatus.ADDNEW.equals(status)) {
                // The preset condition only fills the grid and reaches filter_tag only if the
                // record is then saved.
                FilterCondition filterCondition = SerializationUtils.fromJsonString("{\"filterRow\":[{\"id\":\"4DUMV=J604JP\",\"leftBracket\":\"\",\"compareType\":\"106\"" +
                        ",\"fieldName\":\"material.configproperties\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[" +
                        "{\"id\":\"4DUMV=J603WF\",\"value\":\"2\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}", FilterCondition.class);
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtertb");
                filterGrid.SetValue(filterCondition);
            }
        }


    }

}
