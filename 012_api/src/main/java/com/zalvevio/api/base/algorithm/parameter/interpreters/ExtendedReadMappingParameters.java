/*
 * Declares two advanced read-mapping options as keys built against this interpreter: a strand
 * restriction and a maximum number of alignments. Both keys are placed in a child group under the
 * advanced mapping group. The constructor gathers both keys into one container, and the
 * default-reset, key-name and key-object overrides all delegate to it. enrichHistoryEntry writes a
 * value to a history entry only when it differs from its default, so a run with default settings
 * leaves no trace of these options.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Set;

/** Parameters for the read map to reference genome algorithm */
public class ExtendedReadMappingParameters extends AlgoParametersInterpreter
{
    // Parameter groups
    private final ParameterGroup          topAdvancedGroup       = ParameterGroup.topLevel("advancedMappingGroup",
                                                                     "Advanced mapping options");
    /**
     * Both keys below are assigned to this child group, so they sit one level beneath
     * topAdvancedGroup rather than directly in it.
     */
    private final ParameterGroup          extendParamaterGroup   = ParameterGroup.childOf(topAdvancedGroup,
                                                                     "Advanced options");

    /**
     * Filled in the constructor; it is the single list of keys that setToDefault, getKeys and
     * getKeyObjects read.
     */
    private final KeyContainer            keyContainer;

    /** Strand mode  */
    public final EnumKey<StrandMode>      strandMode = Keys.newEnumKey(this, "strandMode",
                                                                        StrandMode.class)
                                                        .withOptionKey("strand")
                                                        .labelled("Strand")
                                                        .describedAs("Map read to a specific strand")
                                                        .defaultsTo(StrandMode.BOTH)
                                                        .inGroup(extendParamaterGroup)
                                                        .done();

    /** Maximum number of alignments */
    public final IntegerKey               maxAlignments    = Keys.newIntegerKey(this, "maxAlignments")
                                                                 .withOptionKey("max-alignments")
                                                                 .labelled("Maximum number of Alignments")
                                                                 .describedAs("Maximum number of Alignments")
                                                                 .minMax(1, 100000)
                                                                 .defaultsTo(1)
                                                                .inGroup(extendParamaterGroup)
                                                                 .done();

    public ExtendedReadMappingParameters(AlgoParameters algoParameters)
    {
        super(algoParameters);
        // Field initializers run after super returns and before this line, so both keys already
        // exist when the container is built.
        keyContainer = new KeyContainer(strandMode, maxAlignments);
    }

    @Override
    public void setToDefault()
    {
      keyContainer.setToDefault();
    }

    @Override
    public Set<String> getKeys()
    {
      return keyContainer.getKeySet();
    }

    @Override
    public List<Key<?>> getKeyObjects()
    {
      return keyContainer.getKeys();
    }

    /** Strand mode */
    public enum StrandMode implements Named
    {
        /**
         * Default value; enrichHistoryEntry records nothing while this is selected.
         */
        BOTH("Both"),

        FORWARD("Forward"),

        REVERSE("Reverse");

        private final String name;
        /**
         * The display text passed here is what getName returns, e.g. "Forward" for FORWARD.
         */
        private StrandMode(String name) {this.name = name;}
        @Override
        public String getName() {return name;}
    }



    @Override
    public String getClassKey()
    {
      // A literal copy of this class's qualified name; it stays fixed even if the class is moved
      // or renamed.
      return "com.zalvevio.api.base.algorithm.parameter.interpreters.ExtendedReadMappingParameters";
    }


    /** Enrich the history entry with the parameters.
     * @param entry entry to modify.
     */
    public void  enrichHistoryEntry(HistoryEntry entry, List<ClcObject> inputObjects, ApplicationContext context)
    {
      // With a range of 1 to 100000 and a default of 1, a value above 1 means the user changed it:
      // 1 adds nothing, while 5 adds an entry pairing the key's short description with its user
      // string.
      if (maxAlignments.get() > 1) entry.addParameterEntry(maxAlignments.getShortDescription(),
                                                           maxAlignments.getUserString());
      // Only FORWARD or REVERSE are recorded; the default BOTH is left out, just as maxAlignments
      // is at 1.
      if (strandMode.get() != StrandMode.BOTH) entry.addParameterEntry(strandMode.getShortDescription(),
                                                                       strandMode.getUserString());
    }
}
