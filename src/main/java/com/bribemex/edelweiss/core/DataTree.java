package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Icons;

import java.util.ArrayList;

/**
 * Root element of the tree, containing the whole project.
 */
public class DataTree extends DataTreeNode {
	private static final long serialVersionUID = 4176829198565849420L;

	public DataTree() {
		super(null, null, Icons.ID.NONE);
	}
	
	/**
	 * Default layout when creating new project
	 * @return
	 */
	public DataTreeNode createDefaultFolder() {
		return addFolder(new Folder("Project"));
	}
	
	public ArrayList<DataTreeNode> getAllNodes() {
		ArrayList<DataTreeNode> nodes = new ArrayList<>();
		return addAllNodes(nodes);
	}
	
	/**
	 * Repack windowContent IDs starting from 0, and tidy up IDs.
	 */
	public void repackIDs() {
		// The value returned is the next free ID, so content created afterwards is numbered after
		// the repacked range.
		WindowContent.nextUnusedID = repackIDs(0);
		updateDataFrameIDs();
	}
}
