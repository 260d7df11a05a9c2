/*
 * Picks an RGB color, as a Vector3, for an atom or for a non-atom object identified by an integer
 * id, depending on which scheme instance is used. The named schemes are singletons built in the
 * static block, and each one registers itself by name in colorSchemeLookup. fromSerializedString
 * and asSerializedString use that map to turn schemes into strings and back; custom schemes hold a
 * fixed color and are written as "CustomColor:r,g,b" or "CustomCarbonColor:r,g,b". getColor
 * compares the instance by identity against the constants and passes temperature, partial charge
 * or solvation values through normalizeScale and the blue-white-red gradient, while ID schemes
 * index the ID_COLORS palette.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specifies how to assign color to the 3D objects being shown. Instances are immutable. Named schemes are available as constants; custom schemes
 * carry a fixed RGB color, either for all atoms or for carbon atoms only.
 */
public class ColorScheme {

    /**
     * Palette built once by ColorSchemeUtils and wrapped unmodifiable; getIdColor wraps ids around
     * its size.
     */
    public static final List<Vector3> ID_COLORS;
    /**
     * Used to color element atoms. Atom color specification.
     */
    public static final ColorScheme ELEMENT;
    public static final ColorScheme TEMPERATURE; // temperature
    public static final ColorScheme ID; // distinct ring colors
    public static final ColorScheme WHITE;
    public static final ColorScheme CARBON_ID;
    public static final ColorScheme SECONDARY_STRUCTURE_OR_TYPE;
    public static final ColorScheme RESIDUE_NUMBER;
    public static final ColorScheme RESIDUE_TYPE;
    public static final ColorScheme ELECTRO_STATIC;
    public static final ColorScheme HYDROPHOBICITY;
    // Secondary structure colors
    public static final Vector3 COIL_COLOR = new Vector3(0.6);
    public static final Vector3 HELIX_COLOR = new Vector3(0, 0, 1);
    public static final Vector3 SHEET_COLOR = new Vector3(1, 0, 0);
    public static final Vector3 OTHER_COLOR = new Vector3(1, 1, 1);
    // Temperature/residue number/gradient colors
    public static final Vector3 RED = new Vector3(1, 0, 0);
    public static final Vector3 GREEN = new Vector3(0, 1, 0);
    public static final Vector3 BLUE = new Vector3(0, 0, 1);
    public static final Vector3 COLOR_WHITE = Vector3.UNIT;
    public static final Vector3 DEFAULT_RING_COLOR;
    private static final String CUSTOM_CARBON_TYPE = "CustomCarbon";
    private static final String CUSTOM_COLOR_TYPE = "Custom";
    private static final Pattern CUSTOM_COLOR_PATTERN = Pattern.compile("CustomColor:(\\d{1,3})\\,(\\d{1,3})\\,(\\d{1,3})");
    private static final Pattern CUSTOM_CARBON_PATTERN = Pattern.compile("CustomCarbonColor:(\\d{1,3})\\,(\\d{1,3})\\,(\\d{1,3})");

    static {
        // ID_COLORS is built first so it is ready before any scheme can be asked for a color.
        ID_COLORS = Collections.unmodifiableList(ColorSchemeUtils.generateDistinctColors());
        ELEMENT = new ColorScheme("ELEMENT");
        TEMPERATURE = new ColorScheme("TEMPERATURE");
        ID = new ColorScheme("ID");
        // WHITE is both a registered constant and a carrier of customColor, so getColor returns
        // white for every atom through the customColor branch, yet it serializes as "WHITE".
        WHITE = new ColorScheme("WHITE", Color.white);
        CARBON_ID = new ColorScheme("CARBON_ID");
        SECONDARY_STRUCTURE_OR_TYPE = new ColorScheme("SECONDARY_STRUCTURE_OR_TYPE");
        RESIDUE_NUMBER = new ColorScheme("RESIDUE_NUMBER");
        RESIDUE_TYPE = new ColorScheme("RESIDUE_TYPE");
        ELECTRO_STATIC = new ColorScheme("ELECTRO_STATIC");
        HYDROPHOBICITY = new ColorScheme("HYDROPHOBICITY");
        DEFAULT_RING_COLOR = new Vector3(0.5);
    }
    /**
     * Left without an initializer on purpose: it is declared after the static block, so an
     * initializer here would run afterwards and discard the constants already registered;
     * addConstantColorSchemes creates the map lazily instead.
     */
    private static Map<String, ColorScheme> colorSchemeLookup;
    private final Vector3 customColor;
    private final String constantName;

    /**
     * Named-scheme constructor; the instance registers itself under constantName so
     * fromSerializedString can return this same object.
     */
    private ColorScheme(String constantName) {
        this.constantName = constantName;
        customColor = null;
        addConstantColorSchemes(this);
    }

    private ColorScheme(String constantName, Color c) {
        this(c, constantName);
        addConstantColorSchemes(this);
    }

