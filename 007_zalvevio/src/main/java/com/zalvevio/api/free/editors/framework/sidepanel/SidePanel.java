/*
 * Lays out an abstract side panel as a title bar, a toolbar decorated by the SidePanelGroup, and a
 * scroll pane that stacks the group's views vertically. Each addSidePanelView call appends a view
 * and a one-pixel separator, then re-adds a filler row last so the views stay packed at the top.
 * Closing the title panel reaches the subclass through doClose and closePressed, and cleanup is
 * passed on to the group. Two tasks are queued on the event thread from the constructor: one
 * briefly expands every view, and one tunes scrolling unless the editor is already cleaned up.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class SidePanel extends ClcFocusPanel implements Cleanupable {
  public static final String NAME = "Side panel";
  private static final long serialVersionUID = -908488697638463620L;
    /**
     * One constraint object is reused for every row. Its gridy advances per row, and its weighty
     * of 0 stops rows from taking extra height.
     */
    private GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(1, 1, 0, 1), 0, 0);
    /**
     * weighty 1.0 lets the filler absorb all leftover vertical space below the last row.
     */
    private GridBagConstraints fillerC = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 1, new Insets(0, 0, 0, 0), 0, 0);
    private ViewsPanel viewsPanel;
    private SidePanelGroup sidePanelGroup;
    /**
     * Removed and re-added at the end on every addSidePanelView call, so it always sits below the
     * newest row.
     */
    private ClcFocusLabel filler = new ClcFocusLabel();
    private SidePanelTitlePanel prefTitlePanel;
    private ClcFocusScrollPane scroller;
    private final SidePanelToolbar toolbar;

  public SidePanel(SidePanelGroup sidePanelGroup, final Editor attachedEditor) {
    this.setName("Side panel");
    this.sidePanelGroup = sidePanelGroup;
    this.setLayout(new GridBagLayout());
    this.toolbar = new SidePanelToolbar(sidePanelGroup);
    sidePanelGroup.decorateToolbar(toolbar);
    this.prefTitlePanel = new SidePanelTitlePanel(sidePanelGroup.getManager(), attachedEditor.getSideTitle() + " Settings", true) {
      private static final long serialVersionUID = -3483736256250769129L;

      // Closing the title panel runs its own close first, then the side panel's close handling.
      @Override
      protected void close() {
        super.close();
        SidePanel.this.doClose();
      }
    };
    this.scroller = new ClcFocusScrollPane() {
      private static final long serialVersionUID = -4953726648098526486L;

      // Paints the border outline in the panel's background colour, then draws a gray line along
      // the top edge only.
      @Override
      protected void paintBorder(Graphics g) {
        g.setColor(SidePanel.this.getBackground());
        g.drawRect(0, 0, scroller.getWidth(), scroller.getHeight());
        g.setColor(Color.gray);
        ((Graphics2D) g).drawLine(0, 0, scroller.getWidth(), 0);
      }

      // Returning false sends revalidation past the scroll pane to the side panel, so size changes
      // inside the views relayout the whole panel.
      @Override
      public boolean isValidateRoot() {
        return false;
      }
    };
    this.scroller.setHorizontalScrollBarPolicy(30);
    this.scroller.stableWidthFix();
    this.add(this.prefTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.add(this.toolbar, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Expand every view once, then restore each view's previous expanded state
    Map<SidePanelView, Boolean> sidePanelCache = new HashMap<>();
    // Queued on the event thread, so it covers views registered with the group by the time it
    // runs. Both passes run in the same task.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        sidePanelGroup.visitAllSidePanelViews(new SidePanelVisitor() {
          @Override
          public void visit(SidePanelView sidePanelView) {
            sidePanelCache.put(sidePanelView, sidePanelView.getModel().getExpanded());
            sidePanelView.getModel().setExpanded(true);
          }
        });
        sidePanelGroup.visitAllSidePanelViews(new SidePanelVisitor() {
          @Override
          public void visit(SidePanelView sidePanelView) {
            sidePanelView.getModel().setExpanded(sidePanelCache.get(sidePanelView));
          }
        });
      }
    });
    this.viewsPanel = new ViewsPanel();
    this.viewsPanel.setLayout(new GridBagLayout());
    this.scroller.getViewport().add(this.viewsPanel);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The editor may be cleaned up before this queued task runs; in that case nothing is
        // touched.
        if (attachedEditor.isCleanedUp()) {
          return;
        }
        ScrollPaneTools.speedUpVerticalScrollingUnits(scroller);
        // One page-scroll step equals the preferred height of the editor's model view.
        scroller.getVerticalScrollBar().setBlockIncrement((int) attachedEditor.getModelView().getPreferredSize().getHeight());
      }
    });
    this.add(this.scroller, new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, 18, 1, new Insets(0, 0, 0, 0), 0, 0));
  }

  public final void doClose() {
    closePressed();
  }

  public final SidePanelGroup getSidePanelGroup() {
    return sidePanelGroup;
  }

  /**
   * Adds rows below the previous ones. For example, the first view lands at row 0 and its
   * separator at 1, gc.gridy becomes 2 and the filler goes to row 3. The next view then takes row
   * 2, with the filler moving to row 5.
   */
  public final void addSidePanelView(SidePanelView view) throws SidePanelException {
    // Any model change, such as expanding or collapsing, revalidates both the views panel and this
    // panel.
    view.getModel().addSidePanelListener(new SidePanelListener() {
      public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        viewsPanel.revalidate();
        revalidate();
      }
    }, true);

    viewsPanel.remove(filler);

    // Resets the insets, because the previous separator row left an 8-pixel left inset in gc.
    gc.insets = new Insets(1, 1, 0, 1);
    
    sidePanelGroup.addSidePanelView(view);
    viewsPanel.add(view, gc);
    gc.gridy++;

    JPanel p = new JPanel();
    p.setBackground(Color.gray);
    p.setBorder(BorderFactory.createEtchedBorder());
    gc.insets = new Insets(1, 8, 0, 1);
    viewsPanel.add(p, gc);
    gc.gridy++;

    // Keeps the separator's preferred width but forces its height to one pixel.
    Dimension d = p.getPreferredSize();
    d.height = 1;
    p.setPreferredSize(d);

    fillerC.gridy = gc.gridy + 1;
    viewsPanel.add(filler, fillerC);
    
    revalidate();
  }

  protected abstract void closePressed();

    private class ViewsPanel extends ClcFocusPanel {
    private static final long serialVersionUID = 9181950454918820839L;
  }

  public final void setTitleVisible(boolean visible) {
    this.prefTitlePanel.setVisible(visible);
  }

  public JPanel getToolbarPanel() {
    return this.toolbar;
  }

  @Override
  public void cleanup() {
    // The side panel itself holds nothing to release beyond what the group owns.
    this.sidePanelGroup.cleanup();
  }
}
