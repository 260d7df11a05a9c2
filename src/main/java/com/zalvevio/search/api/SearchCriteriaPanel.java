package com.zalvevio.search.api;

import com.zalvevio.api.clc.search.api.CriterionData;
import com.zalvevio.api.clc.search.api.CriterionDefinition;
import com.zalvevio.api.clc.search.api.ListDataModel;
import com.zalvevio.api.clc.search.api.SearchOperator;
import com.zalvevio.api.clc.search.api.ValueComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Panel for composing the criteria of a search: one row per criterion, with the criterion, its
 * operator and its value, and buttons for adding a row and for starting the search. Starting a
 * search puts the rows into the criteria model and hands the search to the listener; the Search
 * button stays disabled until the listener's consumer is told that the search has ended.
 */
public class SearchCriteriaPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Runs a search with the criteria model's data.
     */
    public interface SearchListener {

        /**
         * @param consumer to be consumed once the search has ended, with results or with an error
         */
        public void onSearch(AbstractMatchConsumer consumer);
    }

    /**
     * Told once that a search started from the panel has ended.
     */
    public abstract static class AbstractMatchConsumer {

        public abstract void consume();
    }

    private final List<CriterionDefinition> definitions;
    private final ListDataModel<CriterionData> criteria;
    private final SearchListener listener;
    private final List<CriterionRow> rows = new ArrayList<CriterionRow>();
    private final JPanel rowsPanel = new JPanel();
    private final JButton addButton = new JButton("Add search parameter");
    private final JButton searchButton = new JButton("Search");

    public SearchCriteriaPanel(List<CriterionDefinition> definitions, ListDataModel<CriterionData> criteria, SearchListener listener) {
        super(new BorderLayout());
        this.definitions = definitions;
        this.criteria = criteria;
        this.listener = listener;
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
        add(rowsPanel, BorderLayout.CENTER);

        // The rows start from the search's criteria; criteria whose name the data source no
        // longer offers are left out. Without criteria there is one row for the first definition.
        for (CriterionData data : criteria.getData()) {
            CriterionDefinition definition = findDefinition(data.getCriterionName());
            if (definition != null) {
                addRow(definition).setData(data);
            }
        }
        if (rows.isEmpty() && !definitions.isEmpty()) {
            addRow(definitions.get(0));
        }

        addButton.setEnabled(!definitions.isEmpty());
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addRow(definitions.get(0));
                updateRows();
            }
        });
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(addButton);
        buttonPanel.add(searchButton);
        add(buttonPanel, BorderLayout.SOUTH);
        updateRows();
    }

    private CriterionDefinition findDefinition(String name) {
        for (CriterionDefinition definition : definitions) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }

    private CriterionRow addRow(CriterionDefinition definition) {
        CriterionRow row = new CriterionRow(definition);
        rows.add(row);
        rowsPanel.add(row);
        return row;
    }

    private void removeRow(CriterionRow row) {
        rows.remove(row);
        rowsPanel.remove(row);
        updateRows();
    }

    /**
     * The last row cannot be removed, and a search needs at least one row.
     */
    private void updateRows() {
        for (CriterionRow row : rows) {
            row.removeButton.setEnabled(rows.size() > 1);
        }
        searchButton.setEnabled(!rows.isEmpty());
        revalidate();
        repaint();
    }

    /**
     * Replaces the criteria model's data with the rows, in one data changed event, and starts the
     * search.
     */
    private void search() {
        criteria.startEventBlock();
        criteria.clear();
        for (CriterionRow row : rows) {
            criteria.add(row.getData());
        }
        criteria.endEventBlock();
        searchButton.setEnabled(false);
        listener.onSearch(new AbstractMatchConsumer() {
            @Override
            public void consume() {
                searchButton.setEnabled(!rows.isEmpty());
            }
        });
    }

    /**
     * One criterion: the definition chosen, one of its operators and its value component.
     */
    private final class CriterionRow extends JPanel {

        private static final long serialVersionUID = 1L;

        private final JComboBox<CriterionDefinition> definitionBox;
        private final JComboBox<SearchOperator> operatorBox = new JComboBox<SearchOperator>();
        private final JButton removeButton = new JButton("Remove");
        private ValueComponent valueComponent;

        CriterionRow(CriterionDefinition definition) {
            super(new FlowLayout(FlowLayout.LEFT));
            definitionBox = new JComboBox<CriterionDefinition>(new DefaultComboBoxModel<CriterionDefinition>(
                    definitions.toArray(new CriterionDefinition[definitions.size()])));
            definitionBox.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    CriterionDefinition d = (CriterionDefinition) value;
                    super.getListCellRendererComponent(list, d == null ? "" : d.getName(), index, isSelected, cellHasFocus);
                    setToolTipText(d == null ? null : d.getDescription());
                    return this;
                }
            });
            definitionBox.setSelectedItem(definition);
            setDefinition(definition);
            definitionBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setDefinition((CriterionDefinition) definitionBox.getSelectedItem());
                }
            });
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    removeRow(CriterionRow.this);
                }
            });
        }

        /**
         * Shows the operators and a new value component of the given definition.
         */
        private void setDefinition(CriterionDefinition definition) {
            definitionBox.setToolTipText(definition.getDescription());
            List<SearchOperator> operators = definition.getOperators();
            operatorBox.setModel(new DefaultComboBoxModel<SearchOperator>(operators.toArray(new SearchOperator[operators.size()])));
            valueComponent = definition.createValueComponent();
            removeAll();
            add(definitionBox);
            add(operatorBox);
            add(valueComponent.getComponent());
            add(removeButton);
            revalidate();
            repaint();
        }

        void setData(CriterionData data) {
            operatorBox.setSelectedItem(data.getOperator());
            valueComponent.setValue(data.getValue());
        }

        CriterionData getData() {
            CriterionDefinition definition = (CriterionDefinition) definitionBox.getSelectedItem();
            return new CriterionData(definition.getName(), (SearchOperator) operatorBox.getSelectedItem(), valueComponent.getValue());
        }
    }
}
