/*
 * Describes one downloadable organism: a name and version that define its identity, a
 * classification, chromosome descriptions, and lists of Source entries for sequences, variants,
 * hapmap and thousand-genome data. Gene annotation and chromosome band each hold a single Source.
 * Equality, hashing and ordering use only name and version, so two organisms with different
 * sources but the same name and version are interchangeable in sets and sorted lists. The Genome
 * is not set through any setter but built lazily by initGenome from the chromosome list, which
 * must be filled first.
 */
package com.zalvevio.genomics.base.gis.download.model;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SourceOrganism implements Comparable<SourceOrganism>, Named {
    /**
     * Starts empty rather than null: toString then prints the bare name, and compareTo, which
     * calls version.compareTo directly, needs a non-null version on both sides, while equals and
     * hashCode tolerate null.
     */
    private String version = "";
    /**
     * Defaults to "other" when no classification is set; nothing in this class reads it besides
     * the getter.
     */
    private String classification = "other";

    public List<Source> getThousandGenomes() {
        return this.thousandGenomes;
    }

    public void setThousandGenomes(List<Source> thousandGenomes) {
        this.thousandGenomes = thousandGenomes;
    }


    public String getClassification() {
        return this.classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    /**
     * Has no initializer, so it stays null until setChromosomes is called, and initGenome iterates
     * it without a null check.
     */
    private List<SourceChromosome> chromosomes;


    public List<SourceChromosome> getChromosomes() {
        return this.chromosomes;
    }

    public void setChromosomes(List<SourceChromosome> chromosomes) {
        this.chromosomes = chromosomes;
    }

    /**
     * The four source lists start empty, but each setter stores the caller's list reference in
     * place of the initial one.
     */
    private List<Source> sequences = new ArrayList();
    private List<Source> variants = new ArrayList();
    private List<Source> hapmap = new ArrayList();
    private List<Source> thousandGenomes = new ArrayList();


    private Source geneAnnotation;

    private Source chromosomeBand;
    private String name;

    public void setHapmap(List<Source> hapmap) {
        this.hapmap = hapmap;
    }

    public List<Source> getHapmap() {
        return this.hapmap;
    }


    public void setVariants(List<Source> variants) {
        this.variants = variants;
    }


    public void setVersion(String version) {
        this.version = version;
    }


    public String getVersion() {
        return this.version;
    }


    public List<Source> getVariants() {
        return this.variants;
    }


    public Source getGeneAnnotation() {
        return this.geneAnnotation;
    }


    public void setGeneAnnotation(Source geneAnnotation) {
        this.geneAnnotation = geneAnnotation;
    }


    public Source getChromosomeBand() {
        return this.chromosomeBand;
    }


    public void setChromosomeBand(Source chromosomeBand) {
        this.chromosomeBand = chromosomeBand;
    }


    @Override
    public String getName() {
        return this.name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public List<Source> getSequences() {
        return this.sequences;
    }


    public void setSequences(List<Source> sequences) {
        this.sequences = sequences;
    }

    /**
     * Stays null until initGenome runs; getGenome has no fallback and returns null before that.
     */
    private com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome genome;


    public com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome getGenome() {
        return this.genome;
    }

    /**
     * Adds the version in parentheses only when it is non-empty, e.g. name "Mouse" and version "B"
     * give "Mouse (B)", while version "" gives just "Mouse".
     */
    @Override
    public String toString() {
        if (StringTools.isNotEmpty(this.version))
            return this.name + " (" + this.version + ")";
        return this.name;
    }


    /**
     * Orders by name, then by version for equal names, both as plain string comparisons, so
     * version "10" sorts before "2" because '1' precedes '2'. This agrees with equals when both
     * fields are non-null.
     */
    @Override
    public int compareTo(SourceOrganism other) {
        if (this.name.equals(other.name)) {
            return this.version.compareTo(other.version);
        }
        return this.name.compareTo(other.name);
    }


    /**
     * Folds name then version into the result with multiplier 31 starting from 1, null counting as
     * 0, matching exactly the two fields equals compares.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = 31 * result + ((this.version == null) ? 0 : this.version.hashCode());
        return result;
    }


    /**
     * Requires the exact same runtime class, so a subclass instance never equals a SourceOrganism;
     * only name and version are compared, each null-safe.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SourceOrganism other = (SourceOrganism) obj;
        if (this.name == null) {
            if (other.name != null)
                return false;
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.version == null) {
            if (other.version != null)
                return false;
        } else if (!this.version.equals(other.version)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the genome once; later calls keep the first genome even if the chromosome list has
     * since changed. The LinkedHashSet keeps the chromosome list order and drops any entry that
     * Chromosome's equals treats as a repeat.
     */
    public void initGenome() {
        if (this.genome == null) {
            Set<Chromosome> gChrs = new LinkedHashSet();
            for (SourceChromosome chr : getChromosomes())
                gChrs.add(new Chromosome(chr.getName(), chr.getLength(), chr.isCircular()));
            this.genome = new Genome(getName(), gChrs);
        }
    }
}
