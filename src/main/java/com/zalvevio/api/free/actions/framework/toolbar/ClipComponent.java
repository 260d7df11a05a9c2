package com.zalvevio.api.free.actions.framework.toolbar;

/**
 * A component that takes part in the clipboard actions (cut, copy, paste, delete) of the
 * {@link ClipBoardAction}s: it tells which of them it can do now, and deletes its selection.
 */
public interface ClipComponent {

    /**
     * @param actionID the key of a clipboard action, such as {@link ClipBoardAction#KEYID_DELETE}
     * @return true if the component can do the operation now
     */
    public boolean canDoClipOperation(String actionID);

    /**
     * Deletes the selected contents.
     */
    public void deleteSelection();
}
