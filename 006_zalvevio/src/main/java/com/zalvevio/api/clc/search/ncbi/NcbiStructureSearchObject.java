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
import com.zalvevio.data.framework.NcbiStructureSearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * An NcbiStructureSearchObject contains the result of a search at NCBI. It is
 * used by the NCBI Structure Search Action and will contain one or more search
 * terms and a number of other parameters.
 */

public class NcbiStructureSearchObject extends SearchObject {


  /**
   * Returns a new NcbiStructureSearchObject which is not yet completely
   * initialized, i.e. the search settings are not set. This method is used when
   * reading the object from the database without any undo, since the undo
   * blocks themselves will be stored in the database.
   *
   * @return A newly allocated NcbiStructureSearchObject
   */

  public static NcbiStructureSearchObject createUninitialized() {
    return new NcbiStructureSearchObject();
  }

  /**
   * Returns a new NcbiStructureSearchObject that can be put in the project tree
   * directly i.e. it is not an "un-named" node. It will be most important
   * persist it, and it must be given a node in a tree
   *
   * @return A newly allocated NCBI structure search object
   */

  public static NcbiStructureSearchObject createNamed() {
    NcbiStructureSearchObject result = createUninitialized();
    // Name and database are set inside a no-undo block, so creating the object leaves no undo
    // entries.
    result.startNoUndoBlock();
    result.setName("NCBI structure search");
    result.setDatabase("NCBI");
    result.endNoUndoBlock();

    return result;
  }


  @Override
  public String getActionId() {
    return ActionsKeys.NCBI_STRUCTURE_SEARCH;
  }


  protected ClcObject createObjectInner() {
    // Search settings are deep-cloned, so edits to the copy do not reach this object's settings.
    NcbiStructureSearchObject clone = new NcbiStructureSearchObject();
    super.copyFields(clone);
    clone.searchSettings = searchSettings.createDeepClone();
    clone.database = database;
    return clone;
  }

  @Override
  public SeqDbTools getSeqDbTools(ApplicationContext ctx) {
    // Uses the GenBank structure tools rather than the sequence tools of NcbiSearchObject.
    return SeqDbToolsFactory.getInstance().getGenBankStructureTools(ctx);
  }

  @Override
  protected SeqDbQuery getNewSeqDbQuery(DatabaseChoice database, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
    return new StructureEntrezQuery(database.getDbName(), parmLines, useWildCards);
  }

  @Override
  public DatabaseChoice[] getAvailableDatabases() {
    // Structure is the only database offered, which matches the ONLY_ONE policy.
    return new DatabaseChoice[]{DatabaseChoice.STRUCTURE};
  }

  @Override
  public DatabaseSelectionPolicy getDbSelectionPolicy() {
    return DatabaseSelectionPolicy.ONLY_ONE;
  }

  @Override
  public SearchField[] getSearchFields(List<Integer> selectedDbIndices) {
    // The same fields are offered whichever databases are selected.
    return StructureEntrezQuery.getSearchFields();
  }

  @Override
  public String getDatabaseUrl(SeqDbSummary summary) {
    // Only the summary's id is used; its db field plays no part in this address.
    return "https://www.ncbi.nlm.nih.gov/Structure/mmdb/mmdbsrv.cgi?uid=" + summary.id;
  }

  //######################################################################### binary

  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Serialized as NcbiStructureSearchCLCObjectValue. restoreState casts back to this type, so
    // the two must change together.
    NcbiStructureSearchCLCObjectValue sov = new NcbiStructureSearchCLCObjectValue();
    return super.writeReplace(sov);
  }


  @Override
  public void restoreState(Object value) {
    NcbiStructureSearchCLCObjectValue sov = (NcbiStructureSearchCLCObjectValue)value;
    super.restoreState(sov);
  }



}
