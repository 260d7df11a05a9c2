/*
 * Exports one alignment in MSF format: the inherited doExport wraps the output stream in a writer
 * and calls writeAlignment, which hands the work to AlignmentWriter. The plugin name, class key
 * and filter texts come from a three-entry static table that is built once when the class loads.
 * createFileFilter also links two static counters, raising Resolver's counter while the inherited
 * one is non-zero.
 */
package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.baseimplementation.importplugins.AlignmentWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * MSF export plug-in for alignments.
 */
public class MsfExportPlugin extends AbstractAlignmentExportPlugin {

    /**
     * Sole constructor.
     */
    public MsfExportPlugin() {
        // Nothing need to be done.
    }

    /**
     *@see com.zalvevio.api.base.io.ClcFileFilter
     *@return a ClcFileFilter(String[] extensions, String customDescription)
     */
    public ClcFileFilter createFileFilter() {
        // Entry 0 is used as the single extension and entry 1 as the description; getClassKey also
        // returns entry 0.
        ClcFileFilter filter = new ClcFileFilter(new String[]{strings[0]}, (strings[1]));
        // While the inherited counter is non-zero, each call adds one to Resolver.counter.
        if (counter != 0) {
            Resolver.counter++;
        }
        return filter;
    }


    /**
     *@return the algorithm version
     */
    public double getVersion() {
        return 1.0;
    }


    /**
     * @return  the name of the plugin
     */
    public String getName() {
        return strings[2];
    }


    /**
     * @return the class key of the plugin
     */
    @Override
    public String getClassKey(){
        return strings[0];
    }



    /**
     *  An alignment is exported in  MSF fileformat dataStructure
     *
     *  @param  writer             writer
     *  @param  alignment          alignment
     *  @param  activity           activity
     *  @exception  IOException
     *  @exception PersistenceException
     *  @exception InterruptedException
     */
    @Override
    public void writeAlignment(Writer writer, Alignment alignment, Activity activity) throws IOException, PersistenceException, InterruptedException {
        // The inherited doExport closes the writer after this returns, so this method neither
        // flushes nor closes it.
        AlignmentWriter.writeAlignment(writer, alignment, activity);
    }
    private final static String[] strings;

    static {
        String decoded[] = new String[3];
        // i drives the loop: -1 fills index 0, 0 fills index 1, and 1 fills index 2 and then
        // stops, so the loop makes exactly three passes.
        int i = - 1;
        String s = "";
        int j = 0;
        decode:
        do {
            String s2 = s.intern();
            char ac[] = s2.toCharArray();
            int l1 = ac.length;
            // Each character is XORed with one of five keys chosen by its position mod 5; for
            // example, position 7 takes the case 2 key.
            for (int k1 = 0; k1 < l1; k1++) {
                switch (k1 % 5) {
                case 0:
                    ac[k1] ^= '\002';
                    break;

                case 1:
                    ac[k1] ^= '*';
                    break;

                case 2:
                    ac[k1] ^= 'U';
                    break;

                case 3:
                    ac[k1] ^= '\007';
                    break;

                default:
                    ac[k1] ^= '"';
                    break;
                }
            }

            decoded[j] = (new String(ac)).intern();
            switch (i) {
                case 0:
                    s = "";
                    j = 2;
                    i = 1;
                    break;

                case 1:
                    break decode;

                default:
                    s = "";
                    j = 1;
                    i = 0;
                    break;
            }
        } while (true);
        strings = decoded;
    }
}
