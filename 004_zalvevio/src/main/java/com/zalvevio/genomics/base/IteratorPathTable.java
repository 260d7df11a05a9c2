package com.zalvevio.genomics.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The iterator path table holds the path of the iterator over a row.
 */
public class IteratorPathTable {

    /** The levels in the table. */
    private List<List<VariantIteratorNode>> levels;

    /**
     * Name of the source column. It is empty for a table built with the default constructor.
     */
    private String name;

    /**
     * Constructor giving levels and source name
     * @param levels_ the levels in the table.
     * @param name_ the name of the source column.
     */
    public IteratorPathTable(final List<List<VariantIteratorNode>> levels_, final String name_) {
        // The list is stored as given, so later changes by the caller show through.
        this.levels = levels_;
        this.name = name_;
    }

    /**
     * Default constructor.
     */
    public IteratorPathTable() {
        super();
        this.levels = new ArrayList<List<VariantIteratorNode>>();
        this.name = "";
    }

    /**
     * Adds a level to the current path table.
     * @param level the level to add.
     */
    public void addLevel(final ArrayList<VariantIteratorNode> level) {
        this.levels.add(level);
    }

    /**
     * Gets the levels of this table.
     * @return the levels.
     */
    public synchronized List<List<VariantIteratorNode>> getLevels() {
        // Returns the live list, not a copy.
        return this.levels;
    }

    /**
     * Gets the name of the source column.
     * @return the name
     */
    public synchronized String getName() {
        return this.name;
    }

    /**
     * Sets the name of the source column.
     * @param name_ the name to set
     */
    public synchronized void setName(final String name_) {
        this.name = name_;
    }

}
