package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartConnectionLegendContainer;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartSeriesGroupLegendContainer;
import com.zalvevio.api.clc.graphics.barchart.legend.BarChartSeriesLegendContainer;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisInput;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.DiscreteAxisInput;
import com.zalvevio.api.clc.graphics.graph.DiscreteAxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;
import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A BarChartFrameNode providing the barchart frame, axes, legends, etc. The bars, connections, etc. are created by the factory methods
 * "createXNode", which subclasses may override.
 * 
 * Overall, the following assumption apply: No non-scalable drawings is made outside the native border bar for this node (the exception may be "legend texts").
 *
 */
public class BarChartFrameNode extends RootDrawingNode {
  
  /** Represents the horizontal-spacing between two groups. */
  private static final double DOMAIN_SPACING_FACTOR = 1.5;
  
  /** Represents how much the y-axis range should be extended if all values are positive. If no extension is set, then zero value will hit the top-border - this should be avoided if possible. */
  private static final double EXTEND_Y_AXIS_BY_FACTOR = 0.05;
  
  protected final BarChartDrawingEnvironment environment;
  /**
   * rebuild() replaces this before anything is drawn.
   */
  protected AxisRange horRange = AxisRange.createNonEmptyRange(1, 2); //Just a temporary convenient default value (must be overwritten, however).
  protected AxisRange verRange = AxisRange.createNonEmptyRange(3, 4); //Just a temporary convenient default value (must be overwritten, however).
  protected final RectangleNode frameNode;
  protected StringNode titleNode;
  protected DiscreteAxisNode xAxisNode;
  protected ContinuousAxisNode yAxisNode;
  protected BarChartContentNode contentNode;
  protected BarChartConnectionsNode connectionsNode;
  protected BarChartGroupMarkersNode groupMarkersNode;
  protected LegendContainer seriesLegendContainer;
  protected LegendContainer seriesGroupLegendContainer;
  protected LegendContainer connectionLegendContainer;
  protected final AxisNode.AxisNodeEnvironment axisNodeEnvironment = new BarChartAxisNodeEnvironment();
  protected final TextNode.TextNodeEnvironment textNodeEnvironment = new BarChartTextNodeEnvironment();
  private double relativeWidthPerColumn = 0.0; //How much horizontal position-range a column occupies, e.g. horizontal relative columns are like: [0-0.1; 0.2-0.3; 0.4-0.5; ...]
  protected final AxisNodesAsPositionStrategy positionStrategy = new AxisNodesAsPositionStrategy();
  protected final GroupToSeriesHolder groupToSeriesHolder;
  protected final BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder;
  protected final BarChartConnectionsVerticalLayoutHolder connectionsVerticalLayoutHolder;
  private double borderLeft;
  private double borderBottom;
  private double borderRight;
  private double borderTop;
  private BarChartUpToDateState builtAtBarChartUpToDateState; //Recall: a drawing environment might call viewchanged even if nothing has changed which is why we use this to see if it needs to rebuild or not.
  private EnvironmentSnapshot builtAtEnvironmentSnapshot;
  private double builtAtScaleX;
  private double builtAtScaleY;
  
  public BarChartFrameNode(BarChartDrawingEnvironment environment) {
    //The constructor must not reference nodes created by the overridable factory methods, since fields of subclasses have not yet been initialized at this point.
    this.environment = environment;
    // These holders are final and shared with the nodes the factories create, so they survive
    // every rebuild.
    this.seriesHorizontalLayoutHolder = new BarChartSeriesHorizontalLayoutHolder(environment, positionStrategy);
    this.groupToSeriesHolder = new GroupToSeriesHolder(environment);
    this.connectionsVerticalLayoutHolder = new BarChartConnectionsVerticalLayoutHolder(environment, positionStrategy, groupToSeriesHolder);
    this.frameNode = new RectangleNode(0, 1, 0, 1);
    addChild(frameNode);
  }

  /**
   * This factory is overridable and is called only from rebuild(), never from the constructor. By
   * then subclass fields are initialized.
   */
  protected BarChartContentNode createContentNode() {
    return new BarChartContentNode(environment, positionStrategy, seriesHorizontalLayoutHolder);
  }
  
  protected BarChartConnectionsNode createConnectionsNode() {
    return new BarChartConnectionsNode(environment, positionStrategy, seriesHorizontalLayoutHolder, connectionsVerticalLayoutHolder, groupToSeriesHolder);
  }

