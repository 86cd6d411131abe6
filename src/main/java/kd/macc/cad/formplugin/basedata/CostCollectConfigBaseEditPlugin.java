/*
 * Drives the edit form of a cost collection configuration bill, which maps fields of a cost bill
 * to fields of a source bill. When the cost bill, source bill or calculation dimension changes, it
 * fills the field-mapping entry "fieldmapentity" and the cost-object rule entry
 * "costruleinfoentity", using service presets, fixed rows or the cost bill's metadata, and locks
 * the rows that must stay. Field pickers open the modal page "cad_colstree_select" with a column
 * tree built by MetaHelper and a selection strategy, and parseReturnData reads the JSON array that
 * page returns. The static lists and maps hold hidden, required and unrestricted field keys shared
 * by all instances. costObjInitFieldMap belongs to one form and is read by initFieldEnable and
 * mapEntryFieldDelCheck, so it has to be refilled for the current dimension before they run.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.SimpleStrategy;
import kd.macc.cad.business.strategy.TypeSelectStrategy;
import kd.macc.cad.common.constants.CostDimensionConstant;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MultiLangUtils;

/**
 * Extends the bill plugin base. Every protected method reads the current bill through getModel()
 * and writes entry rows or control states through getView(), so each one works on whatever values
 * the form holds when it is called.
 */
public class CostCollectConfigBaseEditPlugin extends AbstractBillPlugIn {

    /**
     * Used only by initCosObjFieldMap, which logs each parsed dimension code together with
     * costObjNameMap.
     */
    private static final Log logger = LogFactory.getLog(CostCollectConfigBaseEditPlugin.class);

