package com.zalvevio.api.free.gui.mouse;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * Where the mouse pointer is on the screen.
 */
public final class MousePositionGetter {

    private MousePositionGetter() {
    }

    /**
     * @return the position of the pointer in screen coordinates; the origin of the screen when the
     *         platform does not tell where the pointer is
     */
    public static Point getMousePosition() {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo == null) {
            return new Point(0, 0);
        }
        return pointerInfo.getLocation();
    }
}
