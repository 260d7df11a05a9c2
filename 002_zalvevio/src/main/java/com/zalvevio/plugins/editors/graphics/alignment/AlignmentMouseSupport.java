package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.event.MouseEvent;

/**
 * Mouse support used by alignment nodes to create their mouse handlers.
 */
public interface AlignmentMouseSupport {
    SequenceTypeEditor getEditor();

    void refresh();

    /**
     * Returns the position that the user clicked on.
     */
    SequenceRange getPosition2(final MouseEvent mouseEvent);

    MousePositionRange getMouseRange(final MouseEvent mouseEvent);

    /**
     * Takes the same SequenceRange type that getPosition2 returns.
     */
    void setPosition2(final SequenceRange position);
}
