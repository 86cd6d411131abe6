/*
 * Drives the edit form of an auxiliary production allocation bill. After data is bound, it shows
 * the manufacturing org field only when the bill's cost account enables multiple factories, and
 * shows or hides rate, quantity and amount fields by allocation method and the publicaux flag. For
 * a saved bill still in unallocated status, it runs allocation once per bill id and then invokes
 * refresh, with a page cache entry stopping the rebind from allocating again. Clicking a
 * parallel-entry row fills the empty sub-entry from a query of stored sub-rows.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 辅助生产分配 - 编辑界面
 */
public class MfgAuxProdAllocEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Operation key invoked after auto allocation so the form reloads the bill with its allocation
     * results.
     */
    private static final String KEY_REFRESH = "refresh";

    /**
     * Page cache key holding the id of the bill last auto-allocated on this page; refresh rebinds
     * data and re-enters afterBindData, so this value breaks that loop.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";//自动分配标识

    /**
     * Runs after every bind, including the one caused by the refresh that doAllocOperation
     * invokes.
     */
    @Override
    public void afterBindData(EventObject e) {
        setManuOrg();

        hiddenField();

        doAllocOperation();
    }

    private void doAllocOperation() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new bill has no saved record to allocate, so nothing runs in add-new status.
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // Example: bill 1001 unallocated with an empty cache stores "1001", allocates and
        // refreshes; on the rebind the cache equals "1001", so allocation is skipped even if the
        // status is still unallocated.
        if ((ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)) && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            // The id is cached before allocating, so a failed allocation is not retried on the
            // same page either.
            this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    private void setManuOrg() {
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        // A null cost account id skips the helper call and hides manuorg.
        boolean enableMulFactory =  costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        this.getView().setVisible(enableMulFactory, "manuorg");
    }

    //执行自动分配操作
    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        // Allocates only the current bill, passing the app id from the form's show parameters.
        MfgAllocResult allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), null, false);
        // Results are displayed through the list plugin's static helper in this view.
        MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("parallelentity");
        // Without this registration entryRowClick is never called and the sub-entry is never
        // loaded.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        EntryGrid entryGrid = this.getView().getControl("parallelentity");
        // Keeps the parallel entry grid expanded when the form opens.
        entryGrid.setCollapse(false);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        String allocmethod = this.getModel().getDataEntity().getString("allocmethod");
        boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
        boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);
        // Sub-rows are loaded only for the mutual and algebra allocation methods.
        if (isDivideAllocMethod || isAlgebraAllocMethod) {
            // A click on the first row does nothing; a click on any later row loads sub-rows keyed
            // by the first parallel row's id.
            if (evt.getRow() != 0){
                DynamicObjectCollection dynCols = this.getModel().getEntryEntity("parallelentity");
                if (dynCols.size() > 0){
                    Long id = dynCols.get(0).getLong("id");
                    DynamicObjectCollection subcols = this.getModel().getEntryEntity("parallelsubentity");
                    // The sub-entry is filled only while it is empty, so later clicks do not add
                    // duplicate rows.
                    if (subcols.size() == 0){
                        DynamicObjectCollection cols = getAuxProdBill(id);
                        for (DynamicObject dyn : cols) {
                            //增加行
                            DynamicObject dynObj = subcols.addNew();
                            //赋值
                            dynObj.set("parsubexpenseitem_id",dyn.getLong("parsubexpenseitem"));
                            // Base-data fields are set by id only; the referenced objects are
                            // loaded after the loop.
                            dynObj.set("parsubcostdriver_id",dyn.getLong("parsubcostdriver"));
                            dynObj.set("parsubbaseunit_id",dyn.getLong("parsubbaseunit"));
                            dynObj.set("parsubcostcenter_id",dyn.getLong("parsubcostcenter"));

                            dynObj.set("parsubqty",dyn.getBigDecimal("parsubqty"));
                            dynObj.set("parsubinqty",dyn.getBigDecimal("parsubinqty"));
                            dynObj.set("parsuboutqty",dyn.getBigDecimal("parsuboutqty"));

                            dynObj.set("parsubamt",dyn.getBigDecimal("parsubamt"));
                            dynObj.set("parsubinamt",dyn.getBigDecimal("parsubinamt"));
                            dynObj.set("parsuboutamt",dyn.getBigDecimal("parsuboutamt"));

                        }
                        // Loads the referenced objects for the ids just set so the rebuilt rows
                        // can display them.
                        BusinessDataServiceHelper.loadRefence(subcols.toArray(new DynamicObject[0]), subcols.getDynamicObjectType());
                        getView().updateView("parallelsubentity");
                    }
                    // The rows added here come from stored data, so the form is not marked as
                    // changed and no unsaved-changes prompt follows.
                    getModel().setDataChanged(false);
                }
            }
        }
    }

    /**
     * Queries cad_auxprodalloc for the sub-rows under the given parallel-entry id and returns one
     * flat row per sub-row. Each column is aliased to the sub-entry field name that entryRowClick
     * reads.
     */
    public DynamicObjectCollection getAuxProdBill(Long id) {
        QFilter filter = new QFilter("parallelentity.id", "=", id);

        String absorbSelectFields = "parallelentity.parallelsubentity.parsubcostcenter parsubcostcenter,"
                + "parallelentity.parallelsubentity.parsubexpenseitem parsubexpenseitem,"
                + "parallelentity.parallelsubentity.parsubcostdriver parsubcostdriver,"
                + "parallelentity.parallelsubentity.parsubbaseunit parsubbaseunit,"

                + "parallelentity.parallelsubentity.parsubqty parsubqty,"
                + "parallelentity.parallelsubentity.parsubinqty parsubinqty,"
                + "parallelentity.parallelsubentity.parsuboutqty parsuboutqty,"

                + "parallelentity.parallelsubentity.parsubamt parsubamt,"
                + "parallelentity.parallelsubentity.parsubinamt parsubinamt,"
                + "parallelentity.parallelsubentity.parsuboutamt parsuboutamt";
        // Sorting by sub-entry seq keeps the rows in their stored order.
        DynamicObjectCollection bills = QueryServiceHelper.query("cad_auxprodalloc", absorbSelectFields, filter.toArray(),"parallelentity.parallelsubentity.seq");
        return bills;
    }

    /**
     * 隐藏字段
     */
    private void hiddenField() {
        String allocmethod = this.getModel().getDataEntity().getString("allocmethod");
        Boolean publicaux = this.getModel().getDataEntity().getBoolean("publicaux");
        boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
        boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);

        // True for the mutual and algebra methods, which show separate in and out quantities and
        // amounts; other methods show the single quantity and amount fields instead.
        boolean showFlag = isDivideAllocMethod || isAlgebraAllocMethod;//区别于分配基数或者分配率

        //分配信息
        this.getView().setVisible(!publicaux&&isDivideAllocMethod,"actualoutrate");
        this.getView().setVisible(!publicaux&&isDivideAllocMethod,"actualinrate");
        this.getView().setVisible(!publicaux&&!isDivideAllocMethod,"actualrate");
        this.getView().setVisible(!publicaux,"allocmethod");

        this.getView().setVisible(showFlag,"subinamt");
        this.getView().setVisible(showFlag,"suboutamt");

        this.getView().setVisible(showFlag,"subinqty");
        this.getView().setVisible(showFlag,"suboutqty");

        this.getView().setVisible(!showFlag,"subqty");
        this.getView().setVisible(!showFlag,"subamt");

        //分配结果
        this.getView().setVisible(!publicaux&&isDivideAllocMethod,"paractualoutrate");
        this.getView().setVisible(!publicaux&&isDivideAllocMethod,"paractualinrate");
        this.getView().setVisible(!publicaux&&!isDivideAllocMethod,"paractualrate");

        // The allocation sum column shows only for methods other than mutual and algebra.
        this.getView().setVisible(!showFlag,"parallocsum");

        this.getView().setVisible(showFlag,"parsubinqty");
        this.getView().setVisible(showFlag,"parsuboutqty");

        this.getView().setVisible(showFlag,"parsubinamt");
        this.getView().setVisible(showFlag,"parsuboutamt");

        this.getView().setVisible(!showFlag,"parsubqty");
        this.getView().setVisible(!showFlag,"parsubamt");
    }
}
