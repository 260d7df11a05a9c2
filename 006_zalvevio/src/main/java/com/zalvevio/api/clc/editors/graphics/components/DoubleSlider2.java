/*
 * Draws a two-handle range slider whose start and end are fractions from 0 to 1, and maps mouse
 * presses and drags onto those fractions. The pixel-to-fraction mapping depends on the span value
 * that paint computes from the current width. Each drag or dialog edit tells listeners in a fixed
 * order: changeStarting, then limitChanged, then changeEnding. When built with an interval source,
 * a double-click opens a modal dialog. In that dialog the fractions are shown and entered as
 * numbers in the interval, or as percentages.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

/**
 DoubleSlider2 paints a slider with a start and an end handle, which can be dragged
 with the mouse.
 <p>
 Adding a source for what is being de-normalized will give the option of
 specifying a precise number for the start and/or end of the slider, double-clicking.
 <p>
 Listeners should use the start and end of the DoubleSlider, and convert those to
 values.
 */
public class DoubleSlider2 extends JLabel {

    private static final long serialVersionUID = 3659852466851049114L;
    /**
     * Fractions kept within 0..1 by setStart and setEnd; start may be greater than end, because
     * the handles can cross.
     */
    private float start;
    private float end;
    /**
     * Half the width of each handle in pixels, and also the left inset where fraction 0 is drawn.
     */
    private int halfWidth = 4;
    private int arrowHeight = 4;
    /**
     * Set only in paint, so mouse mapping uses the last painted width; it stays zero until the
     * first paint.
     */
    private int span; // computed

    /**
     * A copy-on-write list lets a listener be added while a fire method is iterating over the
     * listeners.
     */
    private final List<DoubleSliderListener> listeners;

    /**
     * Null unless the second constructor was used; createSpecifyValuesDialog requires it.
     */
    private Source<DoubleDouble> intervalSource;


    public DoubleSlider2() {
        super();
        listeners = new CopyOnWriteArrayList<DoubleSliderListener>();

        // One adapter serves as both mouse and motion listener, so dragMode and the press
        // coordinates carry over from press to drag to release.
        MouseInputAdapter mia = new MouseInputAdapter() {
            private SliderDragMode dragMode = SliderDragMode.NONE;
            // Handle positions captured at press time, so each drag moves the handles by the total
            // offset from the press point rather than by small increments.
            private float startSx;
            private float endSx;
            private int x;
            private int extra = 2;

            @Override
            public void mousePressed(MouseEvent e) {
                if (!isEnabled()) {
                    return;
                }

                int height = getPreferredSize().height;
                x = e.getX();
                int y = e.getY();
                // Only presses in the bottom band start a drag, measured against the preferred
                // height: halfWidth + arrowHeight, 8 px by default.
                if (y < height - halfWidth - arrowHeight) {
                    dragMode = SliderDragMode.NONE;
                    return;
                }

                startSx = getStartPosition();
                endSx = getEndPosition();

                float sp = getStartPosition();
                float ep = getEndPosition();
                // A press strictly between the handles, in either order, moves the whole range;
                // the nearness test below can still narrow this to one handle.
                if ((sp < x && x < ep) || (ep < x && x < sp)) {
                    dragMode = SliderDragMode.BOTH;
                }
                sp -= x;
                if (sp < 0) {
                    sp = -sp;
                }

                ep -= x;
                if (ep < 0) {
                    ep = -ep;
                }


                // The nearer handle wins if the press is within halfWidth + extra (6 px) of its
                // tip. Example: sp 20, ep 60, x 24 gives BOTH first, then distance 4 <= 6 selects
                // LEFT.
                if (sp < ep) {
                    if (sp <= halfWidth + extra) {
                        dragMode = SliderDragMode.LEFT;
                    }
                } else {
                    if (ep <= halfWidth + extra) {
                        dragMode = SliderDragMode.RIGHT;
                    }
                }

                if (SliderDragMode.NONE != dragMode) {
                    fireChangeStarting();
                }
            }

            // Adjust values accordingly.
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!isEnabled()) {
                    return;
                }

                if (SliderDragMode.NONE == dragMode) {
                    return;
                }

                // Each handle's new x is the current mouse x plus the handle-to-press offset
                // recorded at press time.
                int dx = e.getX();
                // Snap zone of ±3 px. If the fractions at position −3 and +3 straddle 0 or 1, the
                // value is set exactly. Example: span 100, halfWidth 4, position 5 gives p1 =
                // −0.02 and p2 = 0.04, so start becomes 0.
                float f = 3f;

                if (SliderDragMode.LEFT == dragMode || SliderDragMode.BOTH == dragMode) {
                    float p1 = getValue(dx + (startSx - x - f));
                    float p2 = getValue(dx + (startSx - x + f));
                    if (p1 < 0 && p2 > 0) {
                        setStart(0);
                    } else if (p1 < 1 && p2 > 1) {
                        setStart(1);
                    } else {
                        setStartPosition(dx + (startSx - x));
                    }
                }
                if (SliderDragMode.RIGHT == dragMode || SliderDragMode.BOTH == dragMode) {
                    float p1 = getValue(dx + (endSx - x - f));
                    float p2 = getValue(dx + (endSx - x + f));
                    if (p1 < 0 && p2 > 0) {
                        setEnd(0);
                    } else if (p1 < 1 && p2 > 1) {
                        setEnd(1);
                    } else {
                        setEndPosition(dx + (endSx - x));
                    }
                }

                // Fired once per drag event, after both handles have been updated.
                fireLimitChanged();
            }

