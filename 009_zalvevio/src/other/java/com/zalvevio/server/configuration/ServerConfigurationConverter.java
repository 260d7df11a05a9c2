/*
 * Upgrades a server configuration module's file from its previous on-disk format to the current
 * one. A caller first gets the old file through locatePreviousVersionOf, then passes it to
 * copyConvertedPreviousVersionTo, which picks a conversion by module and by the module's current
 * version and writes the result to the target file. Conversions either rewrite the XML text with
 * literal replacements, rebuild a new configuration bean from paths pulled out of the old text, or
 * decode the old bean, migrate it and encode it again. All search and replacement literals come
 * from a shared string table that is filled once when the class loads.
 */
package com.zalvevio.server.configuration;

import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.clc.commands.direct.model.blast.BlastDbDirectoryVO;
import com.zalvevio.api.clc.commands.direct.model.blast.BlastDbLocations;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.directcommand.DirectCommandConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.services.serialization.BeanSerializationException;
import com.zalvevio.server.services.serialization.BeanSerializationHelper;
import com.zalvevio.server.tools.transformation.WorkflowBeanMigrater;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A place to put methods relating to transforming old server configuration file formats into new formats.
 */
public class ServerConfigurationConverter {

	/**
	 * Holds the literals that the converters look up by index; each index is fixed, so reordering
	 * the table changes which text every converter matches.
	 */
	private static final String[] stringTable;

