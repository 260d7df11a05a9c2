/*
 * Holds one fixed-function OpenGL light's ambient, diffuse and specular colours, its position and
 * its on/off state, and uploads them to GL lazily. Each setter copies the values into the light's
 * own vectors and marks the light dirty. updateLights writes all four parameters and the enable
 * state only while dirty, then clears the flag.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.jogamp.opengl.GL2;

public final class LightSource
{
	/**
	 * These defaults apply only through the package-private constructor; the public constructor
	 * overwrites all four.
	 */
	private MutableVector3 ambient = new MutableVector3(0.2, 0.2, 0.2);
	private MutableVector3 diffuse = new MutableVector3(0.8, 0.8, 0.8);
	private MutableVector3 specular = new MutableVector3(0.1, 0.1, 0.1);
	private MutableVector3 position = new MutableVector3(20, 1, 1);

	private boolean enabled = true;

	/**
	 * Starts true, so the first updateLights call always uploads the light.
	 */
	private boolean dirty = true;
	/**
	 * Passed directly as the light argument to glLightfv and as the capability to glEnable and
	 * glDisable. It must therefore be a GL light enum, not a plain index.
	 */
	private final int lightNumber;

	LightSource(int lightNumber)
	{
		this.lightNumber = lightNumber;
	}

	public LightSource(int lightNumber, Vector3 position, Vector3 ambient, Vector3 diffuse, Vector3 specular)
	{
		this.position.setTo(position);
		this.ambient.setTo(ambient);
		this.diffuse.setTo(diffuse);
		this.specular.setTo(specular);
		dirty = true;
		this.lightNumber = lightNumber;
	}

	public void setPosition(Vector3 position)
	{
		this.position.setTo(position);
		dirty = true;
	}

	/**
	 * Forces the next updateLights call to upload everything even though no value has changed.
	 */
	public void setDirty()
	{
		dirty = true;
	}

	public void setAmbient(Vector3 ambient)
	{
		this.ambient.setTo(ambient);
		dirty = true;
	}

	public void setDiffuse(Vector3 diffuse)
	{
		this.diffuse.setTo(diffuse);
		dirty = true;
	}

	public void setSpecular(Vector3 specular)
	{
		this.specular.setTo(specular);
		dirty = true;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		dirty = true;
	}

	/**
	 * Needs the context's GL to be set. When the light is not dirty nothing is sent, so GL keeps
	 * whatever it had from the last upload.
	 */
	public void updateLights(Context3D context)
	{
		if (!dirty)
		{
			return;
		}

		context.getGl().glLightfv(lightNumber, GL2.GL_AMBIENT, ambient.toFloatArray4(), 0);
		context.getGl().glLightfv(lightNumber, GL2.GL_DIFFUSE, diffuse.toFloatArray4(), 0);
		context.getGl().glLightfv(lightNumber, GL2.GL_SPECULAR, specular.toFloatArray4(), 0);
		context.getGl().glLightfv(lightNumber, GL2.GL_POSITION, position.toFloatArray4(), 0);
		if (enabled)
		{
			context.getGl().glEnable(lightNumber);
		}
		else
		{
			context.getGl().glDisable(lightNumber);
		}
		dirty = false;
	}

	public Vector3 getAmbient()
	{
		return ambient.toVector3();
	}
}
