package com.zalvevio.api.clc.graphics.components;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.TransferHandler;

/**
 * Interface for anything that can gain and lose focus.
 */

public interface Focusable {

	public boolean hasSelection();
	
	public void focusLost(InputMap inputMap, ActionMap actionMap);
	
	public TransferHandler focusGained(InputMap inputMap, ActionMap actionMap);
	
}
