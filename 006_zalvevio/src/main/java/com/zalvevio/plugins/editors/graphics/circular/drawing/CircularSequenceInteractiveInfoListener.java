/*
 * Passes sequence info changes on to the circular view: each graph toggle or graph change rebuilds
 * the root node with revalidation and repaint. The editor is told its user state changed on every
 * toggle, but on a graph change only when the event involves user state.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;

public class CircularSequenceInteractiveInfoListener extends SequenceInfoAdapter implements SequenceInfoListener {

    private final CircularRootNode rootNode;
    private final SequenceTypeEditor editor;

    public CircularSequenceInteractiveInfoListener(CircularRootNode rootNode, SequenceTypeEditor editor) {
        this.rootNode = rootNode;
        this.editor = editor;
    }

    @Override
    public void showGraphChanged(int index, boolean show) {
        rootNode.redraw( true );
        editor.userStateChanged();
    }

    @Override
    public void graphChanged( boolean userStateInvolved ) {

        rootNode.redraw( true );
        if ( userStateInvolved )
			editor.userStateChanged();
    }
}
