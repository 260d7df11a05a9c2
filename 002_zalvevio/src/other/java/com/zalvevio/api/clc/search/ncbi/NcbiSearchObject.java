/*
 * Search object for the NCBI nucleotide, protein and EST databases within the SearchObject
 * framework. It supplies the GenBank tools, turns field/value pairs into NucProtEntrezQuery
 * instances, offers the three databases under a one-at-a-time policy and reports the fields those
 * queries understand. Copies are made through createObjectInner, and serialization swaps the
 * object for an NcbiSearchCLCObjectValue that restoreState later reads back.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SearchObject;
import com.zalvevio.api.clc.search.SeqDbQuery;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.framework.NcbiSearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

public class NcbiSearchObject extends SearchObject {

    /**
     * <p>Description:  Construct a NcbiSearch object with name filled.</p>
     */
    public static NcbiSearchObject createNamed() {
        final NcbiSearchObject ncbiSearchObject = createUninitialized();
        // The name and database setters run inside a no-undo block; the matching end call must
        // follow before the object is returned.
        ncbiSearchObject.startNoUndoBlock();
        ncbiSearchObject.setName("NCBI search");
        ncbiSearchObject.setDatabase("NCBI");
        ncbiSearchObject.endNoUndoBlock();
        return ncbiSearchObject;
    }

    /**
     * <p>Description: Creates a deep clone of the NcbiSearchObject.</p>
     *
     * @return a deep clone
     */
    protected ClcObject createObjectInner() {
        final NcbiSearchObject ncbiSearchObject = new NcbiSearchObject();
        super.copyFields(ncbiSearchObject);
        // Search settings are deep-cloned so changes to the copy do not reach this object; the
        // database String is immutable, so sharing the reference is enough.
        ncbiSearchObject.searchSettings = searchSettings.createDeepClone();
        ncbiSearchObject.database = this.database;

        return ncbiSearchObject;
    }

    /**
     * <p>
     * Description: Creates a NcbiSearchObject without initializing its fields.
     * </p>
     *
     * @return NcbiSearchObject
     */
    public static NcbiSearchObject createUninitialized() {
        return new NcbiSearchObject();
    }

    @Override
    public String getActionId() {
        return ActionsKeys.NCBI_SEARCH;
    }

    @Override
    public SeqDbTools getSeqDbTools(ApplicationContext appContext) {
        return SeqDbToolsFactory.getInstance().getGenBankTools(appContext);
    }

    @Override
    public SeqDbQuery getNewSeqDbQuery(String database, List<Pair<SearchField, String>> pairs, boolean isEveryWord) {
        // isEveryWord is passed on unchanged; when true, the query adds a wildcard to free-text
        // values that are a single plain word.
        return new NucProtEntrezQuery(database, pairs, isEveryWord);
    }

    @Override
    public DatabaseChoice[] getAvailableDatabases() {
        // A fresh array is built on each call, so a caller that changes it does not affect later
        // calls.
        return (new DatabaseChoice[]{
                    EntrezQuery.NUCLEOTIDE, EntrezQuery.PROTEIN, EntrezQuery.EST
                });
    }

    @Override
    public DatabaseSelectionPolicy getDbSelectionPolicy() {
        return DatabaseSelectionPolicy.ONLY_ONE;
    }

    /**
     * <p>Description:  Get search fields</p>
     */
    @Override
    public SearchField[] getSearchFields(List<Integer> selectedDbIds) {
        // selectedDbIds is ignored; the same field list serves all three databases.
        return NucProtEntrezQuery.getSearchFields();
    }

    /**
     * <p>Description:  Get url.</p>
     */
    @Override
    public String getDatabaseUrl(SeqDbSummary summary) {
        // The page path is the summary's db followed by its id, e.g. db nuccore and id 123 give
        // nuccore/123 under the NCBI site root.
        return "https://www.ncbi.nlm.nih.gov/" +
          summary.db + "/" + summary.id;
    }

      @Override
       public Object writeReplace() throws ObjectStreamException {
         // The value type passed here must match the cast in restoreState, or reading a saved
         // object fails with a ClassCastException.
         return super.writeReplace(new NcbiSearchCLCObjectValue());
      }

      @Override
      public void restoreState(Object o) {
         super.restoreState((NcbiSearchCLCObjectValue)o);
      }
}
