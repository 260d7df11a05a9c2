/*
 * Carries one read's name, symbol bytes and, optionally, quality score bytes. The constructor is
 * private, so instances come only from the two static factories. The array getters return clones
 * of the stored arrays, but the factories store the caller's arrays without copying.
 */
package com.zalvevio.genomics.base.dataobserver.reads;

public final class ReadBean {
    
    /**
     * Field values name the parts of a read that a listener can ask for through ReadObservable.
     */
    public static enum Field {NAME, SYMBOLS, QUALITY}
    
    public static ReadBean getBean(String name, byte[] symbols) {
        // Quality scores are stored as null here.
        return new ReadBean(name, symbols, null);
    }
    
    public static ReadBean getBeanWithQuality(String name, byte[] symbols, byte[] qualityScores) {
        return new ReadBean(name, symbols, qualityScores);
    }

    private ReadBean(String name, byte[] symbols, byte[] qualityScores) {
        this.name = name;
        this.symbols = symbols;
        this.qualityScores = qualityScores;
    }
    
    public String getName() {
        return name;
    }
    
    public byte[] getSymbols() {
        return symbols.clone();
    }
    
    public byte[] getQualityScores() {
        return qualityScores.clone();
    }
    
    private final String name;
    private final byte[] symbols;
    private final byte[] qualityScores;
    
    
}
