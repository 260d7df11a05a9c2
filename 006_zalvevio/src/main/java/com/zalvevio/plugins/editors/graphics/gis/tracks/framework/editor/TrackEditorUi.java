package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds properties and labels common between different track editors
 *
 */
public class TrackEditorUi {

    /**
     * Marker character that formatChromosome appends, after a space, to circular chromosomes only.
     */
    public static final char CIRCULAR_CHAR = (char)(0x21bb);

    /**
     * Navigation side panel
    */
    public static final String NAVIGATION_SIDE_PANEL_TITLE  = "Navigation";
    public static final String CHROMOSOME_WIDGET_NAME       = "chromosome";

    /**
     * Search
    */
    public static final String SEARCH_SIDE_PANEL_TITLE      = "Find";
    public static final String SEARCH_BUTTON_WIDGET_NAME    = "SearchButton";
    public static final String SEARCH_TEXT_WIDGET_NAME      = "SearchText";

    /**
     * Insertion tracks
    */
    public static final String INSERTION_TRACKS_SIDE_PANEL_TITLE = "Insertions";
    public static final String INSERTION_TRACKS_SIDE_PANEL_NAME  = "Insertions";

    /**
     * Calculus track editor
    */
    public static final String CALCULUS_TRACK_EDITOR_SIDE_PANEL_TITLE  = "Calculus track editor";

    /**
     * Layout
    */
    public static final String LAYOUT_SIDE_PANEL_TITLE = "Layout";
    public static final String TRACKS_SIDE_PANEL_TITLE = "Track layout";
    public static final String RULER_WIDGET_NAME       = "ruler";
    public static final String TICKS_WIDGET_NAME       = "ticks";
    public static final String FRAME_LOCK_WIDGET_NAME  = "frame lock";
    public static final String SOURCES_WIDGET_NAME     = "sources";

    public static final boolean RULER_SHOWN_BY_DEFAULT           = true;
    public static final boolean TICKS_SHOWN_BY_DEFAULT           = true;
    public static final boolean FRAMES_LOCKED_BY_DEFAULT         = true;
    public static final boolean SOURCES_SHOWN_BY_DEFAULT         = true;
    public static final boolean EXPANDED_REGIONS_SHOWN_BY_DEFAULT = false;
    private TrackEditorUi() {
        // Static utility class
    }

    /**
     * Example: a circular chromosome named chr1 of length 1234567 gives "chr1 (1,234,567bp)"
     * followed by a space and CIRCULAR_CHAR. The grouping separator follows the default locale. A
     * null chromosome throws NullPointerException.
     */
    public static String formatChromosome(Chromosome chromosome) {
        // TODO: use a strategy pattern to allow plugins to customize track selection shown
        return String.format("%s (%,dbp)", chromosome.getName(), chromosome.getLength()) + (chromosome.isCircular() ? " " + CIRCULAR_CHAR : "");
    }

    public static String formatTrack(Track<?> track) {
        // TODO: use a strategy pattern to allow plugins to customize track selection shown
        return track.getName();
    }

    /**
     * Shared by every editor in the JVM. Read and write it only through the synchronized static
     * methods below, which guard it.
     */
    private static Map<TrackType<?>, String> helpText = new HashMap<TrackType<?>, String>();

    /**
     * Registers as help text to show for the given track type.
     * @param trackType track type
     * @param text help text to show
     */
    public static synchronized void registerHelpText(TrackType<?> trackType, String text) {
        // A later registration for the same track type replaces the earlier text.
        helpText.put(trackType, text);
    }

    /**
     * Gets the help text for the given track type, if such has been provided through {@link #registerHelpText(com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType, String)}
     * calls.
     */
    public static synchronized String getHelpText(TrackType<?> trackType) {
        // Null when no text has been registered for this track type.
        return helpText.get(trackType);
    }
}
