/*
 * Declares an editor that is also an EditorReferencesClcObject and hands out its TrackList through
 * getTrackList.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis;

import com.zalvevio.api.clc.editors.EditorReferencesClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.editors.framework.Editor;

public interface TrackListEditor extends Editor, EditorReferencesClcObject{
	TrackList getTrackList();
}
