/*
 * Builds a PhyloTree from Newick text by recursive descent over a customised scanner. parseTree
 * creates the root and passes it to parseSubtree or parseNode. parseSubtree wraps parseChildren in
 * parentheses, and parseChildren calls parseNode for each comma-separated child; parseNode can in
 * turn recurse into parseSubtree. Numeric labels met along the way go into the bootstrapValues
 * map, keyed by node, and are copied to an index-based annotation only after parsing ends.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GeneralScanner;
import com.zalvevio.api.clc.io.parser.Scanner;
import com.zalvevio.api.clc.io.parser.Token;
import com.zalvevio.api.clc.io.parser.TokenConst;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

/**
 * This class can parse a newick tree.
 *
 * @see PhyloNode
 * @see PhyloTree
 */
public class NewickParser {
    private final ApplicationContext applicationContext;
    private final Scanner scanner;

    /**
     * Keeps numeric node labels as strings until parseTree turns them into the "Bootstrap" branch
     * annotation; nodes with a non-numeric label get a name instead and have no entry here.
     */
    private final java.util.HashMap<PhyloNode, String> bootstrapValues = new java.util.HashMap<PhyloNode, String>();


    /**
     * Creates a Newick parser from a reader.
     *
     * @param reader the reader
     * @param context an Application Context
     */
    public NewickParser(Reader reader, ApplicationContext context) {
        applicationContext = context;
        // resetSyntax makes every character ordinary, so only the listed characters join into word
        // (ID) tokens. Parentheses, commas, colons and semicolons stay single-character tokens.
        // Because '.', '-', '+' and letters are word characters, values such as "0.95" or "1.5e-3"
        // arrive as one ID. Both quote styles give quoted names, and spaces are skipped.
        scanner = new GeneralScanner(reader) {
            @Override
            protected void init() {
                st.resetSyntax();
                st.wordChars('*', '*');
                st.wordChars('|', '|');
                st.wordChars('_', '_');
                st.wordChars('-', '-');
                st.wordChars('+', '+');
                st.wordChars('.', '.');
                st.wordChars('0', '9');
                st.wordChars('a', 'z');
                st.wordChars('A', 'Z');
                st.wordChars('/', '/');
                st.wordChars('\u00A0', 255);
                st.quoteChar('"');
                st.quoteChar('\'');
                st.whitespaceChars(' ', ' ');
                st.eolIsSignificant(false);
            }
        };
    }


    /**
     * Parses one tree ending in ';', or returns null if the input is already at EOF. Example:
     * "(A:1,B:2)0.9;" gives a root with leaves A and B, branch lengths 1 and 2, and root bootstrap
     * "0.9".
     */
    public PhyloTree parseTree() throws ParseException, IOException {
        if (scanner.peekNextToken().getType() == Token.EOF)
            return null;

        PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        tree.undoDisabledStart();

        if (scanner.peekNextToken().getType() == Token.UNDEF)
            throw new ParseException("Malformed Newick.", 0);

        // Both branches create the root the same way. Input without a leading '(' only reads the
        // root's own label, which gives a one-node tree that the count check below rejects.
        if (scanner.peekNextToken().getType() == Token.LPAREN) {
            tree.setRoot(new PhyloNode(tree));
            parseSubtree(scanner, tree.getRoot());
        } else {
            tree.setRoot(new PhyloNode(tree));
            parseNode(scanner, tree.getRoot());
        }

        expectToken(scanner.nextToken(), Token.SEMI);

        // A lone node such as "A;" is rejected as malformed.
        if (tree.getNodeCount() <= 1)
            throw new ParseException("Malformed newick", 0);
        
        // Converts the node-keyed map to index-based annotation slots; a node without a numeric
        // label leaves its slot unset.
        ArrayAnnotationData aad = new ArrayAnnotationData(tree, tree.getNodeCount());
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode n = tree.getNode(i);
            String bv = bootstrapValues.get(n);
            if (bv != null)
                aad.setAnnotation("Bootstrap", i, bv);
        }

