/*
 * List box filled asynchronously with items of type T from a subclass's fetchItems. Each item's id
 * string from its ListItemIdentifier is stored as the option value and as the key into valuesMap,
 * which getSelectedItem uses to map the chosen option back to its object. The populate variants
 * first set predefinedValue, valuesToOmit and asyncDone. The no-argument populate then shows a
 * placeholder, fetches, and applyServerResult rebuilds the options, selects an item and finally
 * calls asyncDone.
 */
package com.zalvevio.client.thin.gui.editors.listbox;

import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.helper.grid.Callable;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemsListBox<T> extends ListBox {
    /**
     * Item to select after the next fetch; null means select the first option.
     */
    private T predefinedValue = null;    
    private Map<String, T> valuesMap;
    /**
     * Called once the fetch has ended, on success or failure.
     */
    private Callable asyncDone = null;
    /**
     * Items skipped when options are built, compared with equals through List.contains.
     */
    private List<T> valuesToOmit;

    abstract protected void fetchItems(AsyncCallback<List<T>> callback);
    abstract protected ListItemIdentifier<T> getListItemIdentifier(T item);


    /**
     * Returns null when nothing is selected (-1) or when the selected option's value has no entry
     * in valuesMap.
     */
    public T getSelectedItem() {
        int selectedIndex = getSelectedIndex();
        if(selectedIndex == -1) {
            return null;
        }
        String itemValue = getValue(selectedIndex);
        T object = valuesMap.get(itemValue);
        return object;
    }

    public ItemsListBox() {

        valuesMap = new HashMap<String, T>();
        
        setStylePrimaryName(StyleHelper.getName(this));
    }
    
    /**
     * Unlike the no-argument constructor, this one sets no primary style name.
     */
    public ItemsListBox(boolean isMultiselect, ChangeHandler changeHandler) {
        super(isMultiselect); 
        if(changeHandler!=null) {
            addChangeHandler(changeHandler);
        }
        
        valuesMap = new HashMap<String, T>();
    }

    public void reset() {
    }

    /**
     * getId is called for each kept item both for the map key and for the option value. Two items
     * with the same id give two options but only the later one stays in the map.
     */
    private void applyServerResult(List<T> result) {
        clear();
        for (T t : result) {
            if(valuesToOmit!=null && valuesToOmit.contains(t)) {
                continue;
            }
            ListItemIdentifier<T> identifier = getListItemIdentifier(t);
            valuesMap.put(identifier.getId(t), t);
            addItem(identifier.getDisplayValue(t), identifier.getId(t));
        }

        // A predefined value is matched by id in setSelected. If no option matches, the selection
        // is left as it is.
        if(predefinedValue != null) {
            setSelected(predefinedValue);
        } else {
            if(getItemCount() > 0) {
                setSelectedIndex(0);
            }
        }

        // Runs after selection, so the callback sees the final selected item.
        if(asyncDone != null) {
            asyncDone.done();
        }
    }
    
    /**
     * Reuses whatever predefinedValue, valuesToOmit and asyncDone earlier calls left set.
     */
    public void populate() {
        clear();
        addItem(POPULATING_FROM_SERVER_TEXT);
        fetchItems(new AsyncCallback<List<T>>() {

            @Override
            public void onFailure(Throwable caught) {
                // On failure the only option is the exception's message, and asyncDone is still
                // called.
                clear();
                addItem(caught.getMessage());
                if(asyncDone != null) {
                    asyncDone.done();
                }
            }

            @Override
            public void onSuccess(List<T> result) {
                applyServerResult(result);
            }
        });
    }

    /**
     * Text of the single option shown while fetchItems is running.
     */
    private static String POPULATING_FROM_SERVER_TEXT = decode("");

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its index modulo 5. For example, index 7
        // gives 7 % 5 = 2, so key 107 is used. XOR with the same key undoes itself.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
    
    public void populate(final T predefinedValue, Callable asyncDone) {
        this.asyncDone = asyncDone;
        this.predefinedValue = predefinedValue;
        // Clears any omit list from an earlier populateFromServer.
        valuesToOmit = null;
        populate();
    }
    
    public void populateFromServer(List<T> valuesToOmit, Callable asyncDone) {
        this.asyncDone = asyncDone;
        // Clears any predefined value, so the first remaining option is selected.
        predefinedValue = null;
        this.valuesToOmit = valuesToOmit;
        populate();
    }

    private void setSelected(T predefinedValue) {
        int i = getItemCount();

        ListItemIdentifier<T> identifier = getListItemIdentifier(predefinedValue);

        // Compares each option's value with the predefined item's id; the first match wins.
        for (int index = 0; index < i; index++) {
            if (getValue(index).equals(identifier.getId(predefinedValue))) {
                setSelectedIndex(index);
                break;
            }
        }
    }

    /**
     * Copies the map's values in HashMap order, which need not match the option order.
     */
    public List<T> getValues() {
        Collection<T> values = valuesMap.values();
        List<T> result = new ArrayList<T>();
        result.addAll(values);
        return result;
    }
}
