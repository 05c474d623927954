/*
 * Runs a plot diagnostic. It logs runtime and memory figures and whether a local script source was
 * found, then lets the user edit a test HTML page and a JavaScript snippet in dialogs. It then
 * registers a listener on the browser; when a page finishes loading, the listener logs the page
 * text, runs the snippet, reports its result and logs the browser identity. The edited HTML is
 * returned, and the listener acts only when the browser next completes a page load.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.gui.dialog.StringDialog;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Shell;

public class Troubleshooting {

	public static String troubleshootPlot(Shell shell, Browser plotBrowser) {

		Message.log(Message.Type.ALWAYS_LOG, "Troubleshoot plot");
		Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");
		Message.log(Message.Type.ALWAYS_LOG, "Current Java version: " + System.getProperty("java.version"));
		Message.log(Message.Type.ALWAYS_LOG, "Total memory: " + Runtime.getRuntime().totalMemory());
		Message.log(Message.Type.ALWAYS_LOG, "Maximum memory: " + Runtime.getRuntime().maxMemory());
		Message.log(Message.Type.ALWAYS_LOG, "Free memory: " + Runtime.getRuntime().freeMemory());

		if (Settings.localScriptSourceFound()) {
			Message.log(Message.Type.ALWAYS_LOG, "Found local script file.");
		} else {
			Message.showAndLog(shell, Message.Type.WARNING, ">>> Could NOT find local script file! <<<");
		}

		String html = "<!DOCTYPE html>\r\n" + "<html lang=\"en-US\">\r\n" + "\t<head>\r\n"
				+ "\t\t<meta charset=\"UTF-8\">\r\n" + "\t\t<title>HTML title</title>\r\n"
				+ "\t\t<script src=\"https://cdn.plot.ly/plotly-1.58.5.min.js\"></script>\r\n" + "\t</head>\r\n"
				+ "\t<body>\r\n" + "\t\t<p>Plot should appear here:</p><br>\r\n"
				+ "\t\t<div id=myDiv></div>\r\n" + "\t\t<noscript>JS not enabled!</noscript>\r\n"
				+ "\t</body>\r\n" + "</html>\r\n\r\n\r\n";

		html = StringDialog.getMultiLineString(shell, "Custom HTML", "HTML:", html);

		// Cancelling the HTML dialog returns a fixed placeholder string, and no listener is
		// registered.
		if (html == null) {
			return "\u00af\\_(\u30c4)_/\u00af";
		}

		final String js;

		// SWT's Browser.evaluate runs the script as a function body, so the value of the final
		// return statement is what comes back. Plotly.newPlot runs only if the plotting library
		// actually loaded.
		String defaultJS = "if (typeof Plotly != 'undefined') {\r\n"
				+ "\tPlotly.newPlot(\"myDiv\", [{ y: [1, 2, 3] }]);\r\n" + "}\r\n" + "return typeof Plotly;\r\n\r\n\r\n";

		js = StringDialog.getMultiLineString(shell, "Custom JS", "Javascript:", defaultJS);

		if (js == null) {
			return "\u00af\\_(\u30c4)_/\u00af";
		}

		// The listener is registered only after both dialogs succeed. js is final so that the
		// anonymous listener can capture it.
		plotBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				try {

					Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");
					Message.log(Message.Type.ALWAYS_LOG, plotBrowser.getText());
					Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");
					Message.log(Message.Type.ALWAYS_LOG, "Executing JS...");

					Message.log(Message.Type.ALWAYS_LOG, js);
					Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");
					// This inner try keeps a failure in the user's script from skipping the
					// browser identity check below.
					try {
						Object evaluated = plotBrowser.evaluate(js);
						// A script that returns nothing gives null, which is replaced with a
						// marker so that toString can be called.
						if (evaluated == null) {
							evaluated = "(NULL)";
						}
						Message.showAndLog(shell, Message.Type.ALWAYS_LOG, "JS EVAL=" + evaluated.toString());
					} catch (Exception e) {
						Message.showAndLogError(shell, e, "Error evaluating javascript.");
					}
					Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");

					String versionJS = "  var ua= navigator.userAgent;\r\n" + "    var tem; \r\n"
							+ "    var M= ua.match(/(opera|chrome|safari|firefox|msie|trident(?=\\/))\\/?\\s*(\\d+)/i) || [];\r\n"
							+ "    if(/trident/i.test(M[1])){\r\n"
							+ "        tem=  /\\brv[ :]+(\\d+)/g.exec(ua) || [];\r\n"
							+ "        return 'IE '+(tem[1] || '');\r\n" + "    }\r\n" + "    if(M[1]=== 'Chrome'){\r\n"
							+ "        tem= ua.match(/\\b(OPR|Edge)\\/(\\d+)/);\r\n"
							+ "        if(tem!= null) return tem.slice(1).join(' ').replace('OPR', 'Opera');\r\n"
							+ "    }\r\n" + "    M= M[2]? [M[1], M[2]]: [navigator.appName, navigator.appVersion, '-?'];\r\n"
							+ "    if((tem= ua.match(/version\\/(\\d+)/i))!= null) M.splice(1, 1, tem[1]);\r\n"
							+ "    return M.join(' ');";

					// The cast fails when the result is not a string, and that exception lands in
					// the outer catch.
					String browserVersion = (String) plotBrowser.evaluate(versionJS);
					Message.log(Message.Type.ALWAYS_LOG, "Browser version: " + browserVersion);
					Message.log(Message.Type.ALWAYS_LOG, "-------------------------------");

					// By removing itself, the listener runs the diagnostic for one completed load
					// only.
					plotBrowser.removeProgressListener(this);

				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while troubleshooting the plot.");
				}
			}
		});

		return html;
	}

}