        tree.addAnnotation("branch", aad);

        // Construction steps are dropped from the history, so the tree starts with the import
        // entry alone.
        tree.undoDisabledEnd();
        tree.clearHistory();
        tree.addHistory(new HistoryEntry("Tree imported from newick format", applicationContext));

        return tree;
    }


    /**
     * Reads "( children )" and then the node's own label and length, which follow the closing
     * parenthesis.
     */
    private void parseSubtree(Scanner scanner, PhyloNode node) throws ParseException, IOException {
        expectToken(scanner.nextToken(), Token.LPAREN);
        parseChildren(scanner, node);
        expectToken(scanner.nextToken(), Token.RPAREN);
        parseNode(scanner, node);
    }

    /**
     * Each child is attached before it is parsed, so nested calls add grandchildren under a node
     * that is already linked. The loop stops at the first token that is not a comma and leaves it,
     * normally ')', for the caller.
     */
    private void parseChildren(Scanner scanner, PhyloNode node) throws ParseException, IOException {
        PhyloNode child;
        while (true) {
            child = new PhyloNode(node.getTree());
            node.addChild(child);
            parseNode(scanner, child);

            if(scanner.peekNextToken().getType() == Token.COMMA)
                scanner.nextToken(); //skip the comma
            else
                return;
        }
    }

    /**
     * Reads, in order: an optional nested subtree, an optional bare ID, optional double- and
     * single-quoted names, a second optional bare ID, and an optional ":length". A bare ID that
     * matches the double pattern becomes a bootstrap value rather than a name. For "'x'0.8:0.1"
     * the name is x, the bootstrap 0.8 and the length 0.1; a later name overwrites an earlier one.
     */
    private void parseNode(Scanner scanner, PhyloNode node) throws ParseException, IOException {
        if (scanner.peekNextToken().getType() == Token.LPAREN)
            parseSubtree(scanner, node);

        if (scanner.peekNextToken().getType() == Token.ID) {
            String id = (String)scanner.nextToken().getValue();

            if (isDouble(id))
                bootstrapValues.put(node, id);
            else
                node.setSeqName(id);

        }

        if (scanner.peekNextToken().getType() == Token.DOUBLEQUOTE)
            node.setSeqName((String)scanner.nextToken().getValue());

        if (scanner.peekNextToken().getType() == Token.SINGLEQUOTE)
            node.setSeqName((String)scanner.nextToken().getValue());

        if (scanner.peekNextToken().getType() == Token.ID) {
            String id = (String)scanner.nextToken().getValue();

            if (isDouble(id))
                bootstrapValues.put(node, id);
            else
                node.setSeqName(id);

        }

        if (scanner.peekNextToken().getType() == Token.COLON) {
            scanner.nextToken();

            // The length must be a single ID token parsed with Double.parseDouble; a non-numeric
            // word raises ParseException.
            Token numToken = scanner.nextToken();
            expectToken(numToken, Token.ID);

            try {
                double num = Double.parseDouble((String)numToken.getValue());
                node.setBranchLength(num);
            } catch (NumberFormatException e) {
                throw new ParseException("Malformed branch length" + numToken.getValue(), 0);
            }
        }
    }


    /**
     * Any mismatch surfaces as a ParseException that carries the shared message prefix.
     */
    private void expectToken(Token token, TokenConst tc) throws ParseException {
        Token.checkToken(token, tc, "Malformed Newick format. Unrecognised symbol:");
    }

    /**
     * Test whether an ID is a double representation.
     *
     * @param expId the ID to test
     * @return true if the ID matches the Java double pattern
     */
    public static boolean isDouble(final String expId) {
        // The whole string must match, so "0.9a" is treated as a name.
        return StringTools.JAVA_DOUBLE_PATTERN.matcher(expId).matches();
    }
}
