/*
 * Declares a track view model that turns an amino-acid byte into fill, start-text and text colors
 * according to the current ColorMode.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

public interface AminoAcidColorModeModel extends TrackSessionViewModel {
	public static final String ID = "AminoAcidColorModeModel";
	public static final String AMINO_ACID_COLOR_MODE_PROPERTY = "color mode";

	public enum ColorMode {
		GRAY( "Gray" ), GROUP( "Group" ), POLARITY( "Polarity" ), RASMOL( "Rasmol" );
		public static final ColorMode DEFAULT = GROUP;
		private String name;

		private ColorMode( String name ) {
			this.name = name;
		}

		/**
		 * Returns the label given to the constructor, so POLARITY prints as Polarity rather than
		 * as its constant name.
		 */
		public String toString() {
			return name;
		}
	}

	public Color getColor( byte aminoAcid );

	public Color getStartTextColor( byte aminoAcid );

	public Color getTextColor( byte aminoAcid );

	public ColorMode colorMode();
}
