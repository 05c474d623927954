package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data tree node which remembers their parent.
 */
public class DataTreeNode implements Serializable {
	/**
	 * Nodes keep both links: each child is in its parent's list and points back to it. addChild,
	 * removeChild and addWindowContent keep the two in step.
	 */
	private static final long serialVersionUID = -626003868107765070L;

	/** Parent node in the tree (only null for the root node). */
	private DataTreeNode parent;
	
	/** Sub-nodes of this node in the tree (empty list for leaf nodes). */
	private ArrayList<DataTreeNode> children;
	
	/** Content stored in the node. */
	private WindowContent content;
			
	/** Icon to display next to the title in treeViews. */
	private Icons.ID icon;
	
	/** Whether the node is expanded in the treeview. */
	private boolean expanded;
	
	/** Node originated from this action, null if not loadable. */
	private Action origin;
	
	/** In case a node was loaded from an action, this stores the output number of the action, if a node has multiple outputs. */
	private int originOutputIndex;
	
	/**
	 * Initializes a new DataTreeNode with a set parent, content and icon and sets up
	 * an empty children list.
	 * 
	 * @param parent Parent node in the dataTree data structure
	 * @param content Content stored in the dataTree node
	 * @param icon Icon shown to represent this data tree node
	 */
	public DataTreeNode(DataTreeNode parent, WindowContent content, Icons.ID icon) {
		// Only the upward link is set here; the node is not put into the parent's child list.
		// addWindowContent does both, and a node built directly has to be added with addChild to
		// be reachable from the parent.
		this.parent = parent;
		this.content = content;
		setIcon(icon);
		children = new ArrayList<>();
		expanded = false;
		origin = null;
		originOutputIndex = 0;
	}
	
	/**
	 * Creates a non-loaded dummy node in a data tree structure that doesn't hold any data.
	 * To pre-build the tree structure in the loading stage of an analysis.
	 * 
	 * @param origin The action whose output this dummy represents
	 * @param originOutputIndex The index of that output of the action
	 */
	public DataTreeNode(Action origin, int originOutputIndex) {
		// A dummy has no parent and no child list; only origin and originOutputIndex carry
		// meaning, and getReloadedFromOrigin gives the node that holds the data.
		this.parent = null;
		this.content = null;
		setIcon(Icons.ID.NONE);
		this.children = null;
		this.expanded = false;
		this.origin = origin;
		this.originOutputIndex = originOutputIndex;
	}
	
	/**
	 * Gets an icon representing the content of this dataTree node.
	 * 
	 * @return User icon
	 */
	public Icons.ID getIcon() {
		return icon;
	}
	
	/**
	 * Sets an icon representing the content of this dataTree node.
	 * 
	 * @param icon Icon to show
	 */
	public void setIcon(Icons.ID icon) {
		this.icon = icon;
	}
	
	/**
	 * Creates a new node in the dataTree, places the window content into that node and adds it as a child of
	 * the current dataTree node.
	 * 
	 * @param wc The content to store in the new sub-node
	 * @param iconID Icon to show for this node
	 * @return the new dataTree sub-node
	 */
	public DataTreeNode addWindowContent(WindowContent wc, Icons.ID iconID) {
		// The constructor sets the upward link and the append sets the downward one. The child
		// goes last, so its index equals the former child count.
		DataTreeNode newChild = new DataTreeNode(this, wc, iconID);
		children.add(newChild);
		return newChild;
	}
	
	/**
	 * Adds a folder to the data tree.
	 * 
	 * @param f Folder to add
	 * @return the new dataTree node containing the folder as dataTree node content
	 */
	public DataTreeNode addFolder(Folder f) {
		return addWindowContent(f, Icons.ID.FOLDER);
	}
	
	/**
	 * Adds a data frame to the data tree.
	 * 
	 * @param df DataFrame to add
	 * @return the new dataTree node containing the data frame as dataTree node content
	 */
	public DataTreeNode addDataFrame(DataFrame df) {
		return addWindowContent(df, Icons.ID.TABLE);
	}
	
	/**
	 * Adds a plot to the data tree.
	 * 
	 * @param p Plot to add
	 * @return the new dataTree node containing the plot as dataTree node content
	 */
	public DataTreeNode addPlot(Plot p) {
		return addWindowContent(p, Icons.ID.PLOT);
	}
	
