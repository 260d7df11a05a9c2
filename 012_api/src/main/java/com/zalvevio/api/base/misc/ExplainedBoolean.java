/*
 * Holds an immutable boolean paired with a reason string and a tooltip string. The shared TRUE
 * constant carries no reason or tooltip (both null), while the falseWithReason factories build
 * false results that carry their own explanation.
 */
package com.zalvevio.api.base.misc;

/** 
 * A boolean value together with a reason and a tooltip explaining it.
 */
public final class ExplainedBoolean {

    
    public static final ExplainedBoolean TRUE = new ExplainedBoolean(true, null, null);

    
    private final boolean value;
    private final String reason;
    private final String toolTip;
    
    
    /**
     * The two-argument form reuses the reason as the tooltip, as does the one-argument
     * falseWithReason.
     */
    public ExplainedBoolean(boolean r, String reason) {
        this(r, reason, reason);
    }
    
    public ExplainedBoolean(boolean r, String reason, String toolTip) {
        this.value = r;
        this.reason = reason;
        this.toolTip = toolTip;
    }
    
    
    public boolean getValue() {
        return value;
    }
    
    
    public String getReason() {
        return reason;
    }        
    
    
    public String getTooltip() {
        return toolTip;
    }
    
    public static ExplainedBoolean falseWithReason(String reason) {
        return new ExplainedBoolean(false, reason, reason);
    }
    
    public static ExplainedBoolean falseWithReason(String reason, String toolTip) {
        return new ExplainedBoolean(false, reason, toolTip);
    }
}
