package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.clc.io.parser.GeneralScanner;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * A GeneralScanner that can drop bracketed comments, that returns line ends as EOL tokens while
 * the tokenizer has them significant, and that counts quoted text as an identifier.
 */
public class MoreGeneralScanner extends GeneralScanner
{
    private final CommentFilter filter;

    public MoreGeneralScanner(Reader ir) {
        this(ir, 0);
    }

    public MoreGeneralScanner(Reader ir, int wordSizeBound) {
        this(new CommentFilter(ir), wordSizeBound);
    }

    private MoreGeneralScanner(CommentFilter filter, int wordSizeBound) {
        super(filter, wordSizeBound);
        this.filter = filter;
    }

    /**
     * Text from open up to the matching close is dropped before tokenizing; comments may nest.
     * Brackets inside single or double quotes are kept.
     */
    public void setComments(char open, char close) {
        filter.open = open;
        filter.close = close;
        filter.enabled = true;
    }

    /**
     * @return true for plain words and for quoted text
     */
    public boolean isTokenId(TokenConst type) {
        return type == Token.ID || type == Token.SINGLEQUOTE || type == Token.DOUBLEQUOTE;
    }

    /**
     * Reads up to and including the next semicolon, or to the end of the input.
     */
    public void skipToSemiColon() throws IOException {
        Token token = nextToken();
        while (token.getType() != Token.SEMI && token.getType() != Token.EOF) {
            token = nextToken();
        }
    }

    /**
     * If the next token is '=', reads it and the value after it, skipping line ends in between.
     * Otherwise nothing is read.
     */
    public void skipIfEqual() throws IOException {
        if (peekNextToken().getType() == Token.EQUAL) {
            nextToken();
            Token value = nextToken();
            while (value.getType() == Token.EOL) {
                value = nextToken();
            }
        }
    }

    @Override
    public Token nextIdToken() throws IOException {
        Token token = nextToken();
        while (!isTokenId(token.getType()) && token.getType() != Token.EOF) {
            token = nextToken();
        }
        return token;
    }

    @Override
    public Token nextToken() throws IOException {
        if (!st.getEolIsSignificant()) {
            return super.nextToken();
        }
        int token = st.nextToken();
        switch (token) {
        case StreamTokenizer.TT_EOF:
            return handleEOF();
        case StreamTokenizer.TT_EOL:
            return handleEOL();
        case StreamTokenizer.TT_NUMBER:
            return handleNumber(st.nval);
        case StreamTokenizer.TT_WORD:
            if (st.isPartialWord()) {
                return handlePartialWord(st.sval);
            }
            return handleWord(st.sval);
        default:
            return handleChar((char) st.ttype, st.sval);
        }
    }

    /**
     * Leaves out comment text. Line breaks inside a comment are kept so line numbers stay right.
     */
    private static final class CommentFilter extends FilterReader
    {
        private boolean enabled = false;
        private char open;
        private char close;
        private int depth = 0;
        private int quote = -1;

        private CommentFilter(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            while (true) {
                int c = in.read();
                if (c < 0 || !enabled) {
                    return c;
                }
                if (depth > 0) {
                    if (c == open) {
                        depth++;
                    } else if (c == close) {
                        depth--;
                    } else if (c == '\n' || c == '\r') {
                        return c;
                    }
                    continue;
                }
                if (quote >= 0) {
                    if (c == quote) {
                        quote = -1;
                    }
                    return c;
                }
                if (c == open) {
                    depth = 1;
                    continue;
                }
                if (c == '\'' || c == '"') {
                    quote = c;
                }
                return c;
            }
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int c = read();
                if (c < 0) {
                    return n == 0 ? -1 : n;
                }
                cbuf[off + n++] = (char) c;
                if (!in.ready()) {
                    break;
                }
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n && read() >= 0) {
                skipped++;
            }
            return skipped;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void mark(int readAheadLimit) throws IOException {
            throw new IOException("mark() not supported");
        }

        @Override
        public void reset() throws IOException {
            throw new IOException("reset() not supported");
        }
    }
}
