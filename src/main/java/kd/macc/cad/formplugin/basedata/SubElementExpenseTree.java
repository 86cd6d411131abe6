package kd.macc.cad.formplugin.basedata;

import kd.bos.list.TreeListView;

/**
 * The tree part of the sub-element/expense item list: its nodes are the sub-elements, which
 * SubelementExpenseListPlugin builds itself.
 */
public class SubElementExpenseTree extends TreeListView {
}
