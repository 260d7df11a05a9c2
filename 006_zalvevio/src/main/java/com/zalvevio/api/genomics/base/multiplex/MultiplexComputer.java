package com.zalvevio.api.genomics.base.multiplex;

/**
 * Get an instance through MultiplexComputerProvider. Results go to the output handler, not a
 * return value.
 */
public interface MultiplexComputer {
    /**
     * Runs the demultiplex by receiving the demultiplexed reads until finished.
     *
     *
     * @param input The input
     * @param outputHandler where demultiplexed sequences are delivered
     * @param multiplexContext extra context objects during the demultiplex process
     */
    public void demultiplex(MultiplexInput input, MultiplexOutputHandler outputHandler, MultiplexContext multiplexContext) throws MultiplexComputerException, InterruptedException;

}
