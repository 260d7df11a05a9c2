package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Vector3;

/** Represents a capsule shape. Transient data type used in backbone creation */
class Capsule {
	/**
	 * Package-visible and read directly when Backbone draws. The color blends from color1 at from
	 * to color2 at to.
	 */
	Vector3 from;
	Vector3 to;
	Vector3 color1;
	Vector3 color2;

	/**
	 * Constructor.
	 * @param from origin
	 * @param to end
	 * @param color1 color at origin
	 * @param color2 color at end
	 */
	public Capsule(Vector3 from, Vector3 to, Vector3 color1, Vector3 color2) {
		this.from = from;
		this.to = to;
		this.color1 = color1;
		this.color2 = color2;
	}
}
