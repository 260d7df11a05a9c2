/*
 * Identifies a sequence by a non-negative index. Instances are made through valueOf and are
 * compared and hashed by index alone.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

public final class IndexSequenceLocator implements SequenceLocator {

    private final int index;
    
    private IndexSequenceLocator(int index) {
        // A negative index is rejected, so every instance holds index >= 0.
        if (index < 0) {
            throw new IllegalArgumentException("Cannot create locator with negative index");
        }
        this.index = index;
    }
    
    @Override
    public boolean isSpecial() {
        return false;
    }
    
    @Override
    public String toString() {
        return "IndexSequenceLocator["+index+"]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof IndexSequenceLocator)) {
            return false;
        } else {
            return index == ((IndexSequenceLocator) obj).index;
        }
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public int compareTo(SequenceLocator o) {
        if (o instanceof IndexSequenceLocator) {
            // Orders by index, for example 5 against 2 gives 3; since both indices are
            // non-negative, the difference cannot overflow.
            return this.index - ((IndexSequenceLocator) o).index;
        } else {
            // Against any other kind of locator the result is always 1, so index locators sort
            // after them.
            return 1;
        }
    }
    
    public static IndexSequenceLocator valueOf(int index) {
        // Each call creates a new object, but two calls with the same index give equal instances.
        return new IndexSequenceLocator(index);
    }
    
    public int getIndex() {
        return index;
    }
    
}
