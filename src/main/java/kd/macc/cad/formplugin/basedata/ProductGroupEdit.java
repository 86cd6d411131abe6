/*
 * Form plug-in for the product group bill that shapes the edit screen around the group type value
 * "1", "2" or "3". beforeBindData and setFieldMustInput show, hide and lock fields to suit that
 * type. propertyChanged sends each edited field to a handler that resets bad values and shows a
 * tip. A change of group type is screened in beforePropertyChanged and finished in
 * confirmCallBack, which share the page-cache keys oldGroupType and changeCol. References from
 * cad_costobject or aca_mfgfeebill, together with unauditflag "1", lock product rows and block
 * deletes, and beforeDoOperation checks weight details and group fields before save or submit.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description  产品组编辑界面插件
 */
public class ProductGroupEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener {
	/**
	 * Key of the product row entry; handlers below read it for row counts, current row indexes and
	 * row entities.
	 */
	private static final String KEY_ENTRYENTITY ="entryentity";
	
   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      
      //这里添加物料版本选择监听
      BasedataEdit matVersion = (BasedataEdit)this.getControl("matversion");
      // Only the material version field gets the after-F7 listener, so afterF7Select runs after a
      // material version pick.
      matVersion.addBeforeF7SelectListener(this);
      matVersion.addAfterF7SelectListener(this);
      BasedataEdit groupCategoryEdit = (BasedataEdit) this.getControl("groupcategory");
      // The group category gets only a before-F7 listener, which filters the inventory types
      // offered when the group field is bd_invtype.
      groupCategoryEdit.addBeforeF7SelectListener(this);
      
      EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
      entryGrid.addRowClickListener(this);
      
