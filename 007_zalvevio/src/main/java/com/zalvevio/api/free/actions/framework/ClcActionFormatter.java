package com.zalvevio.api.free.actions.framework;

/**
 * Convenience class for formatting the tooltip paragraphs of a ClcAction as an html tooltip.<br>
 * The class is a helper class and works as utilities for other classes.
 * So the constructor is private to avoid instansiations.
 * 
 * @see ClcAction
 * 
 */
public class ClcActionFormatter {

	private ClcActionFormatter() {
	}


	/**
	 * format tooltip for a particular action.
	 * @param action
	 * @return a html string to be parsed.
	 */
	public static String getFormattedToolTip(ClcAction action) {

		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		String[] paraList = action.getToolTipHtmlParagraphs(); 
		// Each paragraph is padded with &nbsp; on both sides and separated by <br>, with no
		// trailing break. Example: {"Cut", "Ctrl+X"} gives
		// <html>&nbsp;Cut&nbsp;<br>&nbsp;Ctrl+X&nbsp;</html>, and an empty array gives
		// <html></html>. Paragraphs are inserted as they are, so they may hold HTML.
		for (int i = 0; i < paraList.length; i++) {
			String para = paraList[i];
			sb.append("&nbsp;");
			sb.append(para);
			sb.append("&nbsp;");
			if (i < paraList.length - 1) {
				sb.append("<br>"); // newline
			}
		}
		
		sb.append("</html>");
		return sb.toString();
	}

	/**
	 * format tooltip for an action shown as a menu item. The menu item already shows the name of
	 * the action, so a tooltip that only repeats the name is left out.
	 * @param action
	 * @return a html string to be parsed, or null for no tooltip.
	 */
	public static String getFormattedToolTipForMenu(ClcAction action) {
		String[] paraList = action.getToolTipHtmlParagraphs();
		if (paraList.length == 0 || (paraList.length == 1 && (paraList[0] == null || paraList[0].equals(action.getName())))) {
			return null;
		}
		return getFormattedToolTip(action);
	}

}
