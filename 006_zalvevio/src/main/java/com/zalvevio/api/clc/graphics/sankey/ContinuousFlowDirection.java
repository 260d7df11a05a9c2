/*
 * Lists the two directions a continuous flow can run.
 */
package com.zalvevio.api.clc.graphics.sankey;

public enum ContinuousFlowDirection {
    LEFT_TO_RIGHT, RIGHT_TO_LEFT
}