      BasedataEdit subelement = (BasedataEdit)this.getControl("subelement");
      // When this check is true, the method returns before the sub-element filter below is
      // registered.
      if(StringUtils.isEmpty(subelement)){
    	  return;
      }
      // The lambda runs on each sub-element lookup and reads the product row that is current at
      // that moment, not at registration time.
      subelement.addBeforeF7SelectListener(evt -> {
    	  int entryentity = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
          DynamicObjectCollection entryentitydetail = getModel().getEntryRowEntity(KEY_ENTRYENTITY, entryentity).getDynamicObjectCollection("weightentry");
          // Gathers the sub-element ids already used in that row's weightentry rows, dropping
          // nulls, so a sub-element can appear at most once per product row.
          List<Long> collect = entryentitydetail.stream().map(o -> o.getLong("subelement.id")).filter(o -> o!=null).collect(Collectors.toList());
          ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
          // The not-in filter hides those ids from the lookup list; with an empty list the filter
          // is still added.
          filterParameter.getQFilters().add(new QFilter("id","not in", collect));
      });
   }

   @Override
   public void afterCreateNewData(EventObject e) {
       super.afterCreateNewData(e);
       FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       Object currentOrg = formShowParameter.getCustomParam("currentOrg");
       // Without a currentOrg parameter the three org fields are left untouched.
       if (currentOrg != null && !StringUtils.isEmpty(currentOrg)) {
           Object isMulOrg = formShowParameter.getCustomParam("isMulOrg");
           long calOrg = 0L;
           // Only when isMulOrg is the string "true" is the stored calorg of a
           // cad_productintogroup record with this bill's id looked up; otherwise calOrg stays 0.
           if (isMulOrg != null && "true".equals(isMulOrg)) {
               QFilter idFilter = new QFilter("id", "=", this.getModel().getValue("id"));
               DynamicObject productGroup = QueryServiceHelper.queryOne("cad_productintogroup"
                       , "id, calorg", idFilter.toArray());
               if (productGroup != null) {
                   calOrg = productGroup.getLong("calorg");
               }
           }

           // A zero calOrg falls back to currentOrg; e.g. currentOrg 100 with no stored record
           // gives calorg, createorg and useorg all equal to 100, while a stored calorg 205 gives
           // 205 for all three.
           this.getModel().setValue("calorg", CadEmptyUtils.isEmpty(calOrg) ? currentOrg : calOrg);
           Object org = CadEmptyUtils.isEmpty(calOrg) ? currentOrg : calOrg;
           this.getModel().setValue("calorg", org);
           this.getModel().setValue("createorg", org);
           this.getModel().setValue("useorg", org);
       }

   }

   @Override
   public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      // The calculation org can never be edited on this form.
      this.getView().setEnable( Boolean.FALSE,new String[]{"calorg"});
      String groupType ="";
      IFormView parentView = this.getView().getParentView();
      if(parentView != null){
         //得到的是界面缓存的产品分组依据
         groupType =  parentView.getPageCache().get("grouptype");
          DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
          if (createOrg != null) {
              // Pushes the create org id back into the parent's page cache under createOrg.
              parentView.getPageCache().put("createOrg", String.valueOf(createOrg.getLong("id")));
          }
      }

      OperationStatus status = this.getView().getFormShowParameter().getStatus();
      boolean isEditOrView = status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.VIEW);

      // For edit and view the stored grouptype wins over the parent's cached value; a new bill
      // with no cached value defaults to "1".
      if(isEditOrView){
         groupType = this.getModel().getDataEntity().getString("grouptype");
      }else{
         if(StringUtils.isEmpty(groupType)){
            groupType = "1";   
         }
      }     
      
      //添加时产品分组依据为：主连副时
      switch (groupType) {
         // Type "1": each setValue sits between beginInit and endInit, so writing grouptype here
         // does not raise the change prompt in beforePropertyChanged.
         case "1":
            // 界面初始化时抑制触发值改变事件
            getModel().beginInit();
            getModel().setValue("grouptype", "1");
            //权重明细的行新增、插入、删除按钮不可用
            setEnable(false, "addrow2", "insertrow2","delrow2");
            // 界面字段隐藏
            setVisible(false, "groupfield", "groupcategory");
            setVisible(true, "productweight");
            //* 下面是定制处理，特定应用时隐藏字段
            if ("sca".equals(getView().getFormShowParameter().getAppId())) {
               //隐藏字段
               setVisible(false, "fixedamt");
            }
            // 解除抑制
            getModel().endInit();
            break;
         // Type "2": product weight, material version, aux property, product type and alloc type
         // are hidden; groupfield and groupcategory are shown.
         case "2":
            // 切换成等级时界面处理
            // 界面初始化
            getModel().beginInit(); 
            setVisible(false, "productweight","matversion","auxpty","producttype","alloctype");
            setVisible(true, "groupfield", "groupcategory");
            getModel().setValue("grouptype", "2");
            //辅助属性显示时，分组类型隐藏
            String groupField = (String)getModel().getValue("groupfield");
            // When the group field is bd_auxproperty the rows are keyed by aux property, so auxpty
            // replaces groupcategory; setAuxVisible makes the same switch when groupfield is
            // edited.
            if(groupField!=null&&groupField.equals("bd_auxproperty")) {
                  setVisible(false, "groupcategory");
                  setVisible(true, "auxpty");
            }else {
               setVisible(true, "groupcategory");
                  setVisible(false, "auxpty");
            }
            // 设置分组字段必录
            ItemClassTypeEdit groupFieldEdit = (ItemClassTypeEdit)this.getView().getControl("groupfield");
            // The group field is made mandatory only in this branch; beforeDoOperation also
            // rejects an empty group field on save for type "2".
            groupFieldEdit.setMustInput(true);

            // 界面初始化结束           
            getModel().endInit();
            break;
         // Type "3" shows the aux property and hides the group fields and product weight.
         case "3":
            // 初始化抑制值改变事件
            getModel().beginInit();
            setVisible(true, "auxpty");
            setVisible(false, "groupfield", "groupcategory","productweight");
            getModel().setValue("grouptype", "3");  //添加没触发propertychanged事件
            getModel().endInit();
            break;
         // Any other group type value skips the layout step.
         default:
            break;
      }

      //已被成本核算对象或制造费用归集单引用，且单据已经审核
      Long id = (Long) this.getModel().getValue("id");
      // The rows are locked only when the group is referenced by a cost object or a manufacturing
      // fee bill and unauditflag is "1"; either condition alone leaves them editable.
      if ((QueryServiceHelper.exists("cad_costobject", new QFilter[]{new QFilter("productgroup", "=", id)})
              || QueryServiceHelper.exists("aca_mfgfeebill", new QFilter[]{new QFilter("productgroup", "=", id)}))
              && "1".equals(this.getModel().getValue("unauditflag"))) {
          int entryRowCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
          // The row count is kept in the page cache under count.
          this.getPageCache().put("count", String.valueOf(entryRowCount));

          for (int i = 0; i < entryRowCount; ++i) {
              // Locks the fields that identify each product row, so a referenced group keeps its
              // products.
              this.getView().setEnable(Boolean.FALSE, i, new String[]{"material", "matversion", "auxpty", "producttype"});
              this.getView().setEnable(Boolean.FALSE, i, new String[]{""});
          }
      }
      // scaHide adds tweaks for app "sca" only, and setSrcFieldHide decides whether srcfield
      // shows.
      scaHide();  //个人版单据界面处理
      setSrcFieldHide();
      // Resets the dirty flag so the values written during layout do not count as user edits.
      this.getModel().setDataChanged(false);
   }
   
   /**
    * srcfield is shown only for group type "2" with a group field other than bd_invtype or
    * bd_auxproperty; beforeDoOperation requires srcfield in exactly that case.
    */
   private void setSrcFieldHide() {    	   
	   String groupType = getModel().getDataEntity().getString("grouptype");
	   if ("2".equals(groupType)) {	    	  
	    	HashSet<String> fields = Sets.newHashSet("bd_invtype", "bd_auxproperty");
	    	String groupField = getModel().getDataEntity().getString("groupfield");
	    	if (fields.contains(groupField)) {
	    		getView().setVisible(false, new String[]{"srcfield"});
	    	}else{
	    		getView().setVisible(true, new String[]{"srcfield"});
	    	}
		}else {
    		getView().setVisible(false, new String[]{"srcfield"});
	 }
   }
   
   //个人版单据界面处理
   private void scaHide() {
       // All changes below apply only when the form was opened under app id "sca".
       if ("sca".equals(getView().getFormShowParameter().getAppId())) {
           //菜单栏目不可见
           getView().setVisible(false, new String[]{"bar_delete", "bar_save", "bar_modify","bar_submit", "bar_audit"
       ,"bar_disable", "bar_more"});

           // Adds a text tip to the group type combo that explains the main/joint/by-product
           // option.
           ComboEdit groupTypeEdit = this.getControl("grouptype");
           Tips groupTypeTip = new Tips();
           groupTypeTip.setContent(new LocaleString(ResManager.loadKDString("主联副：用于处理主联副业务的成本核算。", "ProductGroupEdit_19", "macc-cad-formplugin", new Object[0])));
           groupTypeTip.setType("text");
           groupTypeEdit.addTips(groupTypeTip);
           EntryGrid entryGrid = getControl("entryentity");
           // Sets the tips of the alloctype and weight entry columns to an empty string.
           entryGrid.setColumnProperty("alloctype", "tips", "");
           entryGrid.setColumnProperty("weight", "tips", "");
           // Clears the dirty flag again so these display changes do not mark the bill as edited.
           getModel().setDataChanged(false);
       }
       
   }

   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
      //主联副的数据可编辑,不是主联副的都不可编辑
      if (entryEntity!=null) {
         for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(index);
            if (entry == null) {
               continue;
            }         
            String allocType = entry.getString("alloctype");
            // Alloc types "3" and "1" lock weight and any other value unlocks it, the same rule
            // validateAllocType applies when the alloc type is edited.
            if("3".equals(allocType) || "1".equals(allocType)) {
               getView().setEnable(Boolean.FALSE, index, new String[]{"weight"});
            }else {
               getView().setEnable(Boolean.TRUE, index, new String[]{"weight"});
            }
         }
      }


   }
   
   /**
    * Shows or hides each given field through its own setVisible call.
    */
   public void setVisible(boolean isShow,String... fields) {
	   for(String field:fields) {
		   getView().setVisible( isShow,new String[]{field});
	   }
   }
   
   /**
    * Enables or disables each given control through its own setEnable call; the isShow flag is the
    * enable state.
    */
   public void setEnable(boolean isShow,String... fields) {
	   for(String field:fields) {
		   getView().setEnable( isShow,new String[]{field});
	   }
   }
   
   @Override
   public void afterCopyData(EventObject e) {
      super.afterCopyData(e);
      // The copy drops unauditflag, and the reference checks in beforeBindData,
      // beforePropertyChanged and deleteentry only act when it is "1".
      getModel().setValue("unauditflag", null);
   }
   
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {		
		// Only the delete toolbar item is checked: the delete is cancelled if any cost object or
		// manufacturing fee bill points to this group.
		if ("bar_delete".equals(evt.getItemKey())) {
			Long id = (Long) getModel().getValue("id");
			String name = "";
			String billno = "";
			// Only the first matching cost object name and fee bill number are read, for use in
			// the messages.
			DynamicObject costobject = QueryServiceHelper.queryOne("cad_costobject", "id,name",
					new QFilter[] { new QFilter("productgroup", "=", id) });
			if (costobject != null) {
				name = costobject.getString("name");
			}
			DynamicObject mfgfeebill = QueryServiceHelper.queryOne("aca_mfgfeebill", "id,billno",
					new QFilter[] { new QFilter("productgroup", "=", id) });
			if (mfgfeebill != null) {
				billno = mfgfeebill.getString("billno");
			}

			String number = this.getModel().getDataEntity().getString("number");
			boolean exists = QueryServiceHelper.exists("cad_costobject",
					new QFilter[] { new QFilter("productgroup", "=", id) });
			// Each of the two reference checks cancels the click and shows its own message, so a
			// group referenced by both shows both messages.
			if (exists) {
				evt.setCancel(true);
				String message = String
						.format(ResManager.loadKDString(
								"产品组“%1$s”已经被成本核算对象“%2$s”引用。", "ProductGroupEdit_16",
								"macc-cad-formplugin", new Object[0]), number, name);
				this.getView().showMessage(message);
			}
			exists = QueryServiceHelper.exists("aca_mfgfeebill",
					new QFilter[] { new QFilter("productgroup", "=", id) });
			if (exists) {
				evt.setCancel(true);
				String message = String
						.format(ResManager.loadKDString(
								"产品组“%1$s”已经被制造费用归集单“%2$s”引用。", "ProductGroupEdit_17",
								"macc-cad-formplugin", new Object[0]), number, billno);
				this.getView().showMessage(message);
			}

		}
	}
   
   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      String name = e.getProperty().getName();
      // Row index and new value come from the first entry of the change set; a header field is not
      // tied to a row.
      int index = e.getChangeSet()[0].getRowIndex();
      Object newValue = e.getChangeSet()[0].getNewValue();
      //物料值改变后，根据物料设置物料版本、辅助属性的可编辑状态
      if ("material".equals(name)) {
         // The material branch acts only on a non-null value in a real row; it clears the product
         // type so it is chosen again for the new material.
         if (newValue != null && index >= 0) {
            this.getModel().setValue("producttype", null, index);
            //分组依据为等级
            if("2".equals(getModel().getValue("grouptype"))) {
               // Both branches end with the same two enable calls, so material version and aux
               // property follow the material's settings under every group type.
               controlMatVerAndAuxpty((DynamicObject) newValue, index);
           }else {              
              //设置是否启用物料版本、辅助属性
               this.setMatVersionAndAuxptyEnable((DynamicObject) newValue, index);
            }
         }
      }else if ("producttype".equals(name)) {
    	  //控制分组依据为主联副时，可选属性信息
         this.validateProductType(newValue, index);
      } else if ("alloctype".equals(name)) {
    	  //控制分组依据为主联副时，可选属性信息
    	  Object allocType = getModel().getValue("alloctype",index);
    	  // Reads alloc type back from the model for the changed row rather than using the
    	  // change-set value, then checks it against the group and product types.
    	  this.validateAllocType(allocType,index);  
      } else if("grouptype".equals(name)) {
         //分组依据改变时，调整字段的显示及必录
         this.setFieldMustInput((String)newValue);
      }else if ("subelement".equals(name)){
		  // Sub-element edits fill in the matching cost element on the same row.
		  this.setElement(newValue,index);
      } else if("calorg".equals(name)){
    	  // Changing the calculation org hides the product weight field.
    	  getView().setVisible(false, new String[]{"productweight"});
      }else if("groupfield".equals(name)) {
    	  //显示辅助属性，隐藏二开项字段
    	  this.setAuxVisible((String)newValue);
    	  // Runs after setAuxVisible, which may have cleared the rows, to set srcfield visibility
    	  // for the new group field.
    	  setSrcFieldHide();  //控制各属性字段显示
      }else if("weight".equals(name)){
          /**
           * 权重限制：分组依据为等级时 0<=weight<100，分配类型为手工指定时 0<weight<100
           */
      	if(newValue!=null){
             // Builds the number from the value's string form. Under group type "2" the allowed
             // range is 0 to under 100, so 0 is kept and 100 becomes 1; under other types only
             // alloc type "2" is checked, and there 0 or 100 becomes 1.
             BigDecimal val = new BigDecimal(String.valueOf(newValue));
          	String groupType =  this.getModel().getDataEntity().getString("grouptype");
          	if("2".equals(groupType)){
                   if(val.compareTo(BigDecimal.ZERO)<0|| val.compareTo(new BigDecimal(100))>=0){
                   	// An out-of-range weight is replaced by 1 rather than cleared, and the tip
                   	// states the allowed range.
                   	this.getModel().setValue("weight", 1, index);
                   	this.getView().showTipNotification(ResManager.loadKDString("手工新增权重范围为：0≤权重<100。", "ProductGroupEdit_18",
                           "macc-cad-formplugin", new Object[0]));
                   }
          	}else{
                   Object allocType = getModel().getValue("alloctype",index);
                   if("2".equals(allocType) && ( val.compareTo(BigDecimal.ZERO)<=0|| val.compareTo(new BigDecimal(100))>=0)){
                   	this.getModel().setValue("weight", 1, index);
                       this.getView().showTipNotification(ResManager.loadKDString("手工新增权重范围为：0<权重<100。", "ProductGroupEdit_4",
                               "macc-cad-formplugin", new Object[0]));
                   }
          	}             
      	}
 } else if ("allocweight".equals(name) || "fixedamt".equals(name)) {
              // 分配权重则 设置 金额为不可编辑状态  ， 金额 则 设置 分配权重为不可编辑状态
              Object allocweight = getModel().getValue("allocweight", index);
              Object fixedamt = getModel().getValue("fixedamt", index);
              // Reads both values from the row after either one changes, so the lock decision uses
              // the current pair.
              setEnableWeightAndAmt(allocweight,fixedamt,index);
          }
   }
   
   /**
    * 设置是否可编辑 分配权重和固定金额
    * */
   private void setEnableWeightAndAmt(Object allocweight, Object fixedamt, int index) {
       // Keeps at most one of allocweight and fixedamt open once the other holds a non-zero value;
       // if neither or both are non-zero, both stay editable.
       boolean editAllocWeight = Boolean.TRUE;
       boolean editFixedAmt  = Boolean.TRUE;
       // An empty value or zero gives 0 and any non-zero value gives non-zero; e.g. allocweight 0
       // with fixedamt 50 gives 0 and -1, so allocweight is locked and fixedamt stays open.
       int emptyAllocWeight = ObjectUtils.isEmpty(allocweight)?0:BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(allocweight)));
       int emptyFixedAmt = ObjectUtils.isEmpty(fixedamt)?0:BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(fixedamt)));
       if(emptyAllocWeight==0 && emptyFixedAmt!=0){
           //分配权重 不可以 编辑
           editAllocWeight = Boolean.FALSE;
       }
       if(emptyAllocWeight!=0 && emptyFixedAmt== 0){
           //固定金额 不可以 编辑
           editFixedAmt = Boolean.FALSE;
       }
       // When both are non-zero both stay editable, so the user can clear one of them.
       if(emptyAllocWeight!=0 && emptyFixedAmt!=0){
           editAllocWeight = Boolean.TRUE;
           editFixedAmt = Boolean.TRUE;
       }
       getView().setEnable(editAllocWeight, index, new String[]{"allocweight"});
       getView().setEnable(editFixedAmt, index, new String[]{"fixedamt"});
   }

   
   /**
	 * 点击产品行时，根据当前行的产品类型，设置权重按钮是否可用
	 * */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid actEntry = (EntryGrid) evt.getSource();
		String entryKey = actEntry.getEntryKey();
		int[] selectRows = actEntry.getSelectRows();
		// With no selected row nothing changes.
		if (selectRows.length < 1) {
			return;
		}
		// Only clicks in the product entry matter; the weight detail entry and its row buttons
		// open for type "A" rows, the same rule validateProductType applies when the product type
		// changes.
		if (KEY_ENTRYENTITY.equals(entryKey)) {
			int row = evt.getRow();
			DynamicObject entry = getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
			String producttype = entry.getString("producttype");
			if ("A".equals(producttype)) {
				//行新增可用
				getView().setEnable(Boolean.valueOf(true), new String[] { "weightentry" });
				getView().setEnable(Boolean.valueOf(true), new String[] { "addrow2" });
				getView().setEnable(Boolean.valueOf(true), new String[] { "insertrow2" });
				getView().setEnable(Boolean.valueOf(true), new String[] { "delrow2" });
			} else {
				//行新增不可用
				getView().setEnable(Boolean.valueOf(false), new String[] { "weightentry" });
				getView().setEnable(Boolean.valueOf(false), new String[] { "addrow2" });
				getView().setEnable(Boolean.valueOf(false), new String[] { "insertrow2" });
				getView().setEnable(Boolean.valueOf(false), new String[] { "delrow2" });
			}

		}

	}
    /**
     * 监听选择基础资料事件
     * */
   @Override
   public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
      //针对物料版本进行过滤
      int row = beforeF7SelectEvent.getRow();
      String propertyName = beforeF7SelectEvent.getProperty().getName();
      // Material version lookups list only versions of the material in the same row; with no
      // material the lookup is not filtered.
      if("matversion".equals(propertyName)){
         Object material = this.getModel().getValue("material",row);
         if( material != null){
            QFilter materialFilter = new QFilter("material", "=", ((DynamicObject)material).getPkValue());
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(materialFilter);
         }
      }
      
      if("groupcategory".equals(propertyName)) {
    	  String groupField = (String)this.getModel().getValue("groupfield");
    	  // The category filter is added only when the group field is bd_invtype; other group
    	  // fields leave the lookup unfiltered here.
    	  if("bd_invtype".equals(groupField)) {
    		  //参与预估金额的存货类别才允许选择，选择过的分组依据不支持多选
    		  QFilter filter = new QFilter("isforwardamount", "=", true);
    		  filter.and("enable", "=", "1");
    		  //过滤掉已经选中的存货类别
    		  Set<Long> ids = new HashSet<>();
    		  DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
    		  for(DynamicObject dynamicObject:dynamicObjects) {
    			  // Collects category ids already used in any product row, skipping zero ids of
    			  // rows that have none, so each category appears in at most one row.
    			  long id = dynamicObject.getLong("groupcategory.id");
    			  if(CadEmptyUtils.isEmpty(id)) {
    				  continue;
    			  }
    			  ids.add(id);
    		  }
    		  // The not-in clause is added only when at least one id was found.
    		  if(ids.size()>0) {
    			  filter.and("id", "not in", ids);
    		  }
    		  ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    	  }
      }
      
      
   }
   
   @Override
   public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
      //监听物料F7选择返回事件，设置物料复制值
      int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
      // The material of the row where the pick was made is copied into the rows below, one for
      // each extra selected entry.
      Object material = this.getModel().getValue("material",currentRowIndex);
      ListSelectedRowCollection selectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
      // Starts at 1 because the first selection stays in the current row; e.g. a pick in row 2
      // with three entries selected copies row 2's material into rows 3 and 4.
      for(int i = 1; i < selectedRowCollection.size(); i++){
         this.getModel().setValue("material",material,++currentRowIndex);
      }
   }

   @Override
   public void beforeImportData(BeforeImportDataEventArgs e) {
      super.beforeImportData(e);
      Map<String, Object> sourceData = e.getSourceData();
      // Each imported record gets source "MANUAL" before import proceeds.
      sourceData.put("source", "MANUAL");
   }

   /**
    * 控制物料版本和辅助属性字段的可编辑性
    * */
   private void setMatVersionAndAuxptyEnable(DynamicObject material, int rowIndex) {
      // Material version and aux property are editable only when BomRouterHelper reports them
      // enabled for this material.
      getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
      getView().setEnable(BomRouterHelper.enableAuxNotEffCost(material), rowIndex, new String[]{"auxpty"});
   }
   
   /**
    * 分组依据为等级时，按物料的物料版本和辅助属性启用状态控制其可编辑性
    * */
   private void controlMatVerAndAuxpty(DynamicObject material, int rowIndex) {
       // Makes the same two BomRouterHelper calls as setMatVersionAndAuxptyEnable; it is the one
       // used when group type is "2".
       getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
       getView().setEnable(BomRouterHelper.enableAuxNotEffCost(material), rowIndex, new String[]{"auxpty"});
   }

   
   /**
    * 产品类型选择校验
    * */
   private void validateProductType(Object productType, int rowIndex) {
      // A cleared product type needs no check.
      if (productType == null) {
         return;
      }

      //校验物料是否选择
      if ("A".equals(productType) || "B".equals(productType)) {
         DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
         if (material == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择产品。", "ProductGroupEdit_5",
                  "macc-cad-formplugin", new Object[0]));
            getModel().setValue("producttype", null, rowIndex);
            return;
         }
      }
      // 副产品单据体分配类型只能为“定额”
      if ("B".equals(productType)) {
         getModel().setValue("alloctype", "3", rowIndex);
      } else {
         getModel().setValue("alloctype", null, rowIndex);
      }

      //若为联产品，权重明细可以维护；否则不可维护
      if ("A".equals(productType)) {
         getView().setEnable(Boolean.valueOf(true), new String[] { "weightentry" });
         getView().setEnable(Boolean.valueOf(true), new String[] { "addrow2" });
         getView().setEnable(Boolean.valueOf(true), new String[] { "insertrow2" });
         getView().setEnable(Boolean.valueOf(true), new String[] { "delrow2" });
      } else {
         getView().setEnable(Boolean.valueOf(false), new String[] { "weightentry" });
         getView().setEnable(Boolean.valueOf(false), new String[] { "addrow2" });
         getView().setEnable(Boolean.valueOf(false), new String[] { "insertrow2" });
         getView().setEnable(Boolean.valueOf(false), new String[] { "delrow2" });
      }

   }
   
   //若分组依据为等级，分配类型默认为手工指定，不可修改
	private void setAllocType() {
		// Only under group type "2" is alloc type set to "2" and locked; the setValue call takes
		// no row index.
		Object groupType = getModel().getValue("grouptype");
		if ("2".equals(groupType)) {
			getModel().setValue("alloctype", "2");
			getView().setEnable(Boolean.FALSE, new String[] { "alloctype" });
		}

	}

   
   private void validateAllocType(Object allocType, int index) {
      //分配类型校验
      Object groupType = getModel().getValue("grouptype");
      // A missing group type or empty alloc type leaves the row as it is.
      if (groupType == null || StringUtils.isEmpty(allocType)) {
         return;
      }
      String productType = (String) getModel().getValue("producttype",index);
      //分组依据若为主联副，校验分配类型与产品类型
      if ("1".equals(groupType)) {
        if ("3".equals(allocType) || "1".equals(allocType)) {
          getModel().setValue("weight", null, index);
           getView().setEnable(Boolean.FALSE, index, new String[] { "weight" });
        }else {
        	 getView().setEnable(Boolean.TRUE, index, new String[] { "weight" });
        }
        // Without a product type the alloc type is cleared and a tip asks for the product type
        // first.
        if (StringUtils.isEmpty(productType)) {
           getView().showTipNotification(
                 ResManager.loadKDString("请先确定产品类型。", "ProductGroupEdit_7", "macc-cad-formplugin", new Object[0]));
           getModel().setValue("alloctype", null, index);
        }
        // Product types "C" and "A" may not use alloc type "3", while "B" must use it; a breach
        // clears the alloc type and stops before the weight handling below.
        if (("C".equals(productType) || "A".equals(productType)) && "3".equals(allocType)) {
           getView().showTipNotification(ResManager.loadKDString("产品类型为主产品或联产品时，分配类型不能指定为定额。",
                 "ProductGroupEdit_8", "macc-cad-formplugin", new Object[0]));
           getModel().setValue("alloctype", null, index);
           return;
        }
        if ("B".equals(productType) && !"3".equals(allocType)) {
           getView().showTipNotification(ResManager.loadKDString("产品类型为副产品时，分配类型只能为定额。",
                 "ProductGroupEdit_9", "macc-cad-formplugin", new Object[0]));
           getModel().setValue("alloctype", null, index);
           return;
        }
      } else if ("2".equals(groupType)) {
        //分组依据为等级，选择权重手工指定
        if(!"2".equals(allocType)) {
        	getView().showTipNotification(
                    ResManager.loadKDString("分组依据为等级，分配类型只能为手工指定。", "ProductGroupEdit_10", "macc-cad-formplugin", new Object[0]));
              getModel().setValue("alloctype", null, index);
                 return;
        }
      }
    
     // After the checks pass, alloc type "2" enables and refreshes the weight; any other alloc
     // type clears it.
     if("2".equals(allocType)) {
   	  	getView().setEnable(Boolean.TRUE, index, new String[] { "weight" });
   	  	getView().updateView("weight", index);
       } else {
           getModel().setValue("weight", null, index);
       }
      
   }

   
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only grouptype changes are screened; other properties pass straight through.
		if ("grouptype".equals(propertyName)) {
			long id = (Long) getModel().getValue("id");
			String changeCol = getPageCache().get("changeCol");
			// changeCol "false" is set by confirmCallBack just before it restores the old value;
			// the guard is removed here and that one restore goes through without a second prompt.
			if (changeCol != null && "false".equals(changeCol)) {				
				getPageCache().remove("changeCol");				
				return;
			}
			Object oldValue = e.getChangeSet()[0].getOldValue();
			if (oldValue != null) {
				// The value before the change is kept under oldGroupType so confirmCallBack can
				// put it back.
				getPageCache().put("oldGroupType", oldValue.toString());
			}
			// The referenced case applies only when unauditflag is "1"; closing its message restores
			// the old group type as a cancelled switch does.
			if (("1".equals(getModel().getValue("unauditflag"))) && QueryServiceHelper
					.exists("cad_costobject", new QFilter[] { new QFilter("productgroup", "=", id) })) {

				DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "billno",
						new QFilter[] { new QFilter("productgroup", "=", id) });
				StringBuilder sb = new StringBuilder();
				// Joins all referencing cost object numbers with a full-width semicolon and trims
				// the last one; e.g. "CO1；CO2；" is shown as "CO1；CO2".
				costObjects.forEach(s -> sb.append(s.getString("billno")).append("；"));
				this.getView().showMessage(String.format(ResManager.loadKDString(
						"产品组已经被成本核算对象“%s”引用，不能切换分组依据。", "ProductGroupEdit_11", "macc-cad-formplugin",
						new Object[0]), (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb)),
						MessageTypes.Default, new ConfirmCallBackListener("grouptypeRefused", this));
			} else {
				// If the group is not referenced, or unauditflag is not "1", the user is asked to
				// confirm, since the switch clears the product rows.
				this.getView().showConfirm(
						ResManager.loadKDString("切换分组依据将清空当前产品信息，请确认是否继续？",
								"ProductGroupEdit_12", "macc-cad-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("grouptypeChange", this));
			}

		}
	}
   /**
    * On Cancel, or when the switch was refused, the old group type is restored under the changeCol
    * guard. On any other result,
    * every product row is deleted and one blank row is added through "newentry". For group type
    * "2", setAllocType then forces alloctype to "2" and locks it.
    */
   @Override
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      String callBackId = messageBoxClosedEvent.getCallBackId();
      if ("grouptypeChange".equals(callBackId) || "grouptypeRefused".equals(callBackId)) {
         MessageBoxResult result = messageBoxClosedEvent.getResult();
         // Compares the numeric result values; the refused callback restores whatever button
         // closed the box.
         if (MessageBoxResult.Cancel.getValue() == result.getValue() || "grouptypeRefused".equals(callBackId)) {
        	 getPageCache().put("changeCol", "false");
        	 // The restore relies on the changeCol value written just before it.
        	 this.getModel().setValue("grouptype", this.getPageCache().get("oldGroupType"));
         } else {
            // The blank row added by newentry starts the rows over for the new group type.
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            this.getView().invokeOperation("newentry");
             //分组依据为等级时，默认且不可修改等级属性
            setAllocType();
         }
      }
   }
   
   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs e) {
       super.beforeDoOperation(e);
       FormOperate operate = (FormOperate)e.getSource();
       String operateKey = operate.getOperateKey();
       Long id = (Long)this.getModel().getValue("id");
       switch(operateKey) {
           case "save":
           case "submit":
           case "submitandnew":
           	  //校验表头主联副
           	  String groupType = getModel().getDataEntity().getString("grouptype");
           	  // Under group type "1" an empty product entry skips the checks.
           	  if("1".equals(groupType)) {
           		  DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
           		  if(entryEntity.isEmpty()) {
           			  break;
           		  }
           		  for (int i = 0; i < entryEntity.size(); i++) {
                        // Clears stocktype on each product row as part of the save.
                        getModel().setValue("stocktype", null, i);
                        
                        //设置联产品权重分配明细的防呆    
                       for (DynamicObject dynamicObject : entryEntity) {
                    	  // Product rows without weight detail rows are skipped.
                    	  DynamicObjectCollection weightentry = dynamicObject.getDynamicObjectCollection("weightentry");
                    	  if (weightentry == null || weightentry.isEmpty()) {  
                    	        continue;
                    	    }
                    	  StringBuilder message = new StringBuilder();
                    	  for (DynamicObject weightEntry : weightentry) {
                              BigDecimal bigDecimal = weightEntry.getBigDecimal("fixedamt");
                              String type = weightEntry.getString("subelement.type");
                              String seq = weightEntry.getString("seq");
                              // A weight row whose sub-element type is "001" or "002" may not
                              // carry a fixed amount; each such row adds a line with its seq to
                              // the message.
                              if(!CadEmptyUtils.isEmpty(bigDecimal) && ("001".equals(type)||"002".equals(type))) {
                           	   	//联产品分配权重明细中当成本子要素为物料或者物料费用类型时，不允许录入固定金额，保存时进行卡控并提示
                                  message.append(
                                        String.format(
                                              ResManager.loadKDString(
                                                    "联产品分配权重明细第%1$s行“成本子要素”为物料或物料费用类型，不允许录入固定金额。%n",
                                                    "ProductGroupEdit_27", "macc-cad-formplugin", new Object[0]),
                                              seq));
                              }
                          }
                    	  // Shows the gathered lines and cancels the save if at least one row
                    	  // failed; a product row with no failures leaves the message empty.
                    	  if(!CadEmptyUtils.isEmpty(String.valueOf(message))) {
                    		  this.getView().showMessage(String.valueOf(message));
                              //取消操作
                              e.setCancel(true);
                    	  }
                       
                      }
           		 }
           	  }
           	  if("2".equals(groupType)) {
           		  String groupField = getModel().getDataEntity().getString("groupfield");
           		  // Under group type "2" the group field is required before save.
           		  if(CadEmptyUtils.isEmpty(groupField)) {
           			//当分组依据为等级时，分组字段不能为空。
           			this.getView().showTipNotification(ResManager.loadKDString("分组依据为等级时，分组字段不能为空。", "ProductGroupEdit_20",
                               "macc-cad-formplugin", new Object[0]));
                  	  e.setCancel(true);
           			  break;
           		  }
           		 //分组字段选择 “存货类别”、“辅助属性”时不需要选择
            	   HashSet<String> fields = Sets.newHashSet("bd_invtype", "bd_auxproperty");
            	   // bd_invtype and bd_auxproperty need no source field; any other group field
            	   // must name a srcfield.
            	   if(!fields.contains(groupField)) {
                       //若分组字段选择其它时，源字段也不能为空。     	            		
            		   String srcField = getModel().getDataEntity().getString("srcfield");
            		   	if(CadEmptyUtils.isEmpty(srcField)) {
            		   		//当分组字段为二开项时，源单字段不能为空。
            		   		this.getView().showTipNotification(ResManager.loadKDString("当分组字段为二开项时，源单字段不能为空。", "ProductGroupEdit_21",
                                  "macc-cad-formplugin", new Object[0]));
                  	  		e.setCancel(true);
                  	  		break;
            		   	}
            		   // The source field must be a property of the cad_factnedoutputbill entity;
            		   // an unknown name cancels the save with a tip.
            		   MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
                       DynamicProperty property = mainEntityType.getProperty(srcField);
                       //若输入错误或不存在此字段，给出提示。
                       if(property == null) {
                    	   //请检查源单字段名称，完工产量归集单中不存在此字段。
                    	   this.getView().showTipNotification(ResManager.loadKDString("请检查源单字段名称，完工产量归集单中不存在此字段。", "ProductGroupEdit_22",
                                  "macc-cad-formplugin", new Object[0]));
                  	  		e.setCancel(true);
                  	  		break;
                       }
                       //若字段不是基础资料类型，给出提示
                       if(!(property instanceof BasedataProp)) {
                    	   this.getView().showTipNotification(ResManager.loadKDString("源单字段在完工产量归集单中须为基础资料类型。", "ProductGroupEdit_23",
                                  "macc-cad-formplugin", new Object[0]));
                  	  		e.setCancel(true);
                  	  		break;
                       }
            		   	
            	   }
           	  }
               break;
           case "deleteentry":
        	   //若产品组已经被成本核算对象或被制造费用归集单引用，且产品将被删除，不能删除产品信息。
               if((QueryServiceHelper.exists("cad_costobject", new QFilter[]{new QFilter("productgroup", "=", id)}) || QueryServiceHelper.exists("aca_mfgfeebill", new QFilter[]{new QFilter("productgroup", "=", id)})) && "1".equals(this.getModel().getValue("unauditflag"))) {
            	   int index = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
                   DynamicObject entryEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, index);
                   // A row with no stored id has not been saved yet, so it may be deleted.
                   if(entryEntity == null || CadEmptyUtils.isEmpty(entryEntity.getLong("id"))) {
                       break;
                   }
                   QFilter productQFilter = new QFilter("id", "=", id);
                   productQFilter.and(new QFilter("entryentity.id", "=", entryEntity.getLong("id")));
                   // The delete is refused only when the saved group still contains this row's id;
                   // the message lists all referencing cost object numbers.
                   if(QueryServiceHelper.exists("cad_productintogroup", productQFilter.toArray())) {
                       DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "billno", new QFilter[]{new QFilter("productgroup", "=", id)});
                       StringBuilder sb = new StringBuilder();
                       costObjects.forEach((s) -> {
                           sb.append(s.getString("billno")).append("；");
                       });
                       this.getView().showMessage(String.format(ResManager.loadKDString("产品组已经被成本核算对象“%s”引用，不能删除产品信息。",
                    		   "ProductGroupEdit_14", "macc-cad-formplugin", new Object[0]), sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb));
                       e.setCancel(true);
                   }
               }
               break;
           case "newweightentry":
        	   //若分组依据为主联副
        	   if("1".equals((String)getModel().getValue("grouptype"))) {
	       		   int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
	       		   String  product = (String)getModel().getValue("producttype",rowIndex);
	       		   //且当前行“产品类型”不为“联产品”。
	       		   if(!"B".equals(product) && !"C".equals(product) ) {
	       			   break;
	       		   }
                   this.getView().showTipNotification(ResManager.loadKDString("只有产品类型为“联产品”时，允许设置联产品分配权重明细。", "ProductGroupEdit_15",
                           "macc-cad-formplugin", new Object[0]));
                   e.setCancel(true);
        	   }
		// newweightentry under other group types, and unlisted operations, take no action here.
		default :
			   break;
               
       }
   }
   //分组依据改变，表体字段的显示与否及必输属性
   private void setFieldMustInput(String groupType) {
	   // Sets layout when the group type is edited; beginInit is not used here, unlike in
	   // beforeBindData.
	   switch(groupType) {
       case "1":
          // 产品类型、分配类型设为必录
          ComboEdit productType = (ComboEdit)this.getControl("producttype");
          ComboEdit allocType = (ComboEdit)this.getControl("alloctype");
          // Type "1" makes product type and alloc type mandatory, shows the row fields used for
          // main, joint and by-products, and locks weight details until a type "A" row is clicked.
          productType.setMustInput(true);
          allocType.setMustInput(true);
          // 界面字段显示隐藏
          setVisible(true, "matversion","auxpty","producttype","alloctype","productweight");
          setVisible(false, "groupfield", "groupcategory");
          setEnable(false, "weightentry","addrow2", "insertrow2","delrow2");
          // Clears the group field, which types "2" and "3" use.
          getModel().setValue("groupfield", null);
          break;
       case "2":
          // 界面处理
          setVisible(false, "productweight","matversion","auxpty","producttype","alloctype");
          setVisible(true, "groupfield", "groupcategory"); 
          break;
       case "3":
          // 界面字段显示隐藏
          setVisible(true, "auxpty");
          setVisible(false, "groupfield", "groupcategory","productweight");
       default:
          break;
    }
    String grouptype = "grouptype";
    if (grouptype.equals("1")) {
       String producttype = "producttype";
       if (producttype.equals("A")) {
             setEnable(true, "weightentry","addrow2", "insertrow2","delrow2");
       }else {
          setEnable(false, "weightentry","addrow2", "insertrow2","delrow2");
       }
    }
   }
   
   // 点击分组字段，显示辅助属性
   private void setAuxVisible(String groupType) {
      // An empty group field keeps the current rows.
      if (CadEmptyUtils.isEmpty(groupType)) {
         return;
      }
      // Any new group field clears all product rows and starts one blank row through newentry,
      // since rows keyed by the old field no longer fit.
      getModel().deleteEntryData(KEY_ENTRYENTITY);
      this.getView().invokeOperation("newentry");
      // Aux property grouping shows auxpty and hides groupcategory; any other field does the
      // reverse, as in beforeBindData.
      if( "bd_auxproperty".equals( groupType )) {
            setVisible(true, "auxpty");
         setVisible(false, "groupcategory");
      }else {
            setVisible(false, "auxpty");
          setVisible(true, "groupcategory");
      }
    }
   //根据成本子要素自动带出成本要素 
   private void setElement(Object newValue, int index) {
	   // A cleared sub-element leaves the element unchanged.
	   if ( newValue != null ) {
           QFilter subElementIdFilter = new QFilter("subelement", "=", ((DynamicObject)newValue).getPkValue());
           // Looks up the cost element paired with this sub-element in cad_elementdetail; with no
           // match the row's element stays as it was.
           DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                 new QFilter[] {subElementIdFilter});
           if(elementAndSubelement != null) {
              getModel().setValue("element",  elementAndSubelement.getLong("element"), index);
              // Refreshes the element cell so the derived value shows at once.
              getView().updateView("element",index );
           }
        }
   }
   
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only under group type "2" do new rows inherit a material, so grade rows of one product
		// need not repeat it.
		if ("2".equals(getModel().getValue("grouptype"))) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();//获取新增的行
			int rowIndex = rowDataEntities[0].getRowIndex();// 获取新增行的行号
			int insertRow = e.getInsertRow();// 获取插入行的行号
			
			// On insert, the row that was at this position has moved down one, so its material is
			// copied up; e.g. inserting at 1 copies from row 2.
			if (insertRow != -1) {//插入行时，带出下一行的物料
				Object material = getModel().getValue("material", insertRow +1 );
				if (material != null ) {
					getModel().setValue("material", material, insertRow);
					// A copied material always comes with alloc type "2", the only alloc type
					// accepted under group type "2".
					getModel().setValue("alloctype", "2", insertRow);
				}
				
			}

			// On append, the previous row's material is copied; e.g. rows 0 to 2 plus an appended
			// row 3 copies from row 2, and an appended first row copies nothing.
			if (rowIndex > 0 && insertRow == -1) {//追加行时，带出上一行的物料
				Object material = getModel().getValue("material", rowIndex - 1 );
				
				if (material != null ) {
					getModel().setValue("material", material, rowIndex);
					getModel().setValue("alloctype", "2", rowIndex);
				}
				
			}
		}
	
	}
   
}
