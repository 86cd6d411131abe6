/*
 * Drives a quick cost-update dialog that is opened from a list of BOM settings, outsourced prices,
 * purchase prices or resource prices. It fills a grid of material rows from the selected records,
 * lets the user pick a target cost type and an effective period, and acts on the "quickupdate"
 * toolbar item. That action either copies outsourced or resource price records straight into the
 * target cost type, or saves and audits a cad_costupdatenew bill and opens the update wizard.
 * Dialog state passes from beforeBindData to the click handlers and helpers through the page
 * cache. Direct copies run while holding an exclusive "update" mutex on the target cost type,
 * except the multi-cost-type outsourced path.
 */
package kd.macc.cad.formplugin.costupdatebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * Form plugin whose event methods the platform calls in order: registerListener, beforeBindData,
 * afterBindData, then propertyChanged, beforeItemClick and itemClick as the user acts. The class
 * keeps no per-dialog data in fields; everything that must outlive one event goes into the page
 * cache under the keys sourcePage, sourcePKs, ids, resourceformid, resourceMatIds,
 * resourcesByNoRef and resourceMatByUseAuxp.
 */
public class CostQuickUpdateEdit extends AbstractFormPlugin {

    /**
     * Used only when the permission check in itemClick fails, to write an operation log entry
     * through WriteLogUtils.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Logs skipped resource rows, missing cached ids and KDBizException failures from the resource
     * copy.
     */
    private static final Log logger = LogFactory.getLog(CostQuickUpdateEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // Without this toolbar registration, beforeItemClick and itemClick would not be called for
        // "quickupdate".
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        DynamicObject srccosttype = (DynamicObject)this.getModel().getValue("srccosttype");
        // All three lookup filters depend on the source cost type, so when the model has no
        // srccosttype yet, no F7 listener is added and the lookups open without these
        // restrictions.
        if (srccosttype != null) {
            // Built once at registration and captured by the target lookup: the target must share
            // the source's currency and must not be the source itself. For example, a source with
            // id 100 in currency C offers only other cost types in currency C.
            QFilter filter = new QFilter("currency", "=", srccosttype.get("currency.id"));
            filter.and("id", "!=", srccosttype.get("id"));
            BasedataEdit targetcosttype = (BasedataEdit)this.getControl("targetcosttype");
            targetcosttype.addBeforeF7SelectListener((evt) -> {
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                lsp.getListFilterParameter().getQFilters().add(filter);
                // Further limits targets to the cost types chosen by getScaCostType; the control
                // base-data filter is added only when the helper returns one, since null means no
                // restriction.
                lsp.getListFilterParameter().getQFilters().add(CostTypeHelper.getScaCostType());
                QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
                if (baseDataFilter != null) {
                    lsp.getListFilterParameter().getQFilters().add(baseDataFilter);
                }

            });
            MulBasedataEdit attachTargetCostType = (MulBasedataEdit)this.getControl("attachtargetcosttype");
            // Attached target cost types must be usable by the current user and share the source
            // currency. The currency filter is rebuilt each time the lookup opens, from the
            // captured source object.
            attachTargetCostType.addBeforeF7SelectListener((evt) -> {
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                QFilter currencyFilter = new QFilter("currency", "=", srccosttype.get("currency.id"));
                lsp.getListFilterParameter().getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());
                lsp.getListFilterParameter().getQFilters().add(currencyFilter);
                DynamicObjectCollection costTypeEntrys = srccosttype.getDynamicObjectCollection("costtypeentry");
                // Gathers the ids of cost types listed in the source's costtypeentry with the
                // CALCULATING attribute, so those can be excluded from the attached-target choice.
                List<Long> ids = new ArrayList(1);
                Iterator iterator = costTypeEntrys.iterator();

                while(iterator.hasNext()) {
                    DynamicObject costTypeEntry = (DynamicObject)iterator.next();
                    if (CostTypePtyEnum.CALCULATING.getValue().equals(costTypeEntry.getString("costtypeattr"))) {
                        ids.add(costTypeEntry.getLong("costtype.id"));
                    }
                }

                // The "not in" filter is added only when at least one id was found, so an empty
                // list adds no restriction.
                if (!CadEmptyUtils.isEmpty(ids)) {
                    lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", ids));
                }

                QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
                if (baseDataFilter != null) {
                    lsp.getListFilterParameter().getQFilters().add(baseDataFilter);
                }

            });
            BasedataEdit period = (BasedataEdit)this.getControl("period");
            // The period choice depends on the current target, read when the lookup opens rather
            // than at registration. Without a target, the lookup is cancelled; otherwise only the
            // periods returned for that target by getPeriodQFilter are offered.
            period.addBeforeF7SelectListener((evt) -> {
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                DynamicObject targgetCostType = (DynamicObject)this.getModel().getValue("targetcosttype");
                if (targgetCostType == null) {
                    evt.setCancel(true);
                } else {
                    lsp.getListFilterParameter().getQFilters().add(this.getPeriodQFilter(targgetCostType.getLong("id")));
                }

            });
        }
    }

    /**
     * Reacts to two fields only. Changing the target re-runs initPeriod, which also refreshes the
     * resource-specific controls; toggling iscalccurlevel refreshes those controls directly. Every
     * other field change is ignored.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        switch(property) {
            case "targetcosttype":
                this.initPeriod();
                break;
            case "iscalccurlevel":
                this.updateCurLevel();
                break;
            default:
                break;
        }

    }

    /**
     * Loads the source cost type and the selected source records named by the show parameters,
     * builds the grid rows and stores everything the click handlers need in the page cache. The
     * custom params costtype, sourcePage and ids are read here; the resource path also reads
     * resourceMatIds, resourcesByNoRef, resourceMatByUseAuxp and resourceformid.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The attached-target field stays visible only when the background parameter
        // isAttTargetCostType is "1" (default "0"). The switch below hides it again for every
        // sourcePage except outSource.
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        if (!"1".equals(isAttTargetCostType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"attachtargetcosttype"});
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costtypeId = (String)formShowParameter.getCustomParam("costtype");
        String sourcePage = (String)formShowParameter.getCustomParam("sourcePage");
        List<Long> ids = (List)formShowParameter.getCustomParam("ids");
        // One "id in ids" filter is shared by the loads in the bomSetting, outSource, purPrice and
        // resource branches.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        List<Object> toUpdatePKs = new ArrayList();
        // An empty costtype param becomes id 0 instead of failing in Long.parseLong.
        long costTypeId = StringUtils.isEmpty(costtypeId) ? 0L : Long.parseLong(costtypeId);
        DynamicObject costtype = BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
        this.getModel().setValue("srccosttype", costtype);
        // costtypeprop receives one localized label when the source type equals SIMULATED and the
        // other label for every other type.
        this.getModel().setValue("costtypeprop", CostTypePtyEnum.SIMULATED.getValue().equals(costtype.getString("type")) ? ResManager.loadKDString("模拟成本", "CostQuickUpdateEdit_0", "macc-cad-formplugin", new Object[0]) : ResManager.loadKDString("核算成本", "CostQuickUpdateEdit_1", "macc-cad-formplugin", new Object[0]));
        this.getModel().setValue("currency", costtype.get("currency.name"));
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // The grid is cleared so it holds only the rows built below from the current selection.
        entryentity.clear();
        DynamicObject[] bomSettings;
        int index;
        DynamicObject entry;
        DynamicObject[] ourPurchases;
        DynamicObject resourceOut;
        Object matId;
        // sourcePage must be present: a Java switch on a null String throws NullPointerException.
        // An unknown value falls to the default branch, which builds no rows.
        switch(sourcePage) {
            case "bomSetting":
                bomSettings = BusinessDataServiceHelper.load("cad_bomsetting", "id,material,bomversion,auxprop", filters);
                if (!CadEmptyUtils.isEmpty(bomSettings)) {
                    // toUpdatePKs keeps the ids of the records actually loaded; they are cached as
                    // sourcePKs and later passed to the wizard as toUpdatePKs. The same collection
                    // step appears in the outSource and purPrice branches.
                    toUpdatePKs = (List)Arrays.stream(bomSettings).map((obj) -> {
                        return obj.get("id");
                    }).collect(Collectors.toList());

                    // Builds one grid row per BOM setting, copying material, bomversion into
                    // matversion, and auxprop.
                    for(index = 0; index < bomSettings.length; ++index) {
                        DynamicObject bomSetting = bomSettings[index];
                        entry = entryentity.addNew();
                        entry.set("material", bomSetting.get("material"));
                        entry.set("matversion", bomSetting.get("bomversion"));
                        entry.set("auxprop", bomSetting.get("auxprop"));
                    }
                }

                this.getView().setVisible(Boolean.FALSE, new String[]{"attachtargetcosttype"});
                break;
            case "outSource":
                // The raw ids are cached as JSON because the outSource paths in beforeItemClick,
                // itemClick and updateOutSourcePrice read them back. This is the only branch that
                // leaves the attached-target field as set above.
                this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));
                DynamicObject[] outSources = BusinessDataServiceHelper.load("cad_outsourceprice", "id,material,matversion,auxpty,configuredcode,lot,tracknumber,project", filters);
                if (!CadEmptyUtils.isEmpty(outSources)) {
                    toUpdatePKs = (List)Arrays.stream(outSources).map((obj) -> {
                        return obj.get("id");
                    }).collect(Collectors.toList());

                    // Builds one row per outsourced price, with auxpty mapped to auxprop plus
                    // configured code, track number, project and lot.
                    for(index = 0; index < outSources.length; ++index) {
                        DynamicObject outSource = outSources[index];
                        entry = entryentity.addNew();
                        entry.set("material", outSource.get("material"));
                        entry.set("auxprop", outSource.get("auxpty"));
                        entry.set("configuredcode", outSource.get("configuredcode"));
                        entry.set("tracknumber", outSource.get("tracknumber"));
                        entry.set("project", outSource.get("project"));
                        entry.set("lot", outSource.get("lot"));
                    }
                }
                break;
            case "purPrice":
                ourPurchases = BusinessDataServiceHelper.load("cad_purprices", "id,material,matversion,auxpty,configuredcode,lot,tracknumber,project", filters);
                if (!CadEmptyUtils.isEmpty(ourPurchases)) {
                    toUpdatePKs = (List)Arrays.stream(ourPurchases).map((obj) -> {
                        return obj.get("id");
                    }).collect(Collectors.toList());

                    // Builds purchase-price rows like outsourced ones, but also carries matversion
                    // into the grid.
                    for(index = 0; index < ourPurchases.length; ++index) {
                        DynamicObject ourPurchase = ourPurchases[index];
                        entry = entryentity.addNew();
                        entry.set("material", ourPurchase.get("material"));
                        entry.set("matversion", ourPurchase.get("matversion"));
                        entry.set("auxprop", ourPurchase.get("auxpty"));
                        entry.set("configuredcode", ourPurchase.get("configuredcode"));
                        entry.set("tracknumber", ourPurchase.get("tracknumber"));
                        entry.set("project", ourPurchase.get("project"));
                        entry.set("lot", ourPurchase.get("lot"));
                    }
                }
                break;
            case "resource":
                // Resource rows come from one of two inputs. With no ids, each id in
                // resourceMatIds becomes the material of the next row. Otherwise cad_resourceout
                // records are read and a row is kept only when its material is non-empty and its
                // resource is not in resourcesByNoRef. For example, records (m1,a1,r1),
                // (empty,a2,r2) and (m3,a3,r9) with resourcesByNoRef {r9} give one row, m1/a1, at
                // index 0.
                List<Object> matIds = (List)formShowParameter.getCustomParam("resourceMatIds");
                // Collects values per row index so all rows can be created in one
                // batchCreateNewEntryRow call; index only advances for kept records, so rows stay
                // contiguous.
                TableValueSetter vs = new TableValueSetter(new String[0]);
                if (CadEmptyUtils.isEmpty(ids)) {
                    index = 0;
                    Iterator matIdIterator = matIds.iterator();

                    while(matIdIterator.hasNext()) {
                        matId = matIdIterator.next();
                        vs.set("material", matId, new int[]{index});
                        ++index;
                    }
                } else {
                    List<Object> resIds = (List)formShowParameter.getCustomParam("resourcesByNoRef");
                    DynamicObjectCollection resourceOuts = QueryServiceHelper.query("cad_resourceout", "material,auxpty,resource", filters);
                    index = 0;
                    Iterator resourceOutIterator = resourceOuts.iterator();

                    while(resourceOutIterator.hasNext()) {
                        resourceOut = (DynamicObject)resourceOutIterator.next();
                        Long materialId = resourceOut.getLong("material");
                        if (CadEmptyUtils.isEmpty(materialId) || resIds.contains(resourceOut.get("resource"))) {
                            logger.info(String.format("物料=%s，资源=%s", materialId, resourceOut.get("resource")));
                        } else {
                            vs.set("material", materialId, new int[]{index});
                            vs.set("auxprop", resourceOut.getLong("auxpty"), new int[]{index});
                            ++index;
                        }
                    }
                }

                // This reads the model's initial iscalccurlevel value, since afterBindData forces
                // it to true only later. Rows are created only when it is false.
                boolean iscalccurlevel = (Boolean)this.getModel().getValue("iscalccurlevel");
                if (!iscalccurlevel) {
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
                }

                this.getView().setVisible(Boolean.FALSE, new String[]{"attachtargetcosttype"});
                // Caches the resource form id, ids and the three resource parameters as JSON.
                // itemClick, getIds and getResourceIds read them back, and resourcesByNoRef and
                // resourceMatByUseAuxp are also copied onto the saved bill.
                this.getPageCache().put("resourceformid", (String)formShowParameter.getCustomParam("resourceformid"));
                this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));
                this.getPageCache().put("resourceMatIds", SerializationUtils.toJsonString(matIds));
                this.getPageCache().put("resourcesByNoRef", SerializationUtils.toJsonString(formShowParameter.getCustomParam("resourcesByNoRef")));
                this.getPageCache().put("resourceMatByUseAuxp", SerializationUtils.toJsonString(formShowParameter.getCustomParam("resourceMatByUseAuxp")));
                break;
            default:
                this.getView().setVisible(Boolean.FALSE, new String[]{"attachtargetcosttype"});
        }

        this.getPageCache().put("sourcePage", sourcePage);
        // The source PKs are stored Base64-serialized rather than as JSON; buildCustomParams
        // deserializes them with the matching call.
        this.getPageCache().put("sourcePKs", SerializationUtils.serializeToBase64(toUpdatePKs));
        // A non-empty grid sets isspecifymaterial, so itemClick copies the rows onto the saved
        // bill through fillMaterialEntry. An empty grid hides the advanced-condition panel
        // instead.
        if (!entryentity.isEmpty()) {
            this.getModel().setValue("isspecifymaterial", true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
        }

    }

    /**
     * Runs after the data is bound. It defaults the target cost type and then decides whether the
     * period field is shown. Without a target, period is shown only if it already holds a value.
     * With a target, period is shown when getIsUpdateByPeriod returns "true" or a value is already
     * set.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDefaultTargetCostType();
        DynamicObject targetCostType = (DynamicObject)this.getModel().getValue("targetcosttype");
        if (targetCostType == null) {
            this.getView().setVisible(this.getModel().getValue("period") != null, new String[]{"period"});
        } else {
            String status = CostUpdateHelper.getIsUpdateByPeriod(targetCostType.getLong("id"));
            this.getView().setVisible(Boolean.TRUE.toString().equals(status) || this.getModel().getValue("period") != null, new String[]{"period"});
        }

        // iscalccurlevel is forced to true, shown and disabled, so the user cannot switch it.
        // itemClick therefore takes its current-level paths for outSource and resource sources.
        this.getView().setVisible(Boolean.TRUE, new String[]{"iscalccurlevel"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"iscalccurlevel"});
        this.getModel().setValue("iscalccurlevel", true);
        this.getView().updateView("iscalccurlevel");
    }

    /**
     * Runs before itemClick; cancelling the event stops itemClick. The checks are: a target is
     * required; when the target updates by period, a period is required; and for outSource with
     * iscalccurlevel off, the selected prices must not be ones that isUpdateByKeyCol reports.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("quickupdate".equals(evt.getItemKey())) {
            DynamicObject targetCostType = (DynamicObject)this.getModel().getValue("targetcosttype");
            if (targetCostType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“目标成本类型”。", "CostQuickUpdateEdit_12", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            String status = CostUpdateHelper.getIsUpdateByPeriod(targetCostType.getLong("id"));
            if (Boolean.TRUE.toString().equals(status)) {
                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                // A missing period cancels the event but does not return, so the outSource check
                // below still runs while the event stays cancelled.
                if (period == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“生效期间”。", "CostQuickUpdateEdit_13", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }

            if ("outSource".equals(this.getPageCache().get("sourcePage"))) {
                boolean iscalccurlevel = (Boolean)this.getModel().getValue("iscalccurlevel");
                // With iscalccurlevel on, the key-column check is skipped because the outSource
                // branch of itemClick builds its own key columns from the grid.
                if (iscalccurlevel) {
                    return;
                }

                List<Long> ids = (List)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
                if (CadEmptyUtils.isEmpty(ids)) {
                    return;
                }

                // A non-empty result, taken from the "billno" field, is inserted into the tip and
                // the click is cancelled.
                String existsKeyCol = CostUpdateHelper.isUpdateByKeyCol("cad_outsourceprice", ids, "billno");
                if (!CadEmptyUtils.isEmpty(existsKeyCol)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("快速更新失败，单据“%s”的产品委外标准价目表不支持物料按跟踪号维度进行快速更新。", "CostQuickUpdateEdit_14", "macc-cad-formplugin", new Object[0]), existsKeyCol));
                    evt.setCancel(true);
                }
            }

        }
    }

    /**
     * Performs the quick update in one of three ways. Outsourced prices with iscalccurlevel on are
     * copied directly, either to several cost types through updateOutSourcePrice or inline to the
     * target alone. Resource prices with no cached material ids are copied directly, and the
     * result is returned to the parent form before the dialog closes. Every other case checks for
     * pending update bills and then saves, audits and opens a cad_costupdatenew bill in the
     * wizard.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("quickupdate".equals(evt.getItemKey())) {
            // Permission is checked before anything else. On failure, an error is shown and an
            // operation log entry is written through logService for cad_quickapplyupdate.
            boolean hasPerimit = this.checkPerimission();
            if (!hasPerimit) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“更新申请单”的“审核”权限，请联系管理员。", "CostQuickUpdateEdit_15", "macc-cad-formplugin", new Object[0]));
                WriteLogUtils.writeLog(this.logService, RequestContext.get(), ResManager.loadKDString("快速更新申请", "CostQuickUpdateEdit_16", "macc-cad-formplugin", new Object[0]), ResManager.loadKDString("无“更新申请单”的“审核”权限，请联系管理员。", "CostQuickUpdateEdit_15", "macc-cad-formplugin", new Object[0]), "cad_quickapplyupdate", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                return;
            }

            DynamicObject targetCostType = (DynamicObject)this.getModel().getValue("targetcosttype");
            // The target is checked again here, because itemClick does not depend on
            // beforeItemClick having run.
            if (targetCostType == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("目标成本类型不能为空。", "CostQuickUpdateEdit_3", "macc-cad-formplugin", new Object[0]));
                return;
            }

            Long targetCostTypeId = targetCostType.getLong("id");
            DynamicObject srcCostType = (DynamicObject)this.getModel().getValue("srccosttype");
            Object srcCostTypeId = srcCostType.getPkValue();
            // resourceMatIds defaults to an empty set when nothing was cached, which happens for
            // every sourcePage except resource.
            Set<Object> resourceMatIds = new HashSet(10);
            if (this.getPageCache().get("resourceMatIds") != null) {
                resourceMatIds = (Set)SerializationUtils.fromJsonString(this.getPageCache().get("resourceMatIds"), Set.class);
            }

            boolean iscalccurlevel = (Boolean)this.getModel().getValue("iscalccurlevel");
            if ("outSource".equals(this.getPageCache().get("sourcePage")) && iscalccurlevel) {
                String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
                if ("1".equals(isAttTargetCostType)) {
                    // Builds the set of cost types to update: the target plus each attached type's
                    // fbasedataid.id, skipping empty ids. Because it is a set, a target also
                    // chosen as an attachment is updated once.
                    DynamicObjectCollection attTargetCostTypes = (DynamicObjectCollection)this.getModel().getValue("attachtargetcosttype");
                    Set<Long> costTypeIds = new HashSet(10);
                    costTypeIds.add(targetCostTypeId);
                    Iterator attTargetIterator = attTargetCostTypes.iterator();

                    while(attTargetIterator.hasNext()) {
                        DynamicObject attTargetCostType = (DynamicObject)attTargetIterator.next();
                        long attCostTypeId = attTargetCostType.getLong("fbasedataid.id");
                        if (!CadEmptyUtils.isEmpty(Long.valueOf(attCostTypeId))) {
                            costTypeIds.add(attCostTypeId);
                        }
                    }

                    this.updateOutSourcePrice(srcCostType.getLong("id"), costTypeIds);
                } else {
                    // The update bill is built only in memory and is never saved here. It carries
                    // source, target, a "CBGX-" bill number followed by the current time as
                    // yyyyMMddHHmmss, status "N" and a fixed material-group standard id.
                    // loadRefence resolves the referenced objects from the *_id values so the copy
                    // helper can read them.
                    DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                    updateBill.set("srccosttype_id", srcCostTypeId);
                    updateBill.set("targetcosttype_id", targetCostTypeId);
                    updateBill.set("isallupdate", false);
                    updateBill.set("billno", "CBGX-" + TimeUtils.formatDate(TimeServiceHelper.now(), "yyyyMMddHHmmss"));
                    updateBill.set("updatestatus", "N");
                    updateBill.set("matgrpstd_id", 730148448254487552L);
                    BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
                    // Without cached outsourced-price ids there is nothing to copy, so the method
                    // logs this and returns without a notification.
                    List<Long> ids = (List)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
                    if (CadEmptyUtils.isEmpty(ids)) {
                        logger.info("产品委外价目表Ids为空。");
                        return;
                    }

                    // The effective time defaults to now. When a period is chosen and the target
                    // updates by period, the start of that period is used instead. PeriodHelper
                    // must return exactly two dates (start and end); anything else raises
                    // KDBizException.
                    Date effectTime = TimeServiceHelper.now();
                    if (this.getModel().getValue("period") != null && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(Long.parseLong(targetCostTypeId.toString())))) {
                        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(period.getLong("id"));
                        if (dates == null || dates.length != 2) {
                            throw new KDBizException(ResManager.loadKDString("生效期间有误，请确认该会计期间是否存在。", "CostQuickUpdateEdit_4", "macc-cad-formplugin", new Object[0]));
                        }

                        effectTime = dates[0];
                    }

                    DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
                    Set<Long> keyColIds = new HashSet(entrys.size());
                    Map<String, Object> values = new HashMap(7);
                    Iterator entryIterator = entrys.iterator();

                    // Each pass of the inner do-while skips rows with an empty material. A kept
                    // row's seven dimensions are turned into a key-column id by
                    // CalcKeyHelper.getCalcKey, and non-empty ids are collected. When the iterator
                    // is exhausted, the block at the top runs the checks and the copy, and the
                    // loop ends only through its returns.
                    while(true) {
                        DynamicObject entry;
                        Long matId;
                        do {
                            if (!entryIterator.hasNext()) {
                                // The update is refused when the target already has outsourced
                                // prices for any of these key columns that take effect after
                                // effectTime. For example, if effectTime is a period start, a
                                // record of the same key dated later in that period blocks the
                                // whole update.
                                QFilter filter = new QFilter("costtype", "=", targetCostTypeId);
                                filter.and(new QFilter("keycolid", "in", keyColIds));
                                filter.and(new QFilter("effectdate", ">", effectTime));
                                if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[]{filter})) {
                                    String matInfos = this.getMatInfos(keyColIds);
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s存在大于生效时间的数据，不能更新。", "CostQuickUpdateEdit_17", "macc-cad-formplugin", new Object[0]), matInfos));
                                    return;
                                }

                                // An exclusive "update" mutex on the target cost type keeps
                                // concurrent updates of that target apart. A non-empty message
                                // means the lock was not obtained, and nothing is copied.
                                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(targetCostTypeId));
                                if (StringUtils.isNotEmpty(lockErr)) {
                                    this.getView().showErrorNotification(lockErr);
                                    return;
                                }

                                try {
                                    CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, new HashSet(ids), keyColIds, effectTime);
                                } finally {
                                    CalcMutexHelper.releaseXMutex("update", Collections.singleton(targetCostTypeId));
                                }

                                this.getView().showSuccessNotification(ResManager.loadKDString("产品委外标准价目表更新成功。", "CostQuickUpdateEdit_18", "macc-cad-formplugin", new Object[0]));
                                return;
                            }

                            entry = (DynamicObject)entryIterator.next();
                            matId = entry.getLong("material.id");
                        } while(CadEmptyUtils.isEmpty(matId));

                        values.clear();
                        values.put("material", entry.getLong("material.id"));
                        values.put("matvers", entry.getLong("matversion.id"));
                        values.put("auxproperty", entry.getLong("auxprop.id"));
                        values.put("project", entry.getLong("project.id"));
                        values.put("tracknumber", entry.getLong("tracknumber.id"));
                        values.put("configuredcode", entry.getLong("configuredcode.id"));
                        values.put("lot", entry.getString("lot"));
                        Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList(), Boolean.FALSE).getId();
                        if (!CadEmptyUtils.isEmpty(keyColId)) {
                            keyColIds.add(keyColId);
                        }
                    }
                }
            } else {
                // With iscalccurlevel on, cached material ids are dropped, so a resource source
                // always takes the direct-copy branch below.
                if ("resource".equals(this.getPageCache().get("sourcePage")) && iscalccurlevel) {
                    resourceMatIds.clear();
                }

                if ("resource".equals(this.getPageCache().get("sourcePage")) && resourceMatIds.isEmpty()) {
                    String resourceFormId = this.getPageCache().get("resourceformid");
                    if (CadEmptyUtils.isEmpty(resourceFormId)) {
                        logger.info("resourceFormId获取为空。");
                        return;
                    }

                    // resIds starts as the cached resourcesByNoRef set. With iscalccurlevel on,
                    // getResourceIds adds the resource of each selected record to this same set.
                    // An empty result ends with a message and no copy.
                    Set<Object> resIds = (Set)SerializationUtils.fromJsonString(this.getPageCache().get("resourcesByNoRef"), Set.class);
                    if (iscalccurlevel) {
                        this.getResourceIds(resourceFormId, resIds);
                    }

                    if (CadEmptyUtils.isEmpty(resIds)) {
                        this.getView().showMessage(ResManager.loadKDString("无物料引用资源的情况下，没有可更新的资源。", "CostQuickUpdateEdit_7", "macc-cad-formplugin", new Object[0]));
                        return;
                    }

                    // The effective time is derived as in the outsourced branch: now, or the start
                    // of the chosen period when the target updates by period.
                    Date effecttime = TimeServiceHelper.now();
                    if (this.getModel().getValue("period") != null && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(Long.parseLong(targetCostTypeId.toString())))) {
                        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(period.getLong("id"));
                        if (dates == null || dates.length != 2) {
                            throw new KDBizException(ResManager.loadKDString("生效期间有误，请确认该会计期间是否存在。", "CostQuickUpdateEdit_4", "macc-cad-formplugin", new Object[0]));
                        }

                        effecttime = dates[0];
                    }

                    // This bill is likewise built in memory only, to carry source, target and bill
                    // number into the copy helpers.
                    DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                    updateBill.set("srccosttype_id", srcCostTypeId);
                    updateBill.set("targetcosttype_id", targetCostTypeId);
                    updateBill.set("isallupdate", false);
                    updateBill.set("billno", "CBGX-" + TimeUtils.formatDate(TimeServiceHelper.now(), "yyyyMMddHHmmss"));
                    updateBill.set("updatestatus", "N");
                    updateBill.set("matgrpstd_id", 730148448254487552L);
                    BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
                    String tipName = null;
                    HashMap<String, Object> returnData = new HashMap();
                    // The lock covers the checks and the copy together, so no other update of the
                    // target can slip in between them.
                    String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(targetCostTypeId));
                    if (StringUtils.isNotEmpty(lockErr)) {
                        this.getView().showErrorNotification(lockErr);
                        return;
                    }

                    // Dispatches on the resource form id: cad_resourcerate checks by work center
                    // and resource, and cad_resourceout checks by material, auxiliary property and
                    // resource. A check message stops the copy, and the early return skips
                    // returnDataToParent, so the dialog stays open.
                    try {
                        String checkTip;
                        Set<Long> ids;
                        if ("cad_resourcerate".equals(resourceFormId)) {
                            ids = this.getIds(resourceFormId, resIds, iscalccurlevel);
                            checkTip = this.checkEffectTimeByRate(ids, effecttime, targetCostTypeId);
                            if (!CadEmptyUtils.isEmpty(checkTip)) {
                                this.getView().showErrorNotification(checkTip);
                                return;
                            }

                            tipName = ResManager.loadKDString("自制资源标准费率价目表", "CostQuickUpdateEdit_8", "macc-cad-formplugin", new Object[0]);
                            CostUpdateEstablishedHelper.copyResourceRate(updateBill, effecttime, ids);
                        } else if ("cad_resourceout".equals(resourceFormId)) {
                            ids = this.getIds(resourceFormId, resIds, iscalccurlevel);
                            checkTip = this.checkEffectTimeByOut(ids, effecttime, targetCostTypeId);
                            if (!CadEmptyUtils.isEmpty(checkTip)) {
                                this.getView().showErrorNotification(checkTip);
                                return;
                            }

                            tipName = ResManager.loadKDString("外协资源标准费率价目表", "CostQuickUpdateEdit_9", "macc-cad-formplugin", new Object[0]);
                            CostUpdateEstablishedHelper.copyResourceOut(updateBill, effecttime, ids);
                        }

                        returnData.put("result", "success");
                        returnData.put("msg", String.format(ResManager.loadKDString("%s更新成功。", "CostQuickUpdateEdit_10", "macc-cad-formplugin", new Object[0]), tipName));
                    } catch (KDBizException ex) {
                        returnData.put("result", "failed");
                        returnData.put("msg", String.format(ResManager.loadKDString("%s更新失败。", "CostQuickUpdateEdit_11", "macc-cad-formplugin", new Object[0]), tipName));
                        logger.error(ex);
                    } finally {
                        CalcMutexHelper.releaseXMutex("update", Collections.singleton(targetCostTypeId));
                    }

                    // The parent form receives a map with result "success" or "failed" and a
                    // localized msg naming the price list, and the dialog closes.
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                    return;
                }

                // enabledAdd becomes true when a pending update bill already covers the request,
                // and it blocks the save. notUpdateBills gathers the bill numbers to name in the
                // error.
                Set<String> notUpdateBills = new HashSet(10);
                boolean enabledAdd = false;
                // In current-level mode, the conflict test is per key column. For example, grid
                // key ids [11, 12] and pending-bill key ids [12, 30] give a conflict. retainAll
                // keeps [12], and getNotUpdateBills then finds the pending bills whose entries
                // match key column 12. An empty grid produces no key ids and so no conflict.
                if (iscalccurlevel) {
                    DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
                    List<Long> keyColIds = new ArrayList(entrys.size());
                    Map<String, Object> values = new HashMap(7);
                    Iterator entryIterator = entrys.iterator();

                    Long matId;
                    DynamicObject entry;
                    while(entryIterator.hasNext()) {
                        entry = (DynamicObject)entryIterator.next();
                        matId = entry.getLong("material.id");
                        if (!CadEmptyUtils.isEmpty(matId)) {
                            values.clear();
                            values.put("material", entry.getLong("material.id"));
                            values.put("matvers", entry.getLong("matversion.id"));
                            values.put("auxproperty", entry.getLong("auxprop.id"));
                            values.put("project", entry.getLong("project.id"));
                            values.put("tracknumber", entry.getLong("tracknumber.id"));
                            values.put("configuredcode", entry.getLong("configuredcode.id"));
                            values.put("lot", entry.getString("lot"));
                            Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList(), Boolean.FALSE).getId();
                            if (!CadEmptyUtils.isEmpty(keyColId)) {
                                keyColIds.add(keyColId);
                            }
                        }
                    }

                    List<Long> existsKeyColIds = new ArrayList(16);
                    // Only pending bills of this target that were themselves saved in
                    // current-level mode are compared.
                    QFilter[] filters = new QFilter[]{new QFilter("targetcosttype", "=", targetCostTypeId), new QFilter("updatestatus", "=", 'N'), new QFilter("iscalccurlevel", "=", "1")};
                    String selectFields = "entryentity.material material,entryentity.matversion matversion,entryentity.auxprop auxprop,entryentity.project project,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.lot lot";
                    DynamicObjectCollection datas = QueryServiceHelper.query("cad_costupdatenew", selectFields, filters);
                    Iterator dataIterator = datas.iterator();

                    while(dataIterator.hasNext()) {
                        DynamicObject data = (DynamicObject)dataIterator.next();
                        matId = data.getLong("material");
                        if (!CadEmptyUtils.isEmpty(matId)) {
                            values.clear();
                            values.put("material", data.getLong("material"));
                            values.put("matvers", data.getLong("matversion"));
                            values.put("auxproperty", data.getLong("auxprop"));
                            values.put("project", data.getLong("project"));
                            values.put("tracknumber", data.getLong("tracknumber"));
                            values.put("configuredcode", data.getLong("configuredcode"));
                            values.put("lot", data.getString("lot"));
                            Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList(), Boolean.FALSE).getId();
                            if (!CadEmptyUtils.isEmpty(keyColId)) {
                                existsKeyColIds.add(keyColId);
                            }
                        }
                    }

                    for (Long keyColId : keyColIds) {
                        if (existsKeyColIds.contains(keyColId)) {
                            enabledAdd = true;
                        }
                    }

                    existsKeyColIds.retainAll(keyColIds);
                    notUpdateBills.addAll(this.getNotUpdateBills(targetCostTypeId, existsKeyColIds));
                } else {
                    // Without current-level mode, any pending bill for the target blocks the
                    // request, and all of their numbers are reported.
                    QFilter[] filters = new QFilter[]{new QFilter("targetcosttype", "=", targetCostTypeId), new QFilter("updatestatus", "=", "N")};
                    enabledAdd = QueryServiceHelper.exists("cad_costupdatenew", filters);
                    notUpdateBills.addAll(this.getNotUpdateBills(filters));
                }

                if (enabledAdd) {
                    // The message names the target as number/name and lists the blocking bill
                    // numbers joined with "、".
                    String tip = ResManager.loadKDString("操作失败，目标成本类型“%1$s”存在更新申请单“%2$s”未完成更新，不能重复申请。", "CostQuickUpdateEdit_19", "macc-cad-formplugin", new Object[0]);
                    StringBuilder sg = new StringBuilder();
                    sg.append(targetCostType.getString("number"));
                    sg.append('/');
                    sg.append(targetCostType.getString("name"));
                    this.getView().showErrorNotification(String.format(tip, sg.toString(), String.join("、", notUpdateBills)));
                } else {
                    // The new bill records source, target, optional period, pending status "N",
                    // the fixed material-group standard, the material rows when isspecifymaterial
                    // is set, the resource parameters for resource sources, the attached targets
                    // and the quick-update flag.
                    DynamicObject costupdatenew = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                    costupdatenew.set("srccosttype", srcCostTypeId);
                    costupdatenew.set("targetcosttype", targetCostTypeId);
                    Object periodId = this.getModel().getValue("period");
                    costupdatenew.set("period", periodId != null ? ((DynamicObject)periodId).getPkValue() : null);
                    costupdatenew.set("updatestatus", "N");
                    costupdatenew.set("matgrpstd", 730148448254487552L);
                    boolean isspecifymaterial = (Boolean)this.getModel().getValue("isspecifymaterial");
                    if (!isspecifymaterial) {
                        costupdatenew.set("isspecifymaterial", false);
                    } else {
                        costupdatenew.set("isspecifymaterial", true);
                        this.fillMaterialEntry(costupdatenew);
                    }

                    costupdatenew.set("iscalccurlevel", iscalccurlevel);
                    costupdatenew.set("isallupdate", Boolean.FALSE);
                    if ("resource".equals(this.getPageCache().get("sourcePage"))) {
                        costupdatenew.set("sourcepage", this.getPageCache().get("sourcePage"));
                        costupdatenew.set("resbynoref", this.getPageCache().get("resourcesByNoRef"));
                        costupdatenew.set("resmatbyuseauxpt", this.getPageCache().get("resourceMatByUseAuxp"));
                    }

                    DynamicObjectCollection attTargetCostTypes = (DynamicObjectCollection)this.getModel().getValue("attachtargetcosttype");
                    costupdatenew.set("attachtargetcosttype", attTargetCostTypes);
                    costupdatenew.set("isquickupdate", true);
                    // Saving through the "save" operation runs the operation's own processing. On
                    // failure, the operation result is shown and no wizard opens.
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{costupdatenew}, OperateOption.create());
                    if (operationResult.isSuccess()) {
                        List<Object> pkIds = operationResult.getSuccessPkIds();
                        // The saved bills are reloaded and marked as audited: status 'C', create
                        // and audit time set to now, and creator and auditor set to the current
                        // user. They are then written back with SaveServiceHelper.save rather than
                        // through another operation.
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costupdatenew", "billstatus,auditdate,createtime,auditor,creator", new QFilter[]{new QFilter("id", "in", pkIds)});

                        for(int i = 0; i < dynamicObjects.length; ++i) {
                            DynamicObject dobj = dynamicObjects[i];
                            dobj.set("billstatus", 'C');
                            dobj.set("createtime", new Date());
                            dobj.set("auditdate", new Date());
                            dobj.set("auditor", RequestContext.getOrCreate().getCurrUserId());
                            dobj.set("creator", RequestContext.getOrCreate().getCurrUserId());
                        }

                        SaveServiceHelper.save(dynamicObjects);
                        Map<String, Object> params = this.buildCustomParams(pkIds);
                        // The wizard receives the parameters from buildCustomParams and opens on
                        // the first saved primary key.
                        CostUpdateHelper.showUpdateWizard(this.getView(), params, pkIds.get(0));
                    } else {
                        this.getView().showOperationResult(operationResult);
                    }

                }
            }
        }
    }

    /**
     * Copies the selected outsourced prices into each given cost type within one new transaction.
     * Each cost type gets its own in-memory update bill, effective time and later-record check. A
     * failure for one cost type is appended to sb and that type's copy is skipped, while the
     * others still run. After the loop, any collected text is thrown as one KDBizException;
     * otherwise a success tip is shown.
     */
    private void updateOutSourcePrice(Long srcCostTypeId, Set<Long> costTypeIds) {
        TXHandle tx = TX.requiresNew();
        Throwable error = null;

        try {
            StringBuilder sb = new StringBuilder();
            costTypeIds.forEach((targetCostTypeId) -> {
                DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                updateBill.set("srccosttype_id", srcCostTypeId);
                updateBill.set("targetcosttype_id", targetCostTypeId);
                updateBill.set("isallupdate", false);
                updateBill.set("billno", "CBGX-" + TimeUtils.formatDate(TimeServiceHelper.now(), "yyyyMMddHHmmss"));
                updateBill.set("updatestatus", "N");
                updateBill.set("matgrpstd_id", 730148448254487552L);
                BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
                // Cached ids are read again for each cost type; when they are empty, that cost
                // type is only logged and adds no error text.
                List<Long> ids = (List)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
                if (CadEmptyUtils.isEmpty(ids)) {
                    logger.info("产品委外价目表Ids为空。");
                } else {
                    Date effectTime = TimeServiceHelper.now();
                    // Whether to update by period is decided per cost type, so the same chosen
                    // period can apply to one target and not to another.
                    if (this.getModel().getValue("period") != null && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(Long.parseLong(targetCostTypeId.toString())))) {
                        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(period.getLong("id"));
                        if (dates != null && dates.length == 2) {
                            effectTime = dates[0];
                        } else {
                            // Messages for different cost types are separated with "；"; the first
                            // message gets no separator because sb is still empty.
                            if (!CadEmptyUtils.isEmpty(sb.toString())) {
                                sb.append("；");
                            }

                            sb.append(String.format(ResManager.loadKDString("待更新成本类型“%s”的生效期间有误，请确认该会计期间是否存在。", "CostQuickUpdateEdit_20", "macc-cad-formplugin", new Object[0]), updateBill.getString("targetcosttype.name")));
                            return;
                        }
                    }

                    DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
                    Set<Long> keyColIds = new HashSet(entrys.size());
                    Map<String, Object> values = new HashMap(7);

                    Long keyColId;
                    DynamicObject entry;
                    Iterator entryIterator = entrys.iterator();
                    // Key-column ids are rebuilt from the grid for each cost type, in the same way
                    // as the inline outsourced branch.
                    while(entryIterator.hasNext()) {
                        entry = (DynamicObject)entryIterator.next();
                        Long matId = entry.getLong("material.id");
                        if (!CadEmptyUtils.isEmpty(matId)) {
                            values.clear();
                            values.put("material", entry.getLong("material.id"));
                            values.put("matvers", entry.getLong("matversion.id"));
                            values.put("auxproperty", entry.getLong("auxprop.id"));
                            values.put("project", entry.getLong("project.id"));
                            values.put("tracknumber", entry.getLong("tracknumber.id"));
                            values.put("configuredcode", entry.getLong("configuredcode.id"));
                            values.put("lot", entry.getString("lot"));
                            keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList(), Boolean.FALSE).getId();
                            if (!CadEmptyUtils.isEmpty(keyColId)) {
                                keyColIds.add(keyColId);
                            }
                        }
                    }

                    QFilter filter = new QFilter("costtype", "=", targetCostTypeId);
                    filter.and(new QFilter("keycolid", "in", keyColIds));
                    filter.and(new QFilter("effectdate", ">", effectTime));
                    // A cost type with later records is reported using getMatInfos and is left
                    // uncopied; the others are copied immediately.
                    if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[]{filter})) {
                        String matInfos = this.getMatInfos(keyColIds);
                        if (!CadEmptyUtils.isEmpty(sb.toString())) {
                            sb.append("；");
                        }

                        sb.append(String.format(ResManager.loadKDString("待更新成本类型“%1$s”的%2$s存在大于生效时间的数据，不能更新。", "CostQuickUpdateEdit_21", "macc-cad-formplugin", new Object[0]), updateBill.getString("targetcosttype.name"), matInfos));
                    } else {
                        CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, new HashSet(ids), keyColIds, effectTime);
                    }
                }
            });
            if (!CadEmptyUtils.isEmpty(sb.toString())) {
                throw new KDBizException(sb.toString());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("产品委外标准价目表更新成功。", "CostQuickUpdateEdit_18", "macc-cad-formplugin", new Object[0]));
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Returns the distinct, non-empty bill numbers of the cad_costupdatenew bills matched by the
     * given filters.
     */
    private Set<String> getNotUpdateBills(QFilter[] filters) {
        DynamicObjectCollection costUpdates = QueryServiceHelper.query("cad_costupdatenew", "billno", filters);
        Set<String> notUpdateBills = new HashSet(10);
        Iterator iterator = costUpdates.iterator();

        while(iterator.hasNext()) {
            DynamicObject costUpdate = (DynamicObject)iterator.next();
            String billno = costUpdate.getString("billno");
            if (!CadEmptyUtils.isEmpty(billno)) {
                notUpdateBills.add(billno);
            }
        }

        return notUpdateBills;
    }

    /**
     * Finds pending bills of the cost type whose entry rows match any of the given key columns.
     * The match is an inner join on material, auxiliary property, configured code, track number,
     * project and lot; the material version is selected from cad_keycol but is not a join key.
     * Only the bill columns are kept, and duplicate bill numbers collapse in the set.
     */
    private Set<String> getNotUpdateBills(Long costType, List<Long> existsKeyColIds) {
        QFilter targetFilter = new QFilter("targetcosttype", "=", costType);
        QFilter statusFilter = new QFilter("updatestatus", "=", 'N');
        DataSet costUpdates = QueryServiceHelper.queryDataSet("getNotUpdateBills", "cad_costupdatenew", "billno,entryentity.material material,entryentity.auxprop auxprop,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.lot lot,entryentity.project project", new QFilter[]{targetFilter, statusFilter}, (String)null);
        DataSet keyColObjs = null;
        DataSet joined = null;
        try {
            keyColObjs = QueryServiceHelper.queryDataSet("getNotUpdateBills", "cad_keycol", "material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot", new QFilter[]{new QFilter("id", "in", existsKeyColIds)}, (String)null);
            // The join yields one row per matching entry. A bill with two matching entries
            // therefore appears twice here but only once in the returned set.
            joined = costUpdates.join(keyColObjs, JoinType.INNER).on("material", "material").on("auxprop", "assist").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber").on("project", "project").on("lot", "lot").select(costUpdates.getRowMeta().getFieldNames()).finish();
            Set<String> notUpdateBills = new HashSet(10);

            while(joined.hasNext()) {
                Row row = joined.next();
                String billno = row.getString("billno");
                if (!CadEmptyUtils.isEmpty(billno)) {
                    notUpdateBills.add(billno);
                }
            }

            return notUpdateBills;
        } finally {
            // DataSets hold query resources, so all three are closed in finally. costUpdates is
            // closed even when the key-column query or the join fails.
            if (joined != null) {
                joined.close();
            }

            if (keyColObjs != null) {
                keyColObjs.close();
            }

            costUpdates.close();
        }
    }

    /**
     * Builds a readable list of the materials behind the key columns for error tips. Each key
     * column gives the localized material label, then "【number/name", then each non-empty
     * auxiliary property id, configured code, track number, project or lot as a labelled part
     * prefixed with "，", then "】". Entries are joined with "、". For example, two key columns give
     * "<label>【M01/Bolt】、<label>【M02/Nut，<lot label>L7】".
     */
    private String getMatInfos(Set<Long> keyColIds) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyColIds)};
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol", "material.number materialnumber,material.name materialname,matvers mversion,auxproperty,project.number projectnumber,tracknumber.number tracknumber,configuredcode.number configuredcodenumber,lot", filters);
        StringBuilder sb = new StringBuilder();
        Iterator iterator = dyKeyCols.iterator();

        while(iterator.hasNext()) {
            DynamicObject dyKeyCol = (DynamicObject)iterator.next();
            String materialnumber = dyKeyCol.getString("materialnumber");
            String materialname = dyKeyCol.getString("materialname");
            if (!CadEmptyUtils.isEmpty(sb.toString())) {
                sb.append("、");
            }

            sb.append(ResManager.loadKDString("物料", "CostQuickUpdateEdit_22", "macc-cad-formplugin", new Object[0])).append("【").append(materialnumber).append("/").append(materialname);
            String auxproperty = dyKeyCol.getString("auxproperty");
            if (!CadEmptyUtils.isEmpty(auxproperty)) {
                // The "，" separator is passed into each localized label through %s, so
                // translations can place it themselves.
                sb.append(String.format(ResManager.loadKDString("%s辅助属性id：", "CostQuickUpdateEdit_23", "macc-cad-formplugin", new Object[0]), "，")).append(auxproperty);
            }

            String configuredcodenumber = dyKeyCol.getString("configuredcodenumber");
            if (!CadEmptyUtils.isEmpty(configuredcodenumber)) {
                sb.append(String.format(ResManager.loadKDString("%s配置号：", "CostQuickUpdateEdit_24", "macc-cad-formplugin", new Object[0]), "，")).append(configuredcodenumber);
            }

            String tracknumber = dyKeyCol.getString("tracknumber");
            if (!CadEmptyUtils.isEmpty(tracknumber)) {
                sb.append(String.format(ResManager.loadKDString("%s跟踪号：", "CostQuickUpdateEdit_25", "macc-cad-formplugin", new Object[0]), "，")).append(tracknumber);
            }

            String projectnumber = dyKeyCol.getString("projectnumber");
            if (!CadEmptyUtils.isEmpty(projectnumber)) {
                sb.append(String.format(ResManager.loadKDString("%s项目号：", "CostQuickUpdateEdit_26", "macc-cad-formplugin", new Object[0]), "，")).append(projectnumber);
            }

            String lot = dyKeyCol.getString("lot");
            if (!CadEmptyUtils.isEmpty(lot)) {
                sb.append(String.format(ResManager.loadKDString("%s批号：", "CostQuickUpdateEdit_27", "macc-cad-formplugin", new Object[0]), "，")).append(lot);
            }

            sb.append("】");
        }

        return sb.toString();
    }

    /**
     * Picks the price-record ids to copy from the cached selection. No cached ids gives an empty
     * set. With iscalccurlevel on, every cached id is used. Otherwise only the records of
     * entityName whose resource is in resIds are kept.
     */
    private Set<Long> getIds(String entityName, Set<Object> resIds, boolean iscalccurlevel) {
        Set<Long> result = new HashSet(16);
        List<Long> ids = (List)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
        if (CadEmptyUtils.isEmpty(ids)) {
            return result;
        } else if (iscalccurlevel) {
            result.addAll(ids);
            return result;
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids), new QFilter("resource", "in", resIds)};
            DynamicObjectCollection resources = QueryServiceHelper.query(entityName, "id", filters);
            Iterator iterator = resources.iterator();

            while(iterator.hasNext()) {
                DynamicObject resource = (DynamicObject)iterator.next();
                result.add(resource.getLong("id"));
            }

            return result;
        }
    }

    /**
     * Adds the resource of every cached selected record of entityName to the caller's resIds set,
     * which is modified in place. It does nothing when no ids were cached.
     */
    private void getResourceIds(String entityName, Set<Object> resIds) {
        List<Long> ids = (List)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
        if (!CadEmptyUtils.isEmpty(ids)) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            DynamicObjectCollection resources = QueryServiceHelper.query(entityName, "resource", filters);
            Iterator iterator = resources.iterator();

            while(iterator.hasNext()) {
                DynamicObject resource = (DynamicObject)iterator.next();
                resIds.add(resource.getLong("resource"));
            }

        }
    }

    /**
     * Checks a fixed permission item on cad_costupdatenew for the current user, in the app this
     * dialog was opened from.
     */
    private boolean checkPerimission() {
        String appId = this.getView().getFormShowParameter().getAppId();
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.getOrCreate().getCurrUserId(), appId, "cad_costupdatenew", "47162f66000000ac");
    }

    /**
     * Builds the wizard parameters: the saved bill ids, the quick-update flag, the source page,
     * the source record PKs from the cache, and isPurMat, which is true only for purPrice.
     */
    private Map<String, Object> buildCustomParams(List<Object> ids) {
        String sourcePage = this.getPageCache().get("sourcePage");
        List<Object> sourcePKs = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("sourcePKs"));
        Map<String, Object> params = new HashMap();
        params.put("costUpdatePrimaryKey", ids);
        params.put("quickUpdateFlag", true);
        params.put("sourcePage", sourcePage);
        params.put("toUpdatePKs", sourcePKs);
        params.put("isPurMat", "purPrice".equals(sourcePage));
        return params;
    }

    /**
     * Copies every grid row onto the bill's entryentity, including rows with an empty material,
     * keeping the same seven dimension fields.
     */
    private void fillMaterialEntry(DynamicObject costupdatenew) {
        DynamicObjectCollection entryentity = costupdatenew.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection pageEntry = this.getModel().getEntryEntity("entryentity");
        Iterator iterator = pageEntry.iterator();

        while(iterator.hasNext()) {
            DynamicObject entry = (DynamicObject)iterator.next();
            DynamicObject updateEntry = entryentity.addNew();
            updateEntry.set("material", entry.getDynamicObject("material"));
            updateEntry.set("matversion", entry.getDynamicObject("matversion"));
            updateEntry.set("auxprop", entry.getDynamicObject("auxprop"));
            updateEntry.set("project", entry.getDynamicObject("project"));
            updateEntry.set("configuredcode", entry.getDynamicObject("configuredcode"));
            updateEntry.set("tracknumber", entry.getDynamicObject("tracknumber"));
            updateEntry.set("lot", entry.getString("lot"));
        }

    }

    /**
     * Shows the period field and makes it mandatory only when getIsUpdateByPeriod returns "true".
     * Any status other than "true" or "false" is treated as a message, shown as a tip, and the
     * period stays hidden. With no target, the period is hidden and optional. The
     * resource-specific controls are then refreshed.
     */
    private void initPeriod() {
        DynamicObject targetCostType = (DynamicObject)this.getModel().getValue("targetcosttype");
        Boolean isUpdateByPeriod = false;
        if (targetCostType != null) {
            String status = CostUpdateHelper.getIsUpdateByPeriod(targetCostType.getLong("id"));
            if (Boolean.TRUE.toString().equals(status)) {
                isUpdateByPeriod = true;
            } else if (Boolean.FALSE.toString().equals(status)) {
                isUpdateByPeriod = false;
            } else {
                isUpdateByPeriod = false;
                this.getView().showTipNotification(status);
            }
        }

        this.getView().setVisible(isUpdateByPeriod, new String[]{"period"});
        BasedataEdit period = (BasedataEdit)this.getControl("period");
        period.setMustInput(isUpdateByPeriod);
        this.updateCurLevel();
    }

    /**
     * Limits period choices to the ids from getPeriodQFilter's helper. An empty list is replaced
     * with an equality filter on -1 rather than an empty in-list.
     */
    private QFilter getPeriodQFilter(Long costTypeId) {
        List<Long> ids = CostUpdateHelper.getPeriodIds(costTypeId);
        return ids.isEmpty() ? new QFilter("id", "=", -1L) : new QFilter("id", "in", ids);
    }

    /**
     * Only for a new dialog: the first CALCULATING entry in the source cost type's costtypeentry
     * becomes the default target, and the period setup follows immediately. Later matching entries
     * are ignored, and with no match the target stays empty.
     */
    private void setDefaultTargetCostType() {
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {
            DynamicObject srcCostType = (DynamicObject)this.getModel().getValue("srccosttype");
            if (srcCostType == null) {
                return;
            }

            DynamicObjectCollection entrys = srcCostType.getDynamicObjectCollection("costtypeentry");
            Iterator iterator = entrys.iterator();

            while(iterator.hasNext()) {
                DynamicObject entry = (DynamicObject)iterator.next();
                if (CostTypePtyEnum.CALCULATING.getValue().equals(entry.getString("costtypeattr"))) {
                    this.getModel().setValue("targetcosttype", entry.getLong("costtype.id"));
                    this.getView().updateView("targetcosttype");
                    this.initPeriod();
                    return;
                }
            }
        }

    }

    private void updateCurLevel() {
        // sourcePage is read from the show parameters rather than the page cache, so this method
        // also works before beforeBindData has cached it.
        String sourcePage = (String)this.getView().getFormShowParameter().getCustomParam("sourcePage");
        // Only resource sources toggle these controls: the material flag and the
        // advanced-condition panel are shown when the grid has rows and hidden when it is empty.
        if ("resource".equals(sourcePage)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"isspecifymaterial", "advconap"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"isspecifymaterial", "advconap"});
            }
        }

    }

    /**
     * Returns an error naming the target's resource-rate bills that take effect after effecttime
     * for the same work center and resource as a selected record, or null when there are none.
     * Keys join work center and resource with "@". For example, a selected W1@R1 and a later
     * target bill RR-01 on W1@R1 give a message listing RR-01.
     */
    private String checkEffectTimeByRate(Set<Long> ids, Date effecttime, Long targetCostTypeId) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            DynamicObjectCollection resourceRates = QueryServiceHelper.query("cad_resourcerate", "workcenter,resource", filters);
            if (CadEmptyUtils.isEmpty(resourceRates)) {
                return null;
            } else {
                Set<String> workResources = new HashSet(resourceRates.size());
                resourceRates.forEach((p) -> {
                    workResources.add(p.getString("workcenter") + "@" + p.getString("resource"));
                });
                // The same filters variable is reused for the second query, which reads every
                // later-dated rate of the target and matches it against the selected keys in
                // memory.
                filters = new QFilter[]{new QFilter("costtype", "=", targetCostTypeId), new QFilter("effectdate", ">", effecttime)};
                resourceRates = QueryServiceHelper.query("cad_resourcerate", "billno,workcenter,resource", filters);
                if (CadEmptyUtils.isEmpty(resourceRates)) {
                    return null;
                } else {
                    Set<String> billNos = new HashSet(resourceRates.size());
                    Iterator iterator = resourceRates.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject resourceRate = (DynamicObject)iterator.next();
                        String key = resourceRate.getString("workcenter") + "@" + resourceRate.getString("resource");
                        if (workResources.contains(key)) {
                            billNos.add(resourceRate.getString("billno"));
                        }
                    }

                    return CadEmptyUtils.isEmpty(billNos) ? null : String.format(ResManager.loadKDString("单据“%s”存在大于生效时间的数据，不能更新。", "CostQuickUpdateEdit_28", "macc-cad-formplugin", new Object[0]), String.join("、", billNos));
                }
            }
        }
    }

    /**
     * Returns the same kind of message for outsourced resource prices, keyed by material,
     * auxiliary property and resource joined with "@". For example, a selected m1@a1@r1 and a
     * later target bill OUT-02 on m1@a1@r1 give a message listing OUT-02; null means nothing
     * blocks the copy.
     */
    private String checkEffectTimeByOut(Set<Long> ids, Date effecttime, Long targetCostTypeId) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return null;
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            DynamicObjectCollection resourceOuts = QueryServiceHelper.query("cad_resourceout", "material,auxpty,resource", filters);
            if (CadEmptyUtils.isEmpty(resourceOuts)) {
                return null;
            } else {
                Set<String> matResources = new HashSet(resourceOuts.size());
                resourceOuts.forEach((p) -> {
                    matResources.add(p.getString("material") + "@" + p.getString("auxpty") + "@" + p.getString("resource"));
                });
                // All later-dated outsourced resource prices of the target are read, and only
                // those whose key matches a selected record contribute their bill numbers.
                filters = new QFilter[]{new QFilter("costtype", "=", targetCostTypeId), new QFilter("effectdate", ">", effecttime)};
                resourceOuts = QueryServiceHelper.query("cad_resourceout", "billno,material,auxpty,resource", filters);
                if (CadEmptyUtils.isEmpty(resourceOuts)) {
                    return null;
                } else {
                    Set<String> billNos = new HashSet(resourceOuts.size());
                    Iterator iterator = resourceOuts.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject resourceOut = (DynamicObject)iterator.next();
                        String key = resourceOut.getString("material") + "@" + resourceOut.getString("auxpty") + "@" + resourceOut.getString("resource");
                        if (matResources.contains(key)) {
                            billNos.add(resourceOut.getString("billno"));
                        }
                    }

                    return CadEmptyUtils.isEmpty(billNos) ? null : String.format(ResManager.loadKDString("单据“%s”存在大于生效时间的数据，不能更新。", "CostQuickUpdateEdit_28", "macc-cad-formplugin", new Object[0]), String.join("、", billNos));
                }
            }
        }
    }
}
