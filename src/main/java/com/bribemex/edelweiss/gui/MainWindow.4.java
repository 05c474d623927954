package com.bribemex.edelweiss.gui;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.plot.ConvertPlotToCode;
import com.bribemex.edelweiss.workflow.project.DeleteNode;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MainWindow implements SelectionListener {
	private Project project;
	public static LicenseManager lm = new LicenseManager();
	private static Shell shell;
	private Tree tree;  // GUI element that appears on the left of the main window and lists all the Project data.
	private Browser plotBrowser; // GUI element.  Part of the main window that shows plot images.
	private Text textEditor; // GUI element.  Part of the main window that lets user edit the "nodes" (notes) they've created.
	private TreeItem currentItem; // Currently selected node (including notes) in tree panel, or plot image displayed in plot browser.
	private Menu contextMenuPlot;
	private Menu contextMenuNote;
	private Menu contextMenuPlotCode;

	/**
	 * Adds listeners for interacting with the plot browser in the main window.
	 */
	private void addPlotKeyListener() {
		plotBrowser.addKeyListener(new KeyListener() {
			@Override public void keyPressed(KeyEvent event) {
				try {
					Message.readWarningMessages();
					switch (event.keyCode) {
						case SWT.MOD1:
							break;
						case SWT.MOD2:
							break;
						case SWT.MOD3:
							break;
						
						case SWT.F5:
							if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;					    
						    
						case 'j':
						case 'J':
						if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;
						case 'i':
						case 'I':	
							if (event.stateMask == (SWT.MOD1 | SWT.MOD2) && lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) return; // Debug shortcut, only when debugging is enabled
							break;
							
						case '+':
						case '-':
						case '0':
							if (event.stateMask == SWT.MOD1) return; // Zoom actions are left to the browser.
							break;
						case 's':
						case 'S':
							if (event.stateMask == SWT.MOD1) return;
							break;
						case 'p':
						case 'P':
							if (event.stateMask == SWT.MOD1) return;
							break;
						case 'f':
						case 'F':
							if (event.stateMask == SWT.MOD1) return;
							break;
					}
					GUIUtils.checkForWarningMessages(shell);
				} catch (Exception e) { Message.showAndLogError(shell, e); }
				event.doit = false; // Prevent the browser from handling the key press.
			}

			@Override public void keyReleased(KeyEvent event) {
				try {
					Message.readWarningMessages();
					switch (event.keyCode) { 
						case SWT.MOD1:
							break;
						case SWT.MOD2:
							break;
						case SWT.MOD3:
							break;
						case 'c':
						case 'C':
							if (event.stateMask != SWT.MOD1) return; // Copy plot image to clipboard
							exportPlotAsImage(currentItem, true);
							break;
						case 'd':
						case 'D':
							if (event.stateMask != SWT.MOD1) return; // Duplicate (copy) node
							editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), TreeUtils.getNode(currentItem)));
							break; 
						case 'e':
						case 'E':
							if (event.stateMask != SWT.MOD1) return; // Edit node
							editPlot(project.getWorkflow(), currentItem);
							break;
						case 'q':
						case 'Q':
							if (event.stateMask != (SWT.MOD1 | SWT.MOD2) || !lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE)) return; // Convert plot to plot code
							editThenPerformNewAction(new ConvertPlotToCode(project.getWorkflow(), TreeUtils.getNode(currentItem)), currentItem);
							break;
						case SWT.DEL:
							editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getNode(currentItem))); // Delete node
							break;
					}
					GUIUtils.checkForWarningMessages(shell);
				} catch (NonCriticalException e) {
					Message.logError(e, "Non-critical exception in plot key listener.");
				} catch (Exception e) { Message.showAndLogError(shell, e); }
				event.doit = false; // Prevent the browser from handling the key press.
			}
		});
	}
	
	/**
	 * Adds listener for menu in the plot browser.
	 */
	private void addPlotMenuListener() {
		plotBrowser.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent event) {
				try {
					event.doit = false;  // Suppress the browser's own context menu
					if (currentItem != null) { // Don't show pop-up menu if there's nothing to operate on
						tree.deselectAll(); tree.select(currentItem); // Make the TreeItem currently selected in the project tree (on the left) coincide with the TreeItem hosting the plot displayed in the plot browser (on the right). This highlights which plot will be operated upon with the pop-up menu actions.
						contextMenuPlot.setVisible(true); // Various commands live in the pop-up menu of the plot browser
					}
				} catch (Exception e) { Message.showAndLogError(shell, e, "Couldn't create the plot context menu."); }
			}
		});
	}

	/**
	 * Adds listeners for the text editor in the main window.
	 */
	private void addTextEditorListeners() {
		textEditor.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent event) {
				try {
					event.doit = false;
					tree.deselectAll(); tree.select(currentItem); // Make the TreeItem currently selected in the project tree (on the left) coincide with the TreeItem hosting the text displayed in the text editor (on the right). This highlights which text will be operated upon with the pop-up menu actions.
					DataTreeNode node = TreeUtils.getNode(currentItem);
					if (node.isNote())
						contextMenuNote.setVisible(true);
					else if (node.isPlotCode())
						contextMenuPlotCode.setVisible(true);
					else throw new IncompatibleItemException("Current node (" + node.getTitle() + ") is not text!");
				} catch (Exception e) { Message.showAndLogError(shell, e, "Couldn't create the text editor context menu."); }
			}
		});

		textEditor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				saveTextEditor();
			}
		});
	}
	
}