	/**
	 * Adds a note to the data tree.
	 * 
	 * @param n Note to add
	 * @return the new dataTree node containing the note as dataTree node content
	 */
	public DataTreeNode addNote(Note n) {
		return addWindowContent(n, Icons.ID.DOCUMENT);
	}
	
	/**
	 * Adds an editable plot code to the data tree.
	 * 
	 * @param pc Plot code to add
	 * @return the new dataTree node containing the plot code as dataTree node content
	 */
	public DataTreeNode addPlotCode(EditablePlotCode pc) {
		return addWindowContent(pc, Icons.ID.CODE);
	}
	
	/**
	 * Get the window content stored in this data tree node.
	 * @return the window content
	 */
	public WindowContent getContent() {
		return this.content;
	}
	
	/**
	 * Gets the window content title associated with the dataTree node in the data tree.
	 * 
	 * @return window content title
	 */
	public String getTitle() {
		// Dummy nodes have no content and show an empty title.
		if (content == null) return "";
		return this.content.getTitle();
	}
	
	/**
	 * Sets a new name for the dataTree node content in the data tree. This name is displayed in the
	 * treeView.
	 * 
	 * @param title New title
	 */
	public void setTitle(String title) {
		if (this.content != null) {
			this.content.setTitle(title);
		}
	}
	
	/**
	 * Whether the DataTreeNode stores a folder as data tree node content.
	 * 
	 * @return true if the node has a folder as data tree node content
	 */
	public boolean isFolder() {
		return content instanceof Folder;
	}
	
	/**
	 * Whether the DataTreeNode stores a data frame as data tree node content.
	 * @return true if the node has a data frame as data tree node content
	 */
	public boolean isDataFrame() {
		return content instanceof DataFrame;
	}
	
	/**
	 * Whether the DataTreeNode stores a plot as data tree node content.
	 * @return true if the node has a plot as data tree node content
	 */
	public boolean isPlot() {
		return content instanceof Plot;
	}
	
	/**
	 * Whether the DataTreeNode stores an editable text (note or plot code) as data tree node content.
	 * @return true if the node has an editable text (note or plot code) as data tree node content
	 */
	public boolean isEditableText() {
		return content instanceof EditableText;
	}
	
	/**
	 * Whether the DataTreeNode stores a note as data tree node content.
	 * @return true if the node has a note as data tree node content
	 */
	public boolean isNote() {
		return content instanceof Note;
	}
	
	/**
	 * Whether the DataTreeNode stores a plot code as data tree node content.
	 * @return true if the node has a plot code as data tree node content
	 */
	public boolean isPlotCode() {
		return content instanceof EditablePlotCode;
	}
	
	/**
	 * Get folder from the node, if there is one.
	 * @return The folder (cast object)
	 */
	public Folder getFolder() {
		// These casts throw ClassCastException when the content is of another type, so check with
		// the matching is- method first. Null content casts to null.
		return (Folder) content;
	}
	
	/**
	 * Get data frame from the node, if there is one.
	 * @return The data frame (cast object)
	 */
	public DataFrame getDataFrame() {
		return (DataFrame) content;
	}
	
	/**
	 * Get plot from the node, if there is one.
	 * @return The plot (cast object)
	 */
	public Plot getPlot() {
		return (Plot) content;
	}
	
	/**
	 * Get editable text from the node, if there is one.
	 * @return The editable text (cast object)
	 */
	public EditableText getEditableText() {
		return (EditableText) content;
	}
	
	/**
	 * Get note from the node, if there is one.
	 * @return The note (cast object)
	 */
	public Note getNote() {
		return (Note) content;
	}
	
	/**
	 * Get plot code from the node, if there is one.
	 * @return The plot code (cast object)
	 */
	public EditablePlotCode getPlotCode() {
		return (EditablePlotCode) content;
	}
	
	/**
	 * Get parent node of this dataTree node in the current data tree.
	 * 
	 * @return null if in root, the parent otherwise
	 */
	public DataTreeNode getParentNode() {
		return parent;
	}
	
	/**
	 * Get the user location the current node is in, i.e., if it is a folder node return this
	 * node, otherwise return the parent.
	 * 
	 * @param node The node to get the location of (if it's null we return null)
	 * @return the user-location node
	 */
	public static DataTreeNode getLocation(DataTreeNode node) {
		if (node == null) return null;
		if (node.isFolder()) return node;
		// A non-folder node at root level has no parent, so this gives null for it as well as for
		// a null node.
		return node.getParentNode();
	}
	
