package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.free.editors.framework.MouseMode;

/**
 * This interface is used to setup custom mouse mode to be used instead
 * of the default. The corresponding mouse mode should in general differ from 
 * the default one, but this may not always be the case.
 * If no custom mouse mode is set, the default mouse mode should be used.
 * The default mouse mode will vary over the different implementations of BaseCanvas
 *
 */
public interface BaseMouseModeHandler { // TODO the name of the interface is confusing, it is not the base mouse mode, but merely the interface for setting an optional non-default mouse mode  (For subclasses of BaseCanvas)
	/**
	 * Per the interface comment, when no custom mode has been set the implementation's own default
	 * mouse mode applies instead.
	 */
	MouseMode getBaseMouseMode();
	void setBaseMouseMode(MouseMode mouseMode);
	/**
	 * Reports whether this handler can use the given mode.
	 */
	boolean canDoMode(MouseMode mode);
}