  protected BarChartGroupMarkersNode createGroupMarkersNode() {
    return new BarChartGroupMarkersNode(environment, positionStrategy, seriesHorizontalLayoutHolder, groupToSeriesHolder);
  }

  
  /**
   * Each field is nulled after cleanup, so calling cleanup again skips the nodes already released.
   */
  @Override
  public void cleanup() {
    super.cleanup();
    if(xAxisNode != null) {
      xAxisNode.cleanup();
      xAxisNode = null;
    }
    if(yAxisNode != null) {
      yAxisNode.cleanup();
      yAxisNode = null;
    }
    if(seriesLegendContainer != null) {
      seriesLegendContainer.cleanup();
      seriesLegendContainer = null;
    }
    if(seriesGroupLegendContainer != null) {
      seriesGroupLegendContainer.cleanup();
      seriesGroupLegendContainer = null;
    }
    if(connectionLegendContainer != null) {
      connectionLegendContainer.cleanup();
      connectionLegendContainer = null;
    }
  }

  @Override
  protected void setSize() {
    // The scalable extent is scaleX by scaleY, and the fixed-size borders are added around it.
    setSize(borderLeft, scaleX + borderRight, borderTop, scaleY + borderBottom);
  }
  
  /**
   * This is the total fixed-size width, left and right borders together.
   */
  public double getNonScalableWidth() {
    return borderRight - borderLeft;
  }
  
  public double getNonScalableHeight() {
    return borderBottom - borderTop;
  }

  /**
   * The order matters here. A rebuild may replace the axis nodes, so it runs first. The layouts
   * are reset before the axes are laid out. The vertical adjustment needs laid-out axes and may
   * replace yAxisNode, so the axes are redrawn only after it. The borders read the final axis
   * sizes.
   */
  public void redraw() {
    rebuildIfNeeded();
    
    //Update position-strategy
    seriesHorizontalLayoutHolder.reset(); //recall: lazy-evaluation of layout
    connectionsVerticalLayoutHolder.reset(); //recall: lazy-evaluation of layout
    xAxisNode.doLayout();
    yAxisNode.doLayout();
    adjustVerticalRangeToAccomodateConnections(); //may change "yAxisNode and connectionsVerticalLayoutHolder"
    xAxisNode.redraw(xAxisNode.getZeroTickPosition());
    yAxisNode.redraw(yAxisNode.getZeroTickPosition());
        
    BarChartAccessor barChartAccessor = getBarChartAccessor();
    int domainItemCount = barChartAccessor.getDomainItemCount();
    int seriesCount = barChartAccessor.getSeriesCount();
    // Each domain item counts as seriesCount columns plus 1.5 columns of gap. Example: 4 items and
    // 3 series give 12 + 6 = 18 columns, and relativeWidthPerColumn = 3/18, about 0.167. This is
    // the share of the 1/4 slot of each item (3/4.5 of it) that its bar block covers.
    double totalColumnCount = domainItemCount * seriesCount + DOMAIN_SPACING_FACTOR * domainItemCount; //Between series we put "Spacing" - between domains we put "spacing * factor"
    relativeWidthPerColumn = (1.0 * seriesCount) / totalColumnCount;
    
    //This part is in assumption of that the yAxisNode/xAxisNode doesn't draw outside there given region - this an acceptable assumption if they e.g. doesn't do any drawings or just draws non-zoomable tick-values or similar stuff)
    borderLeft = yAxisNode.getWidth() - 10;
    borderBottom = xAxisNode.getHeight() + 10;    
    // Only the series and group legends widen the right border, from 40 to 150.
    if(seriesLegendContainer == null && seriesGroupLegendContainer == null) {
      borderRight = 40;
    } else {
      borderRight = 150;
    }
    // This leaves room above the plot for the title, which is placed 15 pixels above the top.
    borderTop = -40;
    
    //Apply border to plot
    setSize();
  }
  
  private BarChartAccessor getBarChartAccessor() {
    return environment.getBarChartAccessor();
  }

