package com.zalvevio.api.clc.plugins.editors.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field that runs the search once typing has paused for the given delay.
 */
public class SearchTableTextField extends JTextField {

    public static final int DELAY_INSTANT = 10;

    private static final long serialVersionUID = -1525825770788072756L;
    /**
     * The delay (in milliseconds) between the change in the text in the <code>JTextField</code> and the filtering
     */
    protected int delay;

    /**
     * Creates a Search table text field with a default delay of 1000 ms
     * 
     * @param searchStrategy
     *            the search strategy to be used
     */
    public SearchTableTextField(final SearchStrategy searchStrategy) {
        this(searchStrategy, 1000);
    }

    /**
     * Creates a Search table text field
     * 
     * @param searchStrategy
     *            the search strategy to be used
     * @param delay
     *            the delay in ms between the time a key is pressed and the time the list is filtered
     */
    public SearchTableTextField(final SearchStrategy searchStrategy, final int delay) {
        super();
        setColumns(20);
        getDocument().addDocumentListener(new DocumentListener() {
            // Counts timers still pending. Each edit starts a new one-shot timer, and only the
            // timer that fires while it is the last pending one runs the search. For example,
            // three quick keystrokes start three timers, and only the third one searches.
            int counter = 0;

            protected void performFiltering() {
                Timer timer = new Timer(delay, new ActionListener() {

                    public void actionPerformed(ActionEvent arg0) {
                        if (counter == 1) {
                            searchStrategy.search(getText());
                            // Focus is requested back after the search, deferred until pending
                            // events have run.
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    requestFocus();
                                }
                            });
                        }
                        counter--;
                    }

                });
                timer.setRepeats(false);
                counter++;
                timer.start();
            }

            public void changedUpdate(DocumentEvent e) {
                performFiltering();
            }

            public void insertUpdate(DocumentEvent e) {
                performFiltering();
            }

            public void removeUpdate(DocumentEvent e) {
                performFiltering();
            }
        });
        addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                // Putting the caret at the end lets typing continue after the existing text when
                // focus returns.
                setCaretPosition(getText().length());
            }

        });
    }

    public interface SearchStrategy {

        void search(String searchString);
    }

}
