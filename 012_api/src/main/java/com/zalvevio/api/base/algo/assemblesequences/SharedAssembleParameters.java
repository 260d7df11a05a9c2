package com.zalvevio.api.base.algo.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algo.assemblesequences.enums.StringencyMode;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for keeping all common parameters for the sequence assemblage techniques.
 */
public abstract class SharedAssembleParameters extends AlgoParametersInterpreter {
	
  /**
   * Key for minimum length key
   */
  private static final String MINIMUM_KEY = "minimum-aligned-read-length";
  
  /**
   * Key for stringency key
   */
  private static final String STRINGENCY_KEY = "alignment-stringency";
  
  /**
   * Key for conflics key
   */
  private static final String CONFLICTS_KEY = "conflicts";
  
	/**
	 * Creates a new parameters instance
	 */
	public SharedAssembleParameters(final AlgoParameters parameters) {
		// Field initializers run after this call and before the rest of the body, so the three
		// keys exist when the container is built.
		super(parameters);
		
		//To keep the settings for interpreting the values of the AlgoParameters that are relevant
		keys = new KeyContainer(minimumLength,stringency,conflictMode);
	}
	
	// To keep the settings for interpreting the values of the AlgoParameters that are relevant
	protected final KeyContainer keys;
	
  // Parameter groups
	private final ParameterGroup topAssemblyGroup = ParameterGroup.topLevel("assembly", "Assembly parameters");

	/**
	 * Groups are declared before the keys that use them. Fields initialize in textual order, so
	 * moving a key above its group would pass null to inGroup.
	 */
	private final ParameterGroup alignmentOptionsGroup = ParameterGroup.childOf(topAssemblyGroup, "Alignment options");
	
	private final ParameterGroup conflictsGroup = ParameterGroup.childOf(topAssemblyGroup, "Conflicts");
	
	/**
	 * Must be between 1 and Integer.MAX_VALUE; defaults to 50 nucleotides. It can also be set
	 * through the option key "min-length".
	 */
	public final IntegerKey minimumLength = Keys.newIntegerKey(this,MINIMUM_KEY).defaultsTo(50).minMax(1, Integer.MAX_VALUE).withOptionKey("min-length").labelled("Minimum aligned read length").describedAs("Exclude reads if less than this number of nucleotides can be aligned to the contig").inGroup(alignmentOptionsGroup).done();
	
	public final EnumKey<ConflictMode> conflictMode = Keys.newEnumKey(this, CONFLICTS_KEY, ConflictMode.class).defaultsTo(ConflictMode.VOTE).labelled("Conflicts").inGroup(conflictsGroup).done();
	
	public final EnumKey<StringencyMode> stringency = Keys.newEnumKey(this,STRINGENCY_KEY, StringencyMode.class).defaultsTo(StringencyMode.MEDIUM).labelled("Alignment stringency").describedAs("A higher stringency level will tend to produce contigs with less ambiguities but will also tend to omit more sequencing reads and to generate more and shorter contigs").inGroup(alignmentOptionsGroup).done();
	
	@Override
	public void setToDefault() {
		// Resets every key in the shared container, including any key a subclass added to it.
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
		// Records every key without filtering. Subclasses that need to drop keys call the
		// protected overload with a subset.
		enrichHistoryEntryWithRelevantParameters(entry, getKeyObjects());
	}
	
	/**
	 * Enriches the history entry for the parameters that are relevant for this instance.
	 * @param entry the history entry to enrich
	 * @param keys the keys to parse into the entry
	 */
	protected final void enrichHistoryEntryWithRelevantParameters(final HistoryEntry entry, final Collection<? extends Key<?>> keys) {

		// Final, so subclasses can choose which keys are written but not how each key writes
		// itself into the entry.
		for(final Key<?> key : keys) {
			key.enrichHistoryEntry(entry);
		}
	}
}
