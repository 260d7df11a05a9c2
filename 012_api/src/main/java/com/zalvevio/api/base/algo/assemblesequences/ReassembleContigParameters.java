/*
 * Interprets AlgoParameters for reassembling a contig through a single enum-valued key. That key
 * chooses between assembling the reads from scratch and assembling them against the old consensus
 * as reference. The constructor registers the key in a KeyContainer, and setToDefault, the
 * key-listing methods and the history methods all delegate to that container. A key not placed
 * there is therefore neither reset, listed nor written to history.
 */
package com.zalvevio.api.base.algo.assemblesequences;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ReassembleContigParameters extends AlgoParametersInterpreter {
	
	/**
	 * Creates a new parameters instance
	 */
	public ReassembleContigParameters(final AlgoParameters parameters) {
		// Field initializers run after super returns and before the next statement, so
		// reassembleMethod is already built when the container is created below.
		super(parameters);
		
		//To keep the settings for interpreting the values of the AlgoParameters that are relevant
		keys = new KeyContainer(reassembleMethod);
	}
	
	// To keep the settings for interpreting the values of the AlgoParameters that are relevant
	protected final KeyContainer keys;
	
	/**
	 * The two groups and the key must stay in this order. Initializers run top to bottom,
	 * methodGroup needs topAssemblyGroup, and the key needs methodGroup.
	 */
	private final ParameterGroup topAssemblyGroup = ParameterGroup.topLevel("assembly", "Assembly parameters");
	private final ParameterGroup methodGroup = ParameterGroup.childOf(topAssemblyGroup, "Assembly Algorithm");
	
	public final EnumKey<ReassembleContigMode> reassembleMethod = Keys.newEnumKey(this, "reassembleMethod", ReassembleContigMode.class).withOptionKey("reassemble-method").defaultsTo(ReassembleContigMode.ASSEMBLE_SEQUENCES).labelled("Method for reassembling contig").inGroup(methodGroup).done();
	
  /**
   * Each constant carries a display name and a description, returned through Named and Described.
   */
  public static enum ReassembleContigMode implements Named, Described {
    
    ASSEMBLE_SEQUENCES("Assemble Sequences", "Reassemble reads and ignore old contig"),
    ASSEMBLE_SEQUENCES_TO_REFERENCE("Assemble Sequences to Reference", "Reassemble reads using old consensus sequence as reference");
    
    private final String name;
    
    private final String desc;
    
    ReassembleContigMode(String name, String desc) {
      this.name = name;
      this.desc = desc;
    }
    
    @Override
    public String getDescription() {
      return desc;
    }
    
    @Override
    public String getName() {
      return name;
    }
	  
	}
	
	//Mandatory Keys handler
  @Override
  public void setToDefault() {
    keys.setToDefault();
  }
  
	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}
	
	@Override
  public List<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }
  
	/**
	 * Enriches the history entry with all relevant parameters.
	 *
	 * @param entry the history entry to enrich
	 */
	public void enrichHistoryEntryWithRelevantParameters(final HistoryEntry entry) {
		// Writes every key held in the container to the entry, which here is only
		// reassembleMethod.
		enrichHistoryEntryWithRelevantParameters(entry, getKeyObjects());
	}
	
	/**
	 * Each key adds its own value to the entry, in the iteration order of the collection passed
	 * in. An empty collection leaves the entry unchanged.
	 */
	protected final void enrichHistoryEntryWithRelevantParameters(final HistoryEntry entry, final Collection <? extends Key<?>> keys) {
		for(final Key<?> key : keys) {
			key.enrichHistoryEntry(entry);
		}
	}
  
	@Override
	public String getClassKey() {
		return "com.zalvevio.api.base.algo.assemblesequences.ReassembleContigParameters";
	}
	
}
