/*
 * Backs a text node's environment with a TextLayoutModel obtained from a Source, fetched again on
 * every call. Fonts come from that model, and layout-setting listeners are wrapped and registered
 * on it as side panel listeners. Repaint does nothing here.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.graph.LayoutSettingListener;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.awt.Font;

public class TextLayoutModelAsTextNodeEnvironment implements TextNode.TextNodeEnvironment {

    private final Source<TextLayoutModel> textLayoutModelSource;

    public TextLayoutModelAsTextNodeEnvironment(Source<TextLayoutModel> textLayoutModelSource) {
        this.textLayoutModelSource = textLayoutModelSource;
    }

    public TextLayoutModelAsTextNodeEnvironment(TextLayoutModel textLayoutModel) {
        // Wraps a fixed model so that the same model is returned on every lookup.
        this(new ConstantSource<>(textLayoutModel));
    }

    public void repaint() {
    }

    private TextLayoutModel getTextLayoutModel() {
        TextLayoutModel textLayoutModel = textLayoutModelSource.get();

        return textLayoutModel;
    }

    public Font getFont() {
        return getTextLayoutModel().getFont();
    }

    /**
     * Registers on the model current at this call; the listener stays on that model even if the
     * source later yields another one.
     */
    public void addLayoutSettingListener(LayoutSettingListener listener) {
        TextLayoutModel textLayoutModel = getTextLayoutModel();

        textLayoutModel.addSidePanelListener(new LayoutSettingListenerAsSidePanelListener(listener));
    }

    private static class LayoutSettingListenerAsSidePanelListener implements SidePanelListener {

        private final LayoutSettingListener listener;

        public LayoutSettingListenerAsSidePanelListener(LayoutSettingListener listener) {
            this.listener = listener;
        }

        public void modelChanged(SidePanelModel model, SidePanelEvent event) {
            // Events marked as causing no visual change are dropped, so layout listeners hear only
            // about changes that affect drawing.
            if(event instanceof SidePanelNoVisualChangeEvent) {
                return;
            }

            listener.onLayoutSettingsChanged();
        }
    }

}
