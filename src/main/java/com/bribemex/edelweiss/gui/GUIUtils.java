/*
 * Static helpers for the SWT GUI: menu items with shortcut labels, combo clean-up, clipboard
 * images, file and directory dialogs, a browser launcher, colour hex strings and warning popups.
 * The feedback routine chains several of these: it asks for a message, falls back to another
 * directory if needed, saves a clipboard image or a window capture, then appends one tab-separated
 * line to a local text file. The special-character button depends on the combo's data always
 * holding the last text selection as a Point, which the key and mouse listeners keep current.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.dialog.ButtonDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

//////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////
/**
 * Various helper functions for the GUI.
 */
public abstract class GUIUtils
{
	protected static MenuItem addMenuItem(Menu menu, int style, String text, Icons.ID imageFile, int shortcut, boolean displayInContextMenu, SelectionListener selectionListener)
	{
		MenuItem menuItem = new MenuItem(menu, style);
		// The label is the text plus a shortcut hint built from the same accelerator value, so the
		// hint always matches the real key binding.
		menuItem.setText(text + getKeyboardShortcutText(shortcut));
		if (imageFile != Icons.ID.NONE) menuItem.setImage(Icons.get(imageFile));
		menuItem.setAccelerator(shortcut);
		menuItem.addSelectionListener(selectionListener);
		// The context-menu flag is stored as the item's data, so any other setData call on this
		// item would replace it.
		menuItem.setData(Boolean.valueOf(displayInContextMenu));
		return menuItem;
	}
	// end addMenuItem
	//////////////////////////////////////////////////////////////

	protected static String getKeyboardShortcutText (int acc)
	{
		// Zero means no accelerator, so no hint is appended.
		if (acc == 0) return "";
		// Function keys map by offset from F1, for example SWT.F1+4 gives "\tF5".
		if (acc >= SWT.F1 && acc <= SWT.F15) return "\tF"+(acc-SWT.F1+1);

		// In SWT menu text, the part after a tab is shown as the accelerator column.
		String result = "\t";
		if ((acc & SWT.MOD1) != 0) result += "Ctrl+";
		if ((acc & SWT.MOD2) != 0) result += "Shift+";
		if ((acc & SWT.MOD3) != 0) result += "Alt+";
		// Strips the modifier bits so only the key code is left, for example SWT.MOD1|'S' gives
		// "\tCtrl+S" and SWT.MOD1|SWT.MOD2|127 gives "\tCtrl+Shift+Del".
		acc &= ~SWT.MOD1 & ~SWT.MOD2 & ~SWT.MOD3;
		if (acc == 13) result += "Enter";
		else if (acc == 127) result += "Del";
		else result += (char)acc;
		return result;
	}
	// end getKeyboardShortcutText
	//////////////////////////////////////////////////////////////

	public static void removeDuplicatesAndBlanksFromCombo (Combo comboBox) 
	{
		// Leading blanks go first because the outer loop uses item i as the reference, and the
		// inner loop only removes items after it; for example ["", "a", "b", "a", " "] ends as
		// ["a", "b"], keeping first occurrences in order.
		while (comboBox.getItemCount() > 0 && comboBox.getItem(0).isBlank())
			comboBox.remove(0);

		for (int i=0; i<comboBox.getItemCount(); i++)
		{
			String cfText = comboBox.getItem(i);
			for (int j=i+1; j<comboBox.getItemCount(); j++)
				if (comboBox.getItem(j).isBlank() || comboBox.getItem(j).equals(cfText))
				{
					comboBox.remove(j);
					// Removal shifts the next item into index j, so j steps back to check it too.
					j--;
				}
		}
	}
	// end removeDuplicatesAndBlanksFromCombo
	//////////////////////////////////////////////////////////////
	
