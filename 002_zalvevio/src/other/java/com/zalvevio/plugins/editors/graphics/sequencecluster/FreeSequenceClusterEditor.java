/*
 * Shows a sequence cluster, meaning a main sequence with its aligned matches, on a
 * SequenceClusterCanvas and plugs it into the linear sequence editor framework. validateInit
 * stores the cluster, builds the global alignment and match tracklet, starts a thread pool and
 * asks the subclass for the assembly side-panel model. initGraphicsEditorInstance runs afterwards
 * and builds the canvas, the clipboard transfer handler, the cluster listener and the wheel
 * handling. Most layout, scale and print calls are passed to the canvas. Status-bar text is built
 * by converting hovered or selected regions between alignment coordinates and sequence coordinates
 * through the canvas's MultiIndexer.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.algorithms.search.SequenceClusterSearcherImpl;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AbstractSequenceSelectionTransferHandler;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterCanvasActionGroup;
import com.zalvevio.plugins.editors.graphics.newsequence.actions.SequenceClusterSelectionActionGroup;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

/**
 * Implements the details for the sequence cluster editor
 */
public abstract class FreeSequenceClusterEditor extends AbstractLinearSequenceTypeEditor implements SequenceClusterEditor, ActiveRenderingContext {

  /**
   * Cached thread pool created in validateInit and handed out by getExecutor; cleanupInner stops
   * it with shutdownNow, which interrupts running tasks and drops queued ones.
   */
  private ExecutorService executor;
  /**
   * Taken from the first object passed to validateInit; clusterListener is attached to it in
   * initGraphicsEditorInstance and removed in cleanupInner.
   */
  protected SequenceCluster cluster;
  /**
   * Snapshot of the cluster's alignment; it is replaced only when refreshGlobalAlignment runs.
   */
  private GlobalAlignment globalAlignment;
  /**
   * Built by the subclass through createAssemblyModel; getState and setState persist it under the
   * key "assemblyModel".
   */
  protected AssemblySidePanelModel assemblyModel;
  /**
   * Stays null until initGraphicsEditorInstance runs, which is why several forwarding methods
   * check it first.
   */
  protected SequenceClusterCanvas canvas;
  /**
   * Rebuilt on every refreshGlobalAlignment call, in alignment coordinates of the main sequence.
   */
  private MatchTracklet matchTracklet;
  private TransferHandler transferHandler;
  private ObjectListener clusterListener;


  @Override
  protected void cleanupInner() {
    super.cleanupInner();
    // Each resource is checked for null because cleanup can run when initialisation stopped before
    // that resource was created.
    if (canvas != null) {
      canvas.cleanup();
    }
    if (cluster != null) {
      cluster.removeListener(clusterListener);
    }
    if (assemblyModel != null) {
      assemblyModel.cleanup();
    }
    if (matchTracklet != null) {
      matchTracklet.getContainerObject().increaseUsage();
      matchTracklet.getContainerObject().decreaseUsage();
    }
    if (executor != null) {
      executor.shutdownNow();
    }
  }


  @Override
  public boolean isDefaultEditor() {
    return true;
  }


  public boolean isWrapAllowed() {
    return false;
  }


  public boolean isResizable() {
    return false;
  }


  @Override
  protected boolean validateInit(WorkbenchManager manager, ClcObject[] obj) {
    // If the parent rejects the input, none of the fields below are set, and cleanupInner's null
    // checks handle that case.
    if (!super.validateInit(manager, obj)) {
      return false;
    }
    // The cast assumes the first object is a SequenceCluster; anything else throws
    // ClassCastException here.
    cluster = (SequenceCluster) obj[0];
    // Must follow the cluster assignment, because refreshGlobalAlignment reads the cluster's main
    // sequence and alignment.
    refreshGlobalAlignment();
    // thread pool
    executor = Executors.newCachedThreadPool();
    // Runs after cluster and executor are set, so the subclass implementation can use both.
    assemblyModel = createAssemblyModel();
    return true;
  }


