/*
 * Holds one table-of-contents row: a bullet, a nesting level, display text, a flag for starting
 * collapsed, and a report position.
 */
package com.zalvevio.api.clc.editors.report.toc;

/**
 * An entry in the TOC.
 */
public class ReportTOCEntry {
    
    
    private final String bullet;
    private final int level;
    private final String text;
    /**
     * Position is the only mutable field: ReportTOC.addEntry overwrites it when an entry with the
     * same bullet is added again.
     */
    private double position;
    private final boolean startClosed;

    public ReportTOCEntry(String bullet, int level, String text, double position, boolean startClosed) {
        this.bullet = bullet;
        this.level = level;
        this.text = text;
        this.position = position;
        this.startClosed = startClosed;
    }

    public String getBullet() {
        return bullet;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public boolean isStartClosed() {
        return startClosed;
    }
}
