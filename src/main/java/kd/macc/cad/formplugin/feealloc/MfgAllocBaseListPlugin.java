/*
 * Shared list-page logic for manufacturing fee allocation lists. It cancels voucher operations
 * unless every selected row is confirmed, and hides project, track, lot and product group columns
 * under the sca app. When the accounting organization uses multi-factory accounting, it also
 * limits rows to the selected or permitted production organizations. getPageImportDto reads
 * costaccount, period and manuorg from the page cache and takes the first cached accounting org;
 * after any failed check it shows a tip and returns null. viewAllocResult turns an allocation
 * result into a notification or message box, and permItemCheck tests the user's function
 * permission on the current accounting org.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * <p>描述：制造费用分配列表插件基类(基本生产分配,成本中心内分配,辅助生产分配)
 */
public class MfgAllocBaseListPlugin extends BaseOrgAndCostAccountListPlugin {

    public final static String closeBack_allocResult = "allocResult";
    public final static String closeBack_importResult = "importResult";

    /**
     * 列表操作按钮事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BeforeItemClickEvent event = evt;
        // Only these four voucher operations are checked. The first selected row whose bill status
        // is not "C" shows one tip and cancels the whole click, so a single unconfirmed row blocks
        // the batch.
        if ("previewvoucher".equals(event.getOperationKey()) ||
            "tracevoucher".equals(event.getOperationKey()) ||
            "deletevoucher".equals(event.getOperationKey()) ||
            "generatevoucher".equals(event.getOperationKey())) {
            BillList billList = this.getControl("billlistap");
            // 获取列表选中对象
            ListSelectedRowCollection selRowCols = billList.getSelectedRows();
            for (ListSelectedRow row : selRowCols) {
                if (!StringUtils.equals("C", row.getBillStatus())) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。", "MfgAllocBaseListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * beforeCreateListColumns 在sca应用下隐藏项目号、跟踪号、批号、产品组列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Columns are hidden by field key, so base-data references are named with their ".number"
        // or ".name" suffix.
        if ("sca".equals(appId)) {
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("projectnumber.number", "tracknumber.number", "lot", "productgroup.number", "productgroup.name"));
        }
    }

    /**
     * 跳转至报告单据形态列表页面
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId) {
        ListShowParameter showParameter = new ListShowParameter();
        // Opens cad_allocreport in a new main tab with both filter panels hidden, and passes
        // taskname, orgId and accountId to it as custom params.
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取选中单据id
     */
    protected List<Long> getSelectIds() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Primary keys are kept in first-seen order with repeats dropped, so a bill that appears
        // on several selected rows yields one id. The cast expects Long keys.
        List<Long> ids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) rows.get(i).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 组装页面导入参数
     */
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        // 单据标识
        importDto.setEntityType(this.getBillEntityId());
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());
        // 成本账簿
        if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        // 核算组织（当前组织）
        List<Object> orgIds = this.getOrgCache();
        // Only the first cached org is used as the accounting org.
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        List<Long> manuorgs = this.getSelectManuOrg(curOrgid);
        // 判断重新选择的核算组织是否有成本账簿
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(this.getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        if (!isExistCostaccount) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAllocBaseListPlugin_1", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        // 会计期间
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costaccount);
        if (curPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间获取失败。", "MfgAllocBaseListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        String periodId = this.getPageCache().get("period");
        // An empty cached period passes and the current period is used. A cached period that
        // differs from the current one, e.g. "1002" against current "1003", is rejected.
        if (StringUtils.isNotEmpty(periodId) && !periodId.equals(curPeriod.getString("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。",
                "MfgAllocBaseListPlugin_3", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        importDto.setPeriod(curPeriod.getLong("id"));
        // 是否启用工厂核算：获取成本中心
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        // Under multi-factory accounting, each production org is checked for a closed account in
        // turn, and the first closed one aborts with its name in the tip. Cost centers are then
        // resolved from the production orgs.
        if (enableMulFactory) {
            for (Long manuorgId : importDto.getManuorg()) {
                if (CostCloseAccountHelper.checkIsCloseAccount(importDto.getOrg(), manuorgId, importDto.getCostaccount(), importDto.getPeriod())) {
                    String msg = String.format(
                        ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。", "MfgAllocBaseListPlugin_4", "macc-cad-formplugin", new Object[0]),
                        getManuOrgName(importDto.getOrg(), manuorgId));
                    this.getView().showTipNotification(msg);
                    return null;
                }
            }
            List<Long> manuList;
            // getSelectManuOrg already falls back to the permitted production orgs, so this branch
            // runs only when that list is empty. It then asks for the orgs the user has permission
            // on.
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            } else {
                manuList = new ArrayList<>(manuorgs);
            }
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList, this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(centerIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护“成本中心”与“生产组织”的对应关系。", "MfgAllocBaseListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            importDto.setCostCenterIds(centerIds);
        }
        return importDto;
    }

    /**
     * 将导入参数包装为列表
     */
    protected List<MfgFeeAllocImportParam> wrapImportDto(MfgFeeAllocImportParam importDto) {
        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
        importDtos.add(importDto);
        return importDtos;
    }

    /**
     * The cache key "manuorg" holds a JSON array of ids, e.g. "[101,102]" gives [101, 102]. If it
     * is missing, empty, or starts with null, all production orgs permitted under the accounting
     * org are used instead.
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        // 生产组织（搜索框）
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())) {
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    /**
     * Matches the id against combo values as a string and returns its caption. If nothing matches
     * it returns "", leaving empty parentheses in the closed-account tip.
     */
    private String getManuOrgName(Long orgId, Long manuOrg) {
        for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())) {
            if (item.getValue().equals(manuOrg.toString())) {
                return item.getCaption().toString();
            }
        }
        return "";
    }

    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view) {
        if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
            // Verify messages take priority over allocation status. A single message of at most 50
            // characters becomes an error notification. Anything longer, or several messages, are
            // joined with CRLF into a message box, e.g. "A" and "B" give "A\r\nB\r\n".
            if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                allocResult.getVerifyMsgs().forEach(t -> {
                    sb.append(t).append("\r\n");
                });
                view.showMessage(sb.toString());
            }
        } else {
            // A status matching none of the three results shows nothing.
            if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
                view.showSuccessNotification(ResManager.loadKDString("分配成功", "MfgAllocBaseListPlugin_6", "macc-cad-formplugin", new Object[0]));
            } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
                view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。", "MfgAllocBaseListPlugin_7", "macc-cad-formplugin", new Object[0]));
            } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
                view.showErrorNotification(ResManager.loadKDString("分配失败，请点击“分配报告”查看详情。", "MfgAllocBaseListPlugin_8", "macc-cad-formplugin", new Object[0]));
            }
        }
        return;
    }

    /**
     * 功能权限检查
     */
    public  boolean permItemCheck(String type, String entityName, String permItemKey, String appId) {
        String tips = null;
        // Only "import" and "alloc" pick a tip template; any other type leaves tips null.
        if (type.equals("import")){
            tips = String.format(ResManager.loadKDString("没有“%s”的“导入”操作的功能权限。", "MfgAllocBaseListPlugin_18", "macc-cad-formplugin", new Object[0]),getTipsEntityName(entityName));
        }else if (type.equals("alloc")){
            tips = String.format(ResManager.loadKDString("没有“%s”的“分配”操作的功能权限。", "MfgAllocBaseListPlugin_19", "macc-cad-formplugin", new Object[0]),getTipsEntityName(entityName));
        }
        List<Object> orgIds = getOrgCache();
        if (orgIds == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "MfgAllocBaseListPlugin_12", "macc-cad-formplugin", new Object[0]));
            return false;
        }
        Long orgId = Long.valueOf(orgIds.get(0).toString());
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Permission on all orgs passes at once; otherwise the first cached org must be in the
        // permitted set.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId,
                entityName, permItemKey);
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(tips, "MfgAllocBaseListPlugin_6", "MfgAllocBaseListPlugin_13", new Object[0]));
            return false;
        }
    }

    /**
     * 获取提示的分配单据name
     */
    private String getTipsEntityName(String entityName) {
        if (entityName.equals("cad_basicalloc")) {
            return ResManager.loadKDString("基本生产分配", "MfgAllocBaseListPlugin_14", "macc-cad-formplugin", new Object[0]);
        } else if (entityName.equals("cad_mfgfeeallocco")) {
            return ResManager.loadKDString("成本中心内分配", "MfgAllocBaseListPlugin_15", "macc-cad-formplugin", new Object[0]);
        } else if (entityName.equals("cad_auxprodalloc")) {
            return ResManager.loadKDString("辅助生产分配", "MfgAllocBaseListPlugin_16", "macc-cad-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("非生产分配", "MfgAllocBaseListPlugin_17", "macc-cad-formplugin", new Object[0]);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        // The production org filter is added only when getManuOrgQFilter returns one, i.e. under
        // multi-factory accounting.
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    /**
     * 过滤生产组织
     */
    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        List<Object> orgIdList = getOrgCache();
        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            // Adding 0L keeps rows with no production org visible, e.g. selection [101] gives
            // manuorg in (101, 0). With no production orgs at all, only rows whose manuorg is 0
            // remain.
            if (enableMultiFactory && !StringUtils.isEmpty(orgId)) {
                List<Long> userHasPermProOrgsByAccOrg = getSelectManuOrg(Long.parseLong(orgId));
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

}