    /**
     * Cost field keys for which clickSourceBillField calls setUnLimitBaseData(true) on the picker
     * strategy, compared against the last path segment of the current row's cost field.
     */
    protected static final List<String> unLimitFields = new ArrayList<>(5);
    /**
     * Cost bill header keys that initCostBillFieldMap never turns into rows and that
     * fieldMustInput reports as not required, unless one of its earlier rules has already returned
     * true for the key.
     */
    protected static final List<String> hideFields = new ArrayList<>(10);
    /**
     * Consulted only when the cost bill is cad_factnedoutputbill: hideFieldsSpecial then drops
     * these keys from the generated mapping rows.
     */
    protected static final List<String> facOutHideFields = new ArrayList<>(10);
    /**
     * Keys hidden for cad_mfgfeebill in app "eca": hideFieldsSpecial drops them from generated
     * rows, and fieldMustInput reports them as not required for that app and bill.
     */
    protected static final List<String> mfgFeeHideFields = new ArrayList<>(10);
    /**
     * Field key to caption. For cad_factnedoutputbill, addSpecialMustField adds one locked row per
     * entry, and fieldMustInput reports each key as required for that entity.
     */
    protected static final Map<String, String> facOutMustFields = new HashMap<>(10);
    /**
     * Maps a dimension code found in a calculation rule to a one-entry map of cost-object field
     * key to caption. initCostRuleInfoEntity, initCosObjFieldMap and getObjInfoMustInu look codes
     * up here and skip any code that is absent.
     */
    protected static final Map<String, Map<String, String>> costObjNameMap = new HashMap<>(20);
    /**
     * This form's own map, rebuilt by initCostObjInitFieldMap; its keys mark the field-mapping rows
     * of a cost object configuration that cannot be edited or deleted.
     */
    protected Map<String, String> costObjInitFieldMap = new LinkedHashMap<>(10);
    static {
        // Runs once when the class loads. The collections are static and shared by every open
        // form, so nothing at runtime should add to them.
        unLimitFields.clear();
        unLimitFields.add("costcenter");
        unLimitFields.add("bomversion");
        unLimitFields.add("product");
        unLimitFields.add("workhour");

        hideFields.clear();
        hideFields.add("billno");
        hideFields.add("name");
        hideFields.add("org");
        hideFields.add("accountorg");
        hideFields.add("billstatus");
        hideFields.add("multipartcc");
        hideFields.add("costobject");
        hideFields.add("appnum");
        hideFields.add("biztype");
        hideFields.add("costaccount");

        facOutHideFields.clear();
        facOutHideFields.add("qty");
        mfgFeeHideFields.clear();
        mfgFeeHideFields.add("costaccount");
        mfgFeeHideFields.add("period");
        mfgFeeHideFields.add("allocmold");
        mfgFeeHideFields.add("currency");

        facOutMustFields.clear();
        facOutMustFields.put("auxpty", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]));

        costObjNameMap.clear();
        // Each code yields one field: for example "CP" gives material captioned 产品编码, and "YDHH"
        // gives srcbillrow, which initCosObjFieldMap skips and which initCostRuleInfoEntity swaps
        // for probill when the calculation method is "RO".
        costObjNameMap.put("YDDH", createMap("srcbillnumber", ResManager.loadKDString("源单单号", "CostCollectConfigBaseEditPlugin_16", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("YDHH", createMap("srcbillrow", ResManager.loadKDString("源单行号", "CostCollectConfigBaseEditPlugin_17", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("CP", createMap("material", ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("XMH", createMap("projectnumber", ResManager.loadKDString("项目号", "CostCollectConfigBaseEditPlugin_19", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("GZH", createMap("tracknumber", ResManager.loadKDString("跟踪号", "CostCollectConfigBaseEditPlugin_20", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("PZH", createMap("configuredcode", ResManager.loadKDString("配置号", "CostCollectConfigBaseEditPlugin_21", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("SCBH", createMap("producenum", ResManager.loadKDString("生产编号", "CostCollectConfigBaseEditPlugin_22", "macc-cad-formplugin", new Object[0])));
        costObjNameMap.put("PH", createMap("lot", ResManager.loadKDString("批号", "CostCollectConfigBaseEditPlugin_54", "macc-cad-formplugin", new Object[0])));
    }

    /**
     * Rebuilds the mapping rows after the source bill changes. With no source bill it only drops
     * the rows. Otherwise preset source fields from CommonCollConfigService, if any, become rows
     * with both sides filled. If there are none, five cost bills get fixed rows, and any other
     * bill gets its preset cost fields with a source field guessed from the source bill's
     * metadata.
     */
    protected void sourceBillChange() {
        // 源单切换时清空过滤规则
        getModel().getDataEntity().set("filter_tag", null);
        // Both the serialized condition written by dataRangeSave and the filter value are cleared,
        // because the condition was built on the columns of the previous source bill, which
        // filterDataRange loads into the grid.
        getModel().getDataEntity().set("filter", null);

        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourceBill = getModel().getDataEntity().getString("sourcebill.id");
        // This return happens before beginInit, so no init block is left open on the empty-source
        // path.
        if (CadEmptyUtils.isEmpty(sourceBill)) {
            getModel().deleteEntryData("fieldmapentity");
            return;
        }
        //多工厂启用情况下,生产组织默认带出
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        // Stays false when the bill has no org. It decides whether the fixed branches below add a
        // production organization (manuorg) row.
        boolean isEnableMultiFactory = false;
        if (org != null) {
            isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        }
        String calMethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        DynamicObjectCollection costSrcFields = null;
        // Chooses the method and dimension sent to the service. App "eca" with method CU asks with
        // the SW value and SW_ID. Otherwise, method CU or cost bill sca_resourceuse asks with RO
        // and RO_ID. Any other case uses the form's own method and dimension; for example, app
        // "sca" with method CU falls into the RO branch.
        if ("eca".equals(getView().getFormShowParameter().getAppId()) && CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
            costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, CostObjectEnum.BIZTYPE_SW.getValue(), CostDimensionConstant.SW_ID, getView().getFormShowParameter().getAppId());
        } else {
            if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod) || "sca_resourceuse".equals(costBill)) {
                costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, CostObjectEnum.BIZTYPE_RO.getValue(), CostDimensionConstant.RO_ID, getView().getFormShowParameter().getAppId());
            } else {
                costSrcFields = CommonCollConfigService.getPresetCostSourceFields(costBill, sourceBill, calMethod, calcDimension, getView().getFormShowParameter().getAppId());
            }
        }
        getModel().deleteEntryData("fieldmapentity");
        // From here on, every exit must call endInit. Each fixed branch below does this before its
        // return, and the preset path relies on the call at the method's end.
        getModel().beginInit();
        int entryRow;
        // Preset rows lock the cost side and the formula and data columns but leave
        // sourcefieldname and sourcefield editable, so the user can still change the prefilled
        // source field.
        if (!CadEmptyUtils.isEmpty(costSrcFields)) {
            for (DynamicObject costSrcField : costSrcFields) {
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", costSrcField.getString("costfieldname"), entryRow);
                getModel().setValue("costfield", costSrcField.getString("costfield"), entryRow);
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfield"});
                getModel().setValue("sourcefieldname", costSrcField.getString("sourcefieldname"), entryRow);
                getModel().setValue("sourcefield", costSrcField.getString("sourcefield"), entryRow);
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formuladesc"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formula"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"sourcedata"});
            }
        } else {
            // 制造费用与凭证特殊处理
            if (costBill.equals("cad_mfgfeebill")) {
                // 成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);
                //多工厂启用,显示生产组织
                if (isEnableMultiFactory) {
                    // 生产组织
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                // 费用项目
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("费用项目", "CostCollectConfigBaseEditPlugin_24", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "expenseitem", entryRow);
                //当数据源为总账时不需要费用金额
                if (!sourceBill.equals("gl_voucher")) {
                    // 费用金额
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("费用金额", "CostCollectConfigBaseEditPlugin_25", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "totalamount", entryRow);
                }
                //记账日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bookdate", entryRow);
                getView().updateView();
                getModel().endInit();
                return;
            }
            // A custom cost driver bill gets book date, cost center, the entry quantity and an
            // optional production organization row, followed by rows chosen by the selected
            // driver's allocation class.
            if (costBill.equals("sca_diycostdriver")) {
                // 记账日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bookdate", entryRow);
                // 成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);
                // 自定义成本因子数值
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.数值", "CostCollectConfigBaseEditPlugin_42", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "entryentity.entryqty", entryRow);
                //多工厂启用,显示生产组织
                if (isEnableMultiFactory) {
                    // 生产组织
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                 // 分配规则
                 DynamicObject costDriver = getModel().getDataEntity().getDynamicObject("costdriver");
                 if (costDriver != null) {
                     String allocClass = costDriver.getString("allocclass");
                     // COSTCENTER adds the beneficiary cost center. MATERIAL adds material number
                     // and auxiliary property, plus configured code and track number in app "sca".
                     // COSTOBJECT adds four entry fields. MATERIALGROUP adds the material group.
                     // Any other class adds nothing.
                     switch (allocClass) {
                         case "COSTCENTER":
                                 // 受益成本中心
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("受益成本中心", "CostCollectConfigBaseEditPlugin_43", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);
                             break;
                         case "MATERIAL":
                                 // 物料编码
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("物料编码", "CostCollectConfigBaseEditPlugin_55", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.matnum", entryRow);
                                 // 辅助属性
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.matauxpty", entryRow);
                                 // The app is read here through AppIdHelper.getCurAppNum, while
                                 // most other checks in this class use the show parameter's app
                                 // id.
                                 if("sca".equals(AppIdHelper.getCurAppNum(getView()))){
                                     // 配置号
                                     entryRow = getModel().createNewEntryRow("fieldmapentity");
                                     getModel().setValue("costfieldname", ResManager.loadKDString("配置号", "CostCollectConfigBaseEditPlugin_21", "macc-cad-formplugin", new Object[0]), entryRow);
                                     getModel().setValue("costfield", "entryentity.configuredcode", entryRow);
                                     // 跟踪号
                                     entryRow = getModel().createNewEntryRow("fieldmapentity");
                                     getModel().setValue("costfieldname", ResManager.loadKDString("跟踪号", "CostCollectConfigBaseEditPlugin_20", "macc-cad-formplugin", new Object[0]), entryRow);
                                     getModel().setValue("costfield", "entryentity.tracknumber", entryRow);
                                 }
                             break;
                         case "COSTOBJECT":
                                 // 受益成本中心
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("受益成本中心", "CostCollectConfigBaseEditPlugin_43", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);
                                 // 成本核算对象
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("成本核算对象", "CostCollectConfigBaseEditPlugin_45", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.costobject", entryRow);
                                 // 产品
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("产品", "CostCollectConfigBaseEditPlugin_46", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.material", entryRow);
                                 // 辅助属性
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.auxpty", entryRow);
                             break;
                          case "MATERIALGROUP":
                                 // 物料分类
                                 entryRow = getModel().createNewEntryRow("fieldmapentity");
                                 getModel().setValue("costfieldname", ResManager.loadKDString("物料分类", "CostCollectConfigBaseEditPlugin_47", "macc-cad-formplugin", new Object[0]), entryRow);
                                 getModel().setValue("costfield", "entryentity.materialgroup", entryRow);
                             break;
                     }
                 }
                getView().updateView();
                getModel().endInit();
                return;
            }
            // The work quantity collection bill maps its book date caption to bizdate, where the
            // manufacturing fee bill uses bookdate, and it always adds beneficiary cost center and
            // quantity entry rows.
            if (costBill.equals("sca_workqtycollec")) {
                // 记账日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);
                // 成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);
                // 受益成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.受益成本中心", "CostCollectConfigBaseEditPlugin_48", "macc-cad-formplugin", new Object[0])  , entryRow);
                getModel().setValue("costfield", "entryentity.benefcostcenter", entryRow);
                // 数值
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("单据体.数值", "CostCollectConfigBaseEditPlugin_42", "macc-cad-formplugin", new Object[0])  , entryRow);
                getModel().setValue("costfield", "entryentity.entryqty", entryRow);
                //生产组织
                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                getView().updateView();
                getModel().endInit();
                return;
            }
            //计划产量按订单核算
            if ("cad_plannedoutputbill".equals(costBill)) {
                //记账日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);
                //源单投产日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("源单投产日期", "CostCollectConfigBaseEditPlugin_49", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "srctransmittime", entryRow);
                // 计划完工日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("计划完工日期", "CostCollectConfigBaseEditPlugin_50", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "planneddate", entryRow);
                //成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);
                //产品
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0])  , entryRow);
                getModel().setValue("costfield", "material", entryRow);
                //辅助属性
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0])  , entryRow);
                getModel().setValue("costfield", "auxpty", entryRow);
                //基本数量
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本数量", "CostCollectConfigBaseEditPlugin_51", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "qty", entryRow);
                //基本单位
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本单位", "CostCollectConfigBaseEditPlugin_52", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "baseunit", entryRow);
                //关闭时间
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("关闭时间", "CostCollectConfigBaseEditPlugin_53", "macc-cad-formplugin", new Object[0]), entryRow);
                getModel().setValue("costfield", "closedatetime", entryRow);
                getView().updateView();
                getModel().endInit();
                return;
            }
            //计划资源
            if (costBill.equals("cad_planresource")) {
                //成本中心
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "costcenter", entryRow);
                //生产组织
                if (isEnableMultiFactory) {
                    entryRow = getModel().createNewEntryRow("fieldmapentity");
                    getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), entryRow);
                    getModel().setValue("costfield", "manuorg", entryRow);
                }
                //计划日期
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("计划日期", "CostCollectConfigBaseEditPlugin_60", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "bizdate", entryRow);
                //资源
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("资源", "CostCollectConfigBaseEditPlugin_57", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "resource", entryRow);
                //工时单位
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("工时单位", "CostCollectConfigBaseEditPlugin_58", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "resourceunit", entryRow);
                //基本数量
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("基本数量", "CostCollectConfigBaseEditPlugin_51", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "qty", entryRow);
                //核算期间
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", ResManager.loadKDString("核算期间", "CostCollectConfigBaseEditPlugin_56", "macc-cad-formplugin", new Object[0]) , entryRow);
                getModel().setValue("costfield", "period", entryRow);
                getView().updateView();
                getModel().endInit();
                return;
            }

            // Uses the same app and method choice as the source-field lookup above, except that
            // the SW and RO branches pass a null dimension instead of the preset dimension id.
            Map<String, String> presetCostFielddMap = null;
            if ("eca".equals(getView().getFormShowParameter().getAppId()) && CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod)) {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, CostObjectEnum.BIZTYPE_SW.getValue(), null, getView().getFormShowParameter().getAppId());
            } else if (CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod) || "sca_resourceuse".equals(costBill)) {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, CostObjectEnum.BIZTYPE_RO.getValue(), null, getView().getFormShowParameter().getAppId());
            } else {
                presetCostFielddMap = CommonCollConfigService.getPresetCostFields(costBill, calMethod, calcDimension, getView().getFormShowParameter().getAppId());
            }
            // Outside app "eca" an empty result ends the method with no rows. In "eca" the method
            // goes on to the loop, and an empty map then gives no rows.
            if (CadEmptyUtils.isEmpty(presetCostFielddMap) && !"eca".equals(AppIdHelper.getCurAppNum(getView()))) {
                getModel().endInit();
                return;
            }
            // Cost bill metadata resolves each preset cost field's property. The source bill's
            // entity map is used to reject a guessed source key that names a whole entity instead
            // of a field.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(costBill);
            MainEntityType srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            Map<String, EntityType> allEntities = srcMainEntityType.getAllEntities();
            for (Map.Entry<String, String> presetCostField : presetCostFielddMap.entrySet()) {
                entryRow = getModel().createNewEntryRow("fieldmapentity");
                String costfieldname = presetCostField.getValue();
                // For a request language other than zh_CN, the preset caption is replaced by the
                // multilingual name found on the costbill entity (sourceBillObj holds the costbill
                // value). If that value is not a DynamicObject or the key is blank, the preset
                // caption stays.
                String langName = RequestContext.get().getLang().name();
                if (!"zh_CN".equals(langName)) {
                    String costfieldnumber = presetCostField.getKey();
                    IDataModel model = getModel();
                    Object sourceBillObj = model.getValue("costbill");
                    String sourceBillNumber = sourceBillObj instanceof DynamicObject ?  ((DynamicObject) sourceBillObj).getString("number") : "";
                    MainEntityType sourceBillDt = "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
                    if (sourceBillDt != null && StringUtils.isNotBlank(costfieldnumber)) {
                        costfieldname = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, costfieldnumber);
                    }
                }
                getModel().setValue("costfieldname", costfieldname, entryRow);
                getModel().setValue("costfield", presetCostField.getKey(), entryRow);
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"costfield"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formuladesc"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"formula"});
                getView().setEnable(Boolean.valueOf(false), entryRow, new String[]{"sourcedata"});
                String costField = presetCostField.getKey();
                if (CadEmptyUtils.isEmpty(costField)) continue;
                // Only the last path segment is looked up in the cost bill metadata: for example,
                // "entryentity.entryqty" is looked up as "entryqty".
                String[] split = costField.split("\\.");
                String fieldStr = split.length == 1 ? split[0] : split[split.length - 1];

                IDataEntityProperty property = mainEntityType.findProperty(fieldStr);
                // Builds the source bill's field tree limited by the cost property's type. Only
                // when that tree narrows to one leaf is the leaf taken as the source field.
                TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
                MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBill);
                TreeNode treeNode = metaHelper.buildTree();

                TreeNode singleLeafNode = getSingleLeafNode(treeNode);
                if (singleLeafNode != null) {
                    String textName = singleLeafNode.getText();
                    String text = singleLeafNode.getId();
                    // The continue keeps the new row, only without a source field, so the user
                    // must pick one by hand.
                    if (allEntities.containsKey(text)) continue;
                    getModel().setValue("sourcefieldname", textName, entryRow);
                    getModel().setValue("sourcefield", text, entryRow);
                } else {
                    // Fallback to the source property with the same key. Base data properties
                    // match when both refer to the same base entity, and other properties must
                    // share a property type. For example, material on both bills pointing at one
                    // base entity fills "material", or "entry.material" if it sits in an entry.
                    IDataEntityProperty srcProperty = srcMainEntityType.findProperty(fieldStr);
                    if (property instanceof BasedataProp && srcProperty instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        String srcBaseEntityId = ((BasedataProp) srcProperty).getBaseEntityId();
                        if (baseEntityId != null && baseEntityId.equals(srcBaseEntityId)) {
                            String textName = buildPropFullCaptionName(srcProperty);
                            String text = buildPropFullCaptionField(srcProperty);
                            if (allEntities.containsKey(text)) continue;
                            getModel().setValue("sourcefieldname", textName, entryRow);
                            getModel().setValue("sourcefield", text, entryRow);
                        }
                    } else if (srcProperty != null && property.getPropertyType().equals(srcProperty.getPropertyType())) {
                        String textName = buildPropFullCaptionName(srcProperty);
                        String text = buildPropFullCaptionField(srcProperty);
                        if (allEntities.containsKey(text)) continue;
                        getModel().setValue("sourcefieldname", textName, entryRow);
                        getModel().setValue("sourcefield", text, entryRow);
                    }
                }
            }
        }
        // Ends the init block for the preset paths; the hard-coded branches above end it before returning early.
        getModel().endInit();
        getView().updateView();
    }

    /**
     * 沿唯一子节点向下查找叶子节点
     * @param treeNode 待判断节点
     * @return 唯一路径上的叶子节点, 存在多个子节点时返回null
     */
    private TreeNode getSingleLeafNode(TreeNode treeNode) {
        // Walks down while a node has exactly one child. A node whose children are null is the
        // leaf and is returned, null input returns null, and a node with zero or several children
        // gives null. For example, root → single child → childless node returns that node, while a
        // root with two children returns null.
        if (treeNode == null) {
            return treeNode;
        }
        if (treeNode.getChildren() == null) {
            return treeNode;
        }
        if (treeNode.getChildren().size() == 1) {
            return getSingleLeafNode((TreeNode) treeNode.getChildren().get(0));
        }
        return null;
    }

    /**
     * Builds a dotted display path. A field in an entry gets the entry's display name in front,
     * for example "Details.Quantity", while a header field gives just "Quantity". A missing
     * caption falls back to the property name, or to an empty entity part.
     */
    protected String buildPropFullCaptionName(IDataEntityProperty property) {
        List<String> captions = new ArrayList<>();
        IDataEntityType parentType = property.getParent();
        if (!(parentType instanceof MainEntityType)) {
            LocaleString displayCaption = ((EntityType)parentType).getDisplayName();
            captions.add(displayCaption == null ? "" : displayCaption.toString());
        }
        if (property instanceof DynamicProperty) {
            LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
            captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
        } else {
            captions.add(property.getName());
        }
        return StringUtils.join(captions.toArray(), ".");
    }

    /**
     * Builds the key that matches buildPropFullCaptionName, so the name and key of a row follow
     * the same path: an entry field gives "entryentity.qty" through the parent's extend name, and
     * a header field gives "qty".
     */
    protected String buildPropFullCaptionField(IDataEntityProperty property) {
        IDataEntityType parentType = property.getParent();
        String name = property.getName();
        if (!(parentType instanceof MainEntityType)) {
            String extendName = property.getParent().getExtendName();
            return extendName + "." + name;
        }
        return name;
    }

    /**
     * Collects the last path segment of each non-empty value in the given column of the entry, for
     * example "entryentity.qty" → "qty", duplicates kept, and hands that list to FilterStrategy
     * for the next picker.
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        List<String> existCols = new ArrayList<>(16);
        DynamicObjectCollection fieldMap = getModel().getEntryEntity(entity);
        Iterator colIterator = fieldMap.iterator();
        while (colIterator.hasNext()) {
            DynamicObject colMap = (DynamicObject) colIterator.next();
            String selectField = colMap.getString(field);
            if (StringUtils.isNotEmpty(selectField)) {
                String[] splitKey = selectField.split("\\.");
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length - 1];
                }
                existCols.add(selectField);
            }
        }
        return new FilterStrategy(existCols);
    }

    /**
     * The picker is modal. The close callback carries a key (srcFieldNameCol, billFieldNameCol,
     * srcFieldIdNameCol, costFieldNameCol or costObjFieldNameCol), which tells the closed-callback
     * handler which field was being picked.
     */
    protected FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * The return data must be a JSON array string. A non-string value (ClassCastException inside
     * the try) or malformed JSON is turned into a KDBizException that carries the parser message
     * and the raw data.
     */
    protected JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            return JSON.parseArray((String) data);
        } catch (Exception ex) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("返回的数据解析失败：%1$s， 参数：%2$s。", "CostCollectConfigBaseEditPlugin_40", "macc-cad-formplugin", new Object[0]), ex.getMessage(), data));
        }
    }

    /**
     * A null strategy becomes SimpleStrategy. The tree of entityNumber is serialized to JSON for
     * the picker, and a blank caption leaves the page's default caption in place.
     */
    protected void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
        IColsSelectStrategy selectStrategy = strategy;
        if (strategy == null) {
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = readyColsTreePage(params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    /**
     * 数据范围-保存代码
     */
    protected void dataRangeSave() {
        // Reads the grid's current state, so the stored filter_tag reflects whatever the user has
        // set in the grid at the time of the call. The filter field is left as it is.
        FilterGrid filterGrid = (FilterGrid) getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        getModel().getDataEntity().set("filter_tag", filterString);
    }

    /**
     *  数据范围页签 - 向 高级过滤控件 填充字段.
     */
    protected void filterDataRange() {
        DynamicObject sourceBill = getModel().getDataEntity().getDynamicObject("sourcebill");
        MainEntityType srcMainType;
        if (sourceBill == null) {
            srcMainType = null;
        } else {
            String srcEntityTypeNumber = sourceBill.getString("number");
            srcMainType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        }
        // The grid is enabled first, so a form whose source bill was just set regains an editable
        // grid after being disabled earlier.
        getView().setEnable(Boolean.TRUE, new String[] {"filtergrid"});

        if (srcMainType == null) {
            // 源单单据为空时, 表格控件不可编辑.
            getView().setEnable(Boolean.FALSE, new String[] {"filtergrid"});
        } else {
            // 1) 加载源单的过滤字段
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
            // 过滤"用户"字段
            List<Map<String, Object>> newCols = cols.stream().filter(m -> m.get("type") != null && !m.get("type").toString().equals("user")).collect(Collectors.toList());
            // 1.2) 向过滤字段赋值
            FilterGrid filtergrid = (FilterGrid) getView().getControl("filtergrid");
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(newCols);
        }
    }

    /**
     * Handles every row in the change set. Clearing the cost side is limited to changes of
     * costfieldname, while source name, formula description and source field are cleared for
     * either property; formula and sourcedata are not touched. All writes happen between beginInit
     * and endInit, and each cleared cell is refreshed.
     */
    protected void clearCostOrSourceField(PropertyChangedArgs e, String proName) {
        this.getModel().beginInit();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData[] changes = changeSet;
        int changeCount = changeSet.length;
        for (int k = 0; k < changeCount; ++k) {
            ChangeData changeData = changes[k];
            int rowIndex = changeData.getRowIndex();
            if ("costfieldname".equals(proName)) {
                this.getModel().setValue("costfieldname", null, rowIndex);
                this.getModel().setValue("costfield", null, rowIndex);
                this.getView().updateView("costfieldname", rowIndex);
                this.getView().updateView("costfield", rowIndex);
            }

            this.getModel().setValue("sourcefieldname", null, rowIndex);
            this.getModel().setValue("formuladesc", (Object)null, rowIndex);
            this.getModel().setValue("sourcefield", null, rowIndex);
            this.getView().updateView("sourcefieldname", rowIndex);
            this.getView().updateView("formuladesc", rowIndex);
            this.getView().updateView("sourcefield", rowIndex);
        }

        this.getModel().endInit();
    }

    /**
     * Same pattern for the cost-object rule entry: the cost-object name and field are cleared only
     * when proName is costobjname, while the source bill name and field are cleared for every
     * changed row.
     */
    protected void clearCostObjField(PropertyChangedArgs e, String proName) {
        this.getModel().beginInit();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData[] changes = changeSet;
        int changeCount = changeSet.length;
        for (int k = 0; k < changeCount; ++k) {
            ChangeData changeData = changes[k];
            int rowIndex = changeData.getRowIndex();
            if ("costobjname".equals(proName)) {
                this.getModel().setValue("costobjname", null, rowIndex);
                this.getModel().setValue("costobjfield", null, rowIndex);
                this.getView().updateView("costobjname", rowIndex);
                this.getView().updateView("costobjfield", rowIndex);
            }

            this.getModel().setValue("srcbillname", null, rowIndex);
            this.getModel().setValue("srcbillfield", null, rowIndex);
            this.getView().updateView("srcbillname", rowIndex);
            this.getView().updateView("srcbillfield", rowIndex);
        }

        this.getModel().endInit();
    }

    /**
     * Picks the source field for the current cost-object rule row. It needs both a source bill and
     * a costobjfield on that row; the field's last segment is resolved on cad_costobject, and its
     * type limits the picker over the source bill.
     */
    protected void clickSrcBillNameField() {
        IDataModel model = getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
        } else {
            String sourceBillNumber = sourceBill.getString("number");
            String costObjNumber = "cad_costobject";
            int index = model.getEntryCurrentRowIndex("costruleinfoentity");
            String prop = (String) model.getValue("costobjfield", index);
            if (StringUtils.isEmpty(prop)) {
                String message = ResManager.loadKDString("当前行成本核算对象字段名称为空，请先选择成本核算对象字段。", "CostCollectConfigBaseEditPlugin_2", "macc-cad-formplugin", new Object[0]);
                getView().showTipNotification(message);
            } else {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(costObjNumber);
                String[] props = prop.split("\\.");
                if (props.length > 1) {
                    prop = props[props.length - 1];
                }
                IDataEntityProperty property = dataEntityType.findProperty(prop);
                TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
                setUnLimitField(typeSelectStrategy);
                String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "CostCollectConfigBaseEditPlugin_3", "macc-cad-formplugin", new Object[0]), property.getDisplayName().getLocaleValue());
                showColsTreePage(getView(), sourceBillNumber, typeSelectStrategy, new CloseCallBack(this, "srcFieldNameCol"), caption);
            }
        }
    }

    /**
     * Only two cases widen the picker. Material use collection bills with one of six im_mdc source
     * bills allow manuentryid, and cost bill sca_resourceuse allows manufactureentryid. All other
     * combinations leave the strategy unchanged.
     */
    private void setUnLimitField(TypeSelectStrategy typeSelectStrategy) {
        String costId = getModel().getDataEntity().getString("costbill.id");
        if ("aca_matusecollect".equals(costId) || "sca_matusecollect".equals(costId)) {
            String sourceId = getModel().getDataEntity().getString("sourcebill.id");
            if ("im_mdc_mftproorder".equals(sourceId) || "im_mdc_mftfeedorder".equals(sourceId) || "im_mdc_mftreturnorder".equals(sourceId) ||
                    "im_mdc_omoutbill".equals(sourceId) || "im_mdc_omreturnbill".equals(sourceId) || "im_mdc_omfeedbill".equals(sourceId)) {
                typeSelectStrategy.setUnLimitFieldName("manuentryid");
            }
        }
        if ("sca_resourceuse".equals(costId)) {
            typeSelectStrategy.setUnLimitFieldName("manufactureentryid");
        }
    }

    /**
     * Picks the source field for the current mapping row. The cost field's type limits the source
     * bill tree, some fields get exceptions, and for cost center the fields already chosen are
     * passed to MetaHelper as existing fields.
     */
    protected void clickSourceBillField() {
        IDataModel model = getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
        } else {
            String sourceBillNumber = sourceBill.getString("number");
            DynamicObject costBillObj = (DynamicObject) model.getValue("costbill");
            String costBillObjType = costBillObj.getString("number");
            int index = model.getEntryCurrentRowIndex("fieldmapentity");
            String prop = (String) model.getValue("costfield", index);
            String existFieldStr = (String) model.getValue("sourcefield", index);
            Set<String> existFields = new HashSet<>(10);
            // Only cost center splits its source value by commas. Each part adds its second dot
            // segment or the whole part, so "entryentity.costcenter,dept" gives {"costcenter",
            // "dept"}.
            if ("costcenter".equals(prop) && !CadEmptyUtils.isEmpty(existFieldStr)) {
                String[] splitFields = existFieldStr.split(",");
                for (String field : splitFields) {
                    if (CadEmptyUtils.isEmpty(field)) {
                        continue;
                    }
                    if(field.contains(".")){
                        String[] split = field.split("\\.");
                        existFields.add(split[1]);
                    }else {
                        existFields.add(field);
                    }
                }
            }
            if (StringUtils.isEmpty(prop)) {
                String message = ResManager.loadKDString("当前行成本单据字段名称为空，请先选择成本单据字段名称。", "CostCollectConfigBaseEditPlugin_4", "macc-cad-formplugin", new Object[0]);
                getView().showTipNotification(message);
            } else {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(costBillObjType);
                String[] props = prop.split("\\.");
                if (props.length > 1) {
                    prop = props[props.length - 1];
                }
                IDataEntityProperty property = dataEntityType.findProperty(prop);
                TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
                if (unLimitFields.contains(prop)) {
                    typeSelectStrategy.setUnLimitBaseData(true);
                }
                // The material number cost field lets the source field material through the type
                // limit.
                if(prop != null && prop.equals("matnum")){
                    typeSelectStrategy.setUnLimitFieldName("material");
                }
                // 总账-凭证表 核算维度 - 辅助核算类别 不限制子字段
                if (sourceBillNumber.equals("gl_voucher") && property instanceof BasedataProp) {
                    Set<Long> accountViewIds = new HashSet<>(16);
                    DynamicObjectCollection collection = model.getDataEntity().getDynamicObjectCollection("accountviews");
                    for (DynamicObject dynamicObject : collection) {
                        accountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    Set<String> entityNumSet = new HashSet<>(16);
                    QFilter accFilter = new QFilter("id", "in", accountViewIds);
                    DataSet viewAsstactitemDs = QueryServiceHelper.queryDataSet("getAccountViewAsstactitem", "bd_accountview",
                            "checkitementry.asstactitem.valuetype as valuetype,checkitementry.asstactitem.valuesource.number AS entityNum", new QFilter[]{accFilter}, null);
                    try {
                        viewAsstactitemDs.forEach(s -> {
                            String valueType = s.getString("valuetype");
                            // Check items with valuetype "2" add bos_assistantdata_detail in place
                            // of their own value source number. The dataset is closed in finally
                            // even if a row read fails.
                            if ("2".equals(valueType)) {
                                entityNumSet.add("bos_assistantdata_detail");
                            } else {
                                entityNumSet.add(s.getString("entityNum"));
                            }
                        });
                    } finally {
                        viewAsstactitemDs.close();
                    }
                    if (entityNumSet.contains(((BasedataProp) property).getBaseEntityId())) {
                        typeSelectStrategy.setUnLimitFieldName("assgrp");
                    }
                }
                // Opens the picker inline instead of through showColsTreePage because MetaHelper
                // needs setExistFields before the tree is built.
                String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "CostCollectConfigBaseEditPlugin_3", "macc-cad-formplugin", new Object[0]), property.getDisplayName().getLocaleValue());
                SelectParams params = new SelectParams();
                MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBillNumber);
                metaHelper.setExistFields(existFields);
                String jsonTree = metaHelper.buildTree2JSON();
                params.setJsonTree(jsonTree);
                FormShowParameter fp = readyColsTreePage(params, new CloseCallBack(this, "billFieldNameCol"));
                if (StringUtils.isNotEmpty(caption)) {
                    fp.setCaption(caption);
                }
                getView().showForm(fp);
            }
        }
    }

    protected void clickSrcFieldId() {
        IDataModel model = getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            String tips = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "CostCollectConfigBaseEditPlugin_1", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
        } else {
            String sourceBillNumber = sourceBill.getString("number");
            String caption = String.format(ResManager.loadKDString("请选择来源单据ID字段", "CostCollectConfigBaseEditPlugin_5", "macc-cad-formplugin", new Object[0]));
            // A null strategy makes showColsTreePage use SimpleStrategy, so the source bill's
            // fields are offered without a type limit.
            showColsTreePage(getView(), sourceBillNumber, (IColsSelectStrategy) null, new CloseCallBack(this, "srcFieldIdNameCol"), caption);
        }
    }

    protected void clickCostBillField() {
        IDataModel model = getModel();
        DynamicObject costBill = (DynamicObject) model.getValue("costbill");
        if (costBill == null) {
            String tips = ResManager.loadKDString("成本单据为空，请先选择成本单据。", "CostCollectConfigBaseEditPlugin_6", "macc-cad-formplugin", new Object[0]);
            getView().showTipNotification(tips);
        } else {
            String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "CostCollectConfigBaseEditPlugin_7", "macc-cad-formplugin", new Object[0]), costBill.getString("name"));
            // The strategy passes every cost field already mapped in fieldmapentity to
            // FilterStrategy.
            showColsTreePage(getView(), costBill.getString("number"), buildTargetObjSelectStrategy("costfield", "fieldmapentity"), new CloseCallBack(this, "costFieldNameCol"), caption);
        }
    }

    protected void clickCostObjNameField() {
        String caption = ResManager.loadKDString("请选择成本核算对象。", "CostCollectConfigBaseEditPlugin_8", "macc-cad-formplugin", new Object[0]);
        // The entity is fixed, so no bill check is needed. Cost-object fields already used in
        // costruleinfoentity are passed to FilterStrategy.
        showColsTreePage(getView(), "cad_costobject", buildTargetObjSelectStrategy("costobjfield", "costruleinfoentity"), new CloseCallBack(this, "costObjFieldNameCol"), caption);
    }

    /**
     * Rebuilds only the cost-object rule rows, and skips that for a cost object configuration or a
     * plan resource bill. The mapping rows are not rebuilt here.
     */
    protected void costDimensionChange() {
        getModel().beginInit();
        String costBillId = getModel().getDataEntity().getString("costbill.id");
        if (!this.isCosObjConfig() && !"cad_planresource".equals(costBillId)) {
            this.initCostRuleInfoEntity();
        }
        getModel().endInit();
        getView().updateView("costruleinfoentity");
    }

    /**
     * 成本核算对象字段映射字段初始化
     */
    private void initCosObjFieldMap() {
        // Rebuilds this form's costObjInitFieldMap and then the field-mapping rows for a cost
        // object configuration. Dimension captions never overwrite a key that is already present,
        // and srcbillrow is never added.
        this.initCostObjInitFieldMap();
        // Dimension codes from the calculation rule, followed by second-level dimension field
        // keys. Keys missing from costObjNameMap are skipped below.
        List<String> list = this.parseDimenSion();
        getModel().deleteEntryData("fieldmapentity");
        for (String key : list) {
            logger.info("initCosObjFieldMap key costObjNameMap,key==>{},costObjNameMap==>{}", key, costObjNameMap);
            Map<String, String> map1 = (Map) costObjNameMap.get(key);
            if (map1 == null)
                continue;
            for (Map.Entry<String, String> entry : map1.entrySet()) {
                // For example, with codes [CP,PH] the key material is already present from the CP
                // setup, so only lot with its caption is added.
                if (costObjInitFieldMap.get(entry.getKey()) != null || "srcbillrow".equals(entry.getKey()))
                    continue;
                costObjInitFieldMap.put(entry.getKey(), entry.getValue());
            }
        }
        // If the service returns preset cost fields, they replace the whole computed map as the
        // row source. costObjInitFieldMap still holds the computed keys, and those are what
        // initFieldEnable and mapEntryFieldDelCheck protect later.
        Map<String, String> costFiledMap = costObjInitFieldMap;
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String calmethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        Map<String, String> presetCostFiledMap = CommonCollConfigService.getPresetCostFields(costBill, calmethod,
                calcDimension, getView().getFormShowParameter().getAppId());
        if (!CadEmptyUtils.isEmpty(presetCostFiledMap)) {
            costFiledMap = presetCostFiledMap;
        }
        for (Map.Entry<String, String> entry : costFiledMap.entrySet()) {
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", entry.getKey(), row);
            getModel().setValue("costfieldname", entry.getValue(), row);
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }
    }

    /**
     * 成本核算对象映射字段初始化
     */
    private void initCostRuleInfoEntity() {
        getModel().deleteEntryData("costruleinfoentity");
        String calMethod = getModel().getDataEntity().getString("calmethod");
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourceBill = getModel().getDataEntity().getString("sourcebill.id");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        Map<String, Object[]> costSrcRuleFieldsMap = CommonCollConfigService.getPresetCostObjectRuleFields(costBill,
                sourceBill, calMethod, calcDimension, getView().getFormShowParameter().getAppId());
        List<String> list = this.parseDimenSion();
        // 如果包含产品,初始化
        boolean isProduct = false;

        for (String key : list) {
            if ("CP".equals(key))
                isProduct = true;
            // With method "RO", the source line code is turned into a probill row captioned 源单分录ID
            // instead of its srcbillrow mapping.
            if ("YDHH".equals(key) && "RO".equals(calMethod)) {
                int row = getModel().createNewEntryRow("costruleinfoentity");
                this.getModel().setValue("costobjname",
                        ResManager.loadKDString("源单分录ID", "CostCollectConfigBaseEditPlugin_9", "macc-cad-formplugin", new Object[0]), row);
                this.getModel().setValue("costobjfield", "probill", row);
                this.getModel().setValue("parsefield", Boolean.valueOf(true), row);
                this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                this.getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});
                continue;
            }
            Map<String, String> map = costObjNameMap.get(key);
            if (map != null)
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    int row = getModel().createNewEntryRow("costruleinfoentity");
                    getModel().setValue("costobjname", entry.getValue(), row);
                    getModel().setValue("costobjfield", entry.getKey(), row);
                    getModel().setValue("parsefield", Boolean.valueOf(true), row);
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjname"});
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costobjfield"});
                }
        }
        // For example, calcrule "[CP,XMH]" gives rows material, projectnumber, bomversion and
        // auxpty, in that order.
        if (isProduct) {
            int wlIndex = getModel().createNewEntryRow("costruleinfoentity");
            this.getModel().setValue("costobjname",
                    ResManager.loadKDString("物料版本", "CostCollectConfigBaseEditPlugin_10", "macc-cad-formplugin", new Object[0]), wlIndex);
            this.getModel().setValue("costobjfield", "bomversion", wlIndex);
            this.getModel().setValue("parsefield", Boolean.valueOf(true), wlIndex);
            this.getView().setEnable(Boolean.valueOf(false), wlIndex, new String[] {"costobjname"});
            this.getView().setEnable(Boolean.valueOf(false), wlIndex, new String[] {"costobjfield"});
            int fzIndex = getModel().createNewEntryRow("costruleinfoentity");
            this.getModel().setValue("costobjname",
                    ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), fzIndex);
            this.getModel().setValue("costobjfield", "auxpty", fzIndex);
            this.getModel().setValue("parsefield", Boolean.valueOf(true), fzIndex);
            this.getView().setEnable(Boolean.valueOf(false), fzIndex, new String[] {"costobjname"});
            this.getView().setEnable(Boolean.valueOf(false), fzIndex, new String[] {"costobjfield"});
        }
        int count = getModel().getEntryRowCount("costruleinfoentity");
        if (CadEmptyUtils.isEmpty(costSrcRuleFieldsMap))
            return;
        for (int i = 0; i < count; i++) {
            String costObjField = (String) getModel().getValue("costobjfield", i);
            // Each preset value is read as [source field key, source field name]. Rows whose key
            // is not in the preset map keep empty source columns.
            Object[] srcFiled = costSrcRuleFieldsMap.get(costObjField);
            if (srcFiled != null) {
                getModel().setValue("srcbillfield", srcFiled[0], i);
                getModel().setValue("srcbillname", srcFiled[1], i);
            }
        }
    }

    /**
     * Strips the first and last character of calcrule and splits the rest on commas, so "[CP,XMH]"
     * gives ["CP", "XMH"]. Parts are not trimmed, so codes must have no spaces to match
     * costObjNameMap. The field of each second-level dimension entry is then appended.
     */
    private List<String> parseDimenSion() {
        List<String> result = new ArrayList<>(16);
        String dimenSion = getModel().getDataEntity().getString("costcalcdimension.calcrule");
        if (dimenSion != null) {
            String calcRule = dimenSion.substring(1, dimenSion.length() - 1);
            String[] split = calcRule.split(",");
            result.addAll(Arrays.asList(split));
        }
        // 成本核算二级维度
        DynamicObject secondDimension = (DynamicObject) getModel().getValue("costcalcdimension");
        if (secondDimension != null) {
            DynamicObjectCollection costCalcDimension = secondDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject costCalcDim : costCalcDimension) {
                result.add(costCalcDim.getString("field"));
            }
        }
        return result;
    }

    /**
     * A cost object configuration gets dimension-based rows, and any other cost bill gets preset
     * or metadata-derived rows. Both run inside one init block, and fieldmapentity is refreshed
     * afterwards.
     */
    protected void costBillChange() {
        getModel().beginInit();
        if (isCosObjConfig()) {
            this.initCosObjFieldMap();
        } else {
            initCostBillFieldMap();
        }
        getModel().endInit();
        getView().updateView("fieldmapentity");
    }

    /**
     * The variable sourceBill holds the costbill value here. Preset cost fields become locked
     * rows. Without presets, each qualifying field of every entity in the cost bill becomes a
     * locked row, and addSpecialMustField appends extra required rows.
     */
    private void initCostBillFieldMap() {
        DynamicObject sourceBill = getModel().getDataEntity().getDynamicObject("costbill");
        if (sourceBill == null) {
            return;
        }
        String calmethod = getModel().getDataEntity().getString("calmethod");
        Long calcDimension = getModel().getDataEntity().getLong("costcalcdimension.id");
        // 固定字段
        Map<String, String> presetCostFiledMap = CommonCollConfigService.getPresetCostFields(sourceBill.getString("id"),
                calmethod, calcDimension, getView().getFormShowParameter().getAppId());
        getModel().deleteEntryData("fieldmapentity");
        if (!CadEmptyUtils.isEmpty(presetCostFiledMap)) {
            for (Map.Entry<String, String> presetCostFiled : presetCostFiledMap.entrySet()) {
                String costFiled = (String) presetCostFiled.getKey();
                String costFiledName = (String) presetCostFiled.getValue();
                int row = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfieldname", costFiledName, row);
                getModel().setValue("costfield", costFiled, row);
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            }
        } else {
            String srcEntityTypeNumber = sourceBill.getString("number");
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
            Iterator entryIterator = srcEntityType.getAllEntities().entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, EntityType> entryItem = (Map.Entry) entryIterator.next();
                EntityType entityType = entryItem.getValue();

                Iterator fieldIterator = entityType.getFields().values().iterator();
                while (fieldIterator.hasNext()) {
                    String costfieldname;
                    IDataEntityProperty property = (IDataEntityProperty) fieldIterator.next();
                    String name = property.getName();
                    // 只带出必录字段
                    if ((property instanceof FieldProp && !((FieldProp) property).isMustInput()) ||
                            (property instanceof BasedataProp && !((BasedataProp) property).isMustInput()) ||
                            (property instanceof MulBasedataProp && !((MulBasedataProp) property).isMustInput()) ||
                            hideFields.contains(name) || hideFieldsSpecial(name)) {
                        continue;
                    }
                    int row = getModel().createNewEntryRow("fieldmapentity");
                    // costfieldname
                    costfieldname = buildPropFullCaptionName(property);
                    getModel().setValue("costfieldname", costfieldname, row);
                    // costfield
                    getModel().setValue("costfield", buildPropFullCaptionField(property), row);
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
                    setFieldEnable(row);
                }
            }
            addSpecialMustField();
        }
    }

    /**
     * 禁用指定行的公式描述、公式和数据源字段
     *
     * @param row 行号
     */
    protected void setFieldEnable(int row) {
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"formuladesc"});
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"formula"});
        getView().setEnable(Boolean.valueOf(false), row, new String[] {"sourcedata"});
    }

    /**
     * 获取成本字段是否为必录字段
     * 
     * @param field     字段
     * @param entityNum 数据实体编码
     * @return 是否必录
     */
    protected boolean fieldMustInput(String field, String entityNum) {
        if (StringUtils.isBlank(field) || StringUtils.isBlank(entityNum)) {
            return false;
        }
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String sourcebill = getModel().getDataEntity().getString("sourcebill.id");
        String[] propName = field.split("\\.");
        String proKey = (propName.length > 1) ? propName[1] : propName[0];
        String appId = getView().getFormShowParameter().getAppId();

        String calMethod = getModel().getDataEntity().getString("calmethod");
        // In app "aca", a cal_costadjust_subentity source makes manuorg not required, and this is
        // checked before the RO rule below.
        if ("aca".equals(appId) && "cal_costadjust_subentity".equals(sourcebill) &&
                "manuorg".equals(proKey)){
            return false;
        }
        // 按工单核算时生产组织必录
        if (("sca".equals(appId) || "aca".equals(appId)) && "RO".equals(calMethod) &&
                "manuorg".equals(proKey) && !"cad_mfgfeebill".equals(costBill)) {
            return true;
        }

        // 多工厂场景下生产组织是必录字段
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        boolean isEnableMultiFactory = false;
        if (org != null) {
            isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        }
        if (isEnableMultiFactory && "manuorg".equals(proKey)) {
            return true;
        }
        // 实际产量表新增固定必录项
        if ("cad_factnedoutputbill".equals(entityNum) && facOutMustFields.containsKey(proKey)) {
            return true;
        }
        //计划产量按订单核算单据辅助属性为必录字段
        if ("cad_plannedoutputbill".equals(entityNum) && "auxpty".equals(proKey)) {
            return true;
        }
        //自定义成本因子 根据分配规则确定必录字段
        if ("sca_diycostdriver".equals(entityNum)) {
            DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
            if(costDriver != null){
                //数值与记账日期
                if ("entryqty".equals(proKey) || "bookdate".equals(proKey)){
                    return true;
                }
                String allocClass = costDriver.getString("allocclass");
                boolean isMustInput = false;
                switch (allocClass) {
                    case "COSTCENTER":
                        isMustInput = "benefcostcenter".equals(proKey);
                        break;
                    case "MATERIAL":
                        isMustInput = "matnum".equals(proKey);
                        break;
                    case "MATERIALGROUP":
                        isMustInput = "materialgroup".equals(proKey);
                        break;
                }
                if(isMustInput){
                    return true;
                }
            }
        }
        if (hideFields.contains(proKey)) {
            return false;
        }

        // 制造费用费用期间非必录
        if ("cad_mfgfeebill".equals(costBill) && "period".equals(proKey)){
            return false;
        }
        // 制造费用成本中心必录
        if ("eca".equals(appId) && "cad_mfgfeebill".equals(costBill)){
            if ("costcenter".equals(proKey)) {
                return true;
            }
            if (mfgFeeHideFields.contains(proKey)) {
                return false;
            }
        }
        // 总账制造费用成本中心、费用项目与记账日期必录
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill.id");
        // A manufacturing fee bill fed from gl_voucher requires exactly costcenter, expenseitem
        // and bookdate, and every other key returns false here without reaching the metadata
        // check.
        if ("cad_mfgfeebill".equals(costBill) && "gl_voucher".equals(sourceBill)){
            return "costcenter".equals(proKey) || "expenseitem".equals(proKey) || "bookdate".equals(proKey);
        }
        //计划资源
        if ("cad_planresource".equals(costBill)) {
            if ("bizdate".equals(proKey)){
                return true;
            }
            //计划资源的核算期间是固定字段，非必录
            if ("period".equals(proKey)){
                return false;
            }
        }
        // Last resort: the required flag of the property with this key on the entity's main type.
        // A missing property or a property of any other kind gives false.
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DynamicProperty property = srcEntityType.getProperty(proKey);
        if (property != null) {
            if (property instanceof FieldProp) {
                if (((FieldProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
            if (property instanceof BasedataProp) {
                if (((BasedataProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
            if (property instanceof MulBasedataProp) {
                if (((MulBasedataProp)property).isMustInput()) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * 初始化字段属性
     */
    protected void initFieldEnable() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        int count = getModel().getEntryRowCount("fieldmapentity");
        String entityNum = getModel().getDataEntity().getString("costbill.number");
        for (int i = 0; i < count; i++) {
            String selectValue = (String) getModel().getValue("selectvalue", i);
            String costField = (String) getModel().getValue("costfield", i);
            if (isCosObjConfig()) {
                String value = costObjInitFieldMap.get(costField);
                if (value != null) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfield"});
                }
                initFieldBySelValue(selectValue, i);
            } else {
                boolean isMustInput = fieldMustInput(costField, entityNum);
                if (isMustInput) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfieldname"});
                    getView().setEnable(Boolean.valueOf(false), i, new String[] {"costfield"});
                }
                initFieldBySelValue(selectValue, i);
            }
        }
        // The set comes from calcrule codes only, so rule rows such as bomversion and auxpty that
        // a CP code adds are not locked by this loop.
        Set<String> objFieldSet = getObjInfoMustInu();
        int objInfoCount = getModel().getEntryRowCount("costruleinfoentity");
        for (int i = 0; i < objInfoCount; i++) {
            String costObjField = (String) getModel().getValue("costobjfield", i);
            if (objFieldSet.contains(costObjField)) {
                getView().setEnable(Boolean.valueOf(false), i, new String[] {"costobjname"});
                getView().setEnable(Boolean.valueOf(false), i, new String[] {"costobjfield"});
            }
        }
        String calMethod = getModel().getDataEntity().getString("calmethod");
        // The calculation dimension stays editable only when the method is CU.
        if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(calMethod))
            getView().setEnable(Boolean.valueOf(false), new String[] {"costcalcdimension"});
        if (getModel().getDataEntity().getBoolean("preset") || OperationStatus.VIEW.equals(status)) {
            getView().setVisible(false, new String[] {"bar_save"});
            getView().setEnable(Boolean.valueOf(false), new String[] {"fs_baseinfo", "datarange", "fieldmapentity", "costobjectrule", "costruleinfoentity"});
            getView().setEnable(Boolean.valueOf(false), new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3", "advconbaritemap4", "advconbaritemap5"});
        }
    }

    /**
     * Only in EDIT status: if the cost bill entity has a collconfig property, it reports whether
     * any stored cost bill holds this configuration's id there. Every other case gives false.
     */
    private boolean billIsRef() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 修改时判断成本单据是否引用了当前配置
        if (OperationStatus.EDIT.equals(status)) {
            String costBillId = getModel().getDataEntity().getString("costbill.id");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(costBillId);
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            boolean configIdExist = false;
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if ("collconfig".equals(name)) {
                    configIdExist = true;
                    break;
                }
            }
            if (!configIdExist) {
                return configIdExist;
            }
            QFilter idFilter = new QFilter("collconfig","in",getModel().getDataEntity().getLong("id"));
            return QueryServiceHelper.exists(costBillId ,new QFilter[] {idFilter});
        }
        return false;
    }

    /**
     * 获取规则项的不可编辑字段集合
     *
     * @return fieldSet
     */
    protected Set<String> getObjInfoMustInu() {
        // Maps each calcrule code to its costObjNameMap keys, for example "[CP,XMH]" → {material,
        // projectnumber}. A bill without a calculation dimension gives an empty set, and
        // second-level dimension fields are not included.
        Set<String> objFieldSet = new HashSet<>(10);
        DynamicObject costCalcDimension = getModel().getDataEntity().getDynamicObject("costcalcdimension");
        if (costCalcDimension == null) {
            return objFieldSet;
        }

        String dimenSion = costCalcDimension.getString("calcrule");
        String calcRule = dimenSion.substring(1, dimenSion.length() - 1);
        for (String key : Arrays.asList(calcRule.split(","))) {
            Map<String, String> map = costObjNameMap.get(key);
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    objFieldSet.add(entry.getKey());
                }
            }
        }
        return objFieldSet;
    }

    /**
     * 新建只含一个键值对的Map
     */
    protected static Map<String, String> createMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * 当单据为成本核算对象配置时，特殊处理
     */
    protected boolean isCosObjConfig() {
        String costBillId = getModel().getDataEntity().getString("costbill.id");
        if (costBillId != null) {
            if ("cad_costobject".equals(costBillId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 判断配置的单据类型是否为 制造费用
     */
    protected boolean isMfgFeeConfig() {
        String costBillId = getModel().getDataEntity().getString("costbill.id");
        if (costBillId != null) {
            if ("cad_mfgfeebill".equals(costBillId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Judges the row at the entry's current index. In a cost object configuration the row is
     * protected when its key is in costObjInitFieldMap, otherwise when fieldMustInput says it is
     * required; a protected row shows a tip with its caption and cancels the delete.
     */
    protected void mapEntryFieldDelCheck(BeforeDoOperationEventArgs e) {
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex("fieldmapentity");
        String prop = (String) model.getValue("costfield", index);
        String costFieldName = (String) model.getValue("costfieldname", index);
        boolean isMustInput = false;
        if (isCosObjConfig()) {
            if (costObjInitFieldMap.get(prop) != null) {
                isMustInput = true;
            }
        } else {
            isMustInput = fieldMustInput(prop, getModel().getDataEntity().getString("costbill.number"));
        }
        if (isMustInput) {
            String tips = String.format(
                    ResManager.loadKDString("%s为必录字段，不允许删除。", "CostCollectConfigBaseEditPlugin_41", "macc-cad-formplugin", new Object[0]),
                    costFieldName);
            getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    /**
     * For cad_factnedoutputbill only facOutHideFields apply, and the method returns before the
     * manufacturing fee check. mfgFeeHideFields apply only to cad_mfgfeebill in app "eca".
     */
    private boolean hideFieldsSpecial(String name) {
        String appId = getView().getFormShowParameter().getAppId();
        String costBill = getModel().getDataEntity().getString("costbill.id");
        if ("cad_factnedoutputbill".equals(costBill)){
            if (facOutHideFields.contains(name)){
                return true;
            }
            return false;
        }
        if ("eca".equals(appId) && "cad_mfgfeebill".equals(costBill) && mfgFeeHideFields.contains(name)){
            return true;
        }
        return false;
    }

    /**
     * Appends locked required rows after the metadata-derived ones: manuorg for method RO in "sca"
     * or "aca", facOutMustFields for the actual output bill, auxpty for the planned output bill,
     * and costcenter for the manufacturing fee bill in "eca". These cases match rules in
     * fieldMustInput, so initFieldEnable locks the same rows again when the bill is reopened.
     */
    private void addSpecialMustField() {
        String costBill = getModel().getDataEntity().getString("costbill.id");
        String appId = getView().getFormShowParameter().getAppId();
        String calMethod = getModel().getDataEntity().getString("calmethod");
        if (("sca".equals(appId) || "aca".equals(appId)) && "RO".equals(calMethod)) {
            // 制造工单增加必录字段(生产组织)
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "manuorg", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("生产组织", "CostCollectConfigBaseEditPlugin_13", "macc-cad-formplugin", new Object[0]), row);
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }
        // 实际产量表新增辅助属性字段，固定必录
        if ("cad_factnedoutputbill".equals(costBill)){
            for (Map.Entry<String, String> entry : facOutMustFields.entrySet()) {
                int row = getModel().createNewEntryRow("fieldmapentity");
                getModel().setValue("costfield", entry.getKey(), row);
                getModel().setValue("costfieldname", entry.getValue(), row);
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
                getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
                setFieldEnable(row);
            }
        }
        //计划产量按订单核算单据增加必录字段(辅助属性)
        if ("cad_plannedoutputbill".equals(costBill)) {
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "auxpty", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]), row);
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }
        //制造费用增加必录字段(成本中心)
        if ("eca".equals(appId) && "cad_mfgfeebill".equals(costBill)){
            int row = getModel().createNewEntryRow("fieldmapentity");
            getModel().setValue("costfield", "costcenter", row);
            getModel().setValue("costfieldname", ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]), row);
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfieldname"});
            getView().setEnable(Boolean.valueOf(false), row, new String[] {"costfield"});
            setFieldEnable(row);
        }
    }

    /**
     * Clears and refills this form's map. Insertion order (cost center, book date, the CP
     * fields, then second-level dimension fields) is the later row order, and a second-level field
     * with the same key replaces the caption.
     */
    public Map<String, String> initCostObjInitFieldMap() {
        costObjInitFieldMap.clear();
        costObjInitFieldMap.put("costcenter",
                ResManager.loadKDString("成本中心", "CostCollectConfigBaseEditPlugin_14", "macc-cad-formplugin", new Object[0]));
        costObjInitFieldMap.put("bookdate", ResManager.loadKDString("记账日期", "CostCollectConfigBaseEditPlugin_23", "macc-cad-formplugin", new Object[0]));
        List<String> list = this.parseDimenSion();
        if (list.contains("CP")) {
            costObjInitFieldMap.put("material",
                    ResManager.loadKDString("产品编码", "CostCollectConfigBaseEditPlugin_18", "macc-cad-formplugin", new Object[0]));
            costObjInitFieldMap.put("bomversion",
                    ResManager.loadKDString("物料版本", "CostCollectConfigBaseEditPlugin_10", "macc-cad-formplugin", new Object[0]));
            costObjInitFieldMap.put("auxpty",
                    ResManager.loadKDString("辅助属性", "CostCollectConfigBaseEditPlugin_11", "macc-cad-formplugin", new Object[0]));
        }
        DynamicObject dimension = (DynamicObject) getModel().getValue("costcalcdimension");
        if (dimension != null) {
            DynamicObjectCollection costCalcDimension = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : costCalcDimension) {
                costObjInitFieldMap.put(dynamicObject.getString("field"), dynamicObject.getString("fieldname"));
            }
        }

        // Returns the instance field itself, so a caller that changes the returned map changes the
        // state that initFieldEnable and mapEntryFieldDelCheck read.
        return costObjInitFieldMap;
    }

    /**
     * select根据选择带出值初始化其它字段
     * @param selectVal 选择值
     * @param index 指定行
     */
    protected void initFieldBySelValue(String selectVal, int index){
        if (StringUtils.isNotBlank(selectVal)){
            IDataModel model = getModel();
            IFormView view = getView();
            if ("0".equals(selectVal)) {
                model.setValue("formuladesc", (Object)null, index);
                model.setValue("formula", (Object)null, index);
                model.setValue("sourcedata", (Object)null, index);
                view.setEnable(Boolean.valueOf(false), index, new String[] {"formuladesc", "formula", "sourcedata"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"sourcefieldname", "sourcefield"});
            }else if ("1".equals(selectVal)) {
                model.setValue("sourcefieldname", (Object)null, index);
                model.setValue("sourcefield", (Object)null, index);
                model.setValue("sourcedata", (Object)null, index);
                view.setEnable(Boolean.valueOf(false), index,  new String[] {"sourcefieldname", "sourcefield", "sourcedata"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"formuladesc", "formula"});
            }else {
                model.setValue("sourcefieldname", (Object)null, index);
                model.setValue("sourcefield", (Object)null, index);
                model.setValue("formuladesc", (Object)null, index);
                model.setValue("formula", (Object)null, index);
                view.setEnable(Boolean.valueOf(false), index, new String[] {"sourcefieldname", "sourcefield", "formuladesc", "formula"});
                view.setEnable(Boolean.valueOf(true), index, new String[] {"sourcedata"});
            }
        }
    }

    /**
     * The rule panel is hidden for a cost object configuration. Otherwise it is shown, except for
     * the work quantity collection bill, a planned output bill whose source is
     * cad_factnedoutputbill, and the plan resource bill. In those cases it is hidden and all rule
     * rows are deleted; for example, a planned output bill with any other source keeps the panel.
     */
    protected void specialField() {
        if (isCosObjConfig()) {
            getView().setVisible(false, new String[] { "costobjectruleinfo" });
        } else {
            String costBillId = getModel().getDataEntity().getString("costbill.id");
            String sourceBillId = getModel().getDataEntity().getString("sourcebill.id");
            boolean isHideCostObject = (costBillId != null && costBillId.equals("sca_workqtycollec"));
            if (!isHideCostObject && (!"cad_plannedoutputbill".equals(costBillId) || !"cad_factnedoutputbill".equals(sourceBillId)) && !"cad_planresource".equals(costBillId)) {
                getView().setVisible(true, new String[] { "costobjectruleinfo" });
            } else {
                getView().setVisible(false, new String[] { "costobjectruleinfo" });
                getModel().deleteEntryData("costruleinfoentity");
            }
        }
    }
}
