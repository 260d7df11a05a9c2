/*
 * Shows a report as a column of drawing nodes on a canvas, with a table-of-contents side panel and
 * a text layout side panel beside it. Setup takes the report from the first model and hooks the
 * report, the text layout model, scroll pane resizes and canvas mouse presses; the first three
 * lead to updateReport, which lays the report out at once or defers the work until a model update
 * block ends. layoutReport skips work when width, font and element list match the previous
 * snapshot; otherwise it drops all nodes and rebuilds them through the recursive
 * addReportElements, which moves the shared offsetY cursor down and records TOC entries and
 * positions. A mouse press in select mode gives keyboard focus to a Focusable node and installs
 * its transfer handler on the scroll pane. Graph and BLAST text nodes get a listener that can open
 * their source object in a new editor.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.FunctionPlotEditor;
import com.zalvevio.api.clc.editors.graph.FunctionPlotSidePanelModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.editors.report.toc.ReportTOC;
import com.zalvevio.api.clc.editors.report.toc.ReportTOCEntry;
import com.zalvevio.api.clc.editors.report.toc.ReportTOCModel;
import com.zalvevio.api.clc.editors.report.toc.ReportTOCView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.components.Focusable;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotRootNode;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.DefaultPlotOverlayNode;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.ReportPrinter;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportEvent;
import com.zalvevio.api.free.datatypes.report.ReportSource;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;

public class ReportEditor extends AbstractGraphicsEditor<GraphicsEditorModel> {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ReportEditor");

  /**
   * Null until initGraphicsEditorInstance has run.
   */
  public Report getReport() {
    return report;
  }
  
  /** Listener on the report. */
  private ObjectListener reportListener;

  @Override
  public boolean isDefaultEditor() {
    return true;
  }
  
  /**
   * True only for exactly one type that is a Report; unlike canEdit, a ReportSource type alone
   * does not make this the default editor.
   */
  @Override
  public boolean isDefaultEditor(final Class<?>[] types) {
    return types != null && types.length == 1 && Report.class.isAssignableFrom(types[0]);
  }

  /**
   * Cleanup stuff.
   */
  @Override
  protected void cleanupInner() {
    // The null check covers cleanup of an editor whose init never assigned a report.
    super.cleanupInner();
    if (report != null) {
      report.removeListener(reportListener);
    }
    cleanNodesAndReports();
  }

  /**
   * Disposes every laid-out root node and each graph editor that implements Cleanupable, then
   * empties both lists so the next layout starts from nothing; used by cleanup and before every
   * relayout.
   */
  private void cleanNodesAndReports() {
    for (RootDrawingNode reportNode : reportNodes) {
      reportNode.cleanup();
    }
    reportNodes.clear();
    for (ClcOutputGraphicsIF editor : reportEditors) {
      if (editor instanceof Cleanupable) {
        ((Cleanupable)editor).cleanup();
      }
    }
    reportEditors.clear();
  }
  /**
   * The editor's canvas, cached during init; all report nodes are added to it as children.
   */
  private ClcCanvas panel;
  /**
   * Init stuff.
   */
  @Override
  protected void initGraphicsEditorInstance(
          final WorkbenchManager manager,
          final ClcObject[] models,
          final Workspace editorWorkspace) {
    // The superclass must run first, since getCanvas and getScrollPane are used below.
    super.initGraphicsEditorInstance(manager, models, editorWorkspace);
    panel = getCanvas();
    panel.setStretchMode(ClcCanvas.STRETCH_XY);
    // Only the first model is used; a ReportSource is unwrapped to its report, and any other
    // object is cast directly to Report.
    final ClcObject o = models[0];
    if (o instanceof ReportSource) {
      report = ((ReportSource) o).getReport();
    } else {
      report = (Report) o;
    }
    // Only ReportEvents trigger a refresh, and the element list is re-read first because
    // layoutReport works from the reportElements field, not from the report.
    reportListener = event -> {
      if (!isValid()) {
        return;
      }
      if (event instanceof ReportEvent) {
        reportElements = report.getReportElements();
        updateReport();
      }
    };
    report.addListener(reportListener);
    reportElements = report.getReportElements();
    // The TOC and its view must exist before the first updateReport, because layout adds entries
    // to toc and calls tocView.ensureUpToDate.
    toc = new ReportTOC();
    tocSidePanelModel = new ReportTOCModel();
    tocSidePanelModel.setExpanded(TOC_EXPANDED_DEFAULT);
    tocView = new ReportTOCView(tocSidePanelModel, this, toc);
    addSidePanelView(tocView);
    textLayoutModel = new TextLayoutModel();
    textLayoutModel.setExpanded(TEXT_LAYOUT_EXPANDED_DEFAULT);
    final TextLayoutView textLayoutView = new TextLayoutView(textLayoutModel);
    textLayoutView.setIncludeBold(false);
    textLayoutView.setIncludeFont(true);
    addSidePanelView(textLayoutView);
    // The zoom must be set before the first layout, since getVisibleWidth divides by the canvas
    // zoom factor.
    adjustCanvasZoomFactor();
    updateReport();
    textLayoutModel.addSidePanelListener((model, event) -> {
      if (!isValid()) {
        return;
      }
      // Events of type SidePanelNoVisualChangeEvent change nothing on screen, so they skip the
      // zoom change and relayout.
      final boolean newLayoutNeeded = !(event instanceof SidePanelNoVisualChangeEvent);
      if (newLayoutNeeded) {
        adjustCanvasZoomFactor();
        updateReport();
      }
    }, true);
    // update report on resize
    getScrollPane().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        if (!isValid()) {
          return;
        }
        updateReportOnResize();
      }
    });
    // Moves keyboard focus between report nodes; this runs only in select mode.
    getCanvas().addCanvasMouseInputListener(new MouseInputAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (getMouseMode() != MouseMode.SELECT_MODE) {
          return;
        }
        final ClcMouseEvent event = (ClcMouseEvent) e;
        if (keyboardFocusOwner != null) {
          // A press inside the current focus owner keeps its focus and selection; a press
          // elsewhere releases it and clears the scroll pane's transfer handler.
          if (isInsideNode(event, (RootDrawingNode) keyboardFocusOwner)) {
            return;
          }
          keyboardFocusOwner.focusLost(getScrollPane().getInputMap(), getScrollPane().getActionMap());
          getScrollPane().setTransferHandler(null);
          keyboardFocusOwner = null;
        }
        final int n = reportNodes.size();
        // The loop does not stop at the first hit, so if Focusable nodes overlap at the point, the
        // last one in reportNodes receives focus.
        for (int i = 0; i < n; i++) {
          final RootDrawingNode node = reportNodes.get(i);
          if (node instanceof Focusable) {
            if (isInsideNode(event, node)) {
              getScrollPane().setTransferHandler(
                      ((Focusable) node).focusGained(getScrollPane().getInputMap(), getScrollPane().getActionMap()));
              keyboardFocusOwner = (Focusable) node;
            }
          }
        }
        // Clipboard actions are refreshed because hasSelection and getTransferHandler depend on
        // the focus owner just set.
        manager.getActionManager().updateClipBoardActions();
      }
    });
    // Plugin help is wired only when the report names a help set.
    final String helpSetName = report.getHelpSetName();
    if (helpSetName != null) {
      final HelpBroker helpBroker = HelpFetcher.fetchHelpBrooker(helpSetName);
      setPluginHelp(helpBroker, HelpFetcher.fetchHelpReferenceForWorkbenchActions(report.getHelpSetId()));
    }
  }

  private void updateReportOnResize() {
    updateReport();
  }
  
  /**
   * Inside a model update block the layout is only flagged; modelUpdateBlockEnded replays it once,
   * so many events in one block cost a single layout.
   */
  private void updateReport() {
    if (isInModelUpdateBlock()) {
      delayedLayoutReport = true;
    } else {
      layoutReport();
      revalidate();
    }
  }

  /**
   * must be combined with revalidate
   */
  private void adjustCanvasZoomFactor() {
    // The zoom comes from the text layout model so that text shows at the chosen font size;
    // updateReport supplies the needed revalidate.
    getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
  }

  /**
   * Layout the report as it should look.
   * Depends on current size of the scrollpane we draw in.
   * Also depending on setting in TextLayout side panel.
   */
  private void layoutReport() {
    // The snapshot holds visible width, font and a copy of the element list; if all three equal
    // the last one, the existing nodes are kept.
    final ReportLayoutSnapshot newLayoutSnapshot = createLayoutSnapshot();
    if (lastLayoutSnapshot != null
            && lastLayoutSnapshot.isSameAs(newLayoutSnapshot)) {
      return;
    }
    // get position in the report, in case we need to navigate when layout is updated
    final Double currentPositionBefore = getCurrentPosition();
    final ReportTOCEntry closestTocEntryBefore;
    if (currentPositionBefore != null) {
      closestTocEntryBefore = toc.getEntryClosestToPosition(currentPositionBefore);
    } else {
      closestTocEntryBefore = null;
    }
    // Nodes and graph editors from the previous layout are disposed; offsetY restarts at 10 as the
    // top margin.
    panel.removeAllChildren();
    cleanNodesAndReports();
    offsetY = 10;
    // Decides which TOC depth and deeper is shown collapsed, so at most
    // MAX_NUMBER_OF_OPEN_TOC_BULLETS bullets start open.
    final int topCollapseLevel = calculateCollapseLevel(reportElements, MAX_NUMBER_OF_OPEN_TOC_BULLETS, 0);
    final Font font = textLayoutModel.getFont();
    final AddReportElementsContext ctx = new AddReportElementsContext(font, topCollapseLevel);
    // Canvas size updates are suspended while nodes are added, and the finally block ends the
    // suspension even if building fails.
    panel.startSizeUpdateBlock();
    try {
      addReportElements(reportElements, ctx, 0, "");
    } finally {
      panel.endSizeUpdateBlock();
    }
    tocView.ensureUpToDate();
    // Navigate to same TOC bullet in the report as before layout update,
    // if closest TOC bullet in the report has changed.
    if (closestTocEntryBefore != null) {
      final Double currentPositionAfter = getCurrentPosition();
      if (currentPositionAfter != null) {
        final ReportTOCEntry closestTocEntryAfter = toc.getEntryClosestToPosition(currentPositionAfter);
        // Entries are compared by identity; the scroll position is reset only when the section
        // nearest the viewport has changed, for example when rewrapped text above it pushed it
        // down.
        if (closestTocEntryAfter != closestTocEntryBefore) {
          final double position = closestTocEntryBefore.getPosition();
          navigateToPosition(position);
        }
      }
    }
    // The snapshot is stored only after a complete layout, so a failed build is retried on the
    // next update.
    lastLayoutSnapshot = newLayoutSnapshot;
  }
  
  private boolean delayedLayoutReport = false;
  @Override
  protected void modelUpdateBlockEnded() {
    super.modelUpdateBlockEnded();
    if (delayedLayoutReport) {
      updateReport();
    }
    delayedLayoutReport = false;
  }

  /**
   * Counts visible, captioned composites at this depth and spends that many from the limit before
   * descending. Example with limit 30: 5 captioned at depth 0 leave 25; 20 at depth 1 leave 5; 10
   * at depth 2 exceed 5, so the result is 1 and TOC entries at depth 1 and deeper are added
   * collapsed. If depth 0 alone exceeds the limit the result is -1, collapsing all entries; if no
   * depth overflows, Integer.MAX_VALUE collapses none.
   */
  private int calculateCollapseLevel(List<ReportElement> reportElements, int limit, int level) {
    int count = 0;
    final List<ReportElement> nextLevelElements=new ArrayList<>();
    for (ReportElement element : reportElements) {
      if (element instanceof ReportCompositeElement rce) {
        if (rce.getOnScreenVisibility() && rce.getCaption() != null && 0 < rce.getCaption().length()) {
          nextLevelElements.addAll(rce.getReportElementList());
          ++count;
        }
      }
    }
    if (count > limit) {
      return level - 1;
    }
    if (nextLevelElements.isEmpty()) {
      return Integer.MAX_VALUE;
    }
    return calculateCollapseLevel(nextLevelElements, limit - count, level + 1);
  }

  private static boolean isInsideNode(final ClcMouseEvent event, final RootDrawingNode node) {
    // Converts canvas coordinates into the node's local frame by subtracting its full offset
    // before the hit test.
    return node.isInside(event.getDoubleX() - node.getFullOffsetX(), event.getDoubleY() - node.getFullOffsetY());
  }
  
  /**
   * Lays out one list of elements at a TOC depth, advancing the shared offsetY for each element
   * and recursing into composites with the bullet prefix for their children.
   */
  private void addReportElements(final List<ReportElement> reportElements, final AddReportElementsContext ctx, final int level, final String bullet) {
    final List<ReportElement> modifiableReportElements = new ArrayList<>(reportElements);
    final double visibleWidth = getVisibleWidth();
    // Text wraps at no less than 200 units; graphs take two thirds of that width, capped at 800,
    // at a 2:1 aspect. Example: a visible width of 900 gives graphs of 600 by 300; 150 gives text
    // 200 and graphs about 133 by 67; 1500 gives graphs of 800 by 400.
    final double textWidth = Math.max(200, visibleWidth);
    final double graphWidth = Math.min(2 * textWidth / 3, 800.0);
    final double graphHeight = graphWidth / 2;
    // Local to each call, so numbering restarts at 1 inside each composite and counts only
    // captioned composites.
    int bulletCounter = 1;
    for (int i = 0; i < modifiableReportElements.size(); i++) {
      double heightIncrease = 0;
      final ReportElement element = modifiableReportElements.get(i);
      final Font font = ctx.getFont();
      final double verticalPosition;
      if (element instanceof ReportLinkElement rle) {
        // The position is computed even for hidden links so an identifier on the element still
        // gets a TOC position; hidden elements add no height.
        verticalPosition = offsetY + verticalSpacing;
        if (rle.getonScreenVisibility()) {
            final ReportLinkNode rln = new ReportLinkNode(rle, this);
            rln.setLinkURL(rle.getURL());
            rln.setFont(font);
            rln.setOffset(HORIZONTAL_OFFSET, verticalPosition);
            heightIncrease = rln.getHeight() + 2 * verticalSpacing;
            panel.addChild(rln);
            reportNodes.add(rln);
        }
      } else if (element instanceof ReportStringElement rse) {
        verticalPosition = offsetY + verticalSpacing;
        if (rse.getonScreenVisibility()) {
            final ReportStringNode rsn = new ReportStringNode(rse);
            rsn.setFont(font);
            rsn.setOffset(HORIZONTAL_OFFSET, verticalPosition);
            heightIncrease = rsn.getHeight() + 2 * verticalSpacing;
            panel.addChild(rsn);
            reportNodes.add(rsn);
        }
      } else if (element instanceof ReportTextElement rte) {
          final boolean isBlast = rte.isBlast();
          final ReportTextNode rtn;
          // BLAST text is built without a wrap width, while other text wraps to textWidth; both
          // then take the side panel font.
          if (isBlast) {
              rtn = new ReportTextNode(rte, rte.getFont());
          } else {
              rtn = new ReportTextNode(rte, (float) textWidth, rte.getFont());
          }
          rtn.setFont(font);
          verticalPosition= offsetY + verticalSpacing;
          rtn.setOffset(HORIZONTAL_OFFSET, verticalPosition);
          panel.addChild(rtn);
          reportNodes.add(rtn);
          heightIncrease = rtn.getHeight() + 2 * verticalSpacing;
          // BLAST text gets a listener that opens its origin object in the default BlastOutput
          // editor.
          if (isBlast) {
            final Editor editor = manager.getEditorManager().getDefaultEditor(
                    new Class[]{BlastOutput.class});
            final ClcObject[] input = {element.getOriginLink()};
            addMouseInputListener(rtn, input, editor);
          }
        } else if (element instanceof ReportTableElement rte) {
          final ReportTableNode rtn = new ReportTableNode(rte, this, report, manager, textWidth);
          rtn.setFont(font);
          // Tables start at offsetY with no top spacing, half a unit right of the other elements.
          verticalPosition = offsetY;
          rtn.setOffset(HORIZONTAL_OFFSET + 0.5, verticalPosition);
          heightIncrease = rtn.getHeight() + 2 * verticalSpacing;
          reportNodes.add(rtn);
          panel.addChild(rtn);
      } else if (element instanceof ReportStructuredTableElement rste) {
          final ReportStructuredTableNode rtn = new ReportStructuredTableNode(rste, this, report, manager, textWidth, font);
          verticalPosition = offsetY;
          rtn.setOffset(HORIZONTAL_OFFSET + 0.5, verticalPosition);
          heightIncrease = rtn.getHeight() + 2 * verticalSpacing;
          reportNodes.add(rtn);
          panel.addChild(rtn);
      } else if (element instanceof ReportGraphicsElement rge) {
          // do not add if Plot that has no series.
          if (element.getOriginLink() instanceof Plot plot && plot.getSeriesCount() == 0) {
              continue;
          }
          // The graph editor is kept in reportEditors so cleanNodesAndReports can dispose it.
          final ClcOutputGraphicsIF editor = WorkbenchReportGraphicsContext.getEditor(manager, rge);
          reportEditors.add(editor);
          final ClcObject input[] = {element.getOriginLink()};
          final RootDrawingNode rdns[] = editor.getInactiveGraphics(input);
          double height = 0;
          double minMinX = 0.0;
          double minMinY = 0.0;
          for (int j = 0; j < rdns.length; j++) {
              rdns[j].setMaxScaleX(graphWidth);
              rdns[j].setMaxScaleY(graphHeight);
              rdns[j].setScale(graphWidth, graphHeight);
              reportNodes.add(rdns[j]);
              // Of the editor's root nodes, only the first gets the open-graph listener.
              if (j == 0 && editor instanceof Editor) {
                final Editor graphicsEditor = (Editor) editor;
                addMouseInputListener(rdns[j], input, graphicsEditor);
              }
              // Frame and content nodes take the font and are redrawn, dot plots take only the
              // font, and overlays are only redrawn.
              if (rdns[j] instanceof AbstractPlotFrameNode node) {
                  node.setFontName(font.getName());
                  node.redraw();
              } else if (rdns[j] instanceof AbstractPlotContentNode node) {
                  node.setFontName(font.getName());
                  node.redraw();
              } else if (rdns[j] instanceof DotPlotRootNode node) {
                  node.setFontName(font.getName());
              } else if (rdns[j] instanceof DefaultPlotOverlayNode node) {
                  node.redraw();
              }
              // The height is the tallest node's extent; minMinX and minMinY start at 0, so only
              // negative extents shift the graph. Example: a minimum Y of -20 places the nodes at
              // offsetY + 20, so their top edge meets the cursor.
              height = Math.max(height, rdns[j].getMaxY() - rdns[j].getMinY());
              minMinX = Math.min(minMinX, rdns[j].getMinX());
              minMinY = Math.min(minMinY, rdns[j].getMinY());
          }
          verticalPosition = offsetY - minMinY;
          for (int j = 0; j < rdns.length; j++) {
              rdns[j].setOffset(HORIZONTAL_OFFSET - minMinX, verticalPosition);
              panel.addChild(rdns[j]);
          }
          // Graphs add their height with no vertical spacing.
          heightIncrease = height;
      } else if (element instanceof ReportCompositeElement rce) {
          verticalPosition = offsetY + verticalSpacing;
          if (rce.getOnScreenVisibility()) {
              final String fontName = font.getName();
              rce.setFontName(fontName);
              // The caption header is prepended to a copy so the composite's own list is
              // unchanged. Example: with an empty prefix, the first captioned composite gets label
              // "1 Caption" and its children the prefix "1.", so a captioned child two levels down
              // is labelled "1.1 …".
              List<ReportElement> elements = new ArrayList<>(rce.getReportElementList());
              String tmpBullet = bullet;
              if (rce.getCaption() != null && 0 < rce.getCaption().length()) {
                  tmpBullet += bulletCounter++;
                  final String tocLabel = tmpBullet + " " + rce.getCaption();
                  tmpBullet += ".";
                  final ReportStringElement captionElement = new ReportStringElement(tocLabel,
                          ReportStringElement.HEADER_TYPES[level]);
                  elements.add(0, captionElement);
                  toc.addEntry(tmpBullet, tocLabel, verticalPosition, level, level >= ctx.getTocCollapseLevel());
              }
              // Composites add no height themselves; the recursive call has already advanced
              // offsetY past their children.
              addReportElements(elements, ctx, level + 1, tmpBullet);
          }
      } else if (element instanceof ReportFrontPageStringElement) {
          // Front page strings get no node on screen.
          verticalPosition = 0;
      } else {
          verticalPosition = 0;
          LOGGER.warn("Unsupported kind of report element " + element);
      }
      // check if any bullet is pointing at this element (tocPosition should be exactly here)
      final ReportElementIdentifier elementIdentifier = element.getIdentifier();
      if (elementIdentifier != null) {
        // Records where an element with an identifier starts, so navigateToElement can scroll to
        // it later.
        toc.recordPosition(elementIdentifier, verticalPosition);
      }
      offsetY += heightIncrease;
    }
// size node!
    final RootDrawingNode sizeNode = new RootDrawingNode() {@Override protected void setSize() { setSize(0,0,0,0); } };
    sizeNode.setOffset(0, offsetY);
    panel.addChild(sizeNode);
  }
  
  private ReportLayoutSnapshot createLayoutSnapshot() {
    final double visibleWidth = getVisibleWidth();
    final Font font = textLayoutModel.getFont();
    // The list is copied so the snapshot keeps this layout's elements even after the field is
    // replaced by a newer list.
    final List<? extends ReportElement> elementsSnapshot = new ArrayList<>(reportElements);
    return new ReportLayoutSnapshot(visibleWidth, font, elementsSnapshot);
  }
  
  private double getVisibleWidth() {
    // The viewport width minus a 50 pixel margin, converted to canvas units. Example: a viewport
    // of 1050 at zoom 2 gives 500.
    return (getScrollPane().getViewPortWidth() - 50) / getScrollPane().getCanvas().getZoomFactor();
  }
  
  @Override
  public ActionGroup getContextGroup() {
    // Returns the superclass's group; RightClickGraphAction adds and removes its action on this
    // same group.
    final ActionGroup ret = super.getContextGroup();
    return ret;
  }

  private void addMouseInputListener(final AbstractDrawingNode node, final ClcObject[] input, final Editor editor) {
    // Each node gets its own inner listener bound to this editor, its input objects and the editor
    // used to open them.
    node.addMouseInputListener(this.new RightClickGraphAction(editor, input));
  }
  
  @Override
  public boolean canDoMode(final MouseMode mode) {
    // Hyperlink mode is needed because RightClickGraphAction switches to it on hover.
    return mode == MouseMode.PAN_MODE
            || mode == MouseMode.SELECT_MODE
            || mode == MouseMode.HYPERLINK_MODE;
  }
  
  @Override
  public boolean canEdit(final Class<?>[] types) {
    // Accepts exactly one type that is either a Report or a ReportSource, matching the unwrapping
    // in init.
    if (types != null && types.length == 1) {
      if (!Report.class.isAssignableFrom(types[0])
              && !ReportSource.class.isAssignableFrom(types[0])) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  @Override
  public String getSideTitle() {
    return getName();
  }
  
  @Override
  public String getName() {
    return "Report";
  }
  
  @Override
  public ClcIcon getMenuIcon() {
    return new DefaultClcIcon("editors/proteinreport");
  }
  
  private static final String TOC_UKEY = "tocSidePanelModel";
  
  private static final boolean TOC_EXPANDED_DEFAULT = true;
  
  private static final String TEXT_LAYOUT_UKEY = "textLayoutSidePanelModel";
  private static final boolean TEXT_LAYOUT_EXPANDED_DEFAULT = false;
  
  /**
   * Upper limit of TOC bullets left open, spent level by level in calculateCollapseLevel.
   */
  private static final int MAX_NUMBER_OF_OPEN_TOC_BULLETS = 30; // magic constant
  /**
   * Left margin, in canvas units, of every laid-out element.
   */
  private static final double HORIZONTAL_OFFSET = 5; // magic constant

  @Override
  protected State getStateInner() {
    // Side panel settings are saved under the same keys that setStateInner reads back.
    final State state = super.getStateInner();
    state.put(TOC_UKEY, tocSidePanelModel.save());
    state.put(TEXT_LAYOUT_UKEY, textLayoutModel.save());
    return state;
  }
  
  @Override
  protected void setStateInner(final State state) {
    super.setStateInner(state);
    tocSidePanelModel.load(state.getChild(TOC_UKEY));
    textLayoutModel.load(state.getChild(TEXT_LAYOUT_UKEY));
  }
  
  public TextLayoutModel getTextLayoutModel() {
    return textLayoutModel;
  }
  
  /**
   * We take control over the size of the canvas, therefore no need
   * to set it to fit the container.
   */
  @Override
  protected void setScales(final boolean fromRevalidate) {
  }
  
  @Override
  public boolean enableSVG() {
    return false;
  }
  
  @Override
  public void doPrint() {
    // make the print layout
    int options = 1;
    // Printing uses a ReportPrinter built from the report, not the canvas layout, so the printout
    // does not depend on window width or zoom.
    final PrintDialog pDialog =
            new PrintDialog(getManager().getCurrentMainFrame(),
            new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS},
            getManager(), "Print", "PrintGraphics", options) {
              /**
       * For serialization.
       */
      private static final long serialVersionUID = 1L;
              
              private AbstractPrinterGraphical getPrinter() {
                // A new printer is created for each confirm or preview press.
                return new ReportPrinter(report);
              }
              
              @Override
              protected void confirmPressed() {
                super.confirmPressed();
                getPrinter().print();
              }
              
              @Override
              public void previewPressed() {
                super.previewPressed();
                getPrinter().preview();
              }
            };
    pDialog.setVisible(true);
  }

  /**
   * @return the version.
   */
  public double getVersion() {
    return 1.0;
  }
  
  @Override
  public String getClassKey() {
    return "com.zalvevio.editors.report.ReportEditor";
  }

  /**
   * Returns the helpsetID.
   * @return the helpsetID
   */
  @Override
  public String getClcHelpId() {
    // Uses the help set id given by the report, the same one used for plugin help during init.
    return report.getHelpSetId();
  }
  /**
   * Table of contents filled during layout; its entries hold the vertical positions used for
   * navigation.
   */
  private ReportTOC toc;
  private ReportTOCModel tocSidePanelModel;
  private ReportTOCView tocView;
  /**
   * Set the editor to reflect its original state, while maintaining all
   * default values.
   */
  @Override
  protected void setEditorStateToDefault() {
    // Factory defaults are applied first and then the expanded flags are set again, so each
    // panel's default expansion takes precedence.
    super.setEditorStateToDefault();
    tocSidePanelModel.setToFactory();
    tocSidePanelModel.setExpanded(TOC_EXPANDED_DEFAULT);
    textLayoutModel.setToFactory();
    textLayoutModel.setExpanded(TEXT_LAYOUT_EXPANDED_DEFAULT);
  }
  
  @Override
  public int getPreferredLocation() {
    return 18;
  }
  
  @Override
  public boolean hasSelection() {
    // True only when a node has keyboard focus and reports a selection of its own.
    return keyboardFocusOwner != null && keyboardFocusOwner.hasSelection();
  }

  @Override
  protected boolean canDoClipOperation(final String actionID) {
    // The operation must be allowed both by this ClipBoardSupport check and by the superclass.
    if (ClipBoardSupport.getCanDoOperation(true, false, false, false, actionID)) {
      if (super.canDoClipOperation(actionID)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  protected final TransferHandler getTransferHandler() {
    final ClcScrollPane scrollPane = getScrollPane();
    // Reads back the handler installed on the scroll pane when a node gains focus; it is null when
    // no node has focus.
    return scrollPane == null ? null : scrollPane.getTransferHandler();
  }
  
  @Override
  protected GraphicsEditorModel createEditorModel(final ClcObject[] models) {
    return new DefaultGraphicsEditorModel(models);
  }
  
  public void navigateToElement(ReportElementIdentifier reportElementIdentifier) {
    // Uses the position recorded during the last layout; an identifier never laid out shows an
    // information dialog instead.
    final Double position = toc.getPosition(reportElementIdentifier);
    if (position != null) {
      navigateToPosition(position);
    } else {
      ClcMessages.showInformation(getComponent(), "The section referred to ("+reportElementIdentifier+") could not be found", "Section not found");
    }
  }

  private Double getCurrentPosition() {
    final List<ViewBounds> boundsY = getScrollPane().getBoundsListY();
    // if there is only one view fetch the position
    if (boundsY.size() == 1) {
      final ViewBounds vb = boundsY.get(0);
      return vb.getPosition();
    } else {
      return null;
    }
  }

  public void navigateToPosition(double position) {
    final List<ViewBounds> boundsY = getScrollPane().getBoundsListY();
    // Does nothing unless there is exactly one vertical view, the same condition
    // getCurrentPosition uses.
    if (boundsY.size() == 1) {
      final ViewBounds vb = boundsY.get(0);
      vb.setPosition(position);
      revalidate();
    }
  }

  /**
   * The Focusable node that currently owns keyboard input, or null; set and cleared by the canvas
   * mouse listener.
   */
  private Focusable keyboardFocusOwner = null;
  
  /**
   * Running vertical cursor shared by all recursive addReportElements calls; it is reset before
   * each layout.
   */
  private double offsetY = 0;
  /**
   * Gap added above and below strings, links and text, and below tables.
   */
  private int verticalSpacing = 10;
  /**
   * Every root node placed by the current layout, used for hit tests, focus and cleanup.
   */
  private List<RootDrawingNode> reportNodes = new ArrayList<>();
  /**
   * Graph editors created by the current layout, kept so they can be disposed.
   */
  private List<ClcOutputGraphicsIF> reportEditors = new ArrayList<>();
  /**
   * Context menu entry that forwards execution to the listener it was given.
   */
  private static final class OpenGraphAction extends DefaultClcAction {
    
    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;
    private final ActionListener listener;

    public OpenGraphAction(ActionListener listener) {
      this.listener = listener;
    }
    
    @Override
    public String getName() {
      return "Open Graph";
    }
    
    protected void execute(final ActionEvent e) {
      listener.actionPerformed(e);
    }
  }
  
  /**
   * Elements being laid out; replaced with the report's current list on each ReportEvent.
   */
  private List<ReportElement> reportElements;
  /**
   * Per-node mouse listener for graphs and BLAST text: a popup trigger adds "Open Graph" to the
   * context menu, leaving the node removes it, and a double click in hyperlink mode opens the
   * object directly.
   */
  private final class RightClickGraphAction extends MouseInputAdapter {
    
    private final Editor editor;
    private final ClcObject[] input;
    private final DefaultClcAction showGraphAction;
    private ActionGroup contextGroup;
    /**
     * Stops the action being added twice and lets mouseExited remove only what was added.
     */
    private boolean actionAdded = false;
    
    private RightClickGraphAction(final Editor editor, final ClcObject[] input) {
      super();
      this.editor = editor;
      this.input = input;
      showGraphAction = new OpenGraphAction(event -> showGraphInNewWindow(input, editor));
    }
    
    @Override
    public void mouseEntered(final MouseEvent e) {
      setMouseMode(this, MouseMode.HYPERLINK_MODE);
    }
    
    @Override
    public void mouseExited(final MouseEvent e) {
      if (actionAdded) {
        contextGroup.removeAction(showGraphAction);
        actionAdded = false;
      }
      // Resetting the mode to null on exit ends the hyperlink mode set on entry.
      setMouseMode(this, null);
    }
    
    @Override
    public void mousePressed(final MouseEvent e) {
      doRightClickGraph(e);
      super.mousePressed(e);
    }
    
    private void doRightClickGraph(final MouseEvent e) {
      // The popup trigger is checked on both press and release because Swing platforms differ in
      // which event carries it.
      if (e.isPopupTrigger()) {
        addShowGraphAction();
      }
    }
    
    @Override
    public void mouseReleased(final MouseEvent e) {
      if (e.isPopupTrigger()) {
        addShowGraphAction();
      }
      super.mouseReleased(e);
    }

    @Override
    public void mouseClicked(final MouseEvent event) {
      final boolean isHyperLink = getMouseMode() == MouseMode.HYPERLINK_MODE;
      // A double click opens the graph only while the hover has set hyperlink mode.
      if (isHyperLink && event.getClickCount() == 2) {
        showGraphInNewWindow(input, editor);
        return;
      }
    }
    
    private final void addShowGraphAction() {
      if (!actionAdded) {
        contextGroup = getContextGroup();
        contextGroup.addAction(showGraphAction);
        actionAdded = true;
      }
    }
    
    private void showGraphInNewWindow(
            final ClcObject[] input, final Editor editor) {
      try {
        // A new instance of the given editor's class is made through its no-argument constructor,
        // so the report's own graph editor is not reused.
        final Editor e = editor.getClass().getDeclaredConstructor().newInstance();
        manager
                .getWorkspaceManager()
                .getCurrentWorkspace()
                .edit(input, e);
        if (editor instanceof FunctionPlotEditor) {
          final FunctionPlotEditor fpe = (FunctionPlotEditor) e;
          final AbstractPlotEditor.SidePanelModels spm = fpe.getSidePanelModels();
          // The histogram flag is applied after pending Swing events and only while this report
          // editor is still valid; it copies the setting from the FunctionPlot being opened.
          SwingUtilities.invokeLater(() -> {
            if (!isValid()) {
              return;
            }
            ((FunctionPlotSidePanelModel) spm.plotSidePanelModel).setShowAsHistogram(((FunctionPlot) input[0]).isHistogram());
          });
        }
      } catch (ReflectiveOperationException e1) {
        // A class without an accessible no-argument constructor lands here and only logs; no
        // window opens.
        LOGGER.error("", e1);
      }
    }
  }

  /**
   * Values that stay fixed through one layout pass: the side panel font and the depth at which TOC
   * entries start collapsed.
   */
  private static class AddReportElementsContext {
    private final Font font;
    private final int tocCollapseLevel;

    public AddReportElementsContext(final Font font, int tocCollapseLevel) {
      this.font = font;
      this.tocCollapseLevel = tocCollapseLevel;
    }

    public Font getFont() {
      return font;
    }

    public int getTocCollapseLevel() {
      return tocCollapseLevel;
    }
  }
  
  /**
   * Inputs that decide the layout result; comparing two of these lets layoutReport skip a rebuild.
   */
  private static class ReportLayoutSnapshot {
    private final double visibleWidth;
    private final Font font;
    private final List<? extends ReportElement> elements;
    
    public ReportLayoutSnapshot(final double visibleWidth, final Font font, final List<? extends ReportElement> elements) {
      this.visibleWidth = visibleWidth;
      this.font = font;
      this.elements = elements;
    }
    
    /**
     * The layout snapshot is the same if it has the same state.
     */
    public boolean isSameAs(final ReportLayoutSnapshot that) {
      // Widths must match exactly; any change in viewport width or zoom counts as different.
      if (this.visibleWidth != that.visibleWidth) {
        return false;
      }
      if (!this.font.equals(that.font)) {
        return false;
      }
      // List equality compares the elements pairwise with their own equals, in order.
      if (!this.elements.equals(that.elements)) {
        return false;
      }
      return true;
    }
    
  }
  
  private ReportLayoutSnapshot lastLayoutSnapshot;
  private Report report;
  private TextLayoutModel textLayoutModel;
}
