/*
 * Builds manual references: getUrl joins a fixed host, the product segment, the version number and
 * the anchor into a URL. getAnchorAsText wraps that URL in an HTML anchor that opens in a new
 * window, with the label inserted as given.
 */
package com.zalvevio.client.thin.helper;

public final class ManualHelper {

	/**
	 * @param product
	 *            The product name used in the manual URL.
	 */
	public static String getUrl(String anchor, String product, long versionNumber) {
		final StringBuilder builder = new StringBuilder();
		builder.append("http://manuals.example/");
		builder.append(getProductPartOfUrl(product));
		builder.append("/");
		builder.append(versionNumber);
		builder.append("/admin/index.php?manual=");
		builder.append(anchor);
		return builder.toString();
	}

	public static String getAnchorAsText(String label, String anchor, String product, long currentVersionNumber) {
		return buildAnchorTag(label, getUrl(anchor, product, currentVersionNumber));
	}

	public static String buildAnchorTag(String label, String url) {
		return "<a href=\"" + url + "\" target=\"_blank\">" + label + "</a>";
	}

	/**
	 * Only one product name is mapped to a different URL segment; every other value, null
	 * included, is returned unchanged.
	 */
	private static String getProductPartOfUrl(String product) {
		if (product != null && product.equals("clcbioinformaticsdb")) {
			return "clcbioinformaticsdatabase";
		}
		return product;
	}
}
