/*
 * Base for undecorated startup frames. Subclasses supply showSplash and setMessage, and
 * centerOnScreen centers the frame on the screen under the mouse pointer.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.util.ScreenUtil;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * @see SplashScreen
 */
public abstract class SplashFrameBase extends JFrame {

	private static final long serialVersionUID = 6223448002834183478L;

	protected final void centerOnScreen() {
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point location = pointerInfo == null ? new Point(0, 0) : pointerInfo.getLocation();

		Rectangle bounds = ScreenUtil.getScreenBounds(location);
		// Needs the final frame size. Example: screen x 1920, screen width 1920 and frame width
		// 520 give x = 1920 + 960 - 260 = 2620.
		setLocation(bounds.x + bounds.width / 2 - getWidth() / 2, bounds.y + bounds.height / 2 - getHeight() / 2);
	}

	abstract public void setMessage(String msg);

	abstract public void showSplash();
}
