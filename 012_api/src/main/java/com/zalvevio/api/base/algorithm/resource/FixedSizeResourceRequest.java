/*
 * Resource request whose minimum is a single amount fixed when it is constructed.
 */
package com.zalvevio.api.base.algorithm.resource;

public class FixedSizeResourceRequest extends ResourceRequest {
    int fixedAmount;
    
    public FixedSizeResourceRequest(int fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public int getFixedAmount() {
        return fixedAmount;
    }

    @Override
    public int getMinimum() {
        // Returns the constructor's value unchanged, so zero or negative amounts are passed on as
        // they are.
        return fixedAmount;
    }

    @Override
    public String toString() {
        return "FixedResourceRequest [fixedAmount=" + fixedAmount + "]";
    }
    
}
