/*
 * Holds the outcome of a split as a list of rows. Each row pairs a channel class key with a group
 * name and the input object's name.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import java.util.List;

class SplitSequenceListOutcome {

	public static class Row {

		private final String channelClassKey;
		private final String groupName;
		private final String inputObjectName;

		public Row(String channelClassKey, String groupName, String inputObjectName) {
			this.channelClassKey = channelClassKey;
			this.groupName = groupName;
			this.inputObjectName = inputObjectName;
		}

		public String getChannelClassKey() {
			return channelClassKey;
		}

		public String getGroupName() {
			return groupName;
		}

		public String getInputObjectName() {
			return inputObjectName;
		}
	}

	private final List<Row> rows;

	public SplitSequenceListOutcome(List<Row> rows) {
		// Keeps the caller's list reference, so later changes to that list show through getRows.
		this.rows = rows;
	}

	public List<Row> getRows() {
		return rows;
	}
}
