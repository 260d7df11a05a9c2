/*
 * Offers the same tuple model with only per-primer columns: init adds no score or pair columns, so
 * getProperty's flat array holds just the primer columns. Each primer gets the same eight columns
 * whatever its class, with a single melting temperature. The name is kept as given, and the tuples
 * are serialized through a PrimerTupleListLightValue proxy, after which init rebuilds the columns.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListLightValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * A light implementation i.e. computation of properties take less time to calculate because only the properties of the
 * single Primer objects therein are set up.
 * 
 * 
 */
public class PrimerTupleListLight extends PrimerTupleList {
	private static final long serialVersionUID = 1636360850310301112L;

	// ////////////////////////////
	// constructors
	// ////////////////////////////

	public PrimerTupleListLight() {
		// to be used for restoring state
	}

	/**
	 * The name is used without a " primers" suffix. This constructor implicitly calls the parent's
	 * no-argument constructor, so only this class's init runs.
	 */
	public PrimerTupleListLight(List<PrimerTuple> tuples, String name, String type) {
		getObjectHolder().setName(name);
		this.tuples = tuples;
		this.type = type;
		init();
	}

	protected void init() {
		// As in the parent, tuples must not be empty, and the first tuple's primers fix the
		// columns for every tuple.
		this.firstTuple = this.tuples.get(0);
		this.numPairs = this.firstTuple.getNumPairs();
		this.tupleSize = this.firstTuple.getSize();

		// only add properties of primers.
		for (int j = 0; j < this.firstTuple.getSize(); ++j) {
			Primer primer = this.firstTuple.get(j);

			// The name is appended only when the tuple has pairs, and no Taqman renaming is
			// applied here.
			String primerName = this.numPairs > 0 ? " " + primer.getName() : "";

			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Sequence" + primerName, j, "") {
				@Override
				public Object getValue(PrimerTuple t) {
					return t.get(this.num).getSeqString();
				}
			});

			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Melt. temp." + primerName, j, "Melting temperature of primer in °C") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getMeltTemp());
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Self annealing" + primerName, j, "Number of hydrogen bonds between two copies of the primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSelfAnneal());
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Self annealing alignment" + primerName, j, "Strongest alignment of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new HtmlString(t.get(this.num).getSelfAnnealAlignment(), new String[] { "small", "pre" });
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Self end-annealing" + primerName, j,
					"Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSelfEndAnneal());
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("GC content" + primerName, j, "Fraction of G and C nucleotides in primer (in %)") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getGcContent());
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Secondary structure score" + primerName, j,
					"Score of the most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return new Double(t.get(this.num).getSecondaryStructureScore());
				}
			});
			this.primerProperties.add(new PrimerTupleList.PrimerProperty("Secondary structure" + primerName, j, "Most stable DNA structure formed by this primer") {
				@Override
				public Object getValue(PrimerTuple t) {
					return t.get(this.num).getSecondaryStructure();
				}
			});
		}

		// Only primer columns are counted; the tuple and pair lists stay empty, so getProperty
		// places primer columns from index 0.
		this.totalNumProperties = this.primerProperties.size();
	}

	// ////////////////////////////
	// replaceable
	// ////////////////////////////

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PrimerTupleListLightValue v = new PrimerTupleListLightValue();
		super.writeReplaceClcObject(v);
		v.tuples = tuples;
		v.type = type;
		return v;
	}

	@Override
	public void restoreState(Object proxy) throws ObjectStreamException {
		PrimerTupleListLightValue value = (PrimerTupleListLightValue) proxy;
		super.restoreStateClcObject(value);
		tuples = value.tuples;
		type = value.type;
		// Rebuilds the columns, which the proxy does not carry.
		init();
	}

}
