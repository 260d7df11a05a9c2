/*
 * A column key identified only by a string, which serves as both its name and its description. Two
 * keys are equal when their strings are equal, and the hash is the string's hash, so hashed
 * lookups agree with equals.
 */
package com.zalvevio.api.main.base.data.experiment;

public final class StringColumnKey implements ColumnKey<Void> {
    
    private final String s;
    
    public StringColumnKey(String s) {
        this.s = s;
    }

    public String getDescription() {
        return s;
    }

    @Override
    public String getName() {
        return s;
    }

    @Override
    public Class<Void> getType() {
        return Void.class;
    }

    @Override
    public int hashCode() {
        return s.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof StringColumnKey)) return false;
        return s.equals(((StringColumnKey)obj).s);
    }
    
   

}
