/*
 * Holds the annotation fields shared by annotated sequence classes and copies them to and from the
 * persisted value objects of each base sequence type. writeReplaceSequenceFields copies every
 * field out into a SmartContainerSequenceValue, and the restoreStateSequenceFields overloads copy
 * them back from each value type. Where a value type carries a source object instead of organism
 * names, organism is taken from that source first, and getLatinName and getCommonName then split
 * it. isLean, sameContentsAsInner and copySequenceFields test, compare and duplicate the same
 * twelve fields.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.SmartContainerSequenceValue;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all the Fields for annotated sequence classes and
 * provides serializationmethods for all of the base sequencetypes. The
 * general purpose fields are also provided here.
 */
class SequenceFields implements Serializable {
	private static final long serialVersionUID = 1L;

    protected List<Reference> references;
    
    protected Version version;
    
    protected Keywords keywords;
    
    protected String segment;
    
    protected String comments;
    
    protected String accession;
    
    
    protected String dbSource;
    
    protected String gbDivision;
    
    protected String organism;
    
    protected String latinName;
    
    protected String commonName;
    
    /**
     * Defaults to true, and isLean counts true as the untouched state.
     */
    protected boolean isLinear = true;
    
    /**
     * Assigns by reference, so the value object shares the references list and the Version and
     * Keywords objects with this instance.
     */
    protected void writeReplaceSequenceFields(SmartContainerSequenceValue val) throws ObjectStreamException {
        val.references = this.references;
        val.version = this.version;
        val.keywords = this.keywords;
        val.segment = this.segment;
        val.comments = this.comments;
        val.accession = this.accession;
        val.dbSource = this.dbSource;
        val.gbDivision = this.gbDivision;
        val.organism = this.organism;
        val.latinName = this.latinName;
        val.commonName = this.commonName;
        val.isLinear = this.isLinear;
    }
    
    /**
     * The only restore overload that reads segment, latinName and commonName directly instead of
     * deriving names from a source.
     */
    protected void restoreStateSequenceFields(SmartContainerSequenceValue val) {
        this.references = val.references;
        this.version = (Version)val.version;
        this.keywords = (Keywords)val.keywords;
        this.segment = val.segment;
        this.comments = val.comments;
        this.accession = val.accession;
        this.dbSource = val.dbSource;
        this.gbDivision = val.gbDivision;
        this.organism = val.organism;
        this.latinName = val.latinName;
        this.commonName = val.commonName;
        this.isLinear = val.isLinear;
    }
    
    protected void restoreStateSequenceFields(NucleotideCompositeSequenceValue nsv) {
        references = nsv.references;
        version = (Version)nsv.version;
        keywords = (Keywords)nsv.keywords;
        
        // Interning makes equal strings from many loaded sequences share one instance; getIntern
        // passes null through.
        comments = getIntern(nsv.comments);
        accession = getIntern(nsv.accession);
        dbSource = getIntern(nsv.dbSource);
        gbDivision = getIntern(nsv.gbDivision);
        // organism must be assigned before the next two lines, because getLatinName and
        // getCommonName read the field rather than taking an argument.
        organism = getOrganism(nsv.source);
        latinName = getLatinName();
        commonName = getCommonName();
        isLinear = nsv.isLinear;
    }

    /**
     * Unlike the nucleotide-composite and protein overloads, strings here are stored as read,
     * without interning.
     */
    protected void restoreStateSequenceFields(DNASequenceValue dsv) {
        references = dsv.references;
        version = (Version)dsv.version;
        organism = getOrganism(dsv.source);
        latinName = getLatinName();
        commonName = getCommonName();
        keywords = (Keywords)dsv.keywords;
        comments = dsv.comments;
        accession = dsv.accession;
        dbSource = dsv.dbSource;
        gbDivision = dsv.gbDivision;
        isLinear  = dsv.isLinear;
    }

    protected void restoreStateSequenceFields(RNASequenceValue rsv) {
        references = rsv.references;
        version = (Version)rsv.version;
        organism = getOrganism(rsv.source);
        latinName = getLatinName();
        commonName = getCommonName();
        keywords = (Keywords)rsv.keywords;
        comments = rsv.comments;
        accession = rsv.accession;
        dbSource = rsv.dbSource;
        gbDivision = rsv.gbDivision;
        isLinear  = rsv.isLinear;
    }

