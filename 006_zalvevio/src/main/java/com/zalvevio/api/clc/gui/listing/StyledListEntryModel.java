/*
 * Describes a list entry: icon, icon tooltip, caption, description, plus an identity comparison.
 */
package com.zalvevio.api.clc.gui.listing;

import javax.swing.Icon;

public interface StyledListEntryModel  {

    boolean isSameAs(StyledListEntryModel other);

    Icon getIcon();

    String getIconToolTip();

    String getCaption();

    String getDescription();
}
