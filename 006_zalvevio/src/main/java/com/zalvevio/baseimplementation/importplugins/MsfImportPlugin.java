/*
 * Imports a GCG MSF file as exactly one Alignment. The stream is decoded with the platform default
 * charset and parsed by MsfParser. The result is renamed to the requested name and returned in a
 * one-element array.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.parsers.msf.MsfParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;

public class MsfImportPlugin extends ImportPlugin {
    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"msf"}, "GCG Alignment (.msf)");
    }

    public ClcObject[] doImport(BufferedInputStream in, String name, Activity measure) throws IOException, ParseException, PersistenceException {
        Reader reader = new InputStreamReader(in);
        Alignment align = MsfParser.parse(reader, getApplicationContext());
        // The name is set after parsing, so it overwrites any name the parser gave the alignment.
        align.setName(name);
        return new ClcObject[]{align};
    }

    public String getClassKey() {
        return "msf";
    }


    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Msf Importer";
    }
}
