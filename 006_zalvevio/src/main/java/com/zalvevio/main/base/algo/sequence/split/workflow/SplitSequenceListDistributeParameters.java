/*
 * Reads the parameters of the distribute algo as two multi-valued string keys that are matched by
 * position. Each key requires at least one value. The KeyContainer backs resetting to defaults and
 * listing the keys.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collection;
import java.util.Set;

public class SplitSequenceListDistributeParameters extends AlgoParametersInterpreter {
	
  public static final String CLASS_KEY = "split_sequence_list_dist_parameters";

	/**
	 * Each value becomes the class key and the name of one output channel.
	 */
	public final StringKey channelClassKeys = Keys.newStringKey(this, "channel-class-keys").
			labelled("Collection of the outgoing channels").
			withMultiplicity(1, Integer.MAX_VALUE).done();
	/**
	 * The i-th group name is routed to the channel with the i-th channel class key, so the two
	 * keys should hold the same number of values.
	 */
	public final StringKey groupNames = Keys.newStringKey(this, "group-names").
			labelled("Collection of the incoming group names").
			withMultiplicity(1, Integer.MAX_VALUE).done();
	
	private final KeyContainer keys = new KeyContainer(channelClassKeys, groupNames);

  public SplitSequenceListDistributeParameters(AlgoParameters parameters) {
      super(parameters);
  }
  
  @Override
  public void setToDefault() { keys.setToDefault(); }
  public String getClassKey() { return CLASS_KEY; }
  public Set<String> getKeys() { return keys.getKeySet(); }
  @Override
  public Collection<Key<?>> getKeyObjects() { return keys.getKeys(); }
}
