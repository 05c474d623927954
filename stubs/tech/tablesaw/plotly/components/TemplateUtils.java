package tech.tablesaw.plotly.components;

/**
 * Stands in for the Tablesaw fork's TemplateUtils. The fork wrote plots through HTML templates and this
 * set the folders searched for them first; this replacement writes plots without templates.
 */
public class TemplateUtils {

	/**
	 * Sets the folders searched first for plot templates; there are none to search here, so it does nothing.
	 *
	 * @param locations template folders
	 */
	public static void setTemplateLocations(String... locations) {
	}
}
