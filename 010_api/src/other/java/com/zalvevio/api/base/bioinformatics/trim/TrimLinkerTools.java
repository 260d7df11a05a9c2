/*
 * Abstract factory for trim linkers. It creates them from a name, sequence, strand and action,
 * with optional scoring or gap, overlap and mismatch limits, or from an existing linker together
 * with string or byte data, and it converts them to and from strings. One instance is built in the
 * static initializer by reflectively instantiating the class named in className, and getInstance
 * returns that shared object.
 */
package com.zalvevio.api.base.bioinformatics.trim;

public abstract class TrimLinkerTools {
    private static final TrimLinkerTools instance;

    private static final String className;

    static {
        String str = "".intern();
        className = str;
        // The className field must be assigned before this call because createInstance reads it,
        // so these two statements must stay in this order.
        instance = createInstance();
    }
    private static TrimLinkerTools createInstance() {
        // The implementation class is loaded by name at runtime
        try
        {
            Class<?> factoryClass = Class.forName(className);
            return (TrimLinkerTools)factoryClass.newInstance();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        // This is reached only after one of the caught failures, so getInstance returns null for
        // as long as the class is loaded.
        return null;
    }
    public static TrimLinkerTools getInstance() { return instance; }
    public abstract TrimLinker deserializeFromString(String serializedString);
    public abstract String serializeToString(TrimLinker m);
    public abstract TrimLinker createLinker(String name,String sequence,TrimLinker.TrimStrand strand, TrimLinker.TrimAction action);
    public abstract TrimLinker createLinker(String name,String sequence,TrimLinker.TrimStrand strand, TrimLinker.TrimAction action, TrimLinker.TrimAlignScores scores);
    public abstract TrimLinker createLinker(String name,String sequence,TrimLinker.TrimStrand strand, TrimLinker.TrimAction action, int maxGaps,int minimumOverlap,int maxMismatches, int maxGapOpens);
    public abstract TrimLinker createLinker();
    public abstract TrimLinker createLinker(TrimLinker trimLinker, String serializedString);
    public abstract TrimLinker createLinker(TrimLinker trimLinker, byte[] data);
}
