/*
 * Adds PDF output to the Batik-based export flow. The inherited export drives whatever transcoder
 * getBatikTranscoder returns, and that transcoder exists only between beginExport and endExport.
 * export checks that the source is a JSVGComponent holding an SVG document, optionally builds a
 * FOP font configuration for embedding, applies it and hands over to the base class. Each option
 * is read from the export properties first and falls back to the shared static defaults.
 * setBatikTranscoderHints turns the text-as-shapes, transparency and background colour options
 * into transcoder hints, and createOptionPanel offers them to the user.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.BackgroundOptionsPanel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.OptionJRadioButton;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.batik.bridge.DefaultFontFamilyResolver;
import org.apache.batik.bridge.FontFamilyResolver;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

public class BatikPDFExportFileType extends BatikAbstractExportFileType {
	public static final String FILE_TYPE_DESCRIPTION = "SynTree - Portable Document Format (PDF)";
	
	private static final String OPTIONS_ROOT = BatikPDFExportFileType.class.getName();
	
	/**
	 * The key uses the base class name rather than OPTIONS_ROOT, the same prefix createOptionPanel
	 * passes to BackgroundOptionsPanel.
	 */
	public static final String PDF_TRANSPARENT_BACKGROUND = BatikAbstractExportFileType.class.getName() + "." + "Transparent";
	public static final String PDF_EMBED_FONTS = OPTIONS_ROOT + ".PDFEmbedFonts";
	public static final String PDF_TEXT_AS_SHAPES = OPTIONS_ROOT + ".PDFTextAsShapes";
	
	/**
	 * Static, so these defaults are shared by every instance, and setDefaultProperties changes
	 * them for all of them.
	 */
	protected static final UserProperties defaultProperties = new UserProperties();
	
	static {
		defaultProperties.setProperty(PDF_TRANSPARENT_BACKGROUND, true);
		defaultProperties.setProperty(PDF_TEXT_AS_SHAPES, false);
		defaultProperties.setProperty(PDF_EMBED_FONTS, true);
	}
		
	/**
	 * Set in beginExport and cleared in endExport, so getBatikTranscoder returns null outside an
	 * export.
	 */
	protected PDFTranscoder pdfTranscoder = null;

	
	@Override
	public String getDescription() {
		return FILE_TYPE_DESCRIPTION;
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "pdf" };
	}

	@Override
	public String[] getMIMETypes() {
		return new String[] { "application/pdf" };
	}

	@Override
	protected SVGAbstractTranscoder getBatikTranscoder() {
		return pdfTranscoder;
	}

	@Override
	public void beginExport() {
		super.beginExport();
		pdfTranscoder = new PDFTranscoder() {
			// Text drawn as shapes needs Batik's own fonts: FOP gives none for PostScript,
			// and its PDF fonts cannot be drawn as shapes.
			@Override
			protected FOPTranscoderUserAgent createUserAgent() {
				return new FOPTranscoderUserAgent() {
					@Override
					public FontFamilyResolver getFontFamilyResolver() {
						return isTextStroked() ? DefaultFontFamilyResolver.SINGLETON : super.getFontFamilyResolver();
					}
				};
			}
		};
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void export() throws IOException {
		if(source instanceof JSVGComponent) {
			JSVGComponent sourceComponent = (JSVGComponent)source;
			if(sourceComponent.getSVGDocument() != null) {
				
				try {
					DefaultConfiguration config = new DefaultConfiguration("cfg");
					
					// A missing key falls back to the static defaults, where embedding is true.
					String fontEmbedding = properties.getProperty(PDF_EMBED_FONTS);
					if (fontEmbedding == null) {
						fontEmbedding = defaultProperties.getProperty(PDF_EMBED_FONTS);
					}
					
					// Only "true" in any letter case enables embedding, so a value such as "yes"
					// disables it.
					if(Boolean.parseBoolean(fontEmbedding)) {
						setupFontEmbedding(config, sourceComponent.getSVGDocument());
					}
					
					// If the user cancelled the progress dialog, export returns normally without
					// writing anything and without raising an error.
					if(!progressDialog.isCanceled()) {
						pdfTranscoder.configure(config);
						// Advances the progress bar by 16 before the base class transcodes.
						progressDialog.setProgress(progressDialog.getProgress()+16);
						super.export();
					} //else do not continue
				} catch(Exception ce) {
					// Any exception from the try block is rewrapped with the font-configuration
					// message, including an IOException from super.export. The original exception
					// stays available as the cause.
					ce.printStackTrace();
					throw new IOException(
							"A system error occurred while generating the configuration for the embedding or referencing of used fonts.\n" +
							"Exporting is aborted.\n" +
							"Please contact the developers of SynTree with this error message and cause.\n" +
							(ce.getMessage()==null?"Exception was caught and rethrown:":ce.getMessage()), ce);
				}
			} else {
				throw new IOException(
						"Source cannot be exported to the "+getDescription()+".\n" +
						"Cannot interprete source format. Source is a JSVGComponent instance from the Apache Batik library, but does not contain a SVGDocument instance.\n" +
						"Exporting cannot continue.");
			}
		} else {
			throw new IOException(
					"Source cannot be exported to the "+getDescription()+".\n" +
					"Cannot interprete source format. Source should be a JSVGComponent instance from the Apache Batik library.\n" +
					"Export cannot continue.");
		}
	}
	
	@Override
	public void endExport() {
		pdfTranscoder = null;
		super.endExport();
	}
	
	@Override
	public JPanel createOptionPanel(Properties theOptions) {
		// Options the caller leaves unset fall back to getDefaultProperties, which layers the
		// static defaults over the base class defaults.
		UserProperties options = new UserProperties(theOptions, getDefaultProperties());
		OptionPanel optionsPanel = new OptionPanel();

		BackgroundOptionsPanel backgroundPanel = new BackgroundOptionsPanel(options, BatikAbstractExportFileType.class.getName(), true, null);
		backgroundPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),"Background"));
		backgroundPanel.setOpaque(false);
		
		// One group makes the three choices mutually exclusive, although they are stored under two
		// different keys.
		ButtonGroup radioGroup = new ButtonGroup();
		
		// The fallback here is "false", but it only applies when neither the options nor the
		// defaults hold the key.
		boolean useFontEmbedding = new Boolean(options.getProperty(PDF_EMBED_FONTS, "false"));
		OptionJRadioButton noEmbedRadio = new OptionJRadioButton(PDF_EMBED_FONTS, "No, substitute with defaults", !useFontEmbedding);
		noEmbedRadio.setOpaque(false);
		noEmbedRadio.setToolTipText("Fonts are substituted with default PDF font set (e.g. serif, sans or times etc., smallest file size). Default: unchecked.");
		radioGroup.add(noEmbedRadio);
		
		OptionJRadioButton embedRadio = new OptionJRadioButton(PDF_EMBED_FONTS, "Yes, embed them to keep original characters", useFontEmbedding);
		embedRadio.setOpaque(false);
		embedRadio.setToolTipText("<html>Embeds used font types for OS independent viewing (retains text selectability, largest file size). Default: checked.</html>");
		radioGroup.add(embedRadio);
		
		OptionJRadioButton shapesRadio = new OptionJRadioButton(PDF_TEXT_AS_SHAPES, "Yes, convert characters to shapes", new Boolean(options.getProperty(PDF_TEXT_AS_SHAPES, "false")));
		shapesRadio.setOpaque(false);
		shapesRadio.setToolTipText("<html>Converts all text to geometric shapes (looses selectability, medium file size). Default: unchecked.</html>");
		radioGroup.add(shapesRadio);
		
		optionsPanel.add(new JLabel("Preserve used fonts:"), "0 1 [5 5 0 0] w");
		optionsPanel.add(noEmbedRadio, "0 2 [0 5 0 0] w");
		optionsPanel.add(embedRadio, "0 3 [0 5 0 0] w");
		optionsPanel.add(shapesRadio, "0 4 [0 5 5 0] w");
		
		return optionsPanel;
	}
	
	@Override
	public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints) {
		super.setBatikTranscoderHints(freeHEPExportOptions, hints);
		
		// Defaults are consulted only when the export options lack a key.
		Properties props = getDefaultProperties();
		
		String textAsShapes = freeHEPExportOptions.getProperty(PDF_TEXT_AS_SHAPES);
		if(textAsShapes == null) {
			textAsShapes = props.getProperty(PDF_TEXT_AS_SHAPES);
		}
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or odd
		// value leaves text as real text.
		hints.put(PDFTranscoder.KEY_STROKE_TEXT, Boolean.valueOf(textAsShapes));
		
		String transparency = freeHEPExportOptions.getProperty(PDF_TRANSPARENT_BACKGROUND);
		if(transparency == null) {
			transparency = props.getProperty(PDF_TRANSPARENT_BACKGROUND);
		}
		
		boolean shouldBeTransparent = Boolean.parseBoolean(transparency);
		if(!shouldBeTransparent) {
			String backgrColour = freeHEPExportOptions.getProperty(BACKGROUND_COLOR);
			if(backgrColour == null) {
				backgrColour = props.getProperty(BACKGROUND_COLOR);
			}
			// The colour is stored as four integers separated by a comma and a space. For example,
			// "255, 255, 255, 255" gives opaque white. Fewer than four parts throws
			// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
			String[] splitCode = backgrColour.split(", ");
			Color color = new Color(Integer.parseInt(splitCode[0]), Integer.parseInt(splitCode[1]), Integer.parseInt(splitCode[2]), Integer.parseInt(splitCode[3]));
			hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, color);
		} else {
			// Dropping any background hint already in the map keeps the page transparent.
			hints.remove(ImageTranscoder.KEY_BACKGROUND_COLOR);
		}
	}
	
	@Override
	public Properties getDefaultProperties() {
		// A new object on each call in which the static defaults shadow the base class defaults,
		// so changes to it do not alter either source.
		UserProperties props = new UserProperties(defaultProperties, super.getDefaultProperties());
		return props;
	}
	
	@Override
	public void setDefaultProperties(Properties newProperties) {
		// Updates the static map, so every instance of this type sees the new defaults.
		defaultProperties.setProperties(newProperties);
	}
}