	/**
	 * Gets a list of child nodes in the data tree.
	 * 
	 * @return List of children
	 */
	public ArrayList<DataTreeNode> getChildren() {
		// This is the live list, not a copy. Adding or removing through it skips the parent
		// bookkeeping done by addChild and removeChild.
		return this.children;
	}
	
	/**
	 * @param idx Index of the child node
	 * @return Child node at index
	 * 		
	 * @see #getChildren
	 */
	public DataTreeNode getChildNode(int idx) {
		return this.children.get(idx);
	}
	
	/**
	 * Returns the number of children of this dataTree node in the data tree.
	 * 
	 * @return the number of children
	 */
	public int getNumChildren() {
		return children.size();
	}
	
	/**
	 * Returns the action (if any) that generates the output that this node shows in the current data tree.
	 * @return the action
	 */
	public Action getOrigin() {
		return origin;
	}
	
	/**
	 * The output index of the action that generated this node.
	 * @return The index
	 */
	public int getOriginOutputIndex() {
		return originOutputIndex;
	}
	
	/**
	 * Sets the action (if any) that generates the output that this node shows in the current data tree.
	 * @param origin The action
	 * @param originOutputIndex The index of the output of the action that generates the node data
	 */
	public void setOrigin(Action origin, int originOutputIndex) {
		this.origin = origin;
		this.originOutputIndex = originOutputIndex;
	}
	
	/**
	 * Reload a node that was generated by an action.
	 * 
	 * @return The reloaded node data
	 */
	public DataTreeNode getReloadedFromOrigin() {
		if (origin == null) return null;
		// A node is taken from the action; this node itself is left unchanged.
		return origin.getOutput(originOutputIndex);
	}
	
	/**
	 * Reload a node that was loaded/generated by an action and add it to the input list the action uses.
	 * 
	 * @param reloadedInput The array that modules as the actions input data
	 * @return true if the node was loaded/generated by an action
	 */
	public boolean addReloadedFromOrigin(ArrayList<DataTreeNode> reloadedInput) {
		DataTreeNode reloaded = getReloadedFromOrigin();
		if (reloaded == null) return false;
		reloadedInput.add(reloaded);
		return true;
	}
	
	/**
	 * Recursively adds all sub-nodes of the current node to a list.
	 * 
	 * @param nodes Data tree hierarchy
	 * @return list of nodes in the tree, include all descendants
	 */
	public ArrayList<DataTreeNode> addAllNodes(ArrayList<DataTreeNode> nodes) {
		// Depth-first pre-order, with this node excluded. Children A (which has A1) and B append
		// [A, A1, B] after whatever the list already held, and the same list is returned.
		for (int i = 0; i < getNumChildren(); i++) {
			DataTreeNode node = children.get(i);
			nodes.add(node);
			node.addAllNodes(nodes);
		}
		return nodes;
	}
	
	/**
	 * Gets the title and contents of this node without
	 * any header or footer information.
	 * 
	 * @return HTML of title and content
	 */
	public String createHTMLBody() {
		return createHTMLBody(false);
	}
	
	/**
	 * Gets the title and contents of this node in a human-readable format suitable for
	 * usage as body element of a HTML page.
	 * 
     * If a node is a folder the output HTML can either only show the folder (default behavior,
	 * when includeChildren is false) or show the folder and all its content (when includeChildren is true).
	 * 
	 * @param includeChildren If true folders will show all its content too
	 * @return HTML body of node content and children
	 */
	public String createHTMLBody(boolean includeChildren) {
		StringBuilder html = new StringBuilder();
		// Content comes before children, so a folder's HTML precedes that of what it holds. A node
		// without content adds nothing of its own.
		if (content != null) html.append(content.createHTMLBody());
		if (includeChildren) {
			for (int i = 0; i < getNumChildren(); i++) {
				html.append(getChildNode(i).createHTMLBody(includeChildren));
			}
		}
		return html.toString();
	}
	
	/**
	 * Gives a dataTree node based on a given id in the data tree structure associated
	 * with the content of the tree node.
	 * 
	 * @param id Content ID
	 * @return the dataTree node if one exists with the given id, null otherwise
	 */
	public DataTreeNode findNodeByID(int id) {
		// This node is checked before its children, so with duplicate ids the first node in
		// pre-order wins.
		if (content != null && content.id == id) {
			return this;
		}
		else for (int i = 0; i < getNumChildren(); i++) {
			DataTreeNode node = getChildNode(i).findNodeByID(id);
			if (node != null) return node;
		}
			
		return null;
	}
	
