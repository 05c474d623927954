package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Update Edelweiss to its latest version.
 * Downloads the new installer and returns its filename once the user confirms the installation.
 */
public class UpdateDialog extends Dialog
{
	protected String result;
	protected String downloadedFilename;
	protected Shell shell;
	protected Display display;
	private Text txtChangeLog;
	private Label lblIcon;
	private Label lblVersion;
	private Label lblStatus;
	private ProgressBar progressBar;
	private Button btnOk;
	private Button btnCancel;
	
	/**
	 * Non-null from the start of the installer download until Install is confirmed or the download
	 * fails. The close listener asks for confirmation only while it is non-null.
	 */
	private Thread downloadInstallerThread;
	
	private String urlPath = System.getProperty("edelweiss.updateUrl", "https://downloads.example/app/");
	private String updateInfo = "update";
	private String installer;
	private String changeLog;
	private String hash;
	private int fileSize;
	public int version;
	public String versionName;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public UpdateDialog(Shell parent)
	{
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setText("Update Edelweiss");
		result = null;
        downloadInstallerThread = null;
	}

	/**
	 * Show and open window.
	 * @return the result
	 */
	public String open()
	{
        display = getParent().getDisplay();
		createContents();
        shell.open();
        shell.layout();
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
	 * Generate contents of the window.
	 * Add listeners to the buttons.
	 */
	private void createContents()
	{
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setImage(Icons.get(Icons.ID.UPDATE));
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));
		
		// Version label
		lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setAlignment(SWT.CENTER);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblVersion.setText("Installed version: 1.0.5.0\tNew version: Checking...");
		
		// Icon
		lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setAlignment(SWT.CENTER);
		lblIcon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		lblIcon.setImage(Icons.get(Icons.ID.UPDATE));
		
		// Progress bar
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		// Status label
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setFont(SWTResourceManager.getFont("Arial", 14, SWT.NORMAL));
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblStatus.setAlignment(SWT.CENTER);
		
