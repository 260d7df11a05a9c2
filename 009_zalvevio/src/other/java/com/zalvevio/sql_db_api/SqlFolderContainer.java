/*
 * Gives the SQL-backed folder container its two icons, one for the closed and one for the open
 * state, each loaded through IconLoader by a name held in STRINGS, while the rest of its behaviour
 * comes from AbstractSqlPersistenceContainer.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.FolderContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;

import javax.swing.Icon;

class SqlFolderContainer extends AbstractSqlPersistenceContainer implements FolderContainer {
    @Override
    public Icon getIcon() {
        // Index 1 holds the closed-state icon name; the icon is loaded anew on each call, with
        // nothing kept in this class.
        return IconLoader.loadIcon(STRINGS[1]);
    }

    public Icon getOpenIcon() {
        return IconLoader.loadIcon(STRINGS[0]);
    }

    public SqlFolderContainer(PersistenceContainer pc, String containerPath, String thisName) {
        super(pc, containerPath, thisName);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Same position-cycled XOR, with masks 43, 111, 17, 111, 123; index 5 starts the cycle
        // again at 43.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Entry order matters: index 0 feeds getOpenIcon and index 1 feeds getIcon.
     */
    private static final String[] STRINGS = { decode(""), decode("") };
}
