/*
 * Supplies report graphics that render without a display. For each report graphics element it
 * looks up a headless plot export provider in a shared registry, first by the element's editor
 * class key and then by its linked object, and wraps the provider as output graphics. If no
 * provider matches, it returns output that draws a "not supported" text notice instead. The static
 * block fills the registry once, when the class is initialized, and createCanvas gives a canvas
 * that collects root nodes, tracks their combined bounds and paints them in insertion order onto a
 * supplied Graphics2D.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderByEditorClassKey;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistrant;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistry;
import com.zalvevio.api.clc.graphics.framework.CanvasIF;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.graphics.graph.headless.HeadlessDotPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessFunctionPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessMAScatterPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessXYScatterPlotExportProvider;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class HeadlessReportGraphics implements ReportGraphicsContext {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, HeadlessReportGraphics.class);

	static {
		// These registrations run once, at class initialization, so the built-in providers are in
		// the shared registry before any lookup through this class.
		HeadlessPlotExportProviderRegistry.register(new HeadlessDotPlotExportProvider());
		HeadlessPlotExportProviderRegistry.register(new HeadlessFunctionPlotExportProvider());
		HeadlessPlotExportProviderRegistry.register(new HeadlessMAScatterPlotExportProvider());
		HeadlessPlotExportProviderRegistry.register(new HeadlessXYScatterPlotExportProvider());		
		// This extra provider set is optional; if the class is absent from the classpath, only the
		// built-in providers above are registered.
		registerProviderClass("com.zalvevio.main.base.graph.MainHeadlessPlotExportProviders");
	}

	/**
	 * Loads the named class reflectively through its no-argument constructor and registers every
	 * provider it returns. A missing class is skipped silently, while other reflective failures or
	 * an instance of the wrong type are logged rather than thrown, so static initialization goes
	 * on.
	 */
	private static void registerProviderClass(String name) {
		try {
			Class<?> provCls = Class.forName(name);
			HeadlessPlotExportProviderRegistrant prov = (HeadlessPlotExportProviderRegistrant) provCls.getDeclaredConstructor().newInstance();
			for (HeadlessPlotExportProvider p : prov.getExportProviders())
				HeadlessPlotExportProviderRegistry.register(p);
		} catch (ClassNotFoundException e) {
			// not there
		} catch (ReflectiveOperationException e) {
			logger.error("Error instantiating", e);	
		} catch (ClassCastException e) {
			logger.error("Invalid instance", e);
		}
	}

	private final ApplicationContext context;

	public HeadlessReportGraphics(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public ClcOutputGraphicsIF getOutputGraphics(ReportGraphicsElement graphicsElement) {
		// A null provider means neither the editor key nor the origin object matched any
		// registered provider.
		HeadlessPlotExportProvider provider = findProvider(graphicsElement);
		if(provider == null)
			return UnsupportedGraphics.INSTANCE;
		return new ProviderGraphics(context, provider);
	}

	/**
	 * Finds a provider by the element's editor class key, falling back to its origin object.
	 */
	private HeadlessPlotExportProvider findProvider(ReportGraphicsElement graphicsElement) {		
		// The editor key is tried first; a null key, or a key no provider claims, falls through to
		// matching on the origin object.
		String cl = graphicsElement.getEditorClassKey();
		if (cl != null) {
			HeadlessPlotExportProvider found = findProviderByEditorKey(cl);
			if (found != null) {
				return found;
			}
		}

		ClcObject linkTo = graphicsElement.getOriginLink();
		return findProviderForObject(linkTo);
	}

	/**
	 * Only providers that implement the editor-class-key interface are asked. No match gives null,
	 * one match is returned directly, and several matches log a warning and return the first in
	 * registry iteration order.
	 */
	private HeadlessPlotExportProvider findProviderByEditorKey(String cl) {
		Collection<HeadlessPlotExportProvider> all = HeadlessPlotExportProviderRegistry.getPlotExportProviders();
		Collection<HeadlessPlotExportProvider> found = new ArrayList<>();
		for (HeadlessPlotExportProvider provider : all) {
			if (!(provider instanceof HeadlessPlotExportProviderByEditorClassKey))
				continue;
			HeadlessPlotExportProviderByEditorClassKey d = (HeadlessPlotExportProviderByEditorClassKey) provider;
			if (d.supports(cl)) {
				found.add(provider);
			}
		}
		
		// For example, if two providers both support the key, the warning lists both and the first
		// one collected is used.
		if (found.size() == 1)
			return found.iterator().next();
		if (found.isEmpty())
			return null;
		logger.warn("Multiple handlers of " + cl + ": " + found + "; picking the first");
		return found.iterator().next();		
	}

	/**
	 * Uses the same zero, one or many rule as the editor-key lookup, but asks every registered
	 * provider whether it supports the linked object.
	 */
	private HeadlessPlotExportProvider findProviderForObject(ClcObject linkTo) {
		Collection<HeadlessPlotExportProvider> all = HeadlessPlotExportProviderRegistry.getPlotExportProviders();
		Collection<HeadlessPlotExportProvider> found = new ArrayList<>();
		for (HeadlessPlotExportProvider provider : all) {
			if (provider.supports(linkTo)) {
				found.add(provider);
			}
		}
		
		if (found.size() == 1)
			return found.iterator().next();
		if (found.isEmpty())
			return null;
		logger.warn("Multiple ways of handling " + linkTo.getClass().getSimpleName() + ": " + found + "; picking the first");
		return found.iterator().next();		
	}


	@Override
	public PageSetupModel getPageSetupModel() {
		// Each call returns a new default page setup, so callers can change it without affecting
		// one another.
		return new PageSetupModel();
	}

	/**
	 * Fallback output for elements with no provider; it holds no state, so one shared instance
	 * serves all callers.
	 */
	private static class UnsupportedGraphics implements ClcOutputGraphicsIF {
		public static final UnsupportedGraphics INSTANCE = new UnsupportedGraphics();
		@Override
		public RootDrawingNode[] getInactiveGraphics(ClcObject[] selectedObjects) {
			// A null or empty selection gives an empty array, and only the first selected object
			// gets a notice.
			if (selectedObjects == null || selectedObjects.length == 0)
				return new RootDrawingNode[0];
			ClcObject orig = selectedObjects[0];
			return new RootDrawingNode[] { new UnsupportedNoticeNode(orig) };
		}

		private static class UnsupportedNoticeNode extends RootDrawingNode {
			private final TextNode label;

			public UnsupportedNoticeNode(ClcObject orig) {
				String name = "'" + orig.getName() + "' (" + orig.getClass().getSimpleName() + ")";
				label = new TextNode("Display of " + name + " is not supported",
						Float.POSITIVE_INFINITY, 0);
				addChild(label);
			}

			@Override
			public void cleanup() {
				// The label is cleaned up before the parent node's own cleanup runs.
				label.cleanup();
				super.cleanup();
			}

			@Override
			protected void setSize() {

				// Layout is refreshed first so the width and height read next match the current
				// text; for a label width of 300, the horizontal values passed are -50.0 and
				// 250.0.
				label.refreshLayoutInfo();
				setSize(-50.0 , label.getWidth() - 50.0, -10, label.getHeight());
			}
		}
	}

	/**
	 * Adapts a single provider to the output graphics interface, passing the application context
	 * through to every drawing request.
	 */
	private static class ProviderGraphics implements ClcOutputGraphicsIF {
		private final ApplicationContext context;
		private final HeadlessPlotExportProvider provider;

		public ProviderGraphics(ApplicationContext context, HeadlessPlotExportProvider provider) {
			this.context = context;
			this.provider = provider;
		}

		@Override
		public RootDrawingNode[] getInactiveGraphics(
				ClcObject[] selectedObjects) {
			// Only the first selected object is drawn, so callers must pass at least one.
			ClcObject top = selectedObjects[0];
			HeadlessPlotExportInput input = new HeadlessPlotExportInput(context, top, 1.0f);
			return provider.createGraphics(input).getRootDrawingNodes();
		}

		@Override
		public String toString() {
			// Reports the wrapped provider's simple class name, which keeps log output short and
			// readable.
			return provider.getClass().getSimpleName();
		}		
	}

	@Override
	public CanvasIF createCanvas() {
		return new NodeBoundsCanvas();
	}

	/**
	 * Canvas without a Swing component: it has no root component, its zoom is fixed at 1 and
	 * repaint requests are ignored, so it serves only for measuring and painting nodes.
	 */
	private static class NodeBoundsCanvas implements CanvasIF {
		private final List<RootDrawingNode> nodes = new ArrayList<>();

		/**
		 * The bounds start at zero, so the extent always includes the origin; one node spanning x
		 * 10 to 110 gives minX 0, maxX 110 and a width of 110.
		 */
		private double minX, maxX, minY, maxY;

		@Override
		public void repaint(DrawingLayer origin) {
			// ignored
		}

		@Override
		public void addChild(RootDrawingNode node) {
			minX = Math.min(minX, node.getMinX());
			maxX = Math.max(maxX, node.getMaxX());
			minY = Math.min(minY, node.getMinY());
			maxY = Math.max(maxY, node.getMaxY());

			nodes.add(node);
		}

		@Override
		public void removeChild(RootDrawingNode node) {
			// Bounds only grow: removing a node leaves minX, maxX, minY and maxY unchanged.
			nodes.remove(node);
		}

		@Override
		public Component getRootComponent() {
			return null;
		}

		@Override
		public double getZoomFactor() {
			return 1;
		}

		@Override
		public int getWidth() {
			// The cast truncates, so an extent of 110.7 gives a width of 110.
			return (int) (maxX - minX);
		}

		@Override
		public int getHeight() {
			return (int) (maxY - minY);
		}

		@Override
		public DrawingResult paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;

			// The clip and a copy of the transform are saved so the finally block can restore the
			// caller's state, even when drawing returns early or throws.
			Shape oldClip = g2d.getClip();
			AffineTransform oldTransform = (AffineTransform) g2d.getTransform().clone();
			try {
				DrawingLayer display = null;
				g2d.setRenderingHints(GraphicNodeCommons.GENERAL_HINTS);
				g2d.scale(1, 1);
				g2d.translate(0, 0);
				// This transform snapshot is passed to every node, so all nodes are drawn against
				// the same base transform.
				AffineTransform transform = (AffineTransform) g2d.getTransform().clone();

				final int size = nodes.size();
				for (int i = 0; i < size; i++) {
					DrawingResult r = nodes.get(i).draw(g2d, false, display, transform);
					// Drawing stops at the first result other than NORMAL, which is returned at
					// once; later nodes are not drawn.
					if (r != DrawingResult.NORMAL) {
						return r;
					}
				}
			} finally {
				g2d.setTransform(oldTransform);
				g2d.setClip(oldClip);
			}
			return DrawingResult.NORMAL;
		}

		@Override
		public Rectangle getBounds() {
			// The rectangle starts at the truncated minimum corner and uses the same truncated
			// width and height as getWidth and getHeight.
			return new Rectangle((int) minX, (int) minY, getWidth(), getHeight());
		}		
	}
}
