/*
 * Shows the TOC entries as a tree of collapsible titles in a side panel, and each title moves the
 * report editor to its entry. ensureUpToDate rebuilds the whole panel from ReportTOC's entries,
 * using a stack of panels to nest each entry under the nearest preceding entry one level up.
 * Hovering a title turns it blue with a hand cursor, and pressing it jumps to the entry's current
 * position. Adding each title to its parent panel is deferred to a later Swing event, and a
 * container listener shows a title's flip icon only after a child lands in its panel.
 */
package com.zalvevio.api.clc.editors.report.toc;

import com.zalvevio.api.clc.editors.report.ReportEditor;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ReportTOCView extends SidePanelView {

    private static final long serialVersionUID = 8515441082252894887L;
    private final ReportEditor editor;
    private final ReportTOC toc;

    private ParameterPanel panel = null;
    
    /**
     * The collection the panel was last built from; it is null until the first build, so the first
     * call always builds.
     */
    private Collection<? extends ReportTOCEntry> builtForEntries;

    public ReportTOCView(SidePanelModel model, ReportEditor editor, ReportTOC toc) {
        super(model);
        this.editor = editor;
        this.toc = toc;
    }

    @Override
    public JComponent getComponent() {
        // Creates the panel lazily on first use and then returns the same instance, so a rebuild
        // in ensureUpToDate replaces its contents, not the component.
        createUI();
        return panel;
    }

    public void updateUI(SidePanelModel model) {
        createUI();
    }

    private void createUI() {
        if (panel == null) {
            panel = new ParameterPanel();
        }
    }

    public void ensureUpToDate() {
        Collection<? extends ReportTOCEntry> entries = toc.getEntries();
        if (builtForEntries != null && builtForEntries.equals(entries)) {
            return;
        }

        createUI();
        panel.removeAll();

        Stack<ParameterPanel> panelStack = new Stack<ParameterPanel>();
        panelStack.push(panel);
        // Unfortunate limited "API" needed to get access to when pairs are added to a ParameterPanel. Particularly here,
        // we want to hide the flip icon when there are no child entries, which is something we cannot know from the
        // ParameterPanel API.
        for (final ReportTOCEntry entry : entries) {

            int level = entry.getLevel();
            // Pops until the top of the stack is the parent, which is the root panel for level 0.
            // With levels 0,1,1,0 the size goes 1→2, 2→3, then pops to 2 and grows to 3, then pops
            // to 1 and grows to 2. The two level-1 entries share the first entry's panel and the
            // last entry is a root child. A jump of more than one level nests under the previous
            // entry.
            while (level + 1 < panelStack.size()) {
                panelStack.pop();
            }

            final ParameterPanel newPanel = new ParameterPanel();

            String text = entry.getText();
            final FlippingTitleComponent flipper = new FlippingTitleComponent(text, newPanel, //
                    0, true, false);
            if (entry.isStartClosed()) {
                flipper.setOpen(false);
            }
            final JLabel titleLabel = flipper.getTitleLabel();
            titleLabel.setToolTipText(text);

            titleLabel.addMouseListener(new MouseAdapter() {

                private Cursor oldCursor;
                private Color oldColor;

                @Override
                public void mousePressed(MouseEvent e) {
                    // Reads the position at press time, so later setPosition calls on the entry
                    // take effect without a rebuild.
                    editor.navigateToPosition(entry.getPosition());
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    oldCursor = titleLabel.getCursor();
                    oldColor = titleLabel.getForeground();
                    titleLabel.setForeground(Color.blue);
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    titleLabel.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    if (oldCursor != null) {
                        titleLabel.setCursor(oldCursor);
                    }
                    if (oldColor != null) {
                        titleLabel.setForeground(oldColor);
                    }
                    titleLabel.repaint();
                }
            });

            // The icon is hidden just below and shown here once a deferred addPair puts a child
            // into newPanel.
            newPanel.addContainerListener(new ContainerAdapter() {

                @Override
                public void componentAdded(ContainerEvent e) {
                    flipper.getIconLabel().setVisible(true);
                }
            });

            flipper.getIconLabel().setVisible(false);

            final ParameterPanel currentPanel = panelStack.peek();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    currentPanel.addPair(flipper, level);
                    currentPanel.revalidate();
                }
            });
            panelStack.push(newPanel);
        }
        
        builtForEntries = entries;
    }
}
