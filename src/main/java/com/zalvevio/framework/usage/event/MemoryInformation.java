package com.zalvevio.framework.usage.event;

/**
 * The memory of the JVM that created the instance: the most it may use and what it holds now, in
 * bytes.
 */
public final class MemoryInformation {
    public final long max;

    public final long total;

    /**
     * The values are read once here and never change afterwards.
     */
    public MemoryInformation() {
        final Runtime runtime = Runtime.getRuntime();
        this.max = runtime.maxMemory();
        this.total = runtime.totalMemory();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Long.hashCode(max);
        result = prime * result + Long.hashCode(total);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final MemoryInformation other = (MemoryInformation)obj;
        return max == other.max && total == other.total;
    }
}
