/*
 * Wraps an SWT Tree whose items each carry a DataTreeNode as their data, and keeps the widget and
 * that node model in step. It builds items recursively from a DataTree, finds the item for a node
 * by searching the tree, and turns the current selection into a folder where new nodes can go. It
 * also copies expanded flags between items and nodes in both directions. Every lookup depends on
 * the data link that updateTreeItem sets.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/*
 * Utility methods for working with a tree.
 * 
 * Other GUI classes can encapsulate a tree object and use it in tandem with this
 * class to accomplish common tree-related tasks.
 */
public class TreeUtils {

	/**
	 * The wrapped widget. Instance methods read it and add to it, while the static helpers work
	 * only on the items passed to them.
	 */
	public Tree tree;
	
	public TreeUtils(Tree tree) {
		this.tree = tree;
	}
	
	
	protected TreeItem getFirstSelectedItem() {
		return getSelectedItem(0);
	}

	// if selected is true, gets first selected item
	// otherwise gets current tree item
	protected TreeItem getItem(boolean selected, TreeItem currentItem) {
		if (selected) return getFirstSelectedItem();
		return currentItem;
	}

	/**
	 * Returns null instead of throwing when idx falls outside the current selection, so
	 * getFirstSelectedItem gives null when nothing is selected.
	 */
	protected TreeItem getSelectedItem(int idx) {
		TreeItem[] selection = tree.getSelection();
		return (idx >= 0 && idx < selection.length) ? selection[idx] : null;
	}

	protected TreeItem getTreeItem(int idx) {
		return (idx >= 0 && idx < tree.getItemCount()) ? tree.getItem(idx) : null;
	}

	// get the first selected tree item or, if no tree item is selected, 
	// get the first item in the current tree
	protected TreeItem getSelectedOrDefaultItem(DataTree dataTree) {
		// Falls back in this order: the first selected item, then the first root item, then a new
		// default folder from dataTree added as a root item. Even an empty tree therefore yields
		// an item.
		TreeItem item = getFirstSelectedItem();

		if (item != null) return item;

		item = getTreeItem(0);

		if (item != null) return item;

		// if the tree is empty, create default folder as root item
		Message.logWarning("No items present in data tree! Creating default folder.");
		TreeItem defaultItem = addRootDataTreeNode(dataTree.createDefaultFolder());

		return defaultItem;
	}

	// gets the location to add a data tree item
	protected TreeItem getCurrentOrDefaultFolder(DataTree dataTree) {
		TreeItem selectedOrDefaultItem = getSelectedOrDefaultItem(dataTree);
		return getLocation(selectedOrDefaultItem);
	}

	/**
	 * A folder item is its own location. For any other node the parent item is used, which is null
	 * when the item sits at root level. An item with no node gives null.
	 */
	protected static TreeItem getLocation(TreeItem item) {
		DataTreeNode node = getNode(item);

		if (node == null) return null;

		if (node.isFolder()) return item;

		else return item.getParentItem();
	}

	protected TreeItem[] getSelectedItems() {
		return tree.getSelection();
	}

	public ArrayList<DataTreeNode> getSelectedNodesList() {
		return getNodesList(tree.getSelection());
	}

	protected static ArrayList<DataTreeNode> getNodesList(TreeItem[] items) {
		ArrayList<DataTreeNode> nodes = new ArrayList<>();

		for (int i = 0; i < items.length; i++) {
			nodes.add(getNode(items[i]));
		}

		return nodes;
	}

	protected static DataTreeNode getNode(TreeItem treeItem) {
		// A disposed item yields null instead of throwing. Otherwise the item's data is cast to
		// DataTreeNode, as set by updateTreeItem.
		return (treeItem == null || treeItem.isDisposed()) ? null : (DataTreeNode) treeItem.getData();
	}

	/**
	 * Searches depth-first from each root item and matches by reference identity, not by equality.
	 * Returns null for a null node or when nothing matches.
	 */
	protected TreeItem getItem(DataTreeNode node) {
		if (node != null) for (TreeItem item : tree.getItems()) {
			TreeItem match = getItem(node, item);
			if (match != null) return match;
		}
		return null;
	}

	protected static TreeItem getItem(DataTreeNode node, TreeItem location) {
		if (node == getNode(location)) return location;
		for (TreeItem item : location.getItems()) {
			TreeItem match = getItem(node, item);
			if (match != null) return match;
		}
		return null;
	}

	/**
	 * The parameter shadows the tree field. Passing a null location makes each top-level node a
	 * root item of the wrapped widget.
	 */
	public void addAllChildrenToTree(DataTree tree) {
		for (DataTreeNode rootFolderNode : tree.getChildren()) {
			addNodeAndAllChildrenToTree(rootFolderNode, null);
		}
	}

	public void addNodeAndAllChildrenToTree(DataTreeNode node, 
	                                        TreeItem location) {
		
		Message.log(Message.Type.VERBOSE, "Adding node to tree: " + node.getTitle());
		
		TreeItem item = addDataTreeNode(node, location);
		for (DataTreeNode child : node.getChildren()) {
			addNodeAndAllChildrenToTree(child, item);
		}
		// Expansion is applied only after the children exist, since an item without children has
		// nothing to expand.
		item.setExpanded(node.isExpanded());
	}

	protected TreeItem addDataTreeNode(DataTreeNode node, 
	                                   TreeItem location) {
		
		if (node == null) 
			return null;

		if (location == null) 
			return addRootDataTreeNode(node);
		
		else 
			return addNonRootDataTreeNode(node, location);
	}

	protected static TreeItem addNonRootDataTreeNode(DataTreeNode node, 
	                                                 TreeItem location) {
		
		return updateTreeItem(new TreeItem(location, 0), node);
	}

	protected TreeItem addRootDataTreeNode(DataTreeNode node) {
		
		return updateTreeItem(new TreeItem(tree, 0), node);
	}

	/**
	 * Storing the node as the item's data is the link that getNode and every search rely on.
	 */
	protected static TreeItem updateTreeItem(TreeItem treeItem, 
	                                         DataTreeNode node) {
		
		treeItem.setData(node);
		treeItem.setText(node.getTitle());
		treeItem.setImage(Icons.get(node.getIcon()));
		
		return treeItem;
	}

	// expands an item on GUI and updates
	// its corresponding node and all its parents
	protected static void expandItem(TreeItem item) {
		expandItem(item, getNode(item));
	}

	/**
	 * Marks the item and its node expanded, then repeats for each parent item. At a root item
	 * getParentItem returns null, and the null check ends the recursion.
	 */
	protected static void expandItem(TreeItem item, 
	                                 DataTreeNode node) {
		
		if (item == null || node == null) return;

		item.setExpanded(true);
		node.setExpanded(true);

		expandItem(item.getParentItem());
	}

	protected void updateExpandedNodes() {
		for (TreeItem rootItem : tree.getItems()) {
			updateExpandedForNodeAndAllChildren(rootItem);
		}
	}

	protected static void updateExpandedForNodeAndAllChildren(TreeItem item) {
		// Copies the widget's expanded state into each node, parents before children. Every item
		// reached must hold a node, because getNode's result is used without a null check.
		getNode(item).setExpanded(item.getExpanded());

		for (TreeItem childItem : item.getItems()) {
			updateExpandedForNodeAndAllChildren(childItem);
		}
	}

	
}
