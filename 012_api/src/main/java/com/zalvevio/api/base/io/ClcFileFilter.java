package com.zalvevio.api.base.io;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.filechooser.FileFilter;

/**
 * The ClcFileFilter is used for allowing arrays of filename extensions.<br>
 * <br>
 * HOW TO USE:<br>
 * Create an instance with a String array of allowed extensions and a String as a description.<br>
 * The description is the most important part but not crucial.<br>
 * <br>
 * Simplest example:<br>
 * ClcFileFilter fileFilter = new ClcFileFilter(new String[] {""}, "All files");<br>
 * This example will allow absolutely all files.<br>
 * <br>
 * One-entry example:<br>
 * ClcFileFilter fileFilter = new ClcFileFilter(new String[] {"fasta"}, "All files");<br>
 * This example will allow only files with the extension ".fasta".<br>
 * <br>
 * Multi-entry example:<br>
 * ClcFileFilter fileFilter = new ClcFileFilter(new String[] {"exe","dll"},"Windows executables");<br>
 * This example will only allow files with extension ".exe" or ".dll"
 */
public class ClcFileFilter extends FileFilter implements Comparable<ClcFileFilter> {

	/**
	 * Singleton field representing/corresponding to an accept-all filter
	 */
	public static final ClcFileFilter ALL_FILES_AND_DIRECTORIES = new ClcFileFilter(new String[]{""}, "All files and directories");
	
	/**
	 * Matches the whole description "Name (list)" and captures the list. For example, "FASTA
	 * (.fa/.fasta)" yields ".fa/.fasta". combine reads it back from here.
	 */
	private static final Pattern EXTENSIONS = Pattern.compile("[^(]+ \\(([^)]+)\\)");

	private final String[] fileExtension;
	private final String description;

	public ClcFileFilter(String[] fileExtension, String description) {
		this.fileExtension = fileExtension;
		this.description = description;
	}
	
	/**
	 * Test whether a file should pass through. Returns true (passes) if: A) it
	 * is a folder; or B) it ends with one of the extensions specified
	 *
	 * @param f the file to test
	 * @return true if the file passes the filter
	 */
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		} else {
			for (int i = 0; i < fileExtension.length; i++) {
				// Special case -- we don't need any extension, just let it pass
				if (fileExtension[i].equals("")) {
					return true;
				}
				// Only the path is lower-cased, so extensions must be given in lower case. Then
				// "A.FASTA" passes for "fasta".
				if (f.getPath().toLowerCase().endsWith("." + fileExtension[i])) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final String getDescription() {
		return description;
	}

	public final String[] getFileExtension() {
		return fileExtension;
	}

	/**
	 * Returns a description that also contains information about which files it
	 * lets pass (file extensions)
	 */
	public final String getLongDescription() {
		return getDescription() + " " + getFileExtensionAsString();
	}

	/**
	 * return a string containing all possible file extensions, ex "(.txt/.doc)"
	 *
	 * @return the file extensions in parentheses, separated by '/'
	 */
	public final String getFileExtensionAsString() {
		// For example, {"txt", "doc"} gives "(.txt/.doc)", and the accept-all {""} gives "(.)".
		StringBuffer sb = new StringBuffer();
		String[] exts = getFileExtension();
		sb.append('(');
		for (int i = 0; i < exts.length; i++) {
			sb.append('.');
			sb.append(exts[i]);
			if (i < exts.length - 1) {
				sb.append('/');
			}

		}
		sb.append(')');
		return new String(sb);
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public int compareTo(ClcFileFilter o) {
		return getDescription().compareTo(o.getDescription());
	}

	/**
	 * Will return true if one of the valid file suffixes match
	 *
	 * @param fileName the file name to check
	 * @return true if the file name ends with one of the extensions
	 */
	private boolean checkFileName(String fileName) {
		
		// Unlike accept, this compares without lower-casing.
		String extensions[] = this.getFileExtension();
		for (String extension : extensions) {
			if (fileName.endsWith('.' + extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Given a file, this routine will return a File object
	 * with a new name. The new name will consist of the original name plus the
	 * appropriate suffix, if the suffix was not there already
	 */
	public final File ensureSuffix(File file) {
		// With {"fa", "fasta"}, "x.txt" becomes "x.txt.fa": the first extension is used. The
		// extension array must not be empty here.
		String path = file.getAbsolutePath();
		if (!checkFileName(path)) {
			path = path + "." + getFileExtension()[0];
		}
		return new File(path);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality, hash code and compareTo all use only the description. Filters with the same
		// description but different extensions count as equal.
		if (!(obj instanceof ClcFileFilter)) {
			return false;
		}
		return description.equals(((ClcFileFilter) obj).description);
	}

	@Override
	public int hashCode() {
		return description.hashCode();
	}

	/**
	 * Combines several file filters into one new file filter
	 */
	public static ClcFileFilter combine(String name, ClcFileFilter... fileFilters) {
		// Extensions are merged in order with duplicates dropped. The description is rebuilt from
		// the parenthesised lists of the inputs, so "FASTA (.fa)" and "GenBank (.gb/.fa)" combined
		// as "Seq" give "Seq (.fa/.gb)". A filter whose description has no list adds its
		// extensions but no text.
		String[] fileExtension = Arrays.stream(fileFilters)
			.flatMap(ff -> Arrays.stream(ff.getFileExtension()))
			.distinct()
			.toArray(String[]::new);
		String description = name + " (" + Arrays.stream(fileFilters)
			.flatMap(ClcFileFilter::getExtensionsAsStreamFromDescription)
			.distinct()
			.collect(Collectors.joining("/")) +
			')';
		return new ClcFileFilter(fileExtension, description);
	}
	
	private static Stream<String> getExtensionsAsStreamFromDescription(ClcFileFilter fileFilter) {
		Matcher matcher = EXTENSIONS.matcher(fileFilter.getDescription());
		if (matcher.matches()) {
			return Arrays.stream(matcher.group(1).split("/"));
		} else {
			return Stream.empty();
		}
	}
}
