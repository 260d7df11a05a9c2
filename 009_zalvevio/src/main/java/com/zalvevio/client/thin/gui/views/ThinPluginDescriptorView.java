package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.google.gwt.user.client.ui.TreeItem;

/**
 *
 * Represents the administration view on a plugin installed on the server
 * 
 */
public class ThinPluginDescriptorView extends TreeItem
{
    /**
     * Constructor linking the admin views to the plugin represented,
     * using a ModelTree for linking to other views of entities.
     * @param viewedDescriptor The plugin descriptor to be represented                          
     * @param modelTree A ModelTree for linking to other views of entities.
     */
    public ThinPluginDescriptorView(ThinPluginDescriptor viewedDescriptor, ModelTree modelTree)
    {
        super(SafeHtmlUtils.fromTrustedString(fieldLabels[13]));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[3] + viewedDescriptor.getId()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[8] + viewedDescriptor.getName()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[2] + viewedDescriptor.getDescription()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[1] + viewedDescriptor.getBuildId()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[10] + viewedDescriptor.getVersion().toString()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[11] + viewedDescriptor.getVendorName()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[0] + (viewedDescriptor.isDisabled() ? fieldLabels[7] : fieldLabels[6])));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[5] + (viewedDescriptor.isBeta() ? fieldLabels[9] + viewedDescriptor.getBetaVersion() + "" : fieldLabels[6])));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[12] + viewedDescriptor.getClassification()));
        addItem(SafeHtmlUtils.fromTrustedString(fieldLabels[4] + (viewedDescriptor.isDenied() ? fieldLabels[9] + viewedDescriptor.getDeniedMsg() + "" : fieldLabels[6])));
    }

    /**The labels for the information to be viewed about the viewed plugin**/
    private static final String fieldLabels[];

    static
    {
        String[] encoded =
        {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };
        // Each label is stored scrambled by XOR with a repeating five value key
        int[] key = { 92, 123, 80, 122, 90 };
        fieldLabels = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = (char)(chars[i] ^ key[i % 5]);
            }
            fieldLabels[n] = new String(chars).intern();
        }
    }
}
