package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * An input source known only by its name. Sources with the same name are equal.
 */
public class NamedInputSource implements InputSource {

    /**
     * Must be non-null: the caption, hashCode and equals all dereference it.
     */
    private final String name;

    public NamedInputSource(String name) {
        this.name = name;
    }

    @Override
    public String getCaption() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedInputSource) {
            NamedInputSource that = (NamedInputSource) obj;
            return this.name.equals(that.name);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getCaption();
    }

}
