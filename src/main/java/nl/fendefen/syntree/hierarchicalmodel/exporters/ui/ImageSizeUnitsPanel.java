package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

import nl.fendefen.syntree.mainview.components.UIIcons;

import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * UI that can be used to change the size of the image that is being exported.
 * The width and heights are displayed in pixels, percentages as well as
 * centimetres. The UI allows, with a toggle button, the aspect ratio to be
 * locked.<br><br>
 * 
 * The current state of the width and height are then saved in the properties.
 * In addition, listeners can be added to the six dimension fields (3 for
 * width, 3 for height), to listen to size changes.
 * 
 */
public class ImageSizeUnitsPanel extends OptionPanel {
	protected String key;
	protected Dimension initialDimension;

	protected OptionJSpinner imageWidthPixels = null;
	protected OptionJSpinner imageHeightPixels = null;

	protected JSpinner imageWidthPercentage = null;
	protected JSpinner imageHeightPercentage = null;

	protected JSpinner imageWidthCentimeters = null;
	protected JSpinner imageHeightCentimeters = null;

	protected JToggleButton lockButton = null;

	protected boolean isAspectRatioLocked = false;

	protected Properties properties = null;

	/**
	 * Constructor. Initializes the UI.
	 * 
	 * @param user
	 *            The user properties for saving / restoring the image size.
	 * @param rootKey
	 *            The root key in the user properties for saving / restoring the
	 *            image size.
	 * @param isLocked
	 *            Whether to initially lock the aspect ratio.
	 * @param dotsPerInch
	 *            The amount of dots per inch.
	 */
	public ImageSizeUnitsPanel(Properties user, String rootKey,
			boolean isLocked, int dotsPerInch) {
		super("Image Size");

		// Initialize the user properties.
		properties = user;
		// Properties key for the stored size, e.g. a rootKey of "png" gives "png.ImageSize"; the
		// two pixel spinners append ".Width" and ".Height" to it.
		key = rootKey + "." + "ImageSize";

		// Lock the aspect ratio?
		isAspectRatioLocked = isLocked;

		// Get the initial size for the image.
		UserProperties userProps = new UserProperties(user);
		// Read from the same key that stateChanged writes as "width, height" in pixels, e.g. "800,
		// 600". This is the 100% reference for both percentage spinners and the source of the
		// locked aspect ratio.
		initialDimension = userProps.getPropertyDimension(key);


		// First row, "width:"
		add(new JLabel("Width:"), "0 0 1 1 [0 7 0 0] {0.0, 0.0} l");

		// OptionJSpinner records the model value at construction as its initial value, so that
		// value is 0 here, not the stored width set at the end of the constructor.
		imageWidthPixels = new OptionJSpinner(key + ".Width",
				new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		// The editor is created against this spinner and only installed after the listener is
		// added; any later change still reaches the listener through the spinner.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(
				imageWidthPixels);
		JFormattedTextField textField = editor.getTextField();
		textField.setColumns(4);
		((NumberFormatter) textField.getFormatter()).setAllowsInvalid(false);
		// Each spinner gets its own listener instance; 2.54 is the number of centimetres in one
		// inch.
		imageWidthPixels
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		imageWidthPixels.setEditor(editor);
		imageWidthPixels
				.setToolTipText("Increases / decreases width in pixels per 1px");

		add(imageWidthPixels, "1 0 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("px"), "2 0 1 1 [0 0 0 10] {0.0, 0.0} w");

		// Starts at 100, meaning the stored initial width; values above 100 enlarge the image.
		imageWidthPercentage = new JSpinner(new SpinnerNumberModel(100, 0,
				Integer.MAX_VALUE, 1));
		editor = new JSpinner.NumberEditor(imageWidthPercentage);
		textField = editor.getTextField();
		textField.setColumns(4);
		imageWidthPercentage
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		NumberFormatter formatter = ((NumberFormatter) textField.getFormatter());
		formatter.setAllowsInvalid(false);
		imageWidthPercentage.setEditor(editor);
		imageWidthPercentage
				.setToolTipText("Increases / decreases width in percentage per 1%");
		add(imageWidthPercentage, "3 0 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("%"), "4 0 1 1 [0 0 0 10] {0.0, 0.0} w");

		// Double-valued model with a 0.01 step to match the two fraction digits shown below;
		// stateChanged casts its value to Double.
		imageWidthCentimeters = new JSpinner(new SpinnerNumberModel(0.0, 0.0,
				Integer.MAX_VALUE, 0.01));
		editor = new JSpinner.NumberEditor(imageWidthCentimeters);
		imageWidthCentimeters
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		textField = editor.getTextField();
		textField.setColumns(4);
		formatter = ((NumberFormatter) textField.getFormatter());
		formatter.setAllowsInvalid(false);
		// Fixing both minimum and maximum fraction digits to 2 makes 2.5 display as "2.50" and
		// rounds 2.567 to "2.57" in the field.
		NumberFormat formatterFormat = (NumberFormat) formatter.getFormat();
		formatterFormat.setMaximumFractionDigits(2);
		formatterFormat.setMinimumFractionDigits(2);
		formatter.setFormat(formatterFormat);
		imageWidthCentimeters.setEditor(editor);
		imageWidthCentimeters
				.setToolTipText("Increases / decreases width in centimeters per 0.01cm");
		add(imageWidthCentimeters, "5 0 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("cm"), "6 0 1 1 [0 0 0 5] {0.0, 0.0} w");

		// Second row, "height:"
		add(new JLabel("Height:"), "0 1 1 1 [0 7 0 0] {0.0, 0.0} l");

		imageHeightPixels = new OptionJSpinner(key + ".Height",
				new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		editor = new JSpinner.NumberEditor(imageHeightPixels);
		textField = editor.getTextField();
		textField.setColumns(4);
		((NumberFormatter) textField.getFormatter()).setAllowsInvalid(false);
		imageHeightPixels
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		imageHeightPixels.setEditor(editor);
		imageHeightPixels
				.setToolTipText("Increases / decreases height in pixels per 1px");
		add(imageHeightPixels, "1 1 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("px"), "2 1 1 1 [0 0 0 10] {0.0, 0.0} w");

		imageHeightPercentage = new JSpinner(new SpinnerNumberModel(100, 0,
				Integer.MAX_VALUE, 1));
		editor = new JSpinner.NumberEditor(imageHeightPercentage);
		imageHeightPercentage
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		textField = editor.getTextField();
		textField.setColumns(4);
		formatter = ((NumberFormatter) textField.getFormatter());
		formatter.setAllowsInvalid(false);
		imageHeightPercentage.setEditor(editor);
		imageHeightPercentage
				.setToolTipText("Increases / decreases height in percentage per 1%");
		add(imageHeightPercentage, "3 1 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("%"), "4 1 1 1 [0 0 0 10] {0.0, 0.0} w");

		imageHeightCentimeters = new JSpinner(new SpinnerNumberModel(0.0, 0.0,
				Integer.MAX_VALUE, 0.01));
		editor = new JSpinner.NumberEditor(imageHeightCentimeters);
		imageHeightCentimeters
				.addChangeListener(new ImageSizeFieldChangeListener(2.54,
						dotsPerInch));
		textField = editor.getTextField();
		textField.setColumns(4);
		formatter = ((NumberFormatter) textField.getFormatter());
		formatter.setAllowsInvalid(false);
		formatterFormat = (NumberFormat) formatter.getFormat();
		formatterFormat.setMaximumFractionDigits(2);
		formatterFormat.setMinimumFractionDigits(2);
		formatter.setFormat(formatterFormat);
		imageHeightCentimeters.setEditor(editor);
		imageHeightCentimeters
				.setToolTipText("Increases / decreases height in centimeters per 0.01cm");
		add(imageHeightCentimeters, "5 1 1 1 [0 0 0 0] {0.0, 0.0} w");
		add(new JLabel("cm"), "6 1 1 1 [0 0 0 5] {0.0, 0.0} w");

		// Add the lock button (spanning both rows).
		lockButton = new JToggleButton(
				isAspectRatioLocked ? UIIcons
						.addImageIcon("icons/chain-closed.png") : UIIcons
						.addImageIcon("icons/chain-open.png"), isAspectRatioLocked);
		lockButton
				.setToolTipText("Lock / unlock width - height ratio of image (i.e. aspect ratio)");
		// Keeps the icon and isAspectRatioLocked in step with the button's selection; stateChanged
		// reads the flag on every size change.
		lockButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JToggleButton) {
					JToggleButton source = (JToggleButton) e.getSource();
					if (source.isSelected()) {
						source.setIcon(UIIcons.addImageIcon(
								"icons/chain-closed.png"));
						isAspectRatioLocked = true;
					} else {
						source.setIcon(UIIcons.addImageIcon(
								"icons/chain-open.png"));
						isAspectRatioLocked = false;
					}
				}
			}
		});
		add(lockButton, "7 0 1 2 [0 0 0 0] h");

		// And a filler panel at the end.
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		// The only cell given a nonzero first weight, so it takes the spare width and the fields
		// stay at their preferred size.
		add(filler, "8 0 2 1 [0 0 0 0] {1.0, 0.0} w");

		// The initial width and height take care of all properties (since they
		// use linked percentages, cm's and pixels).
		imageWidthPixels.setValue(initialDimension.width);
		imageHeightPixels.setValue(initialDimension.height);
	}

	/**
	 * Get whether the aspect ratio is currently being locked.
	 * 
	 * @return True if the aspect ratio is locked, false otherwise.
	 */
	public boolean isAspectRatioLocked() {
		return isAspectRatioLocked;
	}

	/**
	 * Enable / disable the toggle aspect ratio lock button.
	 * 
	 * @param isEnabled
	 *            Whether the lock button should be enabled.
	 */
	public void setLockButtonEnabled(boolean isEnabled) {
		lockButton.setEnabled(isEnabled);
	}

	/**
	 * Set the tooltip that should appear on the toggle aspect ratio button.
	 * 
	 * @param tooltipText
	 *            The text that should appear in the tooltip.
	 */
	public void setLockButtonToolTipText(String tooltipText) {
		lockButton.setToolTipText(tooltipText);
	}

	/**
	 * Add a change listener that will be notified of changes in any of six
	 * spinners that set the image size (in pixels, percentage and centimeters,
	 * for width and height). Be sure to remove the listener later using
	 * removeSizeChangeListener.
	 * 
	 * @param listener
	 *            The listener to register for changes in the image size.
	 */
	public void addSizeChangeListener(ChangeListener listener) {
		// Only ImageSizeFieldChangeListener instances are detached during internal updates, so a
		// listener added here also receives an event for every value that stateChanged sets on the
		// other spinners.
		this.imageWidthPixels.addChangeListener(listener);
		this.imageWidthPercentage.addChangeListener(listener);
		this.imageWidthCentimeters.addChangeListener(listener);
		this.imageHeightPixels.addChangeListener(listener);
		this.imageHeightPercentage.addChangeListener(listener);
		this.imageHeightCentimeters.addChangeListener(listener);
	}

	/**
	 * Remove an already added change listener from the six spinners handling the
	 * image.
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	public void removeSizeChangeListener(ChangeListener listener) {
		this.imageWidthPixels.removeChangeListener(listener);
		this.imageWidthPercentage.removeChangeListener(listener);
		this.imageWidthCentimeters.removeChangeListener(listener);
		this.imageHeightPixels.removeChangeListener(listener);
		this.imageHeightPercentage.removeChangeListener(listener);
		this.imageHeightCentimeters.removeChangeListener(listener);
	}

	/**
	 * Set the image size. The width and height are set on a pixels basis.
	 * 
	 * @param width
	 *            The width for the image.
	 * 
	 * @param height
	 *            The height for the image.
	 */
	@Override
	public void setSize(int width, int height) {
		// Each setValue fires stateChanged. When the aspect ratio is locked, setting the height
		// afterwards recomputes the width as round(height * ratio), so the given width is not
		// kept.
		imageWidthPixels.setValue(new Integer(width));
		imageHeightPixels.setValue(new Integer(height));
	}

	/**
	 * Apply changes to this panels options. Nothing is stored here, since the
	 * size is written to the properties whenever it changes.
	 * 
	 * @return Always false.
	 */
	@Override
	public boolean applyChangedOptions(Properties options) {
		Dimension imageDimension = new Dimension(((Number) imageWidthPixels
				.getValue()).intValue(), ((Number) imageHeightPixels.getValue())
				.intValue());

		return false;
	}

	/**
	 * Listens to (changes in) the six different spinners that set the image
	 * size.
	 * 
	 */
	public class ImageSizeFieldChangeListener implements ChangeListener {

		/**
		 * Defaults only; the constructor always overwrites both.
		 */
		protected double inchToCMFactor = 2.54;
		protected int dpi = 96;

		/**
		 * Constructor. Stores the conversion parameters for conversions between
		 * inches and centimeters.
		 * 
		 * @param inchToCM
		 *            The number representing the number of centimeters in one
		 *            inch.
		 * @param theDPI
		 *            The amount of dots (pixels) per inch.
		 */
		public ImageSizeFieldChangeListener(double inchToCM, int theDPI) {
			this.inchToCMFactor = inchToCM;
			this.dpi = theDPI;
		}

		/**
		 * Method that gets called when any of the six different spinners that
		 * handle the set size of the image is changed in any way.
		 * 
		 * @param ce
		 *            The change event containing the spinner that changed and
		 *            more information about what  changed.
		 */
		@Override
		public void stateChanged(ChangeEvent ce) {
			// Remove (and store) any incoming change listeners while the
			// internal events are being generated.
			ArrayList<ChangeListener> pixelWidth = removeChangeListenersOfType(
					imageWidthPixels, ImageSizeFieldChangeListener.class);
			// Every setValue below fires change events. Without detaching the internal listeners,
			// each update would re-enter stateChanged and convert back and forth, adding rounding
			// drift on each pass.
			ArrayList<ChangeListener> pixelHeight = removeChangeListenersOfType(
					imageHeightPixels, ImageSizeFieldChangeListener.class);

			ArrayList<ChangeListener> percentageWidth = removeChangeListenersOfType(
					imageWidthPercentage, ImageSizeFieldChangeListener.class);
			ArrayList<ChangeListener> percentageHeight = removeChangeListenersOfType(
					imageHeightPercentage, ImageSizeFieldChangeListener.class);

			ArrayList<ChangeListener> centimetersWidth = removeChangeListenersOfType(
					imageWidthCentimeters, ImageSizeFieldChangeListener.class);
			ArrayList<ChangeListener> centimetersHeight = removeChangeListenersOfType(
					imageHeightCentimeters, ImageSizeFieldChangeListener.class);

			// The ratio comes from the stored initial size, not the current values, e.g. 800x600
			// gives 1.333 however the fields have been edited.
			double aspectRatio = initialDimension.getWidth()
					/ initialDimension.getHeight();

			// Was the changed spinner one of the width spinners?
			boolean wasWidthChanged = false;
			if (ce.getSource() == imageWidthPixels) {
				// User changed width, in pixels. Update percentage and
				// centimeters to match.
				int pixelsWidth = (Integer) imageWidthPixels.getValue();
				// Percentage is rounded to a whole number, e.g. 400 px of an 800 px initial width
				// gives 50.
				imageWidthPercentage.setValue(new Integer((int) Math
						.round(convertPixelsToPercentage(pixelsWidth,
								initialDimension.width))));
				// Unrounded here; the editor shows two decimals, e.g. 96 px at 96 dpi gives 2.54
				// cm.
				imageWidthCentimeters.setValue(new Double(
						convertPixelsToCentimetres(pixelsWidth)));
				wasWidthChanged = true;
			} else if (ce.getSource() == imageWidthPercentage) {
				// User changed width, in percentages. Update pixels and
				// centimeters to match.
				int percentWidth = (Integer) imageWidthPercentage.getValue();
				// Rounded to whole pixels, e.g. 50% of 801 px is 400.5, which becomes 401.
				int pixels = (int) Math.round(convertPercentageToPixels(
						percentWidth, initialDimension.width));
				imageWidthPixels.setValue(new Integer(pixels));
				imageWidthCentimeters.setValue(new Double(
						convertPercentageToCentimetres(percentWidth,
								initialDimension.width)));
				wasWidthChanged = true;
			} else if (ce.getSource() == imageWidthCentimeters) {
				// User changed width, in centimeters. Update percentages and
				// pixels to match.
				double centimeterWidth = (Double) imageWidthCentimeters
						.getValue();
				// Truncating instead of rounding would shrink the image by a pixel for values like
				// 399.99.
				int pixels = (int) Math.round(convertCentimetersToPixels(centimeterWidth));
				imageWidthPixels.setValue(new Integer(pixels));
				imageWidthPercentage.setValue(new Integer((int) Math
						.round(convertCentimetersToPercentage(centimeterWidth,
								initialDimension.width))));
				wasWidthChanged = true;
			} else if (ce.getSource() == imageHeightPixels) {
				// User changed height, in pixels. Update percentage and
				// centimeters to match.
				int pixelsHeight = (Integer) imageHeightPixels.getValue();
				imageHeightPercentage.setValue(new Integer((int) Math
						.round(convertPixelsToPercentage(pixelsHeight,
								initialDimension.height))));
				imageHeightCentimeters.setValue(new Double(
						convertPixelsToCentimetres(pixelsHeight)));
				wasWidthChanged = false;
			} else if (ce.getSource() == imageHeightPercentage) {
				// User changed height, in percentages. Update pixels and
				// centimeters to match.
				int percentHeight = (Integer) imageHeightPercentage.getValue();
				int pixels = (int) Math.round(convertPercentageToPixels(
						percentHeight, initialDimension.height));
				imageHeightPixels.setValue(new Integer(pixels));
				imageHeightCentimeters.setValue(new Double(
						convertPercentageToCentimetres(percentHeight,
								initialDimension.height)));
				wasWidthChanged = false;
			} else if (ce.getSource() == imageHeightCentimeters) {
				// User changed height, in centimeters. Update percentages and
				// pixels to match.
				double centimeterHeight = (Double) imageHeightCentimeters
						.getValue();
				int pixels = (int) Math.round(convertCentimetersToPixels(centimeterHeight));
				imageHeightPixels.setValue(new Integer(pixels));
				imageHeightPercentage.setValue(new Integer((int) Math
						.round(convertCentimetersToPercentage(centimeterHeight,
								initialDimension.height))));
				wasWidthChanged = false;
			}

			// Only the dimension that was not edited is rewritten. An event from any other source
			// leaves wasWidthChanged false, so the width is then derived from the height.
			if (isAspectRatioLocked) {
				// Lock the aspect ratios. We need to change the dimension that
				// wasn't changed to match the settings in the dimension that
				// was changed.

				if (wasWidthChanged) {
					// Changed width of image. Update height to match aspect
					// ratio.
					int pixels = (Integer) imageWidthPixels.getValue();
					// For example, a width of 400 px with ratio 800/600 gives a height of 300 px.
					imageHeightPixels.setValue(new Integer((int) Math
							.round(pixels / aspectRatio)));

					imageHeightPercentage
							.setValue(new Integer(
									(int) Math
											.round(convertPixelsToPercentage(
													(int) Math
															.round(pixels
																	/ aspectRatio),
													initialDimension.height))));

					// Derived from the width in centimetres, not from the rounded height in
					// pixels, so the height's cm and px values can differ slightly after rounding.
					imageHeightCentimeters.setValue(new Double(
							((Double) imageWidthCentimeters.getValue()).doubleValue() / aspectRatio));
				} else {
					// Changed height of image. Update width to match aspect
					// ratio.
					int pixels = (Integer) imageHeightPixels.getValue();
					// For example, a height of 300 px with ratio 800/600 gives a width of 400 px.
					imageWidthPixels.setValue(new Integer((int) Math
							.round(pixels * aspectRatio)));

					imageWidthPercentage
							.setValue(new Integer(
									(int) Math
											.round(convertPixelsToPercentage(
													(int) Math
															.round(pixels
																	* aspectRatio),
													initialDimension.width))));

					// Derived from the height in centimetres, not from the rounded width in
					// pixels.
					imageWidthCentimeters.setValue(new Double(
							((Double) imageHeightCentimeters.getValue()).doubleValue() * aspectRatio));
				}
			}

			// Add back any saved change listeners.
			addChangeListeners(imageWidthPixels, pixelWidth);
			addChangeListeners(imageHeightPixels, pixelHeight);
			addChangeListeners(imageWidthPercentage, percentageWidth);
			addChangeListeners(imageHeightPercentage, percentageHeight);
			addChangeListeners(imageWidthCentimeters, centimetersWidth);
			addChangeListeners(imageHeightCentimeters, centimetersHeight);

			// Set the properties to reflect the new pixelwise dimension.
			properties.setProperty(key, String
					.valueOf(((Integer) imageWidthPixels.getValue()).intValue()
							+ ", " + String.valueOf(((Integer) imageHeightPixels
							.getValue()).intValue())));
		}

		/**
		 * Remove all change listeners of the passed in type from a passed in
		 * spinner.
		 * 
		 * @param <T>
		 *            The class type of change listener to remove.
		 * @param spinner
		 *            The spinner to remove the change listeners from.
		 * @param type
		 *            The class type of the change listener to remove.
		 * @return All the removed listeners.
		 */
		public <T> ArrayList<ChangeListener> removeChangeListenersOfType(
				JSpinner spinner, Class<T> type) {
			// The loop runs over the returned array, so removing listeners from the spinner during
			// iteration does not disturb it.
			ChangeListener[] spinnerListeners = spinner.getChangeListeners();
			ArrayList<ChangeListener> removedListeners = new ArrayList<ChangeListener>();
			for (ChangeListener listener : spinnerListeners) {
				// isInstance also matches subclasses of the given type.
				if (type.isInstance(listener)) {
					spinner.removeChangeListener(listener);
					removedListeners.add(listener);
				}
			}

			return removedListeners;
		}

		/**
		 * Re-adds the passed in listeners to the passed in spinner.
		 * 
		 * @param spinner
		 *            The spinner to which to add the listeners.
		 * @param listeners
		 *            The listeners to add to the spinner.
		 */
		public void addChangeListeners(JSpinner spinner,
				ArrayList<ChangeListener> listeners) {
			for (ChangeListener listener : listeners) {
				spinner.addChangeListener(listener);
			}
		}

		/**
		 * Convert a number of pixels to a percentage with respect to a
		 * specified amount of pixels, representing 100%.
		 * 
		 * @param pixels
		 *            The current amount of pixels.
		 * @param hundredPercentPixels
		 *            The amount of pixels that represent 100%.
		 * @return The percentage that the current amount of pixels represents.
		 */
		public double convertPixelsToPercentage(int pixels,
				int hundredPercentPixels) {
			// For example, 400 px against a 100% of 800 px gives 50.0. The result is not rounded.
			return ((double) pixels) / ((double) hundredPercentPixels)
					* 100.0d;
		}

		/**
		 * Convert a number of pixels to an amount of centimetres.
		 * 
		 * @param pixels
		 *            The pixels to convert.
		 * @return The number of centimetres in the amount of pixels.
		 */
		public double convertPixelsToCentimetres(double pixels) {
			// pixels is a double, so no integer division occurs; e.g. 192 px at 96 dpi gives 2
			// inches, which is 5.08 cm.
			double inches = pixels / dpi;
			double centimetres = inches * inchToCMFactor;
			return centimetres;
		}

		/**
		 * Convert a percentage to an amount of pixels with respect to a
		 * specified amount of pixels, representing 100%
		 * 
		 * @param percentage
		 *            The percentage to convert.
		 * @param hundredPercentPixels
		 *            The amount of pixels that represent 100%.
		 * @return The amount of pixels in the current percentage.
		 */
		public double convertPercentageToPixels(double percentage,
				int hundredPercentPixels) {
			// The result is unrounded, e.g. 50% of 801 gives 400.5; callers round it.
			return hundredPercentPixels * (percentage / 100.0);
		}

		/**
		 * Convert a percentage to an amount of centimetres with respect to a
		 * specified amount of pixels, representing 100%
		 * 
		 * @param percentage
		 *            The percentage to convert.
		 * @param hundredPercentPixels
		 *            The amount of pixels that represent 100%.
		 * @return The amount of centimetres in the current percentage.
		 */
		public double convertPercentageToCentimetres(double percentage,
				int hundredPercentPixels) {
			return convertPixelsToCentimetres(convertPercentageToPixels(
					percentage, hundredPercentPixels));
		}

		/**
		 * Convert a centimetres to pixels.
		 * 
		 * @param centimetres
		 *            The amount of centimetres to convert.
		 * @return The amount of pixels in the passed in centimetres.
		 */
		public double convertCentimetersToPixels(double centimetres) {
			// For example, 5.08 cm gives 2 inches, which is 192 px at 96 dpi.
			double inches = centimetres / inchToCMFactor;
			double pixels = inches * dpi;

			return pixels;
		}

		/**
		 * Convert a centimetres to percentages with respect to a specified
		 * amount of pixels, representing 100%.
		 * 
		 * @param centimetres
		 *            The amount of centimetres to convert.
		 * @param hundredPercentPixels
		 *            The amount of pixels that represent 100%.
		 * @return The percentage that the passed in centimetres represent.
		 */
		public double convertCentimetersToPercentage(double centimetres,
				int hundredPercentPixels) {
			// The pixel value is not rounded before conversion, e.g. 5.08 cm at 96 dpi against 384
			// px gives 50.0.
			return convertCentimetersToPixels(centimetres)
					/ hundredPercentPixels * 100.0;
		}
	}
}
