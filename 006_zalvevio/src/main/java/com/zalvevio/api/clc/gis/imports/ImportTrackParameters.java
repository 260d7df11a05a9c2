/*
 * Declares the parameters of a track import: an optional reference track, a batch-mode flag, the
 * import file type and the files to import, all placed in one general options group. Each key is
 * built with the Keys builders against this interpreter. The four keys are gathered in a
 * KeyContainer, which drives resetting to defaults and listing keys. Typed getters and setters
 * read and write the keys. The file-type helpers check names against the chosen type's extensions,
 * either for validation or as a Swing file chooser filter.
 */
package com.zalvevio.api.clc.gis.imports;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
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
	 * Identifier returned by getClassKey for this parameter set.
	 */
	public static final String CLASS_KEY="com.zalvevio.genomics.base.algo.gis.track.create.ImportTrackParameter";

	protected final ParameterGroup topGroup = ParameterGroup.topLevel("tracks-import-algo-group","Parameters");
	private final ParameterGroup generalOptionsGroup = ParameterGroup.childOf(topGroup,"General options");
	
	
	
	public final ClcObjectKey keyTrack = Keys.newClcObjectKey(this,"reference-track")
			.withOptionKey("reference-track").labelled("Reference Track").describedAs("Select reference track for genome definition")
			.optional().allowedTypesDescription("reference track").allowedType(Track.class).inGroup(generalOptionsGroup).done();
	
	public final BooleanKey keyBatchMode = Keys.newBooleanKey(this, "batch-mode")
			.withOptionKey("batch-mode").labelled("Batch mode").defaultsTo(false)
			.describedAs("Force different files into separate tracks").inGroup(generalOptionsGroup).done();

	
	/**
	 * Lets any enum supply import types to the shared extension formatting, validation and filter
	 * helpers.
	 */
	public interface ImportTypeEnum {
		String[] getFileExtensions();
		String getDisplayName();
		boolean availableInWizard();
	}
	
	/**
	 * Extensions overlap between constants (.gff in GFF and GFF3, .gvf in GFF and GVF, .txt in
	 * UCSC and BAND), so a file name alone does not pick a type; the type comes from
	 * keyImportType. Extensions are lowercase because names are lowercased before matching. GVF is
	 * the only constant not offered in the wizard.
	 */
	public static enum FileImportType implements ImportTypeEnum {
		FASTA("FASTA",new String[]{".fasta", ".fsa", ".fa", ".fna"},true), 
		GFF("GFF2/GTF/GVF", new String[]{".gff", ".gtf", ".gvf"},true), 
		GFF3("GFF3", new String[]{".gff", ".gff3"},true),
		GVF("GVF", new String[]{".gvf"},false), 
		VCF("VCF", new String[]{".vcf"},true),
		BED("BED", new String[]{".bed"},true),
		WIGGLE("Wiggle", new String[]{".wigfix", ".wigvar", ".wig", ".data"},true),
		UCSC("UCSC variation database table dump", new String[]{".txt"},true),
		COSMIC("COSMIC variation database", new String[]{".tsv"},true),
		BAND("UCSC chromosome band file", new String[]{".txt"},true);
		
		
		private String displayName;
		private String[] fileExtensions;
		private boolean inWizard;
		
		private FileImportType(String displayName, String[] fileExtensions, boolean inWizard){
			this.displayName = displayName;
			this.fileExtensions = fileExtensions;
			this.inWizard = inWizard;
		}
		public String toString(){
			return getDisplayName();
		}
		public String getDisplayName(){
			return displayName;
		}
		public String[] getFileExtensions(){
			return fileExtensions;
		}
		public boolean availableInWizard(){
			return inWizard;
		}
	}
	
	/**
	 * Appends the extensions in parentheses after the display name; for example, GFF3 gives "GFF3
	 * (.gff, .gff3)". A type with no extensions shows "(.*)" instead.
	 */
	protected static String getFormattedFileExtensions(ImportTypeEnum ft){
			StringBuilder s = new StringBuilder(ft.getDisplayName());
			s.append(" (");
			String[] fileExtensions = ft.getFileExtensions();
			for(int i = 0; i < fileExtensions.length; i++){
				if(0 < i){
					s.append(", ");
				}
				s.append(fileExtensions[i]);
			}
			if(fileExtensions.length == 0){
				s.append(".*");
			}
			s.append(")");
			return s.toString();
	}
	
	/**
	 * A type with no extensions accepts any name. Only one trailing .gz, .zip or .bz2 is stripped
	 * before matching. So "Reads.VCF.gz" becomes "reads.vcf" and matches VCF, while
	 * "reads.vcf.zip.gz" only loses .gz and fails.
	 */
	protected boolean validateSelectedFileType(String nameOfFile, ImportTypeEnum ft){
		String[] fileExtensions = ft.getFileExtensions();
		if(fileExtensions.length == 0)
			return true;
		String fileName = nameOfFile.toLowerCase();
		if(fileName.endsWith(".gz") || fileName.endsWith(".zip") || fileName.endsWith(".bz2")){
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}
		for(int i = 0; i < fileExtensions.length; i++)
			if(fileName.trim().toLowerCase().endsWith(fileExtensions[i]))
				return true;
		return false;
	}
	
	/**
	 * Applies the same compressed-suffix stripping and extension matching as
	 * validateSelectedFileType. Directories are always accepted so the Swing chooser still lets
	 * the user browse into them. The extension array is read once, when the filter is built.
	 */
	public static FileFilter asFileFilter(final ImportTypeEnum ft){
		final String[] fileExtensions = ft.getFileExtensions();
		return new FileFilter(){
			@Override
			public boolean accept(File f) {
				if(fileExtensions.length == 0 || f.isDirectory()){
					return true;
				}
				String fileName = f.getName().toLowerCase();
				if(fileName.endsWith(".gz") || fileName.endsWith(".zip") || fileName.endsWith(".bz2")){
					fileName = fileName.substring(0, fileName.lastIndexOf('.'));
				}
				for(String s : fileExtensions){
					if(fileName.endsWith(s)){
						return true;
					}
				}
				return false;
			}
			@Override
			public String getDescription() {
				return getFormattedFileExtensions(ft);
			}
		};
	}
	
	/**
	 * Defaults to FASTA, the one type for which requiresReferenceTrack returns false.
	 */
	public final EnumKey<FileImportType> keyImportType = Keys.newEnumKey(this, "import-type", FileImportType.class)
			.withOptionKey("type").labelled("Import type").defaultsTo(FileImportType.FASTA)
			.describedAs("Type of the data").inGroup(generalOptionsGroup).done();

	public final FileKey keyFilePaths = Keys.newFileKey(this, "files")
			.withOptionKey("f").labelled("Files to import").describedAs("The files to import").inGroup(generalOptionsGroup).done();
	
	/**
	 * Instance fields initialise in textual order, so this container must stay below the four key
	 * fields. Placed earlier, it would capture null references.
	 */
	private final KeyContainer keys = new KeyContainer(new Key<?>[] {keyFilePaths, keyImportType, keyTrack, keyBatchMode});

	public ImportTrackParameters(AlgoParameters algoParameters) {
		super(algoParameters);
	}
	
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	public void setImportType(FileImportType importType) {
		keyImportType.put(importType);
	}

	public FileImportType getImportType() {
		return keyImportType.get();
	}
	
	public void setBatchMode( boolean value ) {
		keyBatchMode.put(value);
	}
	
	public boolean getBatchMode() {
		return keyBatchMode.get();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	public void setFiles(List<ClcUrlBean> importUrls) {
		keyFilePaths.putAll(importUrls);
	}
	
	public void setFiles(List<File> importFileObjects, boolean isLocal) {
		if (isLocal) {
			keyFilePaths.putLocalFiles(importFileObjects);
		} else {
			keyFilePaths.putRemoteFiles(importFileObjects);
		}
	}

	public final List<ClcUrlBean> getImportUrls(){
		return keyFilePaths.getAll();
	}
	
	public final List<File> getImportObjects() {
		return keyFilePaths.getFiles();
	}
	
	/**
	 * Returns false for a missing or empty file list, and for any file whose name fails
	 * validateSelectedFileType under the current import type. The result is true only when every
	 * file matches.
	 */
	public final boolean areFilesValid(){
		ImportTypeEnum importType = getImportType();
		List<File> files = getImportObjects();
		if(files == null || files.size() == 0){
			return false;
		}
		for(File file : files){
			if(!validateSelectedFileType(file.getName(), importType)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Every import type except FASTA needs a reference track.
	 */
	public boolean requiresReferenceTrack(){
		if(getImportType() == FileImportType.FASTA){
			return false;	
		}
		return true;
	}
}
