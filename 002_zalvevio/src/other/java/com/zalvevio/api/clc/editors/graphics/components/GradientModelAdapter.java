/*
 * Supplies empty GradientModelListener callbacks so that a subclass overrides only the
 * notifications it needs.
 */
package com.zalvevio.api.clc.editors.graphics.components;

/**
 * Adapter for GradientModelListener.
 */
public abstract class GradientModelAdapter implements GradientModelListener {

	public void stringsChanged() {
	}

	public void gradientChanged() {
	}

	public void limitChanged() {
	}

	public void changeStarting() {
	}

	public void changeEnding() {
	}

}
