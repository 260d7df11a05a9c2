/*
 * Renders a composite 3D scene into a Swing panel with JOGL and turns mouse input into camera
 * moves. Callers and mouse handlers change the camera and then call setDirty, which queues a
 * repaint. The repaint runs the GL callbacks: init sets GL state, reshape sets the projection, and
 * display builds the modelview from translation, zoom, rotation and pivot, then draws the world.
 * Zoom is kept in a field here, while translation, rotation and pivot live in the settings of the
 * shared Context3D. fitToScreen installs a ChangeZoomAnimator, which display advances at the start
 * of each frame until it clears itself.
 */
package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.ConditionalInvokeLater;
import com.zalvevio.api.structure.viewer3d.editor.objects.CompositeObject3D;
import com.zalvevio.api.structure.viewer3d.editor.objects.IntersectionInfo;
import com.zalvevio.api.structure.viewer3d.editor.objects.Object3D;
import com.zalvevio.api.structure.viewer3d.editor.objects.OpenGLHelpers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.JoglVersion;
import com.jogamp.opengl.awt.AWTGLAutoDrawable;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The constructor registers the panel as its own GL event listener, and init registers it as its
 * own mouse, motion and wheel listener, so the fields below are read and written from those
 * callbacks.
 */
final class OpenGLView extends GLJPanel implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener {

