/*
 * Lists the relations between cost sub-elements and expense items, with a tree of sub-elements
 * beside the list. The tree is rebuilt from enabled, synced cad_subelement records under one root
 * node, and each leaf carries a sub-element id. nodeClickFilter turns the focused node into a
 * subelement filter on the list, and setFilter scopes the list to the current app. The accounting
 * org is kept in the page cache under "org". filterContainerInit and filterContainerSearchClick
 * write it, and the edit form opened from "bar_addrel" reads it. When that form closes, the close
 * callback refreshes the list.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;

/**
 * Registers itself as the filter container's after-search listener, and its click handler only
 * delegates to the base class.
 */
public class SubelementExpenseListPlugin extends StandardTreeListPlugin implements AfterSearchClickListener {
   /**
    * Id of the synthetic root node. The same literal is written inline wherever the root is
    * created or compared.
    */
   private static final String TREE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
   /**
    * Custom tree view that createTreeListView installs in place of the default one.
    */
   private SubElementExpenseTree treeListView = new SubElementExpenseTree();

   @Override
   public void initialize() {
      super.initialize();
   }

   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Routes clicks on the advanced toolbar to beforeItemClick and itemClick below.
      this.addItemClickListeners(new String[]{"advcontoolbarap"});
      FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
      fc.addAfterSearchClickListener(this);
   }

   @Override
   public void createTreeListView(CreateTreeListViewEvent e) {
      super.createTreeListView(e);
      e.setView(this.treeListView);
   }

   @Override
   public void initTreeToolbar(EventObject e) {
      super.initTreeToolbar(e);
      // Hides the tree's own add, edit, delete and search controls, so tree nodes come only from
      // rebuildTreeNode.
      this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel", "searchap"});
      this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
   }

   /**
    * Clears the tree and re-adds the root. The root is added even when there are no sub-elements,
    * but it is focused and expanded only when children exist.
    */
   private void rebuildTreeNode() {
      TreeView tree = (TreeView)this.getView().getControl("treeview");
      if (tree == null) {
         return;
      }

      tree.deleteAllNodes();
      TreeNode rootNode = new TreeNode(
              "",
              "8609760E-EF83-4775-A9FF-CCDEC7C0B689",
              ResManager.loadKDString("全部", "SubelementExpenseListPlugin_0", "macc-cad-formplugin"),
              true
      );
      tree.addNode(rootNode);
      List<TreeNode> loadChildrenNode = this.loadChildrenNode();
      if (loadChildrenNode != null && !loadChildrenNode.isEmpty()) {
         tree.addNodes(loadChildrenNode);
         tree.focusNode(rootNode);
         tree.expand("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
      }
   }

   private List<TreeNode> loadChildrenNode() {
      // Returns null, not an empty list, when no sub-element qualifies, so rebuildTreeNode checks
      // for both.
      List<DynamicObject> list = this.getAllSubElement();
      if (list != null && !list.isEmpty()) {
         String appId = this.getView().getFormShowParameter().getAppId();
         List<TreeNode> nodes = new ArrayList(10);
         Iterator iterator = list.iterator();

         while(true) {
            // Skips null rows and, in the aca and eca apps, sub-elements of type 001 or 002. For
            // example, in "aca" a type-001 row is skipped and a type-003 row is added, while in
            // any other app both are added.
            DynamicObject subEle;
            // in the aca/eca apps, sub-elements of type 001 and 002 are left out of the tree
            do {
               if (!iterator.hasNext()) {
                  return nodes;
               }

               subEle = (DynamicObject)iterator.next();
            } while(subEle == null || ("aca".equals(appId) || "eca".equals(appId)) && ("001".equals(subEle.getString("type")) || "002".equals(subEle.getString("type"))));

            // Each child is a leaf under the root, keyed by the sub-element id as a string.
            // nodeClickFilter later parses that string back to a Long.
            nodes.add(new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689", subEle.getString("id"), subEle.getString("name"), false));
         }
      } else {
         return null;
      }
   }

   private DynamicObjectCollection getAllSubElement() {
      // Only enabled and synced sub-elements are read, and the query sorts by type and then
      // number, which sets the order of the tree nodes.
      QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
      QFilter syncflagFilter = new QFilter("syncflag", "=", Boolean.TRUE);
      QFilter[] filters = new QFilter[]{enableFilter, syncflagFilter};
      return QueryServiceHelper.query("cad_subelement", "id,type,number,name", filters, "type,number");
   }

   @Override
   protected QFilter nodeClickFilter() {
      QFilter resultFilter = super.nodeClickFilter();
      TreeView treeView = (TreeView)this.getControl("treeview");
      String focusNodeId = treeView.getTreeState().getFocusNodeId();
      QFilter filter = new QFilter("subelement", "=", -1);
      if (!StringUtils.isEmpty(focusNodeId) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
         filter = new QFilter("subelement", "=", Long.valueOf(focusNodeId));
      } else {
         List<DynamicObject> list = this.getAllSubElement();
         if (list != null && !list.isEmpty()) {
            List<Long> ids = new ArrayList();
            list.forEach((s) -> {
               if (s != null) {
                  ids.add(s.getLong("id"));
               }

            });
            filter = new QFilter("subelement", "in", ids);
         }
      }

      // The node filter is combined with AND onto the base class filter when that one exists;
      // otherwise it is used alone.
      if (resultFilter == null) {
         resultFilter = (QFilter)filter;
      } else {
         resultFilter = resultFilter.and((QFilter)filter);
      }

      return (QFilter)resultFilter;
   }

   @Override
   public void treeNodeClick(TreeNodeEvent e) {
      TreeView treeView = (TreeView)e.getSource();
      Map<String, Object> node = treeView.getTreeState().getFocusNode();
      String nodeId = String.valueOf(node.get("id"));
      if (!StringUtils.isEmpty(nodeId) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
         if (!QueryServiceHelper.exists("cad_subelement", nodeId)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已不存在，请刷新页面后再操作。", "SubelementExpenseListPlugin_5", "macc-cad-formplugin"), String.valueOf(node.get("text"))));
            this.rebuildTreeNode();
            e.setCancel(true);
         } else {
            super.treeNodeClick(e);
         }
      } else {
         super.treeNodeClick(e);
      }

   }

   @Override
   public void beforeItemClick(BeforeItemClickEvent e) {
      switch(e.getItemKey()) {
      case "bar_export":
         BillList billList = (BillList)this.getControl("billlistap");
         ListSelectedRowCollection rows = billList.getSelectedRows();
         if (rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "SubelementExpenseListPlugin_2", "macc-cad-formplugin"));
            e.setCancel(true);
         }
         break;
      default:
         break;
      }
      super.beforeItemClick(e);
   }

   @Override
   public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      switch(evt.getItemKey()) {
      case "bar_addrel":
         String org = this.getCacheOrg();
         // With no cached org, the permission check is made with org id 0.
         long orgId = CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org);
         boolean permission = PermissionHelper.checkPermission(this.getView().getFormShowParameter().getAppId(), orgId, this.getBillEntityId(), PermitItemEnum.ITEM_NEW.getKey());
         if (!permission) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有成本子要素与费用项目对应表的“新增”权限。", "SubelementExpenseListPlugin_6", "macc-cad-formplugin"));
            return;
         }

         this.openEditView();
         break;
      case "bar_refresh":
         this.refreshBillList();
         break;
      default:
         break;
      }

   }

   private void refreshBillList() {
      // Reloads the list control and then clears its selection, so stale row ids are not reused by
      // export or the edit form.
      this.getView().updateView("billlistap");
      BillList billListTemp = (BillList)this.getControl("billlistap");
      billListTemp.clearSelection();
   }

   /**
    * The sub-element id for the edit form comes from the focused tree node if it is not the root.
    * Otherwise it comes from the single selected relation row. For example, focus on node "123"
    * gives 123; focus on the root with one row selected gives that relation's subelement id.
    */
   private void openEditView() {
      TreeView treeView = (TreeView)this.getControl("treeview");
      TreeView.TreeState treeState = treeView.getTreeState();
      Map<String, Object> focusNode = treeState.getFocusNode();
      Long seId = null;
      if (focusNode != null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNode.get("id"))) {
         // A focused node without an id maps to 0.
         seId = (Long)Optional.ofNullable(focusNode.get("id")).map((s) -> {
            return Long.parseLong(s.toString());
         }).orElse(0L);
      }

      ListSelectedRow row;
      if (CadEmptyUtils.isEmpty(seId)) {
         BillList billList = (BillList)this.getControl("billlistap");
         ListSelectedRowCollection rows = billList.getSelectedRows();
         row = null;
         // More than one selected row is refused. With zero rows, seId stays as it was and the
         // form still opens.
         if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条“费用项目”进行关系维护。", "SubelementExpenseListPlugin_3", "macc-cad-formplugin"));
            return;
         }

         if (!CadEmptyUtils.isEmpty(rows)) {
            row = (ListSelectedRow)rows.get(0);
         }

         if (row != null && row.getPrimaryKeyValue() != null) {
            // Checks that the relation still exists before loading it, so a row deleted since the
            // list was shown gives a tip instead of a load.
            boolean isExist = QueryServiceHelper.exists("cad_subelementexpense", row.getPrimaryKeyValue());
            if (!isExist) {
               this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面后再操作。", "SubelementExpenseListPlugin_1", "macc-cad-formplugin"));
               return;
            }

            DynamicObject relation = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cad_subelementexpense");
            seId = relation.getDynamicObject("subelement").getLong("id");
         }
      }

      FormShowParameter fsp = new FormShowParameter();
      fsp.setFormId("cad_subelementexpenseedit");
      fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      fsp.setCustomParam("org", this.getCacheOrg());
      fsp.setCustomParam("subelement", seId);
      // The close callback names this plugin's class, so closedCallBack runs and refreshes the
      // list when the form closes.
      fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
      this.getView().showForm(fsp);
   }

   @Override
   public void closedCallBack(ClosedCallBackEvent e) {
      super.closedCallBack(e);
      this.refreshBillList();
   }

   /**
    * Cancels the hyperlink when more than one row is selected, matching the one-row rule in
    * openEditView.
    */
   public void billListHyperLinkClick(HyperLinkClickArgs e) {
      BillList billList = (BillList)this.getControl("billlistap");
      ListSelectedRowCollection rows = billList.getSelectedRows();
      if (!CadEmptyUtils.isEmpty(rows) && rows.size() > 1) {
         this.getView().showTipNotification(ResManager.loadKDString("只能选择一条“费用项目”进行关系维护。", "SubelementExpenseListPlugin_3", "macc-cad-formplugin"));
         e.setCancel(true);
      }

   }

   @Override
   public void filterContainerInit(FilterContainerInitArgs args) {
      super.filterContainerInit(args);
      ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
      if (!listShowParameter.isLookUp()) {
         Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

         while(iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn)iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("org.")) {
               List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
               listcomitem.clear();
               this.getView().getFormShowParameter().getAppId();
               List<ComboItem> orgs = OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
               if (!CadEmptyUtils.isEmpty(orgs)) {
                  commonFilterColumn.setComboItems(orgs);
                  commonFilterColumn.setMustInput(true);
                  ComboItem item = (ComboItem)orgs.get(0);
                  commonFilterColumn.setDefaultValue(item.getValue());
                  this.getPageCache().put("org", item.getValue());
               } else {
                  this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的核算组织。", "SubelementExpenseListPlugin_4", "macc-cad-formplugin"));
               }

               this.rebuildTreeNode();
               break;
            }
         }

      }
   }

   /**
    * Entity name of the list model, used as the key for the permission and org lookups.
    */
   protected String getBillEntityId() {
      return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
   }

   /**
    * Falls back to the first current accounting org when nothing is cached. The fallback is cached
    * only if found, so the result can still be null.
    */
   private String getCacheOrg() {
      String id = this.getPageCache().get("org");
      if (StringUtils.isEmpty(id)) {
         id = this.getDefualtSelectOrg();
         if (StringUtils.isNotEmpty(id)) {
            this.getPageCache().put("org", id);
         }
      }

      return id;
   }

   private String getDefualtSelectOrg() {
      List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
      // Null when the helper returns no org ids.
      return !CadEmptyUtils.isEmpty(orgIds) && orgIds.size() != 0 ? ((Long)orgIds.get(0)).toString() : null;
   }

   @Override
   public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
      super.filterContainerSearchClick(args);
      Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
      if (filterValues.get("customfilter") != null) {
         List<Map<String, List<Object>>> customfilter = (List)filterValues.get("customfilter");
         if (customfilter.isEmpty()) {
            return;
         }

         Map<String, List<Object>> map = (Map)customfilter.get(0);
         List<Object> vals = (List)map.get("Value");
         if (vals != null && !vals.isEmpty()) {
            this.getPageCache().put("org", String.valueOf(vals.get(0)));
            this.rebuildTreeNode();
         }
      }

   }

   @Override
   public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
      super.filterContainerBeforeF7Select(args);
      String fieldName = args.getFieldName();
      if (fieldName.startsWith("org.")) {
         List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
         if (CadEmptyUtils.isEmpty(acctOrgs)) {
            args.getQfilters().add(QFilter.of("1=0", new Object[0]));
         }
      }

   }

   /**
    * Removes every "group" filter, using the iterator so removal is safe while looping. It then
    * limits rows to the current app's appnum and sorts them by expense item number.
    */
   public void setFilter(SetFilterEvent e) {
      List<QFilter> filters = e.getQFilters();
      if (!CadEmptyUtils.isEmpty(filters)) {
         Iterator it = filters.iterator();

         while(it.hasNext()) {
            QFilter filter = (QFilter)it.next();
            if ("group".equals(filter.getProperty())) {
               it.remove();
            }
         }
      }

      e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
      e.setOrderBy("expenseitem.number asc");
   }

   /**
    * Only delegates to the base search handling.
    */
   public void click(SearchClickEvent searchClickEvent) {
      super.click(searchClickEvent);
   }
}
