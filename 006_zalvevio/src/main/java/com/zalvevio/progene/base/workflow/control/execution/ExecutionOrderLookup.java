/*
 * Looks up an int array of execution orders per string key.
 */
package com.zalvevio.progene.base.workflow.control.execution;

interface ExecutionOrderLookup {

    public static final int[] TOP_LEVEL_EXECUTION_ORDERS = new int[0];

    public int[] getExecutionOrders(String key);

}
