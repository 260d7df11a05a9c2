/*
 * Edits one user argument through a grid of labelled fields and builds a UserClArg from them on
 * demand. The constructor fills the type list in enum order, loads the saved argument into the
 * boxes and wires every field so that a change clears the error marks and notifies the listener. A
 * change of type also rebuilds the grid, so that only the value fields of that type are shown.
 * getUserArg checks the id, reuses the saved instance or creates one of the new type, writes the
 * fields into it and then keeps it as the saved argument, so the next call compares against it.
 * setEnabled turns all fields on or off but keeps the id and type locks that the constructor set.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBinaryObject;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBoolean;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBooleanCompound;
import com.zalvevio.client.thin.model.command.clexe.types.TypeCsvEnum;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeExportCommandOutput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeSafeFile;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserArgumentType;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one user argument of an external application: its id (fixed when the command line names
 * it), display name, description, type and, for the simple types, its default value. The
 * argument is built from the fields by {@link #getUserArg()}; each change is reported to the
 * listener.
 */
public class UserArgumentEditor extends VerticalPanel implements Controllable {

    /**
     * CSS class that getUserArg adds to the id box or the value box when it rejects their text;
     * changed() removes it again on the next edit.
     */
    private static final String ERROR_STYLE = "userArgumentEditor-error";

    private final UserArgChangeListener listener;
    private final CommandLineExecuterParameters clexeparams;
    private final int columns;
    /**
     * Non-null means the id box is read-only and getUserArg skips the check against the ids the
     * command line names.
     */
    private final String fixedId;
    /**
     * The argument last loaded or built: getUserArg reuses it while the type stays the same and
     * skips it in the duplicate-id check, and a null argument type on it marks a kind that the
     * type list does not offer.
     */
    private UserClArg original;
    private final TextBox idBox = new TextBox();
    private final TextBox displayNameBox = new TextBox();
    private final TextBox descriptionBox = new TextBox();
    private final ListBox typeBox = new ListBox();
    private final TextBox valueBox = new TextBox();
    private final CheckBox valueCheckBox = new CheckBox();
    private final TextBox csvValuesBox = new TextBox();
    private final TextBox csvDisplayValuesBox = new TextBox();
    private final FlexTable fields = new FlexTable();
    /**
     * Every focusable field, so that setEnabled can switch them together.
     */
    private final List<FocusWidget> widgets = new ArrayList<FocusWidget>();

