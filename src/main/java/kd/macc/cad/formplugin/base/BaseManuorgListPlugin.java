/*
 * Hides or shows the manufacturing-org filter items and list columns on a list page. The deciding
 * factors are whether the selected accounting org has multi-factory enabled and whether a
 * background parameter asks for those columns. The selected org id lives in the page cache under
 * the key held by changeManuorgFlag. filterContainerInit seeds that id with a default, and
 * filterContainerSearchClick updates it from the org filter. filterContainerSearchClick then
 * replays beforeCreateListColumns and filterContainerInit with the args saved from their last run,
 * and the refresh operation replays column creation. isDeleteFlag is true only during these
 * replays, and the cache keys "filterMode", "flag" and "notHidden" keep state between events.
 */
package kd.macc.cad.formplugin.base;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

public abstract class BaseManuorgListPlugin extends PermissionListPlugin {

    protected static final Log logger = LogFactory.getLog(BaseManuorgListPlugin.class);


    //缓存过滤条件容器参数
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Saved on each column-creation run so a search click or refresh can replay it.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = null;
    private static String changeManuorgFlag = "changeManuorgFlag";
    /**
     * The columns returned by hiding are kept so they can be set back later.
     */
    private List<IListColumn> iListColumns = null;
    /**
     * Set to true only around the replays in filterContainerSearchClick and beforeDoOperation.
     */
    private Boolean isDeleteFlag = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (!getIsEnableManuorgHidden()){return;}
        filterContainerInitArgs = args;
        // 过滤模式切换时，重新初始化生产组织过滤项
        boolean fmFlag = false;
        // The first run stores the current mode. After that, a changed mode sets fmFlag so the
        // manuorg items are re-evaluated.
        String currentFilterMode = getPageCache().get("fm");
        String filterMode = getPageCache().get("filterMode");
        if (StringUtils.isEmpty(filterMode)) {
            getPageCache().put("filterMode", currentFilterMode);
        }else{
            if(!currentFilterMode.equals(filterMode) ){
                fmFlag = true;
                getPageCache().put("filterMode", currentFilterMode);
            }
        }
        // 初始化生产组织成本中心
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Read on each pass because an earlier pass may have just stored a default.
            String orgId = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // A default is chosen only when no org is cached yet. The page's "org" parameter comes
            // first, then the first org option. "0" is used when there are no options.
            if (fieldName.startsWith(String.format("%s.", getOrgFileName())) && CadEmptyUtils.isEmpty(orgId)) {
                List<ComboItem> comboItem = this.getORGComboItemList();
                String defOrg = null;
                if (CadEmptyUtils.isEmpty(comboItem)) {
                    defOrg = "0";
                } else {
                    // 优先使用页面传入的组织
                    String pageOrg = getCustomParam("org");
                    if (!CadEmptyUtils.isEmpty(pageOrg)) {
                        defOrg = pageOrg;
                    } else {
                        defOrg = comboItem.get(0).getValue();
                    }
                }
                orgId = defOrg;
                this.putOrgCache(orgId);
            }

            if (fieldName.startsWith("manuorg.")) {
                String useOrg = getPageCache().get(changeManuorgFlag);
                // The manuorg items are removed for a cached org without multi-factory. This
                // happens on the first init (no "flag" yet), during a replay, or after a
                // filter-mode change.
                if (StringUtils.isNotBlank(useOrg) && (null==getPageCache().get("flag") || isDeleteFlag || fmFlag)) {
                    boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(useOrg));
                    if (!orgEnableMultiFactory) {
                        iterator.remove();
                    }
                }
            }
        }
        // Marks that the first init has run, so later plain inits keep the manuorg items.
        getPageCache().put("flag", "notnull");
    }

    protected String getCustomParam(String key) {
        // A missing or empty parameter returns null, and so does any exception, which is logged.
        try {
            Object pageOrg = getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            } else {
                return String.valueOf(pageOrg);
            }
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
            return null;
        }
    }

    protected Boolean getIsEnableManuorgHidden() {
        // Subclasses return false to skip every manuorg handler in this class.
        return true;
    }

    protected String getOrgFileName() {
        // The prefix of the org filter field. The search handler matches "<prefix>.id", so with
        // the default that is "org.id".
        return "org";
    }

    private String getOrgCache(){
        String orgId =  getPageCache().get(changeManuorgFlag);
        return orgId;
    }
    private void putOrgCache( String vals){
        getPageCache().put(changeManuorgFlag,vals);
    }

    /**
     * 获取组织下拉框
     *
     * @return
     */
    private List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        if (!getIsEnableManuorgHidden()){return;}
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> map = iterator.next();
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", getOrgFileName()).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    // A cleared org value is cached as "0", which BaseListPlugin treats as no org
                    // chosen.
                    putOrgCache("0");

                } else {
                    putOrgCache(String.valueOf(vals.get(0)));
                }
                isDeleteFlag = true;

                // 生产组织列显示处理
                if (beforeCreateListColumnsArgs != null) {
                    // Replays column creation so the manuorg columns follow the newly selected
                    // org.
                    this.beforeCreateListColumns(beforeCreateListColumnsArgs);
                }
                // 生产组织成本中心过滤处理
                this.filterContainerInit(filterContainerInitArgs);

                isDeleteFlag = false;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!getIsEnableManuorgHidden()){return;}
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A refresh replays only the column handling; the filter items are left as they are.
        if ("refresh".equals(operateKey)) {
            isDeleteFlag = true;
            if (beforeCreateListColumnsArgs != null) {
                this.beforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            isDeleteFlag = false;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!getIsEnableManuorgHidden()){return;}
        beforeCreateListColumnsArgs = args;
        String orgId = getOrgCache();
        // With no org cached yet, the columns are left as the superclass built them.
        if (StringUtils.isNotBlank(orgId)) {
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            // The background parameter defaults to "0" when unset. Only "1" forces the manuorg
            // columns to show whatever the org's multi-factory setting.
            String showManuorg = CadBgParamUtils.getCadBgParamForString(BgParamEnum.IS_SHOW_MANUORG.getKey(),"0");
            boolean isShowManuorg = "1".equals(showManuorg);

            //未启用多工厂且参数不显示生产组织时，隐藏生产组织列
            boolean isHideManuOrg = (orgEnableMultiFactory || isShowManuorg) ? false : true;

            if (isHideManuOrg) {
                // The column list returned here, unless already hidden, is kept so it can be set
                // back once the org has multi-factory enabled.
                List<IListColumn> columns = ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name"));
                if (iListColumns == null || !"N".equals(getPageCache().get("notHidden"))) {
                    iListColumns = columns;
                }
                getPageCache().put("notHidden", "N");
            }

            // On a re-run, hidden columns are hidden again and the "N" marker kept. A re-run
            // for a multi-factory org after hiding restores the kept columns.
            if (isDeleteFlag && isHideManuOrg) {
                ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name"));
                getPageCache().put("notHidden", "N");
            } else if (isDeleteFlag && orgEnableMultiFactory && "N".equals(getPageCache().get("notHidden"))) {
                if(iListColumns!=null){
                    args.setListColumns(iListColumns);
                }
                // Clears the marker once the kept columns are restored, so a later hide keeps a
                // fresh column list.
                getPageCache().put("notHidden", "");
            } else if (isDeleteFlag) {
                // A replay that neither hides nor restores also clears the marker.
                getPageCache().put("notHidden", "");
            }
        }
    }
}
