package com.zalvevio.api.structure.base.forcefields;

/**
 * One named term of a force field score, as reported next to the total score.
 */
public final class ForceFieldTermDescriptor
{
    private final String name;
    private final double value;

    public ForceFieldTermDescriptor(final String name, final double value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return name + ": " + value;
    }
}