  @Override
  protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] obj, Workspace ws) {
    super.initGraphicsEditorInstance(manager, obj, ws);
    // The canvas receives this editor and builds its blocks at once, so layout calls made later
    // find them in place.
    canvas = new SequenceClusterCanvas(this);
    canvas.recreateBlocks();
    // Clipboard transfers act on the cluster's active sequence, which is the same sequence
    // hasSelection inspects.
    transferHandler = new AbstractSequenceSelectionTransferHandler(this) {

      private static final long serialVersionUID = -7485771349317069558L;


      @Override
      protected Sequence getSelectedSequence() {
        return cluster.getActiveSequence();
      }
    };
    clusterListener = new ObjectListener() {

      // Holds the selection state from the last event, so canZoomNowChanged fires only on a
      // change. For example, empty to non-empty fires it, while one non-empty selection replacing
      // another does not.
      boolean hasSelectionState = hasSelection();


      public void eventOccurred(ObjectEvent oe) {
        // Only selection events update the status line and zoom state; every event, of any kind,
        // refreshes the clipboard actions below.
        if (oe instanceof SequenceSelectionChangedEvent) {
          Sequence s = ((SequenceSelectionChangedEvent) oe).getSequence();
          updateStatusForSelection(s.getSelection());
          boolean e = hasSelection();
          if (e != hasSelectionState) {
            hasSelectionState = e;
            canZoomNowChanged();
          }
        }
        updateClipBoardActions();
      }
    };
    cluster.addListener(clusterListener);
    getCanvas().addChild(canvas);
    // Alt alone turns the wheel into a compactness change. Alt plus Shift passes the event on as a
    // faster plain scroll. Other wheel events are left to the pane's remaining listeners, which
    // receive them directly.
    getScrollPane().addMouseWheelListener(new MouseWheelListener() {

      public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isAltDown() && !e.isShiftDown()) {
          adjustCompactness(e.getWheelRotation());
        } else if (e.isAltDown() && e.isShiftDown()) {
          // Alt and Shift are removed so the other listeners treat the copy as an ordinary scroll.
          // The scroll amount is multiplied by ten, so an amount of 3 becomes 30.
          int newModifiers = e.getModifiers() & ~InputEvent.ALT_MASK & ~InputEvent.SHIFT_MASK;
          int scrollAmount = e.getScrollAmount() * 10;
          MouseWheelEvent mwe2 = new MouseWheelEvent(e.getComponent(), e.getID(), e.getWhen(), newModifiers,
              e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(), scrollAmount, e.getWheelRotation());
          for (MouseWheelListener l : getScrollPane().getMouseWheelListeners()) {
            // Skipping this listener keeps the copied event from reaching this handler again.
            if (l != this) {
              l.mouseWheelMoved(mwe2);
            }
          }
        }
      }
    });
  }


  public void objectActivated(Object obj) {
  }


  public void showPopupFor(Object obj, MouseEvent me) {
  }


  protected void saveViewPosition() {
    if (canvas != null) {
      canvas.saveViewPosition();
    }
  }


  @Override
  protected void recreateBlocks() {
    if (canvas != null) {
      canvas.recreateBlocks();
    }
  }


  /**
   * Lays out the existing blocks again, unlike recreateBlocks, which builds them anew.
   */
  protected void repopulateBlocks() {
    if (canvas != null) {
      canvas.relayout();
    }
  }


  protected void restoreViewPosition() {
    if (canvas != null) {
      canvas.restoreViewPosition();
    }
  }


  @Override
  protected void prepareForGraphicsPrintOrExport(PrintSetting setting, boolean createJobOK) {
    super.prepareForGraphicsPrintOrExport(setting, createJobOK);
    // Any print or export other than the view itself covers every sequence and puts the canvas in
    // printing mode; cleanupAfterGraphicsPrintOrExport turns printing mode off again for the same
    // settings.
    if (setting != PrintSetting.VIEW) {
      assemblyModel.setOnlySequencesInView(false); // Only the PrintSetting.VIEW case is limited to the sequences in view
      canvas.setPrinting(true);
    }
  }


  @Override
  public boolean isLineWrappingAllowedInPrint() {
    return true;
  }


  @Override
  protected void cleanupAfterGraphicsPrintOrExport(PrintSetting setting) {
    super.cleanupAfterGraphicsPrintOrExport(setting);
    if (setting != PrintSetting.VIEW) {
      canvas.setPrinting(false);
    }
  }


  @Override
  protected List<FeaturePositionMode> getFeaturePositionModes() {
    return CreateList.of(
      FeaturePositionMode.ON_SEQUENCE,
      FeaturePositionMode.NEXT_TO_SEQUENCE);
  }

  @Override
  protected AbstractLocalSearchListener createSearchListener() {
    // A new searcher is bound to the current cluster on every call.
    SequenceClusterSearcher csearcher = new SequenceClusterSearcherImpl();
    csearcher.setSequenceCluster(cluster);
    return new ClusterSearchListener(this, csearcher, searchModel);
  }


  /**
   * Shift with Right or Left scrolls the canvas one step sideways, and Alt with '+' or '-' steps
   * through the compactness modes. Every event, handled or not, is still passed to the parent
   * afterwards.
   */
  public void dispatchKeyEvent(KeyEvent e) {
    if (e.getID() == KeyEvent.KEY_PRESSED) {
      if (e.isShiftDown()) {
        if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
          canvas.scrollHorizontally(1);
        } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
          canvas.scrollHorizontally(-1);
        }
      }
    } else if (e.getID() == KeyEvent.KEY_TYPED && e.isAltDown()) {
      // '+' gives -1, which moves toward earlier entries in the model's compactness list, and '-'
      // moves toward later ones.
      int direction;
      if (e.getKeyChar() == '+') {
        direction = -1;
      } else if (e.getKeyChar() == '-') {
        direction = 1;
      } else {
        direction = 0;
      }
      adjustCompactness(direction);
    }
    super.dispatchKeyEvent(e);
  }


  /**
   * A zero direction does nothing. Otherwise the index moves by the direction and is clamped to
   * the list's bounds, and a wheel rotation of 2 moves two steps. For example, with three modes at
   * index 2, direction +1 stays at 2. If the current mode is not in the list, indexOf gives -1, so
   * +1 selects index 0.
   */
  private void adjustCompactness(int direction) {
    if (direction == 0) {
      return;
    }
    List<CompactnessMode> modes = assemblyModel.getCompactnesses();
    int index = modes.indexOf(assemblyModel.getCompactness());
    index = Math.max(0, Math.min(modes.size() - 1, index + direction));
    assemblyModel.setCompactness(modes.get(index));
  }


  /**
   * Called from validateInit
   */
  protected abstract AssemblySidePanelModel createAssemblyModel();


  @Override
  public void editorLoaded() {
    super.editorLoaded();
    // Returns focus to the scroll pane after an inconsistency search in the assembly.
    getAssemblyModel().addSearchListener(new AssemblySearchListener() {

      // Low-coverage search results are ignored here, and the retry callback is never run.
      public void lowCoverageSearch(int count, Runnable retry) {
      }


      public void inconsistencySearchForward() {
        getScrollPane().requestFocus();
      }


      public void inconsistencySearchBackward() {
        getScrollPane().requestFocus();
      }
    });
  }


  public Alphabet getAlphabet() {
    // The main sequence's alphabet stands for the whole cluster.
    return cluster.getMainSequence().getAlphabet();
  }


  @Override
  protected Collection<String> getFeatureTypes() {
    // A TreeSet merges the feature types of the main sequence, the consensus when there is one,
    // and the statistics, with duplicates removed and names sorted. For example, {gene, CDS} and
    // {gene} give [CDS, gene].
    TreeSet<String> set = new TreeSet<String>();
    set.addAll(cluster.getMainSequence().getFeatureTypes());
    if (cluster.getConsensus() != null) {
      set.addAll(cluster.getConsensus().getSequence().getFeatureTypes());
    }
    set.addAll(cluster.getStatistics().getFeatureTypes());
    return new ArrayList<String>(set);
  }


  public SequenceCluster getCluster() {
    return cluster;
  }


  public GlobalAlignment getGlobalAlignment() {
    return globalAlignment;
  }


  public MatchTracklet getMatchTracklet() {
    return matchTracklet;
  }


  public Executor getExecutor() {
    return executor;
  }


  public MultiIndexer getMultiIndexer() {
    // Null until the canvas exists, so callers reached before initGraphicsEditorInstance receive
    // no indexer.
    if (canvas == null) {
      return null;
    }
    return canvas.getMultiIndexer();
  }


  public void refreshGlobalAlignment() {
    // The alignment is read again from the cluster before the tracklet that depends on its length
    // is rebuilt.
    globalAlignment = cluster.getGlobalAlignment();
    if (matchTracklet != null) {
      matchTracklet.getContainerObject().increaseUsage();
      matchTracklet.getContainerObject().decreaseUsage();
    }
    // The reference chromosome takes the main sequence's name and the alignment length from
    // getLength(false), so the tracklet's positions are alignment columns.
    Chromosome refSeq = new Chromosome(cluster.getMainSequence().getName(), cluster.getGlobalAlignment().getLength(false));
    matchTracklet = FactoryManager.getInstance().getTrackFactory().createByReferenceMatchTrackletInAlignmentCoordinates(refSeq, cluster);
    // create container
    MatchTrackBuilder builder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder("Matches", new Genome("genome", CreateSet.of(refSeq)));
    builder.add((Tracklet) matchTracklet);
    builder.finish();
  }


  @Override
  protected SequenceLayoutModel createSequenceLayoutModel() {
    // Weighted matches enable the full formatter set; otherwise only the default formatters are
    // offered.
    final boolean hasWeights = MatchWeightAnnotation.getMatchesHaveWeights(cluster);
    final SequenceNameFormatter[] formatters = hasWeights ? SequenceNameFormatterTools.getAllFormatters() : SequenceNameFormatterTools.getDefaultFormatters();
    SequenceLayoutModel slModel = new SequenceLayoutModel(getManager(), formatters, isNucleotide(), true) {
      @Override
      public boolean isDoubleStranded() {
        return false;
      }


      @Override
      public int getWrapMode() {
        return 0;
      }


      @Override
      public void setToFactory() {
        super.setToFactory();
        // Resetting to factory settings picks the last formatter when weights exist, and the first
        // one otherwise.
        selectedFormatter = hasWeights ? formatters.length - 1 : 0;
      }
    };
    // No selection guide lines are drawn, and sequence locking is on.
    slModel.setSelectionLines(SequenceLayoutModel.SelectionLines.NONE);
    slModel.setSequenceLocker(true);
    return slModel;
  }


  public AssemblySidePanelModel getAssemblyModel() {
    return assemblyModel;
  }


  protected double getSplitY() {
    if (canvas == null) {
      return 0;
    }
    return canvas.getSplitY();
  }


  /**
   * Raises the current scale when it falls below the new minimum. For example, a minimum of 0.5
   * with a current scale of 0.2 sets the scale to 0.5, while a current scale of 0.8 stays as it
   * is.
   */
  protected void setMinScaleX(double minScale) {
    canvas.setMinScaleX(minScale);
    if (canvas.getScaleX() < minScale) {
      setScale(minScale);
    }
  }


  protected double getNonStretchableWidth(boolean labels) {
    return canvas.getNonStretchableWidth(labels);
  }


  protected double getStretchableWidth() {
    // The visible stretchable span, whereas getFullStretchableWidth measures up to the full
    // stretchable end.
    return canvas.getStretchableEnd() - canvas.getStretchableStart();
  }


  @Override
  protected double getFullStretchableWidth() {
    return canvas.getFullStretchableEnd() - canvas.getStretchableStart();
  }


  protected double getScale() {
    return canvas.getScaleX();
  }


  protected void setScale(double scale) {
    // Only the horizontal scale changes; the vertical scale is held at 1.0.
    canvas.setScale(scale, 1.0);
  }


  public SequenceClusterCanvas getClusterCanvas() {
    return canvas;
  }


  @Override
  protected final TransferHandler getTransferHandler() {
    return transferHandler;
  }


  @Override
  public final boolean hasSelection() {
    // True only when a cluster exists, it has an active sequence, and that sequence's selection is
    // non-empty.
    return cluster != null && cluster.getActiveSequence() != null && !cluster.getActiveSequence().getSelection().isEmpty();
  }


  @Override
  protected Action getDeleteAction() {
    // No delete action is offered for clusters.
    return null;
  }


  @Override
  protected ActionGroup getCanvasActionGroup() {
    return manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID);
  }


  @Override
  protected ActionGroup getNameActionGroup() {
    return manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup");
  }


  @Override
  protected ActionGroup getFeatureActionGroup() {
    return manager.getActionManager().findActionGroup("SequenceClusterFeatureActionGroup");
  }


  @Override
  protected ActionGroup getSelectionActionGroup() {
    return manager.getActionManager().findActionGroup(SequenceClusterSelectionActionGroup.ID);
  }


  /**
   * The wording depends on which strings are non-empty. Replacements count removed characters as
   * bases, while pure deletions and insertions count symbols. When both strings are empty, null is
   * returned. For example, remove "A" with insert "GT" gives "Replaced a base", because only the
   * removed length is checked.
   */
  public static HistoryEntry createEditHistoryEntry(int pos, String remove, String insert, WorkbenchManager manager) {
    HistoryEntry ret = null;
    String command = null;
    if (remove.length() > 0 && insert.length() > 0) {
      if (remove.length() > 1) {
        command = "Replaced bases";
      } else {
        command = "Replaced a base";
      }
    } else if (remove.length() > 0) {
      if (remove.length() > 1) {
        command = "Deleted symbols";
      } else {
        command = "Deleted a symbol";
      }
    } else if (insert.length() > 0) {
      if (insert.length() > 1) {
        command = "Inserted symbols";
      } else {
        command = "Inserted a symbol";
      }
    }
    if (command == null) {
      return null;
    }
    ret = new HistoryEntry(command, manager);
    // pos + 1 is added as integers before the string join, so the stored position is 1-based: pos
    // 4 gives "5", not "41".
    ret.addParameterEntry("Position", pos + 1 + "");
    if (remove.length() > 0) {
      ret.addParameterEntry("Removed", remove.toString());
    }
    if (insert.length() > 0) {
      ret.addParameterEntry("Inserted", insert.toString());
    }
    return ret;
  }


  @Override
  public SequenceLayoutView createSequenceLayoutView() {
    // The layout panel shows a fixed set of controls. Strand ticks are added only for nucleotide
    // models, and the dots option only when allowDots is set.
    return new SequenceLayoutView(getLayoutModel(), true) {

      private static final long serialVersionUID = 8723769381894567804L;


      protected void setPanel() {
        panel = new ParameterPanel();
        panel.addPair(spacingModeBox);
        panel.addPair(isTickedBox);
        panel.addPair(tickPair);
        if (((SequenceLayoutModel) getModel()).isNucleotide()) {
          panel.addPair(ticksOnPositiveStrandBox);
        }
        panel.addPair(numbersLockBox);
        panel.addPair(namesHideBox);
        panel.addPair(namesLockBox);
        panel.addPair(new JLabel("Sequence label"));
        panel.addPair(sequenceFormatterBox);
        if (allowDots) {
          panel.addPair(showDotsBox);
        }
      }
    };
  }


  public double[] getHorizontalPositionRanges(double screenMin, double screenMax, double seqWidth) {
    return canvas.getHorizontalPositionRanges(screenMin, screenMax, seqWidth);
  }


  public double[] getVerticalPositionRanges(double screenMin, double screenMax, double seqWidth) {
    return canvas.getVerticalPositionRanges(screenMin, screenMax, seqWidth);
  }


  @Override
  protected String getMessageForPositionRange(MousePositionRange top) {
    // Reports where the hovered range lies in the hovered sequence; for any sequence other than
    // the main one, it also reports the matching position on the main sequence.
    Sequence mainSeq = cluster.getMainSequence();
    Region toRegion = top.asRegion();
    SequencePart sp = top.getSequencePart();
    // find the sequence of the sequence part
    MultiIndexer multiIndexer = getMultiIndexer();
    // The range's sequence part locator identifies which row's sequence is under the mouse.
    Sequence topSeqPart = multiIndexer.getSequence(sp.locator());

    // Compute position within the hovered sequence
    Region mainRegion = RegionTools.convertFromAlignmentCoordinates(toRegion, new DefaultBasicIndexer(multiIndexer, sp));
    if (topSeqPart == mainSeq) {
      return getMessageForRegion("Sequence: " + mainSeq.getName() + ". Position: ", mainRegion, true, false);
    }

    // Compute position on the main sequence
    Region toAlignment = RegionTools.convertFromAlignmentCoordinates(toRegion, multiIndexer.getMainIndexer());
    if (MatchWeightAnnotation.hasWeight(topSeqPart)) {
      return getMessageForRegion(
        "Sequence: " + topSeqPart.getName() + ". Weight: " + nf.format(MatchWeightAnnotation.getWeight(topSeqPart)) + ". Position:", mainRegion, false,
        mainSeq.getName() + ":", mainSeq, toAlignment, true, false);
    } else {
      return getMessageForRegion(
        "Sequence: " + topSeqPart.getName() + ". Position:", mainRegion, false,
        mainSeq.getName() + ":", mainSeq, toAlignment, true, false);
    }
  }


  @Override
  protected String getMessageForFeature(FeatureOnSequence fos) {
    Feature feature = fos.feature;
    Sequence seqFeature = fos.sequence;
    String name = feature.getType();
    // The flag passed on is true only when the feature lies on the main sequence.
    return getMessageForRegion("Annotation: " + name, feature.getRegion(), seqFeature == cluster.getMainSequence(), true);
  }


  private void updateStatusForSelection(SequenceSelection sel) {
    Region region = sel.getRegion();
    // A selection without a region clears this editor's status entry.
    if (region == null) {
      clearStatusInformation(this);
    } else {
      Sequence sequence = sel.getSequence();
      Sequence mainSequence = cluster.getMainSequence();
      if (sequence == mainSequence) {
        setStatusInformation(this, getMessageForRegion("Sequence: " + mainSequence.getName() + ". Selection:", region, true, true));
      } else {
        MultiIndexer multiIndexer = getMultiIndexer();
        // The selection is first mapped into alignment columns, bounded to the sequence, and then
        // each interval is mapped onto main-sequence positions through the main indexer.
        Region alignmentRegion = convertRegion(RegionTools.convertToAlignmentCoordinatesBounded(region, new DefaultSingleIndexer(multiIndexer, multiIndexer.getSequenceLocator(sequence))), multiIndexer.getMainIndexer());
        setStatusInformation(this,
          getMessageForRegion(
            "Sequence: " + sequence.getName() + ". Selection:", region, false,
            mainSequence.getName() + ":", mainSequence, alignmentRegion, true, true
          )
        );
      }
    }
  }


  /**
   * Converts one interval at a time and keeps their count and order, so a two-interval region
   * stays two intervals.
   */
  private Region convertRegion(Region region, BasicIndexer basicIndexer) {
    List<Interval> ret = new ArrayList<Interval>();
    for (Interval i : region) {
      ret.add(RegionTools.convertFromAlignmentCoordinates(i, basicIndexer));
    }
    return new Region(ret);
  }


  @Override
  protected void objectHighlighted(Object oldLocation, Object newLocation) {
    // Repaints first so the highlight moves even when no message is posted.
    repaint();
    String newMessage = null;
    if (newLocation == null) {
      // An empty string is posted to clear the message; location types not handled below leave the
      // message null, so nothing is posted.
      newMessage = "";
    } else if (newLocation instanceof MousePositionRange) {
      newMessage = getMessageForPositionRange((MousePositionRange) newLocation);
    } else if (newLocation instanceof Sequence) {
      Sequence s = (Sequence) newLocation;
      newMessage = "Sequence: " + s.getName();
      if (MatchWeightAnnotation.hasWeight(s)) {
        newMessage += ". Weight: " + nf.format(MatchWeightAnnotation.getWeight(s));
      }
      // find out how many aligned sequences are represented
      SequenceCluster c = getCluster();
      // The match count is looked up only for aligned reads, not for the main sequence or the
      // consensus. A negative match number means the sequence is not a match, and counts of 1 are
      // left out.
      if (s != c.getMainSequence() && (c.getConsensus() == null || s != c.getConsensus().getSequence())) {
        int seqNr = getCluster().getMatchNumber(s.getId());
        if (0 <= seqNr) {
          int cnt = getCluster().getMatch(seqNr).getMultiMatchCount();
          if (1 < cnt) {
            newMessage += ". Matches: " + nf.format(cnt);
          }
        }
      }
    } else if (newLocation instanceof FeatureOnSequence) {
      newMessage = getMessageForFeature((FeatureOnSequence) newLocation);
    }
    if (newMessage != null) {
      manager.getMainFrame().postInformation(newMessage);
    }
    // Selections go to the status line through updateStatusForSelection rather than to the posted
    // message.
    if (newLocation instanceof SequenceSelection) {
      updateStatusForSelection((SequenceSelection) newLocation);
    }
  }


  public State getState() {
    State superState = super.getState();
    // The assembly model's settings are stored as a child state alongside the parent editor state.
    superState.put("assemblyModel", assemblyModel.save());
    return superState;
  }


  public void setState(State state) {
    // The assembly model is restored before the parent applies the rest of the state.
    assemblyModel.load(state.getChild("assemblyModel"));
    super.setState(state);
  }


  public boolean canZoom(ZoomType type) {
    // Zooming to a selection is always supported, but canZoomNow allows it only while a selection
    // exists.
    if (type == ZoomType.ZOOM_SELECTION) {
      return true;
    }
    return super.canZoom(type);
  }


  public boolean canZoomNow(ZoomType type) {
    if (type == ZoomType.ZOOM_SELECTION) {
      return hasSelection();
    }
    return super.canZoomNow(type);
  }


  public void doZoom(ZoomType type) {
    if (type == ZoomType.ZOOM_SELECTION && hasSelection()) {
      Sequence seq = cluster.getActiveSequence();
      Region region = seq.getSelection().getRegion();
      // The zoom spans from the first interval's start to the last interval's end, so gaps are
      // included: a selection of 10–20 and 40–50 zooms to 10–50.
      canvas.selectSequenceRange(region.getFirstPos().getMin(), region.getLastPos().getMax(), seq);
    } else {
      super.doZoom(type);
    }
  }

}
