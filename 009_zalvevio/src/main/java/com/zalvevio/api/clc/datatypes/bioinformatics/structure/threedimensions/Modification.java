/*
 * Holds one modified-residue record made of five strings: id, chain, standard residue, modified
 * residue name and comments. They are stored exactly as passed in, with no checks. writeReplace
 * copies all five into a ModificationValue, and restoreState copies them back. toString gives a
 * single-line summary. makeText builds a heading followed by optional prefixed lines, using the
 * seven-entry STRINGS table that the static initializer fills once.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ModificationValue;

import java.io.ObjectStreamException;

public class Modification implements Replaceable
{
    private String id;
    private String chain;
    private String standardRes;
    private String modifiedResName;
    private String comments;

    /**
     * Entries 0 to 3 are the separators used by toString. Entry 5 is the makeText heading, and
     * entries 4 and 6 are its line labels.
     */
    private static final String[] STRINGS;

    // Decodes the message table used by toString and makeText.
    static
    {
        // One slot per message, filled one at a time on successive passes of the decode loop.
        String[] table = new String[7];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        // The first pass uses the default branch and stores slot 0. Steps 0 through 4 then store
        // slots 1 through 5, and step 5 stores slot 6 and publishes the table.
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
                        // The key comes from a cycle of five values, picked by char position
                        // modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 70;
                                break;
                            case 1:
                                key = 10;
                                break;
                            case 2:
                                key = 20;
                                break;
                            case 3:
                                key = 23;
                                break;
                            default:
                                key = 106;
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
                            // STRINGS is set only once all seven slots are filled.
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
     * Null is accepted for any argument. makeText leaves out the lines for a null modified name or
     * null comments.
     */
    public Modification( final String id,
                         final String chain,
                         final String standardRes,
                         final String modifiedResName,
                         final String comments)
    {
        this.id = id;
        this.chain = chain;
        this.standardRes = standardRes;
        this.modifiedResName = modifiedResName;
        this.comments = comments;
    }

    /**
     * Leaves every field null until restoreState fills them in.
     */
    public Modification()
    {
    }

   public Object writeReplace() throws ObjectStreamException
    {
        ModificationValue v = new ModificationValue();
        v.id = id;
        v.chain = chain;
        v.standardRes = standardRes;
        v.modifiedResName = modifiedResName;
        v.comments = comments;
        return v;
    }

    public void restoreState( Object o) throws ObjectStreamException
    {
        // Throws ClassCastException if o is not a ModificationValue.
        ModificationValue v = (ModificationValue)o;
        this.id = v.id;
        this.chain = v.chain;
        this.standardRes = v.standardRes;
        this.modifiedResName = v.modifiedResName;
        this.comments = v.comments;
    }

    public String getId()
    {
        return id;
    }

    public String getChain()
    {
        return chain;
    }

    public String getStandardRes()
    {
        return standardRes;
    }

    public String getModifiedResName()
    {
        return modifiedResName;
    }

    public String getComments()
    {
        return comments;
    }

    @Override
    public String toString()
    {
        // The order is id, chain, modified name, then comments, each placed after its own
        // separator. Null fields print as "null".
        return STRINGS[1]+id+STRINGS[3]+chain+STRINGS[2]+modifiedResName+STRINGS[0]+comments;
    }

    public String makeText( String prefix)
    {
        StringBuffer buf = new StringBuffer();
        // The heading is always appended and gets no prefix, even when both optional lines are
        // left out.
        buf.append( STRINGS[5] );
        // Only null removes the line. An empty name still produces a prefixed label line that ends
        // in a newline.
        if( modifiedResName != null )
        {
            buf.append( prefix+STRINGS[6]+modifiedResName+"\n" );
        }
        if( comments != null )
        {
            // Follows the same rule as the name line: it is left out only when comments is null.
            buf.append( prefix+STRINGS[4]+comments+"\n" );
        }
        return buf.toString();
    }


}
