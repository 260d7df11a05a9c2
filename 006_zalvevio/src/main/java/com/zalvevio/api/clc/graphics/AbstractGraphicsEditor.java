/*
 * Provides a base Swing editor that shows a model on a scrollable, zoomable canvas and manages
 * mouse modes, cursors, tooltips, highlight, selection, zoom and export to images, SVG, PDF and
 * print. Subclasses create the typed editor model in createEditorModel and compute scales in
 * setScales. initEditorInstance builds the canvas and scroll pane, wires the listeners and holds
 * back the first drawing until several event-queue turns later. The mouse mode, highlight, tooltip
 * and status message each belong to a source object, and only that same source can release them.
 * Export paths wrap drawing in prepareForGraphicsPrintOrExport and
 * cleanupAfterGraphicsPrintOrExport, which set and reset the isPdf flag that subclasses can read
 * while drawing.
 */
package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.ScaleChangeListener;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.graphics.framework.print.PrintController;
import com.zalvevio.api.clc.graphics.graph.ToolTipNode;
import com.zalvevio.api.clc.graphics.tools.DefaultToolsPanelHandler;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.GraphicsPrinter;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.EditorContext;
import com.zalvevio.api.free.editors.framework.EditorContextFactory;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.MouseInputListener;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class
    AbstractGraphicsEditor<S extends GraphicsEditorModel>
    extends AbstractEditor
    implements GraphicsEditor, ClcExportableEditor, SVGProducer, PrintController, Zoomable
{

  /**
   * Two %s placeholders take the offered model type and then the required model type, for use with
   * String.format.
   */
  protected static final String INVALID_EDITOR_MODEL_TYPE_TEMPLATE = "The provided editor model of type [%s] is incompatible with this editor. This editor requires an editor model of type [%s]";

  /**
   * Tolerance for canZoomNow. Zooming in is offered only below a scale fraction of 1 - 1e-11, and
   * zooming out only above 1e-11, so values a rounding step away from a limit count as being at
   * it.
   */
  private static final double ZOOM_DELTA = 1e-11;

  /**
   * Highlight listeners, called by fireHighlight after each accepted highlight change.
   */
  private final List<HighlightListener> highlightListeners = new ArrayList<HighlightListener>(2);
  private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
  /**
   * Current selection in the order objects were added. Membership tests use indexOf, so equals
   * decides duplicates, and objects are removed by index.
   */
  private final List<Object> selection = new ArrayList<Object>();

  /**
   * Typed model, created once by createEditorModel during initEditorInstance. It is null until
   * then and is released in cleanupInner.
   */
  protected S editorModel = null;
  /**
   * Component returned by createModelView: either the scroll pane itself or a subclass decoration
   * around it. revalidate also revalidates it when it differs from the scroll pane.
   */
  private JComponent modelView;
  private ClcScrollPane scrollPane;
  private ClcCanvas canvas;
  /**
   * Object that currently owns the mouse mode; only this owner can restore the base mode by
   * passing a null mode.
   */
  private Object mouseModeSource;
  private MouseMode mouseMode;
  /**
   * Mode restored whenever the owner releases its mode. It starts as select mode and changes
   * through setBaseMouseMode.
   */
  private MouseMode baseMouseMode = MouseMode.SELECT_MODE;
  /**
   * Source that set the current tooltip; removeToolTip(Object) acts only when given this same
   * object.
   */
  private Object toolTipSource;
  private ToolTipNode toolTipNode;

  /**
   * True while toolTipNode is added as an overlay on the scroll pane, so an old tooltip is removed
   * once before a new text is shown.
   */
  private boolean toolTipShown = false;
  /**
   * Non-repeating timer that calls showTooltip for delayed tooltips; it is restarted for each new
   * tooltip text.
   */
  private Timer toolTipTimer;

  /**
   * Source of the last status bar message, so that only this source can clear it.
   */
  private Object statusMessageSource;

  /**
   * Shared cursors, loaded once per class from icon resources. createCursor falls back to the
   * default cursor when an icon cannot be turned into a cursor.
   */
  public static final Cursor zoomInCursor = createCursor("cursoricons/zoom_in_32.png");
  public static final Cursor zoomOutCursor = createCursor("cursoricons/zoom_out_32.png");
  public static final Cursor panCursor = createCursor("cursoricons/drag_32.png");
  public static final Cursor grabCursor = createCursor("cursoricons/grab_32.png");

  /**
   * Cursor used for select mode. Subclasses can replace it; the new cursor is picked up the next
   * time select mode is applied.
   */
  protected Cursor selectCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  /**
   * Set once the initial zoom has been applied, either in editorLoaded or on the first resize with
   * a non-zero width. After that, layout events only revalidate.
   */
  protected boolean scaleSet = false;
  /**
   * Current highlight and the source that set it. Only that source can clear the highlight, by
   * passing null to highlightObject.
   */
  private Object highlightedObject = null;
  private Object highlightedObjectSource = null;

  private static final String KEY_EDITOR_STATE = "editorState";

  private static final String KEY_VIEW_STATE = "viewState";
  /**
   * Created lazily by getCanvasListener and reused afterwards.
   */
  private CanvasListener canvasListener = null;

  private DefaultToolsPanelHandler toolsPanelHandler = null;

  /**
   * Drawing-event listeners keyed by event class. The map is created on the first registration,
   * and fireClcDrawingEvent looks up only the exact class given, not its supertypes.
   */
  private Map<Class<? extends ClcDrawingEvent>, List<ClcDrawingEventListener<?>>> eventListeners;

  /**
   * Copy-on-write list, so a listener added or removed while zoomChanged or canZoomNowChanged is
   * iterating does not disturb that loop.
   */
  private final List<ZoomListener> zoomListeners = new CopyOnWriteArrayList<ZoomListener>();

  /**
   * Registered on the scroll pane in initEditorInstance and removed in cleanupInner. Every scale
   * change is forwarded to zoomChanged, which notifies the zoom listeners.
   */
  private final ScaleChangeListener scaleChangeListener = new ScaleChangeListener()
  {

    @Override
    public void scaleChanged(double newScaleFraction)
    {
      zoomChanged();
    }

  };
  /**
   * Last values of canZoomNow for each direction as reported to listeners. Null means never
   * computed, so the first check always fires canZoomNowChanged.
   */
  private Boolean previousCanZoomNowZoomIn = null;
  private Boolean previousCanZoomNowZoomOut = null;
  /**
   * True only between a prepareForGraphicsPrintOrExport call that asks for PDF and the matching
   * cleanup call.
   */
  private boolean isPdf;

  public AbstractGraphicsEditor()
  {
  }

  public AbstractGraphicsEditor(EditorContextFactory contextFactory)
  {
    super(contextFactory);
  }

  @Override
  protected void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace workspace)
  {
    // The canvas and scroll pane must exist first, because every following step registers
    // something on them.
    initCanvas();
    this.scrollPane.addScaleListener(scaleChangeListener);
    registerPopup();
    // Making the editor the owner before setMouseMode(this, null) reaches the branch that applies
    // the base mode, which sets both the initial cursor and mouseMode.
    this.mouseModeSource = this;
    this.setMouseMode(this, null);
    // Focus goes to the scroll pane only when this editor is the current objects container, so an
    // editor opened in the background does not take focus.
    if (getContext().isCurrentObjectsContainer(this)) {
      getScrollPane().requestFocus();
    }

    // Any press or release on the scroll pane calls setEditor and pulls keyboard focus back to the
    // scroll pane, so key events reach dispatchKeyEvent of this editor.
    MouseListener editorListener = new MouseAdapter()
      {
        @Override
        public void mouseReleased(final MouseEvent e)
        {
          setEditor();
          getScrollPane().requestFocus();
        }

        @Override
        public void mousePressed(final MouseEvent e)
        {
          setEditor();
          getScrollPane().requestFocus();
        }
      };

    this.scrollPane.addMouseListener(editorListener);

    this.toolTipNode = new ToolTipNode();

    // Delayed tooltips appear one second after the last restart of this timer; setRepeats(false)
    // below makes it fire once per restart.
    this.toolTipTimer = new Timer(1000, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        showTooltip();
      }
    });
    toolTipTimer.setRepeats(false);
    // Drawing stays suspended while the model is created and subclasses initialize. It resumes
    // only in the deferred runnable below, so half-built state is not painted.
    this.scrollPane.startSuspendDrawing();
    // The model is created before initGraphicsEditorInstance, so subclass initialization can rely
    // on editorModel being set.
    this.editorModel = createEditorModel(models);
    initGraphicsEditorInstance(getContext(), models);
    // Clipboard actions on the scroll pane are passed back to this editor's overridable
    // canDoClipOperation and deleteSelection.
    scrollPane.setClipComponentStrategy(new ClipComponent()
    {
      @Override
      public boolean canDoClipOperation(String actionID)
      {
        return AbstractGraphicsEditor.this.canDoClipOperation(actionID);
      }

      @Override
      public void deleteSelection()
      {
        AbstractGraphicsEditor.this.deleteSelection();
      }
    });
    scrollPane.setTransferHandler(getTransferHandler());
    // Runs after six nested event-queue turns, so events posted before it are handled first. The
    // editor may have been closed by then, hence the validity check. Scroll bars move to their
    // default position only when the context asks for default settings.
    invokeLater(getInitInvokeLaterLevel(), new Runnable()
    {
      @Override
      public void run()
      {
        if(!isValid()){
          return;
        }
        if(getContext().applyDefaultSettings()){
            setScrollBarsToDefaultPosition();
        }
        scrollPane.endSuspendDrawing();
      }
    });
  }

  /**
   * Creates the canvas and a scroll pane whose paint and revalidate turn any RuntimeException into
   * the editor's error view instead of letting it leave the Swing call.
   */
  protected void initCanvas(){
    canvas = new ClcCanvas();
    this.scrollPane = new ClcScrollPane(canvas){
      private static final long serialVersionUID = -8052440526239471024L;

      @Override
      public void paint(Graphics g){
        try {
          super.paint(g);
        }
        catch (RuntimeException e) {
          AbstractGraphicsEditor.this.setErrorView(e);
        }
      }

      @Override
      public void revalidate(){
        try{
        super.revalidate();
        }
        catch(RuntimeException e){
          AbstractGraphicsEditor.this.setErrorView(e);
        }
      }
    };
  }

  /**
   * Clamps the tooltip inside the visible scroll pane with a one-pixel margin, then shows it as an
   * overlay. For example, with a view width of 500, a node width of 100 and a start x of 450, the
   * right edge 550 exceeds 499, so the start moves to floor(399) = 399. The lower-bound check runs
   * second, so a tooltip wider than the view ends up at the left margin of 1.
   */
  private void showTooltip()
  {
    double margin = 1;
    double startX = toolTipNode.getOffsetX()+toolTipNode.getX();
    double width =  toolTipNode.getWidth();
    int viewWidth = getScrollPane().getWidth();
    if(startX+width > viewWidth-margin){
      startX = (int)Math.floor(viewWidth - margin-width);
    }
    if(startX < margin){
      startX = (int)Math.ceil(margin);
    }
    double startY = toolTipNode.getOffsetY()+toolTipNode.getY();
    double height =  toolTipNode.getHeight();
    int viewHeight = getScrollPane().getHeight();
    if(startY+height > viewHeight-margin){
      startY = (int)Math.floor(viewHeight - margin-height);
    }
    if(startY < margin){
      startY = (int)Math.ceil(margin);
    }
    // The offset is stored relative to the node's own x and y, so the clamped absolute position is
    // converted back by subtracting them.
    toolTipNode.setOffset(startX - toolTipNode.getX(), startY - toolTipNode.getY());
    getScrollPane().updateOverlayNode(toolTipNode);
    toolTipShown = true;
  }

  /**
   * Called once from initEditorInstance with the editor's input objects. The result becomes
   * editorModel and is what getEditorModel returns.
   */
  protected abstract S createEditorModel(ClcObject[] models);

  /**
   * Unpacks the manager and workspace from the context and calls the three-argument hook, which
   * does nothing unless overridden.
   */
  protected void initGraphicsEditorInstance(EditorContext context, ClcObject[] models){
    initGraphicsEditorInstance(context.getManager(), models, context.getWorkspace());
  }

  protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace)
  {

  }

  /**
   * Runs the runnable after the given number of nested SwingUtilities.invokeLater hops, each hop
   * queuing the next. With 2, the runnable runs on the second queued turn; with 0, it runs at once
   * on the calling thread.
   */
  private void invokeLater(final int nestings, final Runnable runnable){
    if(nestings == 0){
         runnable.run();
    }else{
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run(){
          invokeLater(nestings-1, runnable);
        }
      });
    }
  }

  private final int getInitInvokeLaterLevel(){
    return 6;
  }

  /**
   * Resets every horizontal and vertical view bound to its default position.
   */
  protected final void setScrollBarsToDefaultPosition(){
    for(final ViewBounds vb : scrollPane.getBoundsListX()){
      vb.setPositionToDefault();
    }
    for(final ViewBounds vb : scrollPane.getBoundsListY()){
      vb.setPositionToDefault();
    }
  }


  /**
   * Stops the tooltip timer, detaches the scale listener and releases the tools panel and the
   * model. Each step is null-guarded because cleanup can run before initialization has created
   * these objects.
   */
  @Override
  protected void cleanupInner()
  {
    if(toolTipTimer != null){
      toolTipTimer.stop();
    }
    if(scrollPane != null){
      scrollPane.removeScaleListener(scaleChangeListener);
    }
    if(toolsPanelHandler != null){
      toolsPanelHandler.cleanup();
    }
    if(editorModel != null){
      editorModel.cleanup();
    }
  }

  @Override
  public S getEditorModel()
  {
    return editorModel;
  }

  /**
   * Popup triggers are checked on both press and release because AWT reports the trigger on
   * different events depending on the platform.
   */
  public final void registerPopup()
  {
    getCanvas().addCanvasMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent event)
      {
        if (event.isPopupTrigger()) {
          popup(event);
        }
      }

      @Override
      public void mouseReleased(MouseEvent event)
      {
        if (event.isPopupTrigger()) {
          popup(event);
        }
      }

      // The popup is shown two event-queue turns later, and validity is checked again at each step
      // because the editor may close in between. Display goes through getCanvasListener, so
      // subclasses can supply their own popup handling.
      private void popup(final MouseEvent event)
      {
        if(!isValid()){
          return;
        }

        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            if(!isValid()){
              return;
            }
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                if(!isValid()){
                  return;
                }
                CanvasListener canvasListener = getCanvasListener();
                if (canvasListener != null) {
                  canvasListener.popup(event);
                }
              }
            });
          }
        });
      }
    });
  }

  @Override
  public MouseMode getBaseMouseMode()
  {
    return baseMouseMode;
  }

  /**
   * The new base mode is applied at once only if this editor currently owns the mouse mode; a mode
   * held by another source stays in effect.
   */
  @Override
  public void setBaseMouseMode(MouseMode mode)
  {
    this.baseMouseMode = mode;
    setMouseMode(this, null);
  }

  /**
   * A null mode from the owner hands ownership back to the editor and restores the base mode. A
   * non-null mode is applied when it comes from a new source or differs from the current mode. A
   * null from a non-owner, or the owner repeating its mode, does nothing. For example, if a tool
   * sets PAN_MODE and a hover handler later passes null, pan mode remains.
   */
  @Override
  public final void setMouseMode(Object source, MouseMode mode)
  {
    if(source == null){
      throw new NullPointerException("source cannot be null");
    }

    if (mouseModeSource == source && mode == null) {
        mouseModeSource = this;
        setMode(baseMouseMode);
    } else if (mode != null && (mouseModeSource != source || mouseMode != mode)) {
      mouseModeSource = source;
      setMode(mode);
    }
  }

  @Override
  public final boolean isMouseModeSource(Object source)
  {
    return source == mouseModeSource;
  }

  /**
   * The default listener shows the context group popup at the event position over the scroll pane.
   * It skips the popup when the scroll pane is not showing.
   */
  @Override
  public CanvasListener getCanvasListener()
  {
    if (this.canvasListener == null) {
      this.canvasListener = new CanvasListener()
      {
        public void popup(MouseEvent event)
        {
          //Just in-case
          if (!getScrollPane().isShowing()) {
            return;
          }
          JPopupMenu popup = AbstractGraphicsEditor.this.getContextGroup().getPopup();
          popup.show(AbstractGraphicsEditor.this.getScrollPane(), event.getX(), event.getY());
          popup.requestFocus();
        }
      };
    }
    return this.canvasListener;
  }

  /**
   * Plus and minus zoom only when no modifier other than Shift is held, because typing '+' often
   * needs Shift. Ctrl or Command with Alt and G toggles between select and export graphics modes
   * only and leaves other modes alone. Escape clears the selection. The tools panel handler and
   * the base class then receive every event, whether it was handled here or not.
   */
  @Override
  public void dispatchKeyEvent(KeyEvent event)
  {
    if (event.getID() == 400 && (event.getModifiersEx() & ~KeyEvent.SHIFT_DOWN_MASK) == 0) {
      if (event.getKeyChar() == '+') {
        doZoom(ZoomType.ZOOM_IN);
      }
      else if (event.getKeyChar() == '-') {
        doZoom(ZoomType.ZOOM_OUT);
      }
    }
    if (event.getID() == 401 && Platform.isControlOrCommandDown(event) &&
        event.isAltDown() && event.getKeyCode() == KeyEvent.VK_G)
    {
      if (getMouseMode() == MouseMode.EXPORT_GRAPHICS_MODE) {
        setMouseMode(this, MouseMode.SELECT_MODE);
      }
      else if (getMouseMode() == MouseMode.SELECT_MODE) {
        setMouseMode(this, MouseMode.EXPORT_GRAPHICS_MODE);
      }
    }
    if (event.getID() == 401 && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
      clearSelection();
    }
    toolsPanelHandler.handleKeyEvent(event);
    super.dispatchKeyEvent(event);
  }

  /**
   * Called on every press and release in the scroll pane. When another editor is current, this
   * editor's tooltip is removed on a later event-queue turn.
   */
  protected final void setEditor()
  {
    if (!getContext().isCurrentObjectsContainer(this)) {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          removeToolTip();
        }
      });

    }
  }

  /**
   * The initial zoom needs a laid-out scroll pane. It is applied on a later event-queue turn if
   * the width is already non-zero, otherwise by the resize listener added here, whichever comes
   * first. scaleSet makes it happen once, after which these events only revalidate. Being re-added
   * to a parent also triggers a revalidate.
   */
  @Override
  public void editorLoaded()
  {
    super.editorLoaded();

    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if (!isValid()) {
          return;
        }
        if (getScrollPane().getWidth() != 0) {
          if (!AbstractGraphicsEditor.this.scaleSet) {
            AbstractGraphicsEditor.this.scaleSet = true;
            doZoom(getInitialZoom());
          }
          else {
            revalidate();
          }
        }
        AbstractGraphicsEditor.this.getScrollPane().addAncestorListener(new AncestorListener()
        {
          @Override
          public void ancestorAdded(AncestorEvent event)
          {
            if (!isValid()) {
              return;
            }
            revalidate();
          }

          @Override
          public void ancestorRemoved(AncestorEvent event)
          {
          }

          @Override
          public void ancestorMoved(AncestorEvent event)
          {
          }
        });

        AbstractGraphicsEditor.this.getScrollPane().addComponentListener(new ComponentAdapter()
        {

          @Override
          public void componentResized(ComponentEvent e)
          {
            if (!isValid()) {
              return;
            }
            if (getScrollPane().getWidth() != 0) {
              if (!AbstractGraphicsEditor.this.scaleSet) {
                AbstractGraphicsEditor.this.scaleSet = true;
                doZoom(getInitialZoom());
              }
              else {
                revalidate();
              }
            }
          }
        });
      }
    });
  }

  /**
   * False before the scroll pane exists and while its drawing is suspended, such as between
   * initEditorInstance and its deferred final step.
   */
  protected final boolean isReadyForInteraction()
  {
    return scrollPane != null && !scrollPane.isDrawingSuspended();
  }

  /**
   * Maps a mode to a cursor. The platform default mode, or a mode that canDoMode rejects, gets the
   * default cursor. The endpoint drag mode and any mode not listed keep the current cursor. The
   * mode is recorded and passed to the scroll pane in every case, including rejected modes.
   */
  private void setMode(MouseMode mode)
  {

    if (mode == MouseMode.PLATFORM_DEFAULT_MODE || !canDoMode(mode)) {

      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    }
    else if (mode == MouseMode.DRAG_MODE) {

      setCursor(new Cursor(Cursor.MOVE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_UP_DOWN_MODE) {

      setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_LEFT_RIGHT_MODE) {

      setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_LEFT_RIGHT_MODE2) {

      setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_LEFT_RIGHT_MODE_W) {

      setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_LEFT_RIGHT_MODE_E) {

      setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));

    }
    else if (mode == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE) {
      // the current cursor is kept
    }
    else if (mode == MouseMode.PAN_MODE) {

      setCursor(panCursor);

    }
    else if (mode == MouseMode.GRAB_MODE) {

      setCursor(grabCursor);

    }
    else if (mode == MouseMode.SELECT_MODE) {

      setCursor(selectCursor);

    }
    else if (mode == MouseMode.ZOOM_IN_MODE) {

      setCursor(zoomInCursor);

    }
    else if (mode == MouseMode.ZOOM_OUT_MODE) {

      setCursor(zoomOutCursor);

    }
    else if (mode == MouseMode.EXPORT_GRAPHICS_MODE) {

      setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

    }
    else if (mode == MouseMode.HYPERLINK_MODE) {

      setCursor(new Cursor(Cursor.HAND_CURSOR));

    }
    else if (mode == MouseMode.TEXT_MODE) {
      setCursor(new Cursor(Cursor.TEXT_CURSOR));
    }
    mouseMode = mode;
    scrollPane.setMouseMode(mode);
  }

  /**
   * The cursor is set on the scroll pane, not on the canvas.
   */
  public final void setCursor(Cursor cursor)
  {
    scrollPane.setCursor(cursor);
  }

  public final Cursor getCursor()
  {
    return scrollPane.getCursor();
  }

  @Override
  public final MouseMode getMouseMode()
  {
    return mouseMode;
  }

  public boolean enableSVG()
  {
    return true;
  }

  /**
   * Draws the scroll pane into a Batik SVG generator backed by a new SVG DOM document, with export
   * preparation active while it draws. doPDF is passed to prepareForGraphicsPrintOrExport, which
   * by default only sets isPdf.
   */
  @Override
  public final SVGGraphics2D createSVG(final boolean doPDF, final PrintSetting setting, final Activity progressMeasurer)
  {
    this.prepareForGraphicsPrintOrExport(setting, doPDF);

    DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();

    String svgNS = "http://www.w3.org/2000/svg";

    Document document = domImpl.createDocument(svgNS, "svg", null);

    //create SVGGenerator using current Document Object
    BatikBugWorkaroundGraphics2D svgGenerator = new BatikBugWorkaroundGraphics2D(document);

    this.scrollPane.createGraphics(svgGenerator, setting, progressMeasurer);
    this.cleanupAfterGraphicsPrintOrExport(setting);
    return svgGenerator;
  }

  /**
   * The image size is the scroll pane bounds for VIEW, and otherwise the canvas extent times the
   * zoom factor; either is then multiplied by sizeCoffiecient. The graphics is scaled by the same
   * factor so the drawing fills the image.
   */
  @Override
  public final BufferedImage getImage(final PrintSetting setting, final double sizeCoffiecient, final Activity progressMeasurer)
      throws ImageProducer.ImageProducerException
  {
    this.prepareForGraphicsPrintOrExport(setting, false);
    double zoomFactor = this.getCanvas().getZoomFactor();
    double width=0;
    double height=0;
    if (setting == PrintSetting.VIEW) {
      height = this.scrollPane.getBounds().height;
      width = this.scrollPane.getBounds().width;
    }
    else {
     width = (this.getCanvas().maxX-this.getCanvas().minX)*zoomFactor;
     height = (this.getCanvas().maxY-this.getCanvas().minY)*zoomFactor;
    }
    int sizedWidth = (int)(width * sizeCoffiecient);
    int sizedHeight = (int)(height * sizeCoffiecient);
    // The expression reduces to three bytes per pixel, width times height times 3. For example,
    // 100 by 100 gives 2 + 300*99 + 297 + 1 = 30000. Working in double keeps large sizes from
    // wrapping before the comparison with Integer.MAX_VALUE.
    double fileSize = 2 +
    sizedWidth * 3.0 *
    (sizedHeight-1) +
    3 * (sizedWidth-1) + 1;
    if(fileSize > Integer.MAX_VALUE){
      throw new ImageProducer.ImageProducerException("Image too big");
    }
    // Three bytes per pixel, matching the size estimate above.
    BufferedImage bi = new BufferedImage(sizedWidth,sizedHeight,BufferedImage.TYPE_3BYTE_BGR);
    final Graphics2D g2d = bi.createGraphics();
    g2d.scale(sizeCoffiecient, sizeCoffiecient);
    this.scrollPane.createGraphics(g2d, setting, progressMeasurer);
    bi.flush();
    g2d.dispose();
    this.cleanupAfterGraphicsPrintOrExport(setting);
    return bi;
  }

  @Override
  public int getBufferCount()
  {
    return 2;
  }

  @Override
  public final Rectangle getOutputSize(PrintSetting printSetting)
  {
    this.prepareForGraphicsPrintOrExport(printSetting, false);
    Rectangle graphicsArea = null;

    if (printSetting == PrintSetting.VIEW) {
      return this.scrollPane.getBounds();
    }
    // For settings other than VIEW, the area is the canvas extent scaled by the zoom factor, with
    // its origin at the scaled minimum. For minX 10, maxX 110 and zoom 2, that gives x 20 and
    // width 200.
    int width = (int)((this.getCanvas().maxX-this.getCanvas().minX)*this.getCanvas().getZoomFactor());
    int height = (int)((this.getCanvas().maxY-this.getCanvas().minY)*this.getCanvas().getZoomFactor());
    double zoomFactor = this.getCanvas().getZoomFactor();
    int x = (int)(this.getCanvas().minX*zoomFactor);
    int y = (int)(this.getCanvas().minY*zoomFactor);
    graphicsArea = new Rectangle(x, y, width, height);
    this.cleanupAfterGraphicsPrintOrExport(printSetting);
    return graphicsArea;
  }

  /**
   * Creates an empty SVG DOM document in the SVG namespace, the same way createSVG does
   * internally.
   */
  public final Document createDocument()
  {
    DOMImplementation domImpl =
        SVGDOMImplementation.getDOMImplementation();

    String svgNS = "http://www.w3.org/2000/svg";

    Document document = domImpl.createDocument(svgNS, "svg", null);
    return document;
  }

  /**
   * Wraps the scroll pane with decorateScrollPane and keeps the result, so revalidate can
   * revalidate the decoration as well.
   */
  protected final JComponent createModelView()
  {
    return this.modelView = decorateScrollPane(this.scrollPane);
  }

  protected JComponent decorateScrollPane(ClcScrollPane scrollPane)
  {
    return scrollPane;
  }

  /**
   * Forwards every key press, type and release on the component to the top component, so keys
   * typed in a decoration reach it.
   */
  protected void redirectKeyEventsToTopComponent(JComponent component, final JComponent topComponent)
  {
    component.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        topComponent.dispatchEvent(e);
      }

      @Override
      public void keyTyped(KeyEvent e)
      {
        topComponent.dispatchEvent(e);
      }

      @Override
      public void keyReleased(KeyEvent e)
      {
        topComponent.dispatchEvent(e);
      }
    });
  }

  protected void revalidateDecoration(JComponent decoration)
  {
    decoration.revalidate();
  }

  /**
   * Adds the model's aggregate view state under viewState and this editor's combined state under
   * editorState to the base editor state. setEditorState reads the same two keys back.
   */
  public final State getEditorState()
  {
    State map = super.getEditorState();
    map.put(AbstractGraphicsEditor.KEY_VIEW_STATE,
        this.editorModel.getAggregateViewState());
    map.put(AbstractGraphicsEditor.KEY_EDITOR_STATE,
        getState());
    return map;
  }

  /**
   * Restores base, view and editor state, in the same order getEditorState saved them, between
   * startModelUpdateBlock and endModelUpdateBlock.
   */
  public final void setEditorState(State state)
  {
    startModelUpdateBlock();
    super.setEditorState(state);
    this.editorModel.setAggregateViewState(state
        .getChild(AbstractGraphicsEditor.KEY_VIEW_STATE));
    setState(state.getChild(AbstractGraphicsEditor.KEY_EDITOR_STATE));
    endModelUpdateBlock();
  }

  /**
   * Merges subclass state from getStateInner with the model state. On a duplicate key the model's
   * value wins, because putAll runs last.
   */
  @Override
  public final State getState()
  {
    State state = getStateInner();
    state.putAll(this.editorModel.getState());
    return state;
  }

  /**
   * The same combined State is handed first to the subclass hook and then to the model.
   */
  public final void setState(State state)
  {
    setStateInner(state);
    this.editorModel.setState(state);
  }

  protected State getStateInner()
  {
    return new State();
  }

  protected void setStateInner(State state)
  {
  }

  /**
   * Opens a print dialog that offers the visible view or the whole canvas. Print and preview both
   * run with export preparation active, and the cleanup sits in a finally block, so it runs even
   * if the printer throws.
   */
  public void doPrint()
  {
    int options = 5;
    PrintDialog pDialog = new PrintDialog(getContext().getFrame(this), new PrintSetting[] { PrintSetting.VIEW, PrintSetting.CANVAS},
        getContext().getManager(), "Print", "PrintGraphics", options)
    {

      private static final long serialVersionUID = 1L;

      private GraphicsPrinter getPrinter()
      {
        PrintSetting printSetting = getSelectedSetting();
        return new GraphicsPrinter(AbstractGraphicsEditor.this.getContext().getManager(), printSetting,
            AbstractGraphicsEditor.this.getObject());
      }

      @Override
      protected void confirmPressed()
      {
        super.confirmPressed();
        AbstractGraphicsEditor.this.prepareForGraphicsPrintOrExport(getSelectedSetting(), false);
        try {
          getPrinter().print();
        }
        finally {
          AbstractGraphicsEditor.this.cleanupAfterGraphicsPrintOrExport(getSelectedSetting());
        }
      }

      @Override
      public void previewPressed()
      {
        super.previewPressed();
        AbstractGraphicsEditor.this.prepareForGraphicsPrintOrExport(getSelectedSetting(), false);
        try {
          getPrinter().preview();
        }
        finally {
          AbstractGraphicsEditor.this.cleanupAfterGraphicsPrintOrExport(getSelectedSetting());
        }
      }
    };
    pDialog.setVisible(true);
  }

  /**
   * Hook called before drawing for print or export. The base version only records whether the
   * output is PDF, so an override that skips super leaves isPdf unchanged.
   */
  protected void prepareForGraphicsPrintOrExport(PrintSetting printSetting, boolean isPdf)
  {
    this.isPdf = isPdf;
  }

  /**
   * Resets isPdf, so it reads false again after the print or export.
   */
  protected void cleanupAfterGraphicsPrintOrExport(PrintSetting printSetting)
  {
    this.isPdf = false;
  }

  /**
   * Marks the export as PDF, then lets GraphicsPrinter write the editor's object to the file.
   */
  @Override
  public final void toPDF(File outputFile, PrintSetting printSetting,
      TextObservable textObservable, Activity progressMeasurer)
      throws IOException
  {
    this.prepareForGraphicsPrintOrExport(printSetting, true);
    GraphicsPrinter printer = new GraphicsPrinter(getContext().getManager(), printSetting, getObject());
    printer.toPdf(outputFile, textObservable, progressMeasurer);
    this.cleanupAfterGraphicsPrintOrExport(printSetting);
  }

  @Override
  public final ClcCanvas getCanvas()
  {
    return this.canvas;
  }

  @Override
  public final ClcScrollPane getScrollPane()
  {
    return this.scrollPane;
  }

  /**
   * Off by default. A subclass that returns true for a type also enables doZoom for that type, and
   * canDoZoomTo once both directions are allowed.
   */
  @Override
  public boolean canZoom(ZoomType type)
  {
    return false;
  }

  /**
   * Adds the current scale to canZoom. At a fraction of 1.0, zoom in is refused; at 0.5, both
   * directions are allowed, provided canZoom agrees. Other zoom types depend on canZoom alone.
   */
  @Override
  public boolean canZoomNow(ZoomType type)
  {
    double currentZoom = getCurrentZoom();
    if(type == ZoomType.ZOOM_IN){
      return canZoom(ZoomType.ZOOM_IN) && currentZoom < 1-ZOOM_DELTA;
    }else if(type == ZoomType.ZOOM_OUT){
      return canZoom(ZoomType.ZOOM_OUT) && currentZoom > ZOOM_DELTA;
    }
    return canZoom(type);
  }

  /**
   * Only ZOOM_IN and ZOOM_OUT stretch around the center here. Other accepted types just
   * revalidate, which calls setScales(true). Drawing stays suspended throughout.
   */
  @Override
  public void doZoom(ZoomType type)
  {
    if (!canZoom(type)) {
      return;
    }
    getScrollPane().startSuspendDrawing();
    if (type == ZoomType.ZOOM_IN) {
      getScrollPane().centerStretch(ZoomConstants.ZOOM_IN_FACTOR);
    }
    else if (type == ZoomType.ZOOM_OUT) {
      getScrollPane().centerStretch(ZoomConstants.ZOOM_OUT_FACTOR);
    }
    revalidate();
    getScrollPane().endSuspendDrawing();
  }

  public final boolean isPdf()
  {
    return this.isPdf;
  }

  @Override
  public final void setToolTip(Object toolTipSource, double x, double y, String text)
  {
    setToolTip(toolTipSource, x, y, text, false);
  }

  /**
   * A null text removes the tooltip, but only if this source owns it. Otherwise the source takes
   * ownership, any shown tooltip is removed, and, unless the main frame suppresses tooltips, the
   * new text is shown at once or after the timer delay.
   */
  @Override
  public final void setToolTip(Object toolTipSource, double x, double y, String text, boolean immediately)
  {
    ClcScrollPane scrollPane = getScrollPane();
    if (scrollPane == null) {
      return;
    }

    if (text == null) {
      removeToolTip(toolTipSource);
      return;
    }

    this.toolTipSource = toolTipSource;
    if (this.toolTipShown) {
      getScrollPane().removeOverlayNode(toolTipNode);
      toolTipShown = false;
    }

    // Suppression is checked after the old tooltip was removed, so a suppressed call still clears
    // it.
    if (manager.getMainFrame().isTooltipSuppressed()) {
      return;
    }
    toolTipNode.setText(text);
    toolTipNode.setOffset(x, y);

    // Either the caller or the main frame setting can force immediate display; otherwise the timer
    // restarts, so rapid updates show only the last text.
    if (immediately || manager.getMainFrame().isShowTooltipImmediately()) {
      showTooltip();
    }
    else {
      toolTipTimer.restart();
    }
  }

  @Override
  public final void removeToolTip(Object toolTipSource)
  {
    if (toolTipSource == this.toolTipSource) {
      removeToolTip();
    }
  }

  /**
   * Guarded by the timer because the timer is created in initEditorInstance; before that, nothing
   * can be shown.
   */
  private final void removeToolTip()
  {
    if(this.toolTipTimer == null){
      return;
    }
    this.toolTipTimer.stop();
    if (this.toolTipShown && getScrollPane() != null) {
      getScrollPane().removeOverlayNode(toolTipNode);
      this.toolTipShown = false;
    }
    this.toolTipSource = null;
  }

  /**
   * Remembers the source, so clearStatusInformation clears the message only when called by this
   * same source.
   */
  public final void setStatusInformation(Object statusSource, String message)
  {
    this.statusMessageSource = statusSource;
    getContext().postMessage(message, statusSource);
  }

  public final void clearStatusInformation(Object statusSource)
  {
    if (this.statusMessageSource == statusSource)
    {
      getContext().clearMessage(statusSource);
      this.statusMessageSource = null;
    }
  }

  /**
   * Creates a custom cursor from the given icon with its hotspot at (12, 8),
   * falling back to the default cursor if the icon cannot be used.
   */
  private static Cursor createCursor(String path) {
      try {
          final Image img = IconLoader.loadIcon(path).getImage();
          return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(12 , 8), "select_cursor");
      }catch(final Exception e) {
          return Cursor.getDefaultCursor();
      }
  }

  protected final void setScales()
  {
    setScales(false);
  }

  /**
   * Computes the view scales. revalidate calls it with true, and setScales() calls it with false.
   */
  protected abstract void setScales(boolean recenter);

  /**
   * Splits the scaled canvas width into start and end pairs, one pair per page. With npages of -1,
   * the count comes from pageWidth: width 250 and page width 100 give 3 pages, [0,100, 100,200,
   * 200,250] offset by minX, with the last end capped at the width. A positive npages divides the
   * width evenly instead: npages 2 gives [0,125, 125,250].
   */
  public final double[] getPageLimitsX(double pageWidth,int npages)
  {
    // Goes through getOutputSize, so the export preparation hooks run on every call.
    Rectangle graphicsArea = getOutputSize(PrintSetting.CANVAS);
    double minX = graphicsArea.getMinX();
    double maxX = graphicsArea.getMaxX();
    double width = maxX - minX;

    int pages = (int) Math.ceil(width / pageWidth);
    if(npages != -1){
      pageWidth = width/npages;
      pages = npages;
    }
    double[] result = new double[pages*2];
    for(int i = 0; i < pages; i++){
      double value = minX + Math.min(pageWidth*i, width);
      result[i*2] = value;
      value = minX + Math.min(pageWidth*(i+1), width);
      result[i*2+1] =value;
    }
    return result;
  }

  /**
   * Same splitting as getPageLimitsX, applied to the scaled canvas height.
   */
  public final double[] getPageLimitsY(double pageHeight, int npages)
  {
    Rectangle graphicsArea = getOutputSize(PrintSetting.CANVAS);
    double minY = graphicsArea.getMinY();
    double maxY = graphicsArea.getMaxY();
    double height =  maxY - minY;
    int pages = (int) Math.ceil(height / pageHeight);
    if(npages != -1){
      pageHeight = height/npages;
      pages = npages;
    }
    double[] result = new double[pages*2];
    for(int i = 0; i < pages; i++){
      double value = minY + Math.min(pageHeight*i, height);
      result[i*2] = value;
      value = minY + Math.min(pageHeight*(i+1), height);
      result[i*2+1] =value;
    }
    return result;
  }

  /**
   * Skipped once the editor is no longer valid. The scroll pane is revalidated before setScales so
   * the scales see its current size, and again afterwards so the layout uses the new scales, with
   * drawing suspended throughout.
   */
  @Override
  public void revalidate()
  {
    if(!isValid()){
      return;
    }
    if(modelView != null && modelView != scrollPane){
      revalidateDecoration(modelView);
    }

    try{
      scrollPane.startSuspendDrawing();
      scrollPane.revalidate();
      setScales(true);
      scrollPane.revalidate();
      scrollPane.endSuspendDrawing();
    }
    catch(RuntimeException e){
      setErrorView(e);
    }
  }

  protected final void revalidateSimple(){
    if(!isValid()){
      return;
    }
    try{
      scrollPane.doLayout();
    }
    catch(RuntimeException e){
      setErrorView(e);
    }
  }

  public final void repaint()
  {
    repaint(DrawingLayer.BASE);
  }

  /**
   * Off the event dispatch thread, the call is posted through Edt.execute and re-enters this
   * method on that thread, so views are invalidated and repainted only there.
   */
  public final void repaint(final DrawingLayer layer)
  {
    if(EventQueue.isDispatchThread()){
      if(!isValid()){
        return;
      }
      try{
        scrollPane.invalidateViews();
        scrollPane.repaint(layer);
      }
      catch(RuntimeException e){
        setErrorView(e);
      }
    } else{
      Edt.execute(new Runnable(){
        @Override
        public void run()
        {
          repaint(layer);
        }
      });
    }
  }

  protected ZoomType getInitialZoom() {
    return ZoomType.ZOOM_FIT;
  }

  /**
   * Index of the middle view bound: with 3 horizontal bounds it is 1, with 4 it is 2.
   */
  public final int getMainHorizontalViewBounds(){
    return scrollPane.getHorizontalViewBounds().size()/2;
  }

  public final int getMainVerticalViewBounds(){
    return scrollPane.getVerticalViewBounds().size()/2;
  }

  /**
   * Both axes use the same default chunking; subclasses can override either one separately.
   */
  public double[] getHorizontalPositionRanges(final double start, final double end, final double maxWidth) {
      return getDefaultRanges(start, end, maxWidth);
  }

  public double[] getVerticalPositionRanges(final double start, final double end, final double maxHeight) {
      return getDefaultRanges(start, end, maxHeight);
  }

  public boolean isLineWrappingAllowedInPrint(){
    return false;
  }

  /**
   * Splits start..end into chunks of maxWidth and forces the last end to equal end. For 0 to 250
   * with chunks of 100, count is 3 and the result is [0,100, 100,200, 200,250].
   */
  private double[] getDefaultRanges(final double start, final double end, final double maxWidth){
    final int count = (int)Math.ceil((end-start)/maxWidth);
    final double[] ranges = new double[count*2];
    for(int i = 0; i < count; i++)
    {
      ranges[i*2] = start+(i*maxWidth);
      ranges[i*2+1] = start+(((i+1)*maxWidth));
    }
    ranges[(count*2)-1] = end;
    return ranges;
  }

  @Override
  public final Object getHighlightedObject()
  {
    return this.highlightedObject;
  }

  @Override
  public final boolean isHighlightSource(Object source)
  {
    return source == highlightedObjectSource;
  }

  /**
   * Returns false and keeps the current highlight in three cases: a mouse position range cannot
   * replace another kind of highlight, a sequence selection cannot be replaced by a feature or
   * restriction site, and a restriction site cannot be replaced by a feature. Otherwise it returns
   * true. Only the owning source can clear with null, a new object or source replaces the
   * highlight, and an unchanged pair does nothing. Mouse position ranges cause no hover repaint.
   */
  public final boolean highlightObject(Object source, Object object)
  {
    if(source == null){
      throw new NullPointerException("source cannot be null");
    }
    if (this.highlightedObject != null && !(this.highlightedObject instanceof MousePositionRange) &&
        (object instanceof MousePositionRange))
    {
      return false;
    }
    if(this.highlightedObject instanceof SequenceSelection &&
       (object instanceof FeatureOnSequence || object instanceof RestrictionSite))
    {
      return false;
    }
    if(this.highlightedObject instanceof RestrictionSite &&
        (object instanceof FeatureOnSequence))
     {
       return false;
     }

    if (this.highlightedObjectSource == source && object == null) {
      this.highlightedObjectSource = null;
      final boolean wasMpr = this.highlightedObject instanceof MousePositionRange;
      this.highlightedObject = null;
      objectHighlighted(null, null);
      if(!wasMpr){
        repaint(DrawingLayer.MOUSE_HOVER);
      }
      fireHighlight();
    }
    else if (object != null && (this.highlightedObjectSource != source || this.highlightedObject != object)) {
      this.highlightedObjectSource = source;
      this.highlightedObject = object;
      objectHighlighted(source, object);
      if(!(object instanceof MousePositionRange)){
        repaint(DrawingLayer.MOUSE_HOVER);
      }
      fireHighlight();
    }
    return true;
  }

  @Override
  public final void addHighlightListener(HighlightListener highlightListener)
  {
    this.highlightListeners.add(highlightListener);
  }

  @Override
  public final void removeHighlightListener(HighlightListener highlightListener)
  {
    this.highlightListeners.remove(highlightListener);
  }

  /**
   * Iterates from the end, so a listener that removes itself during the callback does not shift
   * the listeners still to be called.
   */
  private void fireHighlight()
  {
    for (int i = this.highlightListeners.size() - 1; i >= 0; i--) {
      this.highlightListeners.get(i).objectHighLighted(this, highlightedObjectSource, highlightedObject);
    }
  }

  protected void objectHighlighted(Object source, Object object)
  {
  }

  /**
   * The first pass avoids allocating a list when nothing matches. A miss returns the immutable
   * shared empty list, so callers must not add to the result.
   */
  @Override
  public final <T> List<T> getSelectedObjects(Class<T> type)
  {
    if(selection.isEmpty()){
      return Collections.emptyList();
    }
    boolean found = false;
    for (final Object o : selection) {
      if(type.isInstance(o)){
        found = true;
        break;
      }
    }
    if(found){
      final List<T> result = new ArrayList<T>();
      for (final Object o : selection) {
        if(type.isInstance(o)){
          result.add(type.cast(o));
        }
      }
      return result;
    }
    return Collections.emptyList();
  }

  @Override
  public final boolean isSelected(Object object)
  {
    return 0 <= this.selection.indexOf(object);
  }

  /**
   * With Ctrl or Command held, the object is toggled in or out of the selection. Without it, the
   * selection becomes just this object, and listeners are notified only if the object was not
   * already the sole selected one, compared by identity.
   */
  @Override
  public void updateSelection(Object object, MouseEvent event)
  {
    if (Platform.isControlOrCommandDown(event)) {
      int index = this.selection.indexOf(object);
      if (index < 0) {
        this.selection.add(object);
      }
      else {
        this.selection.remove(index);
      }
      fireSelectionChanged();
    }
    else if(this.selection.size() != 1 || this.selection.get(0) != object) {
      this.selection.clear();
      this.selection.add(object);
      fireSelectionChanged();
    }
  }

  /**
   * Adds or removes each given object, skipping any already in the wanted state. It notifies once
   * at the end, and only if something changed.
   */
  @Override
  public final void setSelected(boolean selected, Object... objects)
  {
    boolean changed = false;
    for (final Object object : objects) {
      int index = this.selection.indexOf(object);
      if (selected && index < 0) {
        this.selection.add(object);
        changed = true;
      }
      else if (!selected && index >= 0) {
        this.selection.remove(index);
        changed = true;
      }
    }
    if (changed) {
      fireSelectionChanged();
    }
  }

  @Override
  public final void clearSelection()
  {
    if(this.selection.isEmpty()){
      return;
    }
    this.selection.clear();
    fireSelectionChanged();
  }

  @Override
  public final void addSelectionListener(SelectionListener selectionListener)
  {
    selectionListeners.add(selectionListener);
  }

  @Override
  public final void removeSelectionListener(SelectionListener selectionListener)
  {
    selectionListeners.remove(selectionListener);
  }

  /**
   * The subclass hook runs before the listeners, which are called last-registered first; the base
   * layer is repainted afterwards.
   */
  private void fireSelectionChanged()
  {
    selectionChanged();
    for(int i = selectionListeners.size() - 1; i >= 0; i--){
      selectionListeners.get(i).selectionChanged();
    }
    repaint();
  }

  protected void selectionChanged(){

  }

  @Override
  public DrawingContext getRootContext()
  {
    return this;
  }
  /**
   * isDragging is decided once, before the loop, so releasing the mouse mode earlier in the same
   * call does not change how later activities are handled. Highlight and mouse mode are left alone
   * while dragging; DRAGGING ends a drag by releasing the owner's mode and highlight.
   */
  @Override
  public final void cancelActivities(Set<MouseActivity> activities)
  {
    boolean isDragging = mouseModeSource != null && mouseMode.isAnyDragMode();
    for (final MouseActivity activity : activities) {
      switch (activity)
      {
        case HIGHLIGHT:
          if (highlightedObjectSource != null && !isDragging) {
              highlightObject(highlightedObjectSource, null);
          }
          break;
        case STATUS_BAR:
          getContext().clearMessage(statusMessageSource);
          this.statusMessageSource = null;
          break;
        case MOUSE_MODE:
          if (mouseModeSource != null && !isDragging) {
              setMouseMode(mouseModeSource, null);
          }
          break;
        case TOOLTIP:
          removeToolTip();
          break;
        case DRAGGING:
          if (isDragging) {
            setMouseMode(mouseModeSource, null);
            if (highlightedObjectSource != null) {
              highlightObject(highlightedObjectSource, null);
            }
          }
          break;
        case SELECTION:
          clearSelection();
          break;
      }
    }

  }

  /**
   * Wraps a mouse listener so that presses start auto-panning and simple drawing on the canvas,
   * and releases or leaving the view stop them. Pan mode skips this, since the view itself is
   * being dragged.
   */
  private final class AutoPanMouseListenerDecorator implements MouseInputListener
  {

    private final MouseInputListener listener;

    /**
     * Last real drag event and the auto-pan offsets at that moment, used to build drag positions
     * while the view pans without mouse movement.
     */
    private ClcMouseEvent lastDragEvent;
    private double lastDragMovedX;
    private double lastDragMovedY;

    AutoPanMouseListenerDecorator(MouseInputListener listener)
    {
      this.listener = listener;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
      this.listener.mouseClicked(e);
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
      this.listener.mouseEntered(e);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      scrollPane.stopAutoPan();
      canvas.simpleDrawEnd();
      this.listener.mouseExited(e);
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
      if (mouseMode != MouseMode.PAN_MODE) {
        scrollPane.startAutoPan(e, this, -1.0);
        canvas.simpleDrawStart();
      }
      this.listener.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
      if (mouseMode != MouseMode.PAN_MODE) {
        scrollPane.stopAutoPan();
        canvas.simpleDrawEnd();
      }
      this.listener.mouseReleased(e);
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
      if (mouseMode != MouseMode.PAN_MODE) {
        // A null event carries no position, so one is built from the last drag, shifted by how far
        // the view has panned since then. For example, a last x of 100 recorded at pan offset 20,
        // with the offset now 35, gives x 115.
        if (e == null) {
          if (lastDragEvent == null) {
            return;
          }
          e = new ClcMouseEvent(lastDragEvent,
              lastDragEvent.getDoubleX() + scrollPane.getAutoPanMovedX() - lastDragMovedX,
              lastDragEvent.getDoubleY() + scrollPane.getAutoPanMovedY() - lastDragMovedY);
        }
        else {
          // Each real drag updates the auto-pan distances and becomes the new reference point.
          scrollPane.setAutoPanDistances(e);
          if (e instanceof ClcMouseEvent) {
            lastDragEvent = (ClcMouseEvent) e;
            lastDragMovedX = scrollPane.getAutoPanMovedX();
            lastDragMovedY = scrollPane.getAutoPanMovedY();
          }
        }
      }

      // Every drag, real or built, reaches the wrapped listener and triggers a repaint of the base
      // layer.
      this.listener.mouseDragged(e);
      repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
      this.listener.mouseMoved(e);
    }

  }

  @Override
  public final MouseInputListener decorateWithAutoPan(final MouseInputListener listener)
  {
    return new AutoPanMouseListenerDecorator(listener);
  }

  public void stopAutoPan()
  {
    scrollPane.stopAutoPan();
  }

  protected TransferHandler getTransferHandler()
  {
    return null;
  }

  /**
   * Cut needs a selection and MOVE support, copy needs a selection and COPY support, paste needs
   * only a transfer handler, and delete needs only a selection. ClipBoardSupport then picks the
   * flag that matches the action. With the default null handler and hasSelection returning false,
   * every flag is false.
   */
  protected boolean canDoClipOperation(String actionID)
  {
    if (!isValid()) {
      return false;
    }
    boolean hasSelection = hasSelection();
    TransferHandler transfer = getTransferHandler();
    boolean canCut = hasSelection && transfer != null && (transfer.getSourceActions(null) & TransferHandler.MOVE) != 0;
    boolean canCopy = hasSelection && transfer != null && (transfer.getSourceActions(null) & TransferHandler.COPY) != 0;
    boolean canPaste = transfer != null;
    boolean canDelete = hasSelection;
    return ClipBoardSupport.getCanDoOperation(canCopy, canCut, canPaste, canDelete, actionID);

  }

  public boolean hasSelection()
  {
    return false;
  }

  /**
   * Returns an empty panel when called before the scroll pane exists. Otherwise the tools panel
   * handler is created once, and its panel is placed in a left-aligned flow panel without gaps.
   */
  protected JComponent createToolsPanel()
  {
    if (getScrollPane() == null) {
      return new JPanel();
    }
    if (this.toolsPanelHandler == null) {
      toolsPanelHandler = new DefaultToolsPanelHandler(this, this);
    }
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    p.add(toolsPanelHandler.getToolsPanel());
    return p;
  }

  /**
   * Zooming to an exact fraction needs support in both directions.
   */
  @Override
  public boolean canDoZoomTo()
  {
    return canZoom(ZoomType.ZOOM_IN) && canZoom(ZoomType.ZOOM_OUT);
  }

  @Override
  public double getCurrentZoom()
  {
    return getScrollPane().getCurrentScaleFraction();
  }

  /**
   * Scales around the view center to the given fraction, then revalidates, with drawing suspended
   * in between.
   */
  @Override
  public void zoomTo(double fraction)
  {
    getScrollPane().startSuspendDrawing();
    getScrollPane().centerScaleTo(fraction);
    revalidate();
    getScrollPane().endSuspendDrawing();
  }

  protected void zoomChanged()
  {
    for (ZoomListener zoomListener : this.zoomListeners) {
      zoomListener.zoomChanged();
    }
    checkCanZoomNowChanged();
  }

  /**
   * The cached Booleans hold the last reported state, so canZoomNowChanged fires only when a value
   * differs from what listeners last heard.
   */
  private void checkCanZoomNowChanged()
  {
    if(previousCanZoomNowZoomIn == null || previousCanZoomNowZoomIn.booleanValue() != canZoomNow(ZoomType.ZOOM_IN)){
      previousCanZoomNowZoomIn = canZoomNow(ZoomType.ZOOM_IN);
      canZoomNowChanged();
    } else if(previousCanZoomNowZoomOut == null || previousCanZoomNowZoomOut.booleanValue() != canZoomNow(ZoomType.ZOOM_OUT)){
      previousCanZoomNowZoomOut = canZoomNow(ZoomType.ZOOM_OUT);
      canZoomNowChanged();
    }
  }

  protected void canZoomNowChanged()
  {
    for (ZoomListener zoomListener : this.zoomListeners) {
      zoomListener.canZoomNowChanged();
    }
  }

  @Override
  public void addZoomListener(ZoomListener zoomListener)
  {
    zoomListeners.add(zoomListener);
  }

  @Override
  public void removeZoomListener(ZoomListener zoomListener)
  {
    zoomListeners.remove(zoomListener);
  }

  @Override
  public final <T extends ClcDrawingEvent> void removeClcDrawingEventListener(final Class<T> type, final ClcDrawingEventListener<?> listener){
    if(this.eventListeners != null){
      List<ClcDrawingEventListener<?>> listeners = this.eventListeners.get(type);
      if(listeners != null){
        listeners.remove(listener);
      }
    }
  }

  /**
   * A list is created for the type when there is none or Null.isEmpty reports the existing one as
   * empty. Listeners are appended, so a listener registered twice is called twice.
   */
  @Override
  public final <T extends ClcDrawingEvent> void addClcDrawingEventListener(final Class<T> type, final ClcDrawingEventListener<? super T> listener){
    if(this.eventListeners == null){
      this.eventListeners = new HashMap<Class<? extends ClcDrawingEvent>, List<ClcDrawingEventListener<?>>>();
    }
    List<ClcDrawingEventListener<?>> listeners = this.eventListeners.get(type);
    if(Null.isEmpty(listeners)){
      listeners = new ArrayList<ClcDrawingEventListener<?>>();
      this.eventListeners.put(type, listeners);
    }
    listeners.add(listener);
  }

  /**
   * Null events, and types with no registered listeners, are ignored. The raw cast is needed
   * because the stored listeners are typed with a wildcard.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public final <T extends ClcDrawingEvent> void fireClcDrawingEvent(final Class<T> type, final T event){
    if(this.eventListeners == null){
      return;
    }
    if(event == null) {
      return;
    }
    Collection<ClcDrawingEventListener<?>> listenersByClass = this.eventListeners.get(type);
    if(listenersByClass == null){
      return;
    }
    for (ClcDrawingEventListener<?> listener : listenersByClass) {
      ((ClcDrawingEventListener)listener).handle(event);
    }
  }

  @Override
  public ApplicationContext getApplicationContext()
  {
    return getManager();
  }

  @Override
  public boolean hasExactlyOneHorizontalAndVerticalViewBound()
  {
    return scrollPane.getHorizontalViewBounds().size() != 1 || scrollPane.getVerticalViewBounds().size() != 1;
  }

  @Override
  public boolean isDrawingContextCurrentObjectsContainer()
  {
    return getManager().getWorkspaceManager().getCurrentObjectsContainer() == this;
  }

  /**
   * Calls are ignored before initCanvas has created the canvas.
   */
  @Override
  public void addCanvasMouseListener(MouseListener listener){
    if (canvas != null) {
      canvas.addCanvasMouseListener(listener);
    }
  }

  @Override
  public void removeCanvasMouseListener(MouseListener listener){
    if(canvas != null){
      canvas.removeCanvasMouseListener(listener);
    }
  }

  @Override
  public double getCanvasZoomFactor(){
    return canvas.getZoomFactor();
  }

  @Override
  public List<? extends ViewBoundsIF> getHorizontalViewBoundsList(){
    return scrollPane.getHorizontalViewBounds();
  }

  @Override
  public List<? extends ViewBoundsIF> getVerticalViewBoundsList(){
    return scrollPane.getVerticalViewBounds();
  }

  /**
   * Repaints the scroll pane directly, without the view invalidation that repaint(DrawingLayer)
   * performs.
   */
  @Override
  public void repaintCanvasDirect(){
    scrollPane.repaint();
  }

  @Override
  public void simpleCanvasDrawStart(){
    canvas.simpleDrawStart();
  }

  @Override
  public void simpleCanvasDrawEnd(){
    canvas.simpleDrawEnd();
  }

}
