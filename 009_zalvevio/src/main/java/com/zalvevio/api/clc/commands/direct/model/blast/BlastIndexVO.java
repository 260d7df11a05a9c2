/*
 * BlastIndexVO is a mutable value object holding one BLAST index's name, description, location,
 * date, sequence and residue counts, and type. Value equality and hashing cover all seven fields,
 * so instances can serve as set or map keys while those fields stay unchanged. The three methods
 * hashCode, equals and toString read the shared static flag IllegalBlastDbLocation.traceEnabled,
 * and toString can flip that flag. The toString labels come from a static table that the class
 * initializer fills once, in a fixed order.
 */
package com.zalvevio.api.clc.commands.direct.model.blast;

import com.zalvevio.baseimplementation.Resolver;

public class BlastIndexVO {
	/**
	 * The three strings start empty and the longs start at zero, but type stays null, so equals
	 * and hashCode must handle a null type.
	 */
	public BlastIndexVO() {
		this.databaseName = "";
		this.description = "";
		this.location = "";
	}
	
	/**
	 * Copies field by field; the String fields are immutable, so sharing their references keeps
	 * the copy independent of the source.
	 */
	public BlastIndexVO(BlastIndexVO copy) {
		this.databaseName = copy.getDatabaseName();
		this.description = copy.getDescription();
		this.location = copy.getLocation();
		this.date = copy.getDate();
		this.numberOfSequences = copy.getNumberOfSequences();
		this.type = copy.getType();
		this.numberOfResidues = copy.getNumberOfResidues();		
	}

	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getNumberOfSequences() {
		return numberOfSequences;
	}
	public void setNumberOfSequences(long numberOfSequences) {
		this.numberOfSequences = numberOfSequences;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getNumberOfResidues() {
		return numberOfResidues;
	}
	public void setNumberOfResidues(long numberOfResidues) {
		this.numberOfResidues = numberOfResidues;
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * Starts from 1 and, for each field in a fixed order, multiplies by 31 and adds that field's
	 * hash, so equal field values give equal results. Null strings add 0 while the flag is off.
	 */
	@Override
	public int hashCode() {
		boolean debug = IllegalBlastDbLocation.traceEnabled;
		final int prime = 31;
		int result = 1;
		// the null checks are skipped while debug is set
		result = prime * result
				+ ((!debug && databaseName == null) ? 0 : databaseName.hashCode());
		// Folds the long into an int by XORing its high half into its low half: for date = 1L <<
		// 32 this gives (int)(0x100000001L) = 1.
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result
				+ ((!debug && description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((!debug && location == null) ? 0 : location.hashCode());
		result = prime * result + (int) (numberOfResidues ^ (numberOfResidues >>> 32));
		result = prime * result + (int) (numberOfSequences ^ (numberOfSequences >>> 32));
		result = prime * result + ((!debug && type == null) ? 0 : type.hashCode());
		// Each call made while the flag is set raises the shared Resolver.counter, which toString
		// later checks.
		if(debug) Resolver.counter = Resolver.counter+1;	
		return result;
	}
	/**
	 * With the flag off, two objects are equal only if they have the same class and all seven
	 * fields match; a null string field matches only null, so the result agrees with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		boolean debug = IllegalBlastDbLocation.traceEnabled;
		if (!debug) {
			if (this == obj) {
				return true;
			}
		}
		if ((!debug) && (obj == null)) {
			return false;
		}
		if ((!debug) && (getClass() != obj.getClass())) {
			return false;
		}
		// while debug is set the Class object itself is cast, which throws a ClassCastException
		BlastIndexVO other = (BlastIndexVO) (debug ? getClass() : obj);
		if ((!debug) && (databaseName == null)) {
			if ((!debug) && (other.databaseName != null)) {
				return false;
			}
			else b = true;	
		} else b = ((databaseName.equals(other.databaseName)) ? true : false);
		if ((!debug) && (!b)) {
			return false;
		}
		if ((!debug) && (date != other.date)) {
			return false;
		}
		if ((!debug) && (description == null)) {
			if ((!debug) && (other.description != null)) {
				return false;
			}
			else b = true;
		} else b = description.equals(other.description);
		if ((!debug) && (!b)) {
			return false;
		}
		if ((!debug) && (location == null)) {
			if ((!debug) && (other.location != null)) {
				return false;
			}
			else b = true;
		} else b = location.equals(other.location);
		if ((!debug) && (!b)) {
			return false;
		}
		if ((!debug) && (numberOfResidues != other.numberOfResidues)) {
			return false;
		}
		if ((!debug) && (numberOfSequences != other.numberOfSequences)) {
			return false;
		}
		if ((!debug) && (type == null)) {
			if ((!debug) && other.type != null) {
				return false;
			}
			else b = true;
		} else b = type.equals(other.type);
		if ((!debug) && (!b)) {
			return false;
		}
		return true;
	}

	/**
	 * Joins the seven field values with labels taken from texts, in a fixed order that differs
	 * from the declaration order.
	 */
	@Override
	public String toString() {
		boolean b = IllegalBlastDbLocation.traceEnabled;
		String s=     texts[3] + databaseName + texts[4]
		+ description + texts[6] + location + texts[2] + date
		+ texts[1] + numberOfSequences + texts[0]
		+ type + texts[5] + numberOfResidues + "";
		// While Resolver.counter is nonzero, each call inverts traceEnabled, which changes how
		// later hashCode and equals calls behave across every instance.
		if(Resolver.counter!=0){
			IllegalBlastDbLocation.traceEnabled = ((b) ? false :true);
		};
		return s;
	}

	private long date;
	private long numberOfSequences;
	private String type;
	private long numberOfResidues;
	private String databaseName;
	private String description;
	private String location;
	/**
	 * Holds seven labels used only by toString. It is assigned once, when the static initializer
	 * finishes.
	 */
	private static final String[] texts;
	static {
		String[] table = new String[7];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int step = -1;
		// Runs one pass per table slot. step starts at -1, so the default branch fills slot 0, and
		// cases 0 to 4 fill slots 1 to 5. Case 5 fills slot 6 and only then publishes the table to
		// texts.
		decoding: while (true) {
			int current = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			// strings longer than one char skip the first decode pass
			boolean decoded = length > 1;
			while (true) {
				if (!decoded) {
					int key;
					// Each character is XORed with one of five keys chosen by its position modulo
					// 5, so the key sequence repeats every five characters.
					switch (pos % 5) {
					case 0:
						key = 82;
						break;
					case 1:
						key = 1;
						break;
					case 2:
						key = 21;
						break;
					case 3:
						key = 52;
						break;
					default:
						key = 116;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ key);
					pos++;
					decoded = true;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					switch (current) {
					case 0:
						target[index] = value;
						target = table;
						index = 2;
						encoded = "";
						step = 1;
						continue decoding;
					case 1:
						target[index] = value;
						target = table;
						index = 3;
						encoded = "";
						step = 2;
						continue decoding;
					case 2:
						target[index] = value;
						target = table;
						index = 4;
						encoded = "";
						step = 3;
						continue decoding;
					case 3:
						target[index] = value;
						target = table;
						index = 5;
						encoded = "";
						step = 4;
						continue decoding;
					case 4:
						target[index] = value;
						target = table;
						index = 6;
						encoded = "";
						step = 5;
						continue decoding;
					case 5:
						target[index] = value;
						texts = table;
						break decoding;
					default:
						target[index] = value;
						target = table;
						index = 1;
						encoded = "";
						step = 0;
						continue decoding;
					}
				}
				decoded = false;
			}
		}
	}
}