    /**
     * @param id
     *            the id the command line gives the argument, or null when the user types it
     * @param predefinedValue
     *            the argument as it was saved, or null for a new one
     * @param columns
     *            the number of label and field pairs on a row
     * @param listener
     *            told of every change
     * @param clexeparams
     *            the parameters of the external application the argument belongs to
     */
    public UserArgumentEditor(String id, UserClArg predefinedValue, int columns, UserArgChangeListener listener,
            CommandLineExecuterParameters clexeparams) {
        super();
        this.fixedId = id;
        this.original = predefinedValue;
        // Clamped to at least 1, so layoutFields never divides by zero; 0 or a negative count
        // gives one label and field pair per row.
        this.columns = Math.max(1, columns);
        this.listener = listener;
        this.clexeparams = clexeparams;

        // Items are added in declaration order, so list index i is ordinal i; setSelectedIndex
        // below and getSelectedType rely on this.
        for (UserArgumentType type : UserArgumentType.values()) {
            typeBox.addItem(type.name());
        }
        UserArgumentType type = predefinedValue == null ? null : predefinedValue.getArgumentType();
        // A saved argument without a type selects nothing and locks the list; getSelectedType then
        // returns null for it.
        if (type == null && predefinedValue != null) {
            typeBox.setEnabled(false); // a kind the list does not offer keeps its own type
        } else {
            // A new argument starts as TYPE_STRING.
            typeBox.setSelectedIndex(type == null ? UserArgumentType.TYPE_STRING.ordinal() : type.ordinal());
        }

        // A fixed id takes precedence over the id stored in the saved argument.
        if (fixedId != null) {
            idBox.setText(fixedId);
            idBox.setReadOnly(true);
        } else if (predefinedValue != null && predefinedValue.getId() != null) {
            idBox.setText(predefinedValue.getId());
        }
        if (predefinedValue != null) {
            displayNameBox.setText(nonNull(predefinedValue.getDisplayName()));
            descriptionBox.setText(nonNull(predefinedValue.getDescription()));
            readValue(predefinedValue);
        } else if (fixedId != null) {
            displayNameBox.setText(fixedId);
        }

        ChangeHandler changeHandler = new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                changed();
            }
        };
        idBox.addChangeHandler(changeHandler);
        displayNameBox.addChangeHandler(changeHandler);
        descriptionBox.addChangeHandler(changeHandler);
        valueBox.addChangeHandler(changeHandler);
        csvValuesBox.addChangeHandler(changeHandler);
        csvDisplayValuesBox.addChangeHandler(changeHandler);
        // The check box reports through its click event, not through a change event.
        valueCheckBox.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                changed();
            }
        });
        typeBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // The grid is rebuilt before the listener is told, so the value fields of the new
                // type are already in place.
                layoutFields();
                changed();
            }
        });
        widgets.add(idBox);
        widgets.add(displayNameBox);
        widgets.add(descriptionBox);
        widgets.add(typeBox);
        widgets.add(valueBox);
        widgets.add(valueCheckBox);
        widgets.add(csvValuesBox);
        widgets.add(csvDisplayValuesBox);

        // The grid is added once; layoutFields only empties and refills it.
        add(fields);
        layoutFields();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Only the five simple types fill value fields; any other kind leaves them empty, and a null
     * boolean leaves the check box unchecked.
     */
    private void readValue(UserClArg arg) {
        if (arg instanceof TypeString) {
            valueBox.setText(nonNull(((TypeString) arg).getValue()));
        } else if (arg instanceof TypeInteger) {
            Integer value = ((TypeInteger) arg).getIntegerValue();
            valueBox.setText(value == null ? "" : value.toString());
        } else if (arg instanceof TypeDouble) {
            Double value = ((TypeDouble) arg).getDoubleValue();
            valueBox.setText(value == null ? "" : value.toString());
        } else if (arg instanceof TypeBoolean) {
            valueCheckBox.setValue(Boolean.TRUE.equals(((TypeBoolean) arg).isEnabled()));
        } else if (arg instanceof TypeCsvEnum) {
            TypeCsvEnum csvEnum = (TypeCsvEnum) arg;
            valueBox.setText(nonNull(csvEnum.getValue()));
            csvValuesBox.setText(nonNull(csvEnum.getCsvEnumValues()));
            csvDisplayValuesBox.setText(nonNull(csvEnum.getCsvEnumDisplayValues()));
        }
    }

    /**
     * Returns null only while the list is disabled for a saved argument without a type; otherwise
     * it maps the selected index back to the enum constant by ordinal.
     */
    private UserArgumentType getSelectedType() {
        if (!typeBox.isEnabled() && original != null && original.getArgumentType() == null) {
            return null;
        }
        return UserArgumentType.values()[typeBox.getSelectedIndex()];
    }

    /**
     * Rebuilds the grid from the four common pairs plus those of the selected type; types without
     * a default, such as a binary object or a null type, show only the four common pairs.
     */
    private void layoutFields() {
        fields.removeAllRows();
        List<Widget> labelsAndFields = new ArrayList<Widget>();
        addField(labelsAndFields, "Id", idBox);
        addField(labelsAndFields, "Name", displayNameBox);
        addField(labelsAndFields, "Description", descriptionBox);
        addField(labelsAndFields, "Type", typeBox);
        UserArgumentType type = getSelectedType();
        if (type == UserArgumentType.TYPE_BOOLEAN) {
            addField(labelsAndFields, "Default", valueCheckBox);
        } else if (type == UserArgumentType.TYPE_STRING || type == UserArgumentType.TYPE_INTEGER
                || type == UserArgumentType.TYPE_DOUBLE) {
            addField(labelsAndFields, "Default", valueBox);
        } else if (type == UserArgumentType.TYPE_CSV_ENUM) {
            addField(labelsAndFields, "Values", csvValuesBox);
            addField(labelsAndFields, "Value names", csvDisplayValuesBox);
            addField(labelsAndFields, "Default", valueBox);
        }
        // Each pair takes two cells. With columns 2 and a CSV enum there are 7 pairs and 14
        // widgets: i=8 and i=9 are pair 4, which goes in row 2, cells 0 and 1, while i=3 is pair
        // 1, which goes in row 0, cell 3.
        for (int i = 0; i < labelsAndFields.size(); i++) {
            int pair = i / 2;
            int row = pair / columns;
            int column = (pair % columns) * 2 + i % 2;
            fields.setWidget(row, column, labelsAndFields.get(i));
        }
    }

    private void addField(List<Widget> labelsAndFields, String label, Widget field) {
        labelsAndFields.add(new Label(label));
        labelsAndFields.add(field);
    }

    /**
     * Clears both error marks before telling the listener; a null listener is allowed.
     */
    private void changed() {
        idBox.removeStyleName(ERROR_STYLE);
        valueBox.removeStyleName(ERROR_STYLE);
        if (listener != null) {
            listener.modelChanged();
        }
    }

    /**
     * Builds the argument from the fields. A field that does not hold a valid value is marked and
     * the exception thrown.
     */
    public UserClArg getUserArg() throws UserInputErrorException {
        // The id is trimmed, so an id of only spaces is empty and rejected.
        String id = idBox.getText().trim();
        if (id.length() == 0) {
            idBox.addStyleName(ERROR_STYLE);
            throw new UserInputErrorException();
        }
        // Compared by reference with the saved argument, so an argument kept in the command line's
        // list does not clash with its own id.
        if (fixedId == null) {
            // a typed id may not take the id of an argument that the command line names
            for (UserClArg commandLineArg : clexeparams.getUserArguments()) {
                if (commandLineArg != original && id.equals(commandLineArg.getId())) {
                    idBox.addStyleName(ERROR_STYLE);
                    throw new UserInputErrorException();
                }
            }
        }
        UserArgumentType type = getSelectedType();
        UserClArg arg;
        // A change of type builds a fresh instance of the new type, for example String to Integer
        // gives a new TypeInteger, and the settings of the old instance are not carried over.
        if (type == null || (original != null && original.getArgumentType() == type)) {
            arg = original; // keeps what this editor does not show, such as an import format
        } else {
            arg = create(type);
        }
        arg.setId(id);
        // With no selected type, the reused instance keeps its own type.
        arg.setArgumentType(type == null ? arg.getArgumentType() : type);
        arg.setDisplayName(displayNameBox.getText());
        arg.setDescription(descriptionBox.getText());
        writeValue(arg);
        // Kept as the saved argument, so the next call compares the type and the duplicate check
        // against this result.
        original = arg;
        return arg;
    }

    private void writeValue(UserClArg arg) throws UserInputErrorException {
        // Numbers are parsed from the trimmed text, and empty text stores null; for example "  42
        // " gives 42, and "4.5" for an integer throws and marks the value box.
        String text = valueBox.getText().trim();
        // String and CSV enum values are stored untrimmed, exactly as typed.
        try {
            if (arg instanceof TypeString) {
                ((TypeString) arg).setValue(valueBox.getText());
            } else if (arg instanceof TypeInteger) {
                ((TypeInteger) arg).setIntegerValue(text.length() == 0 ? null : Integer.valueOf(text));
            } else if (arg instanceof TypeDouble) {
                ((TypeDouble) arg).setDoubleValue(text.length() == 0 ? null : Double.valueOf(text));
            } else if (arg instanceof TypeBoolean) {
                ((TypeBoolean) arg).setEnabled(valueCheckBox.getValue());
            } else if (arg instanceof TypeCsvEnum) {
                // The value list, the value names and the default are stored as raw text and are
                // not parsed or checked against each other.
                TypeCsvEnum csvEnum = (TypeCsvEnum) arg;
                csvEnum.setCsvEnumValues(csvValuesBox.getText());
                csvEnum.setCsvEnumDisplayValues(csvDisplayValuesBox.getText());
                csvEnum.setValue(valueBox.getText());
            }
        } catch (NumberFormatException e) {
            // Only number parsing failures reach here; the other types cannot fail.
            valueBox.addStyleName(ERROR_STYLE);
            throw new UserInputErrorException();
        }
    }

    /**
     * Returns a new, empty instance of the given type; any constant not listed here yields a
     * TypeString.
     */
    private UserClArg create(UserArgumentType type) {
        switch (type) {
        case TYPE_BINARY_OBJECT:
            return new TypeBinaryObject();
        case TYPE_BOOLEAN:
            return new TypeBoolean();
        case TYPE_BOOLEAN_COMPOUND:
            return new TypeBooleanCompound();
        case TYPE_CSV_ENUM:
            return new TypeCsvEnum();
        case TYPE_DOUBLE:
            return new TypeDouble();
        case TYPE_EXPORT_COMMAND_OUTPUT:
            return new TypeExportCommandOutput();
        case TYPE_IMPORT_COMMAND_INPUT:
            TypeImportCommandInput importInput = new TypeImportCommandInput();
            // The new import input starts with an empty plugin class key instead of an unset one.
            importInput.setImportPluginClassKey("");
            return importInput;
        case TYPE_INTEGER:
            return new TypeInteger();
        case TYPE_SAFE_FILE:
            return new TypeSafeFile();
        default:
            return new TypeString();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The loop would also enable the locked fields, so the two locks are applied again after
        // it.
        for (FocusWidget widget : widgets) {
            widget.setEnabled(enabled);
        }
        idBox.setReadOnly(fixedId != null);
        // Without this, enabling would unlock the list for an untyped saved argument, and
        // getSelectedType would read an index instead of returning null.
        if (enabled && original != null && original.getArgumentType() == null) {
            typeBox.setEnabled(false);
        }
    }
}
