/*
 * Maps a chromosome to the symbol source of the given track's tracklet on that chromosome.
 * FastaExportPlugin.getTrackSymbols applies it to every chromosome of the track's genome, giving
 * one FASTA entry per chromosome.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

class TrackletSymbolSourceMapper implements Mapper<Chromosome, SymbolSource> {
	final SymbolTrack track;
	final FastaExportPlugin plugin;

	TrackletSymbolSourceMapper(FastaExportPlugin plugin, SymbolTrack track) {
		this.plugin = plugin;
		this.track = track;
	}

	public SymbolSource getMappingOf(Chromosome object) {
		return track.getTracklet(object).asSymbolSource();
	}
}
