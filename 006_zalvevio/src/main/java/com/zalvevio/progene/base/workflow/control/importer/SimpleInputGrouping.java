/*
 * Input grouping identified by a round number, which gives "Round n" as the importer element name
 * suffix and as its string form.
 */
package com.zalvevio.progene.base.workflow.control.importer;

class SimpleInputGrouping implements InputGrouping {
    private final int round;
    private final String name;

    public SimpleInputGrouping(int round, String name){
        this.round = round;
        this.name = name;
    }

    @Override
    public String getImporterElementNameSuffix() {
        return "Round " + round;
    }

    public String getName(){
        return name;
    }

    /**
     * Equality and hash use the round alone, so two groupings with the same round but different
     * names are equal.
     */
    @Override
    public int hashCode(){
        return Integer.hashCode(round);
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof SimpleInputGrouping){
            SimpleInputGrouping that = (SimpleInputGrouping) obj;
            return this.round == that.round;
        }else{
            return false;
        }
    }

    @Override
    public String toString(){
        return getImporterElementNameSuffix();
    }
}
