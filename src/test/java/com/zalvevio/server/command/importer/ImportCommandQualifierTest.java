package com.zalvevio.server.command.importer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Which files a server import or a command-line executer on the server may read (ImportCommandQualifier.getServerFileFrom,
 * as CommandLineExecuterProcess calls it for a command's file arguments): only server files, no data objects, no files
 * of the client's own disk.
 */
class ImportCommandQualifierTest {

    @Test
    void onlyServerFilesAreReadFromTheServer() throws Exception {
        ImportCommandQualifier qualifier = new ImportCommandQualifier();
        assertNull(qualifier.getServerFileFrom(null, null));
        assertThrows(ServiceException.class,
                () -> qualifier.getServerFileFrom(new ClcUrlParameter("reads.fa", "clc://localfile/home/alice/reads.fa"), null));
        assertThrows(ServiceException.class,
                () -> qualifier.getServerFileFrom(new ClcUrlParameter("Reads", "clc://server/pm-1/Reads"), null));
        // a file in the cloud is no file of the server
        assertNull(qualifier.getServerFileFrom(new ClcUrlParameter("reads.fa", "clc://cloudfile/bucket/reads.fa"), null));
    }
}
