/*
 * Reads a text mapping file line by line into a four-column table with the columns RNAcentral id,
 * database, external id and taxon id. Each non-blank line is split on whitespace. The first four
 * fields become one row and any further fields are dropped, while a line with fewer than four
 * fields aborts the import with an IOException. The table builder is registered with a temporary
 * object manager while reading, and the finished table is returned as the only imported object.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.go;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImportRnaCentralIdentifierMappingsPlugin extends ImportPlugin {
    public static final String PLUGIN_GROUP = "genomics";
    public static final String CLASS_KEY =
        "com.zalvevio.plugins.qiaseqsmallrnaanalysis.go.ImportGOMappingURSToMIMATPlugin";
    public static final double VERSION = 1.0;
    public static final String NAME = "Import RNAcentral Identifier Mappings";

    private static final ClcFileFilter TSV_FILTER = new ClcFileFilter( new String[]{"tsv"},
            "RNAcentral identifier mappings in tab-separated format (.tsv)"
    );

    public static final String URS_COLUMN_NAME = "RNAcentral id";
    public static final String SOURCE_COLUMN_NAME = "Database";
    public static final String MIMAT_COLUMN_NAME = "External id";
    public static final String RNA_TYPE = "NCBI taxon id";

    private static final String[] COLUMN_NAMES = {
            URS_COLUMN_NAME,
            SOURCE_COLUMN_NAME,
            MIMAT_COLUMN_NAME,
            RNA_TYPE
    };

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Files offered for import are restricted by this filter to the tsv extension.
     */
    protected ClcFileFilter createFileFilter() {
        return TSV_FILTER;
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Map<String, ? extends Object> properties, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        final GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder( name, "", COLUMN_NAMES);
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        tom.registerCleanupable( builder );
        GeneralClcTabular table;
        try ( InputStreamReader isReader = new InputStreamReader(stream);
              BufferedReader bufferedReader = new BufferedReader(isReader) ) {
            String line;
            int lineNumber = 1;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank or whitespace-only lines are skipped, so empty lines do not fail the
                // length check below.
                if ( StringUtils.isBlank( line )){
                    continue;
                }
                // StringUtils.split treats any run of whitespace as one separator and drops empty
                // tokens. For example, "a b c d e" gives five segments and the first four are
                // kept, while "a b c" gives three and fails the check.
                String[] segments = StringUtils.split( line );
                if (segments.length < COLUMN_NAMES.length) {
                    throw new IOException( "Invalid line at " + lineNumber + ": " + line );
                }
                Serializable[] asSerializable = new Serializable[COLUMN_NAMES.length];
                for (int i = 0; i < COLUMN_NAMES.length; i++) {
                    asSerializable[i] = segments[i];
                }
                builder.addRow( asSerializable );
                lineNumber++;
            }
            table = builder.finish();
            // Deregistering only after finish has returned means that, if reading or finishing
            // throws, the builder is still registered when disposeAll runs in the finally block.
            tom.deregisterCleanupable( builder );
        } finally {
            tom.disposeAll();
        }

        return new ClcObject[]{table};
    }
}
