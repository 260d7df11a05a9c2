package com.zalvevio.api.base.tools;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Color manipulation tools and standard colors.
 */
public final class ColorTools
{

    public static final Color BLACK = Color.BLACK;

    public static final Color BLUE = new Color( 0, 113, 180 );

    public static final Color CYAN = new Color( 12, 220, 239 );

    public static final Color DARK_GRAY = Color.DARK_GRAY;

    public static final Color GRAY = Color.GRAY;

    public static final Color GREEN = new Color( 90, 198, 40 );

    public static final Color LIGHT_GRAY = Color.LIGHT_GRAY;

    public static final Color MAGENTA = new Color( 217, 11, 235 );

    public static final Color ORANGE = new Color( 247, 142, 29 );

    public static final Color PINK = new Color( 240, 109, 112 );

    /**
     * Same components as PINK with red and green swapped.
     */
    public static final Color PINK_COMPLEMENT = new Color( 109, 240, 112 );

    public static final Color RED = new Color( 186, 19, 25 );

    public static final Color WHITE = Color.WHITE;

    public static final Color YELLOW = new Color( 240, 240, 10 );

    public static final Color OLIVE_GREEN = new Color( 141, 198, 63 );

    public static final Color BROWN = new Color( 104, 45, 16 );

    public static final Color BRIGHT_GREEN = new Color( 25, 240, 8 );

    public static final Color LIGHT_BLUE = new Color( 159, 202, 232 );

    /**
     * Blue-gray.
     */
    public static final Color GRAY_BLUE = new Color( 104, 104, 128 );

    /**
     * Green-gray.
     */
    public static final Color GRAY_GREEN = new Color( 104, 128, 104 );

    public static final Color LIGHT_GREEN = new Color( 173, 232, 159 );

    public static final Color LIGHT_RED = new Color( 232, 159, 159 );

    public static final Color PURPLE = new Color( 146, 39, 143 );

    public static final Color LIGHT_PURPLE = new Color( 198, 159, 232 );

    public static final Color GOLD = new Color( 200, 177, 47 );

    public static final Color PURPLE_BLUE = new Color( 135, 129, 189 );

    public static final Color SAND = new Color( 228, 228, 182 );

    public static final Color TURQUOISE = new Color( 0, 169, 157 );

    public static final Color WARM_YELLOW = new Color( 255, 194, 14 );

    public static final Color LIGHT_YELLOW = new Color( 232, 232, 159 );

    /**
     * Transparent color (alpha=0).
     */
    public static final Color TRANSPARENT = new Color( 0, 0, 0, 0 );

    /**
     * Standard CLC red (logo color)
     */
    public static final Color CLC_LOGO_RED = new Color( 220, 0, 0 );

    /**
     * Standard protein workbench color
     */
    public static final Color PROTEIN_WB_GREEN = new Color( 0, 220, 0 );

    /**
     * Standard DNA workbench color
     */
    public static final Color DNA_WB_BLUE = new Color( 62, 94, 209 );

    /**
     * Standard main workbench color
     */
    public static final Color MAIN_WB_YELLOW = new Color( 255, 200, 0 );

    /**
     * Standard RNA workbench color
     */
    public static final Color RNA_WB_PURPLE = new Color( 105, 15, 171 );

    public static final Color RNA_PURPLE = new Color( 85, 44, 143 );

    public static final Color RNA_BRATZ = new Color( 181, 0, 155 );

    public static final Color RNA_BROWN = new Color( 181, 116, 0 );

    public static final Color RNA_MINT = new Color( 0, 181, 101 );

    public static final Color RNA_SKY_BLUE = new Color( 0, 181, 226 );

    /* repeated color usage indicators */

    public static final Color BAR_PLOT = DNA_WB_BLUE;

    /**
     * BAR_PLOT and GRAPH both refer to the same DNA_WB_BLUE instance.
     */
    public static final Color GRAPH = DNA_WB_BLUE;


    /**
     * Not instantiable; every member is static.
     */
    private ColorTools()
    {

    }

    /**
     * Used when adjusting the lighter or darker methods
     */
    private static final float COLOR_CHANGE = 0.2f;


    /**
     * Get a lighter version of this color, lightened twice.
     * 
     * @param c Color
     * @return Lighter color
     */
    public static Color getDoubleLighter( final Color c )
    {
        // Each step raises the sum of the components' 1.5 powers by about COLOR_CHANGE, so about
        // 0.4 in total.
        return getLighter( getLighter( c ) );
    }


