/*
 * Shows a Report, or the report of a ReportSource, as a vertical stack of drawing nodes on a
 * canvas. layoutReport clears the canvas and rebuilds the nodes from the report's elements,
 * recursing into composite elements and advancing the shared offsetY cursor. It runs at
 * initialization, on report events, on text layout side-panel changes and when the scroll pane is
 * resized. A canvas mouse listener moves keyboard focus between Focusable nodes and installs the
 * focused node's transfer handler, which getTransferHandler and the clipboard checks then read.
 * The first node of each graphics element gets a listener that opens the plot in a new editor on
 * double click or through an "Open graph" context action.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.editors.dotplot.DotPlotRootNode;
import com.zalvevio.api.clc.editors.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.AbstractPlotFrameNode;
import com.zalvevio.api.clc.editors.graph.DefaultPlotOverlayNode;
import com.zalvevio.api.clc.editors.graph.FunctionPlotEditor;
import com.zalvevio.api.clc.editors.graph.FunctionPlotSidePanelModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.editors.report.toc.ReportTOCModel;
import com.zalvevio.api.clc.editors.report.toc.ReportTOCView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.components.Focusable;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.ReportPrinter;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportEvent;
import com.zalvevio.api.free.datatypes.report.ReportSource;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;

public class ReportEditor extends AbstractGraphicsEditor {
	
	/**
	 * Used to log reflection failures when a graph is opened in a new window.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ReportEditor");
	
	private ObjectListener reportListener;
	private ClcCanvas panel;
	/**
	 * Key under which the text layout model is stored in and restored from the editor State.
	 */
	private static final String UKEY_PROTEINREPORT_SIDEPANELMODEL = "proteinReportSidePanelModel";
	
	/**
	 * Current element list; it is fetched again on each ReportEvent before the relayout.
	 */
	private List<ReportElement> reportElements;
	/**
	 * Holds the nodes made for link, string, text, table and graphics elements in the current
	 * layout; it is used for focus hit testing and cleanup and is emptied on every relayout.
	 */
	private List<RootDrawingNode> reportNodes = new ArrayList<RootDrawingNode>();
	
	/**
	 * Node that currently has keyboard focus, or null; its selection decides hasSelection.
	 */
	private Focusable keyboardFocusOwner = null;

	/**
	 * Running vertical position shared by every recursive addReportElements call; layoutReport
	 * resets it to 10 before each rebuild.
	 */
	private double offsetY = 0.0;
	/**
	 * Space above text-like nodes; their height counts it twice, once above and once below.
	 */
	private int verticalSpacing = 10;

	private TextLayoutModel textLayoutModel;
	private Report report;
	private ReportTOCView tocView;
	
	public Report getReport() {
		return report;
	}
	
	@Override
	public boolean isDefaultEditor() {
		return true;
	}

	@Override
	public boolean isDefaultEditor(Class<?>[] classes) {
		// Only a single class that is a Report subtype qualifies here, while canEdit also accepts
		// ReportSource.
		return classes != null && classes.length == 1 && Report.class.isAssignableFrom(classes[0]);
	}
	
	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		if (report != null) {
			// Detaching the listener stops report events from triggering layouts after cleanup.
			report.removeListener(reportListener);
		}
		if (reportNodes != null) {
			Iterator<RootDrawingNode> iter = reportNodes.iterator();
			while (iter.hasNext()) {
				RootDrawingNode node = iter.next();
				// Each node is cleaned up before the list is emptied.
				node.cleanup();
			}
			reportNodes.clear();
		}
	}

	@Override
	protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace workspace) {
		super.initGraphicsEditorInstance(manager, objects, workspace);
		panel = getCanvas();
		panel.setStretchMode(ClcCanvas.STRETCH_XY);

		// Only the first object is used; a ReportSource is unwrapped, anything else is cast to
		// Report.
		ClcObject object = objects[0];
		if (object instanceof ReportSource) {
			report = ((ReportSource) object).getReport();
		} else {
			report = (Report) object;
		}

		reportListener = new ObjectListener() {
			
			@Override
			public void eventOccurred(ObjectEvent event) {
				// Events that arrive after the editor stops being valid are ignored.
				if (!isValid()) {
					return;
				}
				if (event instanceof ReportEvent) {
					reportElements = report.getReportElements();
					layoutReport();
					revalidate();
				}
			}
		};
		report.addListener(reportListener);
		
		// The elements must be set before the first layoutReport call further down.
		reportElements = report.getReportElements();

		textLayoutModel = new TextLayoutModel();
		textLayoutModel.setExpanded(true);
		TextLayoutView textLayoutView = new TextLayoutView(textLayoutModel);
		textLayoutView.setIncludeBold(false);
		textLayoutView.setIncludeFont(true);

		final ReportTOCModel tocModel = new ReportTOCModel();
		tocModel.setExpanded(true);
		tocView = new ReportTOCView(tocModel, this);
		
		// tocView must exist before layoutReport, because laying out captioned composites adds TOC
		// entries to it.
		addSidePanelView(tocView);
		addSidePanelView(textLayoutView);

		// Zoom is set before layout because addReportElements divides the viewport width by the
		// canvas zoom factor.
		adjustCanvasZoomFactor();
		
		layoutReport();
		textLayoutModel.addSidePanelListener(new SidePanelListener() {
			public void modelChanged(SidePanelModel source, SidePanelEvent event) {
			if (!isValid()) {
				return;
			}
			// Events marked as making no visual change skip the costly rebuild.
			if (event instanceof SidePanelNoVisualChangeEvent) {
				return;
			}
			// A font change alters the zoom, which alters the usable width, so zoom is recomputed
			// before relayout.
			adjustCanvasZoomFactor();
			layoutReport();
			revalidate();
		}
		}, true);

		// The viewport width bounds maxWidth, so a resize needs a full relayout.
		getScrollPane().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (!isValid()) {
					return;
				}
				layoutReport();
				revalidate();
			}
		});
		
		getCanvas().addCanvasMouseInputListener(new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Focus changes only in select mode.
				if (getMouseMode() != MouseMode.SELECT_MODE) {
					return;
				}
				ClcMouseEvent me = (ClcMouseEvent)e;
				// first check if we are still inside the focus owner
				if (keyboardFocusOwner != null) {
					// A click inside the current owner keeps its focus and skips the clipboard
					// update.
					if (isInsideNode(me, (RootDrawingNode) keyboardFocusOwner)) {
						return;
					} 
                    // The old owner gives up focus and its transfer handler is removed before a
                    // new owner is searched for.
                    keyboardFocusOwner.focusLost(getScrollPane().getInputMap(), getScrollPane().getActionMap());
					getScrollPane().setTransferHandler(null);
					keyboardFocusOwner = null;
				}
				// Every Focusable node under the click gains focus in list order, and the last
				// match stays as the owner.
				int size = reportNodes.size();
				for (int i = 0; i < size; i++) {
					RootDrawingNode node = reportNodes.get(i);
					if (node instanceof Focusable) {
						if (isInsideNode(me, node)) {
							getScrollPane().setTransferHandler(((Focusable) node).focusGained(getScrollPane().getInputMap(), getScrollPane().getActionMap()));
							keyboardFocusOwner = (Focusable) node;
						}
					}
				}
				// Clipboard actions are refreshed because hasSelection depends on the focus owner.
				manager.getActionManager().updateClipBoardActions();
			}
		});
		
		// Plugin help is set only when the report names a help set.
		String helpSetName = report.getHelpSetName();
		if (helpSetName != null) {
			setPluginHelp(HelpFetcher.fetchHelpBrooker(helpSetName),
					HelpFetcher.fetchHelpReferenceForWorkbenchActions(report.getHelpSetId()));
		}
	}

	private void adjustCanvasZoomFactor() {
		// zoom the canvas so that text is shown at the font size chosen in the side panel
		getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
	}
	
	private void layoutReport() {
		// No rebuild happens inside a model update block.
		if (isInModelUpdateBlock()) {
			return;
		}

		// A rebuild starts from an empty canvas and node list, with a 10-unit top margin.
		panel.removeAllChildren();
		reportNodes.clear();
		offsetY = 10.0;
		// The top level starts at level 0 with an empty numbering prefix and the side-panel font.
		addReportElements(reportElements, 0, "", textLayoutModel.getFont());
	}

	private boolean isInsideNode(ClcMouseEvent me, RootDrawingNode node) {
		// The mouse point is made node-local by subtracting the node's full offset before the hit
		// test.
		return node.isInside(me.getDoubleX() - node.getFullOffsetX(), me.getDoubleY() - node.getFullOffsetY());
	}

	// adds nodes for the elements below offsetY, recursing into composite elements
	private void addReportElements(List<ReportElement> reportElements, int level, String prefix, Font editorFont) {
		// Iteration runs over a copy of the list.
		List<ReportElement> list = new ArrayList<ReportElement>(reportElements);
		// Usable width in canvas units, at least 200: a viewport 850 wide at zoom 2 gives
		// (850-50)/2 = 400.
		double maxWidth = Math.max(200, (getScrollPane().getViewPortWidth() - 50) / getScrollPane().getCanvas().getZoomFactor());
		// Graphics are capped at two thirds of the width and at 500: width 400 gives 266.7 wide
		// and 177.8 high.
		double maxScaleX = Math.min(maxWidth * 2.0 / 3.0, 500);
		double maxScaleY = maxScaleX * 2.0 / 3.0;
		double maxChildWidth = 0.0;
		// Numbers captioned composites from 1 within this call only, so each nesting level counts
		// separately.
		int caption = 1;
		for (int i = 0; i < list.size(); i++) {
			// Height stays 0 for hidden or unmatched elements, so offsetY does not move for them.
			double height = 0.0;
			ReportElement re = list.get(i);
			if (re instanceof ReportLinkElement) {
				ReportLinkElement rle = (ReportLinkElement) re;
				if (rle.getonScreenVisibility()) {
					ReportLinkNode node = new ReportLinkNode(rle, this);
					node.setLinkURL(rle.getURL());
					node.setFont(editorFont);
					node.setOffset(5.0, (offsetY) + verticalSpacing);
					// Height includes spacing above and below: a node 20 high advances offsetY by
					// 40.
					height = node.getHeight() + 2*verticalSpacing;
					panel.addChild(node);
					reportNodes .add(node);
				}
			} else if (re instanceof ReportStringElement) {
				ReportStringElement rse = (ReportStringElement) re;
				if (rse.getonScreenVisibility()) {
					ReportStringNode node = new ReportStringNode(rse);
					node.setFont(editorFont);
					node.setOffset(5.0, (offsetY) + verticalSpacing);
					height = node.getHeight() + 2*verticalSpacing;
					panel.addChild(node);
					reportNodes.add(node);
				}
			}
			// The checks from here on are separate ifs, so for an element matching more than one
			// type the last matching branch sets the height.
			if (re instanceof ReportTextElement) {
				ReportTextElement rte = (ReportTextElement) re;
				// Text elements with ID "BLAST" have no width limit and open the default
				// BlastOutput editor for their origin.
				boolean addInteraction = "BLAST".equals(rte.getID());
				ReportTextNode node;
				if (addInteraction) {
					node = new ReportTextNode(rte, rte.getFont());
				} else {
					node = new ReportTextNode(rte, (float) maxWidth, rte.getFont());
				}
				node.setFont(editorFont);
				node.setOffset(5.0, (offsetY) + verticalSpacing);
				panel.addChild(node);
				reportNodes.add(node);
				height = node.getHeight() + 2*verticalSpacing;
				if (addInteraction) {
					Editor editor = manager.getEditorManager().getDefaultEditor(new Class[]{BlastOutput.class});
					addMouseInputListener(node, new ClcObject[] { re.getOriginLink() }, editor);
				}
			}
			if (re instanceof ReportTableElement) {
				ReportTableNode node = new ReportTableNode(re, this, manager, maxWidth);
				node.setFont(editorFont);
				// Tables sit at offsetY with no spacing above, though their height still adds
				// twice the spacing.
				node.setOffset(5.5, offsetY);
				height = node.getHeight() + 2*verticalSpacing;
				maxChildWidth = Math.max(maxChildWidth, node.getWidth());
				reportNodes.add(node);
				panel.addChild(node);
			}
			if (re instanceof ReportGraphicsElement) {
				// dont draw empty plots...
				if (re.getOriginLink() instanceof Plot) {
					Plot plot = (Plot) re.getOriginLink();
					if (plot.getSeriesCount() == 0) {
						continue;
					}
				}
				ClcOutputGraphicsIF graphicsEditor = ReportGraphicsEngine.getEditor(manager, (ReportGraphicsElement) re);
				ClcObject[] objects = new ClcObject[] { re.getOriginLink() }; 
				// One graphics element can give several root nodes, which are stacked at the same
				// offset.
				RootDrawingNode[] gs = graphicsEditor.getInactiveGraphics(objects, getManager());
				double childHeight = 0.0;
				double minX = 0.0;
				double minY = 0.0;
				for (int k = 0; k < gs.length; k++) {
					gs[k].setMaxScaleX(maxScaleX);
					gs[k].setMaxScaleY(maxScaleY);
					gs[k].setScale(maxScaleX, maxScaleY);
					reportNodes.add(gs[k]);
					// Only the first node gets the open-graph listener.
					if (k == 0) {
						addMouseInputListener(gs[k], objects, (Editor) graphicsEditor);
					}
					// set font name
					if (gs[k] instanceof AbstractPlotFrameNode) {
						AbstractPlotFrameNode node = (AbstractPlotFrameNode)gs[k];
						node.setFontName(editorFont.getName());
						node.redraw();
					} else if (gs[k] instanceof AbstractPlotContentNode) {
						AbstractPlotContentNode node = (AbstractPlotContentNode)gs[k];
						node.setFontName(editorFont.getName());
						node.redraw();
					} else if (gs[k] instanceof DotPlotRootNode) {
						DotPlotRootNode node = (DotPlotRootNode)gs[k];
						node.setFontName(editorFont.getName());
					} else if (gs[k] instanceof DefaultPlotOverlayNode) {
						DefaultPlotOverlayNode node = (DefaultPlotOverlayNode)gs[k];
						node.redraw();
					}
					// childHeight is the tallest extent; minX and minY start at 0, so only
					// negative minima shift the nodes.
					childHeight = Math.max(childHeight, (gs[k].getMaxY() - gs[k].getMinY()));
					minX = Math.min(minX, gs[k].getMinX());
					minY = Math.min(minY, gs[k].getMinY());
				}
				for (int k = 0; k < gs.length; k++) {
					// Every node gets the same offset, which keeps layers aligned: minY -15 places
					// them at offsetY+15, so their top meets offsetY.
					gs[k].setOffset((5.0 - minX), offsetY - minY);
					panel.addChild(gs[k]);
				}
				// No spacing is added around graphics.
				height = childHeight;
			}
			if (re instanceof ReportCompositeElement) {
				ReportCompositeElement reportCompositeElement = (ReportCompositeElement) re;
				if (reportCompositeElement.getOnScreenVisibility()) {
					reportCompositeElement.setFontName(editorFont.getName());
					List<ReportElement> reportElementsInList = new ArrayList<ReportElement>(reportCompositeElement.getReportElementList());
					String childPrefix = prefix;
					// Prefix "2.", counter 3 and caption "Title" give the header "2.3 Title" and
					// the child prefix "2.3."; the header is prepended as a string element with
					// the header type for this level and added to the TOC at the current position.
					if (reportCompositeElement.getCaption() != null && 0 < reportCompositeElement.getCaption().length()) {
						childPrefix += caption++;
						String s = childPrefix + " " + reportCompositeElement.getCaption();
						childPrefix += ".";
						reportElementsInList.add(0, new ReportStringElement(s, ReportStringElement.HEADER_TYPES[level]));
						tocView.addEntry(childPrefix, s, offsetY + verticalSpacing, level);
					}
					// The recursion advances the shared offsetY itself, so the composite's own
					// height stays 0.
					addReportElements(reportElementsInList, level+1, childPrefix, editorFont);
				}
			}
			offsetY += height;
		}
		// A zero-size node at the current offsetY is added at the end of every call, nested ones
		// included; it is not put in reportNodes, so it is neither hit-tested nor cleaned up.
		RootDrawingNode node = new RootDrawingNode() {

			@Override
			protected void setSize() {
				setSize(0.0, 0.0, 0.0, 0.0);
			}}; 
		node.setOffset(0.0, offsetY);
		panel.addChild(node);
	}

	@Override
	public ActionGroup getContextGroup() {
		return super.getContextGroup();
	}

	private void addMouseInputListener(AbstractDrawingNode node, ClcObject[] objects, Editor editor) {
		// Each node gets its own listener bound to its objects and editor.
		MouseInputAdapter listener = new RightClickGraphAction(editor, objects);
		node.addMouseInputListener(listener);
	}

	@Override
	public boolean canDoMode(MouseMode mode) {
		return mode == MouseMode.PAN_MODE || mode == MouseMode.SELECT_MODE || mode == MouseMode.HYPERLINK_MODE;
	}

	@Override
	public boolean canEdit(Class<?>[] classes) {
		if (classes == null || classes.length != 1) {
			return false;
		}
		// Unlike isDefaultEditor, ReportSource classes are accepted too.
		if (Report.class.isAssignableFrom(classes[0]) || ReportSource.class.isAssignableFrom(classes[0])) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Per-node listener: hovering switches to hyperlink mode, a double click or a popup opens the
	 * graph.
	 */
	private final class RightClickGraphAction extends MouseInputAdapter {

		private final Editor editor; 
		private final ClcObject[] input;
		private final DefaultClcAction showGraphAction;
		private ActionGroup contextGroup;

		private RightClickGraphAction(Editor editor, ClcObject[] input) {
			this.editor = editor;
			this.input = input;
			// The context action calls back into showGraphInNewWindow with this listener's input
			// and editor.
			showGraphAction = new OpenGraphAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showGraphInNewWindow(input, editor);
				}
			});
		}

		//listen to click events and open graph in new window on double click
		@Override
		public void mouseEntered(MouseEvent e) {
			setMouseMode(this, MouseMode.HYPERLINK_MODE);
		}
		@Override
		public void mouseExited(MouseEvent e) {
			// The "Open graph" entry is removed on exit, so it does not linger in the shared
			// context group.
			if (contextGroup != null) {
				contextGroup.removeAction(showGraphAction);
			}
			setMouseMode(this, null);
		}
		@Override
		public void mousePressed(MouseEvent e) {
			doRightClickGraph(e);
			super.mousePressed(e);
		}

		private void doRightClickGraph(MouseEvent e) {
			// AWT reports the popup trigger on press on some platforms and on release on others,
			// so both are checked.
			if (e.isPopupTrigger()) {
				addShowGraphAction();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				addShowGraphAction();
			}
			super.mouseReleased(e);
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// Hyperlink mode is set in mouseEntered, so a double click only acts while the pointer
			// is over the node.
			if (getMouseMode() == MouseMode.HYPERLINK_MODE) {
				if (e.getClickCount() == 2) {
					showGraphInNewWindow(input, editor);
				}
			}
		}

		private final void addShowGraphAction() {
			// Removing before adding keeps a single copy of the action after repeated popups.
			contextGroup = getContextGroup();
			contextGroup.removeAction(showGraphAction);
			contextGroup.addAction(showGraphAction);
		}

		private void showGraphInNewWindow(final ClcObject[] input, Editor editor) {
            try {
                // A fresh instance of the same editor class is made by reflection and opens the
                // input in the current workspace.
                Editor newEditor = (Editor) editor.getClass().newInstance();
				manager.getWorkspaceManager().getCurrentWorkspace().edit(input, newEditor);
                // For function plots the plot's histogram flag is copied to the new editor's side
                // panel later on the event thread; this is skipped if this editor has become
                // invalid.
                if (editor instanceof FunctionPlotEditor) {
                    final AbstractPlotEditor.SidePanelModels sidePanelModels = ((FunctionPlotEditor)newEditor).getSidePanelModels();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
							if (!isValid()) {
								return;
							}
                            FunctionPlotSidePanelModel functionPlotSidePanelModel = (FunctionPlotSidePanelModel)sidePanelModels.plotSidePanelModel;
                            functionPlotSidePanelModel.setShowAsHistogram(((FunctionPlot)input[0]).isHistogram());
                        }
                    });
                }
            } catch (InstantiationException e1) {
                // On reflection failure the error is logged and no editor opens.
                LOGGER.error("", e1);
            } catch (IllegalAccessException e1) {
                LOGGER.error("", e1);
            }
		}
	}
	
	/**
	 * Context menu action with a fixed name whose execute hands the event to the given listener.
	 */
	private static final class OpenGraphAction extends DefaultClcAction {

		private static final long serialVersionUID = 1L;
		private final ActionListener listener;
		
		public OpenGraphAction(ActionListener listener) {
			this.listener = listener;
		}

		@Override
		public String getClassKey() {
			return null;
		}

		@Override
		public String getName() {
			return "Open graph";
		}

		protected void execute(ActionEvent e) throws Exception {
			listener.actionPerformed(e);
		}
		
	}
	
	@Override
	public String getSideTitle() {
		return getName();
	}
	
    @Override
    public String getName() { 
        return "Report";
    }
    
    @Override
    public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/proteinreport");
    }

	// save and load state
	@Override
	public State getState() {
		State ret =  super.getState();
		// The text layout side-panel settings are stored in the editor state under the key.
		ret.put(UKEY_PROTEINREPORT_SIDEPANELMODEL, textLayoutModel.saveModel());
		return ret;
	}
	
	@Override
	public void setState(State state) {
		super.setState(state);
		// Reads the same child key that getState writes.
		textLayoutModel.loadModel(state.getChild(UKEY_PROTEINREPORT_SIDEPANELMODEL));
	}
	
	public TextLayoutModel getTextLayoutModel() {
		return textLayoutModel;
	}
	
	/**
	 * Scales are not set here; graphics scales are set during layout in addReportElements.
	 */
	@Override
	protected void setScales(boolean manual) {
	}

	@Override
	public boolean enableSVG() {
		return false;
	}
	
	@Override
	public void doPrint() {
		// Printing and preview use a ReportPrinter built from the report itself, not from the
		// canvas nodes.
		PrintDialog printDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] {PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(), "Print", "PrintGraphics", 1) {
			private static final long serialVersionUID = 1L;
			
			private AbstractPrinterGraphical getPrinter() {
				// Each confirm or preview press creates a new printer.
				return new ReportPrinter(report);
			}
			
			// override confirmPressed to perform a print
			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				getPrinter().print();
			}
			
			// override previewPressed to perform a print preview.
			@Override
			public void previewPressed() {
				super.previewPressed();
				getPrinter().preview();
			}
			
		};
		printDialog.setVisible(true);
	}

	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.editors.report.ReportEditor";
	}

	@Override
	public String getClcHelpId(){ 
		return report.getHelpSetId(); 
	}

	@Override
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		// Also resets the text layout side panel to its factory settings.
		textLayoutModel.setToFactory();
	}

	@Override
	public int getPreferredLocation() {
		return 18;
	}
	
	@Override
	public boolean hasSelection() {
		// Only the focused node's selection counts.
		return keyboardFocusOwner != null && keyboardFocusOwner.hasSelection();
	}
	
	@Override
	protected boolean canDoClipOperation(String clipKey) {
		// Needs both the ClipBoardSupport check and the superclass check to pass.
		return ClipBoardSupport.getCanDoOperation(true, false, false, false, clipKey) && super.canDoClipOperation(clipKey);
	}

	@Override
	protected final TransferHandler getTransferHandler() {
		ClcScrollPane sp = getScrollPane();
		// Returns the handler set by the last focus change, or null when there is no scroll pane.
		return sp==null ? null : sp.getTransferHandler();
	}

}
