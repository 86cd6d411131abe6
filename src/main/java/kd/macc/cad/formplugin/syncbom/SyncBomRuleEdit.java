/*
 * Edits a manual BOM sync rule. The calorg picker is limited to orgs the user may use for
 * cad_costbom in the current app, and the filtertb grid builds a condition over pdm_mftbom fields.
 * Before data binds, the grid's columns are restricted, then its value is loaded from the saved
 * filter_tag JSON, or from a fixed default for a new record. On save, the grid's condition is
 * serialized back into filter_tag.
 */
package kd.macc.cad.formplugin.syncbom;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 手动同步bom规则插件
 */
public class SyncBomRuleEdit extends AbstractBasePlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit calOrg = this.getControl("calorg");
		// The listener runs each time the picker opens, so the permitted org ids are fetched fresh
		// and added to the picker list as an id-in condition.
		calOrg.addBeforeF7SelectListener(evt -> {
			List<Long> hasPermOrgIds = OrgHelper.getCurrAccountOrg("cad_costbom",
					AppIdHelper.getCurAppNum(this.getView()));
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			QFilter filter = new QFilter("id", "in", hasPermOrgIds);
			filters.add(filter);
		});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
			// Only save copies the grid condition into the model; other operations leave
			// filter_tag as it is.
			beforeSave(e);
			break;
		default:
			break;
		}

	}

	private void beforeSave(BeforeDoOperationEventArgs e) {
		IDataModel model = this.getModel();
		FilterGrid grid = this.getControl("filtertb");
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		String jsonStr = SerializationUtils.toJsonString(condition);
		// Writing the JSON into filter_tag here lets the save operation store the condition edited
		// in the grid.
		model.setValue("filter_tag", jsonStr);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// initFilterTb sets the entity and columns first and binds the value second, so a
		// condition is applied only to a grid that already knows its fields.
		initFilterTb();
	}

	private void initFilterTb() {
		setCols4FilterGrid();
		bindFilterGrid();
	}

	private void bindFilterGrid() {
		String filter = this.getModel().getDataEntity().getString("filter_tag");
		if (!StringUtils.isBlank(filter)) {
			FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filter,
					FilterCondition.class);
			FilterGrid reserveFilter = this.getControl("filtertb");
			reserveFilter.SetValue(condition);
		} else {
			// A blank filter_tag on an existing record leaves the grid empty. Only a record being
			// created gets the built-in default.
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.ADDNEW.equals(status)) {
				// A fixed serialized default condition, shown in the grid only. It reaches
				// filter_tag when the record is saved.
				String tag = "{\"filterRow\":[{\"id\":\"4DV0WN+OAXCX\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"material.masterid.configproperties\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4DV0WN+OAY15\",\"value\":\"2\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}";
				FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(tag,
						FilterCondition.class);
				FilterGrid filterGrid = this.getView().getControl("filtertb");
				filterGrid.SetValue(filterCondition);

			}

		}

	}

	private void setCols4FilterGrid() {
		String controlName = "filtertb";
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pdm_mftbom");
		FilterGrid filterGrid = this.getView().getControl(controlName);
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
		cols = filterCols(cols);
		filterGrid.setEntityNumber(entityType.getName());
		filterGrid.setFilterColumns(cols);
		// Pushes the new entity number and column list of filtertb to the client.
		this.getView().updateView(controlName);
	}

	/**
	 * Keeps only columns from the pdm_mftbom header whose field name starts with "material." or
	 * "type.". Columns of entry entities and other header fields are dropped. Example: a header
	 * column "material.number" is kept, while "org.name" is not.
	 */
	private List<Map<String, Object>> filterCols(List<Map<String, Object>> cols) {
		List<Map<String, Object>> fsCols = new ArrayList<>(16);
		String entity = null;
		String colName = null;
		for (Map<String, Object> col : cols) {
			entity = col.get("entryEntity").toString();
			colName = col.get("fieldName").toString();
			if ("pdm_mftbom".equals(entity)
					&& (colName.startsWith("material.") || colName.startsWith("type."))) {
				fsCols.add(col);
			}
		}
		return fsCols;
	}

}
