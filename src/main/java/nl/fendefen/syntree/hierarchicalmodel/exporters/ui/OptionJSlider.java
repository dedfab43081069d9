package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;

import org.freehep.graphicsio.exportchooser.Options;

/**
 * Subclass of {@link JSlider} that implements {@link Options}.
 * 
 */
public class OptionJSlider extends JSlider implements Options {

	protected int initialValue = 0;
	protected String optionKey = null;

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 */
	public OptionJSlider(String theKey) {
		super();
		// 50 matches the value a JSlider created with no arguments starts at, so an untouched
		// slider writes nothing.
		initialValue = 50;
		optionKey = theKey;
	}

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 * @param brm
	 *            The boundedrangemodel for this slider, defining minimum,
	 *            maximum and current values.
	 */
	public OptionJSlider(String theKey, BoundedRangeModel brm) {
		super(brm);
		// Taken from the model as passed in, so a model value set before construction is not seen
		// as a change.
		initialValue = brm.getValue();
		optionKey = theKey;
	}

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 * @param theOrientation
	 *            The orientation for this slider.
	 */
	public OptionJSlider(String theKey, int theOrientation) {
		super(theOrientation);
		// Matches the default starting value of a JSlider created with only an orientation.
		initialValue = 50;
		optionKey = theKey;
	}

	/**
	 * Constructor
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 * @param min
	 *            The minimum value of this slider.
	 * @param max
	 *            The maximum value of this slider.
	 */
	public OptionJSlider(String theKey, int min, int max) {
		super(min, max);
		initialValue = getValue();
		optionKey = theKey;
	}

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 * @param min
	 *            The minimum value of this slider.
	 * @param max
	 *            The maximum value of this slider.
	 * @param theValue
	 *            The initial value for this slider.
	 */
	public OptionJSlider(String theKey, int min, int max, int theValue) {
		super(min, max, theValue);
		initialValue = theValue;
		optionKey = theKey;
	}

	/**
	 * Constructor.
	 * 
	 * @param theKey
	 *            The key used to store the value.
	 * @param theOrientation
	 *            The orientation for this slider
	 * @param min
	 *            The minimum value of this slider.
	 * @param max
	 *            The maximum value of this slider.
	 * @param theValue
	 *            The initial value for this slider.
	 */
	public OptionJSlider(String theKey, int theOrientation, int min, int max,
			int theValue) {
		super(theOrientation, min, max, theValue);
		initialValue = theValue;
		optionKey = theKey;
	}

	/**
	 * Applies the current state to the properties (in the form of an integer).
	 * 
	 * @param theProperties
	 *            The properties to apply the value of this slider to.
	 * @return Whether the value has changed.
	 */
	@Override
	public boolean applyChangedOptions(Properties theProperties) {
		boolean isSuccesful = false;
		// Integer comparison; the value is stored as its decimal string, e.g. "75".
		if (getValue() != initialValue) {
			theProperties.setProperty(optionKey, String.valueOf(getValue()));
			isSuccesful = true;
		}

		return isSuccesful;
	}
}
