/*
 * Declares the drawing calls a symbol track's presentation model makes on its node: setting the
 * track height and drawing a single residue with its alphabet, font, colors and highlight flag,
 * plus the circular end markers.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndTrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;

public interface SymbolTrackSessionRenderer extends TrackSessionRenderer<SymbolTrackSessionRenderer>,
        CircularEndTrackSessionRenderer {
    void setHeight(double height);

    void drawResidue(int pos, byte residue, Alphabet alphabet, Font font, Color fgColor, Color bgColor, boolean highlight);
}
