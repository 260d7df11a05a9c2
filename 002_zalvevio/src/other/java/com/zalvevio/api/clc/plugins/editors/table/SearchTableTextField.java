/*
 * Text field that calls a search strategy only after typing has paused for the delay, 1000 ms by
 * default. Each document change starts a one-shot timer and raises a shared counter, and each
 * timer firing lowers the counter again. Only the firing that sees the counter at 1, the last one
 * pending, runs the search and then asks for focus back. On focus gain the caret moves to the end
 * of the text.
 */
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
import javax.swing.text.Document;

/**
 * Specialized text field, that waits some time after the user stops typing before activating the filtering.
 *
 */
public class SearchTableTextField extends JTextField
{
    private static final long serialVersionUID = -1525825770788072756L;
    
    protected int delay;

    public interface SearchStrategy
    {
        void search(String filter);
    }

    public SearchTableTextField(final SearchStrategy strategy)
    {
        this(strategy, 1000);
    }

    public SearchTableTextField(final SearchStrategy searchStrategy, int delay)
    {
        this.setColumns(20);

        Document document = this.getDocument();

        document.addDocumentListener(new DocumentListener()
        {
            // Number of timers started and not yet fired.
            int counter = 0;

            protected void performFiltering()
            {
                Timer timer = new Timer(delay, new ActionListener()
                {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Example: with delay 1000, three keystrokes 300 ms apart raise the
                        // counter to 3; the first two firings see 3 and 2 and only decrement, and
                        // the third sees 1 and searches with the final text.
                        if (counter == 1)
                        {
                            searchStrategy.search(SearchTableTextField.this.getText());
                            // Focus is requested on a later event-queue turn, after the search
                            // call has returned.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    SearchTableTextField.this.requestFocus();
                                }
                            });
                        }

                        counter--;
                    }

                });

                // One-shot, so each change yields exactly one firing and one decrement.
                timer.setRepeats(false);
                counter++;
                timer.start();
            }

            public void changedUpdate(DocumentEvent e)
            {
                performFiltering();
            }

            public void insertUpdate(DocumentEvent e)
            {
                performFiltering();
            }

            public void removeUpdate(DocumentEvent e)
            {
                performFiltering();
            }
        });

        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                super.focusGained(e);
                
                // Puts the caret at the end so that typing after focus returns continues after the
                // existing text.
                SearchTableTextField.this.setCaretPosition(getText().length());
            }
        });
    }

}
