/*
 * Combines the single-source selectors registered for a filter behind one component: a combo box
 * labelled "Location" picks which selector's view is shown, and queries go to the shown selector,
 * or to the initial one before any view exists. A static list shared by all instances ranks
 * selector descriptions by recent use, newest first. The constructor picks the initial selector
 * from that list, and switching selectors flags a reordering that runs on the next
 * getSelectedFiles or getSelectedFileItems call. Listeners are held here and moved from the old to
 * the new selector on each switch. setSelectedFiles hands files to every selector and may change
 * which one is shown or initial.
 */
package com.zalvevio.framework.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.FileSelector;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorDialog;
import com.zalvevio.api.free.gui.components.fileselector.MultiSourceFileSelector;
import com.zalvevio.api.free.gui.components.fileselector.SingleSourceFileSelector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class MultiSourceFileBrowserImpl implements MultiSourceFileSelector {
    /** Ordered list of the recently used browsers, newest first. */
    private static List<String> browsersRecentlyUsed = new ArrayList<>();
    private FileSelectorRegistryImpl.FileBrowsers browsers;
    private JComponent view;
    /**
     * Chosen at construction; setSelectedFiles may replace it until currentBrowser is set.
     */
    private SingleSourceFileSelector initialBrowser;
    /**
     * Null until createView runs, and from then on it is the selector whose view is shown.
     */
    private SingleSourceFileSelector currentBrowser;
    /**
     * Listeners are kept here so they can be moved to whichever selector becomes current.
     */
    private List<FileSelectionChangedListener> selectionListeners = new ArrayList<>();
    private JComboBox<BrowserComboElement> comboBox;
    /**
     * Set when the user switches away from a selector and cleared after the ranking is updated.
     */
    private boolean updateRecentlyUsed;

    /** Creates a browser over the file selectors registered for the given filter.
     * @param filter */
    public MultiSourceFileBrowserImpl(BrowserFilter filter) {
        this.browsers = FileSelectorRegistryImpl.getBrowsers(filter);
        // Needs at least one registered selector, since determineInitialBrowser reads element 0.
        initialBrowser = determineInitialBrowser();
    }

    private SingleSourceFileSelector determineInitialBrowser() {
        SingleSourceFileSelector first = browsers.getBrowsers().get(0);
        // A first selector missing from the history is put at its front and used. Otherwise the
        // history decides: with history [C, A] and selectors [A, C], the scan finds C first and
        // returns it.
        if (!browsersRecentlyUsed.contains(first.getDescription())) {
            browsersRecentlyUsed.add(0, first.getDescription());
            return first;
        } else {
            // Pick the most recently used browser among the ones shown.
            Map<String, SingleSourceFileSelector> descriptionToBrowser = new HashMap<>();
            // Selectors with the same description overwrite each other, so the last one registered
            // under a description is the one picked.
            for (SingleSourceFileSelector browser:browsers.getBrowsers()) {
                descriptionToBrowser.put(browser.getDescription(), browser);
            }
            for (String favorite : browsersRecentlyUsed) {
                if (descriptionToBrowser.containsKey(favorite)) {
                    return descriptionToBrowser.get(favorite);
                }
            }
        }

        // No one else was found.
        return first;
    }

    @Override
    public JComponent getView() {
        if (view == null) {
            view = createView();
        }

        return view;
    }

    public FileSelectorDialog createFileSelectorDialog(Window parent) {
        // The dialog title is "Select " followed by the content description of the registered
        // selectors.
        return new FileSelectorDialogImpl(parent, this, "Select " + browsers.getContentDescription());
    }

    @Override
    public List<ClcUrlBean> getSelectedFiles() {
        // Deferred until the selection is read, so it is the selector the user actually reads from
        // that moves up; currentBrowser is never null here because the flag is set only after it
        // is assigned.
        if (updateRecentlyUsed) {
            updateRecentlyUsed();
            updateRecentlyUsed = false;
        }

        // Falls back from current to initial selector, then to an empty list.
        if (currentBrowser != null) {
            return currentBrowser.getSelectedFiles();
        } else if (initialBrowser != null) {
            return initialBrowser.getSelectedFiles();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<FileItem> getSelectedFileItems() {
        if (updateRecentlyUsed) {
            updateRecentlyUsed();
            updateRecentlyUsed = false;
        }

        if (currentBrowser != null) {
            return currentBrowser.getSelectedFileItems();
        } else if (initialBrowser != null) {
            return initialBrowser.getSelectedFileItems();
        } else {
            return MultiSourceFileSelector.super.getSelectedFileItems();
        }
    }

    @Override
    public void addSelectionChangedListener(FileSelectionChangedListener selectionListener) {
        // Only the current selector gets the listener now; the others receive it when they become
        // current.
        selectionListeners.add(selectionListener);
        if (currentBrowser != null) {
            currentBrowser.addSelectionChangedListener(selectionListener);
        }
    }

    @Override
    public void removeSelectionChangedListener(FileSelectionChangedListener selectionListener) {
        selectionListeners.remove(selectionListener);
        if (currentBrowser != null) {
            currentBrowser.removeSelectionChangedListener(selectionListener);
        }
    }

    @Override
    public void setSelectedFiles(List<ClcUrlBean> selectedFiles, boolean onlyValid) {
        // Hand the files to every browser that can show them and clear the selection of the others.
        List<ClcUrl<?>> clcUrls = convertToClcUrls(selectedFiles);
        SingleSourceFileSelector compatibleBrowser = null;
        // Each selector ends up holding either the given files or an empty selection.
        for (SingleSourceFileSelector browser : browsers.getBrowsers()) {
            if (browser.canView(clcUrls)) {
                browser.setSelectedFiles(selectedFiles, onlyValid);
                // Remember the first browser for setting the new initial browser
                // if there is no 'current' browser bound to this instance.
                if (compatibleBrowser == null) {
                    compatibleBrowser = browser;
                }
            } else {
                // This deselects anything that cannot be recognized here
                browser.setSelectedFiles(Collections.emptyList(), onlyValid);
            }
        }

        // If no selector can show the files, the current and initial selectors stay as they were.
        if (compatibleBrowser != null) {
            // A current selector that can show the files is kept even if another compatible one
            // comes earlier in the registry.
            if (currentBrowser != null) {
                // If the current browser cannot show the files, then we have to change it.
                if (!currentBrowser.canView(clcUrls)) {
                    // Changing the combo selection fires its item listener, which swaps the shown
                    // view and flags the ranking update.
                    setBrowser(compatibleBrowser);
                }
            } else {
                // The initial browser doesn't know the files,
                // but if there is no current browser yet, we update the initial browser.
                if (initialBrowser == null || !initialBrowser.canView(clcUrls)) {
                    // createView later shows this selector.
                    initialBrowser = compatibleBrowser;
                }
            }
        }
    }

    /**
     * Entries that fail to parse are dropped, so the result can be shorter than the input, and
     * canView judges only the valid ones.
     */
    public List<ClcUrl<?>> convertToClcUrls(List<ClcUrlBean> urlBeans) {
        List<ClcUrl<?>> clcUrls = new ArrayList<>(urlBeans.size());
        for (ClcUrlBean urlBean:urlBeans) {
            try {
                ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                clcUrls.add(clcUrl);
            } catch (InvalidClcUrlException e) {
                // Skip invalid URLs.
            }
        }

        return clcUrls;
    }

    private JComponent createView() {
        // One combo entry per selector, in registry order.
        comboBox = new JComboBox<>(browsers.getBrowsers().stream().map(BrowserComboElement::new).toArray(BrowserComboElement[]::new));
        comboBox.setRenderer(new BrowserElementeRenderer());
        // Runs before the item listener is attached at the next steps, so this selection triggers
        // no update; the explicit updateBrowserPanel call then sets currentBrowser without
        // flagging a ranking update, because currentBrowser is still null.
        setBrowser(initialBrowser);
        JPanel browserPanel = new JPanel(new BorderLayout());
        comboBox.addItemListener(e -> updateBrowserPanel(comboBox, browserPanel));
        updateBrowserPanel(comboBox, browserPanel);
        // With one selector the combo is not shown, but it still exists, so setBrowser keeps
        // working.
        if (browsers.getBrowsers().size() == 1) {
            return browserPanel; // Browser's own view.
        } else {
            GridBagConstraintsBuilder gbcBuilder = new GridBagConstraintsBuilder(-1, 0);
            JLabel locationLabel = new JLabel("Location");
            // The mnemonic moves focus to the combo box through setLabelFor.
            locationLabel.setDisplayedMnemonic('l');
            locationLabel.setLabelFor(comboBox);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(locationLabel, gbcBuilder.anchorLineStart().insets(0, 0, 4, 4).build());
            panel.add(comboBox, gbcBuilder.reuse().insets(0, 0, 4, 0).build());
            // The selector panel goes on the row below the label and combo and takes all extra
            // space in both directions.
            panel.add(browserPanel, gbcBuilder.reuseIncrY().insets(0, 0, 0, 0).fillBoth().width(0).weights(1.0, 1.0).build());
            return panel;
        }
    }

    /**
     * Tries to locate the requested browser in the combo box model.
     * @param browser the requested browser
     */
    private void setBrowser(final FileSelector browser) {
        // Elements are matched by identity; if no element holds the selector, the selection is
        // unchanged. comboBox exists whenever this runs, since both callers run only after
        // createView.
        ComboBoxModel<BrowserComboElement> comboModel = comboBox.getModel();
        for (int i = 0; i < comboModel.getSize(); ++i) {
            if (comboModel.getElementAt(i).browser == browser) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    private void updateBrowserPanel(JComboBox<BrowserComboElement> comboBox, JPanel browserPanel) {
        final SingleSourceFileSelector newBrowser = ((BrowserComboElement) comboBox.getSelectedItem()).browser;
        // The item listener fires for both the deselect and the select event, so one switch calls
        // this twice; the identity check makes the second call a no-op.
        if (newBrowser != currentBrowser) {
            if (currentBrowser != null) {
                selectionListeners.forEach(currentBrowser::removeSelectionChangedListener);
                updateRecentlyUsed = true;
            }
            currentBrowser = newBrowser;
            for (FileSelectionChangedListener listener : selectionListeners) {
                currentBrowser.addSelectionChangedListener(listener);
                // Each listener is told right away, since the shown selection changed with the
                // selector.
                listener.selectionChanged();
            }

            // Swaps the shown view; revalidate and repaint make the new child visible.
            browserPanel.removeAll();
            browserPanel.add(currentBrowser.getView());
            browserPanel.revalidate();
            browserPanel.repaint();
        }
    }

    private void updateRecentlyUsed() {
        String description = currentBrowser.getDescription();
        int currentPosition = browsersRecentlyUsed.indexOf(description);
        // An unknown description goes straight to the front.
        if (currentPosition < 0) {
            browsersRecentlyUsed.add(0, description);
        } else if (currentPosition != 0) {
            // Find the position to where we want to bring this one:
            List<String> currentBrowsers = browsers.getBrowsers().stream().map(SingleSourceFileSelector::getDescription).collect(Collectors.toList());
            for (int newPos = 0; newPos < currentPosition; newPos++) {
                if (currentBrowsers.contains(browsersRecentlyUsed.get(newPos))) {
                    // Newpos is the first position where we found another browser.
                    // Now, move this one in front of the other browser.
                    browsersRecentlyUsed.remove(currentPosition);
                    // newPos is below currentPosition, so removing at currentPosition first does
                    // not shift the insertion point.
                    browsersRecentlyUsed.add(newPos, description);
                    break;
                }
            }
            // If no other found, then in the remaining list we are the only one.
            // So, there's no order to change!
        }
    }

    /**
     * toString supplies the combo text via the default renderer, and getTooltip supplies the hover
     * text.
     */
    private static class BrowserComboElement {
        public final SingleSourceFileSelector browser;

        public BrowserComboElement(final SingleSourceFileSelector browser) {
            this.browser = browser;
        }

        @Override
        public String toString() {
            return browser.getDescription();
        }
        
        public String getTooltip() {
            return browser.getDetailedDescription();
        }
    }
    
    /**
     * Adds each selector's detailed description as a tooltip to the default list rendering.
     */
    public static class BrowserElementeRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(final JList<? extends Object> list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JComponent c = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String tooltip;

            if (value instanceof BrowserComboElement) {
                tooltip = ((BrowserComboElement)value).getTooltip();
            } else {
                // Clearing with null matters because the renderer component is reused for every
                // cell and would otherwise keep the previous tooltip.
                tooltip = null;
            }

            c.setToolTipText(tooltip);
            return c;
        }
    }

    @Override
    public boolean isServerContext() {
        // Same fallback order as the selection queries, ending at the interface default.
        if (currentBrowser != null) {
            return currentBrowser.isServerContext();
        } else if (initialBrowser != null) {
            return initialBrowser.isServerContext();
        } else {
            return MultiSourceFileSelector.super.isServerContext();
        }
    }
}
