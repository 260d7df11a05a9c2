/*
 * Draws a row of 16-unit icon buttons in the strip above y = 0, starting just right of the visible
 * minX, and turns presses on them into model actions. The table button is always present. Previous
 * and next buttons are added only when the model offers left-right navigation, and their enabled
 * state is asked of the model on every draw and release. Hit rectangles are assigned while
 * drawing, so a button ignores the mouse until it has been drawn. Hover and press flags live on
 * each button and are updated by one listener, and icons are painted only while the pointer is
 * inside the node.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.event.MouseInputAdapter;

/**
 * <p>
 * TrackActionButtonsNode class.
 * </p>
 *
 */
public class TrackActionButtonsNode extends ChildDrawingNode {

    /**
     * Clicks arriving up to this many milliseconds after a button release are marked consumed, so
     * the click ending a button press is not also taken as a click elsewhere.
     */
    private static final int MOUSE_RELEASE_TO_CLICK_THRESHOLD = 20;
    private static final int ICON_SIZE = 16;
    private final TrackActionButtonsModel model;
    private boolean mouseInside = false;
    private List<TrackActionButton> buttons;
    /**
     * Last event seen by the hover logic. Drawing uses it to mark a button hovered when the button
     * appears under a pointer that has not moved since.
     */
    protected ClcMouseEvent lastEvent;
    /**
     * Static, so one release time is shared by every instance of this node.
     */
    private static long buttonReleaseTime;

