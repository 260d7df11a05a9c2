package com.zalvevio.plugins.actions;

/**
 * This class is an extension of {@link com.zalvevio.plugins.actions.OpenAction}. The sole difference is that it should be in the toolbar, not in the menu.
 *
 */
@SuppressWarnings({"FieldHasSetterButNoGetter", "FieldCanBeLocal"})
public class OpenToolbarAction extends OpenAction {
  private static final long serialVersionUID = 1;
  public static final String PLUGIN_GROUP = "free";

  // Differs from OpenAction's key, so the toolbar and menu variants can exist side by side.
  @Override
  public String getClassKey() {
    return "opentoolbaraction";
  }

  @Override
  public boolean isInToolBar() {
    return true;
  }

  @Override
  public boolean isInMenu() {
    return false;
  }
}
