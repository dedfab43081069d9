/*
 * Exports a hierarchical model as a PNG image through Batik's PNGTranscoder. User choices travel
 * as string properties. createOptionPanel binds a background panel, a colour-depth combo box and a
 * gamma spinner to option keys. setBatikTranscoderHints reads the same keys back, falling back key
 * by key to the defaults, and turns them into Batik transcoder hints. Colour depth is stored as
 * its description text, so IMAGE_BIT_DEPTHS is used forward to fill the combo box and in reverse
 * to recover the bit count for the hint.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.BackgroundOptionsPanel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.OptionJSpinner;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.freehep.graphicsio.exportchooser.OptionCheckBox;
import org.freehep.graphicsio.exportchooser.OptionComboBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Exporter for exporting a Hierarchical Model to a PNG file.
 * 
 * If modifying this class, please note that {@link BatikJPEGExportFileType} and {@link BatikTIFFExportFileType}
 * have very similar implementation! They should at least have the same background panel that this class offers.
 * Possibly you can reuse that code.
 */
public class BatikPNGExportFileType extends BatikAbstractExportFileType{
	public static final String FILE_TYPE_DESCRIPTION = "SynTree - Portable Networks Group (PNG)";

	/** The selectable colour bit depths, mapped to their descriptions. */
	public static final Map<Integer, String> IMAGE_BIT_DEPTHS = new HashMap<Integer, String>();

	private static final String OPTIONS_ROOT = BatikPNGExportFileType.class.getName();

	/** Option: whether the background should be transparent. */
	public static final String PNG_TRANSPARENT_BACKGROUND = BatikAbstractExportFileType.class.getName() + ".Transparent";
	/** PNGTranscoder option: the colour bit depth of the image. */
	public static final String PNG_COLOUR_BIT_DEPTH = OPTIONS_ROOT + ".PNGColourBitDepth";
	/** PNGTranscoder option: apply a gamma correction factor on the image. */
	public static final String APPLY_PNG_GAMMA_CORRECTION = OPTIONS_ROOT + ".ApplyPNGGammaCorrection";
	/** PNGTranscoder option: the gamma factor to apply on the image. */
	public static final String PNG_GAMMA_CORRECTION = OPTIONS_ROOT + ".PNGGammaCorrection";
		
	/** Default export properties */
	protected static final UserProperties defaultProperties;
	
	static
	{
		IMAGE_BIT_DEPTHS.put(new Integer(1), "Monochrome (2 colours, 1 bit)");
		IMAGE_BIT_DEPTHS.put(new Integer(2), "Minimal colours (4 colours, 2 bits)");
		IMAGE_BIT_DEPTHS.put(new Integer(4), "Basic colours (16 colours, 4 bits)");
		IMAGE_BIT_DEPTHS.put(new Integer(8), "Full colours (256 colours, 8 bits)");
		IMAGE_BIT_DEPTHS.put(new Integer(24), "True colours (16 million colours, 24 bits)");
		
		defaultProperties = new UserProperties();
		defaultProperties.setProperty(PNG_TRANSPARENT_BACKGROUND, false);
		// The default depth is stored as the 24-bit description, not the number 24, because
		// descriptions are what the combo box writes.
		defaultProperties.setProperty(PNG_COLOUR_BIT_DEPTH, IMAGE_BIT_DEPTHS.get(Integer.valueOf(24)));
		defaultProperties.setProperty(APPLY_PNG_GAMMA_CORRECTION, false);
		// Gamma correction is off by default, so no gamma hint is set unless it is switched on;
		// the factor itself defaults to 1.0.
		defaultProperties.setProperty(PNG_GAMMA_CORRECTION, 1.0f);
	}
	
	@Override
	public String getDescription() {
		return FILE_TYPE_DESCRIPTION;
	}

	@Override
	public String[] getExtensions() {
		return new String[] {"png"};
	}

