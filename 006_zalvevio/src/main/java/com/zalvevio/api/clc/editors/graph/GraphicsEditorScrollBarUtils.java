/*
 * Builds the horizontal and vertical ViewBounds lists handed to a ClcScrollPane through setLimits.
 * adjustScrollBarToAll passes one unbounded bound per axis. adjustScrollBarToContentNode passes
 * three per axis: one from negative infinity up to zero, plus a maximum and a minimum that follow
 * the content node's scale. The scale-based bounds read getScaleX or getScaleY each time their
 * limit is asked for, so they follow scale changes without being rebuilt. They return 0.0 when no
 * content node is given.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphicsEditorScrollBarUtils {
    
    /**
     * The maximum-by-scale bounds use HIGH_WEIGHT; every other bound here uses DEFAULT_WEIGHT.
     */
    public static final double DEFAULT_WEIGHT = 1.0;
    public static final double HIGH_WEIGHT = 2.0;


    public static void adjustScrollBarToAll(ClcScrollPane scrollPane) {
        // Each axis gets a single bound reaching from negative to positive infinity.
        final List<ViewBounds> hor = Collections.singletonList(createInfinity());
        final List<ViewBounds> ver = Collections.singletonList(createInfinity());
        scrollPane.setLimits(hor, ver);
    }
    
    public static void adjustScrollBarToContentNode(ClcScrollPane scrollPane, RootDrawingNode contentNode) {
        
        final List<ViewBounds> hor = new ArrayList<ViewBounds>();
        // Per axis, the order is: up to zero, then the scale-based maximum, then the scale-based
        // minimum. The vertical list repeats it.
        hor.add(createUpToZero());
        hor.add(createMaxByScaleX(contentNode));                
        hor.add(createMinByScaleX(contentNode));
        
        final List<ViewBounds> ver = new ArrayList<ViewBounds>();
        ver.add(createUpToZero());
        ver.add(createMaxByScaleY(contentNode));                
        ver.add(createMinByScaleY(contentNode));        
        
        scrollPane.setLimits(hor, ver);
        
    }
    
    public static ViewBounds createInfinity() {
        return new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, DEFAULT_WEIGHT); 
    }
    
    public static ViewBounds createUpToZero() {
        return new ViewBounds(Double.NEGATIVE_INFINITY, 0.0d, DEFAULT_WEIGHT); 
    }
    
    public static ViewBounds createFromZero() {
        return new ViewBounds(0.0d, Double.POSITIVE_INFINITY, DEFAULT_WEIGHT); 
    }
    
    public static ViewBounds createMaxByScaleX( RootDrawingNode contentNode ) {
        return new MaxLimitByScaleX(contentNode);
    }
    
    public static ViewBounds createMinByScaleX( RootDrawingNode contentNode ) {
        return new MinLimitByScaleX(contentNode);
    }   
    
    public static ViewBounds createMaxByScaleY( RootDrawingNode contentNode ) {
        return new MaxLimitByScaleY(contentNode);
    }

    public static ViewBounds createMinByScaleY( RootDrawingNode contentNode ) {
        return new MinLimitByScaleY(contentNode);
    }
    
       
    private static class MaxLimitByScaleX extends ViewBounds {

        private final RootDrawingNode contentNode;
        
        public MaxLimitByScaleX(RootDrawingNode contentNode) {
            // Only getMaxLimit is overridden, so the 0.0 maximum passed here is not what
            // getMaxLimit returns.
            super(0.0, 0.0, HIGH_WEIGHT);
            this.contentNode = contentNode;
        }
        
        @Override
        public double getMaxLimit() {
            // With no node the limit is 0.0; otherwise it is the current X scale, so a scale of
            // 1.5 gives a maximum limit of 1.5.
            if(contentNode == null) {
                return 0.0;
            }
            
            final double scaleX = contentNode.getScaleX(); 
            return scaleX;
        }
        
    }
    
    private static class MinLimitByScaleX extends ViewBounds {

        private final RootDrawingNode contentNode;
        
        public MinLimitByScaleX(RootDrawingNode contentNode) {
            // Only getMinLimit is overridden, so this bound runs from the current X scale up to
            // the constructor's positive-infinity maximum.
            super(0.0, Double.POSITIVE_INFINITY, DEFAULT_WEIGHT);
            this.contentNode = contentNode;
        }
        
        @Override
        public double getMinLimit() {
            if(contentNode == null) {
                return 0.0;
            }
            
            final double scaleX = contentNode.getScaleX(); 
            return scaleX;
        }
        
    }
    
    private static class MaxLimitByScaleY extends ViewBounds {

        private final RootDrawingNode contentNode;
        
        public MaxLimitByScaleY(RootDrawingNode contentNode) {
            // Same as the X maximum, but reads the Y scale.
            super(0.0, 0.0, HIGH_WEIGHT);
            this.contentNode = contentNode;
        }
        
        @Override
        public double getMaxLimit() {
            if(contentNode == null) {
                return 0.0;
            }
            
            final double scaleY = contentNode.getScaleY(); 
            return scaleY;
        }
        
    }
    
    private static class MinLimitByScaleY extends ViewBounds {

        private final RootDrawingNode contentNode;
        
        public MinLimitByScaleY(RootDrawingNode contentNode) {
            // Same as the X minimum, but reads the Y scale.
            super(0.0, Double.POSITIVE_INFINITY, DEFAULT_WEIGHT);
            this.contentNode = contentNode;
        }
        
        @Override
        public double getMinLimit() {
            // The same null fallback as the X bounds; otherwise the current Y scale becomes the
            // minimum.
            if(contentNode == null) {
                return 0.0;
            }
            
            final double scaleY = contentNode.getScaleY();
            return scaleY;
        }
        
    }
    
}
