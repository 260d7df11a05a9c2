package com.zalvevio.api.free.actions.framework;

/**
 * A component, such as a toolbar button or a check box menu item, that shows the mode of a
 * {@link ClcModeAction}.
 */
public interface ActionModeComponent {

    /**
     * @return true if the component shows the mode as selected
     */
    public boolean getSelectedMode();

    public void setSelectedMode(boolean selected);
}
