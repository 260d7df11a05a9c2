/*
 * Declares one method that renders a property as an HTML string, using the given layout settings.
 */
package com.zalvevio.api.structure.base.utils.propertyformatting;

public interface Property {
  String getHtml(FormattingOptions formattingOptions);
}