	/**
	 * Move a data tree node, i.e., remove it from the parent and add it to the new location. 
	 * 
	 * @param location New location (folder node)
	 * @return the moved node
	 */
	public DataTreeNode moveTo(DataTreeNode location) {
		// The removal must come first: removeChild clears the parent field, so running it after
		// addChild would leave the moved node with a null parent. The node needs a parent, so the
		// root cannot be moved. The target must not be this node or one of its descendants (see
		// isChildOf), or the tree would form a cycle.
		parent.removeChild(this);
		location.addChild(this);
		return this;
	}
	
	/**
	 * Check if a node is the child of another node in the current instance data tree.
	 * 
	 * @param node The potential parent
	 * @return the true if the current node is a descendant of the parent
	 */
	public boolean isChildOf(DataTreeNode node) {
		// The walk starts at the parent, so a node is never a child of itself. DataTreeNode does
		// not override equals, so the test is by identity.
		DataTreeNode parentNode = getParentNode();
		while (parentNode != null) {
			if (parentNode.equals(node)) return true;
			parentNode = parentNode.getParentNode();
		}
		return false;
	}
	
	/**
	 * Add a child wrapping a window content to the data tree.
	 * Set the parent of the child to the current node.
	 * 
	 * @param child The child to add to the data tree
	 */
	protected void addChild(DataTreeNode child) {
		// The child is not taken out of a former parent's list here; moveTo does that first.
		children.add(child);
		child.parent = this;
	}
	
	/**
	 * Removes a child from this data tree node.
	 * @param child Child to remove
	 * 
	 * @return Whether or not the data tree changed as a result of the call
	 */
	private boolean removeChild(DataTreeNode child) {
		// The parent link is cleared even when child was not in this list.
		child.parent = null;
		return children.remove(child);
	}
	
	/**
	 * Remove the current data node (folder, data frame etc.) from the data tree.
	 * 
	 * @return whether an item was removed from the data tree
	 */
	public boolean remove() {
		// The root has no parent and cannot be removed. A removed node keeps its own subtree.
		if (parent == null) return false;
		return parent.removeChild(this);
	}
	
	/**
	 * Get the expanded status of this data tree node.
	 * When a node is expanded, its children are visible in the main tree view.
	 * @return expanded status of the gui visibility
	 */
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * Set the expanded status of this data tree node.
	 * When a node is expanded, its children are visible in the main tree view.
	 * @param e the expanded status of the gui visibility
	 */
	public void setExpanded(boolean e) {
		this.expanded = e;
	}
	
	/**
	 * Gets the string representation of this data tree node.
	 * 
	 * The string is the title of the data tree element.
	 * 
	 * @return this node as string
	 */
	@Override
	public String toString() {
		return getTitle();
	}
	
	
	/**
	 * Counts how many children this data tree node has (recursively, so counts grand-children etc. too).
	 * @return number of children
	 */
	public int countNodes() {
		// Counts descendants only, not this node: children A (with A1) and B give 3.
		int count = getNumChildren();
		for (DataTreeNode child : children)
			count += child.countNodes();
		return count;
	}
	
	/**
	 * Changes the id to given (incremented) starting value for this node and all its children.
	 * 
	 * @param newID The current id of the data tree node where to start re-assigning numeric ids
	 * @return new starting value for id of node when changed later
	 */
	protected int repackIDs(int newID) {
		Message.log(Message.Type.VERBOSE, "New ID " + newID + " for " + getTitle());
		// Content is handled first, then children in list order. The running id is threaded
		// through so numbering follows pre-order, and the value handed back by the last call is
		// returned.
		if (content != null) newID = content.repackIDs(newID);
		for (DataTreeNode child : children) {
			newID = child.repackIDs(newID);
		}
		
		return newID;
	}
	
	/**
	 * Updates data frame IDs in all plots of this node and its descendants.
	 */
	protected void updateDataFrameIDs() {
		// Covers this node and its whole subtree; only plot contents are changed.
		if (isPlot()) {
			getPlot().updateDataFrameIDs();
		}
		for (DataTreeNode child : children)
			child.updateDataFrameIDs();
	}
}
