/*
 * Responds to hyperlink events fired by the HTML pane that renders the annotation column. For a
 * mouse event, it first asks the renderer to resolve which key/value annotation lies under the
 * pointer. If that annotation's value type has a registered custom handler, the event goes to that
 * handler together with the row's feature and sequence. Otherwise an activated link opens in the
 * system browser. The renderer's hover row, hover column and hover value are shared state, set by
 * the renderer's mouse forwarding before the pane fires this event.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.clc.gui.components.CustomSequenceAnnotationHtmlHandler;
import com.zalvevio.api.clc.gui.components.CustomSequenceAnnotationHtmlHandlerTools;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Class that handles hyperlinks from html annotations.
 */
class HyperlinkHandler implements HyperlinkListener {
  final SequenceAnnotationEditor.HtmlCellRenderer renderer;
  final SequenceAnnotationEditor editor;

  HyperlinkHandler(SequenceAnnotationEditor.HtmlCellRenderer htmlCellRenderer, SequenceAnnotationEditor sequenceAnnotationEditor) {
    this.renderer = htmlCellRenderer;
    this.editor = sequenceAnnotationEditor;
  }

  /**
   * A failure to launch the browser is reported in an error dialog rather than thrown, so a bad
   * link does not break table interaction.
   */
  protected void openUrl(final String url) {
    try {
      BrowserLauncher.openURL(url);
    } catch (IOException e1) {
      ClcMessages.showError(editor.getManager().getCurrentMainFrame(), "Error", "Unable to open web-page", e1, BugSubmission.CLC_URL);
    }
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {

    // Update annotation with mouse event
    InputEvent inputEvent = e.getInputEvent();
    // The mouse point here is already relative to the annotation cell, because the renderer
    // re-creates forwarded events in its own coordinates, so it can be mapped to a text offset in
    // the pane.
    if (inputEvent instanceof MouseEvent) {
      MouseEvent mouseEvent = (MouseEvent) inputEvent;
      renderer.updateAnnotationAt(mouseEvent.getPoint());
    }
    // A custom handler applies only when the hover column is the annotation column and a value was
    // found, for example when the pointer rests over an annotation whose value object has a
    // handler.
    if (renderer.hoverColumn == editor.getFeatureTableModel().getAnnoCol() && renderer.hoverValue != null
        && renderer.hoverValue.getValue() != null) {
      Object data = renderer.hoverValue.getValue();
      CustomSequenceAnnotationHtmlHandler handler = CustomSequenceAnnotationHtmlHandlerTools.getCustomHandler(data.getClass());
      if (handler != null) {
        // The hover row is a view row, so it is converted through the sorter and filter before the
        // feature and sequence are read from the model.
        int row = editor.toModelRow(renderer.hoverRow);
        final SequenceAccessibleFeatureTableModel tableModel = editor.getFeatureTableModel();
        handler.hyperlinkUpdate(data, e, tableModel.getFeature(row), tableModel.getSequenceAtRow(row));
        // Returning here skips the default browser handling, so a custom handler fully owns the
        // event, including activation.
        return;
      }
    }
    // use the default.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Only the activated type opens a page, so entering or leaving a link does nothing in this
      // fallback.
      openUrl(e.getURL().toString());
    }
  }

}
