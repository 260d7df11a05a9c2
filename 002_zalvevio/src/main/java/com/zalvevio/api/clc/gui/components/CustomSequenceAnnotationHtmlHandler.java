/*
 * Callback contract for values of type T: renders a value as HTML and receives hyperlink events
 * tied to a sequence feature.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import javax.swing.event.HyperlinkEvent;

public interface CustomSequenceAnnotationHtmlHandler<T> {

	public void hyperlinkUpdate(T value, HyperlinkEvent e, Feature f, BasicSequence seq);

	public String getHtml(T value);

}
