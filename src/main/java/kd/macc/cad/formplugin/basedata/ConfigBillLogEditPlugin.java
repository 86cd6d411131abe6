/*
 * A read-only viewer for a cost configuration log record. New records get a fixed localized oprate
 * text. Before binding, the form is put into view status, the before and after filter grids are
 * pointed at the source bill's entity, and empty sections are hidden. After binding, the stored
 * filter JSON is deserialized into those grids, which by then already have their entity and
 * columns from beforeBindData.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本配置日志
 *
 */
public class ConfigBillLogEditPlugin extends AbstractBillPlugIn {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("oprate", ResManager.loadKDString("查看详情","ConfigBillLogEditPlugin_0", "macc-cad-formplugin"));
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Status is set on the show parameter before binding, so the record is shown in view
		// status however the form was opened.
		this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		initDataRange();
		initVisible();
	}

	private void initVisible() {
		String costBillId = this.getModel().getDataEntity().getString("costbill.id");
		// For a costbill id of "cad_costobject" the cost object rule section is hidden; it is also
		// hidden below whenever ruleentry is empty.
		if ("cad_costobject".equals(costBillId)) {
			this.getView().setVisible(false, "costobjectruleinfolog");
		}
		String beforeFilter = (String) this.getModel().getDataEntity().get("beforefilter_tag");
		String afterFilter = (String) this.getModel().getDataEntity().get("afterfilter_tag");
		// The data range section stays visible if either stored filter is non-empty.
		if (CadEmptyUtils.isEmpty(beforeFilter) && CadEmptyUtils.isEmpty(afterFilter)) {
			this.getView().setVisible(false, "filterdatarange");
		}
		DynamicObjectCollection mapentry = this.getModel().getDataEntity().getDynamicObjectCollection("mapentry");
		if (CadEmptyUtils.isEmpty(mapentry)) {
			this.getView().setVisible(false, "fieldmaplog");
		}
		DynamicObjectCollection ruleentry = this.getModel().getDataEntity().getDynamicObjectCollection("ruleentry");
		if (CadEmptyUtils.isEmpty(ruleentry)) {
			this.getView().setVisible(false, "costobjectruleinfolog");
		}
	}

	private void initDataRange() {
		DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("sourcebill");
		// The source bill's number is used as the entity name for the metadata lookup; with no
		// source bill, or no matching entity type, both grids end up disabled.
		MainEntityType srcMainType = sourceBill == null ? null : EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));
		// Both grids are enabled first and disabled again only in the null case.
		this.getView().setEnable(Boolean.valueOf(true), new String[]{"beffiltergrid"});
		this.getView().setEnable(Boolean.valueOf(true), new String[]{"afrfiltergrid"});
		if (srcMainType == null) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"beffiltergrid"});
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"afrfiltergrid"});
		} else {
			EntityTypeUtil helper = new EntityTypeUtil();
			// Both grids share one column list built from the source entity's filterable fields.
			List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
			FilterGrid beforeGrid = (FilterGrid)this.getView().getControl("beffiltergrid");
			beforeGrid.setEntityNumber(srcMainType.getName());
			beforeGrid.setFilterColumns(cols);
			FilterGrid afterGrid = (FilterGrid)this.getView().getControl("afrfiltergrid");
			afterGrid.setEntityNumber(srcMainType.getName());
			afterGrid.setFilterColumns(cols);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String beforeFilter = (String) this.getModel().getDataEntity().get("beforefilter_tag");
		String afterFilter = (String) this.getModel().getDataEntity().get("afterfilter_tag");
		// A blank tag leaves that grid without a condition; a non-blank one is parsed as a
		// FilterCondition and shown in its grid.
		if (StringUtils.isNotBlank(beforeFilter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(beforeFilter, FilterCondition.class);
			FilterGrid filterGrid = (FilterGrid)this.getView().getControl("beffiltergrid");
			filterGrid.SetValue(filterCondition);
		}

		if (StringUtils.isNotBlank(afterFilter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(afterFilter, FilterCondition.class);
			FilterGrid filterGrid = (FilterGrid)this.getView().getControl("afrfiltergrid");
			filterGrid.SetValue(filterCondition);
		}
	}
}
