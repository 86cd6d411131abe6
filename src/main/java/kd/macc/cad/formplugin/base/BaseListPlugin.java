/*
 * Builds option lists and id lists for cost-accounting list forms: organizations, cost centers,
 * cost books (cost accounts) and accounting periods. Each list comes from a QueryServiceHelper
 * query built from QFilter arrays. The organization scope is either the org id passed in or, when
 * that is empty or "0", a set of orgs derived from the current user or the entity. The app id
 * comes from the form show parameter, and the cost-book queries fall back to "sca" when it is
 * empty. Some methods return null when nothing matches and others return an empty list, so callers
 * must handle both.
 */
package kd.macc.cad.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseListPlugin extends BaseManuorgListPlugin {
    private static final Log logger = LogFactory.getLog(BaseListPlugin.class);
    // 缓存过滤条件容器参数
    protected FilterContainerInitArgs filterContainerInitArgs = null;
    protected String ORG_FIELD = "org";

    /**
     * 获取组织下拉框
     *
     * @return
     */
    protected List<ComboItem> getORGComboItemList() {
        // The parent's filterContainerInit calls its own private getORGComboItemList, not this
        // one, because private methods are not overridden. That private method reads the app id
        // from the show parameter directly.
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getAppId());
    }

    @Override
    protected String getBillEntityId() {
        // The list model's entity name serves as the bill entity id for org lookups. It also
        // decides the orgduty condition in getCostCenterComboItemListByManuOrg.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }
    /**
     * 根据组织获取成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        //过滤对应生产组织成本中心
        QFilter filter = null;
        // An empty org id or "0" means no org is chosen; the parent caches "0" when the org filter
        // is cleared. In that case the scope becomes the orgs the current user holds permission
        // on, narrowed by filterOrgDuty with duty "10".
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            // A non-numeric org id makes Long.valueOf throw NumberFormatException.
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        }
        // 使用成本中心
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The duty is fixed to 4 here; the overload below takes the duties as a parameter.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        // Returns null, not an empty list, when no cost center matches.
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Skips an item already in the list as judged by ComboItem.equals.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * 根据组织获取成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId, List<Long> orgdutys) {
        //过滤对应生产组织成本中心
        QFilter filter = null;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        }
        // 使用成本中心
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Stays null when no duties are given, so no duty condition is built for the query.
        QFilter orgdutyFilter = null;
        if (!CadEmptyUtils.isEmpty(orgdutys)) {
            orgdutyFilter = new QFilter("orgduty", "in", orgdutys);
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * 根据组织获取启用的成本账簿id
     *
     * @param orgId
     * @return
     */
    protected List<Long> getCostAccounts(List<Object> orgId) {
        List<Long> result = new ArrayList<>();
        // A null org list yields an empty id list without querying.
        if (orgId == null) {
            return result;
        }
        List<Long> orgIds = new ArrayList<Long>(16);
        // Each org is converted through toString, so Long values and numeric strings both work;
        // any other text throws NumberFormatException.
        for (Object org : orgId) {
            orgIds.add(Long.valueOf(org.toString()));
        }
        // The alias "id" is what the loop below reads back with getLong.
        String fields = "entryentity.costaccount.id id";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // appnum通过view来取
        String appId = this.getView().getFormShowParameter().getAppId();
        // Used when the show parameter carries no app id, so the query always has an appnum
        // condition.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = {orgFilter, isEnabledFilter, enable, appNumQF};
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // Ids are not deduplicated here, unlike in the combo-item methods. The same cost book
        // enabled for several orgs can appear more than once.
        for (DynamicObject startStdCost : startStdCosts) {
            result.add(startStdCost.getLong("id"));
        }
        return result;
    }

    /**
     * 根据组织获取成本账簿
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        List<ComboItem> acctItems = new ArrayList<ComboItem>(16);
        if (orgId == null) {
            return acctItems;
        }
        List<Long> orgIds = new ArrayList<Long>(16);
        for (Object org : orgId) {
            orgIds.add(Long.valueOf(org.toString()));
        }
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount,entryentity.costaccount.number number";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // appnum通过view来取
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = {orgFilter, isEnabledFilter, enable, appNumQF};
        DataSet dataSet = null;
        DataSet resultDataSet = null;
        try {
            // Any exception from the query or the loop is caught below. The method then returns
            // whatever items were collected.
            dataSet = QueryServiceHelper.queryDataSet("BaseListPlugin_getCostAccountComboItemListBy", "sca_startstdcost", fields, filters, null);
            ComboItem defaultItem = null;
            if (dataSet.isEmpty()) {
                // Returning inside the try still runs the finally block, which closes the data
                // set.
                return acctItems;
            }
            // 【主账簿】放在首位
            resultDataSet = dataSet.orderBy(new String[]{"number asc"});
            for (Row row : resultDataSet) {
                Boolean isMainAccount = row.getBoolean("ismainaccount");
                // A null ismainaccount would throw a NullPointerException on unboxing. The catch
                // below logs it, and the list stays partial.
                if (isMainAccount) {
                    // If several rows are marked main, each overwrites the last. Only the final
                    // one reaches the list, and the earlier ones are dropped.
                    defaultItem = new ComboItem();
                    defaultItem.setCaption(new LocaleString(row.getString("name")));
                    defaultItem.setValue(row.getString("id"));
                } else {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(row.getString("name")));
                    item.setValue(row.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
            if (defaultItem != null) {
                // The main book is inserted at index 0 without checking the list for a copy.
                acctItems.add(0, defaultItem);
            }
        } catch (Exception e) {
            logger.error("获取成本账簿异常：", e);
        } finally {
            // orderBy yields a separate data set, so both must be closed. The sorted one is closed
            // first.
            if (resultDataSet != null) {
                resultDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return acctItems;
    }

    /**
     * 根据成本账簿id获取会计期间
     *
     * @param costAccountId
     * @return
     */
    protected Long getPeriodBy(String costAccountId) {
        QFilter filter = null;
        // With no cost book id, the placeholder id -1 is used so the query still carries an
        // account condition.
        if (!StringUtils.isEmpty(costAccountId)) {
            filter = new QFilter("entry.costaccount", "=", Long.valueOf(costAccountId));
        } else {
            filter = new QFilter("entry.costaccount", "=", -1L);
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        // queryOne yields a single row, and its current period id is read through the alias "pid".
        DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id pid", new QFilter[]{filter, enableFilter});
        return period == null ? null : period.getLong("pid");
    }


    /**
     * 根据成本账簿id获取会计期间
     *
     * @param costAccountId
     * @return
     */
    protected List<ComboItem> getPeriodComboItemListBy(Long costAccountId) {
        QFilter filter = null;
        // Uses the same -1 placeholder as getPeriodBy when the cost book id is empty.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filter = new QFilter("entry.costaccount", "=", costAccountId);
        } else {
            filter = new QFilter("entry.costaccount", "=", -1L);
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod.id pid,entry.currentperiod.name pname", new QFilter[]{filter, enableFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            // Returns null when no enabled entry matches.
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            String name = cc.getString("pname");
            // Rows whose period name is empty are skipped, so the list can be shorter than the
            // query result.
            if (StringUtils.isNotEmpty(name)) {
                item.setCaption(new LocaleString(name));
                item.setValue(cc.getString("pid"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        });
        return acctItems;
    }

    /**
     * 取当前期间，再取前期，再取前前期间
     *
     * @param costAccountId
     * @return
     */
    protected List<ComboItem> getPeriodComboItemsByLast(final Long costAccountId) {
        // Holds at most three items, newest first: current, previous and the one before that. It
        // stops at the cost book's start period. For example, with start period P1 and current
        // period P2, the result is [P2, P1].
        List<ComboItem> periodComboItems = new ArrayList<ComboItem>(); //返回的list
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if (curPeriodAndEnAblePeriod == null) {
            return periodComboItems;
        }

        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if (currentperiod == null) {
            return periodComboItems;
        }

        // Stays 0 when no start period is set, so only a missing previous period or the third item
        // ends the walk.
        Long startperiodId = 0L;
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if (startperiod != null) {
            startperiodId = startperiod.getLong("id");
        }

        this.addCombItem(periodComboItems, null, currentperiod);
        // If the current period is the start period, no earlier period is offered.
        if (Long.compare(startperiodId, currentperiod.getLong("id")) == 0) {
            return periodComboItems;
        }

        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
        if (prePeriod == null) {
            return periodComboItems;
        }

        this.addCombItem(periodComboItems, null, prePeriod);
        if (Long.compare(startperiodId, prePeriod.getLong("id")) == 0) {
            return periodComboItems;
        }

        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        this.addCombItem(periodComboItems, null, prePrePeriod);
        return periodComboItems;
    }

    /**
     * Appends one item whose value is the period id. The caption is the given caption or, when
     * that is empty, the period name. Every call in this class passes null, so the name is always
     * used.
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if (null == period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if (StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    /**
     * 根据组织和生产组织获取成本中心
     *
     * @param orgId
     * @param manuOrgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        //过滤对应生产组织成本中心
        QFilter filter;
        // With no org chosen, the scope becomes the current accounting orgs for this entity and
        // app.
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getAppId());
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            // Holds at most one manufacturing org id; it stays empty when none is given.
            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getAppId(), this.getBillEntityId());
        }
        String entityId = this.getBillEntityId();
        // 使用成本中心
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The duty 4 condition is added for every entity except sca_mfgfeeallocstdnew and
        // sca_diycostdriver.
        if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
            filter.and(new QFilter("orgduty", "=", 4L));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter});
        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        // Unlike the other cost-center methods, this one returns an empty list when nothing
        // matches.
        if (CollectionUtils.isEmpty(ccs)) {
            return acctItems;
        }
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * May be null or empty; only the cost-book methods substitute "sca" for an empty value.
     */
    protected String getAppId(){
        return this.getView().getFormShowParameter().getAppId();
    }
}
