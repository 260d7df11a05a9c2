/*
 * Builds a Swing toolbar for a zoomable graphics view, with mouse-mode selectors, zoom step
 * buttons, a zoom slider and Control/Command shortcuts. The constructor creates every control
 * once. It adds a control to the panel only when the zoomable or the mouse-mode handler reports
 * support for it. Shortcuts in handleKeyEvent call the same click methods as the buttons, so the
 * enabled checks apply to both. Zoom listeners keep the button enabled states and the slider
 * position in step with the zoomable. The owner must pass key events to handleKeyEvent for the
 * shortcuts and the Shift swap to work, and must call cleanup to stop the slider's pending timer.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.BaseMouseModeHandler;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.Zoomable;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public class DefaultToolsPanelHandler implements Cleanupable {

    public static final ClcIcon SELECT_MODE_ICON = new DefaultClcIcon("pactions/select");
    public static final ClcIcon ZOOM_IN_MODE_ICON = new DefaultClcIcon("pactions/zoom_in");
    public static final ClcIcon ZOOM_OUT_MODE_ICON = new DefaultClcIcon("pactions/zoom_out");
    public static final ClcIcon PAN_MODE_ICON = new DefaultClcIcon("pactions/drag");

    public static final ClcIcon MINUS_EXPAND_ICON = new DefaultClcIcon("pactions/viewtools_minus");
    public static final ClcIcon PLUS_EXPAND_ICON = new DefaultClcIcon("pactions/viewtools_plus");


    public static final ClcIcon BUTTON_ZOOM_TO_SELECTION_ICON = new DefaultClcIcon("pactions/viewtools_zoom_selection");
    public static final ClcIcon BUTTON_ZOOM_FIT_ICON = new DefaultClcIcon("pactions/viewtools_zoom_fitwidth");
    public static final ClcIcon BUTTON_ZOOM_MAX_ICON = new DefaultClcIcon("pactions/viewtools_zoom_1-1");

    private final Zoomable zoomable;
    private final BaseMouseModeHandler baseMouseModeHandler;
    private final KeyHeldObservable keyHeldObservable;
    private JPanel toolsPanel;
    private MouseModeSelector.Group mouseModeSelectorGroup;
    private MouseModeSelector selectModeSelector;
    private MouseModeSelector otherModesSelector;
    private ZoomOutButton zoomOutButton;
    private ZoomInButton zoomInButton;
    private ZoomToSelection zoomToSelection;
    private ZoomMax zoomMax;
    private ZoomFit zoomFit;
    private ZoomSlider zoomSlider;

    public DefaultToolsPanelHandler(Zoomable zoomable, BaseMouseModeHandler baseMouseModeHandler) {
        this.zoomable = zoomable;
        this.baseMouseModeHandler = baseMouseModeHandler;
        this.toolsPanel = null;
        // Watches Shift, allowing only Shift and the left mouse button as modifiers.
        // CHAR_UNDEFINED gives an observable with no timer, so a Shift release is reported as soon
        // as its event arrives.
        this.keyHeldObservable = new KeyHeldObservable(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.BUTTON1_DOWN_MASK);
        init();
    }

    private void init() {
        toolsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 2));
        toolsPanel.setName("defaultToolsPanel");
        mouseModeSelectorGroup = MouseModeSelector.createGroup(baseMouseModeHandler);
        // Select mode is always offered, in a selector of its own within the shared group.
        selectModeSelector = mouseModeSelectorGroup.createSelector(Collections.singletonList(new MouseModeSelector.MouseModeSelection(MouseMode.SELECT_MODE, SELECT_MODE_ICON, "Select mode (" + cmd("1") + ")", "Select mode (" + cmd("1") + ")")));
        toolsPanel.add(selectModeSelector.getComponent());

        // Holds up to the three optional modes, each added only when the handler can do it.
        List<MouseModeSelector.MouseModeSelection> otherSelections = new ArrayList<>(3);
        if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_IN_MODE)) {
            otherSelections.add(new MouseModeSelector.MouseModeSelection(MouseMode.ZOOM_IN_MODE, ZOOM_IN_MODE_ICON, "Zoom in mode (" + cmd("2") + ")", "Zoom in mode (" + cmd("2") + " or " + cmd("Numpad +") + ")"));
        }
        if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_OUT_MODE)) {
            otherSelections.add(new MouseModeSelector.MouseModeSelection(MouseMode.ZOOM_OUT_MODE, ZOOM_OUT_MODE_ICON, "Zoom out mode (" + cmd("3") + ")", "Zoom out mode (" + cmd("3") + " or " + cmd("Numpad -") + ")"));
        }
        if (baseMouseModeHandler.canDoMode(MouseMode.PAN_MODE)) {
            otherSelections.add(new MouseModeSelector.MouseModeSelection(MouseMode.PAN_MODE, PAN_MODE_ICON, "Pan mode (" + cmd("4") + ")", "Pan mode (" + cmd("4") + ")"));
        }

        // When no optional mode is supported, otherModesSelector stays null. Shortcuts still go
        // through the group, not this field.
        if (!otherSelections.isEmpty()) {
            otherModesSelector = mouseModeSelectorGroup.createSelector(otherSelections);
            toolsPanel.add(otherModesSelector.getComponent());
        }

        // Holding Shift swaps zoom-in and zoom-out mode for the duration of the hold. It is
        // registered only when both modes exist, because the swap needs both.
        if (baseMouseModeHandler.canDoMode(MouseMode.ZOOM_IN_MODE) && baseMouseModeHandler.canDoMode(MouseMode.ZOOM_OUT_MODE)) {
            keyHeldObservable.addListener(new KeyHeldObservable.KeyHeldListener() {
                private MouseMode baseModeWhenFirstHeld;


                public void keyHeld(int keyCode, boolean isHeld) {
                    if (isHeld) {
                        // The original mode is recorded only once per hold. A base mode of select
                        // or pan records nothing, so the later release leaves the mode alone.
                        if (baseModeWhenFirstHeld == null) {
                            MouseMode baseMode = baseMouseModeHandler.getBaseMouseMode();
                            if (baseMode == MouseMode.ZOOM_IN_MODE) {
                                baseModeWhenFirstHeld = baseMode;
                                baseMouseModeHandler.setBaseMouseMode(MouseMode.ZOOM_OUT_MODE);
                            } else if (baseMode == MouseMode.ZOOM_OUT_MODE) {
                                baseModeWhenFirstHeld = baseMode;
                                baseMouseModeHandler.setBaseMouseMode(MouseMode.ZOOM_IN_MODE);
                            }
                        }
                    } else {
                        // On release, the mode from before the hold is restored and the record is
                        // cleared so the next hold starts fresh.
                        if (baseModeWhenFirstHeld != null) {
                            baseMouseModeHandler.setBaseMouseMode(baseModeWhenFirstHeld);
                            baseModeWhenFirstHeld = null;
                        }
                    }
                }
            });
        }


        // Both step buttons are always constructed, even when not added to the panel, so
        // refreshButtons and handleKeyEvent can use them without null checks. A click still does
        // nothing unless canZoomNow enabled the button.
        zoomOutButton = new ZoomOutButton(zoomable);
        if (zoomable.canZoom(ZoomType.ZOOM_OUT)) {
            toolsPanel.add(zoomOutButton);
        }

        // The slider exists only when the zoomable supports zooming to an arbitrary ratio.
        // Otherwise it stays null.
        if (zoomable.canDoZoomTo()) {
            zoomSlider = new ZoomSlider(zoomable);
            toolsPanel.add(zoomSlider);
        }

        zoomInButton = new ZoomInButton(zoomable);
        if (zoomable.canZoom(ZoomType.ZOOM_IN)) {
            toolsPanel.add(zoomInButton);
        }

        if (zoomable.canZoom(ZoomType.ZOOM_SELECTION)) {
            zoomToSelection = new ZoomToSelection(zoomable);
            toolsPanel.add(zoomToSelection);
        }
        if (zoomable.canZoom(ZoomType.ZOOM_FIT)) {
            zoomFit = new ZoomFit(zoomable);
            toolsPanel.add(zoomFit);
        }
        if (zoomable.canZoom(ZoomType.ZOOM_MAX)) {
            zoomMax = new ZoomMax(zoomable);
            toolsPanel.add(zoomMax);
        }

        // Only changes in what can be zoomed now matter here. Zoom level changes are tracked by
        // the slider's own listener.
        zoomable.addZoomListener(new Zoomable.ZoomListener() {
            public void zoomChanged() {
            }

            public void canZoomNowChanged() {
                refreshButtons();
            }
        });

        // Sets the initial enabled states, because no change event has fired yet.
        refreshButtons();

    }

    /**
     * Builds the shortcut text for tooltips from the platform's short modifier name, its delimiter
     * and the key, such as the modifier name, the delimiter, then "1".
     */
    private static String cmd(String key) {
        return Platform.getControlOrCommandShortName() + Platform.getAccelatorDelimiter() + key;
    }

    public JComponent getToolsPanel() {
        return toolsPanel;
    }

    /**
     * The three optional buttons are null when their zoom type is unsupported, so only they need
     * null checks.
     */
    private void refreshButtons() {


        zoomInButton.refresh();
        zoomOutButton.refresh();

        if (zoomToSelection != null) {
            zoomToSelection.refresh();
        }
        if (zoomMax != null) {
            zoomMax.refresh();
        }
        if (zoomFit != null) {
            zoomFit.refresh();
        }
    }

    /**
     * Shortcuts act only on KEY_PRESSED with Control or Command held and Shift not held. Event
     * types other than KEY_PRESSED, and Shift combinations, skip straight to the key-hold tracking
     * at the end.
     */
    public void handleKeyEvent(KeyEvent event) {

        if (event.getID() == KeyEvent.KEY_PRESSED) {
            if (Platform.isControlOrCommandDown(event)) {
                if (!event.isShiftDown()) {
                    int keyCode = event.getKeyCode();
                    char keyChar = event.getKeyChar();

                    if (keyCode == KeyEvent.VK_1) {
                        mouseModeSelectorGroup.setBaseMouseMode(MouseMode.SELECT_MODE);

                    } else if (keyCode == KeyEvent.VK_2 || keyCode == KeyEvent.VK_ADD) {
                        mouseModeSelectorGroup.setBaseMouseMode(MouseMode.ZOOM_IN_MODE);

                    } else if (keyCode == KeyEvent.VK_3 || keyCode == KeyEvent.VK_SUBTRACT) {
                        mouseModeSelectorGroup.setBaseMouseMode(MouseMode.ZOOM_OUT_MODE);

                    } else if (keyCode == KeyEvent.VK_4) {
                        mouseModeSelectorGroup.setBaseMouseMode(MouseMode.PAN_MODE);

                    } else if (keyCode == KeyEvent.VK_5 && zoomToSelection != null) {
                        zoomToSelection.buttonClicked();

                    } else if (keyCode == KeyEvent.VK_6 && zoomFit != null) {
                        zoomFit.buttonClicked();

                    } else if (keyCode == KeyEvent.VK_0 && zoomMax != null) {
                        zoomMax.buttonClicked();

                    } else if (keyChar == '-' || keyCode == KeyEvent.VK_MINUS) {
                        zoomOutButton.buttonClicked();
                    } else if (keyChar == '+') {
                        zoomInButton.buttonClicked();

                    }
                }
            }
        }


        // Every event reaches the Shift tracker, including events the shortcut branches skipped,
        // so Shift presses and releases are always seen.
        keyHeldObservable.consumeKeyEvent(event);
    }

    /**
     * Draws a horizontal zoom slider. Dragging more than 10 px above it switches to fine
     * adjustment, and the further above, the finer the step.
     */
    private static class ZoomSlider extends JComponent implements Cleanupable {
        private static final long serialVersionUID = 1L;

        // Minimum delay in milliseconds between zoom updates while dragging the slider
        private final static int DELAY_BETWEEN_SLIDER_MOVEMENTS = 50;
        private final static Color SLIDE_COLOR = new Color(65, 65, 65);
        private static ImageIcon slideScrubberIcon = IconLoader.loadIcon("pactions/viewtools_zoomscrubber.png");
        private final Timer lastSliderUpdateTimer;

        private final Zoomable zoomable;
        /**
         * Ratio in 0 to 1 passed to zoomTo. It starts at 0.5 until the zoomable reports its
         * current zoom.
         */
        private double sliderPos = 0.5; // 0-1
        /**
         * Non-null only during a left-button drag. It is the anchor for fine adjustment and blocks
         * external resyncs.
         */
        private MouseEvent startSlide = null;
        private MouseEvent latestMouseEvent = null;
        /**
         * Time of the last zoomTo sent from a drag, used to send at most one call per 50 ms.
         */
        private long latestZoomToRatioFiredWhen = 0L;

        boolean simpleDrawStarted = false;

        public ZoomSlider(Zoomable zoomable) {
            setName("zoomSlider");
            this.zoomable = zoomable;
            setPreferredSize(new Dimension(80, 16));
            setToolTipText("Pressing in the zoom slider and dragging the cursor away above the slider will allow you to do detailed zooming");

            MouseInputAdapter mouseListener = new MouseInputAdapter() {
                private boolean valid = false;

                public void mousePressed(MouseEvent e) {
                    // Only left-button presses start a slide. Other buttons set valid to false, so
                    // their drag and release events are ignored too.
                    valid = e.getButton() == MouseEvent.BUTTON1;
                    if (!valid) {
                        return;
                    }
                    startSlide = e;
                    moveSlider(e);
                    if (e instanceof GraphicsEditor) {
                        if (!simpleDrawStarted) {
                            ((GraphicsEditor) e).getCanvas().simpleDrawStart();
                            simpleDrawStarted = true;
                        }
                    }

                }

                public void mouseDragged(MouseEvent e) {
                    if (!valid) {
                        return;
                    }
                    if (startSlide == null) return;
                    moveSlider(e);
                }

                public void mouseReleased(MouseEvent e) {
                    if (!valid) {
                        return;
                    }
                    // Clearing the anchor lets zoomChanged resync the slider again. The repaint
                    // removes the fine-adjustment band.
                    startSlide = null;
                    repaint();
                }
            };
            addMouseMotionListener(mouseListener);
            addMouseListener(mouseListener);

            if (zoomable.canDoZoomTo()) {
                sliderPos = zoomable.getCurrentZoom();
            }

            zoomable.addZoomListener(new Zoomable.ZoomListener() {
                public void zoomChanged() {
                    // External zoom changes are ignored during a drag so the thumb doesn't jump
                    // away from the pointer.
                    if (startSlide == null) {
                        sliderPos = zoomable.getCurrentZoom();
                        repaint();
                    }
                }

                public void canZoomNowChanged() {
                }
            });

            // Trailing update that runs once, 50 ms after the last move. It makes the final
            // position reach zoomTo even when the throttle skipped it.
            lastSliderUpdateTimer = new Timer(DELAY_BETWEEN_SLIDER_MOVEMENTS, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    zoomable.zoomTo(sliderPos);
                    if (e instanceof GraphicsEditor) {
                        if (simpleDrawStarted) {
                            ((GraphicsEditor) e).getCanvas().simpleDrawEnd();
                            simpleDrawStarted = false;
                        }
                    }

                }
            });

            lastSliderUpdateTimer.setRepeats(false);
        }

        /**
         * Scale for fine adjustment. For example, y = -20 gives 0.5 and y = -100 gives 0.1. A y of
         * 0 or more divides by zero and gives positive infinity.
         */
        private double getChangeMultiplyer(MouseEvent e) {
            return 10.0 / Math.max(0, -e.getY());
        }

        private double getSliderMovement(MouseEvent e) {


            int startX = startSlide.getX();

            int x = e.getX();
            int y = e.getY();
            int width = getWidth();

            // Within 10 px above the top, or anywhere lower, the position is absolute: x = 20 on a
            // width of 80 gives 0.25.
            if (y >= -10) {
                return x / (double) width;
            }
            // In fine mode, the pointer's offset from the press point is scaled down. For example,
            // with startX = 30, x = 70, y = -20 and a width of 80: 0.5 × 40 = 20, then (20 + 30) /
            // 80 = 0.625.
            int xDiff = x - startX;
            double changeMultiplyer = getChangeMultiplyer(e);
            double sliderChange = changeMultiplyer * xDiff;
            double sliderPos = (sliderChange + startX) / width;
            return sliderPos;
        }

        private void moveSlider(MouseEvent e) {
            latestMouseEvent = e;
            sliderPos = getSliderMovement(e);
            // Clamps the ratio so dragging past either end stops at 0 or 1.
            if (sliderPos < 0.0) {
                sliderPos = 0.0;
            } else if (sliderPos > 1.0) {
                sliderPos = 1.0;
            }

            repaint();
            // Throttles live zooming to one call per 50 ms. Calls that are skipped are covered by
            // the trailing timer restarted below.
            if (zoomable.canDoZoomTo() && latestZoomToRatioFiredWhen + DELAY_BETWEEN_SLIDER_MOVEMENTS < System.currentTimeMillis()) {
                zoomable.zoomTo(sliderPos);
                latestZoomToRatioFiredWhen = System.currentTimeMillis();
            }

            lastSliderUpdateTimer.restart();

        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;

            int startX = 0;
            int startY = 0;
            int width = getWidth();
            int height = getHeight();

            Color oldColor = g2d.getColor();


            int sliderWidth = slideScrubberIcon.getIconWidth();
            // The thumb moves across the width minus its own width. For example, a width of 80, a
            // 10 px icon and a ratio of 0.5 put it at x = 35.
            int sliderStartX = (int) (sliderPos * (width - sliderWidth));

            int sliderHeight = slideScrubberIcon.getIconHeight();

            int sliderStartY = (int) (height / 2.0 - sliderHeight / 2.0);


            //init seek bar variables
            int slideStartX = sliderWidth / 2; //center of seek bar
            // The track runs from the centre of the thumb at its left end to the centre at its
            // right end.
            int slideWidth = width - 1 - 2 * sliderWidth / 2;
            double slideHeightPercentage = .2;   //fraction of the component height -- 20%

            int slideStartY = (int) (height / 2.0 - height * slideHeightPercentage / 2.0);
            // Track height is the icon height minus the gap between the icon top and the track top
            // on both sides, less 1 for drawRect's extra pixel.
            int slideHeight = (sliderHeight - (slideStartY - sliderStartY) * 2) - 1;
            g2d.setColor(SLIDE_COLOR);
            g2d.drawRect(startX + slideStartX, startY + slideStartY, slideWidth, slideHeight);


            if (startSlide != null) {
                double changeMultiplyer = getChangeMultiplyer(latestMouseEvent);
                // The band appears only in fine mode (pointer at least 10 px above). An infinite
                // multiplier from a y of 0 or more fails this test.
                if (changeMultiplyer <= 1) {
                    g2d.setColor(ClcThemeColor.getThemeColor());
                    // Band width shrinks as the pointer rises: y = -20 on width 80 gives 0.5 × 80
                    // × 3 = 120, which is then clipped to the component.
                    int change = (int) (changeMultiplyer * getWidth() * 3);

                    int helperStartY = slideStartY + 1;
                    int helperHeight = slideHeight - 1;

                    int helperStartX = Math.max(0, sliderStartX - change / 2);
                    int helperEndX = Math.min(getWidth() - 1, sliderStartX + sliderWidth + change / 2);

                    g2d.fillRect(helperStartX, helperStartY, helperEndX - helperStartX, helperHeight);
                }
            }

            // Restores the caller's colour before painting the icon, so the Graphics is handed
            // back unchanged.
            g2d.setColor(oldColor);

            slideScrubberIcon.paintIcon(this, g2d, startX + sliderStartX, startY + sliderStartY);
        }

        /**
         * Stops a pending trailing zoomTo so it doesn't fire after disposal.
         */
        public void cleanup() {
            lastSliderUpdateTimer.stop();
        }
    }

    private static class ZoomOutButton extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;
        private final Zoomable zoomable;

        public ZoomOutButton(Zoomable zoomable) {
            super(MINUS_EXPAND_ICON);
            this.zoomable = zoomable;
            setName("zoomOutButton");
            setToolTipText("Zoom out (" + cmd("-") + ")");
        }

        @Override
        protected void buttonClicked() {
            // The guard also applies to keyboard shortcuts, which call this method directly.
            if (isEnabled()) {
                zoomable.doZoom(ZoomType.ZOOM_OUT);
            }
        }

        public void refresh() {
            // Enabled state follows whether the zoomable can zoom out right now. refreshButtons
            // calls this on each canZoomNowChanged.
            setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_OUT));
        }


    }

    private static class ZoomInButton extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;
        private final Zoomable zoomable;

        public ZoomInButton(Zoomable zoomable) {
            super(PLUS_EXPAND_ICON);
            this.zoomable = zoomable;
            setName("zoomInButton");
            setToolTipText("Zoom in (" + cmd("+") + ")");
        }

        @Override
        protected void buttonClicked() {
            if (isEnabled()) {
                zoomable.doZoom(ZoomType.ZOOM_IN);
            }
        }


        public void refresh() {
            setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_IN));
        }


    }

    private static class ZoomToSelection extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;
        private final Zoomable zoomable;

        public ZoomToSelection(Zoomable zoomable) {
            super(BUTTON_ZOOM_TO_SELECTION_ICON);
            this.zoomable = zoomable;
            setName("zoomToSelection");
            // The tooltip uses the zoom type's toString followed by the shortcut.
            setToolTipText(ZoomType.ZOOM_SELECTION.toString() + "(" + cmd("5") + ")");
        }

        protected void buttonClicked() {
            if (isEnabled()) {
                zoomable.doZoom(ZoomType.ZOOM_SELECTION);
            }

        }

        public void refresh() {
            setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_SELECTION));
        }


    }

    private static class ZoomMax extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;
        private final Zoomable zoomable;

        public ZoomMax(Zoomable zoomable) {
            super(BUTTON_ZOOM_MAX_ICON);
            this.zoomable = zoomable;
            setName("zoomMax");
            setToolTipText("Zoom to base level (" + cmd("0") + ")");
        }

        @Override
        protected void buttonClicked() {
            if (isEnabled()) {
                zoomable.doZoom(ZoomType.ZOOM_MAX);
            }

        }

        public void refresh() {
            setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_MAX));
        }


    }

    private static class ZoomFit extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;
        private final Zoomable zoomable;

        public ZoomFit(Zoomable zoomable) {
            super(BUTTON_ZOOM_FIT_ICON);
            this.zoomable = zoomable;
            setName("zoomFit");
            setToolTipText(ZoomType.ZOOM_FIT.toString() + "(" + cmd("6") + ")");
        }

        @Override
        protected void buttonClicked() {
            if (isEnabled()) {
                zoomable.doZoom(ZoomType.ZOOM_FIT);
            }
        }

        public void refresh() {
            setEnabled(zoomable.canZoomNow(ZoomType.ZOOM_FIT));
        }


    }

    /**
     * Only the slider owns a timer. It is null when zoomTo is unsupported.
     */
    public void cleanup() {
        if (zoomSlider != null) {
            zoomSlider.cleanup();
        }
    }
}
