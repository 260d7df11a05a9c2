/*
 * Holds one chromosome's name, length in bases or units as given, and circular flag;
 * SourceOrganism.initGenome reads these three values to build each Chromosome of its Genome.
 */
package com.zalvevio.genomics.base.gis.download.model;

public class SourceChromosome {
    private boolean circular;
    private String name;
    private int length;

    public boolean isCircular() {
        return this.circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }


    public int getLength() {
        return this.length;
    }


    public String getName() {
        return this.name;
    }


    public void setLength(int length) {
        this.length = length;
    }


    public void setName(String name) {
        this.name = name;
    }
}