    /**
     * Used directly by the custom factories; unlike the two constructors above, it does not
     * register the instance, so custom schemes never appear in colorSchemeLookup.
     */
    private ColorScheme(Color c, String type) {
        this.customColor = Vector3.fromColor(c);
        this.constantName = type;
    }

    private static void addConstantColorSchemes(ColorScheme cs) {
        if (colorSchemeLookup == null) {
            colorSchemeLookup = new HashMap<String, ColorScheme>();
        }
        colorSchemeLookup.put(cs.constantName, cs);
    }

    /**
     * Returns a fixed value per atom class that HYDROPHOBICITY maps to a color: aromatic carbon
     * 0.6, other carbon 4.0, nitrogen with partial charge above 0.2 gives -39.2, oxygen below -0.2
     * gives -20.5, any other N or O gives -17.4, sulfur -6.4, and every other element 0.0.
     */
    public double getFixedSolvationParameter(Atom a) {
        if (a.getElement().isC()) {
            if (a.getBasicType().aromaticity == BasicAtomType.Aromaticity.AROMATIC) {
                return 0.6;
            } else {
                return 4.0;
            }
        } else if (a.getElement().isN() || a.getElement().isO()) {
            if (a.getElement().isN() && a.getPartialCharge() > 0.2) {
                return -39.2;
            } else if (a.getElement().isO() && a.getPartialCharge() < -0.2) {
                return -20.5;
            } else {
                return -17.4;
            }
        } else if (a.getElement().isS()) {
            return -6.4;
        }
        return 0.0;
    }

    /**
     * Negative ids are logged and treated as 0; others wrap modulo the palette size, so with the
     * 37 palette entries id 40 uses index 3.
     */
    private Vector3 getIdColor(int id) {
        if (id < 0) {
            Logger.clcWarn("getIdColor called with negative id");
            id = 0;
        }
        return ID_COLORS.get(id % ID_COLORS.size());
    }

    public Vector3 getCustomColor() {
        return customColor;
    }

    public Vector3 getColor(Atom a, int id) {
        if (a == null) {
            // With no atom, only ID and CARBON_ID use the id; every other scheme gives its custom
            // color or the grey DEFAULT_RING_COLOR.
            if (this == ID || this == CARBON_ID) {
                return getIdColor(id);
            } else {
                // these are valid cases if these are specified for non-atoms,
                // don't warn!
                if (customColor != null) {
                    return customColor;
                }
                return DEFAULT_RING_COLOR;
            }
        }
        // Schemes are compared by identity, which works because named schemes exist once and
        // fromSerializedString returns the registered instance.
        if (this == ELEMENT) {
            return a.getElement().getRGBColor();
        } else if (this == TEMPERATURE) {
            if (!Double.isNaN(a.getTemperature())) {
                return getTemperatureColor(a.getTemperature());
            } else {
                // A NaN temperature gives Vector3.UNIT, the same value as COLOR_WHITE.
                return Vector3.UNIT;
            }
        } else if (this == ID) {
            return getIdColor(id);
        } else if (this == CARBON_ID) {
            if (a.isC()) {
                return getIdColor(id);
            } else {
                return a.getElement().getRGBColor();
            }
        } else {
            // This branch comes before the ELECTRO_STATIC and HYDROPHOBICITY checks; those two
            // have no customColor, so they never enter it.
            if (customColor != null) {
                // The identity comparison holds because createCustomCarbon and
                // fromSerializedString both pass the CUSTOM_CARBON_TYPE constant itself.
                if (this.constantName == CUSTOM_CARBON_TYPE) {
                    if (a.isC()) {
                        return customColor;
                    } else {
                        return a.getElement().getRGBColor();
                    }
                } else {
                    return customColor;
                }
            } else if (this == ELECTRO_STATIC) {
                double charge = a.getPartialCharge();
                // The scale is inverted: charge -0.02 or lower gives position 1 (the RED end), 0
                // gives 0.5 (white), and +0.02 or higher gives 0 (BLUE).
                return getTemperatureGradient(1 - normalizeScale(charge, -0.02, 0.02));

            } else if (this == HYDROPHOBICITY) {
                // Passing min 4.0 and max -20.0 reverses the scale: carbon at 4.0 maps to 0 (blue
                // end), sulfur at -6.4 maps to 10.4/24, about 0.43, and values of -20.0 or lower
                // clamp to 1 (red end).
                return getTemperatureGradient(normalizeScale(getFixedSolvationParameter(a), 4.0, -20.0));
            } else {
                // Reached by the remaining named schemes, such as SECONDARY_STRUCTURE_OR_TYPE,
                // RESIDUE_NUMBER and RESIDUE_TYPE, so their atoms come out white here.
                return new Vector3(1.0, 1.0, 1.0); // white
            }
        }


    }

    /**
     * Each call builds a new, unregistered instance, so it never equals a named constant and
     * serializes through the CustomColor pattern.
     */
    public static ColorScheme createCustom(Color c) {
        return new ColorScheme(c, CUSTOM_COLOR_TYPE);
    }