  /**
   * A rebuild happens only if the accessor state, the legend and marker visibility snapshot, or
   * scaleX/scaleY changed since the last build.
   */
  protected void rebuildIfNeeded() {
    boolean isUpToDate = true;
    BarChartAccessor barChartAccessor = getBarChartAccessor();
    
    //Sanity-tests
    EnvironmentSnapshot environmentSnapshot = new EnvironmentSnapshot();
    if(builtAtBarChartUpToDateState == null || !barChartAccessor.isUpToDate(builtAtBarChartUpToDateState)) {
      isUpToDate = false;
    }
    if(builtAtEnvironmentSnapshot == null || !environmentSnapshot.sameAs(builtAtEnvironmentSnapshot)) {
      isUpToDate = false;
    }
    if(builtAtScaleX != scaleX) {
      isUpToDate = false;
    }
    if(builtAtScaleY != scaleY) {
      isUpToDate = false;
    }
    
    //Rebuild if needed
    if(isUpToDate) {
      return;
    }
    // The state is taken before rebuild(), so changes made while rebuilding leave it stale and
    // cause another rebuild next time.
    BarChartUpToDateState upToDateState = barChartAccessor.getUpToDateState();
    rebuild();
    this.builtAtBarChartUpToDateState = upToDateState;
    this.builtAtEnvironmentSnapshot = environmentSnapshot;
    this.builtAtScaleX = scaleX;
    this.builtAtScaleY = scaleY;
  }

  protected void rebuild() {
    BarChartAccessor barChartAccessor = getBarChartAccessor();

    if(titleNode != null) {
      removeChild(titleNode);
      titleNode = null;
    }
    if(environment.isShowTitle()) {
      String title = barChartAccessor.getTitle();
      titleNode = new StringNode(title, 0.5, 0.5);
      // A scalable x offset of 0.5 centers the title over the plot width.
      titleNode.setScalableOffset(0.5, 0);
      titleNode.setOffset(0, -15); //moved up 15 pixels above the top of the plot
      addChild(titleNode);
    }

    // The axis nodes are cleaned up before replacement. Content, connection and marker nodes are
    // only removed.
    if(xAxisNode != null) {
      removeChild(xAxisNode);
      xAxisNode.cleanup();
      xAxisNode= null;
    }
    // The range is 0..domainItemCount and never shorter than 0..1. With no items it is 0..1.
    horRange = AxisRange.createRange(0, Math.max(1, barChartAccessor.getDomainItemCount())); //The max here is just to protect agains 0 or negative values
    xAxisNode = new DiscreteAxisNode(new BarChartAccessorAsHorizontalAxisInput(), true, axisNodeEnvironment, horRange);
    addChild(xAxisNode);
    if(yAxisNode != null) {
      removeChild(yAxisNode);
      yAxisNode.cleanup();
      yAxisNode= null;
    }
    AxisRange valuesRange = environment.getValuesRange();
    // With connections, the 5% headroom is not added, because redraw expands the range to fit the
    // connections instead.
    if(!hasConnections()) {
      if(valuesRange.getMax() > valuesRange.getMin()) {
        // Example: values 0..200 give a vertical range of 0..210. This applies only when max >
        // min. An empty range is kept unchanged.
        double extendedMax = valuesRange.getMax() * (1.0 + EXTEND_Y_AXIS_BY_FACTOR);
        verRange = AxisRange.createNonEmptyRange(valuesRange.getMin(), extendedMax);
      } else {
        verRange = valuesRange; //Leave it as it is
      }      
    } else {
      verRange = valuesRange; //Leave it as it is
    }
    yAxisNode = new ContinuousAxisNode(new BarChartAccessorAsVerticalAxisInput(), false, axisNodeEnvironment, verRange);
    addChild(yAxisNode);
    // Every child is recreated on each rebuild, so the factory methods must return fresh nodes
    // each time.
    if(contentNode != null) {
      removeChild(contentNode);
      contentNode = null;
    }
    contentNode = createContentNode();
    addChild(contentNode);
    if(connectionsNode != null) {
      removeChild(connectionsNode);
      connectionsNode = null;
    }
    connectionsNode = createConnectionsNode();
    addChild(connectionsNode);
    if(groupMarkersNode != null) {
      removeChild(groupMarkersNode);
      groupMarkersNode = null;
    }
    if(environment.isShowGroupMarkers()) {
      groupMarkersNode = createGroupMarkersNode();
      addChild(groupMarkersNode);
    }
    

    if(seriesLegendContainer != null) {
      removeChild(seriesLegendContainer);
      seriesLegendContainer = null;
    }
    if(environment.isShowSeriesLegend()) {
      int seriesCount = barChartAccessor.getSeriesCount();
      LegendContainer.LegendContainerEnvironment legendContainerEnvironment = new BarChartSeriesLegendContainerEnvironment();
      this.seriesLegendContainer = new BarChartSeriesLegendContainer(legendContainerEnvironment, seriesCount);        
      seriesLegendContainer.setDefaultPosition(environment.getSeriesLegendPosition());

      //Add one "legend" per series
      for(int seriesIndex = 0 ; seriesIndex < seriesCount ; seriesIndex++) {
        String seriesName = barChartAccessor.getSeries(seriesIndex).getName();
        seriesLegendContainer.addLegend(seriesName, seriesIndex, textNodeEnvironment);
      }
    }
    // The legend is laid out before it is added to the node.
    if(seriesLegendContainer != null) {
      seriesLegendContainer.layout();
      addChild(seriesLegendContainer);      
    }
    
    
    if(seriesGroupLegendContainer != null) {
      removeChild(seriesGroupLegendContainer);
      seriesGroupLegendContainer = null;
    }
    if(environment.isShowGroupLegend()) {
      List<? extends BarChartSeriesGroup> groups = BarChartSeriesGroups.getSeriesGroups(barChartAccessor);
      // With no groups, the container stays null, so it takes no part in frame decisions or border
      // widths.
      if(groups.size() > 0) {
        LegendContainer.LegendContainerEnvironment legendContainerEnvironment = new BarChartSeriesGroupLegendContainerEnvironment(groups);
        this.seriesGroupLegendContainer = new BarChartSeriesGroupLegendContainer(legendContainerEnvironment, groups.size());        
        seriesGroupLegendContainer.setDefaultPosition(environment.getGroupMarkersLegendPosition());

        //Add one "legend" per group
        for(int groupIndex = 0 ; groupIndex < groups.size() ; groupIndex++) {
          BarChartSeriesGroup group = groups.get(groupIndex);
          String groupName = group.getName();
          seriesGroupLegendContainer.addLegend(groupName, groupIndex, textNodeEnvironment);
        }
        seriesGroupLegendContainer.layout();
        addChild(seriesGroupLegendContainer);
      }
    }
    
    if(connectionLegendContainer != null) {
      removeChild(connectionLegendContainer);
      connectionLegendContainer = null;
    }
    if(environment.isShowConnectionLegend()) {
      List<Pair<String, String>> indicatorAndDescriptions = getIndicatorAndDescriptions();
      if(indicatorAndDescriptions.size() > 0) {
        LegendContainer.LegendContainerEnvironment legendContainerEnvironment = new BarChartConnectionLegendContainerEnvironment(indicatorAndDescriptions);
        this.connectionLegendContainer = new BarChartConnectionLegendContainer(legendContainerEnvironment, indicatorAndDescriptions.size());        
        connectionLegendContainer.setDefaultPosition(environment.getConnectionLegendPosition());

        //Add one "legend" per indicator
        for(int indicatorIndex = 0 ; indicatorIndex < indicatorAndDescriptions.size() ; indicatorIndex++) {
          String description = indicatorAndDescriptions.get(indicatorIndex).right();
          connectionLegendContainer.addLegend(description, indicatorIndex, textNodeEnvironment);
        }
        connectionLegendContainer.layout();
        addChild(connectionLegendContainer);
      }
    }
  }
  
