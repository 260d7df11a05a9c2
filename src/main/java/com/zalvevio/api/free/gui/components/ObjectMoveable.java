package com.zalvevio.api.free.gui.components;

/**
 * A list-like component whose selected objects the user can move up and down.
 *
 * @see ObjectMoveableComponent
 */
public interface ObjectMoveable {

    public void moveSelectedUp();

    public void moveSelectedDown();
}
