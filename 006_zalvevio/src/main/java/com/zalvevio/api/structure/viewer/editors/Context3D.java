/*
 * Keeps the per-editor OpenGL drawing state: the GL handle, shared unit-size display lists for
 * spheres, icospheres, capsules and caps, the GLSL shader programs, and GL error tracking. setGl
 * must be called before any method that touches GL. ensureInitialized resets the shader hint,
 * checks GLSL support and runs initShaders once when flagged. ensureDisplayLists compiles any list
 * still marked NOT_INITIALIZED, and releaseOpenGLRessources deletes the lists and resets them so
 * the next ensure rebuilds them. Every shader path is gated on the preferences plugin being found
 * and its shader option being on.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.objects.GLSLShader;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.OpenGLHelpers;
import com.zalvevio.api.structure.viewer.objects.Utils3D;
import com.zalvevio.api.structure.viewer.plugins.preferences.MoleculeProjectEditorPreferencePlugin;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;

public final class Context3D
{
	/**
	 * Each display-list field holds either a list name from glGenLists or one of these two
	 * negative markers. NOT_INITIALIZED asks ensureDisplayLists to build the list.
	 * UNABLE_TO_CREATE records a failed attempt, which is not retried until
	 * releaseOpenGLRessources resets the field.
	 */
	public static final int NOT_INITIALIZED = -1;
	public static final int UNABLE_TO_CREATE = -2;
	/**
	 * These tessellation arguments are baked into the shared display lists when they are compiled,
	 * so a change only shows in lists built after a release.
	 */
	private static final int SPHERE_RESOLUTION = 18;
	private static final int CAPSULE_DIVS = 10;
	private static final int CAPSULE_ROUND_DIVS = 4;

	// These are transient since we do not save drawing information
	// in any persistance
	private transient GL2 gl;
	private transient GLU glu = new GLU();
	private transient int sphereDisplayList = NOT_INITIALIZED;
	private transient int icoDisplayList0 = NOT_INITIALIZED;
	private transient int icoDisplayList1 = NOT_INITIALIZED;
	private transient int icoDisplayList2 = NOT_INITIALIZED;

	private transient int cylinderList = NOT_INITIALIZED;
	private transient int roundedcapList = NOT_INITIALIZED;
	private transient int flatcapList = NOT_INITIALIZED;

	/**
	 * ensureDisplayList marks these settings dirty whenever it compiles a list. Fog, clipping,
	 * screen vectors and background colour are all read from here.
	 */
	private VisualizationSettings settings = new VisualizationSettings();
	private transient boolean debugBoundingBoxes = false;
	private transient TextRenderer textRenderer;
	private transient boolean inDragging;
	/**
	 * The last hint applied by setShaderHint, so a repeated hint does not re-enable the same
	 * program. ensureInitialized resets it to NONE, so the first non-NONE hint after that is
	 * applied again.
	 */
	private Object3D.ShaderType previousHint = Object3D.ShaderType.NONE;
	private GLSLShader surfaceShader;
	private GLSLShader bindingSiteShader;
	private GLSLShader imposterShader;
	/**
	 * Set through setDoInitShaders and consumed by ensureInitialized, which runs initShaders once
	 * and then clears it.
	 */
	private boolean doInitShaders;
	private boolean debugMeshes = false;
	/**
	 * Stays null when no workbench shared instance exists; every shader method then acts as if
	 * shaders were disabled.
	 */
	private MoleculeProjectEditorPreferencePlugin preferences;

	private transient String errorString;
	/**
	 * When set, the next inError call returns true without querying GL and clears the flag. This
	 * lets an earlier error be reported once more.
	 */
	private boolean keepLastErrorState;
	/**
	 * Set by inError when glGetError returns 0x0505; nothing in this class clears it.
	 */
	private boolean outOfMemoryEncountered;
	private boolean nestedDisplayLists = true;
	/**
	 * Tracks whether GL_CLIP_PLANE0 is believed enabled, so setObject3DClippingType only calls GL
	 * on a change. setClippingCurrentlyEnabled resyncs it after the plane is switched elsewhere.
	 */
	private boolean currentlyClipping = true;
	/**
	 * getNextID pre-increments this counter, so IDs start at 1 and rise by one per call.
	 */
	private int nextColorID;

	public Context3D()
	{
		if (WorkbenchManager.getSharedInstance() == null)
			return;
		
		preferences = (MoleculeProjectEditorPreferencePlugin) WorkbenchManager.getSharedInstance().getPreferenceManager().getPluginById("com.zalvevio.api.structure.viewer.plugins.preferences.MoleculeProjectEditorPreferencePlugin");
	}

	public boolean doDebugMeshes()
	{
		return debugMeshes;
	}

	void setDoInitShaders(boolean doInitShaders)
	{
		this.doInitShaders = doInitShaders;
	}

	void setSurfaceShader(GLSLShader surfaceShader)
	{
		this.surfaceShader = surfaceShader;
	}

	void setBindingSiteShader(GLSLShader shader)
	{
		bindingSiteShader = shader;
	}

	boolean isInDragging()
	{
		return inDragging;
	}

	void setInDragging(boolean inDragging)
	{
		this.inDragging = inDragging;
	}

	public TextRenderer getTextRenderer()
	{
		return textRenderer;
	}

	void setTextRenderer(TextRenderer renderer)
	{
		textRenderer = renderer;
	}

	public boolean isDebugBoundingBoxes()
	{
		return debugBoundingBoxes;
	}

	public VisualizationSettings getSettings()
	{
		return settings;
	}

	public void setSettings(VisualizationSettings settings)
	{
		this.settings = settings;
	}

	public int getFlatcapList()
	{
		return flatcapList;
	}

	public int getRoundedcapList()
	{
		return roundedcapList;
	}

	public int getCylinderList()
	{
		return cylinderList;
	}

	public int getIcoDisplayList2()
	{
		return icoDisplayList2;
	}

	public void setIcoDisplayList2(int icoDisplayList2)
	{
		this.icoDisplayList2 = icoDisplayList2;
	}

	public int getIcoDisplayList1()
	{
		return icoDisplayList1;
	}

	public void setIcoDisplayList1(int icoDisplayList1)
	{
		this.icoDisplayList1 = icoDisplayList1;
	}

	public int getIcoDisplayList0()
	{
		return icoDisplayList0;
	}

	public void setIcoDisplayList0(int icoDisplayList0)
	{
		this.icoDisplayList0 = icoDisplayList0;
	}

	public int getSphereDisplayList()
	{
		return sphereDisplayList;
	}

	public void setSphereDisplayList(int sphereDisplayList)
	{
		this.sphereDisplayList = sphereDisplayList;
	}

	public GL2 getGl()
	{
		return gl;
	}

	public void setGl(GL2 gl)
	{
		this.gl = gl;
	}

	public GLU getGlu()
	{
		return glu;
	}

	boolean outOfMemoryEncountered()
	{
		return outOfMemoryEncountered;
	}

	/**
	 * Does nothing unless a surface shader exists and shaders are enabled, and acts only when the
	 * hint differs from previousHint. PHONG, IMPOSTER and BINDINGSITE_SURFACE enable their
	 * program; any other hint calls disable on the surface shader.
	 */
	public void setShaderHint(Object3D.ShaderType hint)
	{
		if (surfaceShader == null || preferences == null || !preferences.isShaderEnabled())
		{
			return;
		}
		if (previousHint != hint)
		{
			previousHint = hint;
			if (hint == Object3D.ShaderType.PHONG)
			{
				surfaceShader.enable(gl);
			}
			else if (hint == Object3D.ShaderType.IMPOSTER)
			{
				imposterShader.enable(gl);
			}
			else if (hint == Object3D.ShaderType.BINDINGSITE_SURFACE)
			{
				bindingSiteShader.enable(gl);
			}
			else
			{
				surfaceShader.disable(gl);
			}
		}
	}

	boolean usesModernGLPipeline()
	{
		if (preferences == null)
		{
			return false;
		}
		return preferences.isShaderEnabled();
	}

	/**
	 * Binds each program in turn, because glUniform writes to the program in use, then binds 0 so
	 * later drawing is not left on that shader. Fog is passed as 1 or 0, and the imposter program
	 * also gets the screen up and right vectors from settings.
	 */
	void updateShaderUniforms()
	{
		if (surfaceShader != null)
		{
			gl.glUseProgram(surfaceShader.getProgramID());
			int loc = gl.glGetUniformLocation(surfaceShader.getProgramID(), "fogEnabled");
			gl.glUniform1f(loc, getSettings().isFogEnabled() ? 1 : 0);
			gl.glUseProgram(0);
		}
		if (imposterShader != null)
		{
			gl.glUseProgram(imposterShader.getProgramID());
			int loc = gl.glGetUniformLocation(imposterShader.getProgramID(), "fogEnabled");
			gl.glUniform1f(loc, getSettings().isFogEnabled() ? 1 : 0);
			loc = gl.glGetUniformLocation(imposterShader.getProgramID(), "screenUp");
			MutableVector3 up = getSettings().getScreenUp();
			gl.glUniform3f(loc, (float) up.getX(), (float) up.getY(), (float) up.getZ());

			loc = gl.glGetUniformLocation(imposterShader.getProgramID(), "screenRight");
			MutableVector3 right = getSettings().getScreenRight();
			gl.glUniform3f(loc, (float) right.getX(), (float) right.getY(), (float) right.getZ());
			gl.glUseProgram(0);
		}
	}

	/**
	 * If shaders are enabled but the GL has no GLSL, the preference is switched off before the
	 * exception is thrown. The caller's setup is aborted, and an editor opened afterwards runs
	 * without shaders.
	 */
	private void checkGLSLSupport()
	{
		if (preferences == null)
			return;
		
		if (!preferences.isShaderEnabled())
			return;

		if (!gl.hasGLSL())
		{
			preferences.setShaderEnabled(false);
			throw new RuntimeException("\n\nThis graphics card is not capable of using certain graphics features.\n" + "Modern OpenGL rendering has now been disabled.\n\n" + "*** Please close" + " this editor and try opening it again. ***\n\n" + "If you wish to change this setting, open the Preferences dialog, and choose the View tab.\n" + "Go to 'Molecule Project 3D Editor' category and enable 'Use modern OpenGL rendering.'");
		}
	}

	/**
	 * The surface and binding-site shader objects are reused if they were set beforehand, but init
	 * is called on them every time, while the imposter shader is always newly created. The first
	 * checkForErrors flushes GL errors left by earlier code so they are reported under a separate
	 * label.
	 */
	void initShaders()
	{
		checkGLSLSupport();

		if (preferences == null || !preferences.isShaderEnabled())
		{
			return;
		}

		checkForErrors("initShaders() - begin");
		if (surfaceShader == null)
		{
			surfaceShader = new GLSLShader("Phong");
		}
		surfaceShader.init(gl);
		if (bindingSiteShader == null)
		{
			bindingSiteShader = new GLSLShader("BindingSite");
		}
		bindingSiteShader.init(gl);

		imposterShader = new GLSLShader("Imposter");
		imposterShader.init(gl);

		checkForErrors("initShaders() - after init");
		updateShaderUniforms();
		checkForErrors("initShaders() - after updating uniforms.");
	}

	public boolean isDragging()
	{
		return inDragging;
	}

	/**
	 * glGetError returns one pending error per call and clears it. The text from gluErrorString is
	 * kept for getLastError, and an error code of 0x0505 also sets outOfMemoryEncountered.
	 */
	public boolean inError()
	{
		if (keepLastErrorState)
		{
			keepLastErrorState = false;
			return true;
		}
		int errorCode = gl.glGetError();
		if (errorCode == 0x0505)
		{
			outOfMemoryEncountered = true;
		}
		if (errorCode != 0)
		{
			errorString = getGlu().gluErrorString(errorCode);
			return true;
		}
		else
		{
			return false;
		}
	}

	public void keepLastError()
	{
		keepLastErrorState = true;
	}

	public String getLastError()
	{
		return errorString;
	}

	/**
	 * Skips the two marker values, so only names that came from glGenLists are passed to
	 * glDeleteLists.
	 */
	private void releaseList(int list)
	{
		if (list != Context3D.NOT_INITIALIZED && list != Context3D.UNABLE_TO_CREATE)
		{
			gl.glDeleteLists(list, 1);
		}
	}

	/**
	 * Needs a current GL. Each field is reset to NOT_INITIALIZED right after deletion, so the next
	 * ensureDisplayLists compiles every list again, including ones that had failed.
	 */
	void releaseOpenGLRessources()
	{
		releaseList(sphereDisplayList);
		sphereDisplayList = Context3D.NOT_INITIALIZED;
		releaseList(icoDisplayList0);
		icoDisplayList0 = Context3D.NOT_INITIALIZED;
		releaseList(icoDisplayList1);
		icoDisplayList1 = Context3D.NOT_INITIALIZED;
		releaseList(icoDisplayList2);
		icoDisplayList2 = Context3D.NOT_INITIALIZED;

		releaseList(cylinderList);
		cylinderList = Context3D.NOT_INITIALIZED;
		releaseList(roundedcapList);
		roundedcapList = Context3D.NOT_INITIALIZED;
		releaseList(flatcapList);
		flatcapList = Context3D.NOT_INITIALIZED;
	}

	/**
	 * Returns oldStatus unchanged unless it is NOT_INITIALIZED; for example, a field holding list
	 * 5 stays 5. Otherwise it reserves one list name and compiles the action into it. It returns
	 * UNABLE_TO_CREATE if glGenLists gives 0 or if GL reports an error after glEndList.
	 */
	private int ensureDisplayList(int oldStatus, Runnable action)
	{
		int newStatus = oldStatus;
		if (oldStatus == Context3D.NOT_INITIALIZED)
		{
			getSettings().setDirty();
			newStatus = gl.glGenLists(1);
			if (newStatus == 0)
			{
				newStatus = Context3D.UNABLE_TO_CREATE;
				Logger.clcWarn("Could not create displaylist!");
			}
			else
			{
				gl.glNewList(newStatus, GL2.GL_COMPILE);
				action.run();
				gl.glEndList();

				if (inError())
				{
					Logger.clcWarn("Context3D OpenGL Error: " + getLastError());
					newStatus = Context3D.UNABLE_TO_CREATE;
				}
			}

		}
		return newStatus;
	}

	/**
	 * Every shape is built at the origin with radius or size 1, so callers place and scale them
	 * with transforms. The three icosphere lists differ only in the last argument to
	 * createIcoSphere: 0, 1 and 2.
	 */
	void ensureDisplayLists()
	{
		sphereDisplayList = ensureDisplayList(sphereDisplayList, new Runnable()
		{
			@Override
			public void run()
			{
				Utils3D.createSphere(gl, new Vector3(0.0, 0.0, 0.0), 1.0, SPHERE_RESOLUTION);
			}
		});

		icoDisplayList0 = ensureDisplayList(icoDisplayList0, new Runnable()
		{
			@Override
			public void run()
			{
				Utils3D.createIcoSphere(gl, new Vector3(0.0, 0.0, 0.0), 1.0, 0);
			}
		});
		icoDisplayList1 = ensureDisplayList(icoDisplayList1, new Runnable()
		{
			@Override
			public void run()
			{
				Utils3D.createIcoSphere(gl, new Vector3(0.0, 0.0, 0.0), 1.0, 1);
			}
		});
		icoDisplayList2 = ensureDisplayList(icoDisplayList2, new Runnable()
		{
			@Override
			public void run()
			{
				Utils3D.createIcoSphere(gl, new Vector3(0.0, 0.0, 0.0), 1.0, 2);
			}
		});

		cylinderList = ensureDisplayList(cylinderList, new Runnable()
		{
			@Override
			public void run()
			{
				OpenGLHelpers.drawCapsule(gl, 1.0, CAPSULE_DIVS);
			}
		});
		roundedcapList = ensureDisplayList(roundedcapList, new Runnable()
		{
			@Override
			public void run()
			{
				OpenGLHelpers.drawCap(gl, CAPSULE_DIVS, OpenGLHelpers.CapStyle.ROUNDED, CAPSULE_ROUND_DIVS);
			}
		});
		flatcapList = ensureDisplayList(flatcapList, new Runnable()
		{
			@Override
			public void run()
			{
				OpenGLHelpers.drawCap(gl, CAPSULE_DIVS, OpenGLHelpers.CapStyle.FLAT, CAPSULE_ROUND_DIVS);
			}
		});
	}

	/**
	 * Called at the start of drawing: it unbinds any program left bound and clears previousHint so
	 * the first shader hint takes effect. The GLSL check here can throw before shaders are
	 * initialized.
	 */
	void ensureInitialized()
	{
		previousHint = Object3D.ShaderType.NONE;
		checkGLSLSupport();

		if (preferences != null && preferences.isShaderEnabled())
		{
			gl.glUseProgram(0);
		}

		if (doInitShaders)
		{
			Logger.clcInfo("Initializing shaders.");
			initShaders();
			doInitShaders = false;
		}
	}

	/**
	 * Loops until GL has no pending errors, logging each one with the caller's label and turning
	 * the background red. If keepLastError was set, the first pass reports the previously stored
	 * error text.
	 */
	public void checkForErrors(String place)
	{
		while (inError())
		{
			Logger.warn("An OpenGL happened before this error check: " + place);
			Logger.warn("   -> the error was: " + getLastError());
			getSettings().setBackgroundColor(new Vector3(1.0, 0.0, 0.0));
		}
	}

	public boolean useNestedDisplayLists()
	{
		return nestedDisplayLists;
	}

	public void setUseNestedDisplayLists(boolean value)
	{
		nestedDisplayLists = value;
	}

	/**
	 * Must be paired with temporaryReenableFog, with the fog setting unchanged in between. Each
	 * method checks that setting on its own to decide whether to push or pop the attribute.
	 */
	public void temporaryDisableFog()
	{
		if (getSettings().isFogEnabled())
		{
			gl.glPushAttrib(GL2.GL_FOG_BIT);
			gl.glDisable(GL2.GL_FOG);
		}
	}

	public void temporaryReenableFog()
	{
		if (getSettings().isFogEnabled())
		{
			gl.glPopAttrib();
		}
	}

	public boolean useShaders()
	{
		return preferences != null && preferences.isShaderEnabled();
	}

	public int getNextID()
	{
		return ++nextColorID;
	}

	/**
	 * Does nothing when clipping is off in settings. Otherwise it asks the clipping type whether
	 * to clip under the current mode and toggles GL_CLIP_PLANE0 only when that answer differs from
	 * currentlyClipping.
	 */
	public void setObject3DClippingType(Object3D.ClippingType clippingType)
	{
		if (!settings.isClippingEnabled())
		{
			return;
		}
		boolean doWeWantClipping = clippingType.doClipObject(settings.getClippingMode());
		if (currentlyClipping != doWeWantClipping)
		{
			currentlyClipping = doWeWantClipping;
			if (currentlyClipping)
			{
				gl.glEnable(GL2.GL_CLIP_PLANE0);
			}
			else
			{
				gl.glDisable(GL2.GL_CLIP_PLANE0);
			}
		}
	}

	void setClippingCurrentlyEnabled(boolean value)
	{
		currentlyClipping = value;
	}

}
