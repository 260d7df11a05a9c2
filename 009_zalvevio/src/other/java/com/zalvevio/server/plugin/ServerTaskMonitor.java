package com.zalvevio.server.plugin;

import com.zalvevio.api.base.misc.TaskMonitor;

/**
 * A simple TaskMonitor for the server.
 */
public class ServerTaskMonitor  implements TaskMonitor {

	public static boolean debugMode;

	private static final String[] lookupStrings;
	static {
		String[] decoded = new String[3];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int nextCase = -1;
		decode: while (true) {
			int currentCase = nextCase;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length <= 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				if (mode == 0) {
					char[] work = buffer;
					int slot = pos;
					while (true) {
						char c = work[slot];
						int key;
						switch (pos % 5) {
							case 0:
								key = 110;
								break;
							case 1:
								key = 72;
								break;
							case 2:
								key = 83;
								break;
							case 3:
								key = 54;
								break;
							default:
								key = 82;
								break;
						}
						work[slot] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						slot = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (currentCase) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							nextCase = 1;
							continue decode;
						case 1:
							target[index] = value;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							nextCase = 0;
							continue decode;
					}
				}
				mode = 0;
			}
		}
		lookupStrings = decoded;
	}

	public void completeTask() {
	}

  @Override
	public void step(String msg){
    }

  @Override
  public void step(String msg, int length) {

  }

	/**
	 * Is called at the start of a subtask
	 * 
	 * @param msg A string describing what the task does
	 * @param length The length of the task (number of steps)
	 */
		@Override
		public void startSubTask(String msg, int length) {
		}

	  /**
	   * Is called if a subtask is successfully completed
	   * 
	   * @param shortMsg A string describing what the task did
	   * @param longMsg A string with the result for printing
	   */
		@Override
		public void endSubTaskWithSuccess(String shortMsg, String longMsg) {
			System.out.println(lookupStrings[0] + shortMsg + "" + longMsg);
		}


	  /**
	   * Is called if a subtask ends in error
	   * 
	   * @param msg A string describing what the task did
	   * @param errorLog A string with the error for printing
	   */
		@Override
		public void endSubTaskWithError(String msg, String errorLog) {
			System.out.println(lookupStrings[1] + msg + lookupStrings[2] + errorLog);
		}

	/**
	 * Asks for user confirmation; the server always approves.
	 * 
	 * @param msg A string describing what the user is asked to approve
	 * @return Always true
	 */
		public boolean confirm(String msg, String title) {
			return true;
		}

  @Override
	public boolean isCancelled() {
		return false;
	}

	public boolean isSuccessful() {
		return true;
	}

}
