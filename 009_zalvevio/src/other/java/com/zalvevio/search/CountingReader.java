/*
 * Character reader over an input stream that adds the result of every bulk read call to the
 * bytesRead field of the SwissProtTools instance it was given.
 */
package com.zalvevio.search;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class CountingReader extends InputStreamReader {

	final SwissProtTools owner;

	CountingReader(SwissProtTools owner,
		       InputStream theStream) {
	    super(theStream);
	    this.owner = owner;
	}

	@Override
	public int read(char cb[],int off,int len) throws IOException {
	    int n = super.read(cb,off,len);
	    owner.bytesRead += n;
	    return n;
	}
}
