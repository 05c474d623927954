package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeError;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.dialog.TableDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.ActionInputDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.WorkflowDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;
import com.bribemex.edelweiss.workflow.data.SummarizeColumn;
import com.bribemex.edelweiss.workflow.data.SummarizeTables;
import com.bribemex.edelweiss.workflow.plot.EditPlot;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsImage;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MainWindow implements SelectionListener {

    private Project project = null;
    private static Shell shell;                // SWT main window shell
    private Display display;
    private Tree tree;                         // SWT tree object for data
    private Browser plotBrowser;
    private Table table;
    private StackLayout compositeLayout;
    private TreeItem currentItem;              // currently selected item
    private TreeUtils tu;                      // utility class for advancing in data tree
    private PlotDataSelectFunction dataSelection;

    private ToolBar toolBar;                          // workflow tool bar
    private HashMap<Action, Label> actionLabels;      // for highlighting actions

    private MenuItem mntmApplications;

    private void printCurrentItem() throws IncompatibleItemException, PrinterException {

        boolean printPlot = compositeLayout.topControl == plotBrowser;

        if (printPlot) {
            try {
                plotBrowser.forceFocus();

                // send Ctrl+P to the browser to use its own print function
                Robot robot = new Robot();
                robot.keyPress(KeyEvent.VK_CONTROL);
                robot.keyPress(KeyEvent.VK_P);
                robot.keyRelease(KeyEvent.VK_P);
                robot.keyRelease(KeyEvent.VK_CONTROL);

                return;
            } catch (Exception e) {
                Message.logError(e, "Couldn't print plot via browser interface. Using Edelweiss printer instead...");
            }
        }

        PrinterJob job = PrinterJob.getPrinterJob();

        DataTreeNode node = TreeUtils.getNode(currentItem);
        job.setPrintable(new Printer(node, printPlot));
        if(!job.printDialog()){
            return;
        }

        job.print();

        Message.showPopupAndLog(shell, Message.Type.INFO, "Item sent to printer!", node.getTitle());

    }

    private void showVariables(){
        String[][] data      = project.getVariables();
        String[][] selection = TableDialog.getTableItems(shell,
                                                         "Global variables",
                                                         "Access variables with the magic string %VAR[Variable name]. Press OK to copy to clipboard.",
                                                         new String[] {"Variable name", "Value"},
                                                         data);

        if(selection == null || selection.length==0 || selection[0].length==0){
            return;
        }

        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("%VAR[" + selection[0][0] + "]"), null);
    }

    private void editPlot(Workflow workflow, TreeItem actionItem) throws EdelweissException {
        DataTreeNode node = TreeUtils.getNode(actionItem);
        if(node == null){
            return;
        }

        if(node.isPlotCode()){
            showItem(actionItem);
        } else {
            editThenPerformNewAction(new EditPlot(workflow, node), actionItem);
        }
    }

    private void showOpenRecentProjectMenu(SelectionEvent e){
        Menu menuRecent = new Menu(shell, SWT.POP_UP);
        fillRecentProjectsMenu(menuRecent);

        menuRecent.setLocation(toolBar.toDisplay(e.x, e.y));
        menuRecent.setVisible(true);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    private void exportPlotAsImage(TreeItem item, boolean clipboard) throws EdelweissException{

        if(item != currentItem){
            if(TreeUtils.getNode(item).isPlotCode()){
                showPlotCodePlot(item);
            } else {
                showItem(item);
            }
        }

        ExportPlotAsImage exportPlot = new ExportPlotAsImage(project.getWorkflow(), TreeUtils.getNode(item), clipboard);
        if(clipboard || exportPlot.edit()){
            exportPlot.reloadAndPerform();
        }

    }

    private void summarizeData() throws EdelweissException {

        Workflow workflow = project.getWorkflow();

        if(tree.getSelectionCount()>1){
            int response = Message.showQuestion(shell, "Summarize tables combined or separate",
                    "There are multiple items selected in the data tree. Would you like to make one summary of all the data in the selected tables?",
                    SWT.TOP | SWT.YES | SWT.NO | SWT.CANCEL);

            if(response == SWT.CANCEL){
                return;
            } else if(response == SWT.YES){
                editThenPerformNewAction(new SummarizeTables(workflow, tu.getSelectedNodesList()), currentItem);
                return;
            }
        }

        editThenPerformNewAction(new SummarizeColumn(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
    }

    private void showPlotSelectionStatistics() throws EdelweissException{
        showTableData(dataSelection.getStatistics(), true);
        Message.log(Message.Type.INFO, "Calculated plot selection statistics.");
    }

    private void showPlotSelectionPeakAnalysis() throws EdelweissException{
        showTableData(dataSelection.getPeakAnalysis(), true);
        Message.log(Message.Type.INFO, "Found peaks for plot selection.");
    }

    private void fitPlotSelection(TreeItem locationItem) throws EdelweissException{
        showTableData(dataSelection.fit(), true);
        Message.log(Message.Type.INFO, "Fitted plot selection.");
    }

    private void showWelcomeMessage(){
        showHTMLFile("welcome.html", "");
    }

    private void editActionThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(action.edit()){
            updateWorkflow(true);
            Message.log(Message.Type.VERBOSE, "Edited action: " + action);
        }
    }

    private void editActionInputThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(action instanceof WorkflowAction && action.getInput()==null){
            editActionThenUpdate(action);
            return;
        }

        Action edited = ActionInputDialog.editInput(shell, action);
        if(edited == null){
            return;
        }
        action.setInputAndColumnsFrom(edited);
        action.addEditEvent();
        updateWorkflow(true);
        Message.log(Message.Type.VERBOSE, "Edited input for action: " + action);
    }

    private void deleteActionThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(!Message.showWarningConfirmation(shell, "Confirm remove action",
                                                   "The selected action will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")){
            return;
        }

        if(!project.getWorkflow().removeAction(action)){
            throw new WorkflowException("Action could not be removed from workflow: " + action.print());
        }

        updateWorkflow(true);
        Message.log(Message.Type.VERBOSE, "Deleted action: " + action);
    }


    private void deleteSubsequentActionsThenUpdate(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        if(!Message.showWarningConfirmation(shell, "Confirm remove action",
                                                   "All actions after the selected one will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")){
            return;
        }

        if(project.getWorkflow().removeAllActionsAfter(action)){
            updateWorkflow(true);
        } else {
            updateWorkflowBarFromProject();
        }


        Message.log(Message.Type.VERBOSE, "Deleted all actions after: " + action);
    }


    private void revertToAction(Action action) throws EdelweissException{
        if(noActionSelected(action)){
            return;
        }

        try{
            project.getWorkflow().updateToAction(action);}
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while reverting to action.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow.");
        }
        updateGUIFromProject();
        setUnsavedChanges(true);

        Message.log(Message.Type.VERBOSE, "Reverted to action: " + action);

    }

    private void exportAction(Action action){
        if(noActionSelected(action)){
            return;
        }

        WorkflowDialog.exportAction(shell, action);
        updateWorkflowMenu();
    }


    private void updateWorkflow(boolean showGUI) throws EdelweissException{
        boolean success = false;
        try{
            project.getWorkflow().update();
            setUnsavedChanges(true);
            success = true;
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while updating workflow.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
        }
        finally{
            updateGUIFromProject();
        }

        Message.Type type      = success ? Message.Type.INFO : Message.Type.WARNING;
        String       message   = success ? "The workflow was successfully updated!" : "The workflow update was not completed.";

        Message.log(type, message);
        if(showGUI){
            Message.showPopup(shell, type, message, "");
        }
    }

    private void updateWorkflowWithDataReload(boolean showGUI) throws EdelweissException {
        project.getWorkflow().clearDataLoaderBuffers();
        updateWorkflow(showGUI);
    }

    private boolean noActionSelected(Action action){
        if(action != null){
            return false;
        }

        Message.showAndLog(shell, Message.Type.WARNING, "Please select an action in the workflow bar first!");
        return true;
    }

    private void showLatestAction() throws EdelweissException {
        Action action = project.getWorkflow().getLatestAction();

        if(action == null){
            showNothing();
        } else {
            showActionItem(tu.getItem(action.getLastOutput()), action);
        }

    }

    private boolean editThenPerformNewAction(Action action) throws EdelweissException {
        return editThenPerformNewAction(action, currentItem);
    }

    /***
     * Edit action properties, and perform action.
     */
    private boolean editThenPerformNewAction(Action action, TreeItem item) throws EdelweissException {

        if(!action.edit()){
            return false;
        }

        if(tree.getSelectionCount()>1 && action.shouldAskMultiSelect()){
            int response = Message.showQuestion(shell, action.getRepeatMessageTitle(), action.getRepeatMessage(),
                    SWT.TOP | SWT.YES | SWT.NO | SWT.CANCEL);

            if(response == SWT.CANCEL){
                return false;
            } else if(response == SWT.YES){
                action.storeInput(tu.getSelectedNodesList());
            }
        }

        performNewAction(action, TreeUtils.getLocation(item));
        return true;
    }


    /***
     * Perform an action, and show the output.
     */
    private void performNewAction(Action action, TreeItem location) throws EdelweissException{
        showNothing();

        Workflow workflow = project.getWorkflow();

        workflow.performNewAction(action);
        setUnsavedChanges(true);

        ArrayList<DataTreeNode> newNodes = workflow.getLatestAction().getOutput();
        TreeItem newItem = null;

        // update the GUI, since a new node may be added or an old one removed
        if(action.shouldUpdateGUI()){
            updateTreeFromProject();
        }

        if(newNodes != null){
            if(!action.shouldUpdateGUI()){
                for(DataTreeNode newNode : newNodes){
                    newItem = tu.addDataTreeNode(newNode, location);
                }
            } else if (!newNodes.isEmpty()) {
                newItem = tu.getItem(newNodes.get(newNodes.size()-1));
            }
        }

        updateWorkflowBarFromProject();
        showActionItem(newItem, action);
    }


    /***
     * Show TreeItem according to action's show mode.
     */
    private void showActionItem(TreeItem item, Action action) throws EdelweissException {

        Action.Show showMode = action.getShowMode();

        if(item == null){
            item = tu.getItem(action.getFirstInput());   // set to input if output doesn't have a non-null value

            if(item==null && showMode != Action.Show.HTML && showMode != Action.Show.URL && showMode != Action.Show.NOTHING){ // prevent NullPointerException
                return;
            }
        }

        switch(showMode){
            case NONE:             break;
            case NOTHING:          showNothing();                 break;
            case ITEM:             showItem(item);                break;
            case TABLE:            showTableData(item);           break;
            case META_DATA:        showMetaDataTable(item);       break;
            case TABLE_INFORMATION:showTableInformation(item);    break;
            case PLOT_CODE:        showPlotCodePlot(item );       break;
            case HTML:             showHTML(action.getHTMLorURL());   break;
            case URL:              showURL (action.getHTMLorURL());   break;
            default:               throw new UnknownTypeError("Unknown action show mode: " + action.getShowMode());
        }

    }

    /***
     * Perform the next action in the workflow.
     */
    private void performNextAction() throws EdelweissException {
        Workflow workflow = project.getWorkflow();

        Action nextAction = workflow.getNextAction();
        if (workflow.performNextAction()) {
            updateTreeFromProject();
            setUnsavedChanges(true);
            actionLabels.get(nextAction).setEnabled(true);
            showLatestAction();
        }
        else {
            Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
        }

    }

    private void performSubsequentActions() throws EdelweissException {
        try{
            if(project.getWorkflow().goToEnd()){
                setUnsavedChanges(true);
            } else {
                Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
            }
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while performing subsequent actions.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
        }
        updateGUIFromProject();
    }

    private void editAndExportWorkflow() throws EdelweissException{
        Workflow edited = WorkflowDialog.getProjectWorkflow(shell, project.getWorkflow());
        updateWorkflowMenu();
        if(edited == null){
            return;
        }

        project.setWorkflow(edited);
        Message.log(Message.Type.INFO, "Edited workflow, updating...");
        updateWorkflowWithDataReload(true);
    }

    /***
     * Ask for a workflow file and open it as a new project.
     */
    private void openWorkflow() throws ClassNotFoundException, IOException, EdelweissException {

        if (!askToSaveProjectAndProceed()) {
            return;
        }

        String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Open workflow", "");
        if(filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)){
            return;
        }

        openWorkflow(filename, true);
    }

    /***
     * Open an existing workflow, and clear data tree. The data tree will
     * be filled by updating the workflow.
     */
    private boolean openWorkflow(String filename, boolean showGUI) throws EdelweissException  {
        try{
            Workflow imported = new Workflow();
            Workflow.readFromFile(imported, filename, false);
            newProject(false);

            project.setWorkflow(imported);
            imported.initAfterRead(project);

            updateWorkflowWithDataReload(false);
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while opening the workflow.");
            return false;
        }

        updateTreeFromProject();
        updateWorkflowBarFromProject();
        showLatestAction();

        if (showGUI) {
            Message.showPopupAndLog(shell, Message.Type.INFO, "Opened workflow!", filename);
        } else {
            Message.log(Message.Type.INFO, "Opened workflow from \"" + filename + "\"!");
        }

        return true;
    }

    private void importWorkflow() throws IOException, EdelweissException {

        String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Import workflow", "");
        if(filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)){
            return;
        }

        importWorkflow(filename, true);
    }

    private boolean importWorkflow(String filename, boolean showGUI) throws IOException, EdelweissException {
        boolean success = false;
        try{
            Workflow workflow = project.getWorkflow();
            Workflow imported = new Workflow();
            Workflow.readFromFile(imported, filename, false);

            imported.initAfterRead(project);
            ArrayList<DataTreeNode> nodeSelection = tu.getSelectedNodesList();
            if(nodeSelection.isEmpty()){
                nodeSelection.add( TreeUtils.getNode(tu.getCurrentOrDefaultFolder(project.getDataTree())) );
            }
            int[] columnSelection = table.getSelectionIndices();
            setUnsavedChanges(true);

            if(workflow.importWorkflow(imported, nodeSelection, TreeUtils.getNode(currentItem), columnSelection)){
                success = true;
            } else {
                Message.log(Message.Type.WARNING, "Cancelled edit when importing workflow!");
            }
        }
        catch (NonCriticalException e) {
            Message.logError(e, "Non-critical exception while importing workflow.");
        }
        catch(Exception e){
            Message.showAndLogError(shell, e, "An error occurred while importing the workflow.");
        }

        updateTreeFromProject();
        updateWorkflowBarFromProject();
        showLatestAction();

        if(showGUI && success){
            Message.showPopupAndLog(shell, Message.Type.INFO, "Imported workflow!", filename);
        }

        return success;
    }

    private void populateCustomWorkflowMenu(Menu menu, final String path){

        final File folder = new File(path);
        if(!folder.isDirectory()){
            Message.log(Message.Type.ERROR, "Couldn't open directory \"" + path + "\".");
            return;
        }

        final String iconfile = "icon.png";

        final ToolTip tip = new ToolTip(shell, SWT.ICON_INFORMATION);

        for(final File file : folder.listFiles()){
            try{
                final String filename = file.getPath();

                if(file.isDirectory()){

                    String text         = Utils.stripFilename(filename);
                    Menu menuWorkflowFolder = getSubMenu(menu, text);

                    if(menuWorkflowFolder == null){
                        MenuItem mntmWorkflowFolder = addMainMenuItem(menu, SWT.CASCADE, text, Icons.ID.NONE);
                        menuWorkflowFolder = new Menu(mntmWorkflowFolder);
                        mntmWorkflowFolder.setMenu(menuWorkflowFolder);

                        String iconFile = filename + "\\" + iconfile;
                        if(new File(iconFile).exists()){
                            mntmWorkflowFolder.setImage(new Image(display, iconFile));
                        }
                    }

                    populateCustomWorkflowMenu(menuWorkflowFolder, filename);

                } else if(Utils.getExtension(file.getName()).equalsIgnoreCase(".eww")){

                    final Workflow wf = new Workflow();
                    Workflow.readFromFile(wf, filename, true);

                    SelectionAdapter listener = new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            try{
                                if(!checkShowContextHelp(mntmApplications)){
                                    importWorkflow(filename, false);
                                }
                            } catch (Exception ex) {
                                Message.logError(ex, "Couldn't import workflow from file " + filename);
                            }
                        }
                    };

                    MenuItem item = GUIUtils.addMenuItem(menu, 0, wf.getTitle(), Icons.ID.NONE, 0, false, listener);
                    item.setImage(wf.getIcon());

                    item.addArmListener(new ArmListener() {
                        public void widgetArmed(ArmEvent event) {
                            try{
                                tip.setVisible(false);
                                tip.setText(wf.getDescription());
                                tip.setMessage(wf.getUsage());

                                Point cursorLocation = display.getCursorLocation();
                                tip.setLocation(cursorLocation.x, cursorLocation.y+30);
                                tip.setVisible(true);
                                tip.setAutoHide(true);
                            } catch (Exception e) {
                                Message.logError(e, "Couldn't show tool tip for workflow menu item.");
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Message.logError(e, "Couldn't read workflow file for applications menu.");
            }
        }
    }

    private Menu getSubMenu(Menu menu, String text){
        for(MenuItem item : menu.getItems()){
            if(item.getText().equalsIgnoreCase(text)){
                return item.getMenu();
            }
        }

        return null;
    }

    private void showMetaDataTable(TreeItem item) throws IncompatibleItemException {
        DataTreeNode node = TreeUtils.getNode(item);
        if(node != null && node.isDataFrame()){
            DataFrame metaDataList = node.getDataFrame().getTableMetaData();
            if(metaDataList==null){
                Message.showAndLog(shell, Message.Type.INFO, "This table has no associated meta data!");
                return;
            }
            currentItem = null;   // the shown meta data belongs to no tree item
            showTableData(metaDataList, false);
        } else {
            throw new IncompatibleItemException("Please choose a table to show meta data.");
        }
    }

}
