/*
 * A field-tree picker dialog. A JSON tree passed in the custom parameters is rebuilt into a
 * TreeView, and the user picks one node or, in multi mode, checks several. On OK, the id and text
 * of each picked node go back to the parent as a JSON array. SelectParams is parsed once per
 * plugin instance and supplies both the multi flag and the tree JSON, which is re-parsed on every
 * bind, search and OK. Each Enter in the search box steps through the matching nodes, with the
 * match list, last text and position kept in the page cache.
 */
package kd.macc.cad.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.strategy.SelectParams;

import org.apache.commons.lang3.StringUtils;

public class ColsTreeSelect extends AbstractFormPlugin
implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
/**
 * Page-cache key under which single-select clicks store the clicked node id.
 */
private static final String CACHE_selected_node_ids = "selectedNodeIds";
private static final String BT_cancel = "cancel";
private static final String BT_ok = "ok";
private static final String C_tree = "tree";
private static final String C_search = "search";
/**
 * Key of the filter panel, which is shown and enabled only in single-select mode.
 */
private static final String AP_filter = "filterap";

//参数对象
private SelectParams params;

private static final Log logger = LogFactory.getLog(CollConfigEngine.class);

/**
 * Built on the first call from the form's custom parameters and reused after that.
 */
private SelectParams getParams() {
	if(this.params == null) {
		this.params = new SelectParams();
		this.params.fillByFormShowParameter(this.getView().getFormShowParameter().getCustomParams());
	}
	return this.params;
}

@Override
public void afterBindData(EventObject e) {
	super.afterBindData(e);
	this.bindTree();
}

private void bindTree() {
	TreeNode rootNode = this.parseTree();
	TreeView tree = this.getView().getControl(ColsTreeSelect.C_tree);
	tree.addNode(rootNode);

	boolean isMulti = this.getParams().isMulti();
	tree.setMulti(isMulti);

	this.getView().setEnable(!isMulti, new String[] { ColsTreeSelect.AP_filter });
	this.getView().setVisible(!isMulti, new String[] { ColsTreeSelect.AP_filter });
}

private static String getMsgColsTreeSelectNotObj() {
	return ResManager.loadKDString("\u8bf7\u6307\u5b9a\u5b9e\u4f53\u5bf9\u8c61\u3002", "ColsTreeSelect_0",
			"scmc-sbs-form", new Object[0]);
}

private static String getMsgColsTreeSelectFieldFail() {
	return ResManager.loadKDString("\u5b57\u6bb5\u6811\u89e3\u6790\u5931\u8d25\u3002", "ColsTreeSelect_1",
			"scmc-sbs-form", new Object[0]);
}

private TreeNode parseTree() {
	String treeStr = this.getParams().getJsonTree();
	// A blank or unparsable tree becomes a single placeholder node with id "0" and a localized
	// message as text, so the view always has a root. getReturnInfo skips id "0", so this node is
	// never returned.
	if(StringUtils.isBlank(treeStr)) {
		return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
	}
	TreeNode rootNode = null;
	try {
		rootNode = (TreeNode) SerializationUtils.fromJsonString(treeStr, TreeNode.class);
	}catch(Exception ex) {
		// The failure is logged with the offending JSON, and the placeholder is returned instead
		// of rethrowing.
		rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());
		ColsTreeSelect.logger.error(String.format("字段树解析失败:jsonTree[%s]", treeStr), ex);
	}
	return rootNode;
}

public void click(EventObject evt) {
	super.click(evt);
	String key = ((Control) evt.getSource()).getKey();
	// Only the cancel and ok buttons are handled; other keys do nothing.
	switch(key) {
	case ColsTreeSelect.BT_cancel:
		this.clickCancel(evt);
		break;
	case ColsTreeSelect.BT_ok:
		this.clickOK(evt);
		break;
	}
}

private void clickCancel(EventObject evt) {
	this.getView().close();
}

private void clickOK(EventObject evt) {
	List<String> ids = this.getSelectedNodeId();
	JSONArray returnInfo = this.getReturnInfo(ids);
	// The result is handed to the parent as JSON text before the dialog closes.
	this.getView().returnDataToParent(returnInfo.toJSONString());
	this.getView().close();
}

public void treeNodeClick(TreeNodeEvent e) {
	// Clicks are recorded only in single-select mode, and a blank node id is stored as an empty
	// string.
	if(!this.getParams().isMulti()) {
		String currNodeId = (String) e.getNodeId();
		if(StringUtils.isBlank(currNodeId)) {
			currNodeId = "";
		}
		this.getPageCache().put(ColsTreeSelect.CACHE_selected_node_ids, currNodeId);
	}
}

@Override
public void treeNodeCheck(TreeNodeCheckEvent e) {
}

private List<String> getSelectedNodeId() {
	TreeView tree = (TreeView) this.getControl(ColsTreeSelect.C_tree);
	TreeView.TreeState treeState = tree.getTreeState();
	// Multi mode returns the checked node ids; single mode returns a one-element list with the
	// focused node id.
	if(this.getParams().isMulti()) {
		return treeState.getCheckedNodeIds();
	}
	List<String> ids = new ArrayList<>();
	String nodeId = treeState.getFocusNodeId();
	ids.add(nodeId);
	return ids;
}