            // End of this round.
            @Override
            public void mouseReleased(MouseEvent e) {
                if (!isEnabled()) {
                    return;
                }

                if (SliderDragMode.NONE != dragMode) {
                    fireChangeEnding();
                    // Reset, so a later drag without a fresh press in the handle band is ignored.
                    dragMode = SliderDragMode.NONE;
                }
            }

            // Which slider?  Left or right or both?
            enum SliderDragMode {
                NONE, LEFT, BOTH, RIGHT
            }
        };

        addMouseListener(mia);
        addMouseMotionListener(mia);
    }

    /**
     * Only this constructor installs the double-click handler and stores the interval needed by
     * the values dialog.
     */
    public DoubleSlider2(Source<DoubleDouble> intervalSource) {
        this();
        MouseInputAdapter clickListener = new MouseInputAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                if (!isEnabled()) {
                    return;
                }
                if (event.getClickCount() == 2) {
                    showSpecifyValuesDialog();
                }
            }
        };
        this.intervalSource = intervalSource;
        addMouseListener(clickListener);
        setToolTipText("Double-click slider to set specific values.");
    }

/**
 * Builds the dialog fresh on each call, reading the interval and current fractions at that moment.
 */
private JDialog createSpecifyValuesDialog() {
    if (intervalSource == null) {
        throw new IllegalStateException("An intervalSource should have been given during construction");
    }
    final JDialog dialog = new JDialog(
            WorkbenchManager.getSharedInstance().getCurrentMainFrame(), true);

    DoubleDouble interval = intervalSource.get();
    // Percentage mode applies when the interval lies within 0..1; fields then show fraction*100 +
    // d1 with one decimal. Otherwise fractions map linearly: for interval [10,50] and start 0.25,
    // the field shows 0.25*40 + 10 = 20.
    boolean showPercentages = (0 <= interval.d1 && interval.d2 <= 1);

    final float offset = (float) interval.d1;
    final float mappingFactor =
            (showPercentages ? 100 : (float) (interval.d2 - interval.d1));

    // The left field always shows the lower value, because start may be greater than end.
    float smallest = Math.min(start, end) * mappingFactor + offset;
    float largest = Math.max(start, end) * mappingFactor + offset;
    final DecimalFormat df = getNumberFormat(showPercentages);

    // The minimum size is pinned to the preferred size so GridBagLayout does not collapse the
    // field; tfEnd and okButton copy their neighbours' sizes so both columns match.
    final JTextField tfStart = new JTextField(df.format(smallest)) {

        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getMinimumSize() {
            return super.getPreferredSize();
        }
    };
    final JTextField tfEnd = new JTextField(df.format(largest)) {

        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getMinimumSize() {
            return tfStart.getMinimumSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return tfStart.getPreferredSize();
        }
    };
    final JButton cancelButton = new JButton("Cancel");
    final JButton okButton = new JButton("OK") {

        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getMinimumSize() {
            return cancelButton.getMinimumSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return cancelButton.getPreferredSize();
        }
    };
    dialog.getRootPane().setDefaultButton(okButton);
    okButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                // Reverses the display mapping, for example "20" in [10,50] gives 0.25. The values
                // may be typed in either order; they are reordered and then clamped to 0..1.
                float a = (float) (df.parse(tfStart.getText()).floatValue() - offset)
                        / mappingFactor;
                float b = (float) (df.parse(tfEnd.getText()).floatValue() - offset)
                        / mappingFactor;
                float smallest = Math.min(a, b);
                float largest = Math.max(a, b);

                // Sends the same starting, changed and ending sequence as a mouse drag, so
                // listeners see a complete edit.
                fireChangeStarting();

                setStart(Math.max(smallest, 0f));
                setEnd(Math.min(largest, 1f));

                fireLimitChanged();
                fireChangeEnding();
            } catch (ParseException e) {
                // Text that does not parse leaves the dialog open and both fractions unchanged.
                return;
            }
            dialog.setVisible(false);
        }
    });
    cancelButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
        }
    });
    GridBagConstraints gbc = new GridBagConstraints();
    dialog.setLayout(new GridBagLayout());
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy = 0;
    gbc.gridx = 0;
    dialog.add(tfStart, gbc);
    gbc.gridx = 1;
    dialog.add(tfEnd, gbc);
    gbc.gridy = 1;
    gbc.gridx = 0;
    dialog.add(okButton, gbc);
    gbc.gridx = 1;
    dialog.add(cancelButton, gbc);
    // setUndecorated must come before pack makes the dialog displayable; Swing rejects it on a
    // displayable dialog.
    dialog.setUndecorated(true);
    dialog.pack();
    dialog.setLocationRelativeTo(DoubleSlider2.this);
    return dialog;
}

    /**
     * The default-locale format is used both to write and to parse the fields, so the separators
     * in the text round-trip.
     */
    private DecimalFormat getNumberFormat(boolean showPercentages) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        if (showPercentages) {
            df.setMinimumIntegerDigits(1);
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(1);
        } else {
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(2);
        }
        return df;
    }

    @Override
    public Dimension getMinimumSize() {
        // A minimum height of 9 px is the handle height (halfWidth + arrowHeight) plus one row for
        // the tip.
        return new Dimension(0, halfWidth + arrowHeight + 1);
    }

    /**
     Our own painting.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;

        int height = getHeight();
        int width = getWidth();
        // Example: width 109 with halfWidth 4 gives span 100, so fraction 0 is drawn at x 4 and
        // fraction 1 at x 104.
        span = width - halfWidth * 2 - 1;

        // The origin is moved to the bottom pixel row; the shapes are drawn at negative y, growing
        // upward from the arrow tips.
        g2d.translate(0, (double) height - 1);

        // Draw the lines
        float sp = getStartPosition();
        float ep = getEndPosition();
        if (Platform.getCurrentPlatform() == Platform.MAC) {
            g2d.translate(0, .5);
        }
        // If the handles are more than 2*halfWidth apart, one outline joins both arrows with a
        // bar, plus two vertical lines marking the handles' inner edges; the swap makes sp the
        // left one. Otherwise the two arrows are drawn separately, with the end handle painted
        // over the start handle.
        if (Math.abs(ep - sp) > halfWidth * 2) {
            if (ep < sp) {
                float tmp = sp;
                sp = ep;
                ep = tmp;
            }

            GeneralPath gp = new GeneralPath();
            gp.moveTo(sp, 0);
            gp.lineTo(sp - halfWidth, -halfWidth);
            gp.lineTo(sp - halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(ep + halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(ep + halfWidth, -halfWidth);
            gp.lineTo(ep, 0);
            gp.lineTo(ep - halfWidth, -halfWidth);
            gp.lineTo(sp + halfWidth, -halfWidth);
            gp.closePath();
            gp.moveTo((double) sp + halfWidth, (double) -halfWidth - arrowHeight);
            gp.lineTo((double) sp + halfWidth, (double) -halfWidth);
            gp.moveTo((double) ep - halfWidth, (double) -halfWidth - arrowHeight);
            gp.lineTo((double) ep - halfWidth, (double) -halfWidth);

            drawShape(g2d, gp);


        } else {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(sp, 0);
            gp.lineTo(sp - halfWidth, -halfWidth);
            gp.lineTo(sp - halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(sp + halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(sp + halfWidth, -halfWidth);
            gp.closePath();
            drawShape(g2d, gp);


            gp = new GeneralPath();
            gp.moveTo(ep, 0);
            gp.lineTo(ep - halfWidth, -halfWidth);
            gp.lineTo(ep - halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(ep + halfWidth, -halfWidth - arrowHeight);
            gp.lineTo(ep + halfWidth, -halfWidth);
            gp.closePath();
            drawShape(g2d, gp);
        }
    }

    /**
     * White fill first, then a black outline on top.
     */
    private void drawShape(Graphics2D g2d, Shape shape) {
        g2d.setColor(Color.WHITE);
        g2d.fill(shape);
        g2d.setColor(Color.BLACK);
        g2d.draw(shape);
    }

    private float getStartPosition() {
        return getPosition(getStart());
    }

    private void setStartPosition(float position) {
        setStart(getValue(position));
    }

    private float getEndPosition() {
        return getPosition(getEnd());
    }

    private void setEndPosition(float position) {
        setEnd(getValue(position));
    }

    /**
     * Maps a fraction to x: halfWidth 4, span 100 and value 0.5 give 54. getValue below is its
     * inverse.
     */
    private float getPosition(float value) {
        return (float) halfWidth + span * value;
    }

    private float getValue(float position) {
        return (position - halfWidth) / span;
    }

    public float getStart() {
        return start;
    }

    /**
     * Clamps to 0..1 and repaints but notifies no listener; only the mouse handlers and the dialog
     * fire events.
     */
    public void setStart(float value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 1) {
            value = 1;
        }
        this.start = value;
        repaint();
    }

    public float getEnd() {
        return end;
    }

    public void setEnd(float value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 1) {
            value = 1;
        }
        this.end = value;
        repaint();
    }

    public int getHalfWidth() {
        return halfWidth;
    }

    //
    // Listeners
    //
    public void addListener(DoubleSliderListener listener) {
        listeners.add(listener);
    }

    /**
     * Passes only the start fraction; listeners that need the end read it from the slider.
     */
    private void fireLimitChanged() {
        for (DoubleSliderListener listener : listeners) {
            listener.limitChanged(getStart());
        }
    }

    protected void fireChangeStarting() {
        for (DoubleSliderListener listener : listeners) {
            listener.changeStarting();
        }
    }

    protected void fireChangeEnding() {
        for (DoubleSliderListener listener : listeners) {
            listener.changeEnding();
        }
    }

    /**
     * The dialog is modal, so this call blocks until it is hidden; without an interval source it
     * throws IllegalStateException.
     */
    public void showSpecifyValuesDialog() {
        JDialog dialog = createSpecifyValuesDialog();
        dialog.setVisible(true);
    }
}