    /**
     * Get a darker version of this color, darkened twice.
     * 
     * @param c Color
     * @return Darker color
     */
    public static Color getDoubleDarker( final Color c )
    {
        // Lowers that sum by 0.4 in total, or reaches black sooner.
        return getDarker( getDarker( c ) );
    }


    /**
     * Get a lighter version of this color.
     * 
     * @param c Color
     * @return Lighter color
     */
    public static Color getLighter( final Color c )
    {
        // Lightens by moving every component toward 1 by one shared factor, y = 1 - x(1 - c), with
        // x chosen so the sum of y^1.5 is COLOR_CHANGE above the old sum s. Alpha is dropped, so
        // the result is opaque.
        final float[] rgb = c.getColorComponents( null );
        final double s = Math.pow( rgb[0], 1.5 ) + Math.pow( rgb[1], 1.5 ) + Math.pow( rgb[2], 1.5 );
        double x = 0.8;
        // Two Newton steps from x = 0.8 approximate the root of f(x) = sum(y^1.5) - s -
        // COLOR_CHANGE, and df is its derivative. For black, s = 0: x goes from 0.8 to about
        // 0.834, near the exact 0.836, so each component becomes about 0.16 (about 42 of 255).
        for( int i = 0; i < 2; i++ )
        {
            double f = -s - COLOR_CHANGE;
            double df = 0;
            for( int j = 0; j < 3; j++ )
            {
                final double y = 1 - x * ( 1 - rgb[j] );
                final double sy = Math.sqrt( y );
                f += y * sy;
                df += ( rgb[j] - 1 ) * 1.5 * sy;
            }
            // df is 0 only when every component is 1. White then stays white, because 1 - x * 0 =
            // 1 for any x.
            if( df != 0 )
            {
                x = x - f / df;
            }
        }
        for( int i = 0; i < 3; i++ )
        {
            rgb[i] = 1.0f - (float)x * ( 1 - rgb[i] );

            rgb[i] = Math.min( 1.0f, Math.max( 0f, rgb[i] ) ); // Fix for numeric/rounding errors
        }
        return new Color( rgb[0], rgb[1], rgb[2] );
    }


    /**
     * Gets a darker version of this color.
     * 
     * @param c Color
     * @return Darker color
     */
    public static Color getDarker( final Color c )
    {
        final float[] rgb = c.getColorComponents( null );
        final double s = Math.pow( rgb[0], 1.5 ) + Math.pow( rgb[1], 1.5 ) + Math.pow( rgb[2], 1.5 );
        // Colors whose sum is at most 0.2 go straight to black. This also keeps the division from
        // seeing s = 0 and the power from seeing a negative base.
        if( s - COLOR_CHANGE <= 0 )
        {
            return Color.BLACK;
        }
        // Scaling all components by x multiplies the sum of c^1.5 by x^1.5, so this x lowers that
        // sum by exactly COLOR_CHANGE. For white, s = 3 and x = (2.8 / 3)^(2/3), about 0.955, or
        // about 243 per component. Alpha is dropped.
        final double x = Math.pow( ( s - COLOR_CHANGE ) / s, 1. / 1.5 );
        rgb[0] *= x;
        rgb[1] *= x;
        rgb[2] *= x;
        return new Color( rgb[0], rgb[1], rgb[2] );
    }


    /**
     * Returns the color where the alpha channel is adjusted with the given factor
     */
    public static Color getAlphaAdjusted( Color color, float alphaFactor )
    {
        float[] rgba = color.getRGBComponents( null );
        // The scaled alpha must stay within 0..1, or the Color constructor throws
        // IllegalArgumentException. A factor above 1 on an opaque color does this.
        return new Color( rgba[0], rgba[1], rgba[2], rgba[3] * alphaFactor );
    }


    /**
     * Sets the alpha value to 20% of the original value.
     */
    public static Color getMoreTransparent( Color c )
    {
        return getAlphaAdjusted( c, 0.2f );
    }


    /**
     * Gets an array with n different colors. First uses the hand-picked colour array, then the colour series are
     * generated with a flip-flop preference for dark and light colors {dark, light, dark2, light2,...}
     * 
     * @param n length of color array
     * @return array with almost unique colors
     * @see #DISTINCT
     */
    public static Color[] getDifferentColorArray( int n )
    {
        final Color[] ret = new Color[n];
        // The first min(n, 17) entries come from DISTINCT. Each later entry is darkened or
        // lightened from the one 17 places earlier, which may itself be derived: index 17 is a
        // darker red, 18 a lighter green, and 34 a lighter version of index 17. Entries can
        // repeat. n = 0 gives an empty array, and a negative n throws NegativeArraySizeException.
        int q = Math.min( n, DISTINCT.length );
        System.arraycopy( DISTINCT, 0, ret, 0, q );
        for( int i = q; i < n; i++ )
        {
            if( ( i - q ) % 2 == 0 )
            {
                ret[i] = getDarker( ret[i - q] );
            }
            else
            {
                ret[i] = getLighter( ret[i - q] );
            }
        }
        return ret;
    }