  private boolean hasConnections() {
    BarChartAccessor barChartAccessor = getBarChartAccessor();
    if(!barChartAccessor.getSeriesConnections().isEmpty()) {
      return true;
    }
    if(!barChartAccessor.getSeriesGroupConnections().isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Try to adjust the vertical-value range so that all connections becomes visible within the plot-area. The method assumes that both axes have been layouted, as well as the initial layout, the set of connections are complete, etc.
   */
  private void adjustVerticalRangeToAccomodateConnections() {
    //Compute the top of the connections from the current vertical layout; if it exceeds the values range, try to expand
    //the vertical range so that the connections fit, and then re-layout the vertical axis.
    BarChartConnectionsVerticalLayout connectionsVerticalLayout = connectionsVerticalLayoutHolder.getLayout(); //Layouting seems done at this point
    Double topYIncludingConnections = connectionsVerticalLayout.getTopYIncludingConnections();
    // A unit step of zero would divide by zero in getValueYFromDraw.
    if(topYIncludingConnections == null || yAxisNode.getUnitStepSize() == 0.0) { //Note: the second comparison means; the range of the vertical-axis has no non-zero-size-magnitude (within plot-border-area, etc).
      return; //The connections could not be layoutet - from within the current layout
    }
    
    //1. Find min/max already present vertical-range
    double valueCrudelyMatchingTopY = positionStrategy.getValueYFromDraw(topYIncludingConnections); //NOTE: the draw-y value is a bit smaller than the correct value since the precision/convenience (currently) interpolate linearly through the center of each "value"
    AxisRange valuesRange = environment.getValuesRange();
    if(valueCrudelyMatchingTopY <= valuesRange.getMax()) {
      //The connections could be layoutet within the current vertical-magnitude range
      return;
    }
    
    //2. Iterate 'all' connections to find how big the range reduction would be
    double valueMatchingTopY = findMaxAccomodatingConnectionsIfPossible();
    // The range is expanded only when some connection needs a max above the values range.
    if(valueMatchingTopY <= valuesRange.getMax()) {
      //The connections could not be layoutet within the new vertical-magnitude range
      return;
    }
    AxisRange newRange = AxisRange.createNonEmptyRange(valuesRange.getMin(), valueMatchingTopY);
    // The axis is left alone when the max did not grow. This also stops a redraw from replacing
    // the axis again once the range is already large enough.
    if(newRange.getMax() == verRange.getMax()) {
      //The construction of the new ".createNonEmptyRange" did not increase the max-value
      return;
    }
    this.verRange = newRange;
    
    // The old axis is cleaned up and replaced. The new one is laid out at once, and the connection
    // layout is reset so it is computed again against the new vertical scale.
    removeChild(yAxisNode);
    yAxisNode.cleanup();
    yAxisNode = new ContinuousAxisNode(new BarChartAccessorAsVerticalAxisInput(), false, axisNodeEnvironment, verRange);
    addChild(yAxisNode);
    yAxisNode.doLayout();
    connectionsVerticalLayoutHolder.reset();
  }

  /**
   * Returns the smallest values max at which every connection rising above the top of the plot
   * fits between the zero line and the top. The result is never below the values range max.
   */
  private double findMaxAccomodatingConnectionsIfPossible() {
    AxisRange valuesRange = environment.getValuesRange();
    double defaultMax = valuesRange.getMax();
    double mostFittingMax = defaultMax; //Never consider something than the "true" max value - if the "top-part goes slightly beyond the border" it's okay, it is just misplaced a bit, not too much a problem (if it's far removed then: some other way should be located to indicate it then, say by some marker, etc. using ymax on these bars/connections)
    
    double originY = positionStrategy.getDrawY(0); 
    // The zero value's draw y is the distance from the top of the plot down to the zero line, so
    // it is the whole height a connection may use.
    double availableYRange = originY; //since "zero" is assumed to be at the z=0 axis
    
    BarChartConnectionsVerticalLayout connectionsVerticalLayout = connectionsVerticalLayoutHolder.getLayout();
    Collection<? extends BarChartConnectionsVerticalLayout.ConnectionYPositions> allYPositions = connectionsVerticalLayout.getAllYPositions();
    for(BarChartConnectionsVerticalLayout.ConnectionYPositions yPosition : allYPositions) {
      double topY = yPosition.getTopY();
      // Only connections whose top lies above draw y 0, that is above the top of the plot, need a
      // larger range.
      if(topY >= 0.0) { //Sanity-test: obviously subtracting points obtained from positions above the "0 vertical value" axis makes no sense.
        //"Negatively" (upwards across the 0 vertical value) positioned connections only (i.e. above the z=0 axis)
        continue;
      }
      double paddingAboveTop = 20;
      double unscaleableHeight = yPosition.getUnscaleableHeight() + paddingAboveTop; //Include padding from connection in unscaleable part (it can be considered as part of the unscaleable part of the connection rather than 'the same as leaving extra space outside, albeit this does give the same effect)
      // If the fixed-size part alone is taller than the space above zero, no value range can make
      // it fit, so the connection is skipped.
      if(unscaleableHeight >= availableYRange) { // Sanity-tests: if we cannot partition the physical and scale-able parts then it will never be possible to make the "unscaleable forced by reduction of scaleable"
        continue;
      }
      
      // Worked example: originY 300, topY -60, unscaleable height 20 plus padding 20 gives 40.
      // Height before squeeze is 300+60+20 = 380, of which 340 is scalable. After the squeeze
      // 300-40 = 260 is scalable. The factor is 260/340, so a values max of 100 becomes
      // 100*340/260, about 130.8.
      double heightBeforeSqueeze = originY - topY + paddingAboveTop;
      double scaleableHeightBeforeSqueeze = heightBeforeSqueeze - unscaleableHeight;
      double scaleableHeightWithSqueeze = availableYRange - unscaleableHeight;
      double decreaseHeightByFactor = scaleableHeightWithSqueeze / scaleableHeightBeforeSqueeze;
      double increaseValueByFactor = 1.0 / decreaseHeightByFactor;
      double maxValueAccomodatingSqueeze = increaseValueByFactor * defaultMax;
      if(maxValueAccomodatingSqueeze > mostFittingMax) {
        mostFittingMax = maxValueAccomodatingSqueeze;
      }
    }
    return mostFittingMax;
  }

  private List<Pair<String, String>> getIndicatorAndDescriptions() {
    BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
    Collection<? extends BarChartSeriesConnection> seriesConnections = barChartAccessor.getSeriesConnections();
    Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections = barChartAccessor.getSeriesGroupConnections();
    if(seriesConnections.isEmpty() && seriesGroupConnections.isEmpty()) {
      return Collections.emptyList();
    }

    // Descriptions are collected as a set per indicator, so a repeated description for the same
    // indicator appears once. Connections missing an indicator or a description are left out.
    MapOfSets<String, String> indicatorToDescriptions = MapOfSets.createEmpty();
    for(BarChartSeriesConnection connection : seriesConnections) {
      String indicator = connection.getIndicator();
      String description = connection.getDescription();
      if(indicator==null || description==null) {
        continue;
      }
      indicatorToDescriptions.add(indicator, description);
    }
    for(BarChartSeriesGroupConnection connection : seriesGroupConnections) {
      String indicator = connection.getIndicator();
      String description = connection.getDescription();
      if(indicator==null || description==null) {
        continue;
      }
      indicatorToDescriptions.add(indicator, description);
    }
    
    //Format the indicators and description in a desired way
    Map<String, Set<String>> map = indicatorToDescriptions.asMap();
    if(map.isEmpty()) {
      return Collections.emptyList();
    }
    // The list order decides the legend index, and drawLegendFigure reads the indicator back by
    // that index.
    List<String> ordered = environment.getConnectionLegendSorter().getOrdered(map.keySet());
    List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    for(String indicator : ordered) {
      Set<String> descriptions = indicatorToDescriptions.get(indicator);
      // An indicator with several descriptions gets one legend entry joining them with " / ".
      String description = StringUtils.join(descriptions, " / "); //Include all descriptions of the indicator
      result.add(Pair.of(indicator, description));
    }
    return result;
  }

  /**
   * True only when markers are enabled and at least one series has a group.
   */
  private boolean isActuallyShowGroupMarkers() {
    if(!environment.isShowGroupMarkers()) {
      return false;
    }
    BarChartAccessor accessor = environment.getBarChartAccessor();
    int seriesCount = accessor.getSeriesCount();
    for(int seriesIndex = 0 ; seriesIndex < seriesCount ; seriesIndex++) {
      BarChartSeries series = accessor.getSeries(seriesIndex);
      if(series.getGroup() != null) {
        return true;
      }
    }
    return false;
  }

  private boolean isActuallyShowGroupsLegend() {
    if(!environment.isShowGroupLegend()) {
      return false;
    }
    // The group legend is meaningful only when groups show up either as series colors or as
    // markers.
    if(!environment.isColorSeriesByGroup() && !isActuallyShowGroupMarkers()) {
      return false;
    }
    return true;
  }

  /**
   * This keeps the same null filter as getIndicatorAndDescriptions, so the snapshot flag matches
   * whether the connection legend gets entries.
   */
  private boolean isActuallyShowConnectionLegend() {
    if(!environment.isShowConnectionLegend()) {
      return false;
    }
    BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
    
    //NOTE: there is very much duplicate code between "getIndicatorAndDescriptions" and this direct accessor-based iteration, looping over all seriesConnections and then all seriesGroupConnections
    
    Collection<? extends BarChartSeriesConnection> seriesConnections = barChartAccessor.getSeriesConnections();
    for(BarChartSeriesConnection connection : seriesConnections) {
      String indicator = connection.getIndicator();
      String description = connection.getDescription();
      if(indicator!=null && description!=null) {
        return true;
      }
    }
    Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections = barChartAccessor.getSeriesGroupConnections();
    for(BarChartSeriesGroupConnection connection : seriesGroupConnections) {
      String indicator = connection.getIndicator();
      String description = connection.getDescription();
      if(indicator != null && description != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * A frame is drawn when this legend sits inside the plot or any other legend sits outside it. A
   * single outside legend is drawn without a frame.
   */
  private boolean isDrawLegendFrame(LegendContainer legendContainer) {
    if(legendContainer.isInsidePlot()) {
      //If this (the requesting) supposed to be drawan inside plot, it make sense to draw just around it
      return true;
    }
    if(seriesLegendContainer != null && seriesLegendContainer != legendContainer && seriesLegendContainer.isOutsidePlot()) {
      return true;
    }
    if(seriesGroupLegendContainer != null && seriesGroupLegendContainer != legendContainer && seriesGroupLegendContainer.isOutsidePlot()) {
      return true;
    }
    if(connectionLegendContainer != null && connectionLegendContainer != legendContainer && connectionLegendContainer.isOutsidePlot()) {
      return true;
    }
    //Only if non of the other legend-container are being drawn outside plot, then this container does not need to draw frames
    return false;
  }
  

  
  /////////////////////////// Nested classes /////////////////////////////////////////////////////////////////////////////////////////////////  
  
  private class BarChartAccessorAsHorizontalAxisInput implements DiscreteAxisInput {
    public String getTitle() {
      return getBarChartAccessor().getDomainTitle();
    }
    public int getItemCount() {
      return getBarChartAccessor().getDomainItemCount();
    }
    public String getItemName(int itemIndex) {
      BarChartAccessor barChartAccessor = getBarChartAccessor();
      BarChartDomainItem domainItem = barChartAccessor.getDomainItem(itemIndex);
      return domainItem.getName();
    }
  }

  private class BarChartAccessorAsVerticalAxisInput implements ContinuousAxisInput {
    public String getTitle() {
      return getBarChartAccessor().getValueTitle();
    }
    public int getValueCount() {
      // There is always exactly one value axis.
      return 1; //For now, we only consider one value axis
    }
  }

  private class BarChartPlotSettings implements PlotSettings {
    public boolean isShowLegend() {
      return environment.isShowSeriesLegend();
    }
    /**
     * This reads the field on each call, so a range set by
     * adjustVerticalRangeToAccomodateConnections reaches the axis settings.
     */
    public AxisRange getHorRange() {
      return horRange;
    }
    public AxisRange getVerRange() {
      return verRange;
    }
  }

  private class BarChartAxisNodeEnvironment implements AxisNode.AxisNodeEnvironment {
    private final PlotSettings plotSettings = new BarChartPlotSettings();
    public Font getFont() {
      return environment.getFont();
    }
    public PlotSettings getPlotSettings() {
      return plotSettings;
    }
  }

  private abstract class AbstractBarChartLegendContainerEnvironment implements LegendContainer.LegendContainerEnvironment {
    public boolean isInteractive() {
      return environment.isSupportMovingLegends();
    }
    public InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
      return environment.getInteractiveLegendEnvironment();
    }
  }

  private class BarChartSeriesLegendContainerEnvironment extends AbstractBarChartLegendContainerEnvironment {
    public void drawLegendFigure(Graphics2D g2d, int index) {
      Color color = environment.getColor(index);
      g2d.setColor(color);      
      // The result is an 8 by 8 square centered on the legend anchor.
      Rectangle2D rectangle = new Rectangle2D.Double(-4, -4, 8, 8);
      g2d.fill(rectangle);
    }
    public boolean isDrawLegendFrame() {
      return BarChartFrameNode.this.isDrawLegendFrame(seriesLegendContainer);
    }
  }

  private class BarChartSeriesGroupLegendContainerEnvironment extends AbstractBarChartLegendContainerEnvironment {
    private final List<? extends BarChartSeriesGroup> groups;
    public BarChartSeriesGroupLegendContainerEnvironment(List<? extends BarChartSeriesGroup> groups) {
      this.groups = groups;
    }
    public void drawLegendFigure(Graphics2D g2d, int index) {
      BarChartSeriesGroup group = groups.get(index);
      // The line is 30 pixels wide and centered on the legend anchor.
      Line2D line = new Line2D.Double(-15, 0, 15, 0);
      Color color = environment.getSeriesGroupColor(group);
      g2d.setColor(color);
      // The previous stroke is restored so later legend drawing is not affected.
      Stroke oldStroke = g2d.getStroke();
      Stroke stroke = FunctionSeriesCommons.DEFAULT_LINE_TYPE.createStroke(FunctionSeriesCommons.DEFAULT_LINE_WIDTH);
      g2d.setStroke(stroke);
      g2d.draw(line); //A group is represented in the legend by a horizontal line in the group color
      g2d.setStroke(oldStroke);
    }
    public boolean isDrawLegendFrame() {
      return BarChartFrameNode.this.isDrawLegendFrame(seriesGroupLegendContainer);
    }
  }

  private class BarChartConnectionLegendContainerEnvironment extends AbstractBarChartLegendContainerEnvironment {
    private final List<Pair<String, String>> indicatorAndDescriptions;
    public BarChartConnectionLegendContainerEnvironment(List<Pair<String, String>> indicatorAndDescriptions) {
      this.indicatorAndDescriptions = indicatorAndDescriptions;
    }
    public void drawLegendFigure(Graphics2D g2d, int index) {
      String indicator = indicatorAndDescriptions.get(index).left();
      Font font = environment.getFont();
      GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), indicator);
      // Half the logical width is subtracted so the indicator text is centered horizontally on the
      // anchor.
      float x = (float)(-gv.getLogicalBounds().getWidth() / 2); //center text
      float y = GraphicsTools.getYForDrawGlyphVector(0, gv);
      g2d.drawString(indicator, x, y);
    }
    public boolean isDrawLegendFrame() {
      return BarChartFrameNode.this.isDrawLegendFrame(connectionLegendContainer);
    }
  }

  private class BarChartTextNodeEnvironment implements TextNode.TextNodeEnvironment {
    public Font getFont() {
      return environment.getFont();
    }
  }
  
  

  private class AxisNodesAsPositionStrategy implements BarChartPositionStrategy {
    public double getDrawXStart(int domainItemIndex) {
      double centerPosition = xAxisNode.getPosition(domainItemIndex); //Note, it is dependent of "scaleX", but that's okay - since that was the purpose of writing the axis node so that drawing (and position-stuff) is easly separated.
      // The column block is centered on the item's axis position, so its start lies half a block
      // width to the left.
      double leftPosition = centerPosition - relativeWidthPerColumn / 2; //since the column has some width
      return scaleX * leftPosition; //convert relative position to absolute position
    }
    public double getDrawXEnd(int domainItemIndex) { 
      return getDrawXStart(domainItemIndex) + scaleX * relativeWidthPerColumn;
    }
    /**
     * Example: zero tick 0.2 gives a relative origin of 0.8. With unit step 0.008, scaleY 400 and
     * value 50, the result is 400*(0.8-0.4) = 160. Larger values give smaller y.
     */
    public double getDrawY(double value) {
      double relativeOrigin = 1.0 - yAxisNode.getZeroTickPosition();
      return scaleY * (relativeOrigin - value * yAxisNode.getUnitStepSize()); //NOTE: "- value" used since vertical axis are pointing downwards, and hence going up, the value increases, hence the on-screen coordinate decreases.
    }
    
    /**
     * This is the exact inverse of getDrawY. For draw 160 with the numbers above, it gives
     * (0.8-0.4)/0.008 = 50.
     */
    public double getValueYFromDraw(double draw) {
      double relativeOrigin = 1.0 - yAxisNode.getZeroTickPosition();
      return (relativeOrigin - draw / scaleY) / yAxisNode.getUnitStepSize();
    }
  }
  
  /**
   * Only these four flags are compared. Other environment settings do not by themselves trigger a
   * rebuild.
   */
  private class EnvironmentSnapshot {    
    private final boolean showSeriesLegend;
    private final boolean showSeriesGroupMarkers;
    private final boolean showSeriesGroupsLegend;
    private final boolean showConnectionLegend;
    public EnvironmentSnapshot() {
      this.showSeriesLegend = environment.isShowSeriesLegend();
      this.showSeriesGroupMarkers = BarChartFrameNode.this.isActuallyShowGroupMarkers();
      this.showSeriesGroupsLegend = BarChartFrameNode.this.isActuallyShowGroupsLegend();
      this.showConnectionLegend = BarChartFrameNode.this.isActuallyShowConnectionLegend();
    }
    public boolean sameAs(EnvironmentSnapshot that) {
      return this.showSeriesLegend == that.showSeriesLegend && this.showSeriesGroupMarkers == that.showSeriesGroupMarkers && this.showSeriesGroupsLegend == that.showSeriesGroupsLegend && this.showConnectionLegend == that.showConnectionLegend;
    }
  }
}
