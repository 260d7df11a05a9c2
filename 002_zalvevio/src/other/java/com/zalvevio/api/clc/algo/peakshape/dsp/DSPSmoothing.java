package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * These are sliding-window filters over double arrays, where each output is aligned with the
 * center of its window.
 */
public final class DSPSmoothing
{
    private DSPSmoothing()
    {
        
    }
    
    /** 
     * Windowed minimum filter.<br><br>
     * 
     * It computes result[x] = min(source[x-window/2 : x+window/2])
     * 
     * @param source Input data
     * @param window Size (in data points) of the windowed minimum filter.
     * @return Filtered data.
     */
    public static final double[] smoothMin(double[] source, int window)
    {

        double[] result = new double[source.length];
        smoothMin(source, window, result);

        return result;

    }

    /** 
     * Windowed minimum filter.<br><br>
     * 
     * It computes result[x] = min(source[x-window/2 : x+window/2])
     * 
     * @param source Input data
     * @param window Size (in data points) of the windowed minimum filter.
     * @param result Filtered data.
     */
    public static final void smoothMin(double[] source, int window, double[] result)
    {


        // Tracks the window minimum and how many copies of it are in the window, so that one copy
        // leaving does not force a rescan.
        double current = source[0];
        int position = 1;

        //Set up
        int offset = window / 2;
        // Setup reads source[0..window-1], so source must hold at least window values.
        // Double.compare returns exactly -1, 0 or 1, which the switch cases rely on.
        for (int zz = 1; zz < window; zz++)
        {

            switch (Double.compare(source[zz], current))
            {
                case -1:

                    current = source[zz];
                    position = 1;

                    break;
                case 0:

                    position++;

                    break;
                case 1:

                //Fallthrough

                default:
                //do nothing

            }

        }

        //Run
        for (int zz = window; zz < source.length; zz++)
        {

            // The window source[zz-window..zz-1] is centered at zz-offset-1; e.g. window 5 and zz
            // 5 write result[2] = min(source[0..4]).
            result[zz - offset - 1] = current;

            //Leaving old minimum
            if (source[zz - window] == current)
            {

                // The remaining window-1 values are rescanned only when the last copy of the
                // minimum leaves.
                if (--position == 0)
                {

                    //Run down for old minimum
                    current = source[zz - window + 1];
                    position = 1;
                    for (int z = zz - window + 2; z < zz; z++)
                    {

                        switch (Double.compare(source[z], current))
                        {
                            case -1:
                                current = source[z];
                                position = 1;
                                break;
                            case 0:
                                position++;
                                break;
                            case 1:
                            //Fallthrough
                            default:
                            //do nothing

                        }

                    }

                }

            }

            //Take in new minimum

            switch (Double.compare(source[zz], current))
            {
                case -1:

                    current = source[zz];
                    position = 1;

                    break;
                case 0:

                    position++;
                    break;
                case 1:
                //Fallthrough
                default:
            //do nothing

            }


        }

        // Only indexes window-offset-1 through length-offset-1 are written; the edge entries keep
        // their previous contents, which are zeros for the one-argument form.
        result[source.length - offset - 1] = current;
    }

    public static final double[] smoothMax(double[] source, final int window)
    {
        double[] result = new double[source.length];
        smoothMax(source, window, result);

        return result;
    }

