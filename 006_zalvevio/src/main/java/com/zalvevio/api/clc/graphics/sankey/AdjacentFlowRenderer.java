/*
 * Draws each Sankey element as a filled rectangle and builds the flow shapes that link it to
 * elements of the preceding stack. prepareRender must run first: it fetches the adjacent flows
 * from the environment's cache and sizes the per-stack, per-element position arrays.
 * drawElementAndRecordFlowsTo is then called once per element, with stacks in ascending order and
 * elements top to bottom within a stack. That order matters because each call reads positions left
 * by earlier calls for the previous stack and for the element above. Flow shapes are queued on the
 * shared FlowRendererState rather than painted here; only optional frames are drawn directly.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAdjacentFlows.SankeyPlotElementAdjacentFlow;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAdjacentFlows.SankeyPlotElementAdjacentFlowPart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.List;

public class AdjacentFlowRenderer implements FlowRenderer {
    
  private final SankeyPlotDrawingEnvironment environment;
  private SankeyPlotAdjacentFlows flows;
  /**
   * Unrounded scaled y where the next outgoing flow of each element begins. It is set to the
   * element's top when the element is drawn and moves down by each flow that leaves it.
   */
  private double[][] perStackPerElementNextLeftFlowScaledYTop;
  /**
   * Rounded bottom of the last flow leaving each element towards the next stack. Integer.MIN_VALUE
   * means none yet, so the first flow's top is never clamped.
   */
  private int[][] perStackPerElementLastLeftFlowScaledYBottom;
  /**
   * Rounded bottom of the last flow entering each element. The element below reads it so its own
   * incoming flows start no higher. Integer.MIN_VALUE means none yet.
   */
  private int[][] perStackPerElementLastRightFlowScaledYBottom;
  private boolean showFlowFrame;
  private boolean recordFlowPositions;

  public AdjacentFlowRenderer(SankeyPlotDrawingEnvironment environment) {
    this.environment = environment;
  }

  @Override
  public void prepareRender(SankeyPlotAccessor accessor) {
    SankeyPlotAdjacentFlowsCache adjacentFlowsCache = environment.getAdjacentFlowsCache();
    flows = adjacentFlowsCache.getFlows(accessor, NullActivity.INSTANCE);
    
    int stackCount = accessor.getStackCount();
    perStackPerElementNextLeftFlowScaledYTop = 
        new double[stackCount][];
    perStackPerElementLastLeftFlowScaledYBottom =
        new int[stackCount][];
    perStackPerElementLastRightFlowScaledYBottom =
        new int[stackCount][];
    // Allocates one slot per element. The next-top array is overwritten when its element is drawn,
    // and the bottom arrays start at MIN_VALUE so any rounded top compares greater.
    for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
      int elementCount = accessor.getElementCount(stackIndex);
      double[] perElementNextFlowScaledYTop = 
          new double[elementCount];
      perStackPerElementNextLeftFlowScaledYTop[stackIndex] = perElementNextFlowScaledYTop;
      int[] perElementLastFlowScaledYBottom = new int[elementCount]; 
      Arrays.fill(perElementLastFlowScaledYBottom, Integer.MIN_VALUE);
      perStackPerElementLastLeftFlowScaledYBottom[stackIndex] = perElementLastFlowScaledYBottom;
      int[] perElementLastRightFlowScaledYBottom = new int[elementCount]; 
      Arrays.fill(perElementLastRightFlowScaledYBottom, Integer.MIN_VALUE);
      perStackPerElementLastRightFlowScaledYBottom[stackIndex] = perElementLastRightFlowScaledYBottom;
    }
    
    showFlowFrame = environment.isShowFlowFrame();
    recordFlowPositions = environment.isRecordFlowPositions();
  }

  @Override
  public double getMinNonZeroWeight() {
    return flows.getMinNonZeroWeight();
  }

  @Override
  public double getElementWeight(int stackIndex, int elementIndex) {
    SankeyPlotElementAdjacentFlow elementFlow = flows.getForElement(stackIndex, elementIndex);
    return elementFlow.getElementWeight();
  }

  @Override
  public void drawElementAndRecordFlowsTo(
      Graphics2D g2d, 
      int stackIndex, int elementIndex, 
      FlowRendererState state) {
    FlowStartStackIndexSource flowStartStackIndexSource = environment.getFlowStartStackIndexSource();
    int flowStartStackIndex = flowStartStackIndexSource.getFlowStartStackIndex();
    
    SankeyPlotElement element = state.accessor.getElement(stackIndex, elementIndex);
    Color thisColor = environment.getColor(element);
    // state.curY is the unscaled running top of the stack. It is scaled, rounded, then clamped so
    // rounding never makes this rectangle overlap the one above.
    double scaledCurY = state.scaleY * state.curY;
    int scaledRectYTop = FlowRendererTools.roundTop(scaledCurY);
    if (scaledRectYTop < state.prevScaledRectYBottom) {
      // it would overlap the previous element, so start it at that element's bottom
      scaledRectYTop = state.prevScaledRectYBottom;
    }
    SankeyPlotElementAdjacentFlow elementFlow = flows.getForElement(stackIndex, elementIndex);
    // The weight is a fraction of the total element height. For example, weight 0.25 with
    // totalElementsHeight 400 and scaleY 2 gives a scaled height of 200.
    double elementHeight = state.totalElementsHeight * elementFlow.getElementWeight();
    double scaledElementHeight = state.scaleY * elementHeight;
    int scaledRectYBottom = FlowRendererTools.roundBottom(scaledCurY + scaledElementHeight);
    int scaledRectHeight = scaledRectYBottom - scaledRectYTop;
    g2d.setColor(thisColor);
    g2d.fillRect(
        state.scaledRectXLeft, 
        scaledRectYTop, 
        state.scaledRectWidth,
        scaledRectHeight);
    
    // Flows to the next stack will start at this element's unrounded top.
    perStackPerElementNextLeftFlowScaledYTop[stackIndex][elementIndex] = scaledCurY;
        
    // Elements in the first stack have no stack to their left, so they get no incoming flows.
    if (stackIndex > 0) {
      int prevStackIndex = stackIndex - 1;
      double curScaledFlowTopY = scaledCurY;
      // Each part links this element to one element of the previous stack. Parts are stacked
      // downward from this element's top.
      List<? extends SankeyPlotElementAdjacentFlowPart> parts = elementFlow.getParts();
      for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
        SankeyPlotElementAdjacentFlowPart part = parts.get(partIndex);
        int prevElementIndex = part.getPrevElementIndex();
        // The from and to weights may differ, so a flow can have different heights at its left and
        // right ends.
        double flowFromPartHeight = state.totalElementsHeight * part.getFromWeight();
        double scaledFlowFromPartHeight = state.scaleY * flowFromPartHeight;
        double flowToPartHeight = state.totalElementsHeight * part.getToWeight();
        double scaledFlowToPartHeight = state.scaleY * flowToPartHeight;

        // The left end starts where the previous element's last outgoing flow ended. It is clamped
        // below that flow's rounded bottom so adjacent flows do not overlap after rounding.
        double prevScaledFlowTopY = perStackPerElementNextLeftFlowScaledYTop[prevStackIndex][prevElementIndex];
        double prevScaledFlowBottomY = prevScaledFlowTopY + scaledFlowFromPartHeight;
        int prevRoundedScaledFlowTopY = FlowRendererTools.roundTop(prevScaledFlowTopY);
        int prevRoundedScaledLastBottomY = perStackPerElementLastLeftFlowScaledYBottom[prevStackIndex][prevElementIndex];
        if (prevRoundedScaledFlowTopY < prevRoundedScaledLastBottomY) {
          // it would overlap the previous flow, so start it at that flow's bottom
          prevRoundedScaledFlowTopY = prevRoundedScaledLastBottomY;
        }
        int prevRoundedScaledFlowBottomY = FlowRendererTools.roundBottom(prevScaledFlowBottomY);

        int prevRoundedScaledHeight = prevRoundedScaledFlowBottomY - prevRoundedScaledFlowTopY;
        double scaledFlowBottomY = curScaledFlowTopY + scaledFlowToPartHeight;
        // The right end is clamped below the last flow entering the element above, keeping the
        // flows of neighbouring elements apart after rounding.
        int roundedScaledFlowTopY = FlowRendererTools.roundTop(curScaledFlowTopY);
        if (elementIndex > 0) {
          int roundedScaledLastBottomY = perStackPerElementLastRightFlowScaledYBottom[stackIndex][elementIndex-1];
          if (roundedScaledFlowTopY < roundedScaledLastBottomY) {
            // it would overlap the previous flow, so start it at that flow's bottom
            roundedScaledFlowTopY = roundedScaledLastBottomY;
          }
        }
        int roundedScaledFlowBottomY = FlowRendererTools.roundBottom(scaledFlowBottomY);
        int roundedScaledHeight = roundedScaledFlowBottomY - roundedScaledFlowTopY;
        
        GeneralPath gp = FlowRendererTools.createFlowShape(
            stackIndex, prevRoundedScaledFlowTopY, prevRoundedScaledHeight, 
            roundedScaledFlowTopY, roundedScaledHeight, 
            state);
        
        Color color;
        boolean lowPriority;
        // Up to the flow start stack, flows take the colour and priority of the element they
        // arrive at; after it, they take those of the element they leave.
        if (stackIndex <= flowStartStackIndex) {
          color = environment.getColor(element);
          lowPriority = environment.isFlowsFromElementLowPriority(element);
        } else {
          SankeyPlotElement prevElement = state.accessor.getElement(prevStackIndex, prevElementIndex);
          color = environment.getColor(prevElement);
          lowPriority = environment.isFlowsFromElementLowPriority(prevElement);
        }
        // Mean of the two rounded end heights under integer division, so ends of 6 and 9 give 7.
        int magnitude = (prevRoundedScaledHeight + roundedScaledHeight) / 2;
        Stroke flowFrameStroke = null;
        Color flowFrameColor = null;
        // Position recording and frames apply only when both ends have visible height. Zero-height
        // flows still get a FlowShape.
        if (prevRoundedScaledHeight > 0 && roundedScaledHeight > 0) {
          AdjacentFlowDefinition flowDefinition = part.getFlowDefinition();
          if (recordFlowPositions) {
            state.entitiesAtPositionHelper.recordAdjacentFlowPath(
                flowDefinition,
                prevScaledFlowTopY, prevScaledFlowBottomY, 
                curScaledFlowTopY, scaledFlowBottomY, 
                gp); 
          }
          if (showFlowFrame) {
            flowFrameStroke = environment.getAdjacentFlowFrameStroke(flowDefinition);
            flowFrameColor = environment.getAdjacentFlowFrameColor(flowDefinition);
            FlowRendererTools.drawFlowFrame(g2d, gp, flowFrameStroke, flowFrameColor);
          }
        }
        // Frame stroke and colour stay null when no frame was drawn.
        FlowShape flowShape = new FlowShape(gp, color, magnitude, lowPriority, flowFrameStroke, flowFrameColor);
        state.addFlowShape(flowShape);
        // Advances every cursor so the next part starts below this one at both ends.
        curScaledFlowTopY += scaledFlowToPartHeight;
        perStackPerElementNextLeftFlowScaledYTop[prevStackIndex][prevElementIndex] = prevScaledFlowBottomY;
        perStackPerElementLastLeftFlowScaledYBottom[prevStackIndex][prevElementIndex] = prevRoundedScaledFlowBottomY;
        perStackPerElementLastRightFlowScaledYBottom[stackIndex][elementIndex] = roundedScaledFlowBottomY;
      }
    }
    
    // Stores this rectangle's bottom for the clamp on the next element, and advances the unscaled
    // running top by this element's height.
    state.prevScaledRectYBottom = scaledRectYBottom;    
    state.curY += elementHeight;
  }
  
}