    /**
     * <p>
     * Constructor for TrackActionButtonsNode.
     * </p>
     *
     * @param model a
     *              {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsModel}
     *              object.
     */
    public TrackActionButtonsNode(TrackActionButtonsModel model) {
        this.model = model;
        buttons = new ArrayList<>();
        buttons.add(new TrackActionButton("actions/track/track_table", model::openTable, () -> true, "Open table view"));
        if (model.hasLeftRightNavigation()) {
            buttons.add(new TrackActionButton("actions/track/track_nextleft", model::previousItem, model::hasPreviousItem, "Jump to previous element"));
            buttons.add(new TrackActionButton("actions/track/track_nextright", model::nextItem, model::hasNextItem, "Jump to next element"));
        }
        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mouseInside = true;
                updateHover(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                updateHover(e);
                // While any button is held down, drags are marked consumed.
                if (buttons.stream().anyMatch(but -> but.pressed)) {
                    e.consume();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                mouseInside = true;
                updateHover(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseInside = false;
                model.clearTooltip();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                ClcMouseEvent event = (ClcMouseEvent) e;
                for (TrackActionButton actionButton : buttons) {
                    boolean withinButton = withinButton(actionButton, event);
                    if (withinButton) {
                        event.consume();
                    }
                    // Every press resets each button's pressed flag; only a left press inside a
                    // button leaves that button pressed.
                    actionButton.pressed = withinButton && e.getButton() == MouseEvent.BUTTON1;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                ClcMouseEvent event = (ClcMouseEvent) e;
                for (TrackActionButton actionButton : buttons) {
                    if (actionButton.pressed) {
                        // The action runs only if the button is still enabled and the release is
                        // inside it, so dragging off a pressed button cancels it. Either way, the
                        // release time is recorded and the event consumed.
                        if (actionButton.enabled.getAsBoolean() && withinButton(actionButton, event)) {
                            actionButton.action.run();
                        }
                        buttonReleaseTime = e.getWhen();
                        actionButton.pressed = false;
                        event.consume();
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getWhen() <= buttonReleaseTime + MOUSE_RELEASE_TO_CLICK_THRESHOLD) {
                    e.consume();
                }
            }

            private void updateHover(MouseEvent e) {
                ClcMouseEvent event = (ClcMouseEvent) e;
                boolean tooltipShown = false;
                for (TrackActionButton actionButton : buttons) {
                    boolean withinButton = withinButton(actionButton, event);
                    // Clears the tooltip when the pointer leaves a hovered button, unless a button
                    // earlier in this pass has just set a new one.
                    if (actionButton.hovered && !withinButton && !tooltipShown) {
                        model.clearTooltip();
                    }
                    if (withinButton) {
                        setTooltip(actionButton, e);
                        tooltipShown = true;
                        e.consume();
                    }
                    actionButton.hovered = withinButton;
                }
                lastEvent = event;
            }
        });
    }

    private boolean withinButton(TrackActionButton actionButton, ClcMouseEvent event) {
        return actionButton.rectangle != null && actionButton.rectangle.contains(event.getDoubleX(), event.getDoubleY());
    }

    private void setTooltip(TrackActionButton actionButton, MouseEvent e) {
        Point point = e.getPoint();
        point.translate(15, 15);
        model.setTooltip(actionButton.tooltip, point);
    }

    /** {@inheritDoc} */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        // Buttons are painted only on the topmost layer, and only when the visible area reaches x
        // = -1 or further left and its maxY is at least -ICON_SIZE.
        if (!DrawingLayer.isTopMost(drawingLayer)) {
            return DrawingResult.NORMAL;
        }
        if (-1 < minX || -ICON_SIZE > maxY) {
            return DrawingResult.NORMAL;
        }
        if (mouseInside) {
            // Shifts by the fractional part of the vertical translation so icons land on whole
            // pixels, e.g. a translation of 10.4 is moved back by 0.4. The shift is undone after
            // drawing.
            double translateYOffset = g2d.getTransform().getTranslateY() % 1;
            g2d.translate(0, -translateYOffset);
            Color background = model.getBackground();
            if (background != null) {
                // Five overlapping rectangles at alpha 96 stack up most densely over the icons, so
                // the halo fades outwards. With three buttons, border 5 gives x = minX - 1, y =
                // -21, 66 wide, 21 high, and border 1 gives x = minX + 3, y = -17, 58 wide, 17
                // high. That is a margin of border units left, right and above the icons spanning
                // minX + 4 to minX + 60.
                g2d.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue(), 96));
                for (int border = 5; border >= 1; border--) {
                    g2d.fillRect((int) minX + 4 - border, -ICON_SIZE - border, 20 * buttons.size() + 2 * border - 4, ICON_SIZE + border);
                }
            }

            // Icons start 4 units right of minX and sit 20 apart, leaving 4 units between the
            // 16-unit icons.
            double nextX = minX + 4;
            for (TrackActionButton actionButton : buttons) {
                drawIcon(g2d, nextX, actionButton);
                nextX += 20;
            }
            g2d.translate(0, translateYOffset);
        }
        return DrawingResult.NORMAL;
    }

    private void drawIcon(Graphics2D g2d, double x, TrackActionButton actionButton) {
        // The hit rectangle follows the position the icon was last painted at, so hit tests use
        // where the button is currently shown.
        actionButton.rectangle = new Rectangle((int) x, -ICON_SIZE, ICON_SIZE, ICON_SIZE);
        if (!actionButton.hovered && lastEvent != null && withinButton(actionButton, lastEvent)) {
            actionButton.hovered = true;
            setTooltip(actionButton, lastEvent);
        }

        ClcIconType iconType;
        // Disabled takes precedence over hover, so a disabled button never shows the hot icon.
        if (!actionButton.enabled.getAsBoolean()) {
            iconType = ClcIconType.DISABLED;
        } else if (actionButton.hovered) {
            iconType = ClcIconType.HOT;
        } else {
            iconType = ClcIconType.NORMAL;
        }
        // The 32-pixel variant is drawn at half scale to fill 16 units, so all coordinates are
        // doubled. A pressed, hovered and enabled button is drawn 1 unit right and down so it
        // looks pushed in.
        ImageIcon icon = (ImageIcon) actionButton.clcIcon.deriveIconVariant(ClcIconSize.size32, iconType);
        AffineTransform savedTransform = g2d.getTransform();
        g2d.scale(0.5, 0.5);
        if (actionButton.pressed && actionButton.hovered && actionButton.enabled.getAsBoolean()) {
            g2d.drawImage(icon.getImage(), (int) (2 * (x + 1)), -2 * ICON_SIZE + 2, null);
        } else {
            g2d.drawImage(icon.getImage(), (int) (2 * x), -2 * ICON_SIZE, null);
        }
        g2d.setTransform(savedTransform);
    }

    private class TrackActionButton {

        public final DefaultClcIcon clcIcon;
        public final Runnable action;
        public final BooleanSupplier enabled;
        public final String tooltip;
        public boolean hovered = false;
        public boolean pressed = false;
        public Rectangle2D rectangle;

        public TrackActionButton(String icon, Runnable action, BooleanSupplier enabled, String tooltip) {
            this.tooltip = tooltip;
            clcIcon = new DefaultClcIcon(icon);
            this.action = action;
            this.enabled = enabled;
        }

    }

}
