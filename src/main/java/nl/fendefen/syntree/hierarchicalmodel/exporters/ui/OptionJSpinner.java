package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.util.Properties;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

import org.freehep.graphicsio.exportchooser.Options;

/**
 * Subclass of {@link JSpinner} that implements {@link Options}.
 * 
 */
public class OptionJSpinner extends JSpinner implements Options {

	protected Object initialValue = 0;
	protected String optionKey = null;

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key in the properties to save the current value.
	 * @param theModel
	 *            The model on which to base the spinner.
	 */
	public OptionJSpinner(String theKey, SpinnerModel theModel) {
		super(theModel);
		// Captured once at construction; any setValue made afterwards, including programmatic
		// ones, counts as a change.
		initialValue = theModel.getValue();
		optionKey = theKey;
	}

	/**
	 * Applies the current state to the properties.
	 * 
	 * @param theProperties
	 *            The properties to apply the values to.
	 * @return True if the value has changed, false otherwise.
	 */
	@Override
	public boolean applyChangedOptions(Properties theProperties) {
		boolean isSuccesful = false;
		// equals compares boxed values, so an Integer and a Double are unequal even when
		// numerically the same.
		if (!getValue().equals(initialValue)) {
			theProperties.setProperty(optionKey, String.valueOf(getValue()));
			isSuccesful = true;
		}

		return isSuccesful;
	}
}