	@Override
	public String[] getMIMETypes() {
		return new String[] {"image/png"};
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected SVGAbstractTranscoder getBatikTranscoder() {
		return new PNGTranscoder();
	}

	@Override
	public JPanel createOptionPanel(Properties theOptions) {
		UserProperties options = new UserProperties(theOptions, getDefaultProperties());
		
		OptionPanel optionsPanel = new OptionPanel();
		
		final BackgroundOptionsPanel backgrOptions = new BackgroundOptionsPanel(options, BatikAbstractExportFileType.class.getName(), true, null);
		backgrOptions.setOpaque(false);

		/*
		 * Bit depth selector
		 */
		Integer[] bitDepthKeys = new Integer[IMAGE_BIT_DEPTHS.size()];
		// HashMap iteration order is unspecified, so the keys are sorted to list depths from 1 to
		// 24 bits, and the descriptions array is filled in that same order.
		IMAGE_BIT_DEPTHS.keySet().toArray(bitDepthKeys);
		Arrays.sort(bitDepthKeys);
		String[] bitDepthValues = new String[IMAGE_BIT_DEPTHS.size()];
		for (int i=0; i<bitDepthKeys.length; ++i)
			bitDepthValues[i] = IMAGE_BIT_DEPTHS.get(bitDepthKeys[i]);
		OptionComboBox bitDepthSelector = new OptionComboBox(options, PNG_COLOUR_BIT_DEPTH, bitDepthValues);
		// After sorting, the last key is 24, so the tooltip names the same 24-bit description that
		// is used as the default.
		bitDepthSelector.setToolTipText("<html>Select the number of colours here.<br>Default: " + 
					IMAGE_BIT_DEPTHS.get(bitDepthKeys[bitDepthKeys.length-1]) + "</html>");

		// Whenever the bit depth changes, transparency should be enabled or disabled, depending on the depth
		bitDepthSelector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A selection change fires events for both the deselected and the newly
					// selected item; each reads the combo box's current selection, so both leave
					// the radios in the same state.
					OptionComboBox comboBox = (OptionComboBox) e.getSource();
					// The comparison is by description text: only the 24-bit entry enables and
					// selects the transparent choice and disables the background choice, and every
					// other depth does the reverse.
					if (comboBox.getSelectedItem().equals(IMAGE_BIT_DEPTHS.get(new Integer(24))))
					{
						backgrOptions.getTransparentRadio().setEnabled(true);
						backgrOptions.getTransparentRadio().setSelected(true);
						backgrOptions.getBackgroundRadio().setEnabled(false);
					}
					else
					{
						backgrOptions.getTransparentRadio().setEnabled(false);
						backgrOptions.getTransparentRadio().setSelected(false);
						backgrOptions.getBackgroundRadio().setEnabled(true);
					}
				}
			});

		// Set radio buttons based on initial selection
		String selectedBitDepth = options.getProperty(PNG_COLOUR_BIT_DEPTH);
		// The listener reacts only to later changes, so the starting state is set here; a null or
		// 24-bit selection leaves the radios as BackgroundOptionsPanel set them up.
		if (selectedBitDepth != null && !selectedBitDepth.equals(IMAGE_BIT_DEPTHS.get(new Integer(24))))
		{
			backgrOptions.getTransparentRadio().setEnabled(false);
			backgrOptions.getBackgroundRadio().setEnabled(true);
		}

		optionsPanel.add(backgrOptions, "0 0 2 2 [5 5 5 5] wh");
		optionsPanel.add(bitDepthSelector, "0 2 2 1 [0 5 15 5] w");
		
		
		/*
		 * Gamma correction factor
		 */
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(Double.parseDouble(options.getProperty(PNG_GAMMA_CORRECTION)), -25.0, 25.0, 0.01);
		// The spinner is bound to PNG_GAMMA_CORRECTION. Its model above starts from the stored
		// value (1.0 by default) and limits it to -25.0 through 25.0 in steps of 0.01. A stored
		// value that is not a number makes parseDouble throw before the panel is built.
		OptionJSpinner gammaCorrection = new OptionJSpinner(PNG_GAMMA_CORRECTION, spinnerModel);
		JSpinner.NumberEditor editor = (JSpinner.NumberEditor)gammaCorrection.getEditor();
		// Four columns with centred text size the editor field for values such as 1.00.
		editor.getTextField().setColumns(4);
		editor.getTextField().setHorizontalAlignment(JTextField.CENTER);

		gammaCorrection.setToolTipText("<html>Amount of gamma correction: values below 1.0 make the image appear darker, above 1 brighter.</html>");

		// This check box reads the raw theOptions rather than the layered options, and enables()
		// ties the spinner's enabled state to it.
		OptionCheckBox applyGammaCorrection = new OptionCheckBox(theOptions, APPLY_PNG_GAMMA_CORRECTION, "Apply gamma correction:");
		applyGammaCorrection.enables(gammaCorrection);
		applyGammaCorrection.setToolTipText("Enable / disable the application of gamma correction.");
		applyGammaCorrection.setOpaque(false);

		optionsPanel.add(applyGammaCorrection, "0 3 1 1 [0 5 5 0] l");
		optionsPanel.add(gammaCorrection, "1 3 1 1 [0 0 5 5] l");
		
		return optionsPanel;
	}

	/** Sets the Transcoder hints from the FreeHEP export options. */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints) {
		super.setBatikTranscoderHints(freeHEPExportOptions, hints);
		
		// Each option below comes from the user's options first and falls back to these layered
		// defaults only when its key is absent.
		Properties props = getDefaultProperties();
		
		String transparency = freeHEPExportOptions.getProperty(PNG_TRANSPARENT_BACKGROUND);
		if (transparency == null)
			transparency = props.getProperty(PNG_TRANSPARENT_BACKGROUND);
		boolean shouldBeTransparent = Boolean.parseBoolean(transparency);

		if (!shouldBeTransparent)
		{
			String backgrColour = freeHEPExportOptions.getProperty(BACKGROUND_COLOR);
			if (backgrColour == null)
				backgrColour = props.getProperty(BACKGROUND_COLOR);

			// The colour must be four integers separated by a comma and a space, in red, green,
			// blue, alpha order; for example "255, 255, 255, 255" gives opaque white. Fewer than
			// four parts throws ArrayIndexOutOfBoundsException, and a component outside 0 to 255
			// makes Color throw IllegalArgumentException.
			String[] splitCode = backgrColour.split(", ");
			Color color = new Color(Integer.parseInt(splitCode[0]), Integer.parseInt(splitCode[1]), Integer.parseInt(splitCode[2]), Integer.parseInt(splitCode[3]));
			hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, color);
		}
		else
		{
			// When the background is transparent, any background colour hint already in the map is
			// removed, so none reaches the transcoder.
			hints.remove(ImageTranscoder.KEY_BACKGROUND_COLOR);
		}

		 boolean applyGamma = false;
		 String applyGammaDescr = freeHEPExportOptions.getProperty(APPLY_PNG_GAMMA_CORRECTION);
		 if (applyGammaDescr != null)
		 	applyGamma = Boolean.parseBoolean(applyGammaDescr);
		 else
		 	applyGamma = Boolean.parseBoolean(props.getProperty(APPLY_PNG_GAMMA_CORRECTION));

		 if (applyGamma)
		 {
			 String gammaCorrectionFactor = freeHEPExportOptions.getProperty(PNG_GAMMA_CORRECTION);
			 if (gammaCorrectionFactor == null)
			 	gammaCorrectionFactor = props.getProperty(PNG_GAMMA_CORRECTION);
			 // Float.valueOf parses the stored text, so "1.0" becomes 1.0f; when gamma is off,
			 // this hint is left unset.
			 hints.put(PNGTranscoder.KEY_GAMMA, Float.valueOf(gammaCorrectionFactor));
		 }

		 String bitDepthDescr = freeHEPExportOptions.getProperty(PNG_COLOUR_BIT_DEPTH);
		 if (bitDepthDescr == null)
		 	bitDepthDescr = props.getProperty(PNG_COLOUR_BIT_DEPTH);

		 Integer theBitDepth = null;
		 // This looks up a bit count from its description: "Full colours (256 colours, 8 bits)"
		 // yields 8. A description not in the map leaves theBitDepth null, and that null is stored
		 // under KEY_INDEXED.
		 for (Integer i: IMAGE_BIT_DEPTHS.keySet())
		 {
		 	if (bitDepthDescr.equals(IMAGE_BIT_DEPTHS.get(i)))
			{
				theBitDepth = i;
				break;
			}
		 }
		 hints.put(PNGTranscoder.KEY_INDEXED, theBitDepth);
	}


	@Override
	public Properties getDefaultProperties()
	{
		// Each call wraps the static defaults with the superclass defaults as a fallback for keys
		// not set here.
		UserProperties props = new UserProperties(defaultProperties, super.getDefaultProperties());
		
		return props;
	}

	@Override
	public void setDefaultProperties(Properties newProperties)
	{
		// This writes into the static defaults that every instance of this exporter shares.
		defaultProperties.setProperties(newProperties);
	}
}