		// Change log area
		txtChangeLog = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
		GridData gd_txtChangeLog = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_txtChangeLog.widthHint = 600;
		gd_txtChangeLog.heightHint = 300;
		txtChangeLog.setLayoutData(gd_txtChangeLog);
		txtChangeLog.setText("Retrieving change log...");
		
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("Install");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.setEnabled(false);
		btnOk.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				try
				{
					if (Message.showWarningConfirmation(shell, "Update Edelweiss", "Edelweiss will now be closed to update your installation. Any unsaved changes will be lost.\n\nProceed now?"))
					{
						result = downloadedFilename;
						// Cleared before close() so the close listener lets the window go without
						// asking again.
						downloadInstallerThread = null;
                        shell.close();
					}
				}
				catch (Exception e) 
				{
					Message.showAndLogError(shell, e, "Couldn't close update dialog.");
				}
			}
		});

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				try
				{
					shell.close();
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Error cancelling update.");
				}
			}
		});
		
		shell.pack();	//needed to set initial size
		shell.layout();
		
		// Listener for when window is closing
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) 
			{
				try
				{
					// No download is in progress, or Install was confirmed, so the close goes
					// ahead without asking.
					if (downloadInstallerThread == null)
						return;
					
					if (Message.showWarningConfirmation(shell, "Cancel update", "Are you sure you wish to cancel the update process?"))
					{
						Message.log(Message.Type.INFO, "Cancelling update...");
						// Interrupting the download thread makes its channel operations throw. It
						// then ends through its catch block, which clears the download state.
						downloadInstallerThread.interrupt();
					}
					else
						event.doit = false;
				}
				catch (Exception e)
				{
					Message.showAndLogError(shell, e, "Error cancelling update.");
				}
			}
		});
		
		// Initiate
		checkInfoAndDownload();
	}

	/**
	 * Downloads the update info, reports the new version to the user and starts the downloads.
	 */
	private void checkInfoAndDownload()
	{
		lblStatus.setText("Checking for new version...");
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					// Download info from the web server
					downloadInfo();
					// This runs on a background thread, so widgets are only touched inside
					// asyncExec. The disposed check covers the user closing the dialog while the
					// info was downloading.
					if (!shell.isDisposed())
					{
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								try
								{
									lblVersion.setText("Installed version: 1.0.5.0\tNewest version: " + versionName);
									
									// Only a strictly greater server version counts as new. An
									// equal or lower number is reported as up to date.
									if (MainWindow.version < version)	// new version
									{
										lblStatus.setText("New version found! Downloading...");
										lblIcon.setImage(Icons.get(Icons.ID.DOWN));
										
										// Download installer
										downloadInstaller();
									}
									else	// up to date
									{
										lblStatus.setText("Your Edelweiss installation is up-to-date!");
										lblIcon.setImage(Icons.get(Icons.ID.OK));
									}
									
									// Resizes the shell to fit the changed label text and icon.
									shell.pack();
									downloadChangeLog();
								}
								catch (Exception e)
								{
									Message.logError(e, "Couldn't show new version info.");
								}
							}
						});
					}
				}
				catch (Exception e)
				{
					Message.showAndLogErrorAsync(display, shell, e, "Couldn't download update info. Please try again later.");
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Downloads the info file from the server.
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void downloadInfo() throws IOException, URISyntaxException
	{
		Message.log(Message.Type.VERBOSE, "Downloading update info from: " + urlPath + updateInfo);
		URL url = new URI(urlPath + updateInfo).toURL();
		
		// Read file
		try (InputStream is = url.openStream()) 
		{
			// The info file holds six lines in this order: change log file, installer file,
			// integer version, version name, size in bytes, hash. File names are resolved against
			// urlPath. A non-integer version or size throws, and the caller reports that as an
			// update-info failure.
			changeLog = Utils.readLine(is).strip();
			installer = Utils.readLine(is).strip();
			version = Integer.parseInt(Utils.readLine(is).strip());
			versionName = Utils.readLine(is).strip();
			fileSize = Integer.parseInt(Utils.readLine(is).strip());
			hash = Utils.readLine(is).strip();
		}
	}
	
	/**
	 * Downloads the change log and displays it in the text area.
	 */
	private void downloadChangeLog()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					Message.log(Message.Type.VERBOSE, "Downloading change log from: " + urlPath + changeLog);
					
					// Read text in file
					StringBuilder text = new StringBuilder();
					
					// The whole change log is buffered first, so available() on the in-memory
					// stream counts the bytes still unread. The loop can therefore use it as its
					// end test.
					try (InputStream net = new URI(urlPath + changeLog).toURL().openStream(); InputStream is = new ByteArrayInputStream(net.readAllBytes())) 
					{
						while (is.available() > 0)
						{
							text.append(Utils.readLine(is));
							// Every line gets a CRLF ending, whatever the server used.
							text.append("\r\n");
						}
					}
					
					if (!shell.isDisposed())
					{
						// Add text to text box on GUI thread
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								try
								{
									txtChangeLog.setText(text.toString());
									shell.pack();
								}
								catch (Exception e)
								{
									Message.logError(e, "Couldn't show change log.");
								}
							}
						});
					}
				}
				catch (Exception e) 
				{
					// Only log this error, don't inform user
					Message.logError(e, "Couldn't download change log.");
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Downloads the installer exe from the web server.
	 */
	private void downloadInstaller()
	{
		// Ask for download filename
		String path = System.getProperty("java.io.tmpdir");
		// The temp directory is used when it exists. The user is only asked for a location
		// otherwise.
		if (new File(path).isDirectory())
			downloadedFilename = new File(path, installer).getPath();
		else
			downloadedFilename = GUIUtils.askForFilename(shell, SWT.SAVE, "Choose installer download location", installer, path, new String[]{".exe"}, new String[]{"Executables"});
		
		// A cancelled chooser closes the dialog. downloadInstallerThread is still null, so no
		// confirmation is shown.
		if (downloadedFilename == null)
			shell.close();
		else
		{
			Message.log(Message.Type.VERBOSE, "Downloading to: " + downloadedFilename);
			updateProgress("Downloading update...", 0, false);
			
			downloadInstallerThread = new Thread()
			{
				public void run()
				{
					try
					{
						Message.log(Message.Type.VERBOSE, "Downloading from: " + urlPath + installer);
						URL url = new URI(urlPath + installer).toURL();
	
						// Download file in chunks of 1 MB into the output file
						long position = 0;
						// "MB" here means 10^6 bytes. Each transferFrom call moves at most that
						// many bytes, so progress updates about once per MB. For example, position
						// 2,500,000 shows "Downloaded 2 MB".
						int mb = 1000000;
						try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream()); FileOutputStream fileOutputStream = new FileOutputStream(downloadedFilename)) 
						{
							FileChannel fileChannel = fileOutputStream.getChannel();
							long bytes;
							// Percent per byte. With fileSize 50,000,000 this is 0.000002, so
							// position 25,000,000 gives progress 50.
							float byte2prog = (100.0f / fileSize);
							do
							{
								bytes = fileChannel.transferFrom(readableByteChannel, position, mb);
								position += bytes;
								updateProgress("Downloaded " + (position / mb) + " MB...", (int) (position * byte2prog), false);
							} while (bytes > 0);	// transferFrom returns 0 when end is reached
						}
				
						updateProgress("Download complete! Verifying file...", 100, false);
						
						// Verify file
						verifyDownload(position, downloadedFilename);
						
						updateProgress("Download complete! Please save your work and click install.", 100, true);	// enable Install button
					}
					catch (Exception e) 
					{
						// Clearing both lets the dialog close without confirmation, and Install,
						// if pressed, returns null.
						downloadedFilename = null;
						downloadInstallerThread = null;
						Message.showAndLogErrorAsync(display, shell, e, "Couldn't complete update. Please try again later.");
						updateProgress("Couldn't complete update. Please try again later.", 100, false);
					}
				}
			};
			downloadInstallerThread.start();
		}
	}
	
	/** 
	 * Updates the text and progress bar value.
	 * @param message Text to show.
	 * @param progress Value of progress bar (0-100).
	 * @param complete If true, the Install button is enabled.
	 */
	private void updateProgress(String message, int progress, boolean complete)
	{
		// Called from worker threads as well as the UI thread, so widget updates are posted to the
		// display. The check inside the runnable covers the shell closing between posting and
		// running.
		if (!shell.isDisposed())
		{
			display.asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						if (shell.isDisposed())
							return;
						
						lblStatus.setText(message);
						progressBar.setSelection(progress);
						btnOk.setEnabled(complete);
					}
					catch (Exception e)
					{
						Message.logError(e, "Couldn't update progress.");
					}
				}
			});
		}
	}

	/**
	 * Checks file size and SHA3-256 hash.
	 * @param downloadedSize	Size in bytes of downloaded file
	 * @param filename			Local downloaded file name
	 * @throws VersionException 
	 */
	private void verifyDownload(long downloadedSize, String filename) throws VersionException, IOException, NoSuchAlgorithmException
	{
		// The size is compared first, and the file is hashed only when the size matches. The hash
		// comparison is case-sensitive against bytesToHex output, so the info file must give the
		// hash in lowercase hex.
		if (downloadedSize == fileSize)
		{
			Message.log(Message.Type.VERBOSE, "Download complete! File size is correct! (" + fileSize + " bytes)");
			
			// Check hash
			String sha3_256 = bytesToHex(getSHA3_256(filename));
			if (sha3_256.equals(hash))
				Message.log(Message.Type.VERBOSE, "SHA3-256 hash is correct! (" + hash + ")");
			else
			{
				Message.log(Message.Type.WARNING, "SHA3-256 hash doesn't match downloaded bytes! Actual: " + sha3_256 + " / Expected: " + hash + "]");
				throw new VersionException("Downloaded file is corrupt!");
			}
		}
		else
		{
			Message.log(Message.Type.WARNING, "File size doesn't match downloaded bytes! [" + downloadedSize + "/" + fileSize + "]");
			throw new VersionException("Downloaded file size is incorrect.");
		}
	}
	
	/**
	 * Returns the SHA3-256 hash of a file.
	 * @param filepath	Path and filename of the file to hash
	 * @return 			byte[] of the 256bit SHA3 hash
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static byte[] getSHA3_256(String filepath) throws IOException, NoSuchAlgorithmException
	{
		try (FileInputStream fileInputStream = new FileInputStream(filepath)) 
		{
			MessageDigest digest = MessageDigest.getInstance("SHA3-256");
			// Reads the whole file into memory before hashing.
			return digest.digest(fileInputStream.readAllBytes());
		}
	}
	
	/**
	 * Converts a byte array into a lowercase hex String.
	 * @param hash	SHA3_256 hash
	 * @return Hex String with two chars per byte.
	 */
	public static String bytesToHex(byte[] hash)
	{
	    StringBuilder hexString = new StringBuilder(2 * hash.length);
	    for (int i = 0; i < hash.length; i++) 
	    {
	        // Masking gives the unsigned value. For example, byte -1 becomes "ff", and byte 10
	        // becomes "a", which is padded to "0a".
	        String hex = Integer.toHexString(0xff & hash[i]);
	        if(hex.length() == 1) 
	            hexString.append('0');
	        hexString.append(hex);
	    }
	    return hexString.toString();
	}
	
	/**
	 * Shows a dialog prompting the user for a new update.
	 * The box will show the new changelog and reports the status of the download to the user.
	 * The file is downloaded in a separate thread.
	 * @return the downloaded installer filename to execute
	 */
	public static String getUpdate(Shell parent)
	{
		// Returns the downloaded installer path once Install is confirmed, otherwise null.
		return new UpdateDialog(parent).open();
	}
}
