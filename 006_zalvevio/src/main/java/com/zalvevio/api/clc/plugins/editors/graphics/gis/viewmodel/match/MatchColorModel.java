package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

/**
 * Settings for rendering read data (belonging to an aligned sequence). What colors should be used, etc.
 */
public interface MatchColorModel extends TrackSessionViewModel {
	String ID = "MatchTrackColor";
    String AMBIGUOUS_VARIANT_PROPERTY = "ambiguousVariant";
    String DELETION_VARIANT_PROPERTY = "deletionVariant";

    public enum ReadTypeEnum {
        FORWARD, REVERSE, PAIRED, PAIRED_REVERSE, AMBIGUOUS
    }
	
    /**
     * Each ReadTypeEnum category has its own normal and dim color.
     */
    Color getReadColor(final ReadTypeEnum readTypeEnum);
	Color getDimReadColor(final ReadTypeEnum readTypeEnum);
	/**
	 * The symbol is passed as a boxed Byte residue code, not as a primitive.
	 */
	Color getSymbolColor(final Byte sym);
	Color getSemiTransparentSymbolColor(final Byte symbol);
}
