/*
 * Exports a hierarchical model as a JPEG image through Batik's JPEGTranscoder, as one of the file
 * types offered by the FreeHEP export chooser through the abstract Batik exporter. Quality is kept
 * as a whole-number string property. createOptionPanel edits it with a slider and spinner bound to
 * JPEG_QUALITY. setBatikTranscoderHints later turns the stored value into the transcoder's
 * fractional quality hint. Defaults live in one static UserProperties that every instance shares,
 * layered over the superclass defaults.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics;

import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.text.NumberFormatter;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.OptionJSlider;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.OptionJSpinner;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.SliderPanel;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Exporter for exporting a Hierarchical Model to a JPEG file.
 */
public class BatikJPEGExportFileType extends BatikAbstractExportFileType{
	public static final String FILE_TYPE_DESCRIPTION = "SynTree - Joint Photographic Experts Group (JPG)";

	
	/**
	 * Option keys are prefixed with this class's fully qualified name, so JPEG_QUALITY does not
	 * collide with keys of other exporters.
	 */
	private static final String OPTIONS_ROOT = BatikJPEGExportFileType.class.getName();
	/** JPEGTranscoder option: the quality of the image. */
	public static final String JPEG_QUALITY = OPTIONS_ROOT + ".JPEGQuality";


	/** Default export properties */
	protected static final UserProperties defaultProperties;
	
	static
	{
		// Quality defaults to 80, which setBatikTranscoderHints turns into a factor of 0.8; the
		// inherited BACKGROUND flag is switched on.
		defaultProperties = new UserProperties();
		defaultProperties.setProperty(BACKGROUND, true);
		defaultProperties.setProperty(JPEG_QUALITY, 80);
	}
	
	@Override
	public String getDescription() {
		return FILE_TYPE_DESCRIPTION;
	}

	@Override
	public String[] getExtensions() {
		return new String[] {"jpg"};
	}

	@Override
	public String[] getMIMETypes() {
		return new String[] {"image/jpeg"};
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected SVGAbstractTranscoder getBatikTranscoder() {
		return new JPEGTranscoder();
	}

	@Override
	public JPanel createOptionPanel(Properties theOptions)
	{
		// Keys missing from the caller's options fall back to the layered defaults, so the widgets
		// start at quality 80 unless another value was stored.
		UserProperties options = new UserProperties(theOptions, getDefaultProperties());
		
		OptionPanel optionsPanel = new OptionPanel();

		optionsPanel.add(new JLabel("JPG quality"), "0 2 1 1 [0 7 0 0] w");
		
		SliderPanel sliderPanel = new SliderPanel(options, JPEG_QUALITY, null);
		sliderPanel.setOpaque(false);
		OptionJSlider slider = sliderPanel.getSlider();
		// Major ticks every 25, with labels from createStandardLabels(25), mark the slider at
		// multiples of 25; minor ticks fall every 5.
		slider.setMajorTickSpacing(25);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.setLabelTable(slider.createStandardLabels(25));
		slider.setPaintLabels(true);
		final String toolTipText = "Higher quality gives better image, lower quality gives smaller file size.";
		slider.setToolTipText(toolTipText);
		slider.setOpaque(false);

		// Make the spinner reject invalid input while typing
		OptionJSpinner spinner = sliderPanel.getSpinner();
		// A fresh NumberEditor is built so its formatter can be reached and adjusted before it is
		// installed on the spinner.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner);
		((NumberFormatter) editor.getTextField().getFormatter()).setAllowsInvalid(false);
		spinner.setEditor(editor);

		spinner.setToolTipText(toolTipText);
		spinner.setOpaque(false);
		
		optionsPanel.add(sliderPanel, "0 3 1 1 [0 7 5 5] l");

		return optionsPanel;
	}

	/** Sets the Transcoder hints from the FreeHEP export options. */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints) {
		super.setBatikTranscoderHints(freeHEPExportOptions, hints);
		
		// The layered defaults are used below when the user's options have no quality entry.
		Properties props = getDefaultProperties();
		
		// Sets the image format quality of the JPG file
		float qualityFactor = -1.0f;
		// A stored option and the default are both scaled by 0.01, so "80" gives a factor of 0.8.
		String quality = (freeHEPExportOptions.getProperty(JPEG_QUALITY));
		if (quality != null)
		{
			qualityFactor = Float.parseFloat(quality) * 0.01f;
		}
		else
		{
			qualityFactor = Float.parseFloat(props.getProperty(JPEG_QUALITY)) * 0.01f;
		}

		// Zero is the one value raised, to 0.1: a stored "0" gives 0.0 and becomes 0.1, while "5"
		// gives 0.05 and passes through unchanged.
		if (qualityFactor == 0.0f)
			qualityFactor = 0.1f;
		
		hints.put(JPEGTranscoder.KEY_QUALITY, qualityFactor);
	}


	@Override
	public Properties getDefaultProperties()
	{
		// Each call builds a new view whose lookups try this class's static defaults first and
		// then the superclass defaults.
		UserProperties props = new UserProperties(defaultProperties, super.getDefaultProperties());
		
		return props;
	}

	@Override
	public void setDefaultProperties(Properties newProperties)
	{
		// This writes into the static defaults, so every instance of this exporter and every later
		// getDefaultProperties call see the change.
		defaultProperties.setProperties(newProperties);
	}
}
