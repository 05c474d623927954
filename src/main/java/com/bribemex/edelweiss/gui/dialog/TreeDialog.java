/*
 * Shows a modal, resizable dialog with a multi-select tree built from a DataTree and returns the
 * nodes the user picked. The static helper takes a project's tree and calls open, which builds the
 * widgets and then runs its own event loop until the shell is disposed. OK copies the tree's
 * selection into result before closing. Cancel and the window's close button leave result null, so
 * callers must treat null as nothing chosen.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.TreeUtils;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class TreeDialog extends Dialog
{
	/**
	 * Stays null unless the OK handler succeeds; open returns it as is.
	 */
	protected ArrayList<DataTreeNode> result;
	protected Shell shell;
	private DataTree dataTree;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param dataTree
	 */
	public TreeDialog(Shell parent, DataTree dataTree)
	{
		// These style bits reach the real Shell through getStyle in createContents.
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		setText("Select tree items");
        this.dataTree = dataTree;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public ArrayList<DataTreeNode> open()
	{
		// The shell is built anew on each call, so the loop below always waits on the window just
		// created.
		createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // Blocks the caller until the shell is disposed; when readAndDispatch finds no pending
        // event it returns false and the thread sleeps.
        while (!shell.isDisposed())
        {
                if (!display.readAndDispatch())
                {
                        display.sleep();
                }
        }
        return result;
	}

    /**
     * Create contents of the dialog.
     */
    private void createContents()
    {
        shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.FOLDER_TREE));
        // Two equal columns: the tree spans both, and each button takes one.
        shell.setLayout(new GridLayout(2, true));
        
        // Tree
        Tree tree = new Tree(shell, SWT.BORDER | SWT.MULTI);
        GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd_tree.heightHint = 200;
        tree.setLayoutData(gd_tree);
        
        final TreeUtils tu = new TreeUtils(tree);
        // Fills the tree from dataTree; TreeUtils later maps the widget selection back to nodes.
        tu.addAllChildrenToTree(dataTree);

        Button btnOk = new Button(shell, SWT.NONE);
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnOk.setText("OK");
        btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // If reading the selection throws, the shell stays open and result keeps its
                    // earlier value.
                    result = tu.getSelectedNodesList();
                    shell.close();
                }
                catch (Exception e)
                {
                    Message.showAndLogError(shell, e, "Couldn't update the node selection.");
                }
            }
        });

        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                try
                {
                    shell.close();
                }
                catch (Exception e)
                {
                    Message.showAndLogError(shell, e, "An error occurred while closing the window.");
                }
            }
        });

        shell.pack();
        // Pressing Enter selects OK.
        shell.setDefaultButton(btnOk);
    }
    


    /**
     * Shows a dialog prompting the user to select tree nodes.
     * @param project
     * @return a List of the user's selection
     */
    public static ArrayList<DataTreeNode> getDataTreeNodes(Shell parent, Project project)
    {
        // A null return means the user cancelled or closed the window.
        return new TreeDialog(parent, project.getDataTree()).open();
    }
}
