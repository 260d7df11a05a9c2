package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * This class is intended to transport information about "Content...Panels", so the event receiver known which sub panel
 * has been changed and can update the view accordingly.
 * 
 */
public class SidePanelMultiDataSeriesEvent extends SidePanelEvent {

    private boolean hasDotColorChanged;
    private boolean hasDotTypeChanged;

    /**
     * Arguments come type first, then colour, the reverse of the field order; swapping them at a
     * call site still compiles.
     */
    public SidePanelMultiDataSeriesEvent(boolean hasDotTypeChanged, boolean hasDotColorChanged) {
        this.hasDotTypeChanged = hasDotTypeChanged;
        this.hasDotColorChanged = hasDotColorChanged;
    }

    public boolean hasDotColorChanged() {
        return hasDotColorChanged;
    }

    public boolean hasDotTypeChanged() {
        return hasDotTypeChanged;
    }

}
