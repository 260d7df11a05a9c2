package com.zalvevio.baseimplementation.exportplugins.alignment;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.baseimplementation.importplugins.ClustalWWriter;

import java.io.IOException;
import java.io.Writer;

/**
 *  Class for exporting alignments in clustal W format.
 */
public class ClustalWExportPlugin extends AbstractAlignmentExportPlugin {

    /**
     *  Sole constructor.
     */
    public ClustalWExportPlugin() {
    }

    /**
     * @return fileFilter for exporting alignmets
     */
    public ClcFileFilter createFileFilter() {
        ClcFileFilter filter = new ClcFileFilter(new String[] {strings[1]}, (strings[0]));
        if (Resolver.counter != 0) {
            counter++;
        }
        return filter;
    }

    /**
     *  Gives the plugin version number.
     *
     *@return    version number of the plugin
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     *@return    return the name of the plugin
     */
    public String getName() {
        return strings[2];
    }

    /**
     * @return the class key of the plugin
     */
    @Override
    public String getClassKey() {
        return strings[3];
    }

    /**
     *  @param  writer             the writer to write to <br>
     *  @param  alignment          the alignment to export <br>
     *  @param  activity           Activity <br>
     *  @exception  IOException
     *  @exception PersistenceException
     *  @exception InterruptedException
     */
    @Override
    public void writeAlignment(Writer writer, Alignment alignment, Activity activity) throws IOException, PersistenceException, InterruptedException {
        ClustalWWriter.write(writer, alignment, activity);
    }
    private final static String[] strings;

    static {
        String decoded[] = new String[4];
        int i = - 1;
        String s = "";
        int j = 0;
        decode:
        do {
            String s2 = s.intern();
            char ac[] = s2.toCharArray();
            int l1 = ac.length;
            for (int k1 = 0; k1 < l1; k1++) {
                switch (k1 % 5) {
                case 0:
                    ac[k1] ^= 0x18;
                    break;

                case 1:
                    ac[k1] ^= '?';
                    break;

                case 2:
                    ac[k1] ^= '(';
                    break;

                case 3:
                    ac[k1] ^= 'q';
                    break;

                default:
                    ac[k1] ^= 'I';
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
                    s = "";
                    j = 3;
                    i = 2;
                    break;

                case 2:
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
