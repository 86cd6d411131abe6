/*
 * Each cad_batmodifyprice bill matching the filter is grouped by its source cost type and the
 * target cost type in force for its org, cost account and storage org. Bills with no such target
 * are skipped. In direct mode, getTargetCostType and then updateMatCost run for each price as it
 * is read, and the price is flagged as updated. The update bills are numbered and saved first,
 * then the flagged prices. Only in wizard mode are the saved bills opened, one tab each, and the
 * saved bill ids are returned in both modes.
 */
package kd.macc.cad.business.update;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Cost updates from batch-modified costs: the saved cad_batmodifyprice bills become one update
 * bill (cad_costupdatenew) per source and target cost type. A direct update writes the prices as
 * the target's current material costs (cad_matcostinfo) at once; the wizard opens the bills.
 */
public class BatModifyCostUpdateService {

    /** Returns the ids of the update bills it saved. */
    public List<Long> doUpdateByModifyCost(IFormView view, QFilter billFilter, Long periodId, boolean isUpdateWizard) {
        // The key is "source@target", so prices sharing a pair land in one bill. The linked map
        // keeps first-seen order, which is the order of saving, of tabs and of the returned ids.
        Map<String, DynamicObject> updateBills = new LinkedHashMap<>();
        List<DynamicObject> prices = new ArrayList<>();
        for (DynamicObject price : BusinessDataServiceHelper.load("cad_batmodifyprice", "*", new QFilter[]{billFilter})) {
            Long target = getTargetCostType(price);
            // With no cost type in force, the price gets no update bill, no cost write and no
            // flag.
            if (target == null) {
                continue;
            }
            // For example, prices of source type 10 whose target resolves to 20 all map to key
            // "10@20". The first such price creates the bill with status "N" and the given period.
            DynamicObject bill = updateBills.computeIfAbsent(price.getLong("costtype.id") + "@" + target, k -> {
                DynamicObject b = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                b.set("srccosttype", price.getLong("costtype.id"));
                b.set("targetcosttype", target);
                b.set("period", periodId);
                b.set("updatestatus", "N");
                return b;
            });
            // Each price becomes one entry carrying its material, key column and a link back to
            // the price bill.
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("material", price.getLong("material.id"));
            entry.set("keycolid", price.getLong("keycolid"));
            entry.set("batmodifyprice", price.getPkValue());
            // A direct update writes the material cost right away, one price at a time. It then
            // marks the price "1" and keeps it for the save below. The wizard leaves prices
            // untouched.
            if (!isUpdateWizard) {
                updateMatCost(target, price);
                price.set("isupdate", "1");
                prices.add(price);
            }
        }
        for (DynamicObject bill : updateBills.values()) {
            if (!isUpdateWizard) {
                // Only a direct update has already written the costs, so only it marks the bill as
                // updated. Wizard bills stay "N".
                bill.set("updatestatus", "Y");
            }
            // The bill number is built from the bill's two cost-type fields, so each source/target
            // pair gets its own number within one call.
            bill.set("billno", "UPD-" + bill.getString("srccosttype") + "-" + bill.getString("targetcosttype"));
        }
        // Bills are saved before any form opens, so each bill's pk value exists when it is passed
        // as "pkid".
        SaveServiceHelper.save(updateBills.values().toArray(new DynamicObject[0]));
        // In wizard mode this list is empty.
        SaveServiceHelper.save(prices.toArray(new DynamicObject[0]));
        if (isUpdateWizard) {
            for (DynamicObject bill : updateBills.values()) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cad_costupdatenew");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam("pkid", bill.getPkValue());
                // Each bill opens in its own new main tab.
                view.showForm(parameter);
            }
        }
        List<Long> ids = new ArrayList<>();
        // The ids are read after the save, so they are the saved bills' ids.
        updateBills.values().forEach(bill -> ids.add(bill.getLong("id")));
        return ids;
    }

    /** The cost type in force for the bill's org, cost account and storage org (cal_bd_costtypeorg). */
    private Long getTargetCostType(DynamicObject price) {
        // One instant serves both bounds: the match is an active ("1") row with effectdate ≤ now <
        // invaliddate.
        Date now = new Date();
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", new QFilter[]{
                new QFilter("calorg", "=", price.getLong("org.id")),
                new QFilter("costaccount", "=", price.getLong("costaccount.id")),
                new QFilter("storageorgunit", "=", price.getLong("storageorg.id")),
                new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", now),
                new QFilter("invaliddate", ">", now)});
        // With no matching row the result is null, and the caller then skips the price.
        return row == null ? null : row.getLong("costtype");
    }

    /** The current cost of the bill's key expires now and a new one holds its prices from now on. */
    private void updateMatCost(Long target, DynamicObject price) {
        // One timestamp both ends the old cost and starts the new one, so the two periods meet
        // with no gap and no overlap.
        Date now = new Date();
        // These are the costs of this key column in the target type that are valid now.
        DynamicObject[] current = BusinessDataServiceHelper.load("cad_matcostinfo", "*", new QFilter[]{
                new QFilter("costtype", "=", target), new QFilter("keycolid", "=", price.getLong("keycolid")),
                new QFilter("effectdate", "<=", now), new QFilter("expdate", ">", now)});
        for (DynamicObject old : current) {
            old.set("expdate", now);
        }
        // The old costs are ended and saved before the new cost is created.
        SaveServiceHelper.save(current);
        DynamicObject cost = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        cost.set("costtype", target);
        cost.set("material", price.getLong("material.id"));
        cost.set("keycolid", price.getLong("keycolid"));
        cost.set("status", "C");
        cost.set("effectdate", now);
        // The new cost stays valid until DateUtils' default expiry date.
        cost.set("expdate", DateUtils.getDeFaultExpDate());
        DynamicObjectCollection entries = cost.getDynamicObjectCollection("entryentity");
        // Each price row becomes one cost row. Its element and sub-element ids carry over, and its
        // price becomes the standard cost.
        for (DynamicObject row : price.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = entries.addNew();
            entry.set("element", row.getLong("element.id"));
            entry.set("subelement", row.getLong("subelement.id"));
            entry.set("standardcost", row.getBigDecimal("price"));
        }
        SaveServiceHelper.save(new DynamicObject[]{cost});
    }
}
