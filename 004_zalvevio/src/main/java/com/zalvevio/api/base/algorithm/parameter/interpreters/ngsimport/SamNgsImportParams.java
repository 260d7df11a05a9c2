/*
 * Holds SAM/BAM import settings: four boolean switches and a list of reference objects, kept in a
 * "SAM/BAM options" group. References are stored as URL beans, written from objects by
 * setReferences and turned back into objects by getReferenceSequences. History enrichment records
 * every history key and then the path of each import file.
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

/**
 * Interpreter for importing SAM and BAM files.
 *
 */
public class SamNgsImportParams extends NgsImportParamsInterpreter {

  public static final String CLASS_KEY = "SamNgsImportParams";

  public SamNgsImportParams(AlgoParameters ap) {
    // Calls the one-argument parent constructor, so no file filter is supplied here.
    super(ap);
    keys.addKeys(downloadReferences, saveReferences, outputTrack, saveUnmapped, references);
  }


  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

  /**
   * Declared ahead of the keys that use it, since instance initializers run top to bottom.
   */
  protected final ParameterGroup samImportGroup = ParameterGroup.childOf(topGroup, "SAM/BAM options");

  public BooleanKey downloadReferences = Keys.newBooleanKey(this, "downloadReferences")
          .withOptionKey("download-references")
          .inGroup(samImportGroup)
          .describedAs("Download references")
          .labelled("Download references")
          .defaultsTo(false)
          .done();

  public BooleanKey saveReferences = Keys.newBooleanKey(this, "saveReferences")
          .withOptionKey("save-references")
          .inGroup(samImportGroup)
          .describedAs("Save references")
          .labelled("Save references")
          .defaultsTo(false)
          .done();

  public BooleanKey outputTrack = Keys.newBooleanKey(this, "outputTrack")
          .withOptionKey("output-track")
          .inGroup(samImportGroup)
          .describedAs("Output track")
          .labelled("Output track")
          .defaultsTo(true)
          .done();

  public BooleanKey saveUnmapped = Keys.newBooleanKey(this, "saveUnmapped")
          .withOptionKey("save-unmapped")
          .inGroup(samImportGroup)
          .describedAs("Save unmapped")
          .labelled("Save unmapped")
          .defaultsTo(true)
          .done();


  public ClcObjectKey references = Keys.newClcObjectKey(this, "references")
          .withOptionKey("references")
          .inGroup(samImportGroup)
          .describedAs("References")
          .labelled("References")
          .defaultsToNull()
          .done();

  public void setReferences(ClcObject[] refs) {
    // Each object is converted with pf.createClcUrl in array order; a null array produces an empty
    // list, which is still passed to putAll.
    List clcurls = new ArrayList();
    if (refs != null) {
      for (ClcObject co : refs) {
        clcurls.add(pf.createClcUrl(co));
      }
    }
    references.putAll(clcurls);
  }

  public List<ClcObject> getReferenceSequences(ApplicationContext apc) throws PersistenceException {
    try {
      List<ClcUrlBean> urlbeans = references.getAll();
      List<ClcObject> ret = new ArrayList<ClcObject>();
      // Results keep the stored order; null beans are skipped, and the first failing lookup aborts
      // the call with no partial list returned.
      for (ClcUrlBean urlbean : urlbeans) {
        try {
          if (urlbean != null) {
            ret.add(pf.getClcObjectFromUrl(urlbean, apc));
          }
        } catch (AuthenticationFailureException afex) {
          // Rethrows the same exception, which the outer catch below then wraps, so callers see
          // any authentication failure as a PersistenceException.
          throw passThrough(afex);
        }
      }
      return ret;
    } catch (AuthenticationFailureException afex) {
      throw new PersistenceException(afex);
    } catch (InvalidClcUrlException clcurlex) {
      // An invalid stored URL is wrapped the same way, leaving PersistenceException as the only
      // checked exception this method declares.
      throw new PersistenceException(clcurlex);
    }
  }

  public final void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext apc) {
    for (String k : getKeysForHistory()) {
      enrichHistoryEntryWithParameter(entry, k, apc);
    }
    // Adds one "Original resource" entry per import file, using the file's path as given, after
    // all key entries.
    for (File f : getImportObjects()) {
      entry.addParameterEntry("Original resource", f.getPath());
    }

  }

  /**
   * Returns its argument unchanged; the throw at the call site does the work.
   */
  private static AuthenticationFailureException passThrough(AuthenticationFailureException e) {
    return e;
  }
}
