/*
 * Builds an H2 data location in a temporary folder, writes through one SqlPersistenceModel, closes
 * it with cleanup, then opens a second model on the same parameters and checks what it lists and
 * loads. Each test therefore shows what survives in the database rather than in the first model's
 * memory. The helpers share one order: the factory instance is set, the tables are created, then
 * models are opened.
 */
package com.zalvevio.sql_db_api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * A sequence saved into a folder of an SQL data location (tables made by SqlUtils from the H2 scripts, model made by
 * SqlPersistenceFactory as the server's persistence initializer makes it) and read back by a new model on the same
 * database.
 */
class SqlPersistenceModelTest {

    @BeforeAll
    static void factories() {
        // Set once before any test, because sequence() takes its sequence factory from
        // FactoryManager.getInstance().
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static SqlDbParameters createLocation(Path dir) throws Exception {
        String database = dir.resolve("location").toString();
        // Creates the tables in the H2 database at that path; the parameters built below must name
        // the same driver, host, database and user so the models open this database.
        SqlUtils.createTablesFromFile(SqlDriver.H2SQL, "localhost", database, "sa", "");
        SqlDbParameters params = new SqlDbParameters();
        params.setHost("localhost");
        params.setPort("");
        params.setDatabaseName(database);
        params.setUsername("sa");
        params.setPassword("");
        params.setDriver(SqlDriver.H2SQL.getName());
        return params;
    }

    /**
     * The model as the server's persistence initializer makes it, but with no user system (null authenticator, as the
     * workbench's own locations have): the server's authenticator needs the server's configuration and licence centre.
     */
    private static SqlPersistenceModel open(SqlDbParameters params) {
        SqlPersistenceModel model = SqlPersistenceFactory.createSQLPersistenceModel(params, null);
        // The tests rely on this call: the first test asserts isActive() straight after open.
        model.updateActiveFlag();
        return model;
    }

    private static List<String> names(PersistenceContainer container) throws Exception {
        List<String> names = new ArrayList<>();
        // Lists the direct children in the container's own order; the root listings checked below
        // expect "Recycle Bin" after the user folders.
        for (Iterator<PersistenceStructure> it = container.list(); it.hasNext();) {
            names.add(it.next().getName());
        }
        return names;
    }

    private static Sequence sequence(String name, String residues) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, AlphabetTools.DNATYPE);
    }

    @Test
    void savedSequenceReloadsFromTheDatabase(@TempDir Path dir) throws Exception {
        SqlDbParameters params = createLocation(dir);
        SqlPersistenceModel model = open(params);
        assertTrue(model.isActive());
        // The id joins the driver name, the host and the last element of the database path, here
        // "location" from createLocation.
        assertEquals("H2:localhost/location", model.getId());
        PersistenceContainer folder = model.createContainerBefore("data", null, null);
        Sequence sequence = sequence("chr1", "ACGTTGCA".repeat(3));
        // A minus-strand gene over positions 2 to 9 of the 24 residues; the reload must keep its
        // name, region and strand.
        sequence.addFeature(new Feature("g1", new Region(2, 9, Region.STRAND_MINUS), FeatureTypes.GENE));
        folder.insertBefore(sequence, null, null);
        assertEquals(List.of("chr1"), names(folder));
        // Closing before reopening means the second model can only see what the first one stored.
        model.cleanup();

        SqlPersistenceModel reopened = open(params);
        assertEquals(List.of("data", "Recycle Bin"), names(reopened));
        Sequence read = (Sequence) ((ClcObjectHolder) reopened.getObjectFromPath(new String[] { "data", "chr1" })).getClcObject();
        // Compared in upper case, so the check holds whatever case the stored residues come back
        // in.
        assertEquals("ACGTTGCAACGTTGCAACGTTGCA", read.getString().toUpperCase());
        assertEquals(1, read.getFeatures().size());
        assertEquals("g1", read.getFeatures().get(0).getName());
        // Regions are compared by their toString forms.
        assertEquals(new Region(2, 9, Region.STRAND_MINUS).toString(), read.getFeatures().get(0).getRegion().toString());
        reopened.cleanup();
    }

    @Test
    void movedObjectTakesAFreeNameAndRenamedFolderKeepsItsContents(@TempDir Path dir) throws Exception {
        SqlDbParameters params = createLocation(dir);
        SqlPersistenceModel model = open(params);
        PersistenceContainer from = model.createContainerBefore("from", null, null);
        PersistenceContainer to = model.createContainerBefore("to", null, null);
        PersistenceStructure moved = from.insertBefore(sequence("s", "ACGT"), null, null);
        to.insertBefore(sequence("s", "GGCC"), null, null);
        // "to" already holds an "s", so the moved sequence must take a free name; the test expects
        // "s-1".
        to.moveBefore(moved, null, null);
        // The rename goes through the model, not the folder, and the contents must follow the new
        // name.
        model.renameChild(to, "renamed");
        model.cleanup();

        SqlPersistenceModel reopened = open(params);
        assertEquals(List.of("from", "renamed", "Recycle Bin"), names(reopened));
        // After the move, "from" must be left empty, not holding a copy.
        assertEquals(List.of(), names((PersistenceContainer) reopened.getObjectFromPath(new String[] { "from" })));
        PersistenceContainer renamed = (PersistenceContainer) reopened.getObjectFromPath(new String[] { "renamed" });
        assertEquals(List.of("s", "s-1"), names(renamed));
        Sequence read = (Sequence) ((ClcObjectHolder) renamed.getObjectFromPath(new String[] { "s-1" })).getClcObject();
        // "ACGT" was the content of the moved sequence, so this proves "s-1" is the moved one and
        // "GGCC" kept the name "s".
        assertEquals("ACGT", read.getString().toUpperCase());
        reopened.cleanup();
    }

    @Test
    void insertedFolderKeepsItsVisiblePlainFiles(@TempDir Path dir) throws Exception {
        SqlDbParameters params = createLocation(dir);
        Path in = Files.createDirectories(dir.resolve("in"));
        Files.writeString(in.resolve("notes.txt"), "line one\nline two\n");
        // A name starting with a dot counts as hidden, and the test expects it not to be imported.
        Files.writeString(in.resolve(".hidden"), "left out");
        SqlPersistenceModel model = open(params);
        // Importing the directory makes a folder named after it ("in") at the root.
        model.insertFileBefore(in.toFile(), null, null);
        model.cleanup();

        SqlPersistenceModel reopened = open(params);
        PersistenceContainer folder = (PersistenceContainer) reopened.getObjectFromPath(new String[] { "in" });
        assertEquals(List.of("notes.txt"), names(folder));
        FileObject notes = (FileObject) folder.list().next();
        // The stored file must match the original text exactly, line breaks included.
        assertEquals("line one\nline two\n", Files.readString(notes.getFile().toPath()));
        reopened.cleanup();
    }
}
