package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.structure.base.math.Vector3;
import com.jogamp.opengl.GL2;

/**
 * One fixed-function GL light. Changes are kept locally and uploaded only when updateLights finds
 * them dirty.
 */
public final class LightSource {

    private Vector3 ambientColor;
    private Vector3 diffuseColor;
	private Vector3 specularColor;
	private Vector3 position;
	private boolean enabled = true;

    /**
     * Set to true if some light setting have changed.
     * The lights must be updated before next rendering.
     */
    private boolean dirty = true;


	/**
	 * Passed directly to glLightfv and glEnable, so it must be a GL light constant such as
	 * GL_LIGHT0, not a 0-based index.
	 */
	private final int lightNumber;

	/**
	 * Create a new light source.
     * @param lightNumber Specifies the light number
     * @param lightPosition Position of the light source.
     * @param ambientLightColor Ambient light color.
     * @param diffuseLightColor Diffuse light color.
     * @param specularLightColor Specular light color.
	 *
	 */
	public LightSource(int lightNumber, Vector3 lightPosition, Vector3 ambientLightColor, Vector3 diffuseLightColor, Vector3 specularLightColor) {
        this.position = lightPosition;
		this.ambientColor = ambientLightColor;
		this.diffuseColor = diffuseLightColor;
		this.specularColor = specularLightColor;
        this.lightNumber = lightNumber;
	}

    /**
     * Forces the next updateLights to upload every value even if none changed.
     */
    void setDirty() {
        dirty = true;
    }

	void setPosition(Vector3 position) {
		this.position = position;
        dirty = true;
	}

    void setAmbient(Vector3 ambientColor) {
        this.ambientColor = ambientColor;
        dirty = true;
    }

    void setDiffuse(Vector3 diffuseColor) {
        this.diffuseColor = diffuseColor;
        dirty = true;
    }

    void setSpecular(Vector3 specular) {
        this.specularColor = specular;
        dirty = true;
    }

	void setEnabled(boolean enabled) {
		this.enabled = enabled;

        dirty = true;
    }

    void updateLights(Context3D context) {
        if (!dirty) {
            // We do not have anything new to update
            return;
        }

        context.getGl().glLightfv(lightNumber, GL2.GL_AMBIENT, ambientColor.toFloatArray4(), 0);
		context.getGl().glLightfv(lightNumber, GL2.GL_DIFFUSE, diffuseColor.toFloatArray4(), 0);
		context.getGl().glLightfv(lightNumber, GL2.GL_SPECULAR, specularColor.toFloatArray4(), 0);
		// GL transforms the light position by the modelview matrix current at this call. The
		// transform set before updateLights therefore decides where the light sits.
		context.getGl().glLightfv(lightNumber, GL2.GL_POSITION, position.toFloatArray4(), 0);
        if (enabled) {
            context.getGl().glEnable(lightNumber);
        } else {
            context.getGl().glDisable(lightNumber);
        }

        // The flag is cleared only after every value and the enable state have been sent.
        dirty = false;
	}



}
