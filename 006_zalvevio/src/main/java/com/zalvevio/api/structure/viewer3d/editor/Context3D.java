package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer3d.editor.objects.GLSLShader;
import com.zalvevio.api.structure.viewer3d.editor.objects.Object3D;
import com.zalvevio.api.structure.viewer3d.editor.objects.OpenGLHelpers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;

/**
 * Note! Close to Private API: Should not be used by client-side code.
 */
public final class Context3D {

    public static final int NOT_INITIALIZED = -1;
	public static final int UNABLE_TO_CREATE = -2;
	private GL2 gl;
	private GLU glu = new GLU();

	/**
	 * Contains information about the global shared settings.
	 *
	 */
	private VisualizationSettings settings = new VisualizationSettings();

	/**
	 * Text renderer, used to be able to render text in the 3D view.
	 */
	private TextRenderer textRenderer;

	/**
	 * Has the user started dragging?
	 */
	private boolean inDragging;

	/**
	 * Last shader hint, used to skip redundant shader switches.
	 */
	private Object3D.ShaderType previousHint = Object3D.ShaderType.NONE;

    /**
     * Has the error state been kept?
     * If an error is encountered, then the error string will contain information from it.
     */
    private boolean keepLastErrorState;
    private boolean outOfMemoryEncountered;


	private GLSLShader phongShader;


	/**
	 * Should the shaders be initialized on the next call to ensureInitialized.
	 */
	private boolean doInitShaders;


	private boolean useShaders;
	private String errorString;


	/**
	 *
	 * @param useShaders Use the shader-based rendering
	 */
	Context3D(boolean useShaders) {

        // Without a shared workbench instance the constructor returns early. useShaders then stays
        // false, so shader rendering is off.
        if(WorkbenchManager.getSharedInstance()==null){
            return;
        }
		this.useShaders = useShaders;
		
	}

	boolean isInDragging() {
		return inDragging;
	}

	void setInDragging(boolean inDragging) {
		this.inDragging = inDragging;
	}

	/**
	 * Gets the font used for text;
	 */
	public TextRenderer getTextRenderer() {
		return textRenderer;
	}

	void setTextRenderer(TextRenderer t) {
		this.textRenderer = t;
	}

	/**
	 * The settings of various visualization features for this 3D object.
	 * For instance the light sources and background color.
	 */
    public VisualizationSettings getSettings() {
    	return settings;
    }

    /**
     * Give access to the {@link GL2} object.
     * May be NULL if Context3D.is not initialized or if the graphics card is not capable of rendering an 3D view.
     */
    public GL2 getGl() {
    	return gl;
	}

	void setGl(GL2 gl) {
		this.gl = gl;
	}

    /**
     * Give access to the {@link GLU} object.
     */
	public GLU getGlu() {
		return glu;
	}


	public boolean outOfMemoryEncountered() {
		return outOfMemoryEncountered;
	}


	public void setShaderHint(Object3D.ShaderType hint) {
		// Does nothing before the Phong shader exists, when shaders are off, or without a GL.
		// previousHint is then left unchanged.
		if (phongShader == null || !useShaders || gl == null) {
			return;
		}


		// The program is switched only when the hint changes. ensureInitialized resets the hint to
		// NONE, so the first hint after it always takes effect.
		if (previousHint != hint) {
			previousHint = hint;
			if (hint == Object3D.ShaderType.PHONG) {
				phongShader.enable(gl);
			} else {
				phongShader.disable(gl);
			}
		}

	}

	public boolean usesModernGLPipeline() {
		return useShaders;
	}

	/**
	 * Initializes uniforms that needs to be updated whenever shaders have been sat up and new uniforms have been added.
	 */
	void updateShaderUniforms() {
		if (phongShader != null) {
			// Uniforms apply to the bound program, so it is bound, set and unbound again. Fog is
			// passed as the float 1 or 0.
			gl.glUseProgram(phongShader.getProgramID());
			int loc = gl.glGetUniformLocation(phongShader.getProgramID(), "fogEnabled");
			gl.glUniform1f(loc, getSettings().isFogEnabled() ? 1 : 0);
			gl.glUseProgram(0);
		}

	}

	private void checkGLSLSupport() {
		if (!useShaders) {
			return;
		}

		// When shaders are requested but GLSL is missing, this throws instead of falling back to
		// fixed-function rendering.
		if (!gl.hasGLSL()) {
			throw new RuntimeException("This graphics card is not capable of using OpenGL shaders.");
		}
	}

	private void initShaders() {

		if (!useShaders) {
			return;
		}

		checkGLSLSupport();

		checkForErrors("initShaders() - begin");

		// The shader object is created once and reused. Its init runs again every time shaders are
		// initialized.
		if (phongShader == null) {
			phongShader = new GLSLShader("Phong");
		}
		phongShader.init(gl);
		checkForErrors("initShaders() - after init");

		updateShaderUniforms();
		checkForErrors("initShaders() - after updating uniforms.");
	}


	public boolean isDragging() {
		return inDragging;
	}


    /**
     * Checks if an error has occurred. Pops the error stack, and hence calling this method afterwards will likely
     * yield "no" if it was called once.
     */
    public boolean inError() {
        // After keepLastError, one call reports an error without querying GL and then clears the
        // flag.
        if (keepLastErrorState) {
            // We ensured we had kept the state;
            keepLastErrorState = false;
            return true;
        }

        // glGetError returns one pending error per call. checkForErrors loops to drain all of
        // them.
        int errorCode = gl.glGetError();
        if (errorCode != 0) {
            // Once set, the out-of-memory flag stays set, because nothing in this class clears it.
            if (errorCode == GL2.GL_OUT_OF_MEMORY) {
				outOfMemoryEncountered = true;
			}
            this.errorString = this.getGlu().gluErrorString(errorCode);

            return true;
        }
        return false;
    }

    /**
     * Prevents the state of {@link #inError()} from being reset next time it is being called.
     * After the next time it has been called, it will be off again.
     */
    public void keepLastError() {
		keepLastErrorState = true;
	}


	public String getLastError() {
		return this.errorString;
	}


	void ensureInitialized() {

		previousHint = Object3D.ShaderType.NONE;
		checkGLSLSupport();

		if (useShaders) {
			// Each initialization starts with no shader program bound.
			gl.glUseProgram(0);
		}

		// If initShaders throws, the flag stays set, so initialization is tried again on the next
		// call.
		if (doInitShaders) {
            Logger.clcInfo("Initializing shaders.");

			initShaders();

			doInitShaders = false;
		}
	}

	void checkForErrors(String place) {
		// Every pending error is logged and turns the background red. The loop ends only when GL
		// reports no further error.
		while (inError()) {
			Logger.warn("An OpenGL error happened before this check: " + place);
			Logger.warn("   -> the error was: " + this.getLastError());
			getSettings().setBackgroundColor(OpenGLHelpers.RED_COLOR); // Turn the background red if we get an error.

		}

	}

	public void temporaryDisableFog() {
		if (getSettings().isFogEnabled()) {
			// Must be paired with temporaryReenableFog while the fog setting is unchanged.
			// Otherwise the attribute push and pop do not match.
			gl.glPushAttrib(GL2.GL_FOG_BIT);
			gl.glDisable(GL2.GL_FOG);
		}
	}

    public void temporaryReenableFog() {
        if (getSettings().isFogEnabled()) {
            gl.glPopAttrib();
        }
    }

    public boolean useShaders() {
        return useShaders;
    }
}
