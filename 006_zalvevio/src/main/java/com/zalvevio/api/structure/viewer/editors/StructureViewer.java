/*
 * A Swing panel that draws a 3D molecular World through JOGL and turns mouse input into camera
 * rotation, panning, zooming and atom selection. JOGL calls init when a GL context is created,
 * reshape on resize and display for each frame. display builds the model-view transform, caches
 * the matrices, casts a ray under the cursor to find the hovered object, and draws opaque objects
 * before transparent ones. The mouse handlers run on the Swing thread and only change shared state
 * (viewZoom, the camera settings in Context3D, the selection set, the spherical drag), then call
 * setDirty so that the next display picks that state up. fitToScreen installs a
 * ChangeZoomAnimator, which display advances each frame until the animator clears itself.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Focusable;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.events.ObjectChangedEvent;
import com.zalvevio.api.structure.viewer.objects.CircularArrow;
import com.zalvevio.api.structure.viewer.objects.GLSLShader;
import com.zalvevio.api.structure.viewer.objects.IntersectionInfo;
import com.zalvevio.api.structure.viewer.objects.ManagedTransparency;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.Object3D.AlphaType;
import com.zalvevio.api.structure.viewer.objects.Object3D.ShaderType;
import com.zalvevio.api.structure.viewer.objects.ProjectItem3D;
import com.zalvevio.api.structure.viewer.objects.Sphere;
import com.zalvevio.api.structure.viewer.objects.TransparencyManager;
import com.zalvevio.api.structure.viewer.objects.World;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.JoglVersion;
import com.jogamp.opengl.awt.AWTGLAutoDrawable;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public final class StructureViewer extends GLJPanel implements StructureViewerSettingsProvider, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, ClipComponent
{
  /**
   * RGBA colours for the hover marker. drawMouseOver paints the first with depth testing off and
   * the second with it on.
   */
  private static final float[] MOUSEOVER_COLOR = { 0.0f, 1.0f, 0.0f, 1.0f };
  private static final float[] MOUSEOVER_COLOR_BEFORE = { 0.0f, 1.0f, 0.0f, 1.0f };

  private static final long serialVersionUID = 1L;
  /**
   * Number of frame durations that calcFPS averages before it updates the FPS label.
   */
  private static final int TIME_SAMPLES = 10;

  /**
   * Static flags shared by every viewer. requireAntiAlias and nestDisplayLists are read only in
   * createStructureViewerCanvas, so changing them affects only viewers created afterwards.
   */
  private static boolean hasShownOpenGLStartupInfo = false;
  private static boolean requireAntiAlias = true;
  private static boolean nestDisplayLists = false;
  private static boolean debugLabels = false;

  private transient PropertyDisplayer propertyDisplayer;
  private transient World world = new World();
  private final transient Context3D context3D = new Context3D();
  /**
   * Uniform scale that display applies, multiplied by the settings' perspective factor. 0.45 is
   * also the value that resetView restores.
   */
  private float viewZoom = 0.45f;
  private boolean debugFPS = false;
  /**
   * Anchor for the rotation deltas in mouseDragged. It is updated on each rotating drag step, so a
   * step's angle covers only the movement since the previous event.
   */
  private int prevMouseX;
  private int prevMouseY;
  /**
   * Last drag position, or -1 when no drag is in progress. In that case the next drag event yields
   * zero deltas and re-anchors prevMouseX/Y instead of jumping.
   */
  private int lastMouseDragX;
  private int lastMouseDragY;
  /**
   * Cursor position in component coordinates. It is null after the mouse leaves, which turns off
   * hover picking in the next frame.
   */
  private Point lastMousePoint;
  private transient IntersectionInfo mouseOverObject;
  private int frameCounter;
  private long lastTime;
  /**
   * Ring buffer of the last TIME_SAMPLES frame durations in seconds. calcFPS writes it at index
   * frameCounter.
   */
  private final double[] times = new double[TIME_SAMPLES];
  /**
   * Matrices and viewport read back from GL in each frame. boundingBoxToScreenSpace reuses them
   * outside rendering, so they always reflect the most recently drawn frame. GL_VIEWPORT fills
   * only the first four ints.
   */
  private final float[] modelViewCache = new float[16];
  private final float[] projectionCache = new float[16];
  private final int[] viewPortCache = new int[16];
  private final float[] center = new float[3];
  private final float[] centerDx = new float[3];
  private final float[] centerDy = new float[3];
  private final float[] centerDz = new float[3];
  private final float[] mouseFromFloats = new float[3];
  private final float[] mouseToFloats = new float[3];
  /**
   * World-space points where the cursor ray crosses the near and far planes. They are refreshed
   * only in display, so mouse handlers see the ray from the previous frame.
   */
  private final transient MutableVector3 mouseTo = new MutableVector3();
  private final transient MutableVector3 mouseFrom = new MutableVector3();

  /**
   * True only when the last frame had a cursor position and could compute mouseFrom/mouseTo.
   */
  private boolean hasMouseDirs;
  /**
   * Drawable size in pixels as reported by reshape. It can differ from the component size, so
   * cursor positions are rescaled by the ratio of the two.
   */
  private float glHeight;
  private float glWidth;
  private long displayTextTime = System.nanoTime();
  /**
   * Set by doRebuild and consumed by the next display, which frees and recreates GL resources.
   */
  private boolean rebuild;
  private String fpsString = "FPS: n/a";
  /**
   * Set on mouse press and cleared by any drag. A click with no drag can therefore still clear the
   * selection or open the debug popup.
   */
  private boolean popupsAllowed;
  private transient MenuPopulator menuPopulator;
  private boolean drawingEnabled = true;
  private transient FPSAnimator animator;
  /**
   * True from a setDirty call until the next frame starts. While it is true, further setDirty
   * calls do not queue extra repaints.
   */
  private boolean isDirty;
  private transient Assembler assembler = new Assembler(this);
  private transient Set<SelectableAtom> currentSelection = new LinkedHashSet<SelectableAtom>();
  private transient StatusManager statusManager;
  /**
   * Guards display against being entered again while a frame is being drawn.
   */
  private boolean inRender;
  private transient Animator viewAnimator;
  /**
   * Centre of an active Shift-drag spherical selection, or null when none is in progress. While it
   * is set, hover picking is off and the drag sphere is shown.
   */
  private Vector3 sphericalDragCenter;
  private double sphericalDragRadius;
  private boolean isBusy;
  /**
   * True until the first display call finishes. Input handlers ignore events during this time, and
   * that first frame only draws a placeholder message.
   */
  private boolean inInit = true;
  private transient BufferedImage screenshot;
  /**
   * Set by getImage. The next display reads the frame buffer into screenshot and clears the flag.
   */
  private boolean requestScreenshot;
  private boolean leftMouseButtonPressed;
  private boolean rightMouseButtonPressed;
  private boolean hasShownErrorDialog;
  private boolean antiAlias;
  private transient ProjectTreeActionHandler actionHandler;
  /**
   * Becomes true once getScreenSpaceDirection has filled the matrix caches. fitToScreen needs this
   * before it can project bounding boxes.
   */
  private boolean hasInitializedModelViewCache;
  /**
   * Set by setCamera when a camera is restored before the first frame. The next fitToScreen call
   * then returns without acting, so the restored view is kept.
   */
  private boolean ignoreNextFitToScreen;
  private Molecule restrictSelectionToMolecule;
  private transient Focusable lastFocusable;
  private transient List<StructureViewerListener> structureViewerListeners = new ArrayList<StructureViewerListener>();
  /**
   * Counts exceptions caught in paintComponent. Only the first five are logged.
   */
  private int exceptionsLogged;
  private TransparencyManager transparencyManager = new TransparencyManager();

  /**
   * Registers the panel as its own GLEventListener, so JOGL delivers init, reshape, display and
   * dispose to this class. Instances are created through createStructureViewerCanvas.
   */
  private StructureViewer(GLCapabilities caps)
  {
    super(caps);
    addGLEventListener(this);
    animator = null;

    setBackground(Color.BLACK);
    setPreferredSize(new Dimension(200, 200));
  }

  /**
   * Chooses multisampling from the rasterizer and the static flags. A software rasterizer gets no
   * sample buffers. Hardware with antialiasing required gets sample buffers with 2 samples.
   * Otherwise it gets 1 sample. The current flag values are copied into the new viewer.
   */
  public static StructureViewer createStructureViewerCanvas()
  {
    GLProfile glp = GLProfile.getDefault();
    GLCapabilities caps = new GLCapabilities(glp);

    if (!glp.isHardwareRasterizer()) {
      caps.setSampleBuffers(false);
      caps.setNumSamples(2);
    }
    else if (requireAntiAlias) {
      caps.setSampleBuffers(true);
      caps.setNumSamples(2);
    }
    else {
      caps.setSampleBuffers(false);
      caps.setNumSamples(1);
    }

    StructureViewer sv = new StructureViewer(caps);
    sv.context3D.setUseNestedDisplayLists(nestDisplayLists);
    sv.antiAlias = requireAntiAlias;
    return sv;
  }

  public void setPropertyDisplayer(PropertyDisplayer propertyDisplayer)
  {
    this.propertyDisplayer = propertyDisplayer;
  }

  public void setRestrictSelectionToMolecule(Molecule m)
  {
    restrictSelectionToMolecule = m;
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    // Resets the clip to the full panel whenever it differs from the panel bounds, so the GL image
    // is always painted over the whole component.
    if (!getBounds().equals(g.getClip())) {
      g.setClip(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
    }

    try {
      super.paintComponent(g);
    }
    catch (Exception e) {
      // The counter grows on every exception, but only the first five are logged. Messages about
      // context creation longer than 100 characters are cut to 97 characters plus "...". All other
      // exceptions are logged with their full stack trace.
      if (exceptionsLogged++ < 5) {
        if (e.getMessage() != null && e.getMessage().contains("Error making context")) {
          String message = e.getMessage();
          if (message.length() > 100) {
            message = message.substring(0, 97) + "...";
          }
          Logger.clcError("StructureViewer: caught exception (probably a harmless exception after resuming from sleep): " + message);
        }
        else {
          final StringWriter sw = new StringWriter();
          final PrintWriter pw = new PrintWriter(sw);
          e.printStackTrace(pw);
          final String exceptionAsString = sw.toString();
          Logger.clcError("paintComponent error (" + exceptionsLogged + "): " + exceptionAsString);
        }
      }
    }
  }

  /**
   * Borrows the project tree's transfer handler and action map, so clipboard actions and key
   * bindings act on the tree's data while this panel has focus. The argument must not be null,
   * because its panel is read at once. Nothing is copied when the tree has no transfer handler.
   */
  public void setActionHandler(ProjectTreeActionHandler actionHandler)
  {
    this.actionHandler = actionHandler;
    TransferHandler th = actionHandler.getPanel().getProjectTree().getTransferHandler();

    if (th != null) {
      setTransferHandler(th);
      setActionMap(actionHandler.getPanel().getProjectTree().getActionMap());
    }
  }

  @Override
  public boolean canDoClipOperation(String actionID)
  {
    // Without an action handler, no clipboard operation is offered.
    if (actionHandler == null) {
      return false;
    }

    return actionHandler.canDoClipOperation(actionID);
  }

  @Override
  public void deleteSelection()
  {
    if (actionHandler == null) {
      return;
    }

    actionHandler.deleteSelection();
  }

  /**
   * Stops the FPS animator if one is running, then turns drawing off so later display calls return
   * at once.
   */
  public void shutdown()
  {
    if (animator != null) {
      animator.stop();
    }

    setDrawingEnabled(false);
  }

  @Override
  public Dimension getMinimumSize()
  {
    return new Dimension(100, 100);
  }

  public World getWorld()
  {
    return world;
  }

  public Context3D getContext3D()
  {
    return context3D;
  }

  public void clearWorld()
  {
    // GL resources of the old world are released only when there are children and the GL context
    // is current on this thread. Otherwise the world is simply replaced.
    if ((world.getChildren().size() > 0) && (context3D != null) && (context3D.getGl() != null) && (context3D.getGl().getContext() != null)
        && (context3D.getGl().getContext().isCurrent()))
    {
      // Release the old world's GL resources only while its GL context is current
      world.destroy(context3D);
    }

    world = new World();
  }

  public void setMenuPopulator(MenuPopulator mp)
  {
    menuPopulator = mp;
  }

  /**
   * JOGL may call this again whenever the context is recreated. inInit is set again, so input is
   * ignored and a placeholder frame is drawn until the next display completes.
   */
  @Override
  public void init(GLAutoDrawable drawable)
  {
    inInit = true;
    context3D.setGl(drawable.getGL().getGL2());
    context3D.checkForErrors("Start of 'init'");
    dumpOpenGLDebug(drawable);

    context3D.getGl().glEnable(GL.GL_CULL_FACE);
    context3D.getGl().glEnable(GLLightingFunc.GL_LIGHTING);
    context3D.getGl().glEnable(GL.GL_DEPTH_TEST);
    context3D.getGl().glMateriali(GL.GL_FRONT, GLLightingFunc.GL_SHININESS, 125);
    context3D.getGl().glEnable(GL2.GL_NORMALIZE);

    // Each listener is removed before it is added, so repeated init calls leave exactly one
    // registration of this panel per listener type.
    if (drawable instanceof AWTGLAutoDrawable) {
      AWTGLAutoDrawable awtDrawable = (AWTGLAutoDrawable) drawable;
      awtDrawable.removeMouseListener(this); 
      awtDrawable.addMouseListener(this);
      awtDrawable.removeMouseMotionListener(this);
      awtDrawable.addMouseMotionListener(this);
      awtDrawable.removeMouseWheelListener(this);
      awtDrawable.addMouseWheelListener(this);
    }

    // Text used for the placeholder message and the FPS label is drawn with a 32-point bold font.
    Font f = new Font("SansSerif", Font.BOLD, 32);
    context3D.setTextRenderer(new TextRenderer(f, true, false));
    context3D.getTextRenderer().setUseVertexArrays(true);
    context3D.checkForErrors("After text setup in 'init'");
    context3D.initShaders();
    context3D.checkForErrors("End of 'init'");
  }

  /**
   * Logs GPU, OS, Java and JOGL details only once per JVM, because hasShownOpenGLStartupInfo is
   * static.
   */
  private void dumpOpenGLDebug(GLAutoDrawable drawable)
  {
    if (hasShownOpenGLStartupInfo) {
      return;
    }

    Logger.clcInfo(String.format("Initializing OpenGL/JOGL (shown first time only)."));

    Logger.clcInfo(String.format("------------- GPU information ---------- "));
    Logger.clcInfo(String.format("OS version: %s %s %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
    Logger.clcInfo("JAVA version: " + System.getProperty("java.version"));

    Logger.clcInfo("GL_VENDOR: " + context3D.getGl().glGetString(GL.GL_VENDOR));
    Logger.clcInfo("GL_RENDERER: " + context3D.getGl().glGetString(GL.GL_RENDERER));
    Logger.clcInfo("GL_VERSION: " +  context3D.getGl().glGetString(GL.GL_VERSION));
    Logger.clcInfo("GL class: " +  context3D.getGl().getClass().getName());

    Logger.clcInfo("GLCapabilities: " + drawable.getChosenGLCapabilities());
    Logger.clcInfo("Using 'modern' pipeline: " + context3D.usesModernGLPipeline());

    Logger.clcInfo("JOGL version: " + JoglVersion.getInstance().getImplementationVersion());
    Logger.clcInfo("JOGL build: " + JoglVersion.getInstance().getImplementationBuild());

    Logger.clcInfo(String.format("------------- End of GPU information ---------- "));
    hasShownOpenGLStartupInfo = true;
  }

  @Override
  public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
  {
    context3D.checkForErrors("reshape() - begin");
    context3D.setGl(drawable.getGL().getGL2());
    // Aspect ratio used for the frustum's vertical extent. For example, 800x600 gives h = 0.75, so
    // y runs from -0.75 to 0.75 while x runs from -1 to 1.
    float h = (float) height / width;

    glHeight = height;
    glWidth = width;

    context3D.getGl().glMatrixMode(GLMatrixFunc.GL_PROJECTION);
    context3D.getGl().glLoadIdentity();
    // Near plane at 5 and far plane at 60. The 20-unit step back puts the origin between them, at
    // the centre of the view.
    context3D.getGl().glFrustum(-1.0f, 1.0f, -h, h, 5.0f, 60.0f);
    context3D.getGl().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
    context3D.getGl().glLoadIdentity();
    context3D.getGl().glTranslatef(0.0f, 0.0f, -20.0f);
    // Marks the projection dirty so that checkForUpdates, called from display, reapplies the
    // projection-dependent settings with the new size.
    context3D.getSettings().setProjectionDirty();
    Logger.clcInfo("OpenGL reshape request: " + glWidth + "x" + glHeight);
    context3D.checkForErrors("reshape() - end");
  }

  /**
   * Frees the GL resources owned by Context3D, the world and the transparency manager while the
   * dying context is still set. Marking the settings dirty makes the next context reapply them.
   */
  @Override
  public void dispose(GLAutoDrawable drawable)
  {
    Logger.clcInfo("OpenGL received dispose request.");

    if (context3D != null) {
      context3D.setGl(drawable.getGL().getGL2());
      context3D.releaseOpenGLRessources();
      context3D.getSettings().setDirty();
    }

    if (world != null) {
      world.releaseOpenGLResources(context3D);
    }

    if (transparencyManager != null) {
      transparencyManager.releaseOpenGLResources(context3D);
    }
  }

  /**
   * Must run after display has built the full model-view transform. It caches the GL matrices and
   * derives world-space screen axes from them. It unprojects a reference point at (glWidth/4,
   * glHeight/4) on the near plane, plus points 20 pixels to its right and above it. Because all
   * three points lie on the near plane, the differences are parallel to the screen's x and y axes
   * and are normalised into screenRight and screenUp.
   */
  public void getScreenSpaceDirection()
  {
    context3D.getGl().glGetFloatv(GLMatrixFunc.GL_MODELVIEW_MATRIX, modelViewCache, 0);
    context3D.getGl().glGetFloatv(GLMatrixFunc.GL_PROJECTION_MATRIX, projectionCache, 0);
    context3D.getGl().glGetIntegerv(GL.GL_VIEWPORT, viewPortCache, 0);
    hasInitializedModelViewCache = true;

    float h = glHeight / 2.0f;
    float w = glWidth / 2.0f;
    context3D.getGlu().gluUnProject(w / 2.0f, h / 2.0f, 0.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, center, 0);
    context3D.getGlu().gluUnProject(w / 2.0f + 20.0f, h / 2.0f, 0.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, centerDx, 0);

    for (int i = 0; i < 3; i++) {
      centerDx[i] -= center[i];
    }

    context3D.getSettings().getScreenRight().set(centerDx[0], centerDx[1], centerDx[2]);
    context3D.getSettings().getScreenRight().normalize();
    context3D.getGlu().gluUnProject(w / 2.0f, h / 2.0f + 20.0f, 0.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, centerDy, 0);

    for (int i = 0; i < 3; i++) {
      centerDy[i] -= center[i];
    }

    context3D.getSettings().getScreenUp().set(centerDy[0], centerDy[1], centerDy[2]);
    context3D.getSettings().getScreenUp().normalize();
    // The same window point at depth 1 minus the point at depth 0 gives the viewing direction,
    // which is stored as screenIn.
    context3D.getGlu().gluUnProject(w / 2.0f, h / 2.0f, 1.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, centerDz, 0);

    for (int i = 0; i < 3; i++) {
      centerDz[i] -= center[i];
    }

    context3D.getSettings().getScreenIn().set(centerDz[0], centerDz[1], centerDz[2]);
    context3D.getSettings().getScreenIn().normalize();

    if (lastMousePoint != null) {
      // Converts the cursor from component coordinates to GL window pixels and flips y, because
      // GL's origin is at the bottom left. For example, x = 100 on a 400-wide panel with glWidth
      // 800 becomes 200.
      float x = lastMousePoint.x * glWidth / getWidth();
      float y = (getHeight() - lastMousePoint.y) * glHeight / getHeight();
      context3D.getGlu().gluUnProject(x, y, 0.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, mouseFromFloats, 0);
      context3D.getGlu().gluUnProject(x, y, 1.0f, modelViewCache, 0, projectionCache, 0, viewPortCache, 0, mouseToFloats, 0);
      mouseFrom.set(mouseFromFloats[0], mouseFromFloats[1], mouseFromFloats[2]);
      mouseTo.set(mouseToFloats[0], mouseToFloats[1], mouseToFloats[2]);
      hasMouseDirs = true;
    }
    else {
      hasMouseDirs = false;
    }
  }

  public void doRebuild()
  {
    rebuild = true;
  }

  /**
   * The first call only records the time. After that, each call stores the time since the previous
   * call. Once TIME_SAMPLES durations have been stored, they are averaged and the counter restarts
   * at 0, so the write index stays within 0..9. The label is rebuilt at most once a second. For
   * example, an average of 0.02 s shows "FPS: 50".
   */
  public void calcFPS(GLAutoDrawable drawable)
  {
    long t = System.nanoTime();

    if (lastTime != 0) {
      double elapsed = (t - lastTime) / 1000000000.0;

      if (frameCounter >= TIME_SAMPLES) {
        frameCounter = 0;
        double sum = 0;

        for (double d : times) {
          sum += d;
        }

        sum /= TIME_SAMPLES;

        if (System.nanoTime() - displayTextTime > 1000000000) {
          displayTextTime = System.nanoTime();
          DecimalFormat myFormatter = new DecimalFormat("###.##");
          fpsString = "FPS: " + myFormatter.format(1 / sum) + (context3D.useNestedDisplayLists() ? " NDL " : " DL ") + (antiAlias ? " AA " : " NOAA ");
        }
      }

      times[frameCounter] = elapsed;
      frameCounter++;
    }

    lastTime = t;
  }

  @Override
  public void display(GLAutoDrawable drawable)
  {
    // Returns without drawing after cleanup has nulled the world, while the panel is hidden, or
    // when drawing is disabled.
    if (world == null || !isShowing() || !isDrawingEnabled()) {
      return;
    }

    // Logs the stack of any nested call and returns without drawing, so one frame is never
    // rendered inside another.
    if (inRender) {
      Logger.clcWarn("Re-entrance detected from Thread: " + Thread.currentThread());
      for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
        Logger.clcWarn(ste.toString());
      }
      return;
    }

    inRender = true;

    try {
      context3D.setGl(drawable.getGL().getGL2());

      if (viewAnimator != null) {
        viewAnimator.update();
      }

      // Cleared at the start of the frame, so any setDirty call during this frame, or from an
      // animator, queues the next repaint.
      isDirty = false;

      // The error dialog is queued for the Swing thread. The render thread then spins until
      // Context3D leaves its error state.
      if (context3D.inError()) {
        Logger.clcWarn("StructureViewer: Context3D OpenGL Error: " + context3D.getLastError());
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run()
          {
            showOpenGLError(context3D.getLastError(), context3D.outOfMemoryEncountered());
          }
        });

        while (context3D.inError()) {
          // WAIT...
        }
      }

      // Frees all GL resources of the context and the world. Dirty settings make the rest of this
      // frame recreate what it needs.
      if (rebuild) {
        Logger.clcWarn(".... Trying to rebuild OpenGL ressources.");
        context3D.releaseOpenGLRessources();
        world.releaseOpenGLResources(context3D);
        rebuild = false;
        context3D.getSettings().setDirty();
      }

      context3D.ensureInitialized();
      context3D.getSettings().checkForUpdates(context3D, glWidth, glHeight);

      GL2 gl = context3D.getGl();

      // Clear the drawing area
      gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

      // The first frame after init only draws a "Updating 3D view..." message and queues another
      // frame. The finally block then clears inInit, so the next frame draws the scene.
      if (inInit) {
        Logger.dev("Updating 3D view");
        context3D.getTextRenderer().beginRendering(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        context3D.getTextRenderer().setColor(1.0f, 1.0f, 1.0f, 0.8f);
        context3D.getTextRenderer().draw(String.format("Updating 3D view..."), 20, 20);
        context3D.getTextRenderer().endRendering();
        context3D.getTextRenderer().flush();
        setDirty();

        return;
      }

      gl.glEnable(GL2.GL_LINE_SMOOTH);
      gl.glHint(GL.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);
      gl.glLineWidth(2.0f);

      gl.glEnable(GL.GL_CULL_FACE);
      gl.glFrontFace(GL.GL_CCW);
      gl.glCullFace(GL.GL_BACK);

      context3D.ensureDisplayLists();

      gl.glEnable(GLLightingFunc.GL_LIGHTING);
      gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);

      gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GLLightingFunc.GL_AMBIENT_AND_DIFFUSE);

      // GL applies the last transform to vertices first. So vertices are shifted so the pivot sits
      // at the origin, rotated about it, then scaled by the zoom and moved by the camera
      // translation.
      gl.glPushMatrix();

      Vector3 tr = context3D.getSettings().getTranslation();
      gl.glTranslatef((float) tr.getX(), (float) tr.getY(), (float) tr.getZ());

      // A broken rotation matrix or a non-finite zoom would make the whole scene invisible.
      // resetView restores identity rotation, zero translation and the default zoom.
      if (!context3D.getSettings().getRotationMatrix().isValid()) {
        Logger.clcError("Invalid rotation matrix. Resetting view.");
        resetView();

      }

      if (Float.isInfinite(viewZoom) || Float.isNaN(viewZoom)) {
        Logger.clcError("Invalid zoom factor. Resetting view.");
        resetView();
      }

      float perspectiveFactor = context3D.getSettings().getPerspectiveFactor();
      gl.glScalef(viewZoom * perspectiveFactor, viewZoom * perspectiveFactor, viewZoom * perspectiveFactor);

      if (context3D.getSettings().isClippingEnabled()) {
        // GL transforms the plane (0, 0, -1, d) by the model-view matrix in effect here, which
        // holds translation and scale but no rotation. The plane therefore stays fixed to the view
        // rather than turning with the molecule. It keeps points with z <= d. For example, a
        // clipping distance of 100 gives d = -20 and 50 gives d = 10.
        double f[] = new double[] { 0.0, 0.0, -1.0, ((100.0 - context3D.getSettings().getClippingDistance()) * 0.6f) - 20 };

        gl.glClipPlane(GL2.GL_CLIP_PLANE0, f, 0);
        gl.glEnable(GL2.GL_CLIP_PLANE0);
        context3D.setClippingCurrentlyEnabled(true);
      }
      else {
        gl.glDisable(GL2.GL_CLIP_PLANE0);
        context3D.setClippingCurrentlyEnabled(false);
      }

      gl.glMultMatrixd(context3D.getSettings().getRotationMatrix().getElements(), 0);
      Vector3 p = context3D.getSettings().getPivot();
      gl.glTranslatef(-(float) p.getX(), -(float) p.getY(), -(float) p.getZ());

      // Called only after the full model-view is in place, so the cached matrices match those the
      // objects are drawn with and the cursor ray is in world coordinates.
      getScreenSpaceDirection();
      context3D.updateShaderUniforms();

      if (debugFPS) {
        calcFPS(drawable);

        context3D.getTextRenderer().beginRendering(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        context3D.getTextRenderer().setColor(1.0f, 1.0f, 1.0f, 0.8f);
        context3D.getTextRenderer().draw(fpsString, 20, 20);
        context3D.getTextRenderer().endRendering();
        context3D.getTextRenderer().flush();
        setDirty();
      }

      // Dead objects are removed here on the render thread. Their REMOVED events are sent later on
      // the Swing thread, and only for objects that are in the project tree.
      final List<Object3D> deadObjects = world.removeDeadObjects(context3D);

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          for (Object3D o : deadObjects) {
            if (o.isInProjectTree()) {
              assembler.emitObjectChanged(new ObjectChangedEvent(o, ObjectChangedEvent.ChangeType.REMOVED, false));
            }
          }
        }
      });

      // The drag sphere is shown only during a spherical selection. It is drawn half transparent
      // at the current centre and radius.
      world.getDragSphere(true).setVisible(sphericalDragCenter != null);

      if (sphericalDragCenter != null) {
        Sphere s = world.getDragSphere(true);
        s.setCenter(sphericalDragCenter);
        s.setRadius((float) sphericalDragRadius);
        s.setAlpha(0.5f);
        s.setDirty();
      }

      world.getAtomVisibilityManager().checkForAtomVisibilityChanges();

      // Opaque objects are drawn first and fill the depth buffer, so transparent objects drawn
      // later blend over them.
      world.render(context3D, AlphaType.ONLY_OPAQUE);
      gl.glEnable(GL.GL_BLEND);
      gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

      mouseOverObject = null;

      // Picking runs only when a cursor ray exists and no screenshot, spherical selection or
      // rotation drag is in progress. The ray starts on the near plane and points towards the
      // far-plane point.
      if (hasMouseDirs && !requestScreenshot && (sphericalDragCenter == null) && !context3D.isInDragging()) {
        Vector3 to = mouseTo.toVector3();
        Vector3 from = mouseFrom.toVector3();
        Vector3 dir = to.subtractBy(from).normalized();
        IntersectionInfo ii = new IntersectionInfo(from, dir);

        // With a restricting molecule, only that molecule's items and any circular arrows are
        // tested first. The whole world is searched only if none of them was hit.
        if (restrictSelectionToMolecule != null) {
          List<ProjectItem3D> pi3ds = assembler.getProjectItem3DsforMolecule(restrictSelectionToMolecule);

          for (ProjectItem3D pi : pi3ds) {
            pi.getIntersection(ii);
          }

          for (Object3D c : world.getChildren()) {
            if (c instanceof CircularArrow) {
              c.getIntersection(ii);
            }
          }
        }

        if (ii.getFocusable() == null) {
          world.getIntersection(ii);
        }

        // A closest distance still equal to Double.MAX_VALUE means the ray hit nothing.
        boolean closeToObject = ii.getClosestDistance() < Double.MAX_VALUE;

        if (closeToObject && ii.drawMouseOver()) {
          drawMouseOver(ii);
        }

        if ((ii.getFocusable() != null) && closeToObject) {
          mouseOverObject = ii;
        }
        else if (getCurrentSelection().size() == 0 && propertyDisplayer != null) {
          propertyDisplayer.clear();
        }

        Focusable newFocusable = null;

        if (ii != null && ii.getFocusable() != null) {
          newFocusable = ii.getFocusable();
        }

        // Listeners are told whenever the hovered object changes, including when it becomes null
        // because the cursor moved off every object.
        if (lastFocusable != newFocusable) {
          lastFocusable = newFocusable;
          emitNewFocusedObject(newFocusable);
        }
      }

      // Transparent objects that cannot be managed are drawn at once, in collection order. Visible
      // manageable ones are handed to the transparency manager, which draws them together
      // afterwards.
      final List<Object3D> transparentObjects = new ArrayList<Object3D>();
      world.addToTransparentObjects(transparentObjects);
      Set<ManagedTransparency> managedObjects = new HashSet<ManagedTransparency>();

      for (Object3D o : transparentObjects) {
        if (o instanceof ManagedTransparency && ((ManagedTransparency) o).canBeManaged()) {
          ManagedTransparency mt = (ManagedTransparency) o;

          if (o.isVisible()) {
            managedObjects.add(mt);
          }
        }
        else {
          gl.glEnable(GL.GL_BLEND);
          o.render(context3D, AlphaType.ONLY_TRANSPARENT);
        }
      }

      gl.glEnable(GL.GL_BLEND);
      transparencyManager.updateOwnedObjects(managedObjects);
      transparencyManager.render(context3D, AlphaType.ONLY_TRANSPARENT);

      gl.glDisable(GL.GL_BLEND);
      gl.glPopMatrix();

      // An active view animation keeps queuing frames until it removes itself.
      if (viewAnimator != null) {
        setDirty();
      }

      // The frame buffer is read after the scene is complete, so the image holds the finished
      // frame.
      if (requestScreenshot) {
        Logger.clcInfo("Taking screenshot");
        AWTGLReadBufferUtil util = new AWTGLReadBufferUtil(gl.getGLProfile(), false);
        screenshot = util.readPixelsToBufferedImage(gl, true);
        requestScreenshot = false;
      }
    }
    finally {
      // These always run, even after the early return of the placeholder frame. A busy cursor set
      // by setBusy is removed once a frame has been processed.
      inRender = false;
      inInit = false;

      if (isBusy) {
        unsetBusy();
      }
    }
  }

  public void addStructureViewerListener(StructureViewerListener l)
  {
    structureViewerListeners.add(l);
  }

  public void removeStructureViewerListener(StructureViewerListener l)
  {
    structureViewerListeners.remove(l);
  }

  /**
   * Listeners get every change, including null. The status text and atom details are shown only
   * for a non-null object.
   */
  private void emitNewFocusedObject(final Focusable newFocusable)
  {
    for (StructureViewerListener l : structureViewerListeners) {
      l.mouseOverChanged(newFocusable);
    }

    if (newFocusable != null) {
      showMouseOverInformation(newFocusable);
    }
  }

  private void showMouseOverInformation(final Focusable f)
  {
    // Runs later on the Swing thread and needs a status manager. Atom properties appear only while
    // nothing is selected.
    if (statusManager != null) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          statusManager.showStatus(f.getDisplayString());

          if (propertyDisplayer == null) {
            return;
          }

          if ((f instanceof SelectableAtom) && (getCurrentSelection().size() == 0)) {
            SelectableAtom sa = (SelectableAtom) f;
            propertyDisplayer.display("Atom", sa.getAtom().toPropertyHTML(sa.getMolecule()));
          }
        }
      });
    }
  }

  /**
   * Draws one 15-pixel point at the hit position, with lighting, shading, fog and depth testing
   * off so it shows through other geometry. The point is then drawn again with depth testing on.
   * Lighting, colour material and fog are restored afterwards, and blending is left on for the
   * transparent pass that follows.
   */
  private void drawMouseOver(IntersectionInfo ii)
  {
    context3D.setShaderHint(ShaderType.NONE);
    context3D.temporaryDisableFog();
    context3D.getGl().glDisable(GLLightingFunc.GL_LIGHTING);
    context3D.getGl().glDisable(GLLightingFunc.GL_COLOR_MATERIAL);
    context3D.getGl().glDisable(GL.GL_DEPTH_TEST);
    context3D.getGl().glPointSize(15.0f);
    context3D.getGl().glHint(GL2.GL_POINT_SMOOTH_HINT, GL2.GL_FASTEST);
    context3D.getGl().glEnable(GL2.GL_POINT_SMOOTH);
    context3D.getGl().glEnable(GL.GL_BLEND);

    context3D.getGl().glBegin(GL2GL3.GL_POINTS);
    context3D.getGl().glColor4fv(MOUSEOVER_COLOR_BEFORE, 0);
    context3D.getGl().glVertex3f((float) ii.getFocusablePosition().getX(), (float) ii.getFocusablePosition().getY(), (float) ii.getFocusablePosition().getZ());
    context3D.getGl().glEnd();

    context3D.getGl().glEnable(GL.GL_DEPTH_TEST);

    context3D.getGl().glBegin(GL2GL3.GL_POINTS);
    context3D.getGl().glColor4fv(MOUSEOVER_COLOR, 0);
    context3D.getGl().glVertex3f((float) ii.getFocusablePosition().getX(), (float) ii.getFocusablePosition().getY(), (float) ii.getFocusablePosition().getZ());
    context3D.getGl().glEnd();

    context3D.getGl().glEnable(GLLightingFunc.GL_LIGHTING);
    context3D.getGl().glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
    context3D.temporaryReenableFog();
  }

  /**
   * Builds a modal dialog with a single OK button, owned by the parent's window and centred on the
   * parent.
   */
  private ClcDialog createDialog(Component parent, String title, JComponent contents, Dimension size)
  {
    Window window = SwingUtilities.getWindowAncestor(parent);
    ClcDialog dialog = new ClcDialog(window, "OK", null, null);
    dialog.setName("Graphics Error");
    dialog.setModal(true);
    dialog.setTitle("Graphics Error");
    dialog.setComponent(contents);
    dialog.setSize(size);
    dialog.setLocationRelativeTo(parent);
    return dialog;
  }

  /**
   * Shows at most one error dialog per viewer. The out-of-memory text and a slightly larger dialog
   * are used when Context3D reported running out of memory. Otherwise a generic driver message is
   * shown. Links in the text are handled by a CLCHyperlinkListener.
   */
  private void showOpenGLError(String lastError, boolean outOfMemory)
  {
    if (hasShownErrorDialog) {
      return;
    }

    hasShownErrorDialog = true;
    String baseUrl = "https://help.example/downloads/3d-graphics/";
    String text;

    if (outOfMemory) {
      text = "<p>The OpenGL graphics system encountered an out-of-memory error.</p>"
          + "<p>To prevent these kind of errors, try using wireframe for all atom visualization, and avoid creating many surfaces and custom selections.</li></ul>"
          + "<p>If the problems persist, please see <a href='" + baseUrl + "'>" + baseUrl + "</a> for further instructions."
          + "</p><p>You may have to close and reopen the editor now.</p>";
    }
    else {
      text = "<p>The OpenGL graphics system encountered an unexpected error.</p>\n"
          + "<p>Please make sure that your graphics card driver is updated to the latest version."
          + "</p><p>If the problems persist after upgrading the graphics card drivers, "
          + "please see <a href='" + baseUrl + "'>" + baseUrl + "</a> for further instructions.</p>";
    }

    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    JEditorPane ep = new JEditorPane();
    ep.setContentType("text/html");
    ep.setEditable(false);
    ep.setOpaque(false);
    ep.setText("<html><font face='arial, sans-serif' size='3'>" + text + "</font></html>");
    Icon icon = new DefaultClcIcon("messages/exclamation_red").deriveIconVariant(ClcIconSize.size48, ClcIconType.NORMAL);
    JLabel label = new JLabel(icon);
    label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    jp.add(ep, BorderLayout.CENTER);
    jp.add(label, BorderLayout.WEST);

    ClcDialog createError = createDialog(this, "Graphics Error", jp, outOfMemory ? new Dimension(550, 270) : new Dimension(500, 250));
    ep.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager.getSharedInstance(), createError));
    createError.setVisible(true);
  }

  public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
  {
    Logger.clcInfo("OpenGL: Display Changed");
  }

  /**
   * Sets the request flag and calls display, which draws a frame synchronously and fills
   * screenshot. The reference is cleared before returning, so a later call never gets an old
   * image. If display skips drawing, for example while the panel is hidden, the result is null.
   */
  public BufferedImage getImage()
  {
    Logger.clcInfo("Asking for screenshot.");
    requestScreenshot = true;
    display();
    Logger.clcInfo("Returned from display.");
    BufferedImage bi = screenshot;
    screenshot = null;
    return bi;
  }

  /**
   * Returns the component itself if it is a Frame. Otherwise it walks up the parents and returns
   * the first Frame found, or null when there is none.
   */
  public static Frame getFrame(Component c)
  {
    if (c instanceof Frame) {
      return (Frame) c;
    }

    while ((c = c.getParent()) != null) {
      if (c instanceof Frame) {
        return (Frame) c;
      }
    }

    return null;
  }

  /**
   * Sets the wait cursor on this panel and its enclosing frame. A second call while busy does
   * nothing. The busy state ends when the next display call finishes, or through unsetBusy.
   */
  public void setBusy()
  {
    if (isBusy) {
      return;
    }

    isBusy = true;
    Frame f = getFrame(this);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void unsetBusy()
  {
    if (!isBusy) {
      return;
    }

    isBusy = false;
    Frame f = getFrame(this);
    setCursor(Cursor.getDefaultCursor());
    f.setCursor(Cursor.getDefaultCursor());
  }

  /**
   * The default animation lasts 1500 ms, because ChangeZoomAnimator measures progress with
   * System.currentTimeMillis.
   */
  public void fitToScreen()
  {
    fitToScreen(1500.0);
  }

  public void fitToScreen(BoundingBox bb)
  {
    fitToScreen(bb, 1500.0);
  }

  public void fitToScreen(double duration)
  {
    fitToScreen(world.getBoundingBox(true), duration);
  }

  /**
   * Projects each corner of the box with the cached matrices and returns the larger of its screen
   * width and height as a fraction of the viewport. For example, a box spanning 400 of 800 pixels
   * and 150 of 600 gives max(0.5, 0.25) = 0.5. Dividing the zoom by 0.5 doubles it, so the box
   * then fills the view.
   */
  private float boundingBoxToScreenSpace(BoundingBox bb)
  {
    float h = glHeight;
    float w = glWidth;
    Vector3[] corners = bb.getCorners();
    float[] out = new float[3];

    float minX = Float.MAX_VALUE;
    float minY = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE;
    float maxY = -Float.MAX_VALUE;

    for (int i = 0; i < corners.length; i++) {
      context3D.getGlu().gluProject((float) corners[i].getX(), (float) corners[i].getY(), (float) corners[i].getZ(), modelViewCache, 0, projectionCache, 0, viewPortCache, 0, out, 0);
      minX = Math.min(minX, out[0]);
      minY = Math.min(minY, out[1]);
      maxX = Math.max(maxX, out[0]);
      maxY = Math.max(maxY, out[1]);
    }

    float dx = (maxX - minX) / w;
    float dy = (maxY - minY) / h;

    float d = Math.max(dx, dy);
    return d;
  }

  public void fitToScreen(BoundingBox bb, double duration)
  {
    // A pending ignore flag is consumed by exactly one call, which returns without changing the
    // view.
    if (ignoreNextFitToScreen) {
      ignoreNextFitToScreen = false;
      return;
    }

    if (bb == null) {
      return;
    }
    
    if (context3D != null && context3D.getGl() != null && hasInitializedModelViewCache) {
      // Works on a copy so that padding does not change the caller's box. Boxes whose largest
      // radius is below 3 are padded by 4 minus that radius, for example by 2 when the radius is
      // 2. Larger boxes are padded by 1.
      BoundingBox targetBoundingBox = bb.deepCopy();
      if (!targetBoundingBox.isValid()) {
        return;
      }
      if (targetBoundingBox.getMaxRadius() < 3.0) {
        targetBoundingBox.pad(4.0 - targetBoundingBox.getMaxRadius());
      } 
      else {
        targetBoundingBox.pad(1.0);
      }

      float factor = boundingBoxToScreenSpace(targetBoundingBox);
      if (Float.isInfinite(factor) || Float.isNaN(factor)) {
        Logger.clcError("Ignored invalid zoom attempt:" + targetBoundingBox);
        return;
      }

      // Animates the pivot from its current value to the box centre and the translation to zero.
      // The end zoom is the current zoom divided by the screen fraction computed above.
      viewAnimator = new ChangeZoomAnimator(context3D.getSettings().getPivot(), targetBoundingBox.getCenter(), context3D.getSettings().getTranslation(), Vector3.ZERO, factor, targetBoundingBox, duration);
      setDirty();
    }
    else { // Try again later on when display is ready
      // Before the first frame has cached its matrices, the call is retried later. isReady also
      // calls setDirty, so frames keep being drawn until the matrices become available.
      ConditionalInvokeLater cil = new ConditionalInvokeLater(){
        @Override
        public boolean isReady()
        {
          setDirty();
          return hasInitializedModelViewCache;
        }
        
        @Override
        public void doRun()
        {
          fitToScreen(bb, duration);
        }
      };
      cil.invokeLater();
    }
  }

  /**
   * Tells a running animator to stop changing zoom and translation, then restores the default
   * zoom, identity rotation and zero translation. The pivot is left as it is.
   */
  private void resetView()
  {
    if (viewAnimator != null) {
      viewAnimator.userChangedCamera();
    }

    viewZoom = 0.45f;
    context3D.getSettings().setRotationMatrix(MutableMatrix4.createIdentity());
    context3D.getSettings().setTranslation(Vector3.ZERO);
  }

  public void setPivot(Vector3 p)
  {
    context3D.getSettings().setPivot(p);
  }

  /**
   * Moves the rotation centre to the hovered object's position as found in the last frame. Without
   * a hovered object it does nothing.
   */
  public void setPivotToMouseOverObject()
  {
    if (mouseOverObject != null) {
      setPivot(mouseOverObject.getFocusablePosition());
    }
  }

  public IntersectionInfo getMouseoverObject()
  {
    return mouseOverObject;
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
    // Marks that no drag is in progress, so the first drag after re-entering does not jump by the
    // distance moved outside the panel.
    lastMouseDragX = -1;
    lastMouseDragY = -1;
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    // Without a cursor position, the next frame computes no ray and hovers nothing.
    lastMousePoint = null;
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    // A listener that returns true consumes the event, and the viewer then ignores it.
    for (StructureViewerListener ml : structureViewerListeners) {
      if (ml.mousePressed(e)) {
        return;
      }
    }

    if (inInit) {
      return;
    }

    if (SwingUtilities.isRightMouseButton(e)) {
      rightMouseButtonPressed = true;
    }
    else if (SwingUtilities.isLeftMouseButton(e)) {
      leftMouseButtonPressed = true;
    }

    requestFocusInWindow();

    // Shift with the left button over a hovered object starts a spherical selection centred on
    // that object. The radius grows as the mouse is dragged.
    if (sphericalSelectionModifier(e) && SwingUtilities.isLeftMouseButton(e)) {

      if ((mouseOverObject != null) && (sphericalDragCenter == null)) {
        sphericalDragCenter = mouseOverObject.getFocusablePosition();
      }
    }

    prevMouseX = e.getX();
    prevMouseY = e.getY();

    lastMouseDragX = e.getX();
    lastMouseDragY = e.getY();
    popupsAllowed = true;
    // Repaint in case we need to show spherical selection
    setDirty();
  }

  /**
   * Selects the atom's neighbourhood, keeping only atoms the current settings show. Without the
   * add modifier, the old selection is cleared first without an event. The single event comes from
   * addToSelection.
   */
  private void doubleClickSelection(SelectableAtom s, boolean add)
  {
    if (inInit) {
      return;
    }

    // Default neighborhood selection
    if (!add) {
      clearSelection(false);
    }

    List<Atom> atoms = s.getMolecule().getAtomNeighborhood(s.getAtom());
    List<SelectableAtom> l = new ArrayList<SelectableAtom>(atoms.size());

    for (Atom a : atoms) {
      if (context3D.getSettings().showAtom(s.getMolecule(), a)) {
        l.add(new SelectableAtom(a, s.getMolecule(), s.getOwner()));
      }
    }
    addToSelection(l);
  }

  /**
   * Toggles one atom, notifies the assembler, and queues a repaint so the change becomes visible.
   */
  public void addOrRemoveFromSelection(SelectableAtom s)
  {
    if (currentSelection.contains(s)) {
      currentSelection.remove(s);
    }
    else {
      currentSelection.add(s);
    }

    assembler.selectionChanged();
    setDirty();
  }

  public void addToSelection(Collection<? extends SelectableAtom> s)
  {
    currentSelection.addAll(s);
    assembler.selectionChanged();
  }

  public void removeFromSelection(List<SelectableAtom> list)
  {
    currentSelection.removeAll(list);
    assembler.selectionChanged();
  }

  /**
   * Does nothing after cleanup has nulled the set. Callers pass false when another change follows
   * at once and sends the event itself.
   */
  public void clearSelection(boolean sendEvents)
  {
    if (currentSelection == null) {
      return;
    }

    currentSelection.clear();

    if (sendEvents) {
      assembler.selectionChanged();
    }
  }

  public boolean hasSelection()
  {
    return currentSelection.size() > 0;
  }

  /**
   * Counts how many distinct atoms of the list are currently selected. Duplicates in the list
   * count once.
   */
  public int getSelectionOverlap(List<SelectableAtom> s)
  {
    Set<SelectableAtom> intersection = new HashSet<SelectableAtom>(s);
    intersection.retainAll(currentSelection);
    return intersection.size();
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    for (StructureViewerListener ml : structureViewerListeners) {
      if (ml.mouseReleased(e)) {
        return;
      }
    }

    if (inInit) {
      return;
    }

    lastMouseDragX = -1;
    lastMouseDragY = -1;

    rightMouseButtonPressed = false;
    leftMouseButtonPressed = false;

    // Ends a spherical selection by adding every atom within the radius of the centre, then
    // removes the drag sphere.
    if (sphericalDragCenter != null) {
      world.addToSelection(sphericalDragCenter, sphericalDragRadius, currentSelection);
      sphericalDragCenter = null;
      sphericalDragRadius = 0.0;
      assembler.selectionChanged();
      setDirty();
    }

    // The context popup appears only in debug mode, on a Shift+right-click with no drag since the
    // press. It is shown at most once per press.
    if (popupsAllowed && SwingUtilities.isRightMouseButton(e) && sphericalSelectionModifier(e) && Logger.inDebugMode()) {
      JPopupMenu popup = new JPopupMenu();

      if (menuPopulator != null) {
        menuPopulator.populate(popup);
      }

      popup.show(this, e.getX(), e.getY());
      popupsAllowed = false;
    }

    // Ending the drag turns hover picking back on in the next frame.
    context3D.setInDragging(false);
    setDirty();
  }

  /**
   * Uses the same click rules as mouseClicked but skips the molecule restriction. A double click
   * selects the neighbourhood; a single click toggles the atom, and clears the rest first unless
   * the add modifier is held.
   */
  public void addToSelection(MouseEvent e, SelectableAtom s)
  {
    if (e.getClickCount() == 2) {
      doubleClickSelection(s, addToSelectionModifier(e));
    }
    else {
      if (!addToSelectionModifier(e)) {
        clearSelection(false);
      }

      addOrRemoveFromSelection(s);
    }
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    for (StructureViewerListener ml : structureViewerListeners) {
      if (ml.mouseClicked(e)) {
        return;
      }
    }

    if (inInit) {
      return;
    }

    // Left clicks on a selectable atom follow the rules of addToSelection, if the restriction
    // allows that molecule. A click on empty space clears the selection, with events, only when
    // there was no drag and no add modifier.
    if (SwingUtilities.isLeftMouseButton(e)) {
      if (mouseOverObject != null) {
        if (mouseOverObject.getFocusable() instanceof SelectableAtom) {
          SelectableAtom s = (SelectableAtom) mouseOverObject.getFocusable();

          if (isSelectionallowed(s.getMolecule())) {
            if (e.getClickCount() == 2) {
              doubleClickSelection(s, addToSelectionModifier(e));
            }
            else {
              if (!addToSelectionModifier(e)) {
                clearSelection(false);
              }

              addOrRemoveFromSelection(s);
            }
          }
        }
      }
      else if (popupsAllowed && !addToSelectionModifier(e)) {
        clearSelection(true);
      }
    }

    requestFocusInWindow();
  }

  private boolean isSelectionallowed(Molecule molecule)
  {
    return (restrictSelectionToMolecule == null) || (restrictSelectionToMolecule == molecule);
  }

  /**
   * True when every bit of the platform's control-or-command mask is held.
   */
  boolean addToSelectionModifier(MouseEvent e)
  {
    return (e.getModifiersEx() & Platform.getControlOrCommandMask()) == Platform.getControlOrCommandMask();
  }

  boolean sphericalSelectionModifier(MouseEvent e)
  {
    return (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK;
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    for (StructureViewerListener ml : structureViewerListeners) {
      if (ml.mouseDragged(e)) {
        return;
      }
    }

    if (inInit) {
      return;
    }

    // dx and dy are the movement since the previous drag event. The first event of a drag yields
    // zero and re-anchors prevMouseX/Y.
    int x = e.getX();
    int y = e.getY();
    int dx = 0;
    int dy = 0;

    if ((lastMouseDragX != -1) && (lastMouseDragY != -1)) {
      dx = e.getX() - lastMouseDragX;
      dy = e.getY() - lastMouseDragY;
    }
    else {
      prevMouseX = x;
      prevMouseY = y;
    }

    lastMouseDragX = x;
    lastMouseDragY = y;
    popupsAllowed = false;

    // Branches are tried in order: Shift means spherical selection, the middle button or both
    // buttons mean zoom, the right button means pan, and anything else rotates.
    if (sphericalSelectionModifier(e)) {
      if (sphericalDragCenter != null) {
        // The radius is the distance from the selection centre to the cursor ray of the last
        // frame. The selection is cleared and rebuilt on every step, so shrinking the sphere also
        // drops atoms.
        sphericalDragRadius = ReadableVector3.distancePointToLine(sphericalDragCenter, mouseFrom.subtractBy(mouseTo), mouseTo);
        currentSelection.clear();
        world.addToSelection(sphericalDragCenter, sphericalDragRadius, currentSelection);
        assembler.selectionChanged();
        setDirty();
        statusManager.showStatus(String.format("Spherical selection radius: %.2f \u00c5", sphericalDragRadius));
      }

      lastMousePoint = e.getPoint();
    }
    else if (SwingUtilities.isMiddleMouseButton(e) || (Platform.isMacOSX() && leftMouseButtonPressed && rightMouseButtonPressed)
        || (SwingUtilities.isRightMouseButton(e) && SwingUtilities.isLeftMouseButton(e)))
    {
      // Each pixel of vertical motion changes the zoom by 1%. For example, dy = 10 multiplies it
      // by 1.1. A jump of dy = -150 gives a factor of -0.5, and the sign flip below turns that
      // into a net factor of 0.5.
      viewZoom *= (1.0 + (dy / 100.0));

      if (viewZoom < 0.0) {
        viewZoom = -viewZoom;
      }
    }
    else if (SwingUtilities.isRightMouseButton(e)) {
      // Panning scales with the perspective factor. y is negated because screen y grows downward
      // while the view's y grows upward.
      float scale = context3D.getSettings().getPerspectiveFactor() / 20;
      addTranslation(scale * dx, -scale * dy);

      if (viewAnimator != null) {
        viewAnimator.userChangedCamera();
      }
    }
    else {
      Dimension size = e.getComponent().getSize();
      // The angles are 5 times the fraction of the panel width or height moved. Rotations about
      // the screen's up and right axes are applied before the current matrix, so dragging always
      // turns the view in screen space, whatever the orientation.
      float dX = 5 * ((float) (x - prevMouseX) / size.width);
      float dY = -5 * ((float) (prevMouseY - y) / size.height);
      prevMouseX = x;
      prevMouseY = y;

      MutableMatrix4 m = MutableMatrix4.rotation(dY, context3D.getSettings().getScreenRight().toVector3());
      MutableMatrix4 m2 = MutableMatrix4.rotation(dX, context3D.getSettings().getScreenUp().toVector3());
      context3D.getSettings().setRotationMatrix(m.multiplyBy(m2).multiplyBy(context3D.getSettings().getRotationMatrix()));

      lastMousePoint = e.getPoint();
      // While dragging, hover picking is off until mouseReleased clears the flag.
      context3D.setInDragging(true);
      getWorld().viewRotated();

      if (viewAnimator != null) {
        viewAnimator.userChangedCamera();
      }
    }

    lastMousePoint = e.getPoint();
    setDirty();
  }

  private void addTranslation(double dx, double dy)
  {
    context3D.getSettings().setTranslation(context3D.getSettings().getTranslation().addBy(new Vector3(dx, dy, 0.0)));
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    lastMousePoint = e.getPoint();
    setDirty();
  }

  /**
   * Only the first call after a frame queues a repaint on the Swing thread. Later calls just keep
   * the flag set until display clears it.
   */
  public void setDirty()
  {
    if (!isDirty) { // Invoke only if needed to get a more smooth rendering
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          repaint();
        }
      });
    }
    isDirty = true;
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    if (inInit) {
      return;
    }

    // The notch count only chooses the direction. Each event multiplies the zoom by 1.1 (wheel up)
    // or divides it by 1.1 (wheel down), however many notches it carries.
    int notches = e.getWheelRotation();

    if (notches == 0) {
      return;
    }

    if (notches < 0) {
      viewZoom *= 1.1;
    }
    else {
      viewZoom *= 1.0 / 1.1;
    }

    setDirty();
  }

  public boolean isDrawingEnabled()
  {
    return drawingEnabled;
  }

  /**
   * Clears isDirty first, so a repaint is always queued, even if one was already pending.
   */
  public void setDrawingEnabled(boolean drawingEnabled)
  {
    this.drawingEnabled = drawingEnabled;
    isDirty = false;
    setDirty();
  }

  public Assembler getAssembler()
  {
    return assembler;
  }

  public void setAssembler(Assembler assembler)
  {
    this.assembler = assembler;
  }

  public Set<SelectableAtom> getCurrentSelection()
  {
    return currentSelection;
  }

  public void setStatusManager(StatusManager statusManager)
  {
    this.statusManager = statusManager;
  }

  /**
   * Flags Context3D to reinitialize its shaders. The repaint lets the new surface shader take
   * effect right away.
   */
  public void setShader(GLSLShader glslShader)
  {
    context3D.setSurfaceShader(glslShader);
    context3D.setDoInitShaders(true);
    setDirty();
  }

  public void setBindingSiteShader(GLSLShader glslShader)
  {
    context3D.setBindingSiteShader(glslShader);
    context3D.setDoInitShaders(true);
    setDirty();
  }

  /**
   * Only flags reinitialization. The new shader takes effect in whatever frame is drawn next.
   */
  public void reloadShader()
  {
    context3D.setDoInitShaders(true);
  }

  public void setTranslation(Vector3 translation)
  {
    context3D.getSettings().setTranslation(translation);
  }

  public boolean allowPopup()
  {
    return popupsAllowed;
  }

  public void setPopupsAllowed(boolean enabled)
  {
    popupsAllowed = enabled;
  }

  /**
   * While on, an FPSAnimator redraws the panel continuously at up to 100 frames per second, so the
   * FPS label measures real frame times. Turning it off stops and discards the animator.
   */
  public void setDebugFPS(boolean value)
  {
    debugFPS = value;

    if (debugFPS) {
      if (animator == null) {
        animator = new FPSAnimator(this, 100);
      }

      animator.start();
    }
    else {
      if (animator != null) {
        animator.stop();
        animator = null;
      }
    }
  }

  public boolean isDebugFPS()
  {
    return debugFPS;
  }

  /**
   * Returns the static setting used for viewers created later, not the value this viewer captured
   * when it was built.
   */
  public boolean isAntiAlised()
  {
    return requireAntiAlias;
  }

  public static void setAntiAlised(boolean value)
  {
    requireAntiAlias = value;
  }

  public boolean isUsingNestedDisplayLists()
  {
    return nestDisplayLists;
  }

  public static void useNestedDisplayLists(boolean value)
  {
    nestDisplayLists = value;
  }

  public static boolean isUsingDebugLabels()
  {
    return debugLabels;
  }

  public static void useDebugLabels(boolean value)
  {
    debugLabels = value;
  }

  /**
   * Detaches the assembler from its project and drops the references. With world null, display
   * returns at once, and clearSelection becomes a no-op. All mouse listeners are removed before
   * the panel itself is disposed.
   */
  public void cleanup()
  {
    if (assembler != null && assembler.getProject() != null) {
      assembler.getProject().removeProjectChangedListener(assembler);
    }

    propertyDisplayer = null;
    assembler = null;
    world = null;
    Logger.dev("Setting world to null in: " + this);
    currentSelection = null;
    statusManager = null;
    menuPopulator = null;
    actionHandler = null;

    for (MouseListener l : getMouseListeners()) {
      removeMouseListener(l);
    }

    super.dispose(null);
  }

  @Override
  public String getVisualizationID()
  {
    return assembler.getProject().getVisualizationID().toString();
  }

  @Override
  public VisualizationSettings getVisualizationSettings()
  {
    return context3D.getSettings();
  }

  @Override
  public void setVisualizationSettings(VisualizationSettings vs)
  {
    context3D.setSettings(vs);
  }

  @Override
  public List<ProjectItemState> getProjectItemState()
  {
    return assembler.getProjectItemStates();
  }

  @Override
  public void setProjectItemState(List<ProjectItemState> pits)
  {
    assembler.setProjectItemStates(pits);
  }

  @Override
  public Vector3 getCameraPivot()
  {
    return context3D.getSettings().getPivot();
  }

  @Override
  public Vector3 getCameraTranslation()
  {
    return context3D.getSettings().getTranslation();
  }

  @Override
  public MutableMatrix4 getCameraRotation()
  {
    return context3D.getSettings().getRotationMatrix();
  }

  public void setCameraRotation(MutableMatrix4 m)
  {
    context3D.getSettings().setRotationMatrix(m);
  }

  public void setCameraPivot(Vector3 p)
  {
    context3D.getSettings().setPivot(p);
  }

  public void setCameraTranslation(Vector3 t)
  {
    context3D.getSettings().setTranslation(t);
  }

  @Override
  public double getScale()
  {
    return viewZoom;
  }

  public void setScale(double scale)
  {
    viewZoom = (float) scale;
  }

  /**
   * Receives one-line status texts: the hovered object's description and the spherical selection
   * radius.
   */
  public interface StatusManager
  {
    public void showStatus(String status);
  }

  /**
   * Sets the "camera" to a settings similar to the one used by fit to screen.
   */
  public void setCameraToDefault()
  {
    viewAnimator = null;
    resetView();
    // Centres the pivot on the world's bounding box before fitToScreen animates the zoom to fit
    // it.
    setCameraPivot(world.getBoundingBox(false).getCenter());
    fitToScreen();
  }

  /**
   * Interface for view animations. display calls update each frame while one is installed. Manual
   * panning, rotation and resetView call userChangedCamera.
   */
  public interface Animator
  {
    void update();

    void userChangedCamera();
  }

  @Override
  public void setCamera(Vector3 pivot, Vector3 translation, MutableMatrix4 rotation, double scale)
  {
    // A null pivot means no stored camera. The default camera is then applied after pending Swing
    // events.
    if (pivot == null) {// No stored camera: reset to default
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          setCameraToDefault();
        }
      });
      return;
    }

    setCameraPivot(pivot);
    setCameraTranslation(translation);
    setCameraRotation(rotation);
    setScale(scale);

    // If no frame has been drawn yet, the next fitToScreen is suppressed so it cannot override the
    // restored camera. Any running animation is dropped.
    if (!hasInitializedModelViewCache) {
      ignoreNextFitToScreen = true;
    }

    viewAnimator = null;
  }

  @Override
  public void resetToDefault()
  {
    Logger.clcInfo("StructureViewer - resetToDefault()");
    // Moves the pivot to the world's box centre when there is one, then resets translation, scale
    // 1.0 and rotation. The deferred fitToScreen then animates the zoom to fit.
    BoundingBox boundingBox = getWorld().getBoundingBox(false);

    if (boundingBox != null) {
      setPivot(boundingBox.getCenter());
    }

    setTranslation(Vector3.ZERO);
    setScale(1.0);
    setCameraRotation(MutableMatrix4.createIdentity());
    assembler.setDefaultProjectItemStates();

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        fitToScreen();
      }
    });
  }

  /**
   * Eases the pivot and translation from their start to their end values over duration
   * milliseconds. The target zoom is re-estimated each frame from how large the target box
   * currently appears on screen.
   */
  class ChangeZoomAnimator implements Animator
  {
    private final long start = System.currentTimeMillis();
    private final double duration;

    private final Vector3 startPivot;
    private final Vector3 endPivot;
    private final Vector3 startTranslation;
    private final Vector3 endTranslation;
    private float startZoom;
    private float endZoom;
    private float lastWrittenZoom;
    private BoundingBox targetBoundingBox;
    private boolean stopZooming;

    ChangeZoomAnimator(Vector3 startPivot, Vector3 endPivot, Vector3 startTranslation, Vector3 endTranslation, float zoomFactor,
        BoundingBox targetBoundingBox, double duration)
    {
      this.targetBoundingBox = targetBoundingBox.deepCopy();
      this.duration = duration;
      this.startZoom = viewZoom;
      // A zoomFactor of 0.5, meaning the box fills half the view, gives an end zoom of twice the
      // current zoom.
      this.endZoom = viewZoom / zoomFactor;
      this.startPivot = startPivot;
      this.endPivot = endPivot;
      this.startTranslation = startTranslation;
      this.endTranslation = endTranslation;
      this.lastWrittenZoom = viewZoom;
    }

    @Override
    public void userChangedCamera()
    {
      stopZooming = true;
    }

    /**
     * Exponential ease-out. For example, k = 0.5 gives 1 - 2^-5 = 0.96875, so most of the motion
     * happens early. k = 1 returns exactly 1.
     */
    double exponentialOut(double k)
    {
      return k == 1 ? 1 : 1 - Math.pow(2, -10 * k);
    }

    double cos(double in)
    {
      return (1.0 - Math.cos(in * Math.PI)) * 0.5;
    }

    @Override
    public void update()
    {
      long now = System.currentTimeMillis();
      // Fraction of the duration elapsed. For example, 750 ms into 1500 ms gives 0.5.
      double percentage = (now - start) / duration;

      if (percentage < 1.0) {
        // If the zoom was changed outside the animator, for example by the wheel, the start zoom
        // is scaled by the same ratio and the target box by its inverse, so the interpolation
        // continues from the new zoom.
        if (lastWrittenZoom != viewZoom) { // View changed while zooming
          //adjust for this
          float f = viewZoom / lastWrittenZoom;
          startZoom *= f;
          targetBoundingBox.scale(1 / f);
        }
        // Re-estimates the end zoom from the box's current screen size and averages it with the
        // previous estimate. This smooths changes caused by the pivot moving.
        float compensation = boundingBoxToScreenSpace(targetBoundingBox);
        float newEndZoom = lastWrittenZoom / compensation;
        endZoom = (newEndZoom + endZoom) / 2;
        double d = exponentialOut(percentage);
        setPivot(Vector3.mix(startPivot, endPivot, d));

        // After the user has moved the camera, only the pivot keeps animating. Zoom and
        // translation are left to the user.
        if (!stopZooming) {
          viewZoom = (float) (endZoom * d + startZoom * (1 - d));
          lastWrittenZoom = viewZoom;
          setTranslation(Vector3.mix(startTranslation, endTranslation, d));
        }

        setDirty();
      }
      else {
        // At or after the full duration, the end values are set exactly. Removing the animator
        // stops display from queuing further frames for it.
        if (!stopZooming) {
          viewZoom = endZoom;
          setTranslation(endTranslation);
        }

        setPivot(endPivot);
        viewAnimator = null;
      }
    }

    @Override
    public String toString()
    {
      return String.format(
          "ViewAnimator [duration=%s, startPivot=%s, endPivot=%s, startTranslation=%s, endTranslation=%s, startZoom=%s, endZoom=%s]",
          duration, startPivot, endPivot, startTranslation, endTranslation, startZoom, endZoom);
    }
  }
}
