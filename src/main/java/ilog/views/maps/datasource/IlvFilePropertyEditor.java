/*
 * A file name property edited as text: typing into the field or picking a file in the chooser sets
 * the value. Each getCustomEditor call builds a new panel that shares the file filters of this
 * editor.
 */
package ilog.views.maps.datasource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A property editor for a file name: a text field and a button that opens a file chooser
 * showing the files its filters accept.
 */
public class IlvFilePropertyEditor extends PropertyEditorSupport
{
    private FileFilter[] fileFilters = new FileFilter[0];

    /**
     * Replaces the file filters of the chooser.
     */
    public void setFileFilters(FileFilter[] filters) {
        // A null filter array becomes an empty one, so the chooser code never has to test for
        // null.
        fileFilters = filters == null ? new FileFilter[0] : filters;
    }

    public String getAsText() {
        // A null value is shown as empty text.
        return getValue() == null ? "" : getValue().toString();
    }

    public void setAsText(String text) {
        setValue(text);
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    public Component getCustomEditor() {
        final JPanel panel = new JPanel(new BorderLayout());
        final JTextField field = new JTextField(getAsText());
        // A JTextField fires its action on Enter, so typed text becomes the value only when Enter
        // is pressed.
        field.addActionListener(e -> setValue(field.getText()));
        JButton browse = new JButton("...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // Opens the chooser on the current file, if there is a value.
            if (getValue() != null)
                chooser.setSelectedFile(new File(getAsText()));
            for (FileFilter f : fileFilters)
                chooser.addChoosableFileFilter(f);
            // The first filter is selected at the start; with no filters the chooser keeps its
            // default.
            if (fileFilters.length > 0)
                chooser.setFileFilter(fileFilters[0]);
            // Cancelling the dialog changes neither the field nor the value.
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                String path = chooser.getSelectedFile().getPath();
                field.setText(path);
                setValue(path);
            }
        });
        panel.add(field, BorderLayout.CENTER);
        panel.add(browse, BorderLayout.EAST);
        return panel;
    }
}
