package com.zalvevio.api.free.editors.framework.sidepanel.event;

/**
 * This class is MultiDataSeries ({@link SidePanelMultiDataSeriesEvent}) which optionally also captures whether a name
 * change has occurred.
 * 
 */
public class SidePanelMultiPcaDataSeriesEvent extends SidePanelMultiDataSeriesEvent {

    private boolean hasNameChanged;

    /**
     * Same argument order as the parent, with the name flag last; all three flags are fixed once
     * constructed.
     */
    public SidePanelMultiPcaDataSeriesEvent(boolean hasDotTypeChanged, boolean hasDotColorChanged, boolean hasNameChanged) {
        super(hasDotTypeChanged, hasDotColorChanged);
        this.hasNameChanged = hasNameChanged;
    }

    public boolean hasNameChanged() {
        return hasNameChanged;
    }
}