    public static final void smoothMax(double[] source, final int window, double[] result)
    {

        // This is the same algorithm as smoothMin, with current holding the window maximum.
        double current = source[0];
        int position = 1;

        //Set up
        int offset = window / 2;
        for (int zz = 1; zz < window; zz++)
        {
            // Negating both operands turns the less-than test into a greater-than test.
            switch (Double.compare(-source[zz], -current)) //(-, -) => flipped from MAX to MIN
            {
                case -1:

                    current = source[zz];
                    position = 1;

                    break;
                case 0:

                    position++;

                    break;
                case 1:

                //Fallthrough

                default:
            //do nothing
            }

        }

        //Run
        for (int zz = window; zz < source.length; zz++)
        {

            result[zz - offset - 1] = current;

            if (source[zz - window] == current)
            {

                if (--position == 0)
                {

                    //Run down for old maximum
                    current = source[zz - window + 1];
                    position = 1;
                    for (int z = zz - window + 2; z < zz; z++)
                    {

                        switch (Double.compare(-source[z], -current)) //(-, -) => flipped from MAX to MIN
                        {
                            case -1:

                                current = source[z];
                                position = 1;

                                break;
                            case 0:

                                position++;
                                break;
                            case 1:
                            //Fallthrough
                            default:
                            //do nothing
                        }

                    }

                }

            }

            switch (Double.compare(-source[zz], -current)) //(-, -) => flipped from MAX to MIN
            {
                case -1:

                    current = source[zz];
                    position = 1;

                    break;
                case 0:

                    position++;
                    break;
                case 1:
                //Fallthrough
                default:
            //do nothing
            }


        }

        result[source.length - offset - 1] = current;
    }

    public static final double[] smoothMean(double[] source, final int window)
    {

        double[] result = new double[source.length];
        smoothMean(source, window, result);

        return result;
    }

    public static final void smoothMean(final double[] source, final int window, double[] result)
    {

        //Set up
        int offset = window / 2;
        double K = 0;
        double N = 0;
        // Setup starts with the right half window source[0..offset], so the first outputs average
        // truncated windows.
        for (int z = 0; z <= offset; z++)
        {

            // NaN values are left out of both the sum and the count, and a window of only NaN
            // values gives 0/0 = NaN.
            if(!Double.isNaN(source[z]))
            {
                K += source[z];
                N += 1;
            }

        }

        //Set up for full-flank region
        for (int z = offset + 1; z < window; z++)
        {

            // Near the start, result[i] averages source[0..i+offset].
            result[z - offset - 1] = K / N;

            if(!Double.isNaN(source[z]))
            {
                K += source[z];
                N += 1;
            }


        }

        //Run for full-width flank region
        for (int z = window; z < source.length; z++)
        {
            // The output is written before the window slides; e.g. window 5 and z 5 write
            // result[2] as the mean of source[0..4].
            result[z - offset - 1] = K / N;

            if(!Double.isNaN(source[z]))
            {
                K += source[z];
                N += 1;
            }

            if(!Double.isNaN(source[z - window]))
            {
                K -= source[z - window];
                N -= 1;
            }

        }

        //Drain the trailing flank region
        for (int z = source.length; z <= source.length + offset; z++)
        {
            // Trailing windows shrink as values leave, and z runs to length+offset so that the
            // last write lands on result[length-1].
            result[z - offset - 1] = K / N;
            if(!Double.isNaN(source[z-window]))
            {
                K -= source[z-window];
                N -= 1;
            }
        }
    }


    /**
     * Performs a running median smoothing.
     *
     * @param source The input data source to be smoothed
     * @param window the window width to use
     * @return The smoothed data
     */
    public static final double[] smoothMedian(double[] source, int window)
    {

        double[] result = new double[source.length];
        smoothMedian(source, window, result);
        return result;

    }

    public static final void smoothMedian(double[] source, final int window, double[] result)
    {

        // The heap is sized to the window, and outputs are read from what addAndShift and peek
        // return.
        AbstractRunningMedianHeap c = AbstractRunningMedianHeap.getRunningMedian(window);
        int offset = window / 2;

        //Prime the heap with the leading half window
        for (int z = 0; z < offset; z++)
        {
            // The first offset values only fill the heap; after that, each added value gives the
            // output offset positions earlier.
            c.addAndShift(source[z]);
        }


        for (int z = offset; z < window; z++)
        {
            result[z - offset] = (Double) c.addAndShift(source[z]);
        }

        for (int z = window; z < source.length; z++)
        {
            result[z - offset] = (Double) c.addAndShift(source[z]);
        }

        for (int z = source.length; z < source.length + offset; z++)
        {
            // The trailing offset outputs take no new input.
            c.skip();
            result[z - offset] = (Double) c.peek();
        }

    }

}
