package com.zalvevio.api.clc.print;

/**
 * Make UI element or method perform Print Action.
 */
public interface ClcPrintActionable {
    /**
     * Action id string for printing; keep it distinct from PAGE_SETUP_ACTION_ID.
     */
    String PRINT_ACTION_ID = "print_action";
    
    void setPrintSetting(PrintSetting setting);
    PrintSetting getPrintSetting();
}
