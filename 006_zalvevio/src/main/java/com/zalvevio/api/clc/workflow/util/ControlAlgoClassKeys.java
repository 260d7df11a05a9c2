/*
 * Holds the string keys identifying the iterate, collect, distribute and runtime distribute
 * control algo classes.
 */
package com.zalvevio.api.clc.workflow.util;

public class ControlAlgoClassKeys {
     public static final String ITERATE = "workflow_control_iterate";
     public static final String COLLECT = "workflow_control_collect";
     public static final String DISTRIBUTE = "workflow_control_distribute";
     public static final String DISTRIBUTE_RUNTIME = "workflow_control_distribute_runtime";
}
