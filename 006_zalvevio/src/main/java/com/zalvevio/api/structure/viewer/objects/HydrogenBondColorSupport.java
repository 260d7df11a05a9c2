/*
 * Contract for objects whose hydrogen bond colour is stored as a Vector3.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Vector3;

public interface HydrogenBondColorSupport {
	public void setHydrogenBondColor(Vector3 hydrogenBondColor);
	public Vector3 getHydrogenBondColor();
}
