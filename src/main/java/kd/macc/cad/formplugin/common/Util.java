/*
 * Static helpers for the costing form plugins: opening modal forms with custom parameters, reading
 * subelement, element and standard-rate data, switching the auxiliary property field, building
 * combo lists of accounting organizations and cost centers, and fixing or hiding list columns.
 * openSyncCostTypeView passes the "entityname" and "costtype" parameters that SyncCostTypePlugin
 * reads, and getRateInfo supplies the rates used by its updateRate. The methods share no state;
 * each one queries the data it needs when called.
 */
package kd.macc.cad.formplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class Util extends AbstractFormPlugin {
	
	/**
	 * With no rows selected, the method only shows a tip and opens nothing.
	 */
	public static void openSyncCostTypeView(IFormView view,String entityName,ListSelectedRowCollection selectedRows) {
		if(CadEmptyUtils.isEmpty(selectedRows)) {
			view.showTipNotification(ResManager.loadKDString("请选择要同步成本类型的数据。","Util_1","macc-cad-formplugin",new Object[0]));
			return;
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_synccosttype");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("entityname", entityName);
		// Passes the selected rows' primary keys under the "costtype" key, as a list.
		fsp.setCustomParam("costtype", Arrays.asList(selectedRows.getPrimaryKeyValues()));
		view.showForm(fsp);
	}
	
	/**
	 * Unlike openSyncCostTypeView, this passes a single cost type id as a string under "costtype".
	 */
	public static void showForm(IFormView view,String entityName,String costtypeId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(entityName);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("costtype",costtypeId);
		view.showForm(formShowParameter);
	}
	
	/**
	 * 从给定的子要素中筛选出参与辅料计算的子要素
	 * 
	 * @return 参与辅料计算的子要素id
	 */
	public static Set<Long> getSubElemnetSupCal(Long[] subElementIds) {
		// Keeps only the given subelements flagged supmaterielcount; the result is empty when none
		// match.
		QFilter qfSubElement = new QFilter("id","in",subElementIds);
		QFilter qfSupCal = new QFilter("supmaterielcount","=",true);
		DynamicObjectCollection subEelment = QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {qfSubElement,qfSupCal});
		Set<Long> subIds = new HashSet<Long>();
		subEelment.forEach(p -> subIds.add(p.getLong("id")));
		return subIds;
	}
	
	/**
	 * 默认的子要素及参与辅料计算的子要素与所属成本要素的对应关系
	 * @return  key 子要素，value 成本要素
	 */
	public static Map<Long,Long> getDefaulSupCalInfo(){
		// The result is built in four steps: default subelements under enabled, audited elements
		// of type 001; supplementary-count subelements under any element; then a reordering by
		// name. When a subelement sits under several elements, the later detail row overwrites the
		// earlier pairing in the HashMap.
		Map<Long,Long> result = new HashMap<>();
		// 已启用、已审核的成本要素
		QFilter qfType = new QFilter("type","=","001"); // 001 材料
		QFilter qfEnable = new QFilter("enable","=",true);
		QFilter qfStatu = new QFilter("status","=","C");
		DynamicObjectCollection dycElement = QueryServiceHelper.query("cad_element", "id,elementtype", new QFilter[] {qfType,qfEnable,qfStatu});
		Set<Long> elementType = new HashSet<Long>();
		Set<Long> element = new HashSet<Long>();
		for(DynamicObject ele : dycElement) {
			elementType.add(ele.getLong("elementtype"));
			element.add(ele.getLong("id"));
		}
		
		// 这些成本要素下的子要素
		QFilter qfElement = new QFilter("element","in",element.toArray());
		QFilter qfElementType = new QFilter("elementtype","in",elementType.toArray());
		// Detail rows must match both the selected elements and their element types.
		DynamicObjectCollection detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[] {qfElement,qfElementType});
		Set<Long> subElementIds = new HashSet<Long>();
		detail.forEach(p -> subElementIds.add(p.getLong("subelement")));
		
		// 其中设为默认值的子要素
		QFilter qfSubElement = new QFilter("id","in",subElementIds.toArray());
		QFilter qfDefault = new QFilter("defaultvalue","=",true);
		DynamicObjectCollection dycSubElement = QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {qfSubElement,qfDefault,qfEnable});
		Set<Long> subEle = new HashSet<Long>();
		dycSubElement.forEach(p -> subEle.add(p.getLong("id")));

		// 获取默认值存入map中
		for(DynamicObject de : detail) {
			Long sub = de.getLong("subelement");
			if(subEle.contains(sub)) {
				result.put(sub, de.getLong("element"));
			}
		}
		
		// 参与辅料计算的子要素，添加到result中
		QFilter qfSupCal = new QFilter("supmaterielcount","=",true);
		// This query is not limited to the material elements found above, so supplementary-count
		// subelements may map to any element.
		dycSubElement =  QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {qfSupCal,qfEnable});
		Set<Long> subElement = new HashSet<Long>();
		dycSubElement.forEach(p -> subElement.add(p.getLong("id")));
		qfSubElement = new QFilter("subelement","in",subElement.toArray());
		detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[] {qfSubElement});
		for(DynamicObject de : detail) {
			result.put(de.getLong("subelement"), de.getLong("element"));
		}
		
		// 按名称排序后重新生成结果
		qfElement = new QFilter("element","in",result.values());
		qfSubElement = new QFilter("subelement","in",result.keySet());
		// Re-querying with sort fields "subelement.name,element.name" gives the order that the
		// LinkedHashMap below keeps.
		detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[] {qfElement,qfSubElement},"subelement.name,element.name");
		Map<Long,Long> chosen = result;
		result = new LinkedHashMap<Long,Long>();
		for(DynamicObject de : detail) {
			Long sub = de.getLong("subelement");
			Long ele = de.getLong("element");
			// The re-query can return element/subelement pairs that were never chosen together;
			// only the pairing recorded in chosen is kept.
			if(ele.equals(chosen.get(sub))) {
				result.put(sub, ele);
			}
		}
		return result;
	}
	
	public static Map<Long,BigDecimal> getRateInfo(Long costTypeId){
		Map<Long,BigDecimal> result = new HashMap<Long,BigDecimal>();
		QFilter qfCostType = new QFilter("costtype","=",costTypeId);
		// Each row is one rate entry; if a subelement appears twice, its last rate wins.
		DynamicObjectCollection stdRate = QueryServiceHelper.query("cad_stdratesetting", "entryentity.subelement,entryentity.stdrate", new QFilter[] {qfCostType});
		for(DynamicObject rate : stdRate) {
			result.put(rate.getLong("entryentity.subelement"), rate.getBigDecimal("entryentity.stdrate"));
		}
		return result;
	}
	
	/**
	 * 根据物料控制辅助属性的可用性和可见性
	 * @param view
	 */
	public static void ctrlVerAndAuxpty(IFormView view) {
		// Without a material the field is only disabled and its visibility is left unchanged; with
		// a material it is enabled and shown according to isuseauxpty.
		DynamicObject material = (DynamicObject)view.getModel().getValue("material");
		if(material == null) {
			view.setEnable(false, "auxpty");
			return;
		}
		view.setEnable(true, "auxpty");
		Boolean isUseAuxpty = material.getBoolean("isuseauxpty");
		view.setVisible(isUseAuxpty, "auxpty");
	}
	
	/**
	 * 获取会计主体
	 * @return
	 */
	public static List<ComboItem> getAccountOrg() {
		List<ComboItem> orgItems = new ArrayList<ComboItem>();
		// Kept as a string so it can be compared with the combo item values.
		String orgId = RequestContext.get().getOrgId()+"";

		// 获取当前用户所拥有的组织
		List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();

		// 按职能类型10过滤有权限的组织
		List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");

		// Falls back to all organizations with duty "10" only when both lists are empty.
		if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
			orgIds = OrgUnitServiceHelper.getAllOrg("10");
		}
		QFilter qfId = new QFilter("id", "in", orgIds);
		DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});
		
		if (!CadEmptyUtils.isEmpty(org)) {
			for(DynamicObject acctOrg : org) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(acctOrg.getString("name")));
				item.setValue(acctOrg.getString("id"));
				if(!orgItems.contains(item)) {
					// The organization of the current request is moved to the front of the list.
					if(orgId.equals(item.getValue())) {
						orgItems.add(0, item);
					}else {
						orgItems.add(item);
					}
				}
			}
		}
		return orgItems;
	}

	/**
	 * 根据会计主体获取成本中心
	 * @param orgId
	 * @return
	 */
	public static List<ComboItem> getCostCenterByAccoutOrg(String orgId,Boolean isProduct) {
		List<QFilter> filters = new ArrayList<QFilter>();
		// An empty orgId adds no organization filter, so cost centers of every accounting
		// organization are returned.
		if(!StringUtils.isEmpty(orgId)) {
			filters.add(new QFilter("accountorg", "=", Long.valueOf(orgId)));
		}
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", "1"));
		if(isProduct){
			filters.add(new QFilter("orgduty", "=", Long.valueOf("4")));
		}
		
		DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
		// Returns null rather than an empty list when nothing matches, so callers must check for
		// null.
		if (CadEmptyUtils.isEmpty(costCenter)) {
			return null;
		}
		List<ComboItem> centerItems = new ArrayList<ComboItem>();
		for (DynamicObject center : costCenter) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(center.getString("name")));
			item.setValue(center.getString("id"));
			if(!centerItems.contains(item)) {
				centerItems.add(item);
			}
		}
		return centerItems;
		
	}

	/**
	 * 定义指定的列为固定列或者隐藏列
	 * @param listColumns
	 * @param toFixedColList
	 * @param toVisibleColList
	 */
	public static void setDefaultFixedAndVisibleColumes(List<IListColumn> listColumns, List<String> toFixedColList, List<String> toVisibleColList) {
		// Null lists are skipped. A column named in both lists ends up fixed and hidden.
		listColumns.forEach(e-> {
			String fieldKey = e.getListFieldKey();
			if(toFixedColList != null && toFixedColList.contains(fieldKey)) {
				// 固定列
				e.setFixed(true);
			}
			if(toVisibleColList != null && toVisibleColList.contains(fieldKey)) {
				// 隐藏列
				e.setVisible(0);
			}
		});	
	}
}
