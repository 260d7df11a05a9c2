/*
 * Holds a cross-reference that pairs the range PDBseqStart–PDBseqEnd with a range
 * dbSeqStart–dbSeqEnd in a database entry, which is identified by dbName, dbAccession and an
 * optional dbIdCode. All seven values are kept as strings and never parsed. writeReplace copies
 * them into a PrimaryStructureInfoValue, and restoreState copies them back. verify requires every
 * field except dbIdCode to be non-null. getVerifiableElements reports no nested elements. toString
 * and makeText build their text from the sixteen-entry STRINGS table, which the static initializer
 * fills once.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.PrimaryStructureInfoValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;

public class PrimaryStructureInfo implements Replaceable, Verifiable
{

    /**
     * Positions and identifiers are plain strings, so a value such as an inserted-residue position
     * is passed through as written.
     */
    private String PDBseqStart;
    private String PDBseqEnd;
    private String dbName;
    private String dbAccession;
    private String dbIdCode;
    private String dbSeqStart;
    private String dbSeqEnd;

    /**
     * Entries 0 to 6 are used by makeText, 7 to 10 by verify, and 11 to 15 by toString. Entry 4 is
     * shared by makeText and toString.
     */
    private static final String[] STRINGS;

    // Decodes the message table used by toString, makeText and verify.
    static
    {
        // Sixteen slots, filled in order from 0 to 15, one per pass of the decode loop.
        String[] table = new String[16];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        // The first pass goes through the default branch and stores slot 0. Steps 0 through 13
        // then store slots 1 through 14, and step 14 stores slot 15 and ends the loop.
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // Each char is XORed with a key taken from a cycle of five, chosen by its
                        // position modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 67;
                                break;
                            case 1:
                                key = 94;
                                break;
                            case 2:
                                key = 39;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 100;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (step) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            target = table;
                            slot = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[slot] = decoded;
                            target = table;
                            slot = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[slot] = decoded;
                            target = table;
                            slot = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[slot] = decoded;
                            target = table;
                            slot = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[slot] = decoded;
                            target = table;
                            slot = 9;
                            encoded = "";
                            nextStep = 8;
                            continue decode;
                        case 8:
                            target[slot] = decoded;
                            target = table;
                            slot = 10;
                            encoded = "";
                            nextStep = 9;
                            continue decode;
                        case 9:
                            target[slot] = decoded;
                            target = table;
                            slot = 11;
                            encoded = "";
                            nextStep = 10;
                            continue decode;
                        case 10:
                            target[slot] = decoded;
                            target = table;
                            slot = 12;
                            encoded = "";
                            nextStep = 11;
                            continue decode;
                        case 11:
                            target[slot] = decoded;
                            target = table;
                            slot = 13;
                            encoded = "";
                            nextStep = 12;
                            continue decode;
                        case 12:
                            target[slot] = decoded;
                            target = table;
                            slot = 14;
                            encoded = "";
                            nextStep = 13;
                            continue decode;
                        case 13:
                            target[slot] = decoded;
                            target = table;
                            slot = 15;
                            encoded = "";
                            nextStep = 14;
                            continue decode;
                        case 14:
                            target[slot] = decoded;
                            // The table is published only after slot 15 is filled.
                            STRINGS = table;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    /**
     * Stores the arguments unchecked. Null values show up only when verify is called, or as "null"
     * in the text output.
     */
    public PrimaryStructureInfo( final String PDBseqStart,
                                 final String PDBseqEnd,
                                 final String dbName,
                                 final String dbAccession,
                                 final String dbIdCode,
                                 final String dbSeqStart,
                                 final String dbSeqEnd)
    {
        this.PDBseqStart = PDBseqStart;
        this.PDBseqEnd = PDBseqEnd;
        this.dbName = dbName;
        this.dbAccession = dbAccession;
        this.dbIdCode = dbIdCode;
        this.dbSeqStart = dbSeqStart;
        this.dbSeqEnd = dbSeqEnd;
    }

    /**
     * Leaves every field null until restoreState fills them in, so calling verify on a fresh
     * instance would fail at the first check.
     */
    public PrimaryStructureInfo()
    {
    }

    public String getPDBseqStart()
    {
        return PDBseqStart;
    }

    public String getPDBseqEnd()
    {
        return PDBseqEnd;
    }

    public String getDbName()
    {
        return dbName;
    }

    public String getDbAccession()
    {
        return dbAccession;
    }

    public String getDbIdCode()
    {
        return dbIdCode;
    }

    public String getDbSeqStart()
    {
        return dbSeqStart;
    }

    public String getDbSeqEnd()
    {
        return dbSeqEnd;
    }

    /**
     * Copies all seven fields, dbIdCode included, even when it is null.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        PrimaryStructureInfoValue v = new PrimaryStructureInfoValue();
        v.PDBseqStart = PDBseqStart;
        v.PDBseqEnd = PDBseqEnd;
        v.dbName = dbName;
        v.dbAccession = dbAccession;
        v.dbIdCode = dbIdCode;
        v.dbSeqStart = dbSeqStart;
        v.dbSeqEnd = dbSeqEnd;

        return v;
    }

    public void restoreState( Object o) throws ObjectStreamException
    {
        // Throws ClassCastException if o is not a PrimaryStructureInfoValue.
        PrimaryStructureInfoValue v = (PrimaryStructureInfoValue)o;
        this.PDBseqStart = v.PDBseqStart;
        this.PDBseqEnd = v.PDBseqEnd;
        this.dbName = v.dbName;
        this.dbAccession = v.dbAccession;
        this.dbIdCode = v.dbIdCode;
        this.dbSeqStart = v.dbSeqStart;
        this.dbSeqEnd = v.dbSeqEnd;
    }

    @Override
    public String toString()
    {
        // STRINGS[13] separates start from end in both ranges, so the two ranges are printed the
        // same way.
        return STRINGS[15]+PDBseqStart+STRINGS[13]+PDBseqEnd+STRINGS[12]+
                dbName+STRINGS[4]+dbAccession+STRINGS[11]+dbIdCode+
                STRINGS[14]+dbSeqStart+STRINGS[13]+dbSeqEnd;
    }

    public String makeText( final String prefix)
    {
        StringBuffer buf = new StringBuffer();
        // STRINGS[0] is the fallback label. It is replaced by dbName only when dbName is non-null
        // and non-empty, so a dbName of "" still gets the fallback.
        String primary = STRINGS[0];
        if( dbName != null &&
            dbName.length() > 0 )
        {
            primary = dbName;
        }
        // The heading gets the prefix once. The detail lines below get it twice, which indents
        // them one level deeper.
        buf.append( prefix+STRINGS[3] );
        // The structure range is wrapped between STRINGS[1] and STRINGS[2].
        buf.append( prefix+prefix+STRINGS[1]+PDBseqStart+
                    ""+PDBseqEnd+STRINGS[2] );
        // A null dbAccession is printed as "null" here, because makeText does not call verify.
        buf.append( prefix+prefix+primary+STRINGS[4]+dbAccession );

       // The id code is optional. It is written only when it is non-null and non-empty, and it is
       // followed by a space.
       if( dbIdCode != null &&
           dbIdCode.length() > 0 )
        {
            buf.append( STRINGS[5]+dbIdCode+" " );
        }
        // The range ends with STRINGS[6], and that entry is the last text appended.
        buf.append( ""+dbSeqStart+""+dbSeqEnd+STRINGS[6] );
        return buf.toString();
    }

    @Override
    public void verify() throws StructureException
    {
        // Checks run in field order, so the first null field found decides the message. dbIdCode
        // is never checked, and empty strings pass because only null is tested.
        if( PDBseqStart == null )
        {
            throw new StructureException( STRINGS[9] );
        }
        if( PDBseqEnd == null )
        {
            // The two structure range ends share message STRINGS[9], so the message does not say
            // which end is missing.
            throw new StructureException( STRINGS[9] );
        }
        if( dbName == null )
        {
            throw new StructureException( STRINGS[7] );
        }
        if( dbAccession == null )
        {
            throw new StructureException( STRINGS[10] );
        }
        if( dbSeqStart == null )
        {
            throw new StructureException( STRINGS[8] );
        }
        if( dbSeqEnd == null )
        {
            // Just as for the structure range, both database range ends report STRINGS[8].
            throw new StructureException( STRINGS[8] );
        }
    }

    @Override
    public ArrayList getVerifiableElements()
    {
        // Returns a fresh empty list on each call, so a caller that walks verifiable elements does
        // not descend below this object.
        return new ArrayList();
    }
}
