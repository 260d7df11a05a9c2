/*
 * Draws a small check box beside an alignment row and toggles that row's mark in the
 * multi-sequence editor. A single left click flips the mark for the row's index, and a popup
 * trigger opens a menu whose three actions mark, clear or invert every row through the editor.
 * Hovering sets the platform default mouse mode and leaving clears it.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputAdapter;

class SequenceMarkNode extends ChildDrawingNode {
    private final MultiSequenceEditor editor;
    private final Action markAllAction;
    private final Action clearMarksAction;
    private final Action invertMarksAction;
    private final int sequenceIndex;

    SequenceMarkNode(MultiSequenceEditor editor, SequenceLocator locator) {
        // The locator is cast to IndexSequenceLocator, so any other locator kind throws
        // ClassCastException here.
        this(editor, ((IndexSequenceLocator)locator).getIndex());
    }

    private SequenceMarkNode(final MultiSequenceEditor editor, final int index) {
        this.editor = editor;
        this.sequenceIndex = index;
        // The three actions are built once per node and reused by every popup menu it shows.
        this.markAllAction = new AbstractAction("Mark All") {
            private static final long serialVersionUID = 8050236721164956963L;

            @Override
            public void actionPerformed(ActionEvent e) {
                editor.setMarkedAll(true);
            }
        };
        this.clearMarksAction = new AbstractAction("Clear All Marks") {
            private static final long serialVersionUID = 679108521877992190L;

            @Override
            public void actionPerformed(ActionEvent e) {
                editor.setMarkedAll(false);
            }
        };
        this.invertMarksAction = new AbstractAction("Invert All Marks") {
            private static final long serialVersionUID = -7381361511736513604L;

            @Override
            public void actionPerformed(ActionEvent e) {
                editor.invertMarks();
            }
        };
        this.addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only click count 1 toggles, so the second click of a double click, which reports
                // count 2, does not flip the mark back.
                if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    editor.setMarked(index, !editor.isMarked(index));
                }

            }

            @Override
            public void mousePressed(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    this.showPopupMenu(e);
                }

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger()) {
                    this.showPopupMenu(e);
                }

            }

            private void showPopupMenu(MouseEvent e) {
                JPopupMenu menu = new ClcPopupMenu();
                menu.add(SequenceMarkNode.this.markAllAction);
                menu.add(SequenceMarkNode.this.clearMarksAction);
                menu.add(SequenceMarkNode.this.invertMarksAction);
                // The menu is placed on the editor's scroll pane at the event's own coordinates.
                menu.show(editor.getScrollPane(), e.getX(), e.getY());
                e.consume();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // The listener is passed as the owner of the mouse mode, and mouseExited releases
                // it by setting null for the same owner.
                editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                editor.setMouseMode(this, MouseMode.PLATFORM_DEFAULT_MODE);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                editor.setMouseMode(this, null);
            }
        });
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean isOutline, DrawingLayer drawingLayer, double topBound, double bottomBound, double screenScalerY, double screenScalerX) {
        // Check box outline
        GeneralPath secondPath = new GeneralPath();
        // The box spans x from -9 to -1 and y from -4 to 4, an 8 by 8 square left of the origin.
        secondPath.moveTo(-9.0F, -4.0F);
        secondPath.lineTo(-9.0F, 4.0F);
        secondPath.lineTo(-1.0F, 4.0F);
        secondPath.lineTo(-1.0F, -4.0F);
        secondPath.closePath();
        g.draw(secondPath);
        if(this.editor.isMarked(this.sequenceIndex)) {
            // Cross inside the box
            secondPath.moveTo(-7.0F, -2.0F);
            secondPath.lineTo(-3.0F, 2.0F);
            secondPath.moveTo(-7.0F, 2.0F);
            secondPath.lineTo(-3.0F, -2.0F);
            g.draw(secondPath);
        }

        return DrawingResult.NORMAL;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // The hit area is one unit larger than the drawn box on every side.
        return -10.0D <= x && x <= 0.0D && -5.0D <= y && y <= 5.0D;
    }

    /**
     * Fifteen units left of the origin, leaving room for the 10-unit-wide hit area.
     */
    public double getPreferredOffsetX() {
        return -15.0D;
    }
}
