/*
 * Builds a decorative block of randomly filled text columns for the login view. The constructor
 * keeps the parent element and calls initMatrix, which makes a container div and fills it with
 * absolutely offset child divs. Each child gets a random class name from generateClassName and
 * random text from strain, which draws characters from alphabet. The random helpers randomInt and
 * randomChance drive every choice of count, offset and class fragment. The static block fills the
 * shared strings table before any instance field reads it.
 */
package com.zalvevio.client.thin.gui.login;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.Window;

public class LoginStyleHelper {
	
	/**
	 * Character pool for strain, read from the static table when each instance is built.
	 */
	private String alphabet = strings[6];

	private Element parentElement;
	private DivElement matrix;
	
	public LoginStyleHelper(Element parentElement) {
		super();
		this.parentElement = parentElement;
		initMatrix();
	}

	/**
	 * Returns sequenceLength characters, each picked uniformly from alphabet. The int pos is
	 * compared with 0.1, so the test holds only for pos 0, and only that first alphabet character
	 * is wrapped between strings[1] and strings[0].
	 */
	private String strain(int sequenceLength) {
		
		String seq = "";
		
		for( int r=0; r<sequenceLength; r++ ) {
			
			int pos = Random.nextInt(alphabet.length());
			char c = alphabet.charAt(pos);
			
			if( pos < 0.100d ) {
				seq += strings[1]+c+strings[0];
			} else {
				seq += c;
			}
			
		}
		
		return seq;
	}

	/**
	 * Inclusive on both ends: randomInt(1,4) calls nextInt(4), which gives 0 to 3, and adding 1
	 * shifts that to 1 to 4.
	 */
	int randomInt(int lo, int hi) {
		return Random.nextInt(hi-lo+1)+lo;
	}
	
	/**
	 * The cast applies to x before dividing, so 1/2 gives 0.5; integer division would give 0 and
	 * never succeed.
	 */
	boolean randomChance(int x, int y){
		return Math.random() < (double) x/y;
	}
	
	/**
	 * Joins a digit from 1 to 4, then strings[4] half the time, strings[2] a quarter of the time,
	 * then strings[3] and a digit from 1 to 3. With neither chance hit, a roll of 3 and 2 gives
	 * "3" + strings[3] + "2".
	 */
	String generateClassName(int index) {
		
		String cn = ""+randomInt(1, 4);
		
		if( randomChance(1,2) )
			cn += strings[4];
		
		if( randomChance(1,4) )
			cn += strings[2];
		
		cn += strings[3]+randomInt(1,3);
		
		return cn;
		
	}
	
	void initMatrix() {
		
		matrix = Document.get().createDivElement();
		matrix.addClassName(strings[5]);
		matrix.setInnerHTML("");
	
		// Columns start 5 px from the left and step 15 to 30 px, so a 300 px wide window gets
		// roughly a dozen columns before the break.
		int left = 5;
		final int maxWidth = Window.getClientWidth();
		for( int r=0; r<100; r++ ) {
			
			DivElement x = Document.get().createDivElement();
			
			x.setClassName(generateClassName(r));
			// strain's output, including its strings[1]/strings[0] wrappers, is set as HTML, not
			// as text.
			x.setInnerHTML(strain(randomInt(20,25))); 
			x.getStyle().setLeft(left,Style.Unit.PX);
			
			matrix.appendChild(x);
			
			left += randomInt(15,30);
			
			// Stops adding columns once the next offset passes the window width, so the 100 limit
			// applies only to very wide windows.
			if( left > maxWidth )
				break;
			
		} 
		
	}
	
	private static final String[] strings;
	static {
		// Fills seven entries in order 0 to 6. Each pass turns a character array into a string by
		// XORing every character with one of five keys chosen by its position modulo 5, stores it
		// at index, then advances index and next. The table is published to strings only after the
		// last entry.
		String[] decoded = new String[7];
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
								key = 66;
								break;
							case 1:
								key = 5;
								break;
							case 2:
								key = 50;
								break;
							case 3:
								key = 101;
								break;
							default:
								key = 12;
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
							target = decoded;
							index = 6;
							encoded = "";
							next = 5;
							continue outer;
						case 5:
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
