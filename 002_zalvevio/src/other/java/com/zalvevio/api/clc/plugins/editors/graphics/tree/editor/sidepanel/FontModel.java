/*
 * Holds one font's settings (name, size, bold, italic, color) alongside separate factory defaults,
 * and calls fireModelChanged when a setter actually changes a value. Font names are checked
 * against FontSettings.fontNames, and fontIndex is kept at fontName's position in that list, so
 * the name-based and index-based setters agree. Saving and loading use fixed keys; loading skips
 * missing entries and unknown font names, so the current values stay in place. The title is passed
 * to the superclass and also forms getId.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.awt.Font;

public class FontModel extends SidePanelModel implements FontView.FontEditWrapper, FontView.FontEditColorWrapper {

    private final String title;

    /**
     * Factory values take effect only when setToFactory runs; changing them with the setters below
     * leaves the current font untouched.
     */
    private int factorySize;
    private String factoryFontName;
    private boolean factoryIsBold;
    private boolean factoryIsItalic;
    private Color factoryColor;

    private int size;
    private boolean isBold;
    private boolean isItalic;
    
    private String fontName;
    private int fontIndex;
    private Color color;

    private static final String KEY_SIZE = "fontSize";
    private static final String KEY_BOLD = "isBold";
    private static final String KEY_ITALIC = "isItalic";
    private static final String KEY_FONT_NAME = "fontName";
    private static final String KEY_COLOR = "fontColor";

    public FontModel( String title ) {
        super( title );

        this.title = title;

        factorySize = 12;
        factoryFontName = "SansSerif";
        factoryIsBold = false;
        factoryIsItalic = false;
        factoryColor = Color.BLACK;

        // Starts the current fields from the defaults, which here are 12 point, plain, SansSerif
        // and black.
        setToFactory();
    }

    public void setFactorysize( int factorySize ) {
        this.factorySize = factorySize;
    }

    public void setFactoryFontName( String factoryFontName ) {
        this.factoryFontName = factoryFontName;
    }

    public void setFactoryIsBold( boolean factoryIsBold ) {
        this.factoryIsBold = factoryIsBold;
    }

    public void setFactoryIsItalic( boolean factoryIsItalic ) {
        this.factoryIsItalic = factoryIsItalic;
    }

    public void setFactoryColor( Color factoryColor ) {
        this.factoryColor = factoryColor;
    }

    public void setToFactory() {
        isBold = factoryIsBold;
        isItalic = factoryIsItalic;
        size = factorySize;
        // Going through setFontName keeps fontIndex in step, and a factory name missing from the
        // list is replaced by the first listed font.
        setFontName( factoryFontName ); // reset the fontIndex as well
        color = factoryColor;

        // Fires once at the end, even when setFontName has already fired.
        fireModelChanged();
    }

    protected void loadModel( State state ) {
        Integer readSize = (Integer) state.get( KEY_SIZE, Integer.class );

        if( readSize != null ) {
            this.size = readSize.intValue();
        }

        Boolean readIsBold = (Boolean) state.get( KEY_BOLD, Boolean.class );

        if( readIsBold != null ) {
            this.isBold = readIsBold.booleanValue();
        }

        Boolean readIsItalic = (Boolean) state.get( KEY_ITALIC, Boolean.class );

        if( readIsItalic != null ) {
            this.isItalic = readIsItalic.booleanValue();
        }

        String readFontName = (String) state.get( KEY_FONT_NAME, String.class );

        // A saved name missing from the font list is skipped, so the previous font is kept rather
        // than replaced by the first font.
        if( readFontName != null && FontSettings.fontNames.contains( readFontName ) ) {
            setFontName( readFontName ); // reset the font index as well
        }

        Color readColor = (Color) state.get( KEY_COLOR, Color.class );
        if( readColor != null ) {
            this.color = readColor;
        }

        // Fields are assigned directly, so no events fire per field except through setFontName;
        // this single call announces the whole load.
        fireModelChanged();
    }

    protected State saveModel() {
        State stateToSave = new State();

        stateToSave.put( KEY_SIZE, size );
        stateToSave.put( KEY_BOLD, isBold );
        stateToSave.put( KEY_ITALIC, isItalic );
        stateToSave.put( KEY_FONT_NAME, fontName );
        stateToSave.put( KEY_COLOR, color );

        return stateToSave;

    }

    @Override
    public String getId() {
        // Every character outside a-z, A-Z and 0-9 becomes an underscore, e.g. "Branch length font
        // settings" gives "Font_Branch_length_font_settings".
        return "Font_" + title.replaceAll( "[^a-zA-Z0-9]", "_" );
    }
    
    public String getFontName() {
        return fontName;
    }

    public void setFontName( String fontName ) {
        // A listed name that is already current returns without an event. An unlisted name always
        // falls back to index 0 and fires, even if that font was already selected.
        boolean contains = FontSettings.fontNames.contains( fontName );
        if( contains && Null.equals( fontName, this.fontName ) ) {
            return;
        }
        if( !contains ) {
            this.fontName = FontSettings.fontNames.get( 0 );
            this.fontIndex = 0;
        } else {
            this.fontName = fontName;
            this.fontIndex = FontSettings.fontNames.indexOf( fontName );
        }
        fireModelChanged();
    }

    public Font getFont() {
        // Builds a new Font from the current fields on each call.
        return FontSettings.getFont( isBold, isItalic, fontName, size);
    }

    public int getFontSize() {
        return size;
    }

    public boolean getIsBold() {
        return isBold;
    }

    public boolean getIsItalic() {
        return isItalic;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontSize( int size ) {
        // This and the setters below return early on an unchanged value, so listeners hear only
        // real changes.
        if( size == this.size ) {
            return;
        }
        this.size = size;

        fireModelChanged();
    }

    public void setBold( boolean isBold ) {
        if( this.isBold == isBold ) {
            return;
        }
        this.isBold = isBold;

        fireModelChanged();
    }

    public void setItalic( boolean isItalic ) {
        if( isItalic == this.isItalic ) {
            return;
        }
        this.isItalic = isItalic;

        fireModelChanged();
    }

    /**
     * fontIndex must be a valid position in FontSettings.fontNames, because the list lookup throws
     * for any other value.
     */
    public void setFontIndex( int fontIndex ) {
        if( fontIndex == this.fontIndex ) {
            return;
        }
        this.fontName = FontSettings.fontNames.get( fontIndex );
        this.fontIndex = fontIndex;

        fireModelChanged();
    }

    public void setColor( Color color ) {
        // Returns early when Null.equals reports the color unchanged.
        if( Null.equals( color, this.color ) ) {
            return;
        }
        this.color = color;
        
        fireModelChanged();
    }
    
    public Color getColor() {
        return color;
    }
}
