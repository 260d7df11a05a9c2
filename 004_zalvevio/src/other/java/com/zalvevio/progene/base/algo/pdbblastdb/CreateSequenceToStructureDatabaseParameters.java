/*
 * Declares the parameters for building the sequence-to-structure database: a mandatory PDB input
 * directory, a mandatory output directory, a mandatory database version of at least 1, a mandatory
 * DrugBank XML file and an optional flag for saving a FASTA file. Each public key field is built
 * through the Keys builder against this interpreter and the shared top-level group, and the
 * constructor collects the keys into one KeyContainer. The interpreter methods do no work of their
 * own; they delegate to that container, so defaults, key names, key objects and history entries
 * all come from the keys registered there.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class CreateSequenceToStructureDatabaseParameters extends AlgoParametersInterpreter {

   public static final String ID = "create_sequence_to_structure_database_parameters";
   private final KeyContainer keys;

   public CreateSequenceToStructureDatabaseParameters(AlgoParameters params) {
      super(params);
      // Java runs the field initializers below after super(params) returns and before this line,
      // so every key field is already built when it is passed here. The delegating methods only
      // reach keys passed to this container, so a new key field must also be added to this list,
      // or defaults, key lists and history entries will leave it out.
      keys = new KeyContainer(
           pdbLocation,
           outputLocation,
           databaseVersion,
           saveFastaFile,
           drugBankFile);
   }

   @Override
   public void setToDefault() {
      keys.setToDefault();
   }

   public String getClassKey() {
      return ID;
   }

   public Set<String> getKeys() {
      return keys.getKeySet();
   }

   @Override
   public Collection<Key<?>> getKeyObjects() {
      return keys.getKeys();
   }

   public void enrichHistoryEntry(HistoryEntry entry) {
      keys.enrichHistoryEntry(entry);
   }

   /**
    * This must stay above the key fields, because initializers run in textual order and moving it
    * below them would hand a null group to each inGroup call.
    */
   private final ParameterGroup topGroup = ParameterGroup.topLevel("CreateSequenceToStructureDatabaseParameters", "Parameters");

   public final FileKey pdbLocation = Keys
           .newFileKey(this, "pdblocation")
           .withOptionKey("pdb-location")
           .labelled("PDB location")
           .describedAs("Directory to import PDB files from")
           .directoriesOnly(true)
           .mandatory()
           .inGroup(topGroup)
           .done();

   public final FileKey outputLocation = Keys
           .newFileKey(this, "outputlocation")
           .withOptionKey("output-location")
           .labelled("Output location")
           .describedAs("Directory to save database files to")
           .directoriesOnly(true)
           .mandatory()
           .inGroup(topGroup)
           .done();

   /**
    * The range runs from 1 to Integer.MAX_VALUE, so zero and negative versions are out of range;
    * setToDefault puts the value back to 1.
    */
   public final IntegerKey databaseVersion = Keys
           .newIntegerKey(this, "databaseversion")
           .withOptionKey("database-version")
           .labelled("Database version")
           .describedAs("Current database version used")
           .minMax(1, Integer.MAX_VALUE)
           .defaultsTo(1)
           .mandatory()
           .inGroup(topGroup)
           .done();

   /**
    * Only files with the xml extension pass the filter, and unlike the two directory keys this key
    * names a single file.
    */
   public final FileKey drugBankFile = Keys
           .newFileKey(this, "drugbankfile")
           .withOptionKey("drugbank-file")
           .labelled("DrugBank XML file")
           .describedAs("XML file containing DrugBank entries to import ligand properties from")
           .filter(new ClcFileFilter(new String[]{"xml"}, "DrugBank table in XML format"))
           .mandatory()
           .inGroup(topGroup)
           .done();

	public final BooleanKey saveFastaFile = Keys
				.newBooleanKey(this, "savefastafile")
				.withOptionKey("save-fastafile")
				.labelled("Save sequences to FASTA file")
				.describedAs("Save extracted protein sequences to FASTA file. The file is saved together with the other database files")
				.defaultsTo(false)
				.optional()
				.inGroup(topGroup)
				.done();
}
