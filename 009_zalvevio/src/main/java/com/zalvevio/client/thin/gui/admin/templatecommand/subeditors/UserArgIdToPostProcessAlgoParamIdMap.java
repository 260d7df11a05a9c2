/*
 * Lets an admin map each user command-line argument to a type-compatible parameter of the chosen
 * post-processing algorithm, stored in the parameters' arg-id-to-param-id map. Until
 * setParamsForSelectedAlgo supplies the algorithm's parameters, no drop-downs are built and writes
 * to the model are skipped. After that, every rebuild and every drop-down change clears the whole
 * map and refills it from the visible drop-downs. A change also notifies the
 * UserArgChangeListener. The blank first entry of each drop-down means "not mapped".
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.postproc.PostProcessAlgoInputObjectParam;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBooleanCompound;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeExportCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeSafeFile;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserArgIdToPostProcessAlgoParamIdMap extends VerticalPanel {

    private CommandLineExecuterParameters clexeparams;

    /**
     * Parameter key to bean for the selected algorithm; it stays null until
     * setParamsForSelectedAlgo, and while it is null no drop-down is created.
     */
    private Map<String, AlgoParameterBean> paramsForSelectedAlgo;

    /**
     * Drop-downs in the current grid; createGrid rebuilds the list, and writeToModel reads only
     * these boxes.
     */
    private List<UserArgListBox> listBoxes;

    private UserArgChangeListener listener;

    /**
     * Stays false until parameters are supplied, so that writeToModel cannot wipe the stored
     * mapping before any drop-down exists.
     */
    private boolean initialized;

    public UserArgIdToPostProcessAlgoParamIdMap(final CommandLineExecuterParameters clexeparams, UserArgChangeListener listener) {
        super();
        this.clexeparams = clexeparams;
        this.listener = listener;
        initialized = false;
        listBoxes = new ArrayList<UserArgListBox>();
        paramsForSelectedAlgo = null;
        buildGuiFromModel();
    }

    private Widget createGrid() {
        // Boxes from an earlier build are dropped so that they are neither written nor enabled any
        // more.
        listBoxes.clear();
        List<UserClArg> aa = new ArrayList<UserClArg>();
        aa.addAll(clexeparams.getUserArguments());
        aa.addAll(clexeparams.getUserArgumentsForPostProcessingOnly());

        // The grid has one row per argument, but rows are filled only for arguments that get a
        // drop-down, so trailing rows may stay empty. Example: with 3 arguments and only the
        // second compatible, row 0 is filled and rows 1 and 2 are empty.
        Grid g = new Grid(aa.size(), 2);

        int i = 0;

        for (UserClArg userClArg : aa) {
            Widget listBox = createPostProcAlgoParamsDropDown(userClArg);
            if (listBox != null) {
                g.setWidget(i, 0, new Label(userClArg.getDisplayName()));

                g.setWidget(i, 1, listBox);
                i++;
            }
        }
        return g;
    }

    /**
     * A list box that remembers the argument it belongs to, so that writeToModel can look up that
     * argument's id as the map key.
     */
    private class UserArgListBox extends ListBox {

        public UserClArg userClArg;

        public UserArgListBox(boolean isMultipleSelect) {
            super(isMultipleSelect);

        }
    }

    /**
     * Returns null when no parameters are known or none is compatible. Otherwise it returns a box
     * whose item 0 is blank, followed by one item per compatible parameter, with the text and
     * value explained at addToListBox.
     */
    private Widget createPostProcAlgoParamsDropDown(final UserClArg userClArg) {
        if (paramsForSelectedAlgo != null) {
            UserArgListBox listBox = new UserArgListBox(false);
            listBox.userClArg = userClArg;
            listBox.addItem("");
            listBox.setStyleName(uiStrings[0]);
            Set<Map.Entry<String, AlgoParameterBean>> entrySet = paramsForSelectedAlgo.entrySet();
            String defaultList = "";
            for (Map.Entry<String, AlgoParameterBean> entry : entrySet) {
                defaultList = addToListBox(userClArg, listBox, defaultList, entry);
            }

            // The PostProcessAlgoInputObjectParam entry goes through the same compatibility test.
            // The running preset text is carried through it, so sel holds the text of the last
            // item whose key matches the stored mapping.
            String sel = addToListBox(userClArg, listBox, defaultList, new PostProcessAlgoInputObjectParam());

            // Only a box with more than the blank item is worth showing; a box holding just the
            // blank item is discarded and never registered.
            if (listBox.getItemCount() > 1) {
                listBox.addChangeHandler(chl());
                listBoxes.add(listBox);
                if (sel != "") {
                    setSelectedItemFromText(listBox, sel);
                }
                return listBox;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Adds an item with the bean's short description as its text and the parameter key as its
     * value, but only when the types are compatible. It returns that text if the stored mapping
     * for this argument equals the key, and otherwise passes defaultList through unchanged.
     */
    private String addToListBox(final UserClArg userClArg, final UserArgListBox listBox, String defaultList,
            final Map.Entry<String, AlgoParameterBean> entry) {
        AlgoParameterBean value = entry.getValue();
        if (isCompatible(userClArg, value)) {
            String key = entry.getKey();
            String text = value.getShortDescription();
            listBox.addItem(text, key);
            if (presetExists(key, userClArg.getId())) {
                defaultList = text;
            }
        }
        return defaultList;
    }

    /**
     * True only when the stored param id for this argument id equals txt; an argument with no
     * entry returns false.
     */
    private boolean presetExists(final String txt, final String id) {
        String storedValue = (String) clexeparams.getUserArgIdToPostProcessAlgoParamIdMap().get(id);
        if (storedValue != null && storedValue.equals(txt)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Selects the first item whose visible text equals val, so two parameters with the same short
     * description resolve to the earlier one.
     */
    private void setSelectedItemFromText(final ListBox myListBox, final String val) {

        for (int i = 0; i < myListBox.getItemCount(); i++) {
            if (val.equals(myListBox.getItemText(i))) {
                myListBox.setSelectedIndex(i);
                break;
            }
        }
    }

    private ChangeHandler chl() {
        return new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                writeToModel();
                listener.modelChanged();
            }

        };
    }

    /**
     * Rebuilds the whole map rather than updating it. Arguments whose box is on the blank item, or
     * that have no box, lose any earlier entry. Example: box A on item 2 and box B on item 0 give
     * a map holding only A's id mapped to the key of item 2.
     */
    private void writeToModel() {
        if (initialized) {
            clexeparams.getUserArgIdToPostProcessAlgoParamIdMap().clear();
            for (UserArgListBox listbox : listBoxes) {
                int i = listbox.getSelectedIndex();
                if (i > 0) {
                    String text = listbox.getValue(i);

                    String userArgId = listbox.userClArg.getId();
                    clexeparams.getUserArgIdToPostProcessAlgoParamIdMap().put(userArgId, text);// value = algo param id
                }
            }
        }
    }

    /**
     * Decides by the subtype of the argument: numbers and strings need the matching Java class
     * name, and a compound argument is judged by its inner argument, recursively. A safe-file
     * argument accepts a ValueTypeClcUrl but is refused a ValueTypeClcUrlObject, because that
     * check comes first. Any other argument type matches nothing.
     */
    private boolean isCompatible(final UserClArg u, final AlgoParameterBean param) {
        String className = param.getValueType().getFullClassName();
        AlgoParameterValueType valueType = param.getValueType();
        if (u instanceof TypeBooleanCompound) {
            return isCompatible(((TypeBooleanCompound) u).getCompoundUserArg(), param);
        } else if (u instanceof TypeDouble) {
            return className.equals(Double.class.getName());
        } else if (u instanceof TypeInteger) {
            return className.equals(Integer.class.getName());
        } else if (u instanceof TypeString) {
            return className.equals(String.class.getName());
        } else if (u instanceof TypeExportCommandOutput) {
            return className.equals(ClcUrlParameter.class.getName());
        } else if (u instanceof TypeImportCommandInput) {
            return className.equals(String.class.getName()) || className.equals(ClcUrlParameter.class.getName());
        } else if (u instanceof TypeSafeFile) {
            if (valueType instanceof ValueTypeClcUrlObject) {
                return false;
            } else if (valueType instanceof ValueTypeClcUrl) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Rebuilds before writing, so the map mirrors exactly the selections that the new drop-downs
     * preselected. Before initialization only the rebuild has an effect.
     */
    public void modelChanged() {
        buildGuiFromModel();
        writeToModel();
    }

    /**
     * Shows a heading and the grid when at least one drop-down exists. Otherwise it shows a
     * message followed by the type names of the algorithm's parameters, which is empty when no
     * parameters are known.
     */
    private void buildGuiFromModel() {
        clear();
        final Widget createGrid = createGrid();
        if (listBoxes.size() > 0) {
            this.add(new Label(uiStrings[1]));
            this.add(createGrid);
        } else {
            String algoParamList = createAlgoParamTypeList(paramsForSelectedAlgo);
            this.add(new Label(uiStrings[2] + algoParamList));
        }

    }

    /**
     * Collects distinct short type names into a set, whose toString gives a bracketed list such as
     * "[Double, String]" in no fixed order. A null map gives an empty string.
     */
    private String createAlgoParamTypeList(final Map<String, AlgoParameterBean> paramsForSelect) {
        if (paramsForSelect == null) {
            return "";
        }
        Set<String> a = new HashSet<String>();
        for (AlgoParameterBean param : paramsForSelect.values()) {
            a.add(getObjectTypeName(param));
        }

        return a.toString();
    }

    /**
     * Keeps the text after the last dot, for example "java.lang.Integer" becomes "Integer". Two
     * fixed texts are then removed with replaceAll, which treats them as regular expressions.
     */
    private String getObjectTypeName(final AlgoParameterBean a) {
        String name = a.getValueType().getFullClassName();
        int lastIndexOf = name.lastIndexOf('.');
        String out;
        if (lastIndexOf > -1 && lastIndexOf < name.length()) {
            out = name.substring(lastIndexOf + 1, name.length());
        } else {
            out = name;
        }
        return out.replaceAll(uiStrings[4], "").replaceAll(uiStrings[3], "");
    }

    /**
     * The flag is set before modelChanged so that the rebuild is followed by a real write of the
     * map.
     */
    public void setParamsForSelectedAlgo(final Map<String, AlgoParameterBean> paramsForSelectedAlgo) {
        initialized = true;

        this.paramsForSelectedAlgo = paramsForSelectedAlgo;
        modelChanged();
    }

    /**
     * Acts only on boxes that exist now; boxes created by a later rebuild start enabled.
     */
    public void setEnabled(boolean b) {
        for (ListBox listBox : listBoxes) {
            listBox.setEnabled(b);
        }
    }

    /**
     * A style name, a heading and message texts, plus two patterns stripped from type names, read
     * by index 0 to 4.
     */
    private static final String[] uiStrings;

    static {
        String[] result = new String[5];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 100;
                                break;
                            case 1:
                                key = 90;
                                break;
                            case 2:
                                key = 87;
                                break;
                            case 3:
                                key = 117;
                                break;
                            default:
                                key = 75;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String decoded = new String(buffer).intern();
                    int at = end;
                    switch (currentCase) {
                        case 0:
                            target[index] = decoded;
                            target = result;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = result;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = result;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            uiStrings = result;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = result;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

}
