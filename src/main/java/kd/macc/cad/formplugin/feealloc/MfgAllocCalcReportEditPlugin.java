/*
 * Allocation report form that fills each entry row's bill type name and opens the referenced
 * business bill when a row's hyperlink is clicked. After binding, rows are grouped by billtypenum,
 * and each distinct entity's localized display name is looked up once from the metadata cache. The
 * names are written to billtype between beginInit and endInit, then the dirty flag is cleared. A
 * click reads the row's bizbillid and billtypenum and opens that bill in view mode in a new tab.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>描述：分配计算报告表单插件
 */
public class MfgAllocCalcReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRY);
        // Registering here is what routes entry grid hyperlink clicks to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        Object bizBillId = this.getModel().getEntryEntity(ENTRY).get(e.getRowIndex()).get("bizbillid");
        String bizEntityNumber = this.getModel().getEntryEntity(ENTRY).get(e.getRowIndex()).getString("billtypenum");
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(bizEntityNumber);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPkId(bizBillId);
        // Joining this page's id with the bill id gives each referenced bill its own page id,
        // repeatable across clicks.
        formShowParameter.setPageId(this.getPageCache().getPageId() + bizBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        // 1、收集所有单据类型对应的 id
        Map<String, Set<Long>> entityToIdsMap = new HashMap<>(16);
        for (DynamicObject entry : entryEntity) {
            // 引用的单据类型标识
            String entityNumber = entry.getString("billtypenum");
            if (StringUtils.isNotBlank(entityNumber)) {
                // Blank entity numbers are skipped, so those rows get no name.
                entityToIdsMap.computeIfAbsent(entityNumber, s -> new HashSet<>(2)).add(entry.getLong("bizbillid"));
            }
        }
        if (CadEmptyUtils.isEmpty(entityToIdsMap)) {
            return;
        }
        // 2、获取实体的显示名称
        Map<String, String> entityNameMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entryMap : entityToIdsMap.entrySet()) {
            String entityNumber = entryMap.getKey();
            // One metadata lookup per distinct entity, e.g. 30 rows spread over 2 bill types make
            // 2 lookups.
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            entityNameMap.put(entityNumber, type.getDisplayName().getLocaleValue());
        }
        // 3、赋值
        this.getModel().beginInit();
        // 单据类型名称字段填值
        for (DynamicObject entry : entryEntity) {
            String entityNumber = entry.getString("billtypenum");
            // A row with a blank billtypenum finds no map entry and gets null.
            entry.set("billtype", entityNameMap.get(entityNumber));
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY);
        // The names are derived values, so the model is marked unchanged and they do not count as
        // user edits.
        this.getModel().setDataChanged(false);
    }
}
