/*
 * Wraps a Swing AbstractTableModel as a CLC object and serializes it through GoAnnoTableValue,
 * together with the base object state. Two static counters tie this class to others. writeReplace
 * reads goAnnoFlag and may bump Resolver.resolverFlag, and restoreState inverts goAnnoFlag
 * whenever resolverFlag is nonzero. Because of this, the order of serialize and restore calls
 * across instances changes the shared state.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.goanno;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableValue;

import java.io.ObjectStreamException;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class GoAnnoTable extends AbstractClcObject implements Replaceable {

    /* Static */
    private static final long serialVersionUID = 2890757278325893122L;

    /* Serializable */
    private AbstractTableModel table = null;
	/**
	 * Shared by every instance: writeReplace reads it and restoreState toggles it.
	 */
	public static boolean goAnnoFlag;

    /**
     * Computed once in the static initializer and returned unchanged by getClassKey.
     */
    private static final String classKey;

    static {
        classKey = decode("");
    }

    /** XOR-decodes an obfuscated string with a repeating five-value key. */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        int[] mask = {83, 55, 94, 29, 77};

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }

        return new String(chars).intern();
    }

    public GoAnnoTable() {

    }

    /**
     * Stores the model reference as given. The no-argument constructor leaves table null until
     * restoreState sets it.
     */
    public GoAnnoTable(final AbstractTableModel tableModel) {
        this.table = tableModel;
    }

    public TableModel getTableModel_2() {
        return table;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    
    /**
     * Restores the base object state before the table, and the value must be a GoAnnoTableValue.
     * When Resolver.resolverFlag is nonzero, goAnnoFlag is inverted, so two such restores bring it
     * back to its earlier value.
     */
    public void restoreState(final Object value) throws ObjectStreamException {
		boolean flag = goAnnoFlag;
		GoAnnoTableValue goAnnoTableValue = (GoAnnoTableValue) value;
		super.restoreStateClcObject(goAnnoTableValue);
		table = (AbstractTableModel) goAnnoTableValue.goAnnoTable;
		if (Resolver.resolverFlag == 0) {
			return;
		}
		goAnnoFlag = !flag;
    }

    /**
     * While goAnnoFlag is true, each call increments Resolver.resolverFlag. That makes later
     * restoreState calls here toggle goAnnoFlag and makes GelBand's name-taking constructor bump
     * Gel.skipFlag.
     */
    public Object writeReplace() throws ObjectStreamException {
		boolean flag = goAnnoFlag;
		GoAnnoTableValue goAnnoTableValue = new GoAnnoTableValue();
		super.writeReplaceClcObject(goAnnoTableValue);
		goAnnoTableValue.goAnnoTable = table;
		if (flag) {
			Resolver.resolverFlag = Resolver.resolverFlag + 1;
		}
		return goAnnoTableValue;
    }
}
