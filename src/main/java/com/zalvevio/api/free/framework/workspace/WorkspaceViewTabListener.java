package com.zalvevio.api.free.framework.workspace;

/**
 * Told when another navigator tab of a {@link WorkspaceView} is selected.
 */
public interface WorkspaceViewTabListener {

    /**
     * @param tabNumber the index of the selected navigator tab
     */
    public void navigatorTabSelected(int tabNumber);
}
