/*
 * Declares the three parameters of the primer import: a mandatory single .txt primer file, a
 * primer format choice defaulting to the generic format, and a mandatory single reference
 * SymbolTrack. They sit in two groups under one top-level page. Each key is built as a field
 * through a Keys builder chain bound to this interpreter. The constructor registers all three in a
 * KeyContainer, which then answers for defaults, key names and key objects. PrimerImportAlgo reads
 * values through the public key fields.
 */
package com.zalvevio.plugins.primertrim.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;

import java.util.Collection;
import java.util.Set;

public class PrimerImportParameters extends AlgoParametersInterpreter {

	/**
	 * Top-level page that both child groups hang under.
	 */
	private final ParameterGroup firstPageGroup = ParameterGroup.topLevel("primer_import_first_page", "Primer import parameters");

	private final ParameterGroup referenceGroup =  ParameterGroup.childOf(firstPageGroup, "Reference selection");

	private final ParameterGroup primerGroup = ParameterGroup
			.childOf(firstPageGroup, "Primer file selection");

	/**
	 * Format choices offered to the user; each description lists the expected column order of the
	 * primer file.
	 */
	public enum PrimerFormat implements Named, Described {
		GENERIC_FORMAT(
				"Generic format",
				"Must contain these columns: \n" +
				"Chromosome name, " +
				"Forward Primer Start Index, " +
				"Forward Primer End Index, " +
				"Reverse Primer Start Index, " +
				"Reverse Primer End Index, " +
				"Primer Name. Note that the start of the reverse primer is expected to be higher than the end."), QIAGEN_FORMAT(
				"QIAGEN primer format",
				"Must contain these columns: " +
				"Chromosome name, " +
				"Forward Primer Index, " +
				"Reverse Primer Index, " +
				"Forward Primer Symbols, " +
				"Forward Primer Symbols, " +
				"(An Unused Column), " +
				"Gene Name."
		);

		/**
		 * Display label returned by getName, kept apart from the enum constant's own name().
		 */
		private String name;
		private String description;

		PrimerFormat(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Filled in the constructor. Field initializers run before the constructor body, so all three
	 * key fields already exist when they are added.
	 */
	protected final KeyContainer keys;

	//If a text file from user
	public final FileKey primerFile = Keys
			.newFileKey(this, "primerFile")
			.inGroup(primerGroup)
			.labelled("Primer file")
			.describedAs(
					"Text file describing the primers")
			.filter(
					new com.zalvevio.api.base.io.ClcFileFilter(
							new String[] { "txt" },
							"Text file describing the primers")).mandatory()
			.withOptionKey("primer-file").withMultiplicity(1, 1).done();

	/**
	 * Not mandatory, because the default of GENERIC_FORMAT always supplies a value unless it is
	 * overridden.
	 */
	public final EnumKey<PrimerFormat> primerFormatKey = Keys
			.newEnumKey(this, "primer-format", PrimerFormat.class)
			.inGroup(primerGroup)
			.labelled("Primer format")
			.describedAs(
					"The format of the primer input file")
			.defaultsTo(PrimerFormat.GENERIC_FORMAT)
			.withOptionKey("primer-format").done();

	//If a reference have been selected as reference within CLC
	public final ClcObjectKey referenceKey = Keys
			.newClcObjectKey(this, "clcObjectKey").inGroup(referenceGroup)
			.labelled("Reference track")
			.describedAs("Track to which the primers belong").mandatory()
			.allowedType(SymbolTrack.class)
			.withOptionKey("reference").withMultiplicity(1, 1).done();

	/**
	 * Registers the keys in declaration order: file, format, reference.
	 */
	public PrimerImportParameters(AlgoParameters parameters) {
		super(parameters);
		keys = new KeyContainer();
		keys.addKeys(primerFile);
		keys.addKeys(primerFormatKey);
		keys.addKeys(referenceKey);
	}

	/**
	 * Delegates to the container, so only the registered keys are reset; for example, the format
	 * returns to GENERIC_FORMAT.
	 */
	public void setToDefault() {
		keys.setToDefault();
	}

	public String getClassKey() {
		return "primer_import_parameters";
	}

	/**
	 * Returns the key names held by the container, while getKeyObjects returns the key objects
	 * themselves.
	 */
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

}
