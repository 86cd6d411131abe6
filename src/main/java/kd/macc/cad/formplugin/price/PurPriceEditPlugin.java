/*
 * Drives the purchase-price bill form: it narrows lookup lists for cost type, material, material
 * version, configured code, element and sub-element, and reacts to field edits to keep the header
 * and entry rows consistent. A material change clears the entry and rebuilds it from default and
 * supplier-calculated sub-elements. Price edits on rows of sub-element type "001" feed a sum, and
 * ctrlPriceRate derives the price of each supplier-calculated type "002" row from that sum and a
 * rate, then totals all row prices into amount. All state lives in the form model, so
 * ctrlPriceRate needs the cost type and the entry rows to be set before it runs.
 */
package kd.macc.cad.formplugin.price;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.common.Util;

public class PurPriceEditPlugin extends AbstractBillPlugIn {
   private static final String COSTTYPE = "COSTTYPE";
   /**
    * Same code as the sub-element type literal whose row prices are summed in ctrlPriceRate.
    */
   private static final String MATTYPE = "001";
   /**
    * Same code as the sub-element type literal that marks rate-based rows in enableRate and
    * ctrlPriceRate.
    */
   private static final String MATCOST = "002";

   /**
    * Each before-F7 listener runs when its lookup opens and reads the model values current at that
    * moment, so filters follow later edits without being re-registered.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addItemClickListeners(new String[]{"advcontoolbarap"});
      BasedataEdit costTypeCtrl = (BasedataEdit)this.getControl("COSTTYPE");
      costTypeCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
         // Cost types whose type is "1" never appear in the lookup; this is set with setFilter
         // rather than added to the filter list.
         showParameter.getListFilterParameter().setFilter(new QFilter("type", "not in", "1"));
      });
      BasedataEdit materialCtrl = (BasedataEdit)this.getControl("material");
      materialCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         ListShowParameter fParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
         fParameter.setCustomParam("isShowAllNoOrg", "true");
         ListFilterParameter filterParameter = fParameter.getListFilterParameter();
         List<QFilter> qList = filterParameter.getQFilters();
         qList.add(new QFilter("enablepur", "=", true));
         DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode");
         DynamicObject tracknumber = (DynamicObject)this.getModel().getValue("tracknumber");
         // Materials are always limited to purchasable ones. When a configured code or track
         // number is set, the helper gets 0 for whichever is absent, and an empty result adds no
         // id restriction, so the list then shows every purchasable material.
         if (configuredcode != null || tracknumber != null) {
            Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"), tracknumber == null ? 0L : tracknumber.getLong("id"));
            if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
               qList.add(new QFilter("id", "in", materialBySalOrder));
            }
         }

      });
      BasedataEdit matVersion = (BasedataEdit)this.getControl("matversion");
      matVersion.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         // Without a material the version list is left unfiltered.
         DynamicObject mat = (DynamicObject)this.getModel().getValue("material");
         if (mat != null) {
            ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("material", "=", mat.getPkValue()));
         }
      });
      BasedataEdit configuredCode = (BasedataEdit)this.getControl("configuredcode");
      configuredCode.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
         ListFilterParameter filterParameter = parameter.getListFilterParameter();
         List<QFilter> qList = filterParameter.getQFilters();
         DynamicObject mat = (DynamicObject)this.getModel().getValue("material");
         if (mat != null) {
            // An empty helper result leaves the configured-code list unrestricted rather than
            // empty.
            List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(mat.getLong("id")));
            if (!CadEmptyUtils.isEmpty(configCodeIds)) {
               qList.add(new QFilter("id", "in", configCodeIds));
            }
         }

      });
      BasedataEdit elementCtrl = (BasedataEdit)this.getControl("element");
      elementCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         // The element lookup on a row is pinned to the single element mapped to that row's
         // sub-element; when no mapping exists getElement returns 0, so the filter asks for id 0.
         DynamicObject subElement = (DynamicObject)this.getModel().getValue("subelement", beforeF7SelectEvent.getRow());
         if (subElement != null) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", this.getElement(subElement.getLong("id"))));
         }

      });
      BasedataEdit subElementCtrl = (BasedataEdit)this.getControl("subelement");
      subElementCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
         ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
         ListFilterParameter filterParameter = showParameter.getListFilterParameter();
         List<QFilter> qList = filterParameter.getQFilters();
         // Candidates are the sub-elements linked to the row's element under the cost type's
         // element type. The exclusion that follows also covers the current row's own sub-element,
         // because getNotSubElement reads every row.
         DynamicObject element = (DynamicObject)this.getModel().getValue("element", beforeF7SelectEvent.getRow());
         if (element != null) {
            qList.add(new QFilter("id", "in", this.getSubElement(element.getLong("id"))));
         }

         // exclude sub-elements already used in the entry
         Set<Long> subElement = this.getNotSubElement();
         if (subElement.size() > 0) {
            qList.add(new QFilter("id", "not in", subElement));
         }

      });
   }

   /**
    * Only the item advconbaritemap1 triggers a price recalculation; other items on the registered
    * toolbar are ignored here.
    */
   public void itemClick(ItemClickEvent evt) {
      String itemKey = evt.getItemKey();
      if (itemKey.equals("advconbaritemap1")) {
         this.ctrlPriceRate();
      }

   }

