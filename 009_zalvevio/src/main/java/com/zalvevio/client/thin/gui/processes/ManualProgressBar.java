/*
 * Progress bar on a fixed 0 to 100 scale, seeded from a process reflection's progress value. Its
 * text shows the reflection's description and status, cut to a maximum length, and an optional CSS
 * value is written to the text element on every redraw. Construction order matters: the base
 * constructor runs first, then the color name is stored, then init keeps the reflection, sets
 * size, progress and text visibility, and redraws. The static block fills the strings table used
 * for separators, sizes and the property name.
 */
package com.zalvevio.client.thin.gui.processes;

import com.zalvevio.client.thin.gui.editors.ClcProgressBar;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.user.client.DOM;

/**
 * Displays a manual progress value, but also an optional reflection of a process.
 *
 */
public class ManualProgressBar extends ClcProgressBar{

	/**
	 * Null until init runs, and generateText falls back to the base text while it is null.
	 */
	private ClcProcessReflection processReflection;
	/**
	 * Set only by the two-argument constructor, and set before init so init's redraw already
	 * applies it. With the other constructor it stays null and no property is written.
	 */
	private String cssColorStyleName;

	public ManualProgressBar(ClcProcessReflection processReflection, String cssColorStyleName) {
		super(0, 100, processReflection.getProgress());
		this.cssColorStyleName = cssColorStyleName; 
		init(processReflection);
	}
	
	public ManualProgressBar(ClcProcessReflection processReflection) {
		super(0, 100, processReflection.getProgress());
		init(processReflection);
	}

	private void init(ClcProcessReflection processReflection) {
		this.processReflection = processReflection;
		// A null status becomes empty. A status over 25 characters keeps its first 25 plus
		// strings[2].
		String statusDescription = processReflection.getStatusDescription();
		if(statusDescription == null)
			statusDescription = "";
		if(statusDescription.length() > 25)
			statusDescription = statusDescription.substring(0,25)+strings[2]; //truncate the description
		String description = processReflection.getDescription()+strings[5]+statusDescription+strings[1];
		// Size comes from strings[3] and strings[4]. Progress is set again from the reflection
		// before the redraw.
		this.setSize(strings[3], strings[4]);
		this.setTextVisible(true);
		this.setProgress(processReflection.getProgress());
		this.redraw();
	}
	
	@Override
	protected String generateText(double percent) {
		if(this.processReflection == null)
			return super.generateText(percent);
		
		final int maxLength = 61;
		String statusDescription = this.processReflection.getStatusDescription();
		if(statusDescription == null || statusDescription.length()<=0)
			statusDescription = "";
		else
			statusDescription = strings[5]+statusDescription+"";
		String description = this.processReflection.getDescription()+statusDescription;

		if(description.length()>maxLength)
			description = description.substring(0,maxLength-1)+strings[2];
		
		return description;
	}

	@Override
	public void redraw() {
		if(cssColorStyleName != null){
			DOM.setElementProperty(super.getTextElement(), strings[0], cssColorStyleName);
		}
		super.redraw();
	}
	
	private static final String[] strings;
	static {
		// Fills six entries, index 0 to 5. Each entry's characters are XORed with one of five keys
		// chosen by position modulo 5, and the table is published to strings only after the last
		// entry.
		String[] decoded = new String[6];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = -1;
		outer: while (true) {
			int state = next;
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
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 29;
								break;
							case 1:
								key = 111;
								break;
							case 2:
								key = 22;
								break;
							case 3:
								key = 19;
								break;
							default:
								key = 31;
								break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue outer;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue outer;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue outer;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							next = 4;
							continue outer;
						case 4:
							target[index] = value;
							strings = decoded;
							break outer;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue outer;
					}
				}
				mode = 0;
			}
		}
	}
}
