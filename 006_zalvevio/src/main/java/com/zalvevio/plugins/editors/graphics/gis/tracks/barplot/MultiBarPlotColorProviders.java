/*
 * Supplies the color arrays for the segments of a stacked bar plot: DISTINCT asks ColorTools for
 * an array of mutually different colors, while RASMOL and TRACE take per-symbol colors from the
 * DNA alphabet's "color" annotation under their own key. DEFAULT points at DISTINCT, and toString
 * gives the display name rather than the id.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.util.Arrays;

public enum MultiBarPlotColorProviders implements MultiBarPlotColorProvider {
	DISTINCT("distinct", "Default") {
		public Color[] getColors(int length) {
			return ColorTools.getDifferentColorArray( length );
		}
	},
	RASMOL("rasmol", "Rasmol") {
		public Color[] getColors(int length) {
			return getDnaColors("rasmol", length);
		}		
	},
	TRACE("trace", "Trace") {
		public Color[] getColors(int length) {
			return getDnaColors("trace", length);
		}		
	};
	
	public static final MultiBarPlotColorProviders DEFAULT = DISTINCT;
	
	
	private final String id;
	private final String name;
	
	private MultiBarPlotColorProviders(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * The result always has the requested length and starts all gray; only slots 0 up to
	 * min(length, dna.sizeFull()) - 1 can take an annotated color, looked up by the synonym of
	 * that symbol index. If the alphabet has no color annotation, or a symbol has no color under
	 * this key, that slot stays gray, and any slots beyond the alphabet's size stay gray too.
	 */
	private static Color[] getDnaColors(String key, int length) {
		Alphabet dna = AlphabetTools.getDnaAlphabet();
		
		Color[] result = new Color[length];
		Arrays.fill(result, Color.GRAY);
		ArrayAnnotationData data = (ArrayAnnotationData) dna.getAnnotation("color");
		if (data != null) {
			int n = Math.min(result.length, dna.sizeFull());
			for (byte b = 0; b < n; ++b) {
				Color c = (Color) data.getAnnotation(key, dna.getSynonym(b));
				if (c != null) {
					result[b] = c;
				}
			}
		}
		return result;
	}
	
}
