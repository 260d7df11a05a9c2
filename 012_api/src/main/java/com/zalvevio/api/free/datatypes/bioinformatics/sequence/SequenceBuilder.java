/*
 * Declares the calls an importer makes to assemble one sequence step by step. It picks an
 * alphabet, appends residue data from byte ranges or strings, adds features and free-form
 * annotations, and sets the name, description, linearity and GenBank-style header fields. finish
 * produces a full Sequence and finishBasic a BasicSequence. Being Cleanupable, a builder also
 * takes part in the cleanup contract that interface defines.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;

import java.util.List;

/**
 * An interface for importing sequence files
 */
public interface SequenceBuilder extends Cleanupable
{
	void setAlphabet(Alphabet alphabet);

	/**
	 * start and end choose the slice of the byte array to append, so one buffer can be reused
	 * across calls.
	 */
	void addSequenceData(byte[] sequence, int start, int end);

	int addSequenceData(String sequence);

	void addFeature(Feature feature);

	void addAnnotation(Object key, Object value);
	/**
	 * Set the description for this sequence.
	 */
	void setDescription(String seqName);

	void setName(String name);

    void setAccession(String acc);

    void setDbSource(String dbSource);

    void setGbDivision(String gbDivision);

    void setSegment(String segment);

    void setKeywords(Keywords keywords);

    void setReferences(List<Reference> refs);

    void setComments(String comments);

    void setVersion(Version version);

    void setCommonName(String commonName);
    
    void setLatinName(String latinName);

    void setLinearity(boolean value);

    int getSequenceLength();

    Sequence finish();


	BasicSequence finishBasic();
}
