/*
 * Holds the parameters for importing track data: the chosen file type, the files, an optional
 * reference track and a batch-mode flag. Each key is built against this interpreter and grouped in
 * one container, which handles defaults and key listing. The file-type enum supplies display names
 * and extensions. These are used to build file chooser filters and descriptions, and to check the
 * selected files against the chosen type, ignoring a trailing compression suffix.
 */
package com.zalvevio.api.clc.gis.imports;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ImportTrackParameters extends AlgoParametersInterpreter {
	/**
	 * Each constant pairs a display name with the extensions accepted for it and whether it is
	 * offered in the wizard. Some extensions are shared (".gff" by GFF and GFF3, ".txt" by UCSC
	 * and BAND), so an extension alone does not decide the type; files are only ever checked
	 * against the type already selected.
	 */
	public enum FileImportType implements ImportTypeEnum{
		FASTA("FASTA", new String[]{".fasta", ".fsa", ".fa", ".fna"}, true),
		GFF("GFF2/GTF/GVF", new String[]{".gff", ".gtf", ".gvf"}, true),
		GFF3("GFF3", new String[]{".gff", ".gff3"}, true),
		GVF("GVF", new String[]{".gvf"}, false),
		VCF("VCF", new String[]{".vcf"}, true),
		BED("BED", new String[]{".bed"}, true),
		WIGGLE("Wiggle", new String[]{".wigfix", ".wigvar", ".wig", ".data"}, true),
		UCSC("UCSC variation database table dump", new String[]{".txt"}, true),
		COSMIC("COSMIC variation database", new String[]{".tsv"}, true), 
		BAND("UCSC chromosome band file", new String[]{".txt"}, true);
		
		private String displayName;
		private String[] fileExtensions;
		private boolean inWizard;
		
		private FileImportType(String displayName, String[] fileExtensions, boolean inWizard) {
			this.displayName = displayName;
			this.fileExtensions = fileExtensions;
			this.inWizard = inWizard; 
		}
		public String toString() {
			return getDisplayName();
		}
		@Override
		public String getDisplayName() {
			return displayName;
		}
		@Override
		public String[] getFileExtensions() {
			return fileExtensions;
		}
		@Override
		public boolean availableInWizard() {
			return inWizard;
		}
	}
	
	public interface ImportTypeEnum {
		public String[] getFileExtensions();
		public String getDisplayName();
		public boolean availableInWizard();
	}
	
	/**
	 * Builds the name followed by the extensions in parentheses, comma-separated. For example, GFF
	 * gives "GFF2/GTF/GVF (.gff, .gtf, .gvf)", and a type with no extensions gives "Name (.*)".
	 */
	protected String getFormattedFileExtensions(ImportTypeEnum item) {
		StringBuilder builder = new StringBuilder(item.getDisplayName()); 
		builder.append(" (");
		String[] fileTypes = item.getFileExtensions();
		for(int i = 0; i < fileTypes.length; i++) {
			if(0 < i) {
				builder.append(", ");
			}
			builder.append(fileTypes[i]);
		}
		if(fileTypes.length == 0) {
			builder.append(".*");
		}
		builder.append(")");
		return builder.toString();
	}
	
	/**
	 * A type with an empty extension list accepts any file name.
	 */
	protected boolean validateSelectedFileType(String filename, ImportTypeEnum item) {
		String[] fileTypes = item.getFileExtensions();
		
		if(fileTypes.length == 0) {
			return true;
		}
		
		// Lower-casing first makes the match case-insensitive against the lower-case extensions.
		// Names ending in gz, zip or bz2 lose their last dot segment, so "Sample.VCF.gz" becomes
		// "sample.vcf" and matches ".vcf".
		filename = filename.toLowerCase();
		if(filename.endsWith("gz") || filename.endsWith("zip") || filename.endsWith("bz2") ) {
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		
		for(int i = 0; i < fileTypes.length; i++) {
			if(filename.trim().toLowerCase().endsWith(fileTypes[i])) {
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Optional, and restricted to Track objects. requiresReferenceTrack reports when a caller
	 * should insist on it.
	 */
	public final ClcObjectKey keyTrack = Keys.newClcObjectKey(this, "reference-track").withOptionKey("reference-track").labelled("Reference Track").
			describedAs("Select reference track for genome definition").optional().allowedTypesDescription("reference track").
			allowedType(Track.class).done();
	public final BooleanKey keyBatchMode = Keys.newBooleanKey(this, "batch-mode").withOptionKey("batch-mode").labelled("Batch mode").defaultsTo(false).describedAs("Force different files into separate tracks").done();
	public final EnumKey<FileImportType> keyImportType = Keys.newEnumKey(this, "import-type", FileImportType.class).withOptionKey("type").labelled("Import type").defaultsTo(FileImportType.FASTA).describedAs("Type of the data").done();
	public final FileKey keyFilePaths = Keys.newFileKey(this, "files").withOptionKey("f").labelled("Files to import").describedAs("The files to import").done();
	/**
	 * setToDefault, getKeys and getKeyObjects all delegate to this container, so a key left out
	 * here is neither reset nor listed.
	 */
	private final KeyContainer keys = new KeyContainer(new Key<?>[] {keyFilePaths, keyImportType, keyTrack, keyBatchMode});

	/**
	 * Directories are always accepted so the chooser can still navigate. Names are matched with
	 * the same compression-suffix stripping as validateSelectedFileType, but without trimming.
	 */
	public FileFilter asFileFilter(ImportTypeEnum item) {
		final String[] fileTypes = item.getFileExtensions();
		return new FileFilter() {

			@Override
			public boolean accept(File file) {
				if(fileTypes.length == 0 || file.isDirectory()) {
					return true; 
				} else {
					String filename = file.getName().toLowerCase();
					if(filename.endsWith("gz") || filename.endsWith("zip") || filename.endsWith("bz2") ) {
						filename = filename.substring(0, filename.lastIndexOf('.'));
					}
					
					for(String x : fileTypes) {
						if(filename.endsWith(x)) {
							return true; 
						}
					}
					return false;
				}
			}

			@Override
			public String getDescription() {
				// The description shown in the chooser is the formatted name-and-extensions string
				// for the same item.
				return getFormattedFileExtensions(item);
			}
		};
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	public void setFiles(List<ClcUrlBean> files) {
		this.keyFilePaths.putAll(files);
	}

	/**
	 * The flag decides whether the files are stored through the key as local or as remote files.
	 */
	public void setFiles(List<File> files, boolean local) {
		if(local){
			this.keyFilePaths.putLocalFiles(files);
		}else{
			this.keyFilePaths.putRemoteFiles(files);
		}
	}

	public final List<File> getImportObjects() {
		return keyFilePaths.getFiles();
	}

	/**
	 * True only when at least one file is set and every file name matches the selected type's
	 * extensions. A null or empty list gives false, and the first mismatch ends the check.
	 */
	public final boolean isFileValid() {
		ImportTypeEnum item		= getImportType();
		List<File> files		= getImportObjects();
		if(files == null || files.size() == 0) {
			return false;
		}
		
		for(File file : files) {
			String filename = file.getName();
			if(!validateSelectedFileType(filename, item)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Only FASTA imports can stand without a reference track; every other type, including GVF,
	 * reports that one is needed.
	 */
	public boolean requiresReferenceTrack() {
		if(getImportType() == FileImportType.FASTA) {
			return false;
		} 
		return true;
	}

	public ImportTrackParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}
	/**
	 * A fixed identifier string for this parameter set, independent of this class's own package.
	 */
	public String getClassKey() {
		return "com.zalvevio.genomics.base.algo.gis.track.create.ImportTrackParameter";
	}
	public void setImportType(FileImportType item) {
		keyImportType.put(item);
	}
	public FileImportType getImportType() {
		return keyImportType.get();
	}
	public void setBatchMode(boolean x) {
		keyBatchMode.put(x);
	}
	public boolean getBatchMode() {
		return keyBatchMode.get();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}
}