	/**
	 * Checks if the system clipboard contains a transferable image.
	 * @return True if there is an image in the clipboard, false otherwise.
	 */
	protected static boolean clipboardHasImage()
	{
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		// Only the image flavour counts; text or file lists on the clipboard give false.
		if (contents != null && contents.isDataFlavorSupported(DataFlavor.imageFlavor)) return true;
		return false;
	}
	// end clipboardHasImage
	//////////////////////////////////////////////////////////////

	protected static boolean saveClipboardImageToFile(String filename)
	{
		try 
		{
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (contents == null || !contents.isDataFlavorSupported(DataFlavor.imageFlavor))
				return false;
			
			BufferedImage img = (BufferedImage)contents.getTransferData(DataFlavor.imageFlavor);
			File outfile = new File(filename);
			// Always encoded as PNG, whatever extension the filename has.
			ImageIO.write(img, "png", outfile);
			Message.log(Message.Type.INFO, "Saved clipboard image to " + outfile.getAbsolutePath());
			return true;
		} 
		catch (IOException | UnsupportedFlavorException e) 
		{
			// Failures are only logged, not shown to the user, and are reported through the false
			// return.
			Message.logError(e, "Error trying to save clipboard image!");
			return false;
		}		
	}
	// end saveClipboardImageToFile
	//////////////////////////////////////////////////////////////
	
