/*
 * A score vector that also carries an Owner reference, which is null until setOwner is called.
 */
package com.zalvevio.base.algo.alignment;

public class LabeledScoreVector extends ScoreVector implements OwnerAware {

    private Owner owner;

    public LabeledScoreVector(double[] values) {
        super(values);
    }

    @Override
    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    @Override
    public Owner getOwner() {
        return owner;
    }
}
