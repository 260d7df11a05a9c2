package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.bioinformatics.report.TableCellColorProviderValue;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** {@link TableCellColorProvider} implementation that provides cell background colors by row and column. */
public final class TableCellColorProviderImpl implements TableCellColorProvider {
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Not final because restoreState replaces them. They stay null after the no-arg constructor
     * until restoreState runs.
     */
    private Map<Integer,Color> rowIndexToColor;
    private Map<Integer,Color> columnIndexToColor;
    private Map<DoubleInt,Color> cellIndexToColor;
    
    
    /** Constructor for deserialization. */
    public TableCellColorProviderImpl() {
        
    }
    
    private TableCellColorProviderImpl(Map<Integer, Color> rowIndexToColor, Map<Integer, Color> columnIndexToColor, Map<DoubleInt, Color> cellIndexToColor) {
        
        this.rowIndexToColor = rowIndexToColor;
        this.columnIndexToColor = columnIndexToColor;
        this.cellIndexToColor = cellIndexToColor;
        
    }
    
    
    
    /**
     * Lookup order is row, then column, then single cell. The builder keeps these from disagreeing
     * about any one cell, so the order only decides which map answers.
     */
    @Override
    public ColorChoice getBackgroundColor(int rowIndex, int columnIndex) {
        Color color = rowIndexToColor.get(rowIndex);
        if(color==null) {color = columnIndexToColor.get(columnIndex);}
        // Used only when neither the row nor the column has a color. The result may still be null.
        if(color==null) {color = cellIndexToColor.get(DoubleInt.with(rowIndex, columnIndex));}
        return ColorChoice.color(color);
    }
    
    
    /** Builder for creating a {@link TableCellColorProviderImpl}. */
    public static final class TableCellColorProviderBuilder {
        
        private final Map<Integer,Color> rowIndexToColor = new HashMap<>();
        private final Map<Integer,Color> columnIndexToColor = new HashMap<>();
        private final Map<DoubleInt,Color> cellIndexToColor = new HashMap<>();
        
        private boolean individualCellColorHasBeenSet = false;
        
        
        /**
         * Set the color of a row.
         * It is an error to both use this method and the columnWithColor method for coloring a single cell. 
         * @throws IllegalStateException if a single cell is colored differently by the color of its row and column
         * @throws IllegalStateException if the cellWithColor() method has been called
         * @throws NullPointerException if color is null */
        public TableCellColorProviderBuilder rowWithColor(int rowIndex, Color color) {
            Null.check(color);
            // Every row crosses every column, so a row color clashes with any column colored
            // differently, not just one column. The color must also be the only column color in
            // use.
            if(containsOtherColors(columnIndexToColor.values(), color)) {throw new IllegalStateException("One cell had its row color set differently than its column color.");}
            // Row and column colors must all be set before the first cellWithColor call.
            if(individualCellColorHasBeenSet) {throw new IllegalStateException("cellWithColor has already been called.");}
            rowIndexToColor.put(rowIndex, color);
            return this;
        }
        
        /**
         * Set the color of a column.
         * It is an error to both use this method and the rowWithColor method for coloring a single cell. 
         * @throws IllegalStateException if a single cell is colored differently by the color of its row and column
         * @throws IllegalStateException if the cellWithColor() method has been called 
         * @throws NullPointerException if color is null */
        public TableCellColorProviderBuilder columnWithColor(int columnIndex, Color color) {
            Null.check(color);
            if(containsOtherColors(rowIndexToColor.values(), color)) {throw new IllegalStateException("One cell had its column color set differently than its row color.");}
            if(individualCellColorHasBeenSet) {throw new IllegalStateException("cellWithColor has already been called.");}
            columnIndexToColor.put(columnIndex, color);
            return this;
        }
        
        /** @throws IllegalStateException if the row or column of this cell are colored with a different color
         * @throws NullPointerException if color is null */
        public TableCellColorProviderBuilder cellWithColor(int rowIndex, int columnIndex, Color color) {
            Null.check(color);
            // A null from either map means that row or column is uncolored and cannot clash.
            if(isDifferentColor(rowIndexToColor.get(rowIndex), color) || isDifferentColor(columnIndexToColor.get(columnIndex), color)) {throw new IllegalStateException("One cell had its color set differently than its column or row color.");}
            // From here on, rowWithColor and columnWithColor throw.
            individualCellColorHasBeenSet = true;
            cellIndexToColor.put(DoubleInt.with(rowIndex, columnIndex), color);
            return this;
        }
        
        
        public TableCellColorProviderImpl build() {
            // The provider holds the builder's own maps, so later calls on this builder reach it
            // too.
            return new TableCellColorProviderImpl(rowIndexToColor, columnIndexToColor, cellIndexToColor);
        }
        
        
        /**
         * True if any color in the collection differs from color. For example, {red} with red
         * gives false, {red} with blue gives true, and {red, blue} gives true for any color.
         */
        private static boolean containsOtherColors(final Collection<Color> colors, final Color color) {
            return (colors.size()>1) || (colors.size()==1 && !colors.contains(color));
        }
        
        private static boolean isDifferentColor(final Color color1, final Color color2) {
            return color1!=null && color2!=null && !color1.equals(color2);
        }
        
        
    }
    
    
    @Override
    public TableCellColorProviderValue writeReplace() throws ObjectStreamException {
        TableCellColorProviderValue value = new TableCellColorProviderValue();
        value.rowIndexToColor = rowIndexToColor;
        value.columnIndexToColor = columnIndexToColor;
        // DoubleInt keys are rebuilt as DoubleIntValue keys. The row and column maps go out as
        // they are.
        value.cellIndexToColor = new HashMap<>();
        for(Map.Entry<DoubleInt,Color> entry : cellIndexToColor.entrySet()) {
            value.cellIndexToColor.put(TableCellColorProviderValue.DoubleIntValue.with(entry.getKey().n1, entry.getKey().n2), entry.getValue());
        }
        return value;
    }
    
    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // Throws ClassCastException if given anything but a TableCellColorProviderValue.
        TableCellColorProviderValue value = (TableCellColorProviderValue)valueObject;
        rowIndexToColor = value.rowIndexToColor;
        columnIndexToColor = value.columnIndexToColor;
        cellIndexToColor = new HashMap<>();
        for(Map.Entry<TableCellColorProviderValue.DoubleIntValue,Color> entry : value.cellIndexToColor.entrySet()) {
            cellIndexToColor.put(DoubleInt.with(entry.getKey().n1, entry.getKey().n2), entry.getValue());
        }
        
    }
    
    
}
