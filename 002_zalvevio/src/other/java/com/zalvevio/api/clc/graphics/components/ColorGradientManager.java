/*
 * Holds an ordered catalogue of color gradients built once when the class loads, and exposes one
 * of them separately as the rainbow. The static block adds entries in the order that getGradients
 * returns them, so inserting an entry shifts the index of every later one. getLighter and
 * getLittleLighter blend a color toward white to make the paler variants used by several entries.
 */
package com.zalvevio.api.clc.graphics.components;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

public class ColorGradientManager {
	
	/**
	 * Only the static block adds to this list, so its insertion order is the order getGradients
	 * returns.
	 */
	private static List<ColorGradient> defaultColorGradients = new LinkedList<ColorGradient>();
	
	/**
	 * This is the same instance that is added to the list as its 25th entry (index 24), so
	 * identity comparisons against it match that entry.
	 */
	private static ColorGradient rainbow;

	static {
		
		 // Violet is full red and full blue with no green, and it serves as the last stop of the
		 // spectrum gradients.
		 Color violet = new Color(1.0f, 0, 1.0f);
		
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, Color.BLACK,
		 Color.RED }));
		 
		 defaultColorGradients.add(new StepColorGradient(new Color[] { Color.BLUE, Color.BLACK,
		 Color.RED }));
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, Color.RED }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, violet, Color.RED }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, Color.WHITE, Color.RED }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { getLighter(Color.BLUE), Color.WHITE, getLighter(Color.RED) }));
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLACK, Color.WHITE }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.RED, Color.WHITE }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, Color.WHITE }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.GREEN, Color.WHITE }));

		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { getLighter(Color.RED), Color.WHITE }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { getLighter(Color.BLUE), Color.WHITE }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { getLighter(Color.GREEN), Color.WHITE }));

		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLACK, Color.RED }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLACK, Color.GREEN }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLACK, Color.BLUE }));
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { 
				 Color.BLACK, Color.RED, Color.YELLOW }));
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { 
				 Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN }));
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { 
				 Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, violet }));

		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { 
				 getLighter(Color.RED), getLighter(Color.YELLOW), getLighter(Color.GREEN), getLighter(Color.CYAN), getLighter(Color.BLUE), getLighter(violet) }));

		 defaultColorGradients.add(new StepColorGradient(new Color[] { 
				 Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, violet }));

		 defaultColorGradients.add(new StepColorGradient(new Color[] { 
				 getLighter(Color.RED), getLighter(Color.YELLOW), getLighter(Color.GREEN), getLighter(Color.CYAN), getLighter(Color.BLUE), getLighter(violet) }));


		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.GREEN, Color.RED }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[] { Color.BLUE, Color.YELLOW }));

		 // The rainbow is built before it is added so that getRainbow can return the exact list
		 // entry. It uses the quarter-white blend, which makes it paler than the plain spectrum
		 // and darker than the half-white one.
		 rainbow = new SmoothColorGradient(new Color[] {
				 getLittleLighter(Color.RED), getLittleLighter(Color.YELLOW), getLittleLighter(Color.GREEN), 
				 getLittleLighter(Color.CYAN), getLittleLighter(Color.BLUE), getLittleLighter(violet)	 
		 });

		 defaultColorGradients.add(rainbow);
		 
		 defaultColorGradients.add(new SmoothColorGradient(new Color[]{ Color.BLUE, Color.BLACK, Color.RED }, new float[]{ 0f, 0.01f, 1f }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[]{ Color.BLUE, Color.BLACK, Color.RED }, new float[]{ 0f, 0.99f, 1f }));
		 defaultColorGradients.add(new SmoothColorGradient(new Color[]{ Color.BLUE, Color.BLACK, Color.BLACK, Color.RED }, new float[]{ 0f, 0.01f, 0.99f, 0.1f }));

		 defaultColorGradients.add(new SmoothColorGradient(new Color[]{ Color.GREEN, Color.YELLOW, Color.YELLOW, Color.RED }, new float[]{ 0f, 0.01f, 0.99f, 0.1f }));
	}
	
	public static ColorGradient[] getGradients() {
		// toArray fills a freshly sized array on every call, so callers may reorder or overwrite
		// it without affecting the list. The gradient objects themselves are shared.
		return defaultColorGradients.toArray(new ColorGradient[defaultColorGradients.size()]);
	}
	
	public static ColorGradient getRainbow() {
		return rainbow;
	}
	
	/**
	 * Each component is averaged with 1.0, which halves its distance to white: blue (0, 0, 1)
	 * becomes (0.5, 0.5, 1). getColorComponents omits alpha, so the result is opaque.
	 */
	private static Color getLighter(Color color) {
		float[] comp = color.getColorComponents(null);
		for (int i = 0; i < comp.length; i++) {
			comp[i] = (float) (0.5f * comp[i] + 0.5f);
		}
		return new Color(comp[0], comp[1], comp[2]);
	}
	
	/**
	 * The color is weighted 3:1 against white, moving it a quarter of the way toward white: red
	 * (1, 0, 0) becomes (1, 0.25, 0.25).
	 */
	private static Color getLittleLighter(Color color) {
		float[] comp = color.getColorComponents(null);
		for (int i = 0; i < comp.length; i++) {
			comp[i] = (float) (0.75f * comp[i] + 0.25f);
		}
		return new Color(comp[0], comp[1], comp[2]);
	}

}
