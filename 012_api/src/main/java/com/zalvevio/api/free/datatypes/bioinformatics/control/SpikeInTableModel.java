/*
 * Presents a list of spike-in control plasmids as a table: each row is one plasmid, column 0 is
 * its name, the next columns are its mix concentrations in order, and any later column is its
 * sequence string. The column count and column names come only from the header list.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.control;

import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.List;

public final class SpikeInTableModel implements ClcTableModel{

    private final List<SpikeInControlPlasmid> data;
    private final List<String> headers;

    public SpikeInTableModel(List<String> headers, List<SpikeInControlPlasmid> data){

        this.headers = headers;
        this.data = data;
    }

    @Override
    public Object getValueAt(int row, int column){
        SpikeInControlPlasmid spikeIn = data.get(row);
        if(column == 0){
            return spikeIn.getName();
        } else if (column <= spikeIn.getMixConcentrations().size()) {
            return spikeIn.getMixConcentrations().get(column-1);
        }
        //plasmid
        return spikeIn.getSequenceString();
    }

    @Override
    public int getRowCount(){
        return data.size();
    }

    @Override
    public String getHeaderText(){
        return null;
    }

    @Override
    public String getColumnName(int column){
        return headers.get(column);
    }

    @Override
    public int getColumnCount(){
        return headers.size();
    }





}
