/*
 * Describes a list group by its caption, with an identity comparison.
 */
package com.zalvevio.api.clc.gui.listing;

public interface StyledListGroupModel {
    boolean isSameAs(StyledListGroupModel other);

    String getCaption();
}
