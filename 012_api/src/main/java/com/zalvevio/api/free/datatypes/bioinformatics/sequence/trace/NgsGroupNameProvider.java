package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility for checking  uniqueness of names across groups. It always returns
 * the same result for the same input.
 */
public final class NgsGroupNameProvider {

	/**
	 *
	 * Map:
	 *
	 * key: Name to use for a group.
	 *      String
	 *
	 * Value: Identifier for a folder.
	 *        Currently the folder's path.
	 *      String
	 *
	 */
	private Map<String, String> map;

	public NgsGroupNameProvider() {
		map = new HashMap<>();
	}

	/**
	 *
	 * @param file File which is in the folder given by the suggested group name.
	 * @param suggestedName
	 * @return Group name to use for the file. The group name returned is unique in the context of this instance.
	 */
	public String getGroupName(File file, String suggestedName) {
		// The file must have a parent directory. Groups are told apart by the parent folder's
		// absolute path, so two files in one folder share a group.
		final String folderPath = file.getParentFile().getAbsolutePath();
		final String folder = map.get(suggestedName);
		// The first folder to claim a name keeps it for the life of this instance.
		if (folder == null) {
			// New name, remember folder for this group.
			map.put(suggestedName, folderPath);
			return suggestedName;
		}

		// The name has been used before, is it for the same folder?
		if (folder.equals(folderPath)) {
			// Yes! Use the same group name.
			return suggestedName;
		}

		// No! Find another availabel group name.
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			final String groupName = suggestedName + "-" + i;
			final String f = map.get(groupName);
			if (f == null) {
				// Found a group name that has not been used before.
				map.put(groupName, folderPath);
				return groupName;
			}
		}

		// We searched through most of the integers available, and could not find a group name!?
		// Unlikely to ever happen. Very unlikely, at least.
		// Play lottery, and hope we don't repeat an existing group.
		return "random-" + Math.random();
	}
}