private JSONArray getReturnInfo(List<String> ids) {
	JSONArray infos = new JSONArray();
	if(ids == null) {
		return infos;
	}
	TreeNode tree = this.parseTree();
	TreeNode node = null;
	for(String id: ids) {
		// The placeholder id "0" is skipped, and ids not found in the freshly parsed tree are
		// dropped, so the array can be shorter than the id list.
		if("0".equals(id)) {
			continue;
		}
		node = (TreeNode) tree.getTreeNode(id, 6);
		if(node != null) {
			JSONObject info = new JSONObject(2);
			info.put("id", node.getId());
			info.put("text", node.getText());
			infos.add(info);
		}

	}
	return infos;
}

@Override
public void registerListener(EventObject e) {
	super.registerListener(e);
	this.addClickListeners(new String[] { ColsTreeSelect.BT_cancel, ColsTreeSelect.BT_ok });

	Search search = (Search) this.getControl(ColsTreeSelect.C_search);
	search.addEnterListener(this);

	TreeView tree = (TreeView) this.getControl(ColsTreeSelect.C_tree);
	tree.addTreeNodeClickListener(this);
	tree.addTreeNodeCheckListener(this);
}

private static String getMsgColsTreeSelectCompleteNoSel() {
	return ResManager.loadKDString("\u672a\u627e\u5230\u641c\u7d22\u9879\u3002", "ColsTreeSelect_2",
			"scmc-sbs-form", new Object[0]);
}

private static String getMsgColsTreeSelectComplete() {
	return ResManager.loadKDString("\u5df2\u5b8c\u6210\u641c\u7d22", "ColsTreeSelect_3",
			"scmc-sbs-form", new Object[0]);
}

@Override
public void search(SearchEnterEvent e) {
	List<TreeNode> treeNodes = null;
	String searchText = e.getText();
	TreeNode rootNode = this.parseTree();
	IPageCache pageCache = this.getPageCache();

	String pageId = this.getView().getPageId();
	// Four entries hold search state between Enter presses: the last text, the full match list,
	// the list being stepped through, and the next index.
	String searchNodesCacheKey = pageId + "_searchNodes";
	String matchNodesCacheKey = pageId + "_matchNodes";
	String oldSearchTextCacheKey = pageId + "_oldSearchText";
	String searchIndexCacheKey = pageId + "_searchIndex";

	String oldSearchText = (String) pageCache.get(oldSearchTextCacheKey);
	// The new text is stored before the comparison below, so the next press compares against this
	// text.
	pageCache.put(oldSearchTextCacheKey, searchText);
	String matchNodesCache = (String) pageCache.get(matchNodesCacheKey);
	// A fresh search runs when the text changed or no match list is cached yet, and it resets the
	// position to 0. Otherwise the cached list is reused, preferring searchNodes and falling back
	// to matchNodes.
	if((oldSearchText != null && !oldSearchText.equals(searchText))
			|| StringUtils.isBlank(matchNodesCache)) {
		treeNodes = ((TreeNode) rootNode).getTreeNodeListByText(new LinkedList<>(), searchText, 16);

		pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));

		pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		pageCache.put(searchIndexCacheKey, String.valueOf(0));
	} else {
		String searchNodesCache = (String) pageCache.get(searchNodesCacheKey);
		if(StringUtils.isBlank(searchNodesCache)) {
			treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
		} else {
			treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
		}
	}

	// With no matches, the search runs again, all three entries are reset, and a not-found tip is
	// shown.
	if(treeNodes.isEmpty()) {
		treeNodes =
				((TreeNode) rootNode).getTreeNodeListByText(new LinkedList<>(), searchText, 16);

		pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		pageCache.put(searchIndexCacheKey, String.valueOf(0));
		this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
	} else {
		TreeView treeView = (TreeView) this.getView().getControl(ColsTreeSelect.C_tree);
		int indexCache;
		// Each press selects, expands and focuses the match at the cached index, then advances the
		// index. With three matches, presses go to 0, 1 and 2; the fourth shows the
		// search-complete tip and resets to 0, so the fifth starts over.
		if(StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
			indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
			if(indexCache < treeNodes.size()) {
				treeView.treeNodeClick(((TreeNode) treeNodes.get(indexCache)).getParentid(),
						((TreeNode) treeNodes.get(indexCache)).getId());

				treeView.showNode(((TreeNode) treeNodes.get(indexCache)).getParentid());
				treeView.focusNode(treeNodes.get(indexCache));

				indexCache++;
				pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
			} else {
				this.getView().showTipNotification(getMsgColsTreeSelectComplete());
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
		} else {
			// With no cached index, the first match is selected and the index is set to 0, so the
			// next press visits that match again.
			treeView.treeNodeClick(((TreeNode) treeNodes.get(0)).getParentid(),
					((TreeNode) treeNodes.get(0)).getId());

			treeView.showNode(((TreeNode) treeNodes.get(0)).getParentid());
			treeView.focusNode(treeNodes.get(0));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		}

		// The stepped-through list is written back each time, so later presses read it from
		// searchNodes.
		pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	}
}
}
