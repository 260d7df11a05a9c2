package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.free.editors.framework.EditorArea;

/**
 * Told when another editor area of a workspace becomes the current one.
 */
public interface WorkspaceEditorAreaListener {

    /**
     * @param oldArea the area that was current before, may be null
     * @param newArea the area that is current now, may be null
     */
    public void currentEditorAreaChanged(EditorArea oldArea, EditorArea newArea);
}
