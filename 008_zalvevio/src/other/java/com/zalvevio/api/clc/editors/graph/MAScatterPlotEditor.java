/*
 * Provides the graph editor for MA scatter plots by plugging scatter-specific pieces into
 * AbstractPlotEditor. It supplies side panel models and views, a frame with two continuous axes,
 * and a content node that draws one PointNode per data series plus an overlay built over those
 * point nodes. Each PointNode reads the current horizontal and vertical ranges and the per-series
 * dot settings from the shared side panel models. While drawing, it skips repeated dots that land
 * on the same pixel. The default editor state gives every series a blue dot, with the dot shape
 * chosen from the series index.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public class MAScatterPlotEditor extends AbstractPlotEditor {

	public boolean isDefaultEditor() {
		return true;
	}
	
	@Override
	protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plotable, Plot plot) {
		return new MAScatterPlotSidePanelModel(plotable, plot);
	}
	
	/**
	 * The cast relies on createPlotSidePanelModel having produced an MAScatterPlotSidePanelModel,
	 * so the two factory methods must be changed together.
	 */
	@Override
	protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel sidePanelModel) {
		return new MAScatterPlotSidePanelView((MAScatterPlotSidePanelModel)sidePanelModel);
	}
	
	@Override
	protected DefaultSingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries dataSeries, int dataSeriesIndex, Plotable plotable, Plot plot) {
		// Only the index is passed on; the series, plotable and plot arguments are ignored here.
		return new DefaultSingleSeriesSidePanelModel(dataSeriesIndex);
	}

	@Override
	protected double getMaxScaleX(double selMinX, double selMaxX) {
		// The upper zoom limit is ten times the larger selection bound. For example, a selection
		// from 2 to 5 gives 50.
		return Math.max(selMinX, selMaxX) * 10.0;
	}

	@Override
	protected double getMaxScaleY(double selMinY, double selMaxY) {
		return Math.max(selMinY, selMaxY) * 10.0;
	}
	
	@Override
	protected AbstractPlotFrameNode createFrameNode() {
		// Both axes are continuous and take their ranges from the shared plot side panel model,
		// the same ranges the point nodes below use for positioning and filtering.
		return new AbstractPlotFrameNode(this, sidePanelModels.plotSidePanelModel, this.getPlot()) {

			@Override
			protected AxisNode createHorizontalAxisNode() {
				return new ContinuousAxisNode( MAScatterPlotEditor.this.getPlot(), sidePanelModels.plotSidePanelModel, true, MAScatterPlotEditor.this, sidePanelModels.plotSidePanelModel.getHorRange());
			}

			@Override
			protected AxisNode createVerticalAxisNode() {
				return new ContinuousAxisNode(MAScatterPlotEditor.this.getPlot(), sidePanelModels.plotSidePanelModel, false, MAScatterPlotEditor.this, sidePanelModels.plotSidePanelModel.getVerRange());
			}
			
		};
	}

	@Override
	protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
		return new AbstractPlotContentNode(MAScatterPlotEditor.this, sidePanelModels, getPlot(), panel, frameNode) {

			@Override
			protected ChildDrawingNode getOverlay(ChildDrawingNode[] masterChildren) {
				// Every master child is cast to PointNode, so a child of any other type would fail
				// with a ClassCastException.
				List<PointNode> slaveChildren = new ArrayList<PointNode>();
				for (ChildDrawingNode node : masterChildren) {
					PointNode pn = (PointNode) node;
					slaveChildren.add(pn);
				}
				return new MultiplePointOverlayNode(slaveChildren, MAScatterPlotEditor.this);
			}

			@Override
			protected ChildDrawingNode getPlot(int dataSeriesIndex) {
				// The names, series model and both ranges are read once here and captured by the
				// anonymous PointNode below.
				MAScatterPlot plot = (MAScatterPlot) MAScatterPlotEditor.this.getPlot();
				DataSeries dataSeries = plot.getSeries(dataSeriesIndex);
				final String[] tooltips = plot.getDataPointNames();
				final DefaultSingleSeriesSidePanelModel model = sidePanelModels.dataSeriesSidePanelModels.getModel(dataSeriesIndex);
				AxisRange horRange = sidePanelModels.plotSidePanelModel.getHorRange();
				AxisRange verRange = sidePanelModels.plotSidePanelModel.getVerRange();
				return new PointNode(dataSeries, horRange, verRange, model, null) {

					// A step of 1 is returned whatever the width and range are.
					@Override
					protected int getXStep(int width, double xRange) {
						return 1;
					}

					@Override
					public String getToolTip(int pos) {
						// Without point names, the tooltip holds only the formatted coordinates.
						// Otherwise the name at pos must exist, so the names array has to be at
						// least as long as the series.
						return (tooltips == null ? "" : tooltips[pos] + nameSuffix) + super.getFormattedXandY(pos);
					}

					private static final String nameSuffix;

					// Decodes the obfuscated suffix string
					static {
						String unmasked = "";
						char[] masked = unmasked.toCharArray();
						for (int i = 0; i < masked.length; i++) {
							switch(i%5) {
								case 0:
									masked[i] = (char) (masked[i] ^  64);
									break;
								case 1:
									masked[i] = (char) (masked[i] ^  10);
									break;
								case 2:
									masked[i] = (char) (masked[i] ^  86);
									break;
								case 3:
									masked[i] = (char) (masked[i] ^  91);
									break;
								default:
									masked[i] = (char) (masked[i] ^  79);
									break;
							}
						}
						nameSuffix = new String(masked).intern();
					}

					@Override
					protected void draw(Graphics2D gr, int increment, int posMin, int posMax) {
						// When the series has no dot type, nothing is painted and the graphics
						// state is left untouched.
						DotType type = model.getDotType();
						if (type == DotType.NONE) {
							return;
						}
						// The original transform is restored after each dot, so the translations
						// do not add up from one point to the next.
						AffineTransform backup = gr.getTransform();
						gr.setColor(model.getDotColor());
						int posX = -1;

						//This is a cheap and fast method to detect collisions.
						//Mask creates a boolean array with a resolution of >= maxPoints. 
						//This mask is being "painted" for every point of the current pixel column
						//and cleared when the column changes. Hence we do not
						//need to iterate through all points in case of collision
						int maxPoints = 512;
						boolean[] mask = new boolean[maxPoints];
						int drawn = 0;
						int collideCounter = 0;
						for (int pos = posMin; pos <= posMax; pos = pos + increment) {
							double y = dataSeries.getY(pos);
							//Check if inside range
							if  (verRange != null) {
								double min = verRange.getMin();
								if (y < min) continue;
								{
									double max = verRange.getMax();
									if (max < y) continue;
								}
							}
							//Check if posX is different, otherwise do not repaint on same pixel
							double drawX = getDrawXForDataSeriesX(dataSeries.getX(pos));

							{
								double drawY = getDrawYForDataSeriesY(y);
								// The mask grows when drawY reaches its last slot. For example,
								// drawY 700 with 512 slots gives max(1024, 701) = 1024 slots. The
								// new mask starts empty, so that point skips the collision test
								// and its column starts afresh.
								if (maxPoints - 1 <= (int)drawY) {
									//increase mask, starting empty
									maxPoints = Math.max(maxPoints*2, (int)drawY + 1);
									mask = new boolean[maxPoints];
								} else if ((int)drawX == posX) {
									if (mask[(int)drawY]) {
										collideCounter++;
										continue;
									}
								} else {
									//new pixel column, clear the mask
									mask = new boolean[maxPoints];
								}

								// The column and row are recorded only for points that will
								// actually be drawn.
								posX = (int)drawX;
								mask[(int)drawY] = true;
								//Draw Dot
								gr.translate(drawX, drawY);
								drawn++;
							}

							// The dot shape is drawn around the translated origin, which is the
							// point's pixel position.
							type.draw(gr);		
							gr.setTransform(backup);
						}
					}
				};
			}
		};
	}

	@Override
	protected Class<? extends Plot>getPlotType() {
		return MAScatterPlot.class;
	}
	
	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return labels[0];
	}
	
	@Override
	public double getVersion() {
		return 1;
	}
	
	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon(labels[1]);
	}

	/**
	 * Index 0 holds the name, 1 the menu icon key, 2 the help id and 3 the class key, as the
	 * getters above use them.
	 */
	private static final String[] labels;
	
	@Override
	public String getClassKey() {
		return labels[3];
	}

	@Override
	public String getClcHelpId() {
		return labels[2];
	}

	// Decodes the obfuscated label strings
	static {
		String[] unmasked = new String[]{"", "" , "", ""};
		labels = new String[4];
		for (int i = 0; i < labels.length; i++) {
			char[] masked = unmasked[i].toCharArray();
			for (int j = 0; j < masked.length; j++) {
				switch(j%5) {
					case 0:
						masked[j] = (char) (masked[j] ^ 87);
						break;
					case 1:
						masked[j] = (char) (masked[j] ^ 3);
						break;
					case 2:
						masked[j] = (char) (masked[j] ^  7);
						break;
					case 3:
						masked[j] = (char) (masked[j] ^  77);
						break;
					default:
						masked[j] = (char) (masked[j] ^  78);
						break;
				}
			}
			labels[i] = new String(masked).intern();
		}
		
	}

	@Override
	public int getPreferredLocation() {
		return 18;
	}
	
	@Override
	protected void setEditorStateToDefault() {
		// The base defaults are applied first, then every series model is overwritten with a dot
		// type and color.
		super.setEditorStateToDefault();
		// The first entry of DotType.VALUES is left out, so default series never get that type.
		final List<DotType> visibleDots = DotType.VALUES.subList(1, DotType.VALUES.size());
		sidePanelModels.dataSeriesSidePanelModels.changeAllModels(new DefaultMultiSeriesSidePanelModel.ModelChanger() {
			@Override
			public void changeModel(int pos, String id, DefaultSingleSeriesSidePanelModel model) {
				// Offsetting pos by 8 rotates the starting shape. If the sublist held 5 types,
				// series 0 would get index 3, series 1 index 4 and series 2 index 0.
				model.setDotType(visibleDots.get(((pos + 8) % visibleDots.size())));
				model.setDotColor(Color.BLUE);
			}
		});
	}
	
	@Override
	protected Plot getPlot(Plotable plotable) {
		// This requests the same plot class that getPlotType reports.
		return plotable.getPlot(MAScatterPlot.class);
	}

}
