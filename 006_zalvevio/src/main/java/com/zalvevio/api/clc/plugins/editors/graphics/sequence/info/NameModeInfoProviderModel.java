/*
 * Model with a setter for a set of name modes, plus a getter and setter for a single current name
 * mode.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;

import java.util.Set;

public interface NameModeInfoProviderModel extends InfoProviderModel {
    public void setNameModes(Set<NameMode> nameModes);

    public NameMode getNameMode();

    public void setNameMode(NameMode nameMode);
}