    public static Color deriveColor( Color c, int dred, int dgreen, int dblue )
    {
        // Each channel is clamped to 0..255 so the Color constructor accepts it. Alpha is not
        // carried over.
        int red = Math.min( c.getRed() + dred, 255 );
        red = Math.max( red, 0 );
        int green = Math.min( c.getGreen() + dgreen, 255 );
        green = Math.max( green, 0 );
        int blue = Math.min( c.getBlue() + dblue, 255 );
        blue = Math.max( blue, 0 );

        return new Color( red, green, blue );
    }


    /**
     * These must be declared above DISTINCT, whose initializer names them directly. Though some
     * match public constants in value, they are separate objects.
     */
    private static final Color DISTINCT_CLC_RED = new Color( 220, 0, 0 );

    private static final Color DISTINCT_PROTEIN_GREEN = new Color( 0, 220, 0 );

    private static final Color DISTINCT_DNA_BLUE = new Color( 62, 94, 209 );

    private static final Color DISTINCT_MAIN_YELLOW = new Color( 255, 200, 0 );

    private static final Color DISTINCT_RNA_PURPLE = new Color( 105, 15, 171 );

    private static final Color DISTINCT_SAND = new Color( 218, 228, 182 );

    private static final Color DISTINCT_BROWN = new Color( 162, 99, 57 );

    private static final Color DISTINCT_DUSTY_PURPLE = new Color( 105, 73, 89 );

    private static final Color DISTINCT_CYCLAME = new Color( 255, 175, 175 );

    private static final Color DISTINCT_DARK_GRAY = new Color( 64, 64, 64 );

    private static final Color DISTINCT_MIDDLE_GRAY = new Color( 128, 128, 128 );

    private static final Color DISTINCT_LIGHT_GRAY = new Color( 192, 192, 192 );

    private static final Color DISTINCT_ORANGE = new Color( 255, 128, 0 );

    private static final Color DISTINCT_TURKISH = new Color( 0, 255, 255 );

    private static final Color DISTINCT_PINK = new Color( 255, 0, 255 );

    private static final Color DISTINCT_BLUE = new Color( 0, 0, 255 );

    private static final Color DISTINCT_YELLOW = new Color( 255, 255, 0 );

    /**
     * Hand picked colour array.
     */
    private static final Color[] DISTINCT = {
    /*** primary base colors ***/

    DISTINCT_CLC_RED, DISTINCT_PROTEIN_GREEN, DISTINCT_DNA_BLUE,
    
    DISTINCT_MAIN_YELLOW, DISTINCT_RNA_PURPLE, DISTINCT_SAND, DISTINCT_BROWN,
    
    /*** gradient base colors ***/

    DISTINCT_DUSTY_PURPLE, // RGB: 105, 73, 89

    DISTINCT_CYCLAME, // RGB: 255, 175, 175

    DISTINCT_DARK_GRAY, // RGB: 64, 64, 64 - variation of gray
    
    DISTINCT_MIDDLE_GRAY, // RGB: 128, 128, 128 - variation of gray
    
    DISTINCT_LIGHT_GRAY, // RGB: 192, 192, 192 - variation of gray
    
    /*** traditional colors ***/

    DISTINCT_ORANGE, DISTINCT_TURKISH, DISTINCT_PINK, DISTINCT_BLUE, DISTINCT_YELLOW
    
    };


