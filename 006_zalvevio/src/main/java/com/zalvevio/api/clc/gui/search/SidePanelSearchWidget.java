package com.zalvevio.api.clc.gui.search;

import com.zalvevio.api.clc.gui.palette.MaxHeightWhenDockedPanel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A SearchWidget that is placed above a (vertical) scroll-panel and automatically tries to ensure that if the scroll-panel is collapsed to ensure the search-widget is visible.
 *
 * @param <E> The parameter-type of the search-widget.
 */
public abstract class SidePanelSearchWidget<E> extends SearchWidget<E> {
  /**
   * Holds every scroll-pane made by createScrollPaneForSameSidePanel; entries are never removed.
   */
  private final Collection<PreventResizeScrollPane> scrollPanesInSameSidePanel = new ArrayList<>();

  /**
   * Filled only while the search result is visible; an entry here overrides that pane's preferred
   * size.
   */
  private final Map<PreventResizeScrollPane, Dimension> scrollPaneToOverriddenPreferredSize = new HashMap<>();

  /**
   * A supplier applying a maxHeight for a panel, that also considers the search-result visibility of the search-widget.
   * Use this method when the maxHeight panel-supplier is needed.
   * @param defaultMaxHeight The maxHeight to be used when no search-result is visible.
   * @return The supplier that returns an applicative maxHeight for the panel.
   */
  public MaxHeightWhenDockedPanel.MaxHeightSupplier getMaxHeightSupplier(int defaultMaxHeight) {
    return new MaxHeightBySearchWidgetSupplier(defaultMaxHeight);
  }

  /**
   * Creates a scroll-pane for this search-widget.
   * This method must be used if this search-widget is put on top a scroll-pane in order to ensure the search-widget is appropriately visible.
   * @param contents The component to put in the scroll-pane.
   * @return The scroll-pane created that displays this contents and that will overlap with the search-widget and becomes collapsed if needed, to ensure the search-widget is visible.
   */
  public JScrollPane createScrollPaneForSameSidePanel(JComponent contents) {
    PreventResizeScrollPane scrollPane = new PreventResizeScrollPane(contents);
    scrollPanesInSameSidePanel.add(scrollPane);
    return scrollPane;
  }

  @Override
  protected void setSearchResultVisible(boolean searchResultVisible) {
    // The fields are still null if this override runs during superclass construction, so the
    // bookkeeping is skipped then.
    if (scrollPanesInSameSidePanel != null && scrollPanesInSameSidePanel.size() > 0 && scrollPaneToOverriddenPreferredSize != null) {
      // Read before calling super, which changes what isSearchResultVisible() returns.
      boolean oldSearchResultVisible = isSearchResultVisible();
      if (oldSearchResultVisible != searchResultVisible) {
        if (!oldSearchResultVisible) { //Was invisible, and is now visible, need to fix the scroll-pane, such that it does not override our size:
          for (PreventResizeScrollPane scrollPane : scrollPanesInSameSidePanel) {
            Dimension size = scrollPane.getSize();
            // Freezes the pane at its current size so showing the result does not make the layout
            // grow the pane.
            scrollPaneToOverriddenPreferredSize.put(scrollPane, size);
          }
        }
        else {
          // Hiding the result drops all overrides, and the panes fall back to their normal
          // preferred size.
          scrollPaneToOverriddenPreferredSize.clear();
        }
      }
    }
    super.setSearchResultVisible(searchResultVisible);

  }

  private class MaxHeightBySearchWidgetSupplier implements MaxHeightWhenDockedPanel.MaxHeightSupplier {
    private final int defaultMaxHeight;

    public MaxHeightBySearchWidgetSupplier(int defaultMaxHeight) {
      this.defaultMaxHeight = defaultMaxHeight;
    }

    @Override
    public int getMaxHeight() {
      if (isSearchResultVisible()) {
        // Example: defaultMaxHeight 200 and result height 120 give 320.
        return getSearchResultHeight() + defaultMaxHeight;
      }
      return defaultMaxHeight;
    }

  }

  private class PreventResizeScrollPane extends JScrollPane {
    private static final long serialVersionUID = 1L;

    public PreventResizeScrollPane(JComponent contents) {
      super(contents, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension overriddenPreferredSize = scrollPaneToOverriddenPreferredSize.get(this);
      if (overriddenPreferredSize != null) {
        return overriddenPreferredSize;
      }
      else {
        return super.getPreferredSize();
      }
    }
  }
}