	protected static void sendFeedback(Shell shell, Display display, String location, String versionString) throws IOException
	{
		String feedbackFile = "feedback.txt";
		// The screenshot name is the user name plus a timestamp down to milliseconds, so repeated
		// feedback does not overwrite earlier images.
		String screenshotFile = Settings.userName + new SimpleDateFormat("_yyyyMMdd-HHmmssSSS").format(new Date()) + ".png";
			

		String message = StringDialog.getMultiLineString(shell, "Save feedback", "Message:", 
			"Please write your feedback here. It will be saved to a local file on your computer,\r\nalong with your user name, information about the latest encountered error, \r\n" +
			"and optionally a screenshot.\r\n\r\n" + 
			"Please share this file with Example Labs at the end of the beta testing.\r\n\r\n" + 
			"(Hint: Press Win+Shift+S to take a screenshot).");
		// A null return means the dialog was cancelled, and nothing is written.
		if (message == null) return;  // User has cancelled in the dialog

		// Fall back to the application data directory if the location is not usable
		if (location.isEmpty() || !new File(location).isDirectory()) location = Settings.appDataPath;

		// Save screenshot		
		if (clipboardHasImage())
		{
			// An image already on the clipboard is offered first; a window capture is only offered
			// when there is none.
			int attachScreenshot = Message.showQuestion(shell, "Save feedback", "Do you want to include the image currently in the clipboard with the feedback?", SWT.YES | SWT.NO);
			if (attachScreenshot == SWT.YES)
				saveClipboardImageToFile(location + screenshotFile);
			else
				screenshotFile = "-";
		}
		else
		{
			int attachScreenshot = Message.showQuestion(shell, "Save feedback", "Do you want to include a screenshot of the Edelweiss main window with the feedback?", SWT.YES | SWT.NO);
			if (attachScreenshot == SWT.YES)
			{
				// Copies the shell's area from its top-left corner at the shell's current size
				// into a new image.
				GC gc = new GC(shell);
				Point windowSize = shell.getSize();
				Image image = new Image(display, windowSize.x, windowSize.y);
				gc.copyArea(image, 0, 0);
				gc.dispose();
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { image.getImageData() };
				// Paths are joined by plain concatenation, so location must already end with a
				// path separator.
				loader.save(location + screenshotFile, SWT.IMAGE_PNG);
			}
			else
				screenshotFile = "-";
		}

		// Write feedback string to file
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(location+feedbackFile, true))) {
			// Each entry is one appended line with tab-separated columns: user, time, version,
			// screenshot name or "-", the latest exception's class and message, and the text with
			// CRLF turned into a literal \n so the entry stays on one line.
			bw.write(Settings.userName + "\t"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t"
					+ versionString + "\t" 
					+ screenshotFile + "\t"
					+ Message.getLatestException().getClass().getSimpleName() + ": " + Message.getLatestException().getMessage() + "\t"
					+ message.replace("\r\n", "\\n") + "\n");
		}

		// Shown only after the write succeeds; an IOException from the writer propagates to the
		// caller instead.
		Message.showAndLog(shell, Message.Type.INFO, "Thank you for your feedback! :)");
	}
	// end sendFeedback
	//////////////////////////////////////////////////////////////

	public static void openExternalBrowser(String url) throws IOException, URISyntaxException, VersionException
	{
		// Platforms without Desktop support get a VersionException; a malformed url causes a
		// URISyntaxException when the URI is built.
		if (!Desktop.isDesktopSupported()) throw new VersionException("Desktop is not supported.");
		Desktop.getDesktop().browse(new URI(url));
	}
	// end openExternalBrowser
	//////////////////////////////////////////////////////////////
	
	public static void expandFirstColumnToTable (Table table)
	{
		// Sizes only the first column to the table's inner width, for example width 300 with
		// border 1 gives 298.
		table.getColumn(0).setWidth(table.getSize().x-2*table.getBorderWidth());		
	}
	// end expandFirstColumnToTable
	//////////////////////////////////////////////////////////////

	public static Button createInsertSpecialCharacterButton (Shell shell, Composite parent, Combo comboText)
	{
		// The selection is cached after every key release and mouse click because the insert
		// handler reads it from the combo's data rather than querying the combo.
		comboText.addKeyListener(new KeyAdapter() 
		{
			public void keyReleased(KeyEvent e) 
			{
				updateComboTextSelection(comboText);
			}
		});

		comboText.addMouseListener(new MouseAdapter() 
		{
			public void mouseUp(MouseEvent e)
			{
				updateComboTextSelection(comboText);
			}
		});
		// Stores an initial Point so the data is never null before the first key or mouse event.
		updateComboTextSelection(comboText);
		
		
		Button button = new Button(parent, SWT.NONE);
		button.setImage(Icons.get(Icons.ID.ALPHA));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		button.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				try 
				{
					String[] characters = new String[] {
							"α", "β", "γ", "δ", "ε", "ζ", "η", "θ", "ι", "κ", "λ", "μ", "ν", "ξ", "ο", "π", "ρ", "σ", "ς", "τ", "υ", "φ", "χ", "ψ", "ω",
							"Α", "Β", "Γ", "Δ", "Ε", "Ζ", "Η", "Θ", "Ι", "Κ", "Λ", "Μ", "Ν", "Ξ", "Ο", "Π", "Ρ", "Σ", "Τ", "Υ", "Φ", "Χ", "Ψ", "Ω",
							"°", "±", "√", "∞", "∂", "∫", "∇", "∘", "∙", "≈", "≠", "≤", "≥", "≪", "≫", "←", "→", "↔", "↑", "↓", "⟵", "⟶", "⟷", "⌼"};
					
					String selectedCharacter =  ButtonDialog.getListItem(shell, "Insert special character", "Select character", characters, 10);

					// Null means the character dialog was cancelled, so the text is left
					// unchanged.
					if (selectedCharacter == null) return;

					StringBuilder sb = new StringBuilder(comboText.getText());
					Point position = (Point)comboText.getData();
					// Inserts at the selection start and does not replace selected text, for
					// example "ab" with the caret at 1 and "α" gives "aαb".
					sb.insert(position.x, selectedCharacter);
					comboText.setText(sb.toString());
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Couldn't insert special character.");
				}
			}
		});
		return button;
	}
	// end createInsertSpecialCharacterButton
	//////////////////////////////////////////////////////////////

	private static void updateComboTextSelection(Combo comboText)
	{
		try
		{
			// The Point holds the selection start in x and its end in y.
			comboText.setData(comboText.getSelection()); 				
		}
		catch (Exception e)
		{
			Message.logError(e, "Couldn't update combo text selection.");
		}
	}
	// end updateComboTextSelection
	//////////////////////////////////////////////////////////////

	public static FileDialog createFileDialog(Shell shell, int style, String title, String filename, String path, String[] filterExtensions, String[] filterNames, boolean overwrite)
	{
		FileDialog fd = new FileDialog(shell, style);
		fd.setText(title);
		fd.setFileName(filename);
		fd.setFilterPath(path);
		fd.setFilterExtensions(filterExtensions);
		fd.setFilterNames(filterNames);
		// With overwrite true, a save dialog asks for confirmation before an existing file is
		// chosen.
		fd.setOverwrite(overwrite);
		return fd;		
	}
	// end createFileDialog
	//////////////////////////////////////////////////////////////

	public static String getImageFile(Shell shell, String title, String filename, String path)
	{
		Message.log(Message.Type.VERBOSE, "Get image file path: " + path);
		// A single filter lists all image extensions separated by semicolons; open returns null
		// when the dialog is cancelled.
		return GUIUtils.createFileDialog(shell, SWT.OPEN, title, filename, path, 
				new String[] { "*.png;*.bmp;*.ico;*.jpg;*.jpeg;*.gif;*.tif;*.tiff" }, 
				new String[] { "Image file (*.png;*.bmp;*.ico;*.jpg;*.jpeg;*.gif;*.tif;*.tiff)" }, false).open();
	}
	// end getImageFile
	//////////////////////////////////////////////////////////////

	public static String askForWorkflowFilename(Shell shell, int style, String title, String defaultFilename)
	{
		return askForFilename(shell, style, title, defaultFilename, Settings.applicationsPath, new String[] { "*.eww" }, new String[] { "Edelweiss workflow" });
	}
	// end askForWorkflowFilename
	//////////////////////////////////////////////////////////////

	public static String askForFilename(Shell shell, int style, String title, String defaultFilename, String pathname, String[] extension, String[] filterName)
	{
		String filename = 
				GUIUtils.createFileDialog(shell, style, title, defaultFilename, pathname, extension, filterName, true).open();
		// An empty result is treated like a cancel, so callers only need to check for null.
		if (filename == null || filename.isEmpty()) return null;
		// Only save dialogs enforce an extension from the filter list; paths from open dialogs are
		// returned as chosen.
		if (style == SWT.SAVE) return Utils.ensureExtension(filename, extension);
		return filename;
	}
	// end askForFilename
	//////////////////////////////////////////////////////////////

	public static String askForPathname (Shell shell, int style, String title, String defaultPathname)
	{
		DirectoryDialog dd = new DirectoryDialog(shell, style);
		dd.setText(title);
		dd.setFilterPath(defaultPathname);
		// Returns null when the dialog is cancelled.
		return dd.open();
	}
	// end askForPathname
	//////////////////////////////////////////////////////////////

	public static String rgbToHexString (RGB rgb)
	{
		// Each component is cast to its low byte and written as two lowercase hex digits, for
		// example RGB(255,128,0) gives "#ff8000".
		byte[] rgbBytes = new byte[] {(byte)rgb.red, (byte)rgb.green, (byte)rgb.blue};
		return "#" + HexFormat.of().formatHex(rgbBytes);
	}
	// end rgbToHexString
	//////////////////////////////////////////////////////////////

	public static void checkForWarningMessages (Shell shell)
	{
		String warning = Message.readWarningMessages();
		// The popup appears only when the collected warning text is not blank.
		if (!warning.isBlank()) Message.showPopup(shell, Message.Type.WARNING, "The action was performed with warnings", warning);
	}
	// end checkForWarningMessages
	//////////////////////////////////////////////////////////////
}
// end class GUIUtils
//////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////
