/*
 * Drives the editing form of a router setting bill: it narrows the lookup lists for cost type,
 * material, configured code and router, and keeps the material entry in step with the chosen
 * router, router type and material group. Field changes reach propertyChanged, which dispatches to
 * methods that delete and rebuild materialentry rows, toggle buttons and panels, and fill bizctrl
 * and auxpty editability. The isKeepAutoFill flag is shared state that suppresses one change
 * event. A page cache entry, filled in afterBindData, holds the materials present when the data
 * was bound. On save or submit every row gets a computed keycol, and blank rows are then dropped.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcDimenHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CadRouterSettingEditPlugin extends AbstractBillPlugIn  {
	
	/**
	 * When false, the next propertyChanged call returns at once and sets this back to true, so
	 * exactly one change is ignored; openMatGroup clears it just before resetting matgroup to
	 * null.
	 */
	private boolean isKeepAutoFill=true;

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { "advcontoolbarap" });
		addItemClickListeners(new String[] { "entry_item" });
		addListener();
	}
	
	
	/**
	 * 
	 * 增加F7选择过滤
	 */
	protected void addListener() {
		//成本类型
		BasedataEdit costType = this.getControl("costtype");
		// Limits the cost type lookup to the ids the helper returns; an empty set becomes id = -1,
		// so the list is filtered to nothing rather than left unfiltered.
		costType.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters =new ArrayList<>();
			
			DynamicObject[] costTypes = ElementRelationHelper.getModeCostTypes();//获取产品模式关联成本类型
			Set<Object> costs = ElementRelationHelper.getCostTypeIds(costTypes);
			if(!CadEmptyUtils.isEmpty(costs)){
				filters.add( new QFilter("id", "in", costs));
			}else{//如果为空，则查询不到数据
				filters.add( new QFilter("id", "=", -1L));
			}
			filterParameter.setQFilters(filters);
		});
		
		// 物料
		BasedataEdit mat = this.getControl("material");
		mat.addBeforeF7SelectListener(evt ->{
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			//增加成本类型的过滤
			DynamicObject ct = getModel().getDataEntity().getDynamicObject("costtype");
			List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, null);
			
			// These conditions are appended to the list built from the bill's cost type, so all of
			// them apply together.
			filters.add(new QFilter("enableproduct", "=", true));//启用产品
			filters.add(new QFilter("configproperties", "!=", "2"));//排除配置属性为2的物料
			//如果选择了配置号或跟踪号，则按照关联数据进行过滤
			int index=this.getModel().getEntryCurrentRowIndex("materialentry");
			DynamicObject configuredcode =(DynamicObject) this.getModel().getValue("configuredcode", index);//配置号
			DynamicObject tracknumber =(DynamicObject) this.getModel().getValue("tracknumber", index);//跟踪号
			// The configuration and track restriction reads the current materialentry row; a
			// missing configured code or track number is passed as 0, and an empty material set
			// from the helper adds no id filter.
			if(configuredcode!=null||tracknumber!=null){
				Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(
						configuredcode==null?0:configuredcode.getLong("id"), 
								tracknumber==null?0:tracknumber.getLong("id"));
				if(!CadEmptyUtils.isEmpty(materialBySalOrder)){
					filters.add( new QFilter("id" , "in" , materialBySalOrder)) ;
				}
			}
			filterParameter.setQFilters(filters);
		});
		
		BasedataEdit configuredCode = this.getControl("configuredcode");
		configuredCode.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int index = this.getModel().getEntryCurrentRowIndex("materialentry");
			ListShowParameter parameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = parameter.getListFilterParameter();
			// Unlike the other lookups, this one appends to the list's existing filter list in
			// place instead of setting a new one; with no material on the row, or no configured
			// codes for it, nothing is added.
			List<QFilter> qList = filterParameter.getQFilters();

			DynamicObject matObj = (DynamicObject) this.getModel().getValue("material", index);
			if(matObj!=null){
				List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));

				if (!CadEmptyUtils.isEmpty(configCodeIds)) {
					qList.add(new QFilter("id", "in" , configCodeIds));
				}
			}

		});

		//默认工艺路线
		BasedataEdit router = this.getControl("router");
		router.addBeforeF7SelectListener(evt ->{
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			// Routers already defaulted by other settings of the same cost type are left out of
			// the list; when there are none, the filters are not touched.
			List<Long> settingIds = getSettingIdByCostType();
			if(!settingIds.isEmpty()){
				List<QFilter> filters =new ArrayList<>();
				filters.add(new QFilter("id", "not in" , settingIds));
				filterParameter.setQFilters(filters);
			}
		});		
	}	
	
	/*
	 * 获取与当前成本类型相同的设置单的默认工艺路线id
	 */
	public List<Long> getSettingIdByCostType(){
		
		// Without a chosen cost type no routers are excluded.
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		if(costType == null){
			return new ArrayList<>();
		}
		// Only the router column is read, from every other cad_routersetting bill with this cost
		// type; the current bill is excluded by its own id, so reopening a saved bill still lists
		// its own router.
		Long id = (Long) this.getModel().getValue("id");
		QFilter costTypeQF = new QFilter("costtype", "=", costType.getLong("id"));
		QFilter idQF = new QFilter("id", "!=", id); 
		DynamicObjectCollection routerSettingIds = QueryServiceHelper.query("cad_routersetting",
				"router", new QFilter[] { costTypeQF, idQF });

		List<Long> idList = DynamicObjectHelper.getIdList(routerSettingIds, "router");
		return idList;
	}
			
	// 菜单点击
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		
		case "mat_batch_add":
			openMatGroup();
			break;
		
		}
	}
	// 批量添加物料
	private void openMatGroup() {
		// Must be set before matgroup is cleared: if this setValue raises a change, the flag makes
		// propertyChanged skip it, and click then opens the group lookup whose selection reaches
		// changeMatGroup.
		this.isKeepAutoFill=false;
		this.getModel().setValue("matgroup", null);
		BasedataEdit matGroup = (BasedataEdit) this.getControl("matgroup");
		if (matGroup != null)
			matGroup.click();
	}
	// 获取所有已选物料
	private Set<Object> getAllMaterialSelected() {

		DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
		if (CadEmptyUtils.isEmpty(entrys)) {
			return new TreeSet<>();
		} else {
			// A TreeSet keeps the primary keys unique and sorted, so its elements must be mutually
			// comparable, which holds while all keys share one type.
			Set<Object> list = new TreeSet<>();
			entrys.forEach(s -> {
				DynamicObject mat = s.getDynamicObject("material");
				if (mat != null)
					list.add(mat.getPkValue());
			});
			return list;
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The first change-set entry is read before the skip check; rowIndex is used only by the
		// configuredcode and tracknumber cases.
		Object newValue =e.getChangeSet()[0].getNewValue();
		int rowIndex=e.getChangeSet()[0].getRowIndex();
		if(!this.isKeepAutoFill) {//跳过一次自动填充
			this.isKeepAutoFill=true;
			return;
		}
		switch (e.getProperty().getName()) {
		case "router":
			changeRouter((DynamicObject)newValue);//默认工艺路线 触发物料工艺路线构成
			break;
		case "routertype":
			changeRouterType(String.valueOf(newValue));
			break;
			case "material":
				// Only rows whose bizctrl is still empty are refilled; then auxpty editability is
				// recomputed for every row.
				updateAllBizCtrl();
				EnableAuxprop();//辅助属性 
			break;
		case "matgroup":			
			changeMatGroup((DynamicObject)newValue);//物料分组发生改变
			break;
		case "configuredcode":
			ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(), rowIndex);
			ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), rowIndex);
			break;
		case "tracknumber":
			ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), rowIndex);
			break;
		default:
			break;
		}
	}	
	//物料批量添加的
	private void changeMatGroup(DynamicObject matGroup) {
		//查询物料分组下的物料
		Set<Object> groupMatIds = new TreeSet<>();
		if(matGroup!=null) {//物料分组不为空时 才会去查询
			QFilter filter=new QFilter("mftcontrolentry.materialcontrol", "=", Long.parseLong(matGroup.getPkValue().toString()));
			QFilter qFilter=new QFilter("status", "=","C");//已审核
			QFilter qFilter2=new QFilter("enable", "=","1");//启用
			qFilter2.and(QFilter.isNotNull("masterid"));
			DynamicObjectCollection rows = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid", 
					new QFilter[] {filter ,qFilter ,qFilter2});
			if (CadEmptyUtils.isEmpty(rows)) {
				return;
			}
			// The masterid values, not the mft info ids, become the materials to insert.
			rows.forEach(s -> groupMatIds.add(s.get("masterid")));//查询出来的物料masterid
		}


		// The cache holds the materials the bill had when bound, keyed by router and router type,
		// and merging keeps them. Example: cache {5, 7} and group {7, 9} give {5, 7, 9}, so three
		// rows are inserted and then one blank row.
		Set<Object> formMatIds = getRouterMatCache();
		Set<Object> allSet =new TreeSet<>();
		if(!CadEmptyUtils.isEmpty(formMatIds)) {//缓存到的
			allSet.addAll(formMatIds);
		}
		if(!CadEmptyUtils.isEmpty(groupMatIds)) {
			allSet.addAll(groupMatIds);
		}

		// If neither source yields a material, the existing rows are kept untouched.
		if(CadEmptyUtils.isEmpty(allSet)) {
			return;
		}else {
			this.getModel().deleteEntryData("materialentry");// 删除全部物料
			batchInsertMaterial(allSet);//批量插入新物料
			autoAddNewLastEntry();//总有新的一行
		}		
	}
	private void changeRouterType(String routerType) {
		//工艺路线类型发生变化时 先删除物料空间的数据
		this.getModel().deleteEntryData("materialentry");
		showOrHideViewItemBy(routerType);
		//获取工艺路线数据
		DynamicObject router = this.getModel().getDataEntity().getDynamicObject("router");
		if(router == null){
			return;
		}
		// Type A rebuilds a single row from the router's own material, type B fills from the
		// router's material group, and other types leave the entry empty.
		switch (routerType) {

		case "A":
			updateMaterialEntryBy(router);//获取默认工艺路线下面的的数据 
			break;
		case "B":
			DynamicObject routerMatGroup = router.getDynamicObject("materialgroup");//获取默认工艺路线下的物料分组
			changeMatGroup(routerMatGroup);//触发物料分组
		default:
			break;
		}
		
		setEnableFields();
	}
	//物料工艺路线构成 禁用或者启用
	private void setEnableFields() {
		String routerType = this.getModel().getDataEntity().getString("routertype");
		//默认工艺路线 物料工艺路线构成 不可编辑
		if("A".equals(routerType)) {
			// Under type A the row add, delete and insert buttons are disabled; any other value,
			// including empty, enables them.
			this.getView().setEnable(Boolean.FALSE, new String[]{"mat_entry_add","mat_entry_del","mat_entry_insert"});
		}else {
			this.getView().setEnable(Boolean.TRUE, new String[]{"mat_entry_add","mat_entry_del","mat_entry_insert"});
		}
		this.getView().updateView("matflex");
	}	
	// 批量添加工艺路线配置数据
	private void batchInsertMaterial(Collection<Object> collection) {
		
		// Rows are created and filled between beginInit and endInit; the grid refresh and bizctrl
		// fill run after endInit for the new rows.
		this.getModel().beginInit();
		for (Object matId : collection) {
			int index = this.getModel().createNewEntryRow("materialentry");
			this.getModel().setValue("material", matId, index);// 物料
		}			
		this.getModel().endInit();
		this.getView().updateView("materialentry");
		updateAllBizCtrl();
	}
	private void changeRouter(DynamicObject router){
		if(router == null){
			this.getModel().deleteEntryData("materialentry");
			return;
		}
		updateMaterialEntryBy(router);
		// A non-empty processtype becomes the router type; if setting it raises a routertype
		// change, changeRouterType clears and rebuilds the rows once more.
		String processType = router.getString("processtype");
		if(StringUtils.isNotEmpty(processType)){
			this.getModel().setValue("routertype", processType);
			setEnableFields();
		}
	}
	//根据默认工艺路线更新物料分录
	private void updateMaterialEntryBy(DynamicObject router) {
		this.getModel().deleteEntryData("materialentry");
		if(router == null){
			return;
		}
		
		// A router without material leaves the entry empty; otherwise exactly one row gets the
		// router's material, auxiliary property id and keycol.
		DynamicObject routerMat = router.getDynamicObject("material");// 获取默认工艺路线下面的材料物料
		if (routerMat != null) {
			int index = this.getModel().createNewEntryRow("materialentry");
			this.getModel().setValue("material", routerMat.getPkValue(), index);// 物料
			this.getModel().setValue("auxpty", router.getLong("auxproperty.id"), index);// 辅助属性
			this.getModel().setValue("keycol", router.getString("keycol"), index);// 属性
		}
	}	
	//物料工艺路线构成中自动追加一行物料为空的行
	private void autoAddNewLastEntry() {
		// The blank trailing row is added only when at least one material row exists.
		int size = this.getModel().getEntryRowCount("materialentry");
		if (size > 0) {
			this.getModel().createNewEntryRow("materialentry");
		}
	}	
	private void changeBizCtrl(DynamicObject mat, int index){
		if(mat == null){
			this.getModel().setValue("bizctrl", null, index);
		}else{
			//组织与控制
			String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
			// An empty name from the helper leaves any existing bizctrl value as it is.
			if(StringUtils.isNotEmpty(bizCtrlName) ){
				this.getModel().setValue("bizctrl", bizCtrlName, index);
			}
		}
	}	
	private void showOrHideViewItemBy(String routerType){		
		// A null or empty argument falls back to the type stored on the bill, as afterBindData
		// passes null.
		if(StringUtils.isEmpty(routerType)){
			routerType = this.getModel().getDataEntity().getString("routertype");
		}
		switch (routerType) {
		case "A":
			this.getView().setVisible(false, new String[] { "mat_batch_add"});
			this.getView().setVisible(true, new String[] { "matflex" });	
			break;
		case "B":
			this.getView().setVisible(true, new String[] { "mat_batch_add" });
			this.getView().setVisible(true, new String[] { "matflex" });
			break;
		case "C":
			// Type C hides the material panel and deletes its rows, while type A hides only the
			// batch add button.
			if(this.getModel().getEntryRowCount("materialentry")>0) {
				this.getModel().deleteEntryData("materialentry");
			}
			this.getView().setVisible(false, new String[] { "matflex" });
			break;
		default:
			break;
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		//获取页面传入的成本类型参数
		this.getModel().setValue("costtype", fsp.getCustomParam("costtype"));
		showOrHideViewItemBy(null);
		updateAllBizCtrl();
		// The cache is filled here, after rows are bound, so that later group changes keep the
		// materials the bill opened with.
		initRouterMatCache();//初始化缓存数据
		EnableAuxprop();//辅助属性 是否可编辑
		setEnableFields();//物料工艺路线构成   可编辑或者不可编辑
		// Marking the model unchanged keeps the values set above from counting as user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		switch(operateKey) {
	
		case "newentry":
			int i = this.getModel().getEntryCurrentRowIndex("materialentry");//当前操作分录的index
			if(i<0) {
				return;
			}
			// A newly added row starts with auxpty disabled; EnableAuxprop enables it once a
			// material using auxiliary properties is set.
			this.getView().setEnable(Boolean.FALSE, i, new String[] { "auxpty" });
			break;	
			
		}
		
	}
	//物料工艺路线构成的辅助属性 按物料是否启用辅助属性控制可编辑
	private void EnableAuxprop() {
		int rowCount = this.getModel().getEntryRowCount("materialentry");//物料工艺路线构成的 总记录数
		if(rowCount>=0) {
			for(int i=0 , a=rowCount ; i<a ; i++) {
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
				Boolean isuseauxptyFlag = false;
				if(material!=null) {
					isuseauxptyFlag= material.getBoolean("isuseauxpty");//是否启用辅助属性 
				}
				// auxpty is editable only when the row has a material whose isuseauxpty is true;
				// rows without a material stay disabled.
				this.getView().setEnable(isuseauxptyFlag, i, new String[] { "auxpty" });
			}
		}
		
	}	
	private void initRouterMatCache(){
		// Stores the current material primary keys as JSON under the router-and-type key; without
		// a router or router type, nothing is cached.
		String key = getCacheKey();
		if(StringUtils.isEmpty(key)){
			return ;
		}
		Set<Object> matIds = getAllMaterialSelected();
		String jsonData = SerializationUtils.toJsonString(matIds);
		this.getPageCache().put(key, jsonData);
	}	
	
	private Set<Object> getRouterMatCache(){
		String key = getCacheKey();
		if(StringUtils.isEmpty(key)){
			return null;
		}
		
		String cache = this.getPageCache().get(key);
		if(StringUtils.isEmpty(cache)){
			return null;
		}
		// Returns null when there is no key or nothing stored under it; the JSON array is read
		// back as a raw Set.
		return SerializationUtils.fromJsonString(cache, Set.class);		
	}		
	private String getCacheKey(){
		
		DynamicObject router = this.getModel().getDataEntity().getDynamicObject("router");
		if(router == null){
			return null;
		}
		
		String routerType = this.getModel().getDataEntity().getString("routertype");
		if(StringUtils.isEmpty(routerType) ){
			return null;
		}
		// Example: router pk 1001 with type B gives the key 1001_B, so changing the router or type
		// after binding looks up a different entry.
		return router.getPkValue()+"_"+routerType;			
	}
	//组织与控制 
	private void updateAllBizCtrl(){
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
		if (CadEmptyUtils.isEmpty(entrys)) {
			return;
		}
		int i=0;
		for (DynamicObject entry : entrys) {
			// Index i follows the collection order, so changeBizCtrl writes to the same row it
			// reads.
			if(StringUtils.isEmpty(entry.getString("bizctrl"))){
				//组织与控制配置
				changeBizCtrl(entry.getDynamicObject("material"), i);
			}
			i++;
		}	
	}
	
	//保存事件   单据按钮操作
	@Override	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	super.beforeDoOperation(args);
	String key = ((FormOperate)args.getSource()).getOperateKey();
	// On save or submit, each row first gets its auxpty replaced by the helper's result, and then
	// a key is built from it.
	if ("save".equals(key) || "submit".equals(key) ) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		
		DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");	
		for(int i=0;i<materialEntrys.size();i++) {
			DynamicObject materialEntry = materialEntrys.get(i);			
			this.getModel().setValue("auxpty", CalcDimenHelper.getAffectAuxpty(materialEntry.get("material"), materialEntry.get("auxpty")), i);
			
			//计算key代码start
			Map<String, Object> coEntryKeycolMap =new HashMap<>(16);
			coEntryKeycolMap.put("material",  materialEntry.get("material.masterid"));// 主物料
			// auxpty is read back from the model so the key uses the value just set; null becomes
			// 0L.
			DynamicObject auxpty = (DynamicObject) this.getModel().getValue("auxpty", i);
			coEntryKeycolMap.put("auxproperty", auxpty==null?Long.valueOf(0):auxpty.getPkValue());// 辅助属性
			coEntryKeycolMap.put("configuredcode",  materialEntry.get("configuredcode.id"));// 配置
			coEntryKeycolMap.put("tracknumber", materialEntry.get("tracknumber.id"));// 跟踪号
			coEntryKeycolMap.put("project",  materialEntry.get("project.id"));// 项目
			coEntryKeycolMap.put("lot", materialEntry.get("lot"));// 批号	
			// The six dimensions map to a Keycol whose keycol and id are written to keycol and
			// keycolid on the same row.
			Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap,new ArrayList<>(),true);
			this.getModel().setValue("keycol", calcKey.getKeycol(), i);
			this.getModel().setValue("keycolid", calcKey.getId(), i);
			//计算key代码end		
		}
					
		// Blank rows are removed only after keys are set for all rows.
		deleteEntryRow();
	}	
}
	private void deleteEntryRow(){
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		
		DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");	
		// With one row or none, nothing is deleted, so a single blank row survives saving.
		if(materialEntrys.size()<=1) {
			return;
		}
		// Walking backwards keeps the indexes of rows not yet visited valid after each deletion.
		// Example: rows 0 to 2 with rows 1 and 2 blank deletes index 2, then 1, leaving row 0.
		for(int i=materialEntrys.size()-1;i>=0;i--) {
			DynamicObject materialEntry = materialEntrys.get(i);	
			
			Object material = materialEntry.get("material");
			Object auxpty = materialEntry.get("auxpty");
			Object configuredcode = materialEntry.get("configuredcode");
			Object tracknumber = materialEntry.get("tracknumber");
			Object project = materialEntry.get("project");
			String lot = (String) materialEntry.get("lot");
			// A row counts as blank only when all six fields are empty; a lot value alone keeps
			// it.
			if(material==null&&auxpty==null&&configuredcode==null&&project==null&&tracknumber==null&&CadEmptyUtils.isEmpty(lot)) {
				this.getModel().deleteEntryRow("materialentry", i);
			}
			
			
		}
		
		
	}	
}
