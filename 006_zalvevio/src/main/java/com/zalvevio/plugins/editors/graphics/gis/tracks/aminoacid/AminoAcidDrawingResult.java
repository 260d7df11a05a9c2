/*
 * Marker type with no methods, for amino acid drawing results.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

public interface AminoAcidDrawingResult
{
}