	/**
	 * Upper limit enforced by drag zoom and wheel zoom; setScale and the animator write viewZoom
	 * without checking it.
	 */
	private static final float MAXIMUM_VIEW_ZOOM = 10.0f;
	static final int FIT_TO_SCREEN_DURATION_MS = 1500;
	/**
	 * paintComponent logs this many GL exceptions, then logs one notice and stops.
	 */
	private static final int MAX_SHOWN_OPENGL_EXCEPTIONS = 10;
	/**
	 * Starting zoom, and the value resetView restores.
	 */
	private static final float INITIAL_ZOOM_FACOR = 0.45f;
	private static final int DEFAULT_SHININESS = 125;
	private static final float MOUSE_ROTATION_FACTOR = 5.0f;
	private static final float MOUSE_TRANSLATION_FACTOR = 20.0f;
	/**
	 * Each wheel event multiplies or divides the zoom by this factor, e.g. 0.45 becomes 0.495 on
	 * one step in.
	 */
	private static final double MOUSE_WHEEL_ZOOM_INCREMENT = 1.1;
	/**
	 * Default orientation: -PI/4 about Y multiplied by PI/16 about X, restored by resetView.
	 */
	private static final MutableMatrix4 INITIAL_ROTATION_MATRIX = MutableMatrix4.rotation(-Math.PI / 4, 0, 1, 0, true).multiplyBy(MutableMatrix4.rotation(Math.PI / 16, 1, 0, 0, true));
	private static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 32);
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so the GPU info block in dumpOpenGLDebug is logged once across all OpenGLView
	 * instances.
	 */
	private static boolean hasShownOpenGLStartupInfo;

	//data
	private CompositeObject3D world = new CompositeObject3D("World");
	private final Context3D context3D;
	/**
	 * display multiplies this by the perspective factor from the settings to get the uniform
	 * scale.
	 */
	private float viewZoom = INITIAL_ZOOM_FACOR;

	// interaction
	private int prevMouseX, prevMouseY;
	/**
	 * Reference point for zoom and pan deltas; -1 after a release, so a drag that arrives with no
	 * matching press moves nothing.
	 */
	private int lastMouseDragX, lastMouseDragY;
	/**
	 * Object hit by the mouse ray in the last rendered frame; click and context-menu listeners
	 * receive it.
	 */
	private Object3D mouseOverObject;

	// window statics
	private float glHeight;
	private float glWidth;
	/**
	 * Set on press and cleared by any drag, so a right release opens the context menu only after a
	 * click without motion.
	 */
	private boolean popupsAllowed;

	// display statics
	private boolean drawingEnabled = true;
	/**
	 * True while a repaint is queued; display clears it so the next setDirty queues another one.
	 */
	private boolean isDirty;
	/**
	 * Guards display against being entered again while it is already running.
	 */
	private boolean inRender;
	private transient Animator viewAnimator;
	private boolean isBusy;
	/**
	 * True from init until the first display finishes. While it is set, mouse handlers ignore
	 * input and display draws only the splash text.
	 */
	private boolean inInit = true;
	private BufferedImage screenshot;
	/**
	 * Set by getImage and consumed at the end of the next display, which stores the pixels in
	 * screenshot.
	 */
	private boolean requestScreenshot;
	private boolean leftMouseButtonPressed;
	private boolean rightMouseButtonPressed;
	private boolean hasShownErrorDialog;
	private final ScreenSpaceConverter screenSpaceConverter = new ScreenSpaceConverter();
	private List<Object3DMouseListener> mouseListeners = new ArrayList<Object3DMouseListener>();
	private int openGLExceptionsShown = 0;
	private Vector3 updatingTextColor = Vector3.fromColor(Color.WHITE);

	private OpenGLView(GLCapabilities caps, boolean useShaders) {
		super(caps);
		context3D = new Context3D(useShaders);
		addGLEventListener(this);
		this.setBackground(Color.BLACK);
	}

	/**
	 * Asks for multisampling with 2 samples only when the default profile uses a hardware
	 * rasterizer. A GLException is logged and rethrown as an unchecked exception.
	 */
	static OpenGLView create(boolean useShaders) {
		try {
			GLProfile glp = GLProfile.getDefault();
			GLCapabilities caps = new GLCapabilities(glp);
			caps.setSampleBuffers(glp.isHardwareRasterizer());
			caps.setNumSamples(2);
			OpenGLView sv = new OpenGLView(caps, useShaders);
			return sv;
		} catch (GLException e) {
			Logger.clcError("Error in OpenGLView.create(...). Most likely this machine does not support OpenGL:" + e.toString());
			throw new RuntimeException("Your system does not support OpenGL.");
		}
	}

	void addObject3DMouseListener(Object3DMouseListener l) {
		mouseListeners.add(l);
	}

	void removeObject3DMouseListener(Object3DMouseListener l) {
		mouseListeners.remove(l);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Widens any partial clip to the panel bounds before GLJPanel paints.
		if (!getBounds().equals(g.getClip())) {
			g.setClip(getBounds());
		}
		try {
			super.paintComponent(g);
		} catch (GLException e) {
			// Only log the first few OpenGL exceptions, then stop logging them
			if (openGLExceptionsShown < MAX_SHOWN_OPENGL_EXCEPTIONS) {
				Logger.clcError("Caught OpenGL exception: " + e);
			} else if (openGLExceptionsShown == MAX_SHOWN_OPENGL_EXCEPTIONS) {
				Logger.clcError("Disabling logging of OpenGL exceptions in OpenGLView.paintComponent");
			}
			// The counter keeps growing past the limit, so the notice in the else-if branch is
			// logged exactly once.
			openGLExceptionsShown++;
		}
	}

	void shutdown() {
		setDrawingEnabled(false);
	}

	CompositeObject3D getWorld() {
		return world;
	}

	Context3D getContext3D() {
		return context3D;
	}

	/**
	 * Runs each time a GL context is created. It sets inInit again, so the first frame on a new
	 * context shows the splash.
	 */
	@Override
	public void init(GLAutoDrawable drawable) {
		inInit = true;
		context3D.setGl(drawable.getGL().getGL2());
		context3D.checkForErrors("Start of 'init'");
		dumpOpenGLDebug(drawable);
		context3D.getGl().glEnable(GL2.GL_CULL_FACE);
		context3D.getGl().glEnable(GL2.GL_LIGHTING);
		context3D.getGl().glEnable(GL.GL_DEPTH_TEST);
		context3D.getGl().glMateriali(GL.GL_FRONT, GL2.GL_SHININESS, DEFAULT_SHININESS);
		// makes normal vectors get normalized after transformation
		context3D.getGl().glEnable(GL2.GL_NORMALIZE);

		// Add listeners
		if (drawable instanceof AWTGLAutoDrawable) {
			AWTGLAutoDrawable awtDrawable = (AWTGLAutoDrawable) drawable;
			// Each listener is removed before it is added, so repeated init calls don't register
			// it twice.
			awtDrawable.removeMouseListener(this);
			awtDrawable.addMouseListener(this);
			awtDrawable.removeMouseMotionListener(this);
			awtDrawable.addMouseMotionListener(this);
			awtDrawable.removeMouseWheelListener(this);
			awtDrawable.addMouseWheelListener(this);
		}

		boolean antiAliased = true;
		boolean useFractionalMetrics = false;
		// A new TextRenderer is built on each init because it belongs to the current GL context;
		// the splash screen uses it.
		context3D.setTextRenderer(new TextRenderer(DEFAULT_FONT, antiAliased, useFractionalMetrics));
		context3D.getTextRenderer().setUseVertexArrays(true);
		context3D.checkForErrors("After text setup in 'init'");
		context3D.ensureInitialized();
		context3D.checkForErrors("End of 'init'");
	}

	private void dumpOpenGLDebug(GLAutoDrawable drawable) {
		if (hasShownOpenGLStartupInfo) {
			return;
		}
		Logger.clcInfo(String.format("Initializing OpenGL/JOGL (shown first time only)."));
		Logger.clcInfo(String.format("------------- GPU information ---------- "));
		Logger.clcInfo(String.format("OS version: %s %s %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
		Logger.clcInfo("JAVA version: " + System.getProperty("java.version"));
		Logger.clcInfo("GL_VENDOR: " + context3D.getGl().glGetString(GL.GL_VENDOR));
		Logger.clcInfo("GL_RENDERER: " + context3D.getGl().glGetString(GL.GL_RENDERER));
		Logger.clcInfo("GL_VERSION: " + context3D.getGl().glGetString(GL.GL_VERSION));
		Logger.clcInfo("GL class: " + context3D.getGl().getClass().getName());
		Logger.clcInfo("GLCapabilities: " + drawable.getChosenGLCapabilities());
		Logger.clcInfo("Using 'modern' pipeline: " + context3D.usesModernGLPipeline());
		Logger.clcInfo("JOGL version: " + JoglVersion.getInstance().getImplementationVersion());
		Logger.clcInfo("JOGL build: " + JoglVersion.getInstance().getImplementationBuild());
		Logger.clcInfo(String.format("------------- End of GPU information ---------- "));
		hasShownOpenGLStartupInfo = true;
	}

	/**
	 * The frustum spans -1..1 horizontally and ±height/width vertically, e.g. 800x600 gives ±0.75.
	 * Near is 5 and far is 60, and the base modelview pushes the scene back 20 units, between the
	 * two planes. Marking the projection dirty makes the settings recompute on the next display.
	 */
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		context3D.checkForErrors("reshape() - begin");
		context3D.setGl(drawable.getGL().getGL2());
		final float nearPlane = 5f;
		final float farPlane = 60f;
		float inverseAspectRatio = (float) height / width;
		glHeight = height;
		glWidth = width;
		context3D.getGl().glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		context3D.getGl().glLoadIdentity();
		context3D.getGl().glFrustum(-1.0, 1.0, -inverseAspectRatio, inverseAspectRatio, nearPlane, farPlane);

		context3D.getGl().glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		context3D.getGl().glLoadIdentity();
		context3D.getGl().glTranslatef(0f, 0f, -20f);
		context3D.getSettings().setProjectionDirty();
		Logger.clcInfo("OpenGL reshape request: " + glWidth + "x" + glHeight);
		context3D.checkForErrors("reshape() - end");
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
		Logger.clcInfo("OpenGL received dispose request.");
		if (context3D != null) {
			context3D.setGl(drawable.getGL().getGL2());
			context3D.getSettings().setDirty();
		}
		if (world != null) {
			world.releaseOpenGLResources(context3D);
		}
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		if (world == null || !isShowing() || !isDrawingEnabled()) {
			return;
		}
		if (inRender) {
			// Re-entrant rendering would mess up the matrices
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
			// Cleared before drawing, so setDirty calls made during this frame (by the animator or
			// the splash) queue a fresh repaint.
			isDirty = false;
			if (context3D.inError()) {
				scheduleShowOpenGLError();
			}
			context3D.ensureInitialized();
			context3D.getSettings().checkForUpdates(context3D, glWidth, glHeight);
			context3D.getGl().glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

			if (inInit) {
				// The finally block still clears inInit, so the frame after the splash draws the
				// scene.
				showUpdatingViewSplashScreen(drawable);
				return;
			}
			setupStandardOpenGLState();
			// Push/pop keeps the base modelview set by reshape (translate -20) for the next frame.
			context3D.getGl().glPushMatrix();
			Vector3 tr = context3D.getSettings().getTranslation();
			context3D.getGl().glTranslatef((float) tr.getX(), (float) tr.getY(), (float) tr.getZ());
			// A broken rotation or zoom is replaced by the defaults before the scale and rotation
			// are applied, so one bad value can't corrupt every later frame.
			if (!context3D.getSettings().getRotationMatrix().isValid()) {
				Logger.clcError("Invalid rotation matrix. Resetting view.");
				resetView();
			}
			if (Float.isInfinite(viewZoom) || Float.isNaN(viewZoom)) {
				Logger.clcError("Invalid zoom factor. Resetting view.");
				resetView();
			}
			float perspectiveFactor = context3D.getSettings().getPerspectiveFactor();
			context3D.getGl().glScalef(viewZoom * perspectiveFactor, viewZoom * perspectiveFactor, viewZoom * perspectiveFactor);
			context3D.getGl().glMultMatrixd(context3D.getSettings().getRotationMatrix().getElements(), 0);
			Vector3 p = context3D.getSettings().getPivot();
			context3D.getGl().glTranslatef(-(float) p.getX(), -(float) p.getY(), -(float) p.getZ());

			// Do the actual rendering!
			screenSpaceConverter.calculateScreenSpaceDirection(context3D, getWidth(), getHeight(), glWidth, glHeight);

			context3D.updateShaderUniforms();
			world.removeDeadObjects(context3D);
			// Opaque objects come first, then the hover highlight, then transparent objects with
			// blending on, so transparent surfaces blend over what is already in the buffers.
			world.cachedRender(context3D, Object3D.AlphaType.OPAQUE);
			checkAndDrawMouseover();
			context3D.getGl().glEnable(GL.GL_BLEND);
			world.cachedRender(context3D, Object3D.AlphaType.TRANSPARENT);
			context3D.getGl().glDisable(GL.GL_BLEND);
			context3D.getGl().glPopMatrix();

			// While an animator exists, each frame queues the next one.
			if (viewAnimator != null) {
				setDirty();
			}

			// Pixels are read inside the frame, right after drawing, and handed to getImage
			// through the screenshot field.
			if (requestScreenshot) {
				Logger.clcInfo("Taking screenshot");
				AWTGLReadBufferUtil util = new AWTGLReadBufferUtil(context3D.getGl().getGLProfile(), false);
				screenshot = util.readPixelsToBufferedImage(context3D.getGl(), true);
				requestScreenshot = false;
			}
		} finally {
			// Runs even when drawing throws. A busy cursor set before the frame is cleared once it
			// has been drawn.
			inRender = false;
			inInit = false;
			if (isBusy) {
				unsetBusy();
			}
		}

	}

	/**
	 * Logs the error and posts the dialog to the event thread, then loops until
	 * context3D.inError() returns false before returning to display.
	 */
	private void scheduleShowOpenGLError() {

		Logger.clcWarn("StructureViewer: Context3D OpenGL Error: " + context3D.getLastError());
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				showOpenGLError(context3D.getLastError(), context3D.outOfMemoryEncountered());
			}
		});
		//Hang out internally until everything has been reset.
		while (context3D.inError()) {
		}
	}

	public void setUpdatingTextColor(Vector3 updatingTextColor) {
		this.updatingTextColor = updatingTextColor;
	}

	/**
	 * Draws a single text line at (20,20) in updatingTextColor with alpha 0.8, then marks the view
	 * dirty so the real scene follows.
	 */
	private void showUpdatingViewSplashScreen(GLAutoDrawable drawable) {
		Logger.dev("Updating 3D view");
		context3D.getTextRenderer().beginRendering(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
		float r = (float) updatingTextColor.getX();
		float g = (float) updatingTextColor.getY();
		float b = (float) updatingTextColor.getZ();
		context3D.getTextRenderer().setColor(r, g, b, 0.8f);
		context3D.getTextRenderer().draw(String.format("Updating 3D view..."), 20, 20);
		context3D.getTextRenderer().endRendering();
		context3D.getTextRenderer().flush();
		setDirty();
	}

	/**
	 * Reapplied every frame before the scene is drawn: smooth 2-pixel lines, back-face culling
	 * with counter-clockwise fronts, and lighting whose material colors come from glColor.
	 */
	private void setupStandardOpenGLState() {
		context3D.getGl().glEnable(GL2.GL_LINE_SMOOTH); // line args
		context3D.getGl().glHint(GL2GL3.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);
		context3D.getGl().glLineWidth(2);

		context3D.getGl().glEnable(GL2.GL_CULL_FACE);
		context3D.getGl().glFrontFace(GL.GL_CCW);
		context3D.getGl().glCullFace(GL.GL_BACK);

		context3D.getGl().glEnable(GL2.GL_LIGHTING);
		context3D.getGl().glEnable(GL2.GL_COLOR_MATERIAL);
		context3D.getGl().glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
	}

	/**
	 * Casts the ray under the last mouse point against the world. The ray is skipped during a
	 * screenshot frame, so no highlight lands in the image, and while dragging. A closest distance
	 * of Double.MAX_VALUE means nothing was hit. When the hovered object changes, listeners get
	 * exited for the old one before entered for the new one.
	 */
	private void checkAndDrawMouseover() {
		Object3D oldObject = mouseOverObject;
		mouseOverObject = null;
		if (screenSpaceConverter.mouseDirectionKnown() && !requestScreenshot && !context3D.isInDragging()) {
			IntersectionInfo ii = screenSpaceConverter.getInitialIntersectionInfo();
			// The converter's initial info may already carry a hit object; the world is queried
			// only when it does not.
			if (ii.getObject3D() == null) {
				world.getIntersection(ii);
			}
			boolean closeToObject = ii.getClosestDistance() < Double.MAX_VALUE;
			if (closeToObject) {
				OpenGLHelpers.drawMouseOver(context3D, ii);
			}
			if (ii.getObject3D() != null) {
				if (closeToObject) {
					mouseOverObject = ii.getObject3D();
				}
			}
		}
		Object3D newObject = mouseOverObject;
		if (oldObject != newObject) {
			if (oldObject != null) {
				mouseListeners.forEach(l -> l.mouseExited(oldObject));
			}
			if (newObject != null) {
				mouseListeners.forEach(l -> l.mouseEntered(newObject));
			}
		}
	}

	/**
	 * The dialog appears at most once per view, however many errors occur.
	 */
	private void showOpenGLError(String lastError, boolean outOfMemory) {
		if (hasShownErrorDialog) {
			return;
		}
		hasShownErrorDialog = true;
		OpenGLHelpers.showOpenGLError(this, lastError, outOfMemory);
	}

	/**
	 * Relies on display() running the display callback before it returns. If display skips drawing
	 * (not showing, drawing disabled, or in init), screenshot stays unset and the field's current
	 * value is returned. The field is cleared afterwards so the image isn't reused.
	 */
	public BufferedImage getImage() {
		Logger.clcInfo("Asking for screenshot.");
		requestScreenshot = true;
		display();
		Logger.clcInfo("Returned from display.");
		BufferedImage bi = screenshot;
		screenshot = null;
		return bi;
	}

	/**
	 * Returns c itself or its nearest Frame ancestor, or null when it has none.
	 */
	private static Frame getFrame(Component c) {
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
	 * Sets a wait cursor on the panel and on its enclosing frame. The next completed display call
	 * clears it through unsetBusy.
	 */
	public void setBusy() {
		if (isBusy) {
			return;
		}
		isBusy = true;
		Frame f = getFrame(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (f != null) {
			f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void unsetBusy() {
		if (!isBusy) {
			return;
		}
		isBusy = false;
		Frame f = getFrame(this);
		setCursor(Cursor.getDefaultCursor());
		if (f != null) {
			f.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * duration is in milliseconds, since the animator divides elapsed milliseconds by it. If no
	 * frame has yet filled the converter's modelview cache, the call is deferred: isReady keeps
	 * requesting frames until the cache exists, then runs fitToScreen again. The animator moves
	 * the pivot to the box center, the translation to zero, and the zoom to viewZoom / factor.
	 */
	public void fitToScreen(BoundingBox bb, double duration) {
		if (bb == null) {
			return;
		}
		if (!screenSpaceConverter.hasInitializedModelViewCache()) {
			ConditionalInvokeLater cil = new ConditionalInvokeLater() {

				@Override
				public boolean isReady() {
					setDirty();
					return screenSpaceConverter.hasInitializedModelViewCache();
				}

				@Override
				public void doRun() {
					fitToScreen(bb, duration);
				}
			};
			cil.invokeLater();
			return;
		}

		// The caller's box is copied before padding, so it isn't changed.
		BoundingBox targetBoundingBox = bb.deepCopy();
		if (!targetBoundingBox.isValid()) {
			return;
		}
		targetBoundingBox.pad(1);
		float factor = screenSpaceConverter.boundingBoxToScreenSpace(targetBoundingBox, context3D, glWidth, glHeight);
		if (!Float.isInfinite(factor) && !Float.isNaN(factor)) {
			viewAnimator = new ChangeZoomAnimator(context3D.getSettings().getPivot(), targetBoundingBox.getCenter(), context3D.getSettings().getTranslation(), Vector3.ZERO, factor, targetBoundingBox, duration);
			setDirty();
		} else {
			Logger.clcError("Ignored invalid zoom attempt:" + targetBoundingBox);
		}
	}

	/**
	 * Tells a running animator to stop zooming and translating; the pivot is left as it is.
	 */
	private void resetView() {
		if (viewAnimator != null) {
			viewAnimator.userChangedCamera();
		}
		viewZoom = INITIAL_ZOOM_FACOR;
		context3D.getSettings().setRotationMatrix(INITIAL_ROTATION_MATRIX);
		context3D.getSettings().setTranslation(Vector3.ZERO);
	}

	public void setPivot(Vector3 p) {
		context3D.getSettings().setPivot(p);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// A null point tells the converter the mouse direction is unknown, so the next frame shows
		// no hover.
		screenSpaceConverter.setLastMousePoint(null);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (inInit) {
			return;
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			rightMouseButtonPressed = true;
		} else if (SwingUtilities.isLeftMouseButton(e)) {
			leftMouseButtonPressed = true;
		}
		requestFocusInWindow();
		// prev* feeds rotation and lastMouseDrag* feeds zoom and pan; both start at the press
		// point.
		prevMouseX = e.getX();
		prevMouseY = e.getY();
		lastMouseDragX = e.getX();
		lastMouseDragY = e.getY();
		popupsAllowed = true;
		setDirty();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (inInit) {
			return;
		}
		lastMouseDragX = -1;
		lastMouseDragY = -1;
		rightMouseButtonPressed = false;
		leftMouseButtonPressed = false;
		if (popupsAllowed && SwingUtilities.isRightMouseButton(e)) {
			// Uses the object hovered in the last frame, which may be null.
			mouseListeners.forEach(l -> l.contextMenuRequested(e, mouseOverObject));
			popupsAllowed = false;
		}
		// Ending the drag lets the next frame compute the hover again.
		context3D.setInDragging(false);
		setDirty();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (inInit) {
			return;
		}
		if (SwingUtilities.isLeftMouseButton(e)) {
			mouseListeners.forEach(l -> l.mouseClicked(mouseOverObject));
		}
		requestFocusInWindow();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (inInit) {
			return;
		}
		int x = e.getX();
		int y = e.getY();
		int mouseDiffX = 0;
		int mouseDiffY = 0;
		if (lastMouseDragX != -1 && lastMouseDragY != -1) {
			mouseDiffX = e.getX() - lastMouseDragX;
			mouseDiffY = e.getY() - lastMouseDragY;
		}
		lastMouseDragX = x;
		lastMouseDragY = y;
		popupsAllowed = false;
		if (SwingUtilities.isMiddleMouseButton(e) || (Platform.isMacOSX() && leftMouseButtonPressed && rightMouseButtonPressed) || (SwingUtilities.isRightMouseButton(e) && SwingUtilities.isLeftMouseButton(e))) {
			// zoom
			viewZoom = (float) (viewZoom * (1.0d + mouseDiffY / (double) 100));
			// A drag of more than 100 pixels upward makes the factor negative; the absolute value
			// keeps the zoom positive.
			if (viewZoom < 0) {
				viewZoom = (-viewZoom);
			}
			if (viewZoom > MAXIMUM_VIEW_ZOOM) {
				viewZoom = MAXIMUM_VIEW_ZOOM;
			}
		} else if (SwingUtilities.isRightMouseButton(e)) {
			// translate and normalize to zoom level
			float scale = context3D.getSettings().getPerspectiveFactor() / MOUSE_TRANSLATION_FACTOR;
			addTranslation(mouseDiffX * scale, -mouseDiffY * scale);
			if (viewAnimator != null) {
				viewAnimator.userChangedCamera();
			}

		} else {
			Dimension size = e.getComponent().getSize();
			float rotationX = MOUSE_ROTATION_FACTOR * ((float) (x - prevMouseX) / size.width);
			float rotationY = MOUSE_ROTATION_FACTOR * ((float) (y - prevMouseY) / size.height);
			// prev* advance only in rotation mode, so rotation deltas run from the last rotating
			// event or the press.
			prevMouseX = x;
			prevMouseY = y;

			MutableMatrix4 rotationMatrixY = MutableMatrix4.rotation(rotationY, context3D.getSettings().getScreenRight().toVector3());
			MutableMatrix4 rotationMatrixX = MutableMatrix4.rotation(rotationX, context3D.getSettings().getScreenUp().toVector3());

			context3D.getSettings().setRotationMatrix(rotationMatrixY.multiplyBy(rotationMatrixX).multiplyBy(context3D.getSettings().getRotationMatrix()));
			context3D.setInDragging(true);
			getWorld().viewRotated();
			if (viewAnimator != null) {
				viewAnimator.userChangedCamera();
			}
		}
		screenSpaceConverter.setLastMousePoint(e.getPoint());
		setDirty();
	}

	private void addTranslation(double dx, double dy) {
		// Only x and y change; z keeps the current translation's value.
		context3D.getSettings().setTranslation(context3D.getSettings().getTranslation().addBy(new Vector3(dx, dy, 0)));
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		screenSpaceConverter.setLastMousePoint(e.getPoint());
		setDirty();
	}

	public void setDirty() {
		// Posts at most one repaint until display clears isDirty, so ten mouse moves before the
		// next frame produce a single repaint.
		if (!isDirty) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					repaint();
				}
			});
		}
		isDirty = true;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (inInit) {
			return;
		}
		// Only the sign is used, so an event of 3 notches zooms by one step just like an event of
		// 1.
		int notches = e.getWheelRotation();
		if (notches == 0) {
			return;
		}

		if (notches < 0) {
			viewZoom *= MOUSE_WHEEL_ZOOM_INCREMENT;
		} else {
			viewZoom /= MOUSE_WHEEL_ZOOM_INCREMENT;
		}
		if (viewZoom > MAXIMUM_VIEW_ZOOM) {
			viewZoom = MAXIMUM_VIEW_ZOOM;
		}
		setDirty();
	}

	public boolean isDrawingEnabled() {
		return drawingEnabled;
	}

	public void setDrawingEnabled(boolean drawingEnabled) {
		this.drawingEnabled = drawingEnabled;
		// Clearing isDirty first makes setDirty queue a repaint even when one is already pending.
		isDirty = false;
		setDirty();
	}

	public void setTranslation(Vector3 translation) {
		context3D.getSettings().setTranslation(translation);
	}

	public void cleanup() {
		// Disables drawing and nulls world so any later display returns at once, detaches all AWT
		// mouse listeners and Object3D listeners, then disposes the GL panel.
		shutdown();
		world = null;
		for (MouseListener l : getMouseListeners()) {
			removeMouseListener(l);
		}
		// Iterates a copy, because removeObject3DMouseListener changes mouseListeners.
		for (Object3DMouseListener l : new ArrayList<Object3DMouseListener>(mouseListeners)) {
			removeObject3DMouseListener(l);
		}
		super.dispose(null);
	}

	public Vector3 getCameraPivot() {
		return context3D.getSettings().getPivot();
	}

	public Vector3 getCameraTranslation() {
		return context3D.getSettings().getTranslation();
	}

	public MutableMatrix4 getCameraRotation() {
		return context3D.getSettings().getRotationMatrix();
	}

	public void setCameraRotation(MutableMatrix4 m) {
		context3D.getSettings().setRotationMatrix(m);
	}

	public void setCameraPivot(Vector3 p) {
		context3D.getSettings().setPivot(p);
	}

	public void setCameraTranslation(Vector3 t) {
		context3D.getSettings().setTranslation(t);
	}

	public double getScale() {
		return viewZoom;
	}

	public void setScale(double scale) {
		viewZoom = (float) scale;
	}

	/**
	 * Resets the view, and removes any animation that is running.
	 */
	public void setCameraToDefault() {
		// The animator is dropped before resetView, so it gets no userChangedCamera call. The
		// pivot then moves to the center of the world's bounding box.
		viewAnimator = null;
		resetView();
		setCameraPivot(world.getBoundingBox(false).getCenter());
	}

	/**
	 * display calls update at the start of each frame. userChangedCamera signals that the user
	 * moved the camera, so the animator stops driving it.
	 */
	private interface Animator {

		void update();

		void userChangedCamera();
	}

	/**
	 * Eases the pivot, zoom and translation from their values at creation toward the fit target
	 * over duration ms, correcting the zoom target on every frame.
	 */
	private class ChangeZoomAnimator implements Animator {

		private final long start = System.currentTimeMillis();
		private final double duration;
		private final Vector3 startPivot;
		private final Vector3 endPivot;
		private final Vector3 startTranslation;
		private final Vector3 endTranslation;
		private float startZoom;
		private float endZoom;
		/**
		 * The zoom this animator last wrote. If viewZoom differs from it, something else has
		 * changed the zoom since.
		 */
		private float lastWrittenZoom;
		private BoundingBox targetBoundingBox;
		private boolean stopZooming;

		ChangeZoomAnimator(Vector3 startPivot, Vector3 endPivot, Vector3 startTranslation, Vector3 endTranslation, float zoomFactor, BoundingBox targetBoundingBox, double duration) {
			this.targetBoundingBox = targetBoundingBox.deepCopy();
			this.duration = duration;
			this.startZoom = viewZoom;
			// factor is the box's screen-space measure from fitToScreen; e.g. 2 gives half the
			// current zoom.
			this.endZoom = viewZoom / zoomFactor;
			this.startPivot = startPivot;
			this.endPivot = endPivot;
			this.startTranslation = startTranslation;
			this.endTranslation = endTranslation;
			lastWrittenZoom = viewZoom;
		}

		@Override
		public void userChangedCamera() {
			stopZooming = true;
		}

		/**
		 * Exponential ease-out: 0 maps to 0, 0.5 to about 0.969, and 1 exactly to 1, instead of 1
		 * − 2^−10.
		 */
		private double exponentialOut(double k) {
			return k == 1 ? 1 : 1 - Math.pow(2, -10 * k);
		}

		@Override
		public void update() {
			long now = System.currentTimeMillis();
			// Elapsed fraction of the animation, e.g. 750 ms into 1500 ms gives 0.5. At 1 or more
			// the animation ends.
			double percentage = (now - start) / duration;
			if (percentage < 1) {
				if (lastWrittenZoom != viewZoom) {
					// Adopts an outside zoom change: if the wheel moved 0.5 to 0.55, f is 1.1, so
					// startZoom grows by 1.1 and the box is scaled by 1/1.1.
					float f = viewZoom / lastWrittenZoom;
					startZoom *= f;
					targetBoundingBox.scale(1 / f);
				}
				float compensation = screenSpaceConverter.boundingBoxToScreenSpace(targetBoundingBox, context3D, glWidth, glHeight);
				float newEndZoom = lastWrittenZoom / compensation;
				// Averages the new estimate with the old target each frame, so the target settles
				// on the box's measured screen size.
				endZoom = (newEndZoom + endZoom) / 2;
				double d = exponentialOut(percentage);
				// The pivot keeps moving even after the user takes over zoom and translation.
				setPivot(Vector3.mix(startPivot, endPivot, d));

				if (!stopZooming) {
					viewZoom = (float) (endZoom * d + startZoom * (1 - d));
					lastWrittenZoom = viewZoom;
					setTranslation(Vector3.mix(startTranslation, endTranslation, d));
				}
				setDirty();
			} else {
				if (!stopZooming) {
					viewZoom = endZoom;
					setTranslation(endTranslation);
					setDirty();
				}
				setPivot(endPivot);
				// Clearing the animator ends the chain of repaints that display queues while one
				// exists.
				viewAnimator = null;
			}
		}

		@Override
		public String toString() {
			return String.format("ViewAnimator [duration=%s, startPivot=%s, endPivot=%s, startTranslation=%s, endTranslation=%s, startZoom=%s, endZoom=%s]", duration, startPivot, endPivot, startTranslation, endTranslation, startZoom, endZoom);
		}
	}
}
