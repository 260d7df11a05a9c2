/*
 * Connects to an LDAP directory with settings taken from a table of strings, reads one attribute
 * from the single entry at the search base, and prints each value as a security identifier string.
 * main builds the JNDI environment, runs an object-scope search, and hands each returned value,
 * cast to a byte array, to Sid2String, which formats and prints it. All literal text, from
 * environment keys to output labels, comes from the STRINGS table, which decode fills when the
 * class is initialised, so it is ready before main runs.
 */
package com.zalvevio.sql_db_api;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * A class that searches an LDAP directory and prints the returned attribute values as SID strings
 * 
 */
public class TokenGroups {

    /**
     * Prints a human readable version of the sid as a string
     * 
     * @param sid
     */
    public static void Sid2String(byte[] sid) {
        // The text is built from the revision byte, the authority and each sub-authority, appended
        // with no separator; sid needs at least 8 + 4 × count bytes or an
        // ArrayIndexOutOfBoundsException follows.
        String strSID = "";
        strSID = strSID + (new Long(sid[0])).toString();

        // The authority starts from the signed value of byte 4, then the loop shifts in bytes 4 to
        // 7 big-endian, each masked to 0..255, so byte 4 enters once signed and once unsigned.
        long iav = sid[4];
        for (int i = 0; i < 4; i++) {
            iav = (iav << 8) + (sid[4 + i] & 0xff);
        }

        strSID = strSID + "" + (new Long(iav)).toString();

        // the count of sub-authorities
        long countSubAuths = ((long) sid[2] << 8) + (sid[1] & 0xFF);

        // The count is read little-endian from bytes 1 and 2, so byte 1 = 2 and byte 2 = 0 makes
        // the loop run twice.
        for (int i = 0; i < countSubAuths; i++) {
            // Each sub-authority is four little-endian bytes at offset 8 + 4i: starting from the
            // highest byte and shifting in lower ones, bytes 8 to 11 of 0x15, 0, 0, 0 give 21.
            long subAuth = sid[11 + i * 4] & 0xFF;
            for (int k = 1; k < 4; k++) {
                subAuth = (subAuth << 8) + (sid[11 - k + i * 4] & 0xFF);
            }
            strSID = strSID + "" + (new Long(subAuth)).toString();
        }
        System.out.println(STRINGS[0] + strSID);
    }

    /**
     * A program that searches an LDAP directory and prints the returned attribute values as SIDs
     * 
     * @param args
     *            ignored
     */
    public static void main(String args[]) {

        // Set up the environment for creating the initial context
        Hashtable<String,String> env = new Hashtable<String,String>();
        // Each put pairs a key and value from STRINGS for InitialLdapContext to read; the value
        // STRINGS[10] is reused below as the search base.
        env.put(STRINGS[7], STRINGS[18]);
        env.put(STRINGS[17], STRINGS[9]);
        env.put(STRINGS[14], STRINGS[10]);
        env.put(STRINGS[6], STRINGS[2]);
        env.put(STRINGS[8], STRINGS[3]);
        env.put(STRINGS[13], STRINGS[12]);

        // Create the initial context
        LdapContext ctx;
        try {
            ctx = new InitialLdapContext(env, null);
            SearchControls searchCtls = new SearchControls();
            // OBJECT_SCOPE limits the search to the base entry itself, so the filter only tests
            // that one entry.
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            // Specify the search filter to match
            String searchFilter = STRINGS[5];

            // Specify what attributes to return
            String returnedAtts[] = {STRINGS[12]};
            searchCtls.setReturningAttributes(returnedAtts);

            NamingEnumeration answer = ctx.search(STRINGS[10], searchFilter, searchCtls);

            // Print the results
            int count = 0;
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                System.out.println(STRINGS[16] + sr.getName());
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        // A NamingException while walking one result's attributes is printed and
                        // the outer loop goes on to the next result.
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore();) {
                            Attribute attr = (Attribute) ae.next();
                            System.out.println(STRINGS[1] + attr.getID());

                            // print each value
                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); count++) {
                                // Values must come back as byte arrays; a String value would throw
                                // a ClassCastException that nothing here catches.
                                byte[] next = (byte[]) e.next();
                                Sid2String(next);
                            }
                        }
                    } catch (NamingException e) {
                        System.err.println(STRINGS[15] + e);
                    }
                }
            }
            System.out.println(STRINGS[11] + count);

            ctx.close();
        } catch (NamingException e) {
            // Failures creating the context or running the search land here, are printed with a
            // stack trace, and main then returns normally.
            System.err.println(STRINGS[4] + e);
            e.printStackTrace();

        }

    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its index modulo 5, cycling 78, 74, 60, 4,
        // 110, so index 7 uses 60; applying it twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The indexes used in main and Sid2String are fixed, so reordering entries changes which text
     * appears where.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
}
