package com.bribemex.edelweiss.core;

/**
 * The content of a folder node in the data tree: a title and no data.
 */
public class Folder extends WindowContent {
	private static final long serialVersionUID = 3904812785470331253L;

	/** Title to show for the folder in the data tree. */
	String title;

	public Folder(String title) {
		super();
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String createHTMLBody() {
		StringBuilder sb = new StringBuilder("<h2>");
		sb.append(title);
		sb.append("</h2>\r\n");
		return sb.toString();
	}

	/**
	 * Return the folder title.
	 * @return the title
	 */
	@Override
	public String print() {
		return title;
	}
}