    public static ColorScheme createCustomCarbon(Color c) {
        return new ColorScheme(c, CUSTOM_CARBON_TYPE);
    }

    public static Vector3 getSecondaryStructureColor(SecondaryStructureItem.SecondaryStructureType secondaryStructuretype) {
        switch (secondaryStructuretype) {
            case COIL:
                return COIL_COLOR;
            case HELIX:
                return HELIX_COLOR;
            case SHEET:
                return SHEET_COLOR;
            default:
                return OTHER_COLOR;
        }
    }

    /**
     * Piecewise gradient: each half is rescaled to 0..1, so 0 is BLUE, 0.5 is COLOR_WHITE, 1 is
     * RED, and 0.25 mixes BLUE and white with weight 0.5.
     */
    public static Vector3 getTemperatureGradient(double pos) {
        if (pos < 0.5) {
            return Vector3.mix(BLUE, COLOR_WHITE, pos * 2.0);
        } else {
            return Vector3.mix(COLOR_WHITE, RED, pos * 2.0 - 1.0);
        }
    }

    public static Vector3 getSimpleTemperatureGradient(double pos) {
        return Vector3.mix(BLUE, RED, pos);
    }

    /**
     * Same two-half layout as getTemperatureGradient, with GREEN at the midpoint instead of white.
     */
    public static Vector3 getRainbowGradient(double pos) {
        if (pos < 0.5) {
            return Vector3.mix(BLUE, GREEN, pos * 2.0);
        } else {
            return Vector3.mix(GREEN, RED, pos * 2.0 - 1.0);
        }
    }

    /**
     * Maps linearly so that minScaleValue gives 0 and maxScaleValue gives 1, then clamps; with min
     * 0 and max 100, 25 gives 0.25 and 150 gives 1. If min is above max the direction reverses,
     * and equal bounds leave a zero divisor, giving 0, 1 or NaN.
     */
    public static double normalizeScale(double val, double minScaleValue, double maxScaleValue) {
        val = (val - minScaleValue) / (maxScaleValue - minScaleValue);
        val = Math.max(0, Math.min(1, val));
        return val;
    }

    /**
     * -4.5 maps to blue, 0 to white and 4.5 to red; values outside that range clamp to the ends.
     */
    public static Vector3 getHydrophobicityColor(double hydrophobicityIndex) {
        return getTemperatureGradient(normalizeScale(hydrophobicityIndex, -4.5, 4.5));
    }

    /**
     * 0 maps to blue, 50 to white and 100 to red; values outside that range clamp to the ends.
     */
    public static Vector3 getTemperatureColor(double temperature) {
        return getTemperatureGradient(normalizeScale(temperature, 0, 100));
    }

    /**
     * Named constants are looked up first and return the shared instance. Otherwise the two custom
     * patterns are tried, and each builds a new instance. The patterns accept up to three digits
     * per component, but java.awt.Color throws IllegalArgumentException for values above 255, and
     * any other string ends in IllegalStateException.
     */
    public static ColorScheme fromSerializedString(String colorString) {
        if (colorSchemeLookup.containsKey(colorString)) {
            return colorSchemeLookup.get(colorString);
        }
        Matcher matcher = CUSTOM_COLOR_PATTERN.matcher(colorString);
        if (matcher.matches()) {
            int r = Integer.parseInt(matcher.group(1));
            int g = Integer.parseInt(matcher.group(2));
            int b = Integer.parseInt(matcher.group(3));
            return new ColorScheme(new Color(r, g, b), CUSTOM_COLOR_TYPE);
        }
        matcher = CUSTOM_CARBON_PATTERN.matcher(colorString);
        if (matcher.matches()) {
            int r = Integer.parseInt(matcher.group(1));
            int g = Integer.parseInt(matcher.group(2));
            int b = Integer.parseInt(matcher.group(3));
            return new ColorScheme(new Color(r, g, b), CUSTOM_CARBON_TYPE);
        }
        throw new IllegalStateException("Could not deserialize ColorScheme: " + colorString);
    }

    public String asSerializedString() {
        // Registered constants serialize as their bare name; only custom schemes reach the RGB
        // formatting below, in the form the two patterns parse back.
        if (colorSchemeLookup.containsKey(constantName)) {
            return constantName;
        }
        Color color = Vector3.toColor(customColor);
        if (constantName.equals(CUSTOM_COLOR_TYPE)) {
            return String.format("CustomColor:%s,%s,%s", color.getRed(), color.getGreen(), color.getBlue());
        } else if (constantName.equals(CUSTOM_CARBON_TYPE)) {
            return String.format("CustomCarbonColor:%s,%s,%s", color.getRed(), color.getGreen(), color.getBlue());
        }
        // Not reachable through the shown constructors; without assertions enabled it falls back
        // to the name of WHITE.
        assert false : "Unknown color type found.";
        return WHITE.constantName;
    }
}
