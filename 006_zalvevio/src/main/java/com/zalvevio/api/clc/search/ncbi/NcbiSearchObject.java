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

/**
 * An NcbiSearchObject contains the result of a search at NCBI, consisting of
 * one or more search terms and a number of other parameters.
 */

public class NcbiSearchObject extends SearchObject {

  /**
   * Returns a new NcbiSearchObject that can be put in the project tree directly
   * i.e. it is no longer an "un-named" node, and most important should be
   * persisted, and must be given a node in a tree.
   *
   * @return A newly allocated NCBI search object
   */
  public static NcbiSearchObject createNamed() {
    // Name and database are set inside a no-undo block, so creating the object leaves no undo
    // entries.
    NcbiSearchObject result = createUninitialized();
    result.startNoUndoBlock();
    result.setName("NCBI search");
    result.setDatabase("NCBI");
    result.endNoUndoBlock();
    return result;
  }

  /**
   * Search settings are deep-cloned, so edits to the copy do not reach this object's settings.
   */
  protected ClcObject createObjectInner() {
    NcbiSearchObject clone = new NcbiSearchObject();
    super.copyFields(clone);
    clone.searchSettings = searchSettings.createDeepClone();
    clone.database = database;
    return clone;
  }

  /**
   * Returns a new NcbiSearchObject which is not yet
   * completely initialized, i.e. the search settings are not set. This
   * method is used when reading the object from the database without any undo,
   * since the undo blocks themselves will be stored in the database
   *
   * @return An newly allocated SearchObject
   */
  public static NcbiSearchObject createUninitialized() {
    return new NcbiSearchObject();
  }

  @Override
  public String getActionId() {
    return ActionsKeys.NCBI_SEARCH;
  }

  @Override
  public SeqDbTools getSeqDbTools(ApplicationContext ctx) {
    return SeqDbToolsFactory.getInstance().getGenBankTools(ctx);
  }

  @Override
  public SeqDbQuery getNewSeqDbQuery(DatabaseChoice database, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
    // The query is built for the single chosen database.
    return new NucProtEntrezQuery(database.getDbName(), parmLines, useWildCards);
  }

  @Override
  public DatabaseChoice[] getAvailableDatabases() {
    return new DatabaseChoice[]{DatabaseChoice.NUCLEOTIDE, DatabaseChoice.PROTEIN, DatabaseChoice.EST};
  }

  @Override
  public DatabaseSelectionPolicy getDbSelectionPolicy() {
    // Only one of the nucleotide, protein and EST databases is used per search.
    return DatabaseSelectionPolicy.ONLY_ONE;
  }

  @Override
  public SearchField[] getSearchFields(List<Integer> selectedDbIndices) {
    // The same fields are offered whichever databases are selected.
    return NucProtEntrezQuery.getSearchFields();
  }

  @Override
  public String getDatabaseUrl(SeqDbSummary summary) {
    // The address is the NCBI site root followed by the summary's db and id as path segments.
    String db = summary.db;
    return "https://www.ncbi.nlm.nih.gov/" + db + "/" + summary.id;
  }

  //######################################################################### binary

  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Serialized as NcbiSearchCLCObjectValue. restoreState casts back to this type, so the two
    // must change together.
    NcbiSearchCLCObjectValue sov = new NcbiSearchCLCObjectValue();
    return super.writeReplace(sov);
  }


  @Override
  public void restoreState(Object value) {
    NcbiSearchCLCObjectValue sov = (NcbiSearchCLCObjectValue)value;
    super.restoreState(sov);
  }


}
