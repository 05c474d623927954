/*
 * Loads the program's icon images from PNG files into one static map keyed by the ID enum, so that
 * widgets fetch shared Image objects by ID. readIcons builds each file path from the fixed folder,
 * set prefix, icon name and size suffix, creates the images on the given Display and replaces
 * whatever the map held before. get only looks up the map, so it returns null for any ID not
 * loaded by the latest readIcons call. A file that fails to load is logged and replaced by a blank
 * 1x1 image, so one bad file does not stop the rest from loading.
 */
package com.bribemex.edelweiss.gui;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Edelweiss icon set defining the images used throughout the program.
 *
 */
public abstract class Icons {

	/**
	 * Unique IDs for each icon in the Edelweiss icon set.
	 *
	 */
	public enum ID {
		/**
		 * NONE has no file name; openIcon gives it a blank 1x1 image instead of reading anything
		 * from disk.
		 */
		NONE(null),
		EDELWEISS("edelweiss"),
		EDIT("edit"), CUT("cut"), COPY("copy"), PASTE("paste"), 
		RENAME("rename"), ADD("add"), DELETE("minus"),
		OK("ok"), CANCEL("cancel"), UP("thick-arrow-pointing-up"), 
		DOWN("thick-arrow-pointing-down"), LEFT("thick-arrow-pointing-left"), 
		RIGHT("thick-arrow-pointing-right"), 
		RESET_DEFAULT("redo"), 
		PREVIEW("preview"), 
		HELP("help"), 
		SAVE("save"), SAVE_AS("save-as"), IMPORT_PROJECT("import-project"), EXPORT("export"), PRINT("print"), 
		FILE("file"), FOLDER("opened-folder"), TABLE("data-sheet"), PLOT("graph"),
		DOCUMENT("document"), CODE("code-file"), ADD_DOCUMENT("new-copy"), EDIT_DOCUMENT("edit-document"), ADD_FILE("add-file"), 
		ADD_FOLDER("add-folder"), OPEN_RECENT("open-recent"), DELETE_FOLDER("delete-folder"),
		FOLDER_TREE("folder-tree"), LOAD_FOLDER("load-folder"),
		ADD_TABLE("add-data-sheet"), DELETE_TABLE("delete-data-sheet"), TABLE_GREEN("data-sheet-green"), IMPORT_CSV("import-data"), IMPORT_CSV_ADVANCED("import-data-advanced"),
		DATABASE("database"), EXPORT_CSV("export-table"),
		SHOW_META("show-property"), ADD_META("add-properties"), ADV_META("properties-advanced"), EDIT_META("edit-property"), TABLE_LINKED("data-sheet-linked"), AI("ai"),
		ADD_DATA("add-row"), DELETE_DATA("delete-row"), EDIT_DATA("edit-row"), REFRESH("refresh"), 
		FOR_LOOP("for-loop"), WHILE_LOOP("while-loop"), REDUCE("compress"), MERGE("merge"), LINK("link"), TRANSPOSE("tilt"),
		MATH("math"), SYNC("clock"), SPLIT("bursts"), SUMMARIZE("sigma"), 
		FILTER("filter"), STEP("ladder"), STATISTICS("inconsistency"), SORT("sort"), SMOOTH("smooth"), INTERPOLATE("interpolate"), UNIT("weight-kg"), EINSTEIN("einstein"),
		POINT("select"), ASCENDING("sort-up"), DESCENDING("sort-down"), 
		ADD_PLOT("add-graph"), DELETE_PLOT("delete-graph"), ADD_TO_PLOT("graph-arrow"), EDIT_PLOT("edit-graph"),
		EXPORT_IMAGE("export-image"), IMPORT_IMAGE("import-image"), BROWSER("open-in-browser"), SELECTION("selection"), CLOUD_EXPORT("export-cloud"), CLOUD_IMPORT("import-cloud"), MAP("world"), 
		PEAK("normal-distribution-histogram"), CURVE("tangent"), FIT("fit"), SINE("sine"),
		FONT("lowercase"), FONT_INCREASE("increase-font"), FONT_DECREASE("decrease-font"), 
		COLOR("color"), X_AXIS("abscissa"), Y_AXIS("ordinata"), RIGHT_Y_AXIS("right-ordinata"), 
		Z_AXIS("3d"), LEGEND("list"),
		WORKFLOW("robotic-arm"), OPEN_WORKFLOW("open-workflow"), EDIT_WORKFLOW("edit-workflow"), IMPORT_WORKFLOW("import-workflow"), REVERT("rollback"), END("end"), 
		NEXT("play"), FAST_FORWARD("fast-forward"), REWIND("rewind"), STOP("stop"), EDIT_INPUT("edit-input"), EDIT_ACTION("edit-play"), 
		DELETE_ACTION("delete-play"), EXPORT_ACTION("export-action"), PAUSE("pause"),
		GROUP("group-objects"), BRANCH("branch"), STORE_VARIABLE("store-variable"),
		CV("cv"), BATTERY("charged-battery"), EIS("eis"), RHD("rhd"), EXPERIMENT("test-tube"), SPECTRUM("wave"), SETTINGS("settings"), 
		RESIZE_HOR("resize-horizontal"), RESIZE_VER("resize-vertical"), RESIZE("resize"),
		BUG("bug"), COOKIE("cookie"), FEEDBACK("comments"), REPORT("report"), LICENSES("legal"), 
		UPDATE("double-up"), TIP("idea"), REPAIR("repair"),
		CALCULATOR("calculator"), PLUS("plus-math"), MINUS("subtract"), MULTIPLY("multiply"), DIVIDE("divide"), EQUALS("equal-sign"), PI("pi"), PLUS_MINUS("plus-minus"), 
		SQUARE_ROOT("square-root"), SQUARE("math-square"), INVERSE("math-inverse"), LOGARITHM("math-log"), 
		NATURAL_LOG("math-ln"), ABSOLUTE("math-abs"), TRIGONOMETRY("trigonometry"), POWER("math-power"), EXPONENT("math-exponent"), 
		CIRCLE("circle"), ATOM("atom"), RESULT_CLEAR("clear-result"), UNIT_EDIT("edit-unit"), PLUS_MINUS_CLEAR("clear-plus-minus"), 
		ENERGY("energy"), ALPHA("alpha"), BETA("beta"), GAMMA("gamma"),
		INFO("info"), QUICKSTART("startup"), VIDEO("clip-appearance"), MANUAL("user-manual");
		/**
		 * Only the name fragment that getFullFilename inserts between the set prefix and the size
		 * suffix, not a complete file name.
		 */
		protected String filename;

