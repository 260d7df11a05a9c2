/*
 * Writes objects through one FileSystemPersistenceModel on a temporary directory, stops its index
 * thread, then opens a second model on the same directory and checks what it reads back. The first
 * test round-trips a sequence and its feature through a newly created folder. The second test
 * checks insertion order and that a removed object shows up in the recycle bin and not in the
 * root. Each model's index thread is stopped once the test has finished with that model.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * A sequence saved into a folder of a file-system data location (the model that ApplicationContextImpl makes for a
 * directory) and read back by a new model on the same directory.
 */
class FileSystemPersistenceModelTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /**
     * Collects the names of a container's direct children in the order its list() iterator returns
     * them.
     */
    private static List<String> names(PersistenceContainer container) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<PersistenceStructure> it = container.list(); it.hasNext();) {
            names.add(it.next().getName());
        }
        return names;
    }

    @Test
    void savedSequenceReloadsFromTheDirectory(@TempDir Path dir) throws Exception {
        File location = dir.toFile();
        PersistenceModel model = new FileSystemPersistenceModel(location);
        // The model doubles as the root container; the folder named data is created there.
        PersistenceContainer folder = ((PersistenceContainer) model).createContainerBefore("data", null, null);
        // ACGTTGCA repeated three times gives a 24-base sequence, so the feature region 2 to 9
        // lies well inside it.
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("chr1", "ACGTTGCA".repeat(3), AlphabetTools.DNATYPE);
        sequence.addFeature(new Feature("g1", new Region(2, 9, Region.STRAND_MINUS), FeatureTypes.GENE));
        // Once inserted, the sequence is reachable by the path data, chr1, built from the folder
        // name and the sequence name.
        folder.insertBefore(sequence, null, null);
        ((FileSystemPersistenceModel) model).stopIndexThread();

        // A new model on the same location sees only what the first model wrote to disk.
        PersistenceModel reopened = new FileSystemPersistenceModel(location);
        PersistenceContainer root = (PersistenceContainer) reopened;
        assertTrue(names(root).contains("data"));
        // The path lookup returns a holder, and getClcObject() gives the stored sequence from it.
        Sequence read = (Sequence) ((ClcObjectHolder) root.getObjectFromPath(new String[] { "data", "chr1" })).getClcObject();
        assertEquals("ACGTTGCAACGTTGCAACGTTGCA", read.getString().toUpperCase());
        assertEquals(1, read.getFeatures().size());
        assertEquals("g1", read.getFeatures().get(0).getName());
        // Regions are compared by their toString text, which covers both the positions and the
        // minus strand.
        assertEquals(new Region(2, 9, Region.STRAND_MINUS).toString(), read.getFeatures().get(0).getRegion().toString());
        ((FileSystemPersistenceModel) reopened).stopIndexThread();
    }

    @Test
    void removedObjectGoesToTheRecycleBin(@TempDir Path dir) throws Exception {
        File location = dir.toFile();
        PersistenceContainer root = (PersistenceContainer) new FileSystemPersistenceModel(location);
        PersistenceStructure kept = root.insertBefore(FactoryManager.getInstance().getSequenceFactory().createSequence("kept", "ACGT", AlphabetTools.DNATYPE), null, null);
        // Passing kept as the last argument puts dropped before kept, as the next assertion shows.
        PersistenceStructure dropped = root.insertBefore(FactoryManager.getInstance().getSequenceFactory().createSequence("dropped", "GGCC", AlphabetTools.DNATYPE), null, kept);
        // Only the first two names are compared, which allows the root to list further entries
        // after them.
        assertEquals(List.of("dropped", "kept"), names(root).subList(0, 2));
        // The removal is checked only after reopening, so the check shows it had reached disk by
        // then.
        root.remove(dropped, null);
        ((FileSystemPersistenceModel) root).stopIndexThread();

        PersistenceContainer reopened = (PersistenceContainer) new FileSystemPersistenceModel(location);
        List<String> names = names(reopened);
        assertTrue(names.contains("kept"));
        assertFalse(names.contains("dropped"));
        // The recycle bin is a container in its own right, and dropped is the only thing in it.
        assertEquals(List.of("dropped"), names(((PersistenceModel) reopened).getRecycleBin()));
        ((FileSystemPersistenceModel) reopened).stopIndexThread();
    }
}
