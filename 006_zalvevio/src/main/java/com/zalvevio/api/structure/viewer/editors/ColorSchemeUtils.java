/*
 * Builds palettes of visually distinct colors as RGB Vector3 values with components in 0..1. The
 * no-argument generateDistinctColors converts a fixed list of 37 HSB colors, shuffled with a
 * seeded Random so the order is the same on every run, and ColorScheme uses it for ID_COLORS. The
 * sized overload advances the hue by the golden ratio conjugate for each color and calls
 * correctionToAvoidElement for O, N and S in turn, shifting hues that land too close to those
 * elements' own colors.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.math.Vector3;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class ColorSchemeUtils {

    private ColorSchemeUtils() {
    }
    /**
     * Hue step per generated color; its repeated fractional parts spread the hues around the
     * circle without an early repeat.
     */
    private static final double GOLDEN_RATIO_CONJUGATE = 0.618033988749895;

    /**
     * Returns a modifiable list; ColorScheme wraps it as unmodifiable.
     */
    static List<Vector3> generateDistinctColors() {

        List<Color> colors = new ArrayList<Color>();
        // Fixed palette of distinct colors, shuffled deterministically below.
        colors.add(Color.getHSBColor((float) 0.083, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.125, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.167, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.25, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.417, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.5, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.542, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.583, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.833, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 1, (float) 0.835, (float) 0.536));
        colors.add(Color.getHSBColor((float) 0.042, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.083, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.167, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.25, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.292, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.417, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.5, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.542, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.583, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.625, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.667, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.708, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.75, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.792, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.833, (float) 0.795, (float) 0.864));
        colors.add(Color.getHSBColor((float) 0.917, (float) 0.795, (float) 0.864));

        colors.add(Color.getHSBColor((float) 0.083, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.208, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.292, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.417, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.542, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.583, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.667, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.708, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.792, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.833, (float) 0.477, (float) 0.914));
        colors.add(Color.getHSBColor((float) 0.958, (float) 0.477, (float) 0.914));

        // The fixed seed keeps the mapping from id to color the same between runs; changing the
        // seed or the list above changes the color of every id.
        Collections.shuffle(colors, new Random(1));

        List<Vector3> rgbColors = new ArrayList<Vector3>();
        for (Color hsbColor : colors) {
            // java.awt.Color channels are 0..255, so dividing by 255.0 gives the 0..1 components
            // Vector3 uses.
            rgbColors.add(new Vector3(hsbColor.getRed() / 255.0, hsbColor.getGreen() / 255.0, hsbColor.getBlue() / 255.0));
        }

        return rgbColors;
    }

    /**
     * Golden ratio generation technique, with hues adjusted to avoid the element colors of O, N and S.
     */
    public static List<Vector3> generateDistinctColors(int numberOfColors,
                                                       float saturation, float brightness) {
        // Zero gives an empty list; a negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<Vector3> colors = new ArrayList<Vector3>(numberOfColors);
        float hue = 0f;

        for (int i = 0; i < numberOfColors; i++) {
            // The hue keeps growing past 1 (0.618, 1.236, 1.854, ...); Color.getHSBColor uses only
            // its fractional part, so 1.236 acts as 0.236. The compound assignment narrows the
            // double step to float.
            hue += GOLDEN_RATIO_CONJUGATE;
            float alteredhue = hue;

            // Each correction sees the hue already shifted by the previous one, so the order O, N,
            // S matters.
            alteredhue += correctionToAvoidElement(Element.O, alteredhue);
            alteredhue += correctionToAvoidElement(Element.N, alteredhue);
            alteredhue += correctionToAvoidElement(Element.S, alteredhue);

            Color hsbColor = Color.getHSBColor(alteredhue, saturation, brightness);
            colors.add(new Vector3(hsbColor.getRed() / 255.0, hsbColor.getGreen() / 255.0, hsbColor.getBlue() / 255.0));
        }

        // Unlike the no-argument overload, this list is returned unmodifiable.
        return Collections.unmodifiableList(colors);
    }

    /**
     *
     * If currentHue is close to the hue of atom e then shift it slightly away and give delta-hue as output If calling this multiple times remember to do it
     * as currenthue += correctionToAvoidElement(...)
     */
    private static double correctionToAvoidElement(Element e, float currentHue) {
        Vector3 elementRGB = e.getRGBColor();
        // Distance on the 0..1 hue circle, about 3.5% of a full turn, within which a hue counts as
        // too close.
        double threshold = 0.035;
        // The element color's 0..1 components are scaled back to 0..255 ints, truncating, so that
        // RGBtoHSB can yield its hue.
        float[] hsbVec = Color.RGBtoHSB((int) (255 * elementRGB.getX()), (int) (255 * elementRGB.getY()), (int) (255 * elementRGB.getZ()), null);
        float elementHue = hsbVec[0];

        // Compares the fractional part of the hue with the element hue; a difference above 0.5 is
        // wrapped to the negative side, so hue 0.98 against element hue 0.02 gives 0.96, then
        // -0.04.
        double closeness = currentHue - Math.floor(currentHue) - elementHue;
        if (closeness > 1.0 - closeness) {
            closeness = -1.0 + closeness;
        }

        // The shift is a fixed 0.035, not a move to the threshold edge: closeness 0.01 returns
        // +0.035, leaving the hue 0.045 above the element; exactly 0 takes this first branch and
        // shifts upward.
        if (closeness < threshold && closeness >= 0) {
            return threshold;
        } else if (closeness > -threshold && closeness <= 0) {
            return -threshold;
        }

        return 0.0;
    }
}
