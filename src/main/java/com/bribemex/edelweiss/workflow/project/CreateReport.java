/*
 * Writes an HTML report of the chosen tree nodes to a file. The constructors set defaults: the
 * title is the project file name without its path, the font is verdana, the header is light blue
 * and plots are 600 pixels high. The filename stays empty until edit() runs. edit() first applies
 * the settings chosen in ReportDialog and then asks for the target .html file. performAll() builds
 * the page and writes it as UTF-8. The page is made of a header with CSS and a script tag, a title
 * and author line, each input node's own HTML body, and a footer with the user's avatar embedded
 * as base64.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.ReportDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

public class CreateReport extends Action {
	
	private static final long serialVersionUID = -3443090066211357328L;
	private String title, font;
	private String filename;
	private boolean useLocalScript;
	private RGB headerColor;
	/**
	 * Replaces the global Plot.plotHeight only while the report's nodes are rendered.
	 */
	private int plotHeight;
	
	public CreateReport(Project project) {
		this(project, project.getAllNodes());
	}

	public CreateReport(Project project, ArrayList<DataTreeNode> items) {
		this(project.getWorkflow(),
				items,
				Utils.stripFilename(project.getFilename()),
				"verdana",
				false,
				new RGB(215, 235, 255),
				600);
	}
	
	public CreateReport(
			Workflow workflow,
			ArrayList<DataTreeNode> items,
			String title,
			String font,
			boolean useLocalScript,
			RGB headerColor,
			int plotHeight) {
		super(workflow, Icons.ID.REPORT, Show.URL);
		setAskMultiSelect(false);
		storeInput(items);
		this.title = title;
		this.font = font;
		this.useLocalScript = useLocalScript;
		this.headerColor = headerColor;
		this.plotHeight = plotHeight;
		
		// Stays empty until edit() asks for a file name; performAll() writes to whatever is set
		// here.
		filename = "";
	}
	
	public CreateReport(CreateReport other) {
		super(other);
		copyFrom(other);
	}
	
	@Override
	public CreateReport copy() { return new CreateReport(this); }
	
	public void copyFrom(CreateReport other) {
		super.copyFrom(other);
		title = other.title;
		font = other.font;
		useLocalScript = other.useLocalScript;
		// A new RGB is made so that the copy and the original never share one mutable colour
		// object.
		headerColor = new RGB(other.headerColor.red, other.headerColor.green, other.headerColor.blue);
		plotHeight = other.plotHeight;
		filename = other.filename;
	}
	
	private String createHTMLReport() {
		// Temporarily use the report's plot height while rendering the nodes
		int windowPlotHeight = Plot.plotHeight;
		Plot.plotHeight = plotHeight;

		StringBuilder body = new StringBuilder();
		for (DataTreeNode node : input)
			body.append(node.createHTMLBody());
		
		Plot.plotHeight = windowPlotHeight;
		// Variables in the title are expanded each time a report is generated.
		return createHTMLReport(workflow.getProject().evaluateVariables(title), body.toString());
	}
	
	private String createHTMLReport(String title, String body) {
		StringBuilder style = new StringBuilder("<style>\r\n")
				.append("h1, h2, h3 {\r\n")
				.append("  background-color: ").append(getHeaderColorHexString()).append(";\r\n")
				.append("  font-family: ").append(font).append(";\r\n");
		// White text keeps headings readable on a dark header colour.
		if (isHeaderColorDark())
			style.append("  color: white;\r\n");
		style.append("  text-align: center;\r\n")
				.append("}\r\n")
				.append("p {\r\n")
				.append("  font-family: ").append(font).append(";\r\n")
				.append("  font-size: 18px;\r\n")
				.append("}\r\n")
				.append("i {\r\n")
				.append("  font-family: ").append(font).append(";\r\n")
				.append("  font-size: 10px;\r\n")
				.append("}\r\n")
				.append("table, th, td {\r\n")
				.append("  font-family: ").append(font).append(";\r\n")
				.append("  font-size: 14px;\r\n")
				.append("  border: 1px solid;\r\n")
				.append("  border-collapse: collapse;\r\n")
				.append("  padding-left: 10px;\r\n")
				.append("  padding-right: 10px;\r\n")
				.append("}")
				.append("</style>");
		
		// If the avatar file can't be read, the error is logged and the report is still written,
		// with an empty image payload.
		String avatarImageByteString = "";
		try {
			byte[] data = Files.readAllBytes(Path.of(Settings.userAvatarFile));
			avatarImageByteString = Base64.getEncoder().encodeToString(data);
		} catch (IOException e) {
			Message.logError(e, "Couldn't read avatar image file.");
		}
		
		return new StringBuilder(getHTMLHeader(title, style.toString(), useLocalScript, false))
				.append("<body>\r\n")
				.append("<h1>").append(title).append("</h1>\r\n")
				.append("<i>Report created by ").append(Settings.userName)
				.append(" with Edelweiss ").append(LocalDate.now()).append("</i>\r\n")
				.append(body)
				.append("<hr><img src=\"data:image/png;base64, ")
				.append(avatarImageByteString).append("\">\r\n")
				.append("<i>").append(Settings.userName).append("<br>\r\n")
				.append("Edelweiss by Example Labs © Alex Sample 2026</i>\r\n")
				.append("</body>\r\n")
				.append("</html>")
				.toString();
	}
	
	/**
	 * Public overload without extra header content, for callers that need only the page head and
	 * script tag.
	 */
	public static String getHTMLHeader(String title, boolean localScript, boolean mapScript) {
		return getHTMLHeader(title, "", localScript, mapScript);
	}
	
	/**
	 * The extra header, here the report's style block, goes inside head before the script tag,
	 * whose source depends on the local-script and map flags.
	 */
	private static String getHTMLHeader(String title, String extraHeader, boolean localScript, boolean mapScript) {
		return new StringBuilder("<!DOCTYPE html>\r\n")
				.append("<html lang=\"en-US\">\r\n")
				.append("<head>\r\n")
				.append("<meta charset=\"UTF-8\">\r\n")
				.append("<title>" + title + "</title>\r\n")
				.append(extraHeader)
				.append("<script src=\"" + Settings.getScriptSource(localScript, mapScript) + "\"></script>\r\n")
				.append("</head>\r\n")
				.toString();
	}
	
	private String getHeaderColorHexString() {
		return GUIUtils.rgbToHexString(headerColor);
	}
	
	/**
	 * Dark means saturation above 0.9 or brightness below 0.9; the default RGB(215, 235, 255) has
	 * brightness 1.0 and saturation about 0.16, so it keeps the default text colour.
	 */
	private boolean isHeaderColorDark() {
		float[] hsb = headerColor.getHSB();
		if (hsb[1] > 0.9f || hsb[2] < 0.9f)
			return true;
		return false;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	
	public String getFont() { return font; }
	public void setFont(String font) { this.font = font; }
	
	public boolean isUseLocalScript() { return useLocalScript; }
	public void setUseLocalScript(boolean useLocalScript) { this.useLocalScript = useLocalScript; }
	
	public RGB getHeaderColor() { return headerColor; }
	public void setHeaderColor(RGB headerColor) { this.headerColor = headerColor; }
	
	public int getPlotHeight() { return plotHeight; }
	public void setPlotHeight(int plotHeight) { this.plotHeight = plotHeight; }
	
	@Override
	public boolean edit() throws EdelweissException {
		// ReportDialog returns a configured report or null on cancel; on success its settings are
		// copied into this action.
		CreateReport createReport = ReportDialog.getReport(shell, workflow.getProject(), this);
		if (createReport == null)
			return false;
		copyFrom(createReport);
		// The save dialog starts in the directory of the current filename; cancelling leaves the
		// report settings applied but the filename unchanged.
		String fn = GUIUtils.askForFilename(shell, SWT.SAVE, "Save report",
				filename, Utils.getPath(filename), new String[] { "*.html" }, new String[] { "HTML file" });
		if (fn == null)
			return false;
		filename = fn;
		return super.edit();
	}

	@Override
	public void performAll() throws ActionException {
		// An IOException is turned into an ActionException that carries the underlying message.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, Charset.forName("UTF-8")))) {
			bw.write(createHTMLReport());
		} catch (IOException e) {
			throw new ActionException("Error writing report to file. " + e.getMessage());
		}
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) { return null; }
	
	@Override
	public String print() { return "Create report"; }
	
	@Override
	public String getHTMLorURL() { return "file:\\\\" + filename; }

	@Override
	public String inputDescription() {
		return "Create a report containing all the input items."; }
}
