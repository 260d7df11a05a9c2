/*
 * Built-in color schemes, each tied to an alphabet and a key into that alphabet's "color"
 * annotation. The colors are resolved once, at construction, into an array with one entry per full
 * alphabet symbol, and any symbol without an annotated color stays gray. getDefaultProvider
 * chooses a Rasmol scheme by alphabet, and getProviders lists the schemes whose alphabet is the
 * same instance.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SymbolColorProviders implements SymbolColorProvider {

	RASMOL_DNA("Rasmol", "rasmol_dna", AlphabetTools.getDnaAlphabet(), "rasmol"), RASMOL_RNA("Rasmol", "rasmol_rna",
			AlphabetTools.getRnaAlphabet(), "rasmol"), RASMOL_PROTEIN("Rasmol", "rasmol_protein",
					AlphabetTools.getProteinAlphabet(), "rasmol"), TRACE("Trace", "trace", AlphabetTools.getDnaAlphabet(),
							"trace"), POLARITY("Polarity", "polarity", AlphabetTools.getProteinAlphabet(), "polarity");

	public static SymbolColorProvider getDefaultProvider(Alphabet alphabet) {
		// Compares alphabets by identity; any other alphabet, or null, falls through to the
		// protein scheme.
		if (alphabet == AlphabetTools.getDnaAlphabet()) {
			return RASMOL_DNA;
		} else if (alphabet == AlphabetTools.getRnaAlphabet()) {
			return RASMOL_RNA;
		} else {
			return RASMOL_PROTEIN;
		}
	}

	public static List<SymbolColorProvider> getProviders(Alphabet alphabet) {
		List<SymbolColorProvider> result = new ArrayList<SymbolColorProvider>();
		for (SymbolColorProviders c : SymbolColorProviders.values()) {
			// An identity match, so only the exact alphabet instance matches; constants made with
			// the array constructor have a null alphabet and match only null.
			if (c.alphabet == alphabet) {
				result.add(c);
			}
		}
		return result;
	}

	private final String name;
	private final String id;
	private final Alphabet alphabet;
	private final Color[] colors;

	private SymbolColorProviders(String name, String id, Alphabet alphabet, String key) {
		this.name = name;
		this.id = id;
		this.alphabet = alphabet;
		this.colors = getColors(alphabet, key);
	}

	private SymbolColorProviders(String name, String id, Color[] colors) {
		this.name = name;
		this.id = id;
		this.alphabet = null;
		this.colors = colors;
	}

	private static Color[] getColors(Alphabet alphabet, String key) {
		Color[] result = new Color[alphabet.sizeFull()];
		// Gray is the fallback for every symbol, including all symbols when the alphabet has no
		// color annotation.
		Arrays.fill(result, Color.GRAY);
		ArrayAnnotationData data = (ArrayAnnotationData) alphabet.getAnnotation("color");
		if (data != null) {
			for (byte b = 0; b < result.length; b++) {
				// Looks up each symbol's color by its synonym under this scheme's key.
				Color c = (Color) data.getAnnotation(key, alphabet.getSynonym(b));
				if (c != null) {
					result[b] = c;
				}
			}
		}
		return result;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public byte getMaxSymbol() {
		// The table length becomes the symbol count that DefaultSymbolColorModel uses to size its
		// arrays.
		return (byte) colors.length;
	}

	@Override
	public Color getColor(byte symbol) {
		return colors[symbol];
	}

	@Override
	public String toString() {
		// The display text is the name, not the id.
		return name;
	}

}