    public static Color getNeonColor( int index )
    {
        // A negative index gives the same color as its positive counterpart.
        if( index < 0 )
        {
            index = -index;
        }

        if( index < NEON.length )
        {
            return NEON[index];
        }
        else
        {
            // Indices past the table give a fixed pseudo-random color. Index 12 gives 1, times 87
            // is 87, and the low bytes of 87*13, 87*43 and 87*57 give RGB 107, 157, 95.
            index = index - NEON.length;

            /* use a "random" RGB color */
            index *= 87;
            
            /* a different multiplier for each color component */
            char r = (char)( index * 13 & 255 );
            char g = (char)( index * 43 & 255 );
            char b = (char)( index * 57 & 255 );

            /*
             * If hue is between 188 and 288 degrees, lighten the color instead of using a fully saturated one.
             */
            float[] hsb = Color.RGBtoHSB( r, g, b, null );
            // Only the fractional part of the hue is kept before it is scaled to degrees.
            final float hueInDegrees = ( hsb[0] - (float)Math.floor( hsb[0] ) ) * 360;
            // Hues strictly between 188 and 288 are lightened twice from the raw RGB. All other
            // hues keep their value but get full saturation and brightness. The example above, hue
            // about 108, takes the second branch.
            if( hueInDegrees > 188 && hueInDegrees < 288 )
            {
                return getDoubleLighter( new Color( r, g, b ) );
            }
            else
            {
                // HSBtoRGB packs RGB into an int, and Color(int) ignores the top byte, so the
                // result is opaque.
                index = Color.HSBtoRGB( hsb[0], 1.0f, 1.0f );
                return new Color( index );
            }
        }
    }

    private static final Color NEON_YELLOW = new Color( 255, 255, 0 );
    
    private static final Color NEON_GREEN = new Color( 28, 255, 0 );
    
    private static final Color NEON_PINK = new Color( 255, 0, 207 );
    
    private static final Color NEON_CYAN = new Color( 0, 255, 244 );
    
    private static final Color NEON_BLUE = new Color( 77, 77, 255 );
    
    private static final Color NEON_RED = new Color( 255, 0, 0 );
    
    private static final Color NEON_LIGHT_GREEN = new Color( 181, 255, 0 );
    
    private static final Color NEON_ORANGE = new Color( 255, 138, 0 );
    
    private static final Color NEON_LIGHT_BLUE = new Color( 0, 186, 255 );
    
    private static final Color NEON_PURPLE = new Color( 212, 0, 255 );
    
    private static final Color NEON_DARK_GREEN = new Color( 0, 255, 156 );

    private static final float DARKEN_FACTOR = 2f/3;
    
    private static final Color[] NEON = { NEON_YELLOW, 
                                          NEON_GREEN, 
                                          NEON_PINK,
                                          NEON_CYAN, 
                                          NEON_BLUE, 
                                          NEON_RED, 
                                          NEON_LIGHT_GREEN,
                                          NEON_ORANGE,
                                          NEON_LIGHT_BLUE,
                                          NEON_PURPLE,
                                          NEON_DARK_GREEN
                                         };
    

    /**
     * Returns a color that is that is fairly visible on the given background.
     * 
     * @param background the background color to test for
     * 
     * @return The complementary shade of gray.
     */
    public static Color getGrayVisibleOn( final Color background )
    {
        if( background == null )
        {
            return LIGHT_GRAY;
        }
        float[] fractions = background.getColorComponents( null );

        // Alpha is ignored. This is the plain mean of three components in 0..1.
        double light = ( fractions[0] + fractions[1] + fractions[2] ) / 3.0;

        /* 
         * We want to use a gray that is as far away from the background as possible.
         * If the background is light, the gray should be dark and if the background
         * is dark, the gray should be light.
         * The average lightness is shifted by 1/2 with period 1.
         */
        light = ( light + 0.5 ) % 1;

        // After the half shift, a mean of 0.2 gives 0.7 and 0.8 gives 0.3. The result jumps from
        // near 1 to 0 as the mean crosses 0.5.
        final float v = (float)light;
        return new Color( v, v, v );
    }


    /**
     * Gets the disabled color used when an icon looks like a Component and the Component is disabled.
     * 
     * @param c the parent object of which this color should be a disabled icon
     * @param color the color to disable
     * @return the color that has been disabled
     */
    public static Color getDisabled( Component c, Color color )
    {
        float[] curCol = color.getRGBComponents( null );

        // The component must report a non-null background, or the next line throws
        // NullPointerException.
        final Color background = c.getBackground();

        float[] bkg = background.getRGBComponents( null );
        float mult = 0.452f;
        // Keeps 45.2% of the distance from the background to the color, so black on white gives 1
        // - 0.452 = 0.548 (about 140). The result lies between the two, so it stays in range.
        // Alpha is dropped.
        Color disabledColor = new Color( bkg[0] - ( bkg[0] - curCol[0] ) * mult, bkg[1] - ( bkg[1] - curCol[1] ) * mult,
                bkg[2] - ( bkg[2] - curCol[2] ) * mult );
        return disabledColor;
    }
    
    
    /**
     * Produces a darker version of the given color, with the color components scaled to 2/3, for use with fills of
     * markers etc.
     */
    public static Color getOutlineColor( Color fill_color )
    {
        // Casting truncates, so 255 becomes 170 and 1 becomes 0. Alpha is kept.
        return new Color( (int)( fill_color.getRed() * DARKEN_FACTOR),
                          (int)( fill_color.getGreen() * DARKEN_FACTOR),
                          (int)( fill_color.getBlue() * DARKEN_FACTOR),
                          fill_color.getAlpha()                          
                          );
    }
    

