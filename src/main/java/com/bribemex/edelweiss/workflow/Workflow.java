package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

// A Workflow holds an ordered list of actions that work on
// the nodes of a project, along with a position up to which
// the actions have been performed.

public class Workflow implements Serializable {

	private static final long serialVersionUID = 2622387014297257773L;

	// The action list is ordered but can have new actions added
	// at the current place. When a Workflow is modified,
	// the project needs to be updated. This can be a long process.
	private ArrayList<Action> actionList;

	// This is the current position in the workflow for adding
	// a new action or changing something. It can be adjusted to
	// go back to the beginning.
	private int currentPosition;

	// This is used for input/output to actions.
	private transient Project project;

	// Remaining fields are for description purposes.

	private String title;
	private String description;
	private String usage;

	// The icon for the workflow in the workflows tree view.
	// The image itself isn't serialized, so it is also
	// stored in bytes and restored from these.
	private transient Image icon;
	private byte[] iconBytes;

	// Initializes for a particular project.
	public Workflow() { this((Project)null); }
	public Workflow(Project project) {
		actionList = new ArrayList<Action>();
		// Position 0 is valid on an empty list, because the position may equal the list size.
		setCurrentPosition(0);
		setProject(project);
		setTitle("Workflow");
		setDescription("");
		setUsage("");
		setIcon(Icons.ID.WORKFLOW);
	}

	// Copy Constructor
	public Workflow(Workflow workflow)  {
		// copyFrom assigns every field, including a new action list, so nothing needs to be set up
		// before it.
		copyFrom(workflow);
	}

	// Deep copies from another workflow - creates new
	// copies of all actions.
	public void copyFrom(Workflow other) {

		// Copy top stuff.
		copyInfoFrom(other);

		// Copy action list. The same objects are
		// added so we have to make new ones.
		actionList = new ArrayList<Action>();
		// Each copy joins this workflow. The original's output nodes are then pointed at the copy,
		// with index i, so afterwards they name the copy as their origin, not the original action.
		for (Action action : other.actionList) {

			// Create a copy of the action.
			Action copy = action.copy();

			// Have the copy be part of this workflow.
			copy.setWorkflow(this);

			// Add the copy to our list.
			actionList.add(copy);

			// Set the copy as the origin of the original
			// action's output.
			if (action.output!=null)
				for (int i=0; i<action.output.size(); i++)
					action.output.get(i).setOrigin(copy, i);
		}
	}

	// Shallow copies. The actions themselves are shared
	// with the other workflow.
	public void copyFromShallow(Workflow other) {

		// Copy top stuff.
		copyInfoFrom(other);

		// Copy action list. The list is distinct from the
		// other workflow's, but the actions are the same objects.
		actionList = new ArrayList<Action>();
		for (Action action : other.actionList) {
			// A shared action now refers to this workflow, not to the one it came from.
			action.setWorkflow(this);
			actionList.add(action);
		}
	}

	// Everything here is copied except the action list.
	private void copyInfoFrom(Workflow other) {
		// The position is copied unchanged. It stays valid because both copy methods rebuild a
		// list of the same length.
		currentPosition = other.currentPosition;
		// The project is shared by reference, not copied.
		project			= other.project;
		title 			= other.title;
		description		= other.description;
		usage 			= other.usage;
		// This goes through setIcon so iconBytes is re-encoded. A null icon leaves the previous
		// bytes in place.
		setIcon(other.getIcon());
	}

	// Getters/Setters

	public Project getProject() { return project; }
	public void setProject(Project project) { this.project = project; }
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getUsage() { return usage; }
	public void setUsage(String usage) { this.usage = usage; }
	
	// Icon getters/setters.
	public Image getIcon() { return icon; }
	public void setIcon(Icons.ID iconID) { setIcon(Icons.get(iconID)); }
	public void setIcon(Image img) { icon = img; updateIconBytes(); }
	
