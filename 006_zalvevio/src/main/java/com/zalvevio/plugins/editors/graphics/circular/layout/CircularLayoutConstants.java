/*
 * Holds fixed spacing values for the circular view and derives its margins from the feature layout
 * settings. Each margin starts from a base of 30. Space for the drawn features is added to it,
 * then space for feature names, which depends on the name mode.
 */
package com.zalvevio.plugins.editors.graphics.circular.layout;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;

public final class CircularLayoutConstants {
    public static final double BASE_MARGIN_X = id(30);

    public static final double BASE_MARGIN_Y = id(30);

    public static final double SCALABLE_RADIUS = id(100);

    public static final double FEATURE_WIDTH = id(15);

    // common spacing between feature levels as well as extra spacing from
    // sequence to lowest feature level
    public static final double FEATURE_SPACING = id(5);

    public static final double FEATURE_POSITION_NEXT_TO_SEQUENCE_OFFSET = id(15);

    public static final double FEATURE_OFFSET_FACTOR = id(1.5);

    public static final double MIN_LABEL_DISTANCE = id(17);

    public static final double MIN_HORIZONTAL_LABEL_DISTANCE = id(8);

    public static final double MIN_VERTICAL_LABEL_DISTANCE = id(5);

    public static final double MAX_LABEL_DISPLACEMENT_FACTOR = id(8);

    public static final double LABEL_BAND_OFFSET = id(50);

    public static final double LABEL_STACK_OFFSET = id(25);

    public static final double LABEL_RADIAL_OFFSET = id(15);

    /**
     * Returns its argument unchanged. Under the language rules, a field set through a method call
     * is not a constant expression, so other classes read its value when they run, not a copy
     * fixed at build time.
     */
    private static double id(final double d) {
        return d;
    }

    /**
     * A null model gives only the 30 base margin. Example: features shown, a spread offset of 2, a
     * position mode after ON_SEQUENCE and RADIAL names give 30 + 30.5 + 15 = 75.5.
     */
    public static double getMarginX(final SequenceTypeEditorModel model) {
        double marginX = CircularLayoutConstants.BASE_MARGIN_X;
        if (model != null) {
            // Add space for feature spread beyond base radius
            marginX += CircularLayoutConstants.getFeatureDrawingSpace(model.getFeatureLayoutModel());
            // Add space for feature labels if showing them
            marginX += CircularLayoutConstants.getFeatureLabelDrawingSpaceX(model.getFeatureLayoutModel());
        }
        return marginX;
    }

    /**
     * Same sum as getMarginX but with the vertical label space. With STACKED names and the
     * features of the getMarginX example, this gives 30 + 30.5 + 0 = 60.5, while X gets 85.5.
     */
    public static double getMarginY(final SequenceTypeEditorModel model) {
        double marginY = CircularLayoutConstants.BASE_MARGIN_Y;
        if (model != null) {
            // Add space for feature spread beyond base radius
            marginY += CircularLayoutConstants.getFeatureDrawingSpace(model.getFeatureLayoutModel());
            // Add space for feature labels if showing them
            marginY += CircularLayoutConstants.getFeatureLabelDrawingSpaceY(model.getFeatureLayoutModel());
        }
        return marginY;
    }

    public static double getFeatureDrawingSpace(final FeatureLayoutModel featureLayoutModel) {
        // Half a feature width, 7.5, is reserved even when features are hidden.
        double featureSpace = CircularLayoutConstants.FEATURE_WIDTH / 2.0;
        if (featureLayoutModel.showFeatures()) {
            // For a spread offset of 2: 7.5 + 1.5 * 2 + 5 = 15.5.
            featureSpace += CircularLayoutConstants.FEATURE_OFFSET_FACTOR * (featureLayoutModel.getFeatureSpread().getOffset()) + CircularLayoutConstants.FEATURE_SPACING;
            // Enum compareTo follows declaration order, so every position mode declared after
            // ON_SEQUENCE adds another 15.
            if (FeaturePositionMode.ON_SEQUENCE.compareTo(featureLayoutModel.getFeaturePositionMode()) < 0) {
                featureSpace += CircularLayoutConstants.FEATURE_POSITION_NEXT_TO_SEQUENCE_OFFSET;
            }

        }
        return featureSpace;
    }

    /**
     * Stacked names need wider horizontal room, 25, than radial names, 15; other name modes add
     * nothing.
     */
    public static double getFeatureLabelDrawingSpaceX(final FeatureLayoutModel featureLayoutModel) {
        // Add space for feature labels if showing them
        if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL) {
            return CircularLayoutConstants.LABEL_RADIAL_OFFSET;
        } else if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.STACKED) {
            return CircularLayoutConstants.LABEL_STACK_OFFSET;
        } else if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.STACKED_SEQUENCE_ORDER) {
            return CircularLayoutConstants.LABEL_STACK_OFFSET;
        } else {
            return 0.0;
        }
    }
    
    /**
     * Only radial names add vertical room; stacked names get no extra height.
     */
    public static double getFeatureLabelDrawingSpaceY(final FeatureLayoutModel featureLayoutModel) {
        // Add space for feature labels if showing them
        if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL) {
            return CircularLayoutConstants.LABEL_RADIAL_OFFSET;
        } else {
            return 0.0;
        }
    }
    
    /**
     * Only static members are used, so no instance is created.
     */
    private CircularLayoutConstants() {
        
    }
}