    /**
     * Set of distinctly different colors for use on a white background.
     */
    public static final List<Color> DIFFERENT_COLORS_FOR_WHITE_BACKGROUND = java.util.List.of(
        new Color( 0x53A625 ),
        new Color( 0x401CAE ),
        new Color( 0xB85B2C ),
        new Color( 0x538AE5 ),
        new Color( 0x43672C ),
        new Color( 0x7F6DAA ),
        new Color( 0xD4811B ),
        new Color( 0x438A59 ),
        new Color( 0x3F3D84 ),
        new Color( 0xA7732E ),
        new Color( 0x8663ED ),
        new Color( 0xCB4279 ),
        new Color( 0xDA5923 ),
        new Color( 0x009E73 ),
        new Color( 0x9CE232 ),
        new Color( 0xDCE823 ),
        new Color( 0x975433 ),
        new Color( 0x538325 ),
        new Color( 0xE69F00 ),
        new Color( 0x24C5FA )
  
    );


    /**
     * Converts a color into a hexadecimal string representation. For opaque colors, an 6-character hexadecimal string
     * is returned, e.g. "#00ff00" for green. For non-opaque colors, an 8-character string is returned, e.g. "#0000ff80"
     * for half-transparent blue. Such strings can be converted back to a Color using
     * {@link #hexStringToColor(String)}.
     * 
     * @param c color to convert
     * @return hexadecimal string representation as described above
     */
    public static String colorToHexString( Color c )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "#" );
        sb.append( toHexString( c.getRed() ) );
        sb.append( toHexString( c.getGreen() ) );
        sb.append( toHexString( c.getBlue() ) );
        int alpha = c.getAlpha();
        // Alpha is written only when below 255, so opaque colors give 7 characters and others 9.
        // hexStringToColor tells the two apart by exactly these lengths.
        if( alpha < 255 )
        {
            sb.append( toHexString( c.getAlpha() ) );
        }
        return sb.toString();
    }


    /**
     * Converts an integer between 0 and 255 into a two-character hexadecimal string
     */
    private static String toHexString( int hex )
    {
        // Pads single digits, so 5 becomes "05". The digits are lower-case.
        String s = StringUtils.leftPad( Integer.toHexString( hex ), 2, "0" );
        return s;
    }


    /**
     * Converts a hexadecimal string into a color. Such a string representing an opaque color must have the form
     * "#rrggbb" with the 6-digit string representing the colors red, green and blue component in hexadecimal format.
     * For example, a green color can be represented as "#00FF00". In addition to the 6 digit format an 8 digit form is
     * supported for non-opaque colors: "#RRGGBBAA", e.g. "#0000FF80" for a half-transparent blue color.
     * 
     * @param hexString the string to convert to a Color
     * @throws IllegalArgumentException if the string is not as expected
     */
    public static Color hexStringToColor( String hexString ) throws IllegalArgumentException
    {
        // A long is needed because "#RRGGBBAA" with red of 0x80 or more exceeds the int range.
        // Malformed digits throw NumberFormatException, itself an IllegalArgumentException, before
        // the length is checked. The lengths 9 and 7 match "#" followed by 8 or 6 digits.
        long c = Long.decode( hexString );
        if( hexString.length() == 9 )
        {
            int red = (int)( ( c >> 24 ) & 0xFF );
            int green = (int)( ( c >> 16 ) & 0xFF );
            int blue = (int)( ( c >> 8 ) & 0xFF );
            int alpha = (int)( ( c >> 0 ) & 0xFF );
            return new Color( red, green, blue, alpha );
        }
        else if( hexString.length() == 7 )
        {
            int red = (int)( ( c >> 16 ) & 0xFF );
            int green = (int)( ( c >> 8 ) & 0xFF );
            int blue = (int)( ( c >> 0 ) & 0xFF );
            return new Color( red, green, blue );
        }
        throw new IllegalArgumentException( "Unexpected hex representation of color: " + hexString );
    }
}
