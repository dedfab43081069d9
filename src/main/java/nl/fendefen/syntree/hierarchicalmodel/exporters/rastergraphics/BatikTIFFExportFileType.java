/*
 * Exports a hierarchical model as a TIFF image through Batik's TIFFTranscoder. createOptionPanel
 * offers a background panel and a compression combo box bound to option keys.
 * setBatikTranscoderHints reads those keys back, falling back to defaults, to set or clear the
 * background colour hint and to choose the compression method. Compression is stored by its
 * display name and is mapped to the transcoder's method name only when the hints are built.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.BackgroundOptionsPanel;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.freehep.graphicsio.exportchooser.OptionComboBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Exporter for exporting a Hierarchical Model to a TIFF file.
 */
public class BatikTIFFExportFileType extends BatikAbstractExportFileType{
	public static final String FILE_TYPE_DESCRIPTION = "SynTree - Tagged Image File Format (TIFF)";
	
	/** The possible TIFF compression methods that can be used, mapped to the transcoder's method names. */
	public static final Map<String, String> COMPRESSION_OPTIONS = new HashMap<String, String>();

	private static final String OPTIONS_ROOT = BatikTIFFExportFileType.class.getName();

	/**
	 * This is the same key string as the PNG exporter's transparency option, rooted at the
	 * abstract exporter's name just as the BackgroundOptionsPanel root is.
	 */
	public static final String TIFF_TRANSPARENT_BACKGROUND = BatikAbstractExportFileType.class.getName() + ".Transparent";
	/** TIFFTranscoder option: whether and what compression method should be used on the image. */
	public static final String TIFF_COMPRESSION_METHOD = OPTIONS_ROOT + ".TIFFCompressionMethod";
		
	/** Default export properties */
	protected static final UserProperties defaultProperties;
	
	static
	{
		COMPRESSION_OPTIONS.put("No compression", "none");
		COMPRESSION_OPTIONS.put("Packbits", "packbits");
		COMPRESSION_OPTIONS.put("Deflate", "deflate");

		defaultProperties = new UserProperties();
		// The defaults are a transparent background and "No compression", which the hints step
		// maps to "none".
		defaultProperties.setProperty(TIFF_TRANSPARENT_BACKGROUND, true);
		defaultProperties.setProperty(TIFF_COMPRESSION_METHOD, "No compression");
	}
	
	@Override
	public String getDescription() {
		return FILE_TYPE_DESCRIPTION;
	}

	@Override
	public String[] getExtensions() {
		return new String[] {"tiff"};
	}

	@Override
	public String[] getMIMETypes() {
		return new String[] {"image/tiff"};
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected SVGAbstractTranscoder getBatikTranscoder() {
		return new TIFFTranscoder();
	}

	@Override
	public JPanel createOptionPanel(Properties theOptions)
	{
		UserProperties options = new UserProperties(theOptions, getDefaultProperties());
		
		OptionPanel optionsPanel = new OptionPanel();

		final BackgroundOptionsPanel backgrOptions = new BackgroundOptionsPanel(options, BatikAbstractExportFileType.class.getName(), true, null);
		backgrOptions.setOpaque(false);
		optionsPanel.add(new JLabel("Background"), "0 0 [5 7 0 0] w");
		optionsPanel.add(backgrOptions, "0 1 [5 5 15 0] l");

		String[] compressOptions = new String[COMPRESSION_OPTIONS.size()];
		// The names come out in HashMap iteration order, which need not match the order they were
		// put in, so the combo box order is not set by the static block.
		COMPRESSION_OPTIONS.keySet().toArray(compressOptions);
		OptionComboBox compressionSelector = new OptionComboBox(options, TIFF_COMPRESSION_METHOD, compressOptions);
		optionsPanel.add(new JLabel("Compression algorithm"), "0 2 [0 7 5 0] w");
		optionsPanel.add(compressionSelector, "0 3 [0 7 5 5] l");
		
		optionsPanel.add("0 * wh", new JLabel());
		
		return optionsPanel;
	}

	/** Sets the Transcoder hints from the FreeHEP export options. */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints) {
		super.setBatikTranscoderHints(freeHEPExportOptions, hints);
		
		Properties props = getDefaultProperties();
		
		// The transparency flag comes from the user's options and falls back to the layered
		// defaults, where it is true unless changed.
		String transparency = freeHEPExportOptions.getProperty(TIFF_TRANSPARENT_BACKGROUND);
		if (transparency == null)
			transparency = props.getProperty(TIFF_TRANSPARENT_BACKGROUND);
		boolean shouldBeTransparent = Boolean.parseBoolean(transparency);

		if (!shouldBeTransparent)
		{
			String backgrColour = freeHEPExportOptions.getProperty(BACKGROUND_COLOR);
			if (backgrColour == null)
				backgrColour = props.getProperty(BACKGROUND_COLOR);

			// The colour must be four integers separated by a comma and a space, in red, green,
			// blue, alpha order; fewer parts, or a component outside 0 to 255, throws.
			String[] splitCode = backgrColour.split(", ");
			Color color = new Color(Integer.parseInt(splitCode[0]), Integer.parseInt(splitCode[1]), Integer.parseInt(splitCode[2]), Integer.parseInt(splitCode[3]));
			hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, color);
		}
		else
		{
			// A transparent export removes any background colour hint already present in the map.
			hints.remove(ImageTranscoder.KEY_BACKGROUND_COLOR);
		}

		String compressOption = freeHEPExportOptions.getProperty(TIFF_COMPRESSION_METHOD);
		if (compressOption == null)
			compressOption = defaultProperties.getProperty(TIFF_COMPRESSION_METHOD);
		hints.put(TIFFTranscoder.KEY_COMPRESSION_METHOD, COMPRESSION_OPTIONS.get(compressOption));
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
		// This writes into the static defaults that every instance of this exporter shares,
		// including the fallback used for compression in setBatikTranscoderHints.
		defaultProperties.setProperties(newProperties);
	}
}
