package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;

import org.freehep.graphicsio.exportchooser.Options;

/**
 * Subclass of {@link JRadioButton} that implements {@link Options}.
 * 
 */
public class OptionJRadioButton extends JRadioButton implements Options {
    /**
     * Stays false for constructors without an isSelected argument, so a selection made later
     * counts as a change.
     */
    protected boolean initialState = false;
    protected String optionKey = null;

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     */
    public OptionJRadioButton(String theKey) {
        super();
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param action	The action for this radio button
     */
    public OptionJRadioButton(String theKey, Action action) {
        super(action);
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param icon		The icon to appear on the radiobutton. Optional.
     */
    public OptionJRadioButton(String theKey, Icon icon) {
        super(icon);
        optionKey = theKey;
    }

    /**
     * Constructor
     * 
     * @param theKey		The key to store the optionvalue under.
     * @param icon			The icon to appear on the radiobutton. Optional.
     * @param isSelected	Whether the radiobutton is initially selected.
     */
    public OptionJRadioButton(String theKey, Icon icon, boolean isSelected) {
        super(icon, isSelected);
        initialState = isSelected;
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param text		The text to display in the radiobutton.
     */
    public OptionJRadioButton(String theKey, String text) {
        super(text);
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param text		The text to display in the radiobutton.
     * @param isSelected Whether the radiobutton is initially selected.
     */
    public OptionJRadioButton(String theKey, String text, boolean isSelected) {
        super(text, isSelected);
        initialState = isSelected;
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param text		The text to display in the radiobutton.
     * @param icon		The icon to appear on the radiobutton. Optional.
     */
    public OptionJRadioButton(String theKey, String text, Icon icon) {
        super(text, icon);
        optionKey = theKey;
    }

    /**
     * Constructor.
     * 
     * @param theKey	The key to store the optionvalue under.
     * @param text		The text to display in the radiobutton.
     * @param icon		The icon to appear on the radiobutton. Optional.
     * @param isSelected	Whether the radiobutton is initially selected.
     */
    public OptionJRadioButton(String theKey, String text, Icon icon, boolean isSelected) {
        super(text, icon, isSelected);
        initialState = isSelected;
        optionKey = theKey;
    }

    /**
     * Applies the current state to the properties (in the form of a boolean)
     */
    @Override
    public boolean applyChangedOptions(Properties theProperties) {
        boolean isSuccesful = false;
        // Writes only when the selection differs from its construction state, as "true" or "false"
        // under optionKey. Toggling the button twice leaves the properties untouched and returns
        // false.
        if (isSelected() != initialState) {
            theProperties.setProperty(optionKey, Boolean.toString(isSelected()));
            isSuccesful = true;
        }
        return isSuccesful;
    }
}
