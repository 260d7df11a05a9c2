/*
 * Drawing result with no state, implementing AminoAcidDrawingResult.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

public class AminoAcidAfterEndDrawingResult implements AminoAcidDrawingResult
{
}