	// Creates the icon bytes from the icon.
	private void updateIconBytes() {
		// Without an image, iconBytes keeps whatever it held before, possibly null.
		if (icon == null) return;
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] { icon.getImageData() };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		imageLoader.save(stream, SWT.IMAGE_PNG);
		iconBytes = stream.toByteArray();
	}
	
	// Recreates the icon image from the icon bytes.
	private void restoreIconFromBytes() {
		try {
		    ImageLoader imageLoader = new ImageLoader();
		    // Null iconBytes makes this throw NullPointerException, which the catch turns into the
		    // default icon.
		    ByteArrayInputStream stream = new ByteArrayInputStream(iconBytes);
		    ImageData[] data = imageLoader.load(stream);
		    icon = new Image(Action.display, data[0]);
		}
		catch (Exception e) {
			// Fall back to the default icon.
			Message.logError(e, "Couldn't restore icon from bytes.");
			setIcon(Icons.ID.WORKFLOW);
		}	
	}
	
	// Handles all of the actions in this workflow.

	public ArrayList<Action> getActionList() { return actionList; }

	// Returns the action at a particular position, if we can.
	public Action getAction(int idx) { 
		// Out-of-range indexes give null, including -1, which getLatestAction asks for at position
		// 0.
		if (idx<0 || idx > actionList.size()-1)
			return null;
		else
			return actionList.get(idx);
	}

	// Returns number of actions in the workflow.
	public int getNumActions() { return actionList.size(); }

	// We perform an action and add it to the list.
	public void performNewAction(Action action) throws EdelweissException {
		// The action is performed first. If it throws, no event is recorded and it is not added to
		// the list.
		action.reloadAndPerform();
		action.addCreateEvent();
		addAction(action);
	}
	
	// Adds an action at the current position and increments
	// the current position. Does NOT perform the action or
	// anything. Does NOT record an event.
	public void addAction(Action action) {
		// The new action counts as already performed, e.g. at position 2 of 5 it goes to index 2
		// and the position becomes 3.
		actionList.add(currentPosition++, action);
	}

	// Adds an action at the given position and increments
	// the current position as necessary. Does NOT perform the
	// action or anything. Does NOT record an event.
	public void addAction(Action action, int position) {
		// ArrayList throws IndexOutOfBoundsException if position is below 0 or above the size.
		actionList.add(position, action);
		// Inserting at or before the position shifts the performed part, so the position moves to
		// keep the same next action. Inserting exactly at the position counts as performed.
		if (position <= currentPosition)
			++currentPosition;
	}
	
	// Adds copies of the given actions at the given position
	// and fixes up their input to point to copies.
	public void addActions(ArrayList<Action> actions, int position) {
		
		// Hash map key is the original, value is the copy.
		HashMap<Action, Action> copies = new HashMap<Action, Action>();
		
		// The copies go in consecutively from position, keeping the order of the given list.
		for (Action action : actions) {
			
			// Copy the action.
			Action copy = action.copy();
			
			// Add the copy to the action list.
			addAction(copy, position++);
			copy.setWorkflow(this);
			
			// Redirect the copy to other copies if necessary.
			copy.redirectInput(action, copies);
		}
	}
	
	// How to find the index of an action.
	public int getPositionOfAction(Action action) {
		// indexOf uses equals and returns the first match, or -1.
		return actionList.indexOf(action);
	}

	// Removes the given action from the list permanently.
	// If we're removing it after the current position,
	// we don't move the current position. If we're
	// removing it before the current position, we move
	// the current position by subtracting one, as long
	// as we found it.
	public boolean removeAction(Action action) {
		int idx = getPositionOfAction(action);
		if (idx == -1) 
			return false; // Couldn't find it.
		// Removing the action at the position itself, which is the next action, leaves the
		// position unchanged.
		if (idx < currentPosition)
			--currentPosition;
		return actionList.remove(action);
	}

	// Removes all actions after the given one permanently.
	// Does nothing if the action isn't found. Returns whether
	// the current position had to be moved back.
	public boolean removeAllActionsAfter(Action action) {
		int position = getPositionOfAction(action);
		if (position < 0)
			return false;
		// Removing from the end backwards keeps the remaining indexes valid while the loop runs.
		for (int i=actionList.size()-1; i>position; --i)
			actionList.remove(i);
		// position+1 is now the list size, e.g. for an action at index 2 with the position at 5,
		// the list shrinks to 3 and the position becomes 3.
		++position;
		if (position < currentPosition) {
			currentPosition = position;
			return true;
		}
		return false;
	}

	// Return the index of the current position.
	public int getCurrentPosition() { return currentPosition; }

	// Returns the action at the current position, or null.
	public Action getNextAction() { return getAction(currentPosition); }

	// Returns the action before the current position, or null.
	public Action getLatestAction() { return getAction(currentPosition-1); }

	// Sets the current position, which can move around.
	// Returns whether we were able to do it.
	public boolean setCurrentPosition(int idx) {
		// idx equal to the size is allowed and means every action is performed.
		if (idx < 0 || idx > actionList.size())
			return false;
		currentPosition = idx;
		return true;
	}

	// Sets position to after the last action.
	public void setPositionToEnd() { currentPosition = actionList.size(); }

	// Sets an action to be the last one to be done and
	// returns whether we were able to do it.
	public boolean setAsLastAction(Action action) { 
		int pos = getPositionOfAction(action);
		if (pos < 0)
			return false;
		// pos+1 puts the position just after the action, so that action itself counts as done.
		return setCurrentPosition(pos+1);
	}
	
	// Updates everything up to the given action
	// or position. Returns whether it was able to 
	// update to the spot.
	// This makes global changes.
	public boolean updateToAction(Action action) throws EdelweissException { 
		if (setAsLastAction(action)) {
		    update();
		    return true;
		}
		return false;
	}
	public boolean updateToPosition(int position) throws EdelweissException { 
		if (setCurrentPosition(position)) {
			update();
			return true;
		}
		return false;
	}

	// Resets the project and updates what is up to the current position.
	// This makes global changes.
	public void update() throws EdelweissException {
		Message.log(Message.Type.VERBOSE, "Updating workflow...");
		// The project is transient, so after deserialization it must be set, e.g. by
		// initAfterRead, before this runs.
		project.reset();
		performFromStart();
		Message.log(Message.Type.VERBOSE, "Done! Workflow updated.");
	}

	// Runs all of the actions from the start up to the current
	// position. Throws an exception if there is a problem.
	public void performFromStart() throws EdelweissException {
		// The position moves only after each action succeeds. If one throws, the position is left
		// at that action's index.
		int endPosition = currentPosition;
		currentPosition = 0;
		while (currentPosition < endPosition) {
			Message.log(Message.Type.VERBOSE, "Performing action "+currentPosition);
			actionList.get(currentPosition).reloadAndPerform();
			++currentPosition;
		}
	}

	// Goes to the next action and performs it. Returns if there was
	// something left to perform. Throws if there is a problem.
	public boolean performNextAction() throws EdelweissException {
		Action nextAction = getNextAction();
		if (nextAction==null) 
			return false;
		nextAction.reloadAndPerform();
		// The position is not advanced when the action throws.
		++currentPosition;
		return true;
	}

	// Performs all remaining actions up to the end of the workflow.
	// Returns false if we were already at the end. Throws if there
	// is a problem.
	public boolean goToEnd() throws EdelweissException {
		if (isAtEnd())
			return false;

		// The loop ends when getNextAction returns null at the end of the list.
		while (performNextAction())
			;
		return true;
	}

	// Returns if we're at the end of the workflow.
	public boolean isAtEnd() {
		if (currentPosition >= actionList.size())
			return true;
		return false;
	}

	// Helper method to remove all output from the project.
	public void removeAllOutputFromProject() {
		for (Action action : actionList)
			if (action.output!=null)
				for (DataTreeNode node : action.output)
					Project.removeNode(node);
	}

	// Clears data loader filenames, if there were any.
	public void clearDataLoaderFilenames() {
		for (Action action : actionList)
			if (action instanceof DataLoader)
				((DataLoader)action).clearFilenames();
	}

	// Clears data loader buffers, if there were any.
	public void clearDataLoaderBuffers() {
		for (Action action : actionList) 
			if (action instanceof DataLoader)
					((DataLoader)action).clearDataFrameBuffer();
	}

	// Restarts things after the workflow has been deserialized.
	public void initAfterRead(Project project) {
		// The project is set before the actions' initAfterRead, which receives it.
		setProject(project);

		// Instantiate the workflow icon from the icon bytes.
		restoreIconFromBytes();

		// Associate all actions in the workflow
		// with this one.
		setWorkflowForAllActions();

		// Let each action initialize itself for the project.
		for (Action action : actionList)
			action.initAfterRead(project);
	}

	// Associates all actions in the workflow to this one. Useful
	// after deserialization.
	public void setWorkflowForAllActions() {
		for (Action action : actionList)
			action.setWorkflow(this);
	}

	// Adds an action running another workflow to this one and
	// performs it on the given selection. Returns whether it
	// worked. Might throw if something went wrong.
	public boolean importWorkflow(Workflow workflow, 
			ArrayList<DataTreeNode> nodeSelection,
			DataTreeNode current, int[] columnSelection) throws EdelweissException {
		WorkflowAction wAction = new WorkflowAction(this, workflow);
		addAction(wAction);
		// The action is added before it runs, so it stays in the list whether the run succeeds,
		// fails or throws.
		return wAction.reloadAndPerformAutomation(nodeSelection, current, columnSelection);
	}
	
	// WRITE/READ METHODS.
	// The file is a zip with an "info" entry holding title,
	// description and usage, a "workflow" entry holding the
	// serialized workflow, and an "icon" entry holding the icon.

	public void writeToFile(String filename) throws FileNotFoundException, IOException {
		Message.log(Message.Type.VERBOSE, "Exporting workflow to \""+filename+"\"...");

		// Try-with-resources closes the streams when done.
		try (
				FileOutputStream fos = new FileOutputStream(filename);         // Opens a file for "output." 
				ZipOutputStream zos = new ZipOutputStream(fos, Charset.forName("UTF-8"));         // The zip stream writes to the file.
		) {
			// Add a zip entry to the zip output stream.
			zos.putNextEntry(new ZipEntry("info"));
			// readFromFile reads these back as title, one skipped line, description, one skipped
			// line, usage. The order and separators here must match that.
			Utils.writeLine(zos, title);
			Utils.writeLineBreak(zos);
			Utils.writeLine(zos, description);
			Utils.writeLineBreak(zos);
			Utils.writeLine(zos, usage);

			// Add an entry for the workflow.
			zos.putNextEntry(new ZipEntry("workflow"));
			ObjectOutputStream oos = new ObjectOutputStream(zos);
			// The transient project and icon are not written, but iconBytes is.
			oos.writeObject(this);

			// Add an entry for the icon.
			zos.putNextEntry(new ZipEntry("icon"));
			// The icon entry must come after the workflow entry, because readFromFile reads the
			// entries in the order info, workflow, icon.
			ImageLoader saver = new ImageLoader();
			saver.data = new ImageData[] {icon.getImageData()};
			saver.save(zos, SWT.IMAGE_PNG);
			
			// Close up shop.
			zos.closeEntry();
		}
	}

	// Reads the workflow from the zip format into the given
	// workflow, replacing its actions. However, if onlyInfo is
	// true, it reads only the info and the icon.
	// Throws if there's a problem.
	public static void readFromFile(Workflow workflow, String filename,
			boolean onlyInfo) throws IOException, WorkflowException {
		try (
				FileInputStream fis = new FileInputStream(filename);         // Opens a file for "input."
				ZipInputStream zis = new ZipInputStream(fis, Charset.forName("UTF-8"));  // Reads from file, assumes UTF-8.
		) {
			// Get the first entry name. It must be "info."
			ZipEntry entry = zis.getNextEntry();  // Go to the next entry.
			if (!entry.getName().equals("info"))
				throw new WorkflowException("Invalid first workflow zip entry name: "
						+entry.getName());

			// Either read only the info, or the serialized workflow.
			if (onlyInfo) {
				workflow.setTitle(Utils.readLine(zis));
				// This skips the separator line written between the fields.
				Utils.readLine(zis);
				workflow.setDescription(Utils.readLine(zis));
				Utils.readLine(zis);
				workflow.setUsage(Utils.readLine(zis));
				// This skips the workflow entry without reading it, so the next getNextEntry lands
				// on the icon.
				zis.getNextEntry();
			}
			else {
				// Use the next entry, the workflow.
				zis.getNextEntry();
				ObjectInputStream ois = new ObjectInputStream(zis);
				// Only classes matching these patterns may be deserialized. "!*" rejects
				// everything else with InvalidClassException, so serializable types from any other
				// package need a pattern here.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
						"com.bribemex.edelweiss.**;tech.tablesaw.plotly.**;org.eclipse.swt.graphics.RGB;java.**;!*"));
				// The read object's transient project is null, and copyInfoFrom copies that over
				// the target's project. The target then has no project until setProject or
				// initAfterRead is called.
				workflow.copyFromShallow((Workflow)ois.readObject());
			}

			// The next entry is the icon.
			zis.getNextEntry();
			ImageLoader loader = new ImageLoader();
			ImageData[] imageData = loader.load(zis);
			// This replaces whatever icon came from the serialized object or was set before, and
			// re-encodes iconBytes.
			workflow.setIcon(new Image(Action.display, imageData[0]));
			
			// Configure all actions in the workflow.
			workflow.setWorkflowForAllActions();
		}
		catch (ClassNotFoundException e) {
			// We couldn't cast the object read to this object.
			throw new WorkflowException("Couldn't cast the read object as a Workflow: "+e.getMessage());
		}
		// Any other exceptions are bubbled up from above.
	}
}
