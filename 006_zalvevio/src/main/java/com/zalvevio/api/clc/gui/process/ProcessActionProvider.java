/*
 * Supplies the list of ProcessActionParameter objects an implementer offers.
 */
package com.zalvevio.api.clc.gui.process;

import com.zalvevio.client.thin.model.command.ProcessActionParameter;

import java.util.List;

public interface ProcessActionProvider {

    public List<ProcessActionParameter> hasProcessActionParameters();

}
