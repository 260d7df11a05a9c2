/*
 * An abstract panel that shows entries stacked vertically inside a scroll pane whose vertical
 * scrollbar is always shown, or else one of three placeholder labels for empty, error and loading
 * states. Subclasses implement doPopulate, which calls addEntry for each entry; populate runs it
 * and then shows the error, empty or list view. populateInThread runs populate on a new thread,
 * kept in populatingThread under the object's lock so that waitWhilePopulating can join it. View
 * swaps, selection and scrolling are queued on the Swing event thread, while clearList blocks
 * until its panel removal has run there.
 */
package com.zalvevio.api.clc.gui.components.list;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public abstract class StyledList extends JPanel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "StyledList");
    public static final Color BACKGROUND_COLOR = CLCStyles.COLOR_BASE;
    public static final Color LINE_COLOR = CLCStyles.COLOR_LINE;
    private static final long serialVersionUID = -8669279798637877510L;
    protected Color baseColor = BACKGROUND_COLOR;
    protected Color hoverColor = CLCStyles.COLOR_HOVER;
    protected Color lineColor = LINE_COLOR;
    private final JScrollPane scroll;
    private final JPanel contentPanel;
    private final JPanel listPanel;
    private JComponent emptyListComponent;
    private JComponent errorComponent;
    private JComponent loadingComponent;
    /**
     * Shared by every addEntry call: one column, horizontal fill, no vertical weight, anchored
     * top-left. Only gridy changes per entry, and setElementInsets changes the insets for entries
     * added afterwards.
     */
    private final GridBagConstraints c = new GridBagConstraints(/* c */0, /* r */0, /* w */1, /* h */1, /* wx */1,
            /* wy */0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
    protected Map<String, StyledListEntry> entries;
    protected List<StyledListEntry> entriesList;
    protected StyledListEntry selectedEntry;
    /**
     * Written and cleared only while holding this object's lock, so that waitWhilePopulating sees
     * the current value.
     */
    private Thread populatingThread;

    public StyledList() {
        setLayout(new BorderLayout());
        contentPanel = new VerticallyScrollablePanel();
        contentPanel.setOpaque(false);

        scroll = new JScrollPane(contentPanel);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ScrollPaneTools.speedUpVerticalScrolling(scroll);
        add(scroll, BorderLayout.CENTER);

        listPanel = new JPanel(new GridBagLayout());
        listPanel.setName("workflow_list_panel");
        listPanel.setOpaque(false);

        entries = new HashMap<>();
        entriesList = new ArrayList<>();

        emptyListComponent = new JLabel("No entries...", SwingConstants.CENTER);
        emptyListComponent.setOpaque(false);
        errorComponent = new JLabel("Error while populating list...", SwingConstants.CENTER);
        errorComponent.setOpaque(false);
        loadingComponent = new JLabel("Populating list...", SwingConstants.CENTER);
        loadingComponent.setOpaque(false);
        showComponent(emptyListComponent);
    }

    protected void setElementInsets(Insets insets) {
        c.insets = insets;
    }

    /**
     * An interrupt while waiting is only logged at info level and not rethrown, so the caller
     * carries on normally.
     */
    protected static final void runOnEdtAndWait(final Runnable method) {
        try {
            Edt.executeAndWait(method);
        } catch (InterruptedException e) {
            LOGGER.info("Unexpected interrupt");
        }
    }

    /**
     * Each call starts a fresh thread and overwrites the reference to any earlier one, so
     * waitWhilePopulating only waits for the most recent thread.
     */
    public synchronized void populateInThread() {
        populatingThread = new Thread("Styled List Populate") {
            @Override
            @SuppressWarnings("synthetic-access")
            public void run() {
                populate();
                // Takes the same lock that waitWhilePopulating reads under; once the field is
                // null, later waits return at once.
                synchronized (StyledList.this) {
                    populatingThread = null;
                }
            }
        };
        populatingThread.setPriority(Thread.NORM_PRIORITY);
        populatingThread.start();
    }

    public void populate() {
        populate(true);
    }

    public void populateNoLoading() {
        populate(false);
    }

    private void populate(boolean showLoading) {
        // With loading shown, old entries are cleared before doPopulate runs; populateNoLoading
        // skips this, so doPopulate adds to the entries already present.
        if (showLoading) {
            showComponent(loadingComponent);
            clearList();
        }
        try {
            doPopulate();
        } catch (Exception e) {
            String errorMessage = "An error prevented the list from being populated";
            // A PopulateException is logged at info level with only its message; any other
            // exception is logged as an error with its stack trace. Both show errorComponent and
            // skip the list.
            if (e instanceof PopulateException) {
                LOGGER.info(errorMessage + ": " + e.getMessage());
            } else {
                LOGGER.error(errorMessage, e);
            }
            showComponent(errorComponent);
            return;
        }
        if (entries.size() == 0) {
            showComponent(emptyListComponent);
            return;
        }

        showList();
    }

    public void addEntry(StyledListEntry entry) {
        entries.put(entry.getId(), entry);
        entriesList.add(entry);
        // Rows follow the map size after the put, so the first entry goes in row 1 and the second
        // in row 2; row 0 stays empty.
        c.gridy = entries.size();
        listPanel.add(entry, c);
    }

    public void clearList() {
        entries.clear();
        entriesList.clear();
        final StyledList thisList = this;
        // The maps are cleared on the calling thread, while panel removal and the selectedEntry
        // reset run on the event thread, with the caller waiting until they finish.
        runOnEdtAndWait(() -> {
            thisList.listPanel.removeAll();
            thisList.selectedEntry = null;
        });
    }

    protected abstract void doPopulate() throws Exception;

    public void setLoadingComponent(JComponent loadingComponent) {
        this.loadingComponent = loadingComponent;
    }

    public void setErrorComponent(JComponent errorComponent) {
        this.errorComponent = errorComponent;
    }

    public void setEmptyComponent(JComponent emptyListComponent) {
        this.emptyListComponent = emptyListComponent;
    }

    private void showList() {
        SwingUtilities.invokeLater(() -> {
            contentPanel.removeAll();
            // The panel is placed at NORTH so the entries keep their preferred height at the top
            // rather than being stretched over the viewport.
            contentPanel.add(listPanel, BorderLayout.NORTH);
            revalidate();
            repaint();
            reselect();
        });
    }

    private void showComponent(JComponent c) {
        final JComponent component = c;
        SwingUtilities.invokeLater(() -> {
            contentPanel.removeAll();
            contentPanel.add(component, BorderLayout.CENTER);
            component.revalidate();
            contentPanel.revalidate();
            revalidate();
            repaint();
            reselect();
        });
    }

    public void select(final String id) {
        // Read on the calling thread before queuing, so the task compares against the selection as
        // it was when select was called.
        final StyledListEntry currentlySelectedEntry = selectedEntry;
        final StyledListEntry entryToSelect = entries.get(id);
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                // Selecting the id that is already selected does nothing. An unknown id only
                // unselects the current entry, and selectedEntry keeps pointing at it.
                if (currentlySelectedEntry == null || !currentlySelectedEntry.getId().equals(id)) {
                    try {
                        if (currentlySelectedEntry != null) {
                            currentlySelectedEntry.unselect();
                        }
                    } catch (Exception e) {
                        LOGGER.error("unselect(): ", e);
                    }
                    if (entryToSelect == null) {
                        return;
                    }
                    selectedEntry = entryToSelect;
                    entryToSelect.select();
                    // Validating first lays out the entry so its bounds are current. The scroll
                    // rectangle is capped at the visible size: a 300-pixel-high entry in a
                    // 200-pixel view gives a 200-high rectangle at the entry's top edge.
                    scroll.validate();
                    Rectangle bounds = entryToSelect.getBounds();
                    Rectangle listVisible = listPanel.getVisibleRect();
                    Rectangle scrollRect = new Rectangle(bounds.x, bounds.y, Math.min(bounds.width, listVisible.width),
                            Math.min(bounds.height, listVisible.height));
                    contentPanel.scrollRectToVisible(scrollRect);
                }
            }
        });
    }

    private void reselect() {
        // Queued again from inside the view-swap task, so it runs as a later event, after that
        // task's revalidate and repaint calls.
        SwingUtilities.invokeLater(() -> {
            if (selectedEntry != null) {
                scroll.validate();
                contentPanel.scrollRectToVisible(selectedEntry.getBounds());
            }
        });
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public Color getHoverColor() {
        return hoverColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getSelectedColor() {
        return CLCStyles.getPaleSelectionColor();
    }

    /**
     * Reads the thread under the lock but joins outside it, so the populating thread can still
     * take the lock to clear the field. Returns at once when no thread is recorded; following
     * Thread.join, a value of 0 waits with no time limit.
     */
    public void waitWhilePopulating(long milliseconds) throws InterruptedException {
        Thread t = null;
        synchronized (this) {
            t = populatingThread;
        }
        if (t != null) {
            t.join(milliseconds);
        }
    }

    /**
     * Wraps an IOException; populate logs it at info level without a stack trace.
     */
    protected final static class PopulateException extends Exception {
        private static final long serialVersionUID = 699703875840735856L;

        public PopulateException(IOException e) {
            super(e);
        }
    }
}
