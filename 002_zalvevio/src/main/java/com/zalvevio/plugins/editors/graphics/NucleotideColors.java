/*
 * Supplies a color table sized to the full DNA alphabet, gray by default, with fixed colors in the
 * first four slots. Each call returns a new array that callers may change.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;
import java.util.Arrays;

class NucleotideColors {

   // ============================== Static stuff ==============================================//
   static Color[] createDefaultColors() {
      Color[] defaultColor = new Color[dnaAlphabet.sizeFull()];
      Arrays.fill(defaultColor, Color.GRAY);

      defaultColor[0] = new Color(227,60,33);
      defaultColor[1] = new Color(96,96,231);
      defaultColor[2] = new Color(245,245,13);
      defaultColor[3] = new Color(144,206,45);

      return defaultColor;
   }


   /**
    * Set during class initialisation, before any call to createDefaultColors can read it.
    */
   private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

}