		ID(String filename) {
			this.filename = filename;
		}
	}

	private static HashMap<ID, Image> icons = new HashMap<ID, Image>();
	/**
	 * Relative folder built with the platform separator, so it resolves against the working
	 * directory of the running process.
	 */
	private static final String path = "res" + File.separator + "office s" + File.separator;
	private static final String iconSet = "icons8";
	private static final String iconSize = "30";
	private static final String fileEnding = ".png";

	/**
	 * Loads all icons from the default icon set path and stores them in the {@link ID} + {@link Image}
	 * map {@link #icons}.
	 * 
	 * @param display The display on which to create images.
	 */
	public static void readIcons(Display display) {
		readIcons(display, ID.values());
	}
	
	/**
	 * Loads all the given icons from the default icon set path and stores them in the {@link ID} + {@link Image}
	 * map {@link #icons}.
	 * 
	 * @param display The display on which to create images.
	 * @param ids Array of {@link ID} values for which to create {@link Image}s.
	 */
	public static void readIcons(Display display, ID[] ids) {
		// Clearing first means a call with a subset of IDs leaves only that subset loaded, and get
		// then returns null for every other ID.
		if(icons == null) icons = new HashMap<ID, Image>();
		else icons.clear();
		
		for(ID id : ids) {
			// put replaces by key, so an ID listed twice is loaded twice and the map keeps the
			// later image.
			icons.put(id, openIcon(display, id));
		}
	}

	
	protected static Image openIcon(Display display, ID id) {
		try {
			// The 1x1 placeholder keeps callers of get from receiving null for an ID that has no
			// file.
			if(id.filename == null) return new Image(display, 1, 1);
			return new Image(display, getFullFilename(id.filename));
		} catch(Exception e) {
			// Any failure while creating the image, such as a missing or unreadable file, is
			// logged and answered with a blank 1x1 image so the loop in readIcons goes on with the
			// next ID.
			Message.logError(e, "Couldn't read icon image file.");
			return new Image(display, 1, 1);
		}
	}

	/**
	 * Joins the parts with hyphens; for the name "edit" this yields res/office
	 * s/icons8-edit-30.png, with the separator of the platform in place of each slash.
	 */
	protected static String getFullFilename(String name) {
		return path + iconSet + "-" + name + "-" + iconSize + fileEnding;
	}
	
	/**
	 * Plain map lookup with no loading on demand; returns null before readIcons has run or for IDs
	 * left out of its most recent call.
	 */
	public static Image get(ID id) {
		return icons.get(id);
	}
}
