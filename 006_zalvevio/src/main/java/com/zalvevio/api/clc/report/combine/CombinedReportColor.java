/*
 * Ranks severity colors by declaration order, so reordering the constants changes isWorseThan.
 */
package com.zalvevio.api.clc.report.combine;

public enum CombinedReportColor
{
    GREEN,
    YELLOW,
    RED;

    public boolean isWorseThan( CombinedReportColor that )
    {
        return this.ordinal() > that.ordinal();
    }
}