    protected void restoreStateSequenceFields(ProteinSequenceValue psv) {
        references = psv.references;
        version = (Version)psv.version;
        keywords = (Keywords)psv.keywords;
        comments = getIntern(psv.comments);
        accession = getIntern(psv.accession);
        dbSource = getIntern(psv.dbSource);
        gbDivision = getIntern(psv.gbDivision);
        organism = getOrganism(psv.source);
        latinName = getLatinName();
        commonName = getCommonName();
        isLinear = psv.isLinear;
    }

    protected void restoreStateSequenceFields(ProteinCompositeSequenceValue psv) {
        references = psv.references;
        version = (Version)psv.version;
        keywords = (Keywords)psv.keywords;
        comments = getIntern(psv.comments);
        accession = getIntern(psv.accession);
        dbSource = getIntern(psv.dbSource);
        gbDivision = getIntern(psv.gbDivision);
        // Same null check and Source cast as getOrganism, written inline.
        organism = psv.source == null ? null: ((Source)psv.source).getOrganism();
        latinName = getLatinName();
        commonName = getCommonName();
        isLinear = psv.isLinear;
    }

    
    private String getIntern(String s) {
        return s==null ? null: s.intern();
    }

    /**
     * The source is typed as Object on the value classes, so a non-null value that is not a Source
     * throws ClassCastException here.
     */
    private String getOrganism(Object source) {
        return source == null ? null: ((Source)source).getOrganism();
    }

    /**
     * Keeps the text before the first "(" and trims it: "Homo sapiens (human)" splits into "Homo
     * sapiens " and "human)", giving "Homo sapiens"; without a parenthesis the whole trimmed
     * organism is returned.
     */
    private String getLatinName() {        
        if (organism != null) {
            String[] parts = organism.split("\\(");
            return parts[0].trim();
        } else {
            return null;
        }
    }
    
    /**
     * Returns the text between the first "(" and the first ")": in "Homo sapiens (human)" they sit
     * at 13 and 19, so substring(14, 19) yields "human"; if either is missing the result is null.
     */
    private String getCommonName() {        
        if (organism != null) {
            int startpos = organism.indexOf('(');
            int endpos = organism.indexOf(')');
            if (startpos!=-1 && endpos!=-1) {
                return organism.substring(startpos+1, endpos);
            }
        }
        return null;
    }
    

    /**
     * True only when every reference field is null and isLinear still has its default true,
     * meaning no annotation has been set.
     */
    protected final boolean isLean() {
        if (
                this.references == null &&
                this.version == null &&
                this.keywords == null && 
                this.segment == null &&
                this.comments == null &&
                this.accession == null &&
                this.dbSource == null &&
                this.gbDivision == null &&
                this.organism == null &&
                this.latinName == null &&
                this.commonName == null &&
                this.isLinear 
                ) {

            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks the primitive flag first, then each field through Null.equals, and returns false at
     * the first difference.
     */
    protected boolean sameContentsAsInner(SequenceFields other) {
        if (this.isLinear != other.isLinear) {
            return false;
        }
        if (!Null.equals(this.references,other.references)) {
            return false;
        }
        if (!Null.equals(this.version, other.version)) {
            return false;
        }
        if (!Null.equals(this.keywords, other.keywords)) {
            return false;
        }
        if (!Null.equals(this.segment , other.segment)) {
            return false;
        }
        if (!Null.equals(this.comments , other.comments)) {
            return false;
        }
        if (!Null.equals(this.accession , other.accession)) {
            return false;
        }
        if (!Null.equals(this.dbSource , other.dbSource)) {
            return false;
        }
        if (!Null.equals(this.gbDivision , other.gbDivision)) {
            return false;
        }
        if (!Null.equals(this.organism , other.organism)) {
            return false;
        }
        if (!Null.equals(this.latinName , other.latinName)) {
            return false;
        }
        if (!Null.equals(this.commonName , other.commonName)) {
            return false;
        }
        return true;
    }
    
    /**
     * A new ArrayList lets the clone add or remove references without touching this list, though
     * the Reference elements themselves are shared; when references or keywords is null the
     * clone's field is left as it was.
     */
    protected void copySequenceFields(SequenceFields clone) {
        if (this.references!=null) {
            clone.references = new ArrayList<Reference>(this.references);
        }
        clone.version= this.version;
        if (this.keywords!=null) {
            clone.keywords = this.keywords.createObject();
        }
        clone.segment= this.segment;
        clone.comments= this.comments;
        clone.accession= this.accession;
        clone.dbSource= this.dbSource;
        clone.gbDivision= this.gbDivision;
        clone.organism= this.organism;
        clone.latinName= this.latinName;
        clone.commonName= this.commonName;
        clone.isLinear = this.isLinear;
    }
}
