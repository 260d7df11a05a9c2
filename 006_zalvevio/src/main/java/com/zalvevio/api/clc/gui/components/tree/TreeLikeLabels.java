/*
 * Builds the text captions for tree-like rows. The base caption is indented by two spaces per
 * depth level. The collapsed and expanded variants then append a space and the matching marker
 * constant.
 */
package com.zalvevio.api.clc.gui.components.tree;

public class TreeLikeLabels {

	public static final String COLLAPSED_ARROW = "\u23F5";
	public static final String EXPANDED_ARROW = "\u23F7";

	public static String formatNodeCaption(String baseCaption, int depth) {
		StringBuilder sb = new StringBuilder();
		appendNodeCaption(sb, baseCaption, depth);
		return sb.toString();
	}

	public static String formatNodeCaptionCollapsed(String baseCaption, int depth) {
		StringBuilder sb = new StringBuilder();
		appendNodeCaption(sb, baseCaption, depth);
		sb.append(" ").append(COLLAPSED_ARROW);
		return sb.toString();
	}

	public static String formatNodeCaptionExpanded(String baseCaption, int depth) {
		StringBuilder sb = new StringBuilder();
		appendNodeCaption(sb, baseCaption, depth);
		sb.append(" ").append(EXPANDED_ARROW);
		return sb.toString();
	}

	private static void appendNodeCaption(StringBuilder sb, String baseCaption, int depth) {
		// A depth of zero or less adds no indent; for example, depth 3 puts six spaces before the
		// caption.
		if (depth > 0) {
			for (int i=0; i<depth; i++) {
				sb.append("  ");
			}
		}
		sb.append(baseCaption);
	}

}
