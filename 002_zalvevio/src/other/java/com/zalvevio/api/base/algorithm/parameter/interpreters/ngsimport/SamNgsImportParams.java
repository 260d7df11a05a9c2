/*
 * Import parameters for SAM/BAM files: four boolean options and a list of reference objects, all
 * in a SAM/BAM group. References are stored as URL beans. setReferences turns objects into URLs
 * through pf, and getReferenceSequences resolves them back to objects in an application context,
 * converting lookup failures into PersistenceException. enrichHistoryEntryWithRelevantParameters
 * writes every history key plus the source file paths into a history entry.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SamNgsImportParams extends NgsImportParamsInterpreter {

    protected final ParameterGroup samImportGroup = ParameterGroup.childOf(topGroup, "SAM/BAM options");

    public BooleanKey downloadReferences = Keys.newBooleanKey(this, "downloadReferences").withOptionKey("download-references").inGroup(samImportGroup).describedAs("Download references").labelled("Download references").defaultsTo(false).done();
    public BooleanKey saveReferences = Keys.newBooleanKey(this, "saveReferences").withOptionKey("save-references").inGroup(samImportGroup).describedAs("Save references").labelled("Save references").defaultsTo(false).done();
    public BooleanKey outputTrack = Keys.newBooleanKey(this, "outputTrack").withOptionKey("output-track").inGroup(samImportGroup).describedAs("Output track").labelled("Output track").defaultsTo(true).done();
    public BooleanKey saveUnmapped = Keys.newBooleanKey(this, "saveUnmapped").withOptionKey("save-unmapped").inGroup(samImportGroup).describedAs("Save unmapped").labelled("Save unmapped").defaultsTo(true).done();

    /**
     * Starts null and holds URL beans rather than objects; setReferences and getReferenceSequences
     * do the conversion in each direction.
     */
    public ClcObjectKey references = Keys.newClcObjectKey(this, "references").withOptionKey("references").inGroup(samImportGroup).describedAs("References").labelled("References").defaultsToNull().done();
    
    public SamNgsImportParams(AlgoParameters ap) {
        super(ap);
        this.keys.addKeys(downloadReferences, saveReferences, outputTrack, saveUnmapped, references);
    }
    
    @Override
    public String getClassKey() {
        return "SamNgsImportParams";
    }
    
    /**
     * A null array stores an empty list; otherwise there is one URL per object, in array order.
     */
    public void setReferences(ClcObject[] clcObject) {
        List<ClcUrlBean> urls = new ArrayList<ClcUrlBean>();
        if (clcObject != null) {
            for (ClcObject o : clcObject) {
                urls.add(pf.createClcUrl(o));
            }
        }
        this.references.putAll(urls);
    }
    
    /**
     * Returns the objects of the reference sequences, skipping null entries.
     * 
     * Throws a PersistenceException if a reference could not be retrieved.
     */
    public List<ClcObject> getReferenceSequences(final ApplicationContext appCntx) throws PersistenceException {
        try {
            // Each stored URL is resolved in order, and null URLs are skipped, so the result can
            // be shorter than the stored list.
            List<ClcUrlBean> urls = this.references.getAll();
            List<ClcObject> sequences = new ArrayList<ClcObject>();
            for (ClcUrlBean url : urls) {
                try {
                    if (url != null) {
                        sequences.add(this.pf.getClcObjectFromUrl(url, appCntx));
                    }
                } catch (AuthenticationFailureException e) {
                    // Rethrown to the outer handler, which wraps it in a PersistenceException just
                    // like an invalid URL.
                    throw e;
                }
            }
            return sequences;
        } catch (AuthenticationFailureException e) {
            throw new PersistenceException(e);
        } catch (InvalidClcUrlException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Final, so subclasses change what is recorded only through getKeysForHistory.
     */
    public final void enrichHistoryEntryWithRelevantParameters(final HistoryEntry e, final ApplicationContext c) {
        // Uses whatever key set getKeysForHistory returns for this object, including keys added by
        // overrides.
        for( String key : getKeysForHistory() ) {
            enrichHistoryEntryWithParameter(e, key, c);
        }
        // Adds one "Original resource" entry per import file, holding its path.
        for (File f : getImportObjects()) {
            e.addParameterEntry("Original resource", f.getPath());
        }
    }

}
