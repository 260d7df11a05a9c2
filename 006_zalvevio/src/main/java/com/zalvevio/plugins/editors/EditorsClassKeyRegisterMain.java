/*
 * Defines two string constants holding fully qualified editor class names, in the same form that
 * the restriction editors here return from getClassKey.
 */
package com.zalvevio.plugins.editors;

public class EditorsClassKeyRegisterMain {
    public static final String FREE_TRACK_LIST_EDITOR_CLASS_KEY = "com.zalvevio.plugins.editors.graphics.gis.tracks.FreeTrackContainerEditor";
    public static final String FREE_SINGLE_TRACK_EDITOR_CLASS_KEY = "com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.FreeSingleTrackEditor";
}
