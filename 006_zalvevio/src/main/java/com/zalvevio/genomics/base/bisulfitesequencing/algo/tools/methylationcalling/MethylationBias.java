/*
 * Counts, for each read position from 0 to MAX_BIAS_DETECTION_DISTANCE - 1, how often the position
 * was covered and how often it was covered as methylated. Positions at or beyond the limit are
 * dropped on increment and read back as 0. Instances are made through create, and add and subtract
 * combine two instances element by element.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

public
class
MethylationBias
{
    /**
     * Number of tracked read positions, 25, which fixes the size of both arrays through length().
     */
    private static final
    int
    MAX_BIAS_DETECTION_DISTANCE =
            25;

    public static final
    MethylationBias
    create(

    )
    {
        return
                new MethylationBias();
    }

    public final
    int
    length(

    )
    {
        return
                MAX_BIAS_DETECTION_DISTANCE;
    }

    /**
     * length() can be called in the field initializer because it only returns the constant and
     * reads no instance state.
     */
    private final
    long[]
    totalCoverage =
            new long[length()];

    private final
    long[]
    methylatedCoverage =
            new long[length()];

    private
    MethylationBias(

    )
    {
    }

    void
    incrementTotalCoverage(
            final
            int
            readPosition
            )
    {
        // Positions 25 and above are ignored; the check only guards the upper bound, so callers
        // must pass a non-negative position.
        if ( readPosition < length() )
        {
            this.totalCoverage[readPosition]++;
        }//if
    }

    void
    incrementMethylatedCoverage(
            final
            int
            readPosition
            )
    {
        if ( readPosition < length() )
        {
            this.methylatedCoverage[readPosition]++;
        }//if
    }

    public
    long
    getTotalCoverage(
            final
            int
            readPosition
            )
    {
        // Any position past the tracked range reports 0 instead of failing, matching what
        // increment silently dropped.
        return
                readPosition < length()
                ?
                        this.totalCoverage[readPosition]
                        :
                        0
                ;
    }

    public
    long
    getMethylatedCoverage(
            final
            int
            readPosition
            )
    {
        return
                readPosition < length()
                ?
                        this.methylatedCoverage[readPosition]
                        :
                        0
                ;
    }

    public
    void
    add(
            final
            MethylationBias
            otherMethylationBias
            )
    {
        // Both instances have the same length, so each index lines up with the same read position.
        for (int i = 0; i < length(); i++)
        {
            this.totalCoverage[i]       += otherMethylationBias.totalCoverage[i];
            this.methylatedCoverage[i]  += otherMethylationBias.methylatedCoverage[i];
        }//for i
    }

    public
    void
    subtract(
            final
            MethylationBias
            otherMethylationBias
            )
    {
        // Element-wise inverse of add; subtracting exactly what was added before restores the
        // earlier counts.
        for (int i = 0; i < length(); i++)
        {
            this.totalCoverage[i]       -= otherMethylationBias.totalCoverage[i];
            this.methylatedCoverage[i]  -= otherMethylationBias.methylatedCoverage[i];
        }//for i
    }

    @Override
    public
    String toString(

    )
    {
        // Starts at 0, so with no coverage at all the output still holds the single entry 0:0/0.
        int
        lastIndexInUse =
                0;

        for (int i = 0; i < length(); i++)
        {
            if ( this.methylatedCoverage[i] > 0 || this.totalCoverage[i] > 0 )
            {
                lastIndexInUse = i;
            }//if
        }//for i

        final
        StringBuilder
        sb =
                new StringBuilder();

        // Prints total then methylated for each index up to the last non-empty one, e.g. 0:10/4
        // followed by a tab; empty indices before that point are printed too.
        for (int i = 0; i <= lastIndexInUse; i++)
        {
            sb.append
                    (
                            i + ":"
                            + this.totalCoverage[i]
                            + "/"
                            + this.methylatedCoverage[i]
                            + "\t"
                    );
        }//for i

        return
                sb.toString();
    }//toString
}//class