   public void propertyChanged(PropertyChangedArgs e) {
      // The property name is upper-cased so it matches the upper-case case labels, and only the
      // first change set's new value is read.
      String name = e.getProperty().getName().toUpperCase();
      Object newValue = e.getChangeSet()[0].getNewValue();
      switch (name) {
         case "COSTTYPE":
            this.bindCurrency();
            break;
         case "CONFIGUREDCODE":
            // A configured code fills material and track number, and a track number fills the
            // configured code; both then re-evaluate whether the effective date may be edited.
            ConfigTrackHelper.setMaterialValueByConfig(this.getView(), this.getModel(), null);
            ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), null);
            this.effectDateEnable();
            break;
         case "TRACKNUMBER":
            ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), null);
            this.effectDateEnable();
            break;
         case "MATERIAL":
            // A cost type that does not use material versions hides matversion; a missing cost
            // type is passed as id 0.
            Util.ctrlVerAndAuxpty(this.getView());
            this.setEablePur();
            DynamicObject costtype = (DynamicObject)this.getModel().getValue("costtype");
            if (!CostTypeHelper.isUseMatVersion(CadEmptyUtils.isEmpty(costtype) ? 0L : costtype.getLong("id"))) {
               this.getView().setVisible(Boolean.FALSE, new String[]{"matversion"});
            }

            this.effectDateEnable();
            // Clearing the material also clears configured code and track number. The writes
            // happen inside beginInit/endInit so the CONFIGUREDCODE and TRACKNUMBER cases are not
            // set off by them.
            if (newValue == null) {
               this.getModel().beginInit();
               this.getModel().setValue("configuredcode", null);
               this.getView().updateView("configuredcode");
               this.getModel().setValue("tracknumber", null);
               this.getView().updateView("tracknumber");
               this.getModel().endInit();
            }

            // Every material change deletes all entry rows first, so rows entered by hand are
            // lost.
            this.initEntryInfo();
            break;
         case "ELEMENT":
            this.setDefaultSubElement(e);
            this.enableRate();
            break;
         case "SUBELEMENT":
            this.setElement(e);
            this.ctrlPriceRate();
            this.enableRate();
            break;
         case "PRICE":
         case "RATE":
            this.ctrlPriceRate();
            break;
         case "LOT":
         case "PROJECT":
         case "AUXPTY":
            this.effectDateEnable();
            break;
         case "PRICEEFFECTDATE":
            // The header price effective date is copied into effectdate whenever it changes.
            this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
            break;
      }

   }

   /**
    * New bills always start with data source "manual" and the manual purchase price rule.
    */
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      this.initDataSrc();
      this.getModel().setValue("pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
   }

   public void beforeBindData(EventObject e) {
      super.beforeBindData(e);
      OperationStatus status = this.getView().getFormShowParameter().getStatus();
      // Existing bills show supplier info unless their rule is the manual or PUR_CALBAL rule; new
      // bills hide it and lock the rule field.
      if (!OperationStatus.ADDNEW.equals(status)) {
         long id = this.getModel().getDataEntity().getLong("pricerule.id");
         if (id != PriceRuleConstants.PUR_MANUALLY_ID && id != PriceRuleConstants.PUR_CALBAL_ID) {
            this.getView().setVisible(true, new String[]{"supplierinfo"});
         } else {
            this.getView().setVisible(false, new String[]{"supplierinfo"});
         }
      } else {
         this.getView().setEnable(Boolean.valueOf(false), new String[]{"pricerule"});
         this.getView().setVisible(false, new String[]{"supplierinfo"});
      }

      this.effectDateEnable();
   }

   private void effectDateEnable() {
      PriceHelper.effectDateEnable(this.getView(), this.getModel(), "cad_purprices");
   }

   /**
    * The operation key is upper-cased so "copy" matches COPY. A bill without a price rule skips
    * copyCheck and the copy goes ahead unchecked.
    */
   public void beforeItemClick(BeforeItemClickEvent evt) {
      String key = evt.getOperationKey().toUpperCase();
      switch (key) {
         case "COPY":
            DynamicObject priceRule = (DynamicObject)this.getModel().getValue("pricerule");
            if (priceRule == null) {
               return;
            }

            PriceCommon.copyCheck(this.getView(), evt, priceRule.getLong("id"));
            break;
         default:
            break;
      }
   }

   public void afterDoOperation(AfterDoOperationEventArgs e) {
      super.afterDoOperation(e);
      String operateKey = e.getOperateKey();
      // After save or submit, keycol is refreshed so it shows the value the operation stored.
      if ("save".equals(operateKey) || "submit".equals(operateKey)) {
         this.getView().updateView("keycol");
      }

   }

   /**
    * When opened with a CostType parameter, the cost type is set and locked, and currency and
    * businessctrl are refreshed from it before the shared rules below run.
    */
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      FormShowParameter fsp = this.getView().getFormShowParameter();
      Object costType = fsp.getCustomParam("CostType");
      if (costType != null) {
         this.getModel().setValue("COSTTYPE", costType);
         this.getView().setEnable(Boolean.valueOf(false), new String[]{"COSTTYPE"});
         this.bindCurrency();
         this.setEablePur();
      }

      Util.ctrlVerAndAuxpty(this.getView());
      this.ctrlPriceRate();
      DynamicObject costTypeDy = (DynamicObject)this.getModel().getValue("costtype");
      // A cost type without material versions disables matversion and drops its must-input flag,
      // so a save does not demand a version.
      if (!CadEmptyUtils.isEmpty(costTypeDy) && !CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
         this.getView().setEnable(Boolean.FALSE, new String[]{"matversion"});
         BasedataEdit matversion = (BasedataEdit)this.getView().getControl("matversion");
         matversion.setMustInput(false);
      }

      this.enableRate();
      PriceHelper.setVisibleField(this.getModel().getDataEntity().getLong("costtype.id"), this.getView());
      // Resetting the dirty flag keeps values written during binding from marking the bill as
      // modified. bindElementInfo runs after this reset.
      this.getModel().setDataChanged(false);
      this.bindElementInfo();
   }

   // drops entry rows whose price is zero when an existing bill is shown
   private void bindElementInfo() {
      // New bills keep every row, including their zero-price rows.
      OperationStatus os = this.getView().getFormShowParameter().getStatus();
      if (OperationStatus.ADDNEW.equals(os)) {
         return;
      }
      DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
      // The loop runs backwards so a removal never shifts rows not yet visited. For prices [5, 0,
      // 3], index 2 is kept, index 1 is removed and index 0 is kept.
      for(int index = entrys.size() - 1; index >= 0; --index) {
         BigDecimal standardcost = ((DynamicObject)entrys.get(index)).getBigDecimal("price");
         if (BigDecimal.ZERO.compareTo(standardcost) == 0) {
            entrys.remove(index);
         }
      }
      getView().updateView("entryentity");
   }

   /**
    * Rows of sub-element type "002" get an editable rate; rows of any other type have their rate
    * cleared and locked. Rows with no sub-element are left as they are, and an empty entry returns
    * at once.
    */
   private void enableRate() {
      DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
      if (CadEmptyUtils.isEmpty(entryentity)) {
         return;
      }

      for(int i = 0; i < entryentity.size(); ++i) {
         DynamicObject entry = (DynamicObject)entryentity.get(i);
         DynamicObject subelement = entry.getDynamicObject("subelement");
         if (subelement != null) {
            if ("002".equals(subelement.getString("type"))) {
               this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"rate"});
            } else {
               this.getModel().setValue("rate", null, i);
               this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"rate"});
            }
         }
      }

   }

   private void initDataSrc() {
      this.getModel().setValue("datasrc", "manual");
   }

   /**
    * The default comes from the element's own element type, not the cost type's: the method
    * collects the sub-elements linked to the element in cad_elementdetail and takes one flagged
    * defaultvalue. If none is flagged, the row keeps its sub-element.
    */
   private void setDefaultSubElement(PropertyChangedArgs e) {
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      DynamicObject ele = (DynamicObject)this.getView().getModel().getValue("element", rowIndex);
      if (ele == null) {
         return;
      }

      long elementId = ele.getLong("id");
      QFilter qfElement = new QFilter("id", "=", elementId);
      DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", new QFilter[]{qfElement});
      long elementTypeId = dyElement.getLong("elementtype.id");
      qfElement = new QFilter("element", "=", elementId);
      QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
      DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[]{qfElement, qfElementType});
      if (dyElementRelation == null) {
         return;
      }

      Set<Long> eleIds = new HashSet<>();
      for (DynamicObject subElement : dyElementRelation) {
         eleIds.add(subElement.getLong("subelement"));
      }

      QFilter qfDefault = new QFilter("defaultvalue", "=", true);
      QFilter qfSubElement = new QFilter("id", "in", eleIds);
      DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[]{qfSubElement, qfDefault});
      if (dySubElement != null) {
         this.getView().getModel().setValue("subelement", dySubElement.getLong("id"), rowIndex);
      }

   }

   /**
    * The element is written in init mode, so the ELEMENT case does not run again and replace the
    * sub-element just chosen. endInit is reached on both the early-return path and the normal
    * path.
    */
   private void setElement(PropertyChangedArgs e) {
      this.getModel().beginInit();
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      DynamicObject subEle = (DynamicObject)this.getView().getModel().getValue("subelement", rowIndex);
      if (subEle == null) {
         this.getModel().endInit();
         return;
      }

      long subElementId = subEle.getLong("id");
      QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
      // When a sub-element appears under several elements, queryOne returns a single detail row,
      // and that row's element is used.
      DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
      if (dySubElement != null) {
         this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
         this.getView().updateView("element", rowIndex);
      }

      this.getModel().endInit();
   }

   /**
    * Totals every row's price, including derived rate prices; for rows priced 10 and 2.5, amount
    * becomes 12.5. An empty entry gives zero.
    */
   private void updateAmount() {
      BigDecimal amount = BigDecimal.ZERO;
      DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
      if (entry.size() > 0) {
         for (DynamicObject en : entry) {
            amount = amount.add(en.getBigDecimal("price"));
         }
      }

      this.getModel().setValue("amount", amount);
   }

   /**
    * Without a cost type the currency keeps its current value.
    */
   private void bindCurrency() {
      DynamicObject costType = (DynamicObject)this.getModel().getValue("COSTTYPE");
      if (costType == null) {
         return;
      }

      this.getModel().setValue("currency", costType.getLong("currency.id"));
   }

   /**
    * The dirty flag is saved before and restored after the write, so filling businessctrl alone
    * never marks the bill changed. The field gets the localized label when the material is
    * purchasable, otherwise null.
    */
   private void setEablePur() {
      Boolean isDataChanged = this.getModel().getDataChanged();
      Boolean enablePur = false;
      DynamicObject material = (DynamicObject)this.getModel().getValue("material");
      if (material != null) {
         enablePur = material.getBoolean("enablepur");
      }

      this.getModel().setValue("businessctrl", enablePur ? ResManager.loadKDString("可采购", "PurPriceEditPlugin_1", "macc-cad-formplugin", new Object[0]) : null);
      this.getModel().setDataChanged(isDataChanged);
   }

   /**
    * Returns 0 when the sub-element has no element detail row.
    */
   private long getElement(long subElementId) {
      QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
      DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
      return dySubElement != null ? dySubElement.getLong("element") : 0L;
   }

   /**
    * Returns an empty set when no cost type is chosen or the element has no detail rows under the
    * cost type's element type.
    */
   public Set<Long> getSubElement(long elementId) {
      Set<Long> subElementIds = new HashSet<>();
      DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
      if (costType == null) {
         return subElementIds;
      } else {
         long elementTypeId = costType.getLong("elementtype.id");
         QFilter qfElement = new QFilter("element", "=", elementId);
         QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
         DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement, qfElementType});
         if (elementDetail.size() == 0) {
            return subElementIds;
         } else {
            for (DynamicObject ele : elementDetail) {
               subElementIds.add(ele.getLong("subelement.id"));
            }

            return subElementIds;
         }
      }
   }

   /**
    * Collects the sub-element id of every row that has one; rows without a sub-element are
    * skipped.
    */
   private Set<Long> getNotSubElement() {
      Set<Long> subElement = new HashSet<>();
      DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
      if (entry.size() == 0) {
         return subElement;
      } else {
         for (DynamicObject en : entry) {
            if (en.get("subelement") != null) {
               subElement.add(en.getLong("subelement.id"));
            }
         }

         return subElement;
      }
   }

   // rebuilds the entry with the default sub-elements of the chosen material
   private void initEntryInfo() {
      // The entry is cleared even when material or cost type is missing, so clearing the material
      // leaves no rows.
      this.getModel().deleteEntryData("entryentity");
      Long materialId = this.getModel().getDataEntity().getLong("material.id");
      Long costTypeId = this.getModel().getDataEntity().getLong("costtype.id");
      if (!CadEmptyUtils.isEmpty(materialId) && !CadEmptyUtils.isEmpty(costTypeId)) {
         List<Long> orgIds = CostTypeHelper.getOrgByCostType(costTypeId);
         if (CadEmptyUtils.isEmpty(orgIds)) {
            return;
         } else {
            Set<Long> materialIds = Sets.newHashSetWithExpectedSize(1);
            materialIds.add(materialId);
            // Only the first organization of the cost type is used to resolve defaults. The
            // returned array is read as [0] element and [1] sub-element.
            Map<Long, Long[]> materialToEleMap = ElementHelper.getDefSubEles(orgIds.get(0), materialIds, true);
            Map<Long, Long> info = this.getDefaulSupCalInfo();
            Long[] eleArr = materialToEleMap.get(materialId);
            if (eleArr != null) {
               // The map is keyed by sub-element, so a default that is also supplier-calculated
               // yields one row, not two. Two supplier-calculated entries plus a different default
               // give three rows, and their order follows HashMap iteration.
               info.put(eleArr[1], eleArr[0]);
            }

            // Rows are created and filled in init mode, so the ELEMENT and SUBELEMENT cases do not
            // run for each new row.
            this.getModel().beginInit();

            for (Map.Entry<Long, Long> entry : info.entrySet()) {
               int index = this.getModel().createNewEntryRow("entryentity");
               this.getModel().setValue("element", entry.getValue(), index);
               this.getModel().setValue("subelement", entry.getKey(), index);
            }

            this.getModel().endInit();
            this.getView().updateView("entryentity");
         }
      }
   }

   // maps each enabled supplier-calculated sub-element to its element
   private Map<Long, Long> getDefaulSupCalInfo() {
      Map<Long, Long> result = new HashMap<>();
      QFilter qfEnable = new QFilter("enable", "=", true);
      QFilter qfSupCal = new QFilter("supmaterielcount", "=", true);
      // Only sub-elements that are enabled and flagged supmaterielcount are taken.
      DynamicObjectCollection dycSubElement = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{qfSupCal, qfEnable});
      Set<Long> subElement = new HashSet<>();
      dycSubElement.forEach((p) -> {
         subElement.add(p.getLong("id"));
      });
      QFilter qfSubElement = new QFilter("subelement", "in", subElement.toArray());
      DynamicObjectCollection detail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElement});
      for (DynamicObject de : detail) {
         // When a sub-element appears in several detail rows, the last element read wins.
         result.put(de.getLong("subelement"), de.getLong("element"));
      }

      return result;
   }

   // prices of rate-based rows are derived from the sum of the material rows
   private void ctrlPriceRate() {
      DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
      if (costType == null) {
         return;
      }
      // Standard rates come keyed by sub-element id for this cost type, and the currency's price
      // precision sets the scale of derived prices.
      Map<Long, BigDecimal> stdRate = Util.getRateInfo(Long.valueOf(costType.getPkValue().toString()));
      int priceprecision = costType.getInt("currency.priceprecision");
      DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
      Set<Long> subElement = new HashSet<>();
      BigDecimal sum = BigDecimal.ZERO;
      // The sum is taken before any price is rewritten and includes only type "001" rows, so
      // derived "002" prices never feed back into it.
      for (DynamicObject en : entry) {
         if ("001".equals(en.getString("subelement.type"))) {
            sum = sum.add(en.getBigDecimal("price"));
         }
         subElement.add(en.getLong("subelement.id"));
      }
      // supCal holds the sub-elements among these rows that are marked supplier-calculated.
      Set<Long> supCal = Util.getSubElemnetSupCal(subElement.toArray(new Long[0]));

      for(int i = 0; i < entry.size(); ++i) {
         String subElementType = ((DynamicObject)entry.get(i)).getString("subelement.type");
         // Type "001" rows get a locked rate. Type "002" rows that are not supplier-calculated
         // keep an editable price; supplier-calculated ones get a locked, derived price.
         if (!"002".equals(subElementType)) {
            if ("001".equals(subElementType)) {
               this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"rate"});
            }
         } else {
            Long subEle = ((DynamicObject)entry.get(i)).getLong("subelement.id");
            if (supCal.contains(subEle)) {
               this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"price"});
               BigDecimal rate = stdRate.get(subEle) == null ? new BigDecimal(0) : stdRate.get(subEle);
               Object objRate = this.getModel().getValue("rate", i);
               // A row's own nonzero rate beats the standard rate. With a type "001" sum of 200,
               // rate 5 and precision 2, price = 200 × 5 / 100 = 10.00, rounded half up (mode 4).
               if (objRate != null && BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(objRate))) != 0) {
                  BigDecimal curRate = new BigDecimal(String.valueOf(objRate));
                  this.getModel().setValue("price", sum.multiply(curRate).divide(new BigDecimal(100), priceprecision, 4), i);
               } else {
                  // A null or zero row rate is replaced by a nonzero standard rate, and the price
                  // is derived from it. When both are zero, rate and price are left unchanged.
                  if ((objRate == null || BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(objRate))) == 0) && BigDecimal.ZERO.compareTo(rate) != 0) {
                     this.getModel().setValue("rate", rate, i);
                  }

                  if (BigDecimal.ZERO.compareTo(rate) != 0) {
                     this.getModel().setValue("price", sum.multiply(rate).divide(new BigDecimal(100), priceprecision, 4), i);
                  }
               }
            } else {
               this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"price"});
            }
         }
      }

      this.getView().updateView("entryentity");
      // The amount is recomputed after the derived prices are written, so it includes them.
      this.updateAmount();
   }
}