	static {
		// the literals are stored encoded and decoded once when the class is loaded
		final String[] encoded = new String[]{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
		};
		final String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// The decoded table keeps the same length and order as the source array, so an index
			// means the same entry before and after decoding.
			decoded[i] = decode(encoded[i]);
		}
		stringTable = decoded;
	}

	/**
	 * Decodes one entry by XOR-ing each character with a mask picked by the character's position
	 * modulo 5, so the five masks repeat every five characters; for example, position 7 gives 7 %
	 * 5 = 2 and uses the third mask.
	 */
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 56;
					break;
				case 2:
					mask = 38;
					break;
				case 3:
					mask = 51;
					break;
				default:
					mask = 28;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning returns the canonical String instance for equal decoded text.
		return new String(chars).intern();
	}

	/**
	 * Returns null when the module has no supported previous file name or when that file does not
	 * exist in the given directory, so callers can pass the result straight to
	 * copyConvertedPreviousVersionTo, which ignores null.
	 */
	public static File locatePreviousVersionOf(final ServerConfigurationModule module,
	                                           final File configurationDirectory) {
		final String fileName = getSupportedPreviousConfigurationFileName(module);
		File previousVersionFile = null;
		if (null != fileName) {
			final File previousVersionCandidate = new File(configurationDirectory, fileName);
			if (previousVersionCandidate.exists()) {
				previousVersionFile = previousVersionCandidate;
			}
		}
		return previousVersionFile;
	}

	/**
	 * Maps each supported module to the version number of its previous file format and builds the
	 * file name from it; any module not listed here returns null.
	 */
	public static String getSupportedPreviousConfigurationFileName(final ServerConfigurationModule module) {
		String fileName = null;
		if (module.equals(ServerConfigurationModule.MAIN_SYSTEM)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.1);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.1);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.0);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_GRID)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.0);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.0);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(0.9);
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_WORKFLOW)) {
			fileName = module.createConfigurationTypeFileNameFromVersion(1.0);
		}
		return fileName;
	}

	/**
	 * Does nothing unless the module's current version is exactly the one each branch expects: 1.2
	 * for the main system and cluster, 1.1 for template command, grid, safe files and workflow,
	 * and 1.0 for direct command. Read and write failures are printed and not rethrown, so the
	 * caller cannot tell whether the target file was written.
	 */
	public static void copyConvertedPreviousVersionTo(final ServerConfigurationModule module,
	                                                  final File previousVersionFile, final File targetFile) {
		if (previousVersionFile == null) {
			return;
		}
		if (module.equals(ServerConfigurationModule.MAIN_SYSTEM)) {
			if(module.getConfigurationVersion() == 1.2){
				try {
					FileUtils.writeStringToFile(targetFile, renameLegacyPackages(FileUtils.readFileToString(previousVersionFile)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_CLUSTER)) {
			if(module.getConfigurationVersion() == 1.2){
				try {
					FileUtils.writeStringToFile(targetFile, renameLegacyTypes(FileUtils.readFileToString(previousVersionFile)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND)) {
			if(module.getConfigurationVersion() == 1.1){
				try {
					FileUtils.writeStringToFile(targetFile, convertVersion11Xml(FileUtils.readFileToString(previousVersionFile)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_GRID)) {
			if(module.getConfigurationVersion() == 1.1){
				try {
					FileUtils.writeStringToFile(targetFile, renameLegacyWorkflowTag(FileUtils.readFileToString(previousVersionFile)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES)) {
			if(module.getConfigurationVersion() == 1.1){
				try {
					FileUtils.writeStringToFile(targetFile, convertSafeFileDirectories(FileUtils.readFileToString(previousVersionFile)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND)) {
			if(module.getConfigurationVersion() == 1.0){
				try {
					FileUtils.writeStringToFile(targetFile, convertDirectCommandConfiguration(FileUtils.readFileToString(previousVersionFile)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (module.equals(ServerConfigurationModule.SUBSYSTEM_WORKFLOW)) {
			if (module.getConfigurationVersion() == 1.1) {
				// The workflow file is read as a bean and migrated in place before it is encoded
				// again, not rewritten as text.
				final WorkflowConfiguration configuration =
					(WorkflowConfiguration) readConfiguration(previousVersionFile);
				WorkflowBeanMigrater.upgradeConfiguration10to11(configuration);
				final String target = writeConfiguration(configuration);
				try {
					org.apache.commons.io.FileUtils.writeStringToFile(targetFile, target);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Decodes the first object in the file as a ServerConfiguration, and returns null after
	 * printing a message when the file cannot be opened. The input stream is closed in every case,
	 * and any error while closing is ignored.
	 */
	private static ServerConfiguration readConfiguration(final File file) {
		final ServerConfiguration configuration;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			XMLDecoder decoder = new XMLDecoder(fis);
			configuration = (ServerConfiguration) decoder.readObject();
		} catch (FileNotFoundException e) {
			System.out.println(stringTable[ 68 ] + file.getPath());
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException ex1) {
			}
		}
		return configuration;
	}


	/**
	 * Closing the encoder is what writes the complete XML document into the buffer, so the bytes
	 * are read only after the finally block. They are turned into text with the platform default
	 * charset.
	 */
	private static String writeConfiguration(final ServerConfiguration configuration) {
		ByteArrayOutputStream baos = null;
		XMLEncoder outputStream = null;
		try {
			baos = new ByteArrayOutputStream();
			outputStream = new XMLEncoder(baos);
			outputStream.writeObject(configuration);
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return new String(baos.toByteArray());
	}


	/**
	 * @param targetDirectoryConfiguration XML text of the direct command configuration in the previous format.
	 * @return The XML of the new configuration, which can be written to
	 *         file, replacing the previous version.
	 */
	private static String convertDirectCommandConfiguration(final String targetDirectoryConfiguration)
		throws BeanSerializationException {
		// Each bean block starts at the start marker and ends just before the next end marker
		// after it; the loop ends when no further start marker is found.
		final int searchStartIndex = targetDirectoryConfiguration.indexOf(stringTable[ 67 ]);
		final List<String> beanBlocks = new ArrayList<String>();
		final List<String> paths = new ArrayList<String>();
		int beanBlockBeginning = searchStartIndex;
		// A start marker at index 0 or not found at all (-1) gives no blocks, and the new
		// configuration then holds an empty location list.
		while (beanBlockBeginning > 0) {
			final int nextEnd = targetDirectoryConfiguration.indexOf(stringTable[ 63 ], beanBlockBeginning);
			beanBlocks.add(targetDirectoryConfiguration.substring(beanBlockBeginning, nextEnd));
			beanBlockBeginning = targetDirectoryConfiguration.indexOf(stringTable[ 67 ], nextEnd);
		}
		for (String beanBlock : beanBlocks) {
			// The path is the text between the end of the path-start marker and the start of the
			// path-end marker within one block.
			final String path = beanBlock.substring(beanBlock.indexOf(stringTable[ 66 ]) + stringTable[ 66 ].length(),
				beanBlock.indexOf(stringTable[ 65 ]));
			paths.add(path);
		}
		final String newEntryKey = stringTable[ 64 ];
		final DirectCommandConfiguration configuration = new DirectCommandConfiguration();
		final BlastDbLocations newBeanValue = new BlastDbLocations();
		for (String path : paths) {
			final BlastDbDirectoryVO e = new BlastDbDirectoryVO();
			// Each extracted path becomes one BLAST database directory entry, stored as a server
			// file URL string, in the same order as the blocks appear.
			e.setBlastDbDirectoryClcUrl(ClcUrlFactory.getServerFileUrl(path).toString());
			newBeanValue.getBlastDbLocations().add(e);
		}
		// All locations are serialized together into one bean XML and stored under a single key in
		// the configuration's persisted bean map.
		final SerializedBeanXML beanXML = BeanSerializationHelper.createFrom(SerializedBeanXML.class, newBeanValue);
		configuration.getDirectCommandsPersistedBeanFieldsMap().put(newEntryKey, beanXML);
		return writeConfiguration(configuration);
	}


	/**
	 * @param targetDirectoryConfiguration XML text of the safe file configuration in the previous format.
	 *
	 * @return The XML of the new configuration, which can be written to
	 *         file, replacing the previous version.
	 */
	private static String convertSafeFileDirectories(final String targetDirectoryConfiguration) {
		//grab paths from provided serialized formatted string
		final Matcher matcher = Pattern.compile(stringTable[ 2 ]).matcher(targetDirectoryConfiguration);
		final SafeFileDirectories directories = new SafeFileDirectories();
		final List fileDirectories = directories.getSafeFileDirectories();
		// Each regex match gives one safe directory, taken from capture group 1, in the order the
		// matches occur in the old text.
		while (matcher.find()) {
			final SafeFileDirectory directory = new SafeFileDirectory();
			directory.setConfiguredSafeDirectoryPath(matcher.group(1));
			fileDirectories.add(directory);
		}
		//serialize the new config object to return
		ByteArrayOutputStream baos = null;
		XMLEncoder outputStream = null;
		try {
			baos = new ByteArrayOutputStream();
			outputStream = new XMLEncoder(baos);
			// Closing the encoder in the finally block completes the XML before the buffer is read
			// below.
			outputStream.writeObject(directories);
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return new String(baos.toByteArray());
	}

	/**
	 * A version 1.1 template command file needs the same type renames as the cluster
	 * configuration.
	 */
	private static String convertVersion11Xml(final String xml) {
		return renameLegacyTypes(xml);
	}

	/**
	 * Each old and new pair is a literal, not a regex, and every occurrence is replaced. The pairs
	 * are applied in sequence, each on the output of the one before, so a pair can rewrite text
	 * that an earlier pair produced.
	 */
	private static String renameLegacyTypes(String xml) {
		final String[][] renamed = new String[][]{
			{stringTable[ 49 ], stringTable[ 21 ]},
			{stringTable[ 33 ], stringTable[ 19 ]},
			{stringTable[ 48 ], stringTable[ 62 ]},
			{stringTable[ 22 ], stringTable[ 47 ]},
			{stringTable[ 18 ], stringTable[ 37 ]},
			{stringTable[ 54 ], stringTable[ 44 ]},
			{stringTable[ 26 ], stringTable[ 25 ]},
			{stringTable[ 30 ], stringTable[ 56 ]},
			{stringTable[ 28 ], stringTable[ 29 ]},
			{stringTable[ 61 ], stringTable[ 52 ]},
			{stringTable[ 57 ], stringTable[ 45 ]},
			{stringTable[ 16 ], stringTable[ 51 ]},
			{stringTable[ 55 ], stringTable[ 42 ]},
			{stringTable[ 34 ], stringTable[ 58 ]},
			{stringTable[ 35 ], stringTable[ 50 ]},
			{stringTable[ 59 ], stringTable[ 60 ]},
			{stringTable[ 23 ], stringTable[ 41 ]},
			{stringTable[ 46 ], stringTable[ 32 ]},
			{stringTable[ 53 ], stringTable[ 36 ]},
			{stringTable[ 27 ], stringTable[ 43 ]},
			{stringTable[ 38 ], stringTable[ 20 ]},
			{stringTable[ 40 ], stringTable[ 31 ]},
			{stringTable[ 14 ], stringTable[ 13 ]},
			{stringTable[ 39 ], stringTable[ 17 ]},
			{stringTable[ 15 ], stringTable[ 24 ]},
		};
		for (int i = 0; i < renamed.length; i++) {
			xml = xml.replace(renamed[ i ][ 0 ], renamed[ i ][ 1 ]);
		}
		return xml;
	}

	/**
	 * Applies five literal package renames in sequence to the whole main system XML.
	 */
	private static String renameLegacyPackages(String xml) {
		final String[][] renamed = new String[][]{
			{stringTable[ 8 ], stringTable[ 6 ]},
			{stringTable[ 7 ], stringTable[ 10 ]},
			{stringTable[ 3 ], stringTable[ 9 ]},
			{stringTable[ 4 ], stringTable[ 5 ]},
			{stringTable[ 12 ], stringTable[ 11 ]},
		};
		for (int i = 0; i < renamed.length; i++) {
			xml = xml.replace(renamed[ i ][ 0 ], renamed[ i ][ 1 ]);
		}
		return xml;
	}

	/**
	 * Replaces every literal occurrence of one tag name in the grid XML.
	 */
	private static String renameLegacyWorkflowTag(String xml) {
		final String old = stringTable[ 0 ];
		final String replacement = stringTable[ 1 ];
		return xml.replace(old, replacement);
	}
}
