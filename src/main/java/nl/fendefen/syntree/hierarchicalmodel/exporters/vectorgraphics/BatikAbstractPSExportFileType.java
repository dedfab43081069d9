package nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.OptionJRadioButton;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.fop.render.ps.AbstractPSTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Base for PostScript-family exports. Subclasses supply the transcoder through
 * getPostScriptTranscoder. Settings come from the export properties and fall back to
 * defaultProperties.
 */
public abstract class BatikAbstractPSExportFileType
	extends BatikAbstractExportFileType
{
    /**
     * Separation character used to distinguish font triplets.
     */
    public static final String FONT_TRIPLET_SEPARATION_CHAR = ",";
    
    /**
     * Prefix used for the keys in the properties.
     */
    private final static String OPTIONS_ROOT = BatikAbstractPSExportFileType.class.getName();

    /**
     * Key for a property to mark the exported image as transparent (so background is suppressed).
     */ 
     public final static String PS_TRANSPARENT_BACKGROUND =  BatikAbstractExportFileType.class.getName() + "." + "Transparent";
    /**
     * Key to save a boolean indicating whether PostScript images should contain embedded fonts.
     */
    public final static String PS_EMBED_FONTS = OPTIONS_ROOT + ".PSEmbedFonts";
    /**
     * Key to save a boolean indicating whether text should be converted to shapes.
     */
    public final static String PS_TEXT_AS_SHAPES = OPTIONS_ROOT + ".PSTextAsShapes";
	
   
    /**
     * A set of default properties for PostScript exports.
     */
    protected static final UserProperties defaultProperties = new UserProperties();
    static {
	// Defaults: keep text as text and embed fonts. This map is static, so it is shared by every
	// instance and subclass.
	defaultProperties.setProperty(PS_TEXT_AS_SHAPES, false);
	defaultProperties.setProperty(PS_EMBED_FONTS, true);
    }
    
    
    /**
     * Postscript transcoder instance
     */
    protected AbstractPSTranscoder psTranscoder = null;
    
    public BatikAbstractPSExportFileType() {
	super();
    }
    
    /**
     * @see org.freehep.graphicsio.ExportFileType#getMIMETypes()
     */
    @Override
    public String[] getMIMETypes() {
        return new String[] { "application/postscript"};
    }
    /**
     * Export the scalable vector graphics source with Apache Batik to the output stream for which this FreeHEP export file type is used.
     * Fonts are embedded first when the embed fonts option is set.
     * @see org.freehep.graphicsio.ExportFileType#export()
     */
    @Override
    public void export()
	throws IOException {
	// The source must be a JSVGComponent holding an SVG document, otherwise an IOException is
	// thrown.
	if(source instanceof JSVGComponent) {
	    JSVGComponent sourceComponent = (JSVGComponent)source;
	    if(sourceComponent.getSVGDocument() != null) {
	    
		// Progress goes to 8 here and 16 more once the transcoder is configured. The rest is left
		// to the inherited export.
		progressDialog.setProgress(8);
		progressDialog.setNote("Setting up font embedding...");
	    
	    try {
		// prepare options for transcoding
		
		DefaultConfiguration config = new DefaultConfiguration("cfg");
		
		// prepare font embedding
		
		 String fontEmbedding =  properties.getProperty(PS_EMBED_FONTS);
		 // An unset option falls back to the default, which is true.
		 if (fontEmbedding == null) {
		     fontEmbedding = defaultProperties.getProperty(PS_EMBED_FONTS);
		 }
		 // embed fonts:
		 if(Boolean.parseBoolean(fontEmbedding)) {
			// Fonts must be added to config before the transcoder is configured with it, or they
			// would be ignored.
			setupFontEmbedding(config, sourceComponent.getSVGDocument());
		 }
		
		// only export when the export has not been canceled in the mean time
		if(!progressDialog.isCanceled()) {
		    // configure the PostScript transcoder
	    		psTranscoder.configure(config);
	    		
	    		progressDialog.setProgress(progressDialog.getProgress()+16);
	    		
	    		// The transcoder comes from getBatikTranscoder, so psTranscoder must have been
	    		// created in beginExport.
	    		super.export(); // transcoder ready, do actual export
		    }
		} catch(Exception ce) {
		    // Any failure, including one during font setup, is rethrown as an IOException with the
		    // cause kept. A fallback text is used when the cause has no message.
		    ce.printStackTrace();
		    throw new IOException("A system error occurred while generating the configuration for the embedding or referencing of used fonts.\nExporting is aborted.\nPlease contact the developers of SynTree with this error message and cause.\n" + (ce.getMessage() == null ? "Exception was caught and rethrown:" : ce.getMessage()), ce);
		}
	    } else
	    	throw new IOException("Source cannot be exported to the " + getDescription() + ".\nCannot interprete source format. Source is a JSVGComponent instance from the Apache Batik library, but does not contain a SVGDocument instance.\nExporting cannot continue.");
	    
	} else
	    throw new IOException("Source cannot be exported to the " + getDescription() + ".\nCannot interprete source format. Source should be a JSVGComponent instance from the Apache Batik library.\nExport cannot continue.");
    }
    
    /**
     * After this a new export needs beginExport again to get a transcoder.
     */
    @Override
    public void endExport() {
	// Destroy the transcoder reference
	psTranscoder = null;
	super.endExport();
    }
    
    /*
     * @see org.freehep.graphicsio.ExportFileType#createOptionPanel()
     */
    @Override
    public JPanel createOptionPanel(Properties theOptions) {
    	// The passed options take priority, and unset keys fall back to the defaults.
    	UserProperties options = new UserProperties(theOptions, getDefaultProperties());
    	
    	OptionPanel fontPanel = new OptionPanel(null);
        // All three choices share one group, so choosing shapes deselects the embed options even
        // though it uses a different key.
        ButtonGroup radioGroup = new ButtonGroup();
        
        // The "false" fallback only applies when neither the options nor the defaults hold the
        // key. With the defaults above, embedding is on.
        boolean useFontEmbedding = new Boolean(options.getProperty(PS_EMBED_FONTS,"false"));
        
        OptionJRadioButton noEmbedRadio = new OptionJRadioButton(PS_EMBED_FONTS, "No, substitute with defaults", !useFontEmbedding);
        noEmbedRadio.setOpaque(false);
        noEmbedRadio.setToolTipText("Fonts are substituted with default PDF font set (e.g. serif, sans or times etc., smallest file size). Default: unchecked.");
        radioGroup.add(noEmbedRadio);
        
        OptionJRadioButton embedRadio = new OptionJRadioButton(PS_EMBED_FONTS, "Yes, embed them to keep original characters", useFontEmbedding);
        embedRadio.setOpaque(false);
        embedRadio.setToolTipText("<html>Embeds used font types for OS independent viewing (retains text selectability, largest file size). Default: checked.</html>");
        radioGroup.add(embedRadio);
        
        OptionJRadioButton shapesRadio = new OptionJRadioButton(PS_TEXT_AS_SHAPES, "Yes, convert characters to shapes",
                						    new Boolean(options.getProperty(PS_TEXT_AS_SHAPES,"false")).booleanValue());
        
        shapesRadio.setOpaque(false);
        shapesRadio.setToolTipText("<html>Converts all text to geometric shapes (looses selectability, medium file size). Default: unchecked.</html>");
        radioGroup.add(shapesRadio);
        
        // Label in row 0 and radio buttons in rows 1 to 3 of column 0. The bracketed values are
        // insets.
        fontPanel.add(new JLabel("Preserve used fonts:"),"0 * [5 5 0 0] w");
        fontPanel.add(noEmbedRadio,"0 1 [0 5 0 0] w");
        fontPanel.add(embedRadio,"0 2 [0 5 0 0] w");
        fontPanel.add(shapesRadio,"0 3 [0 5 5 0] w");
        
        return fontPanel;
    }
    
    /**
     * Updates the Batik transcoder hint Map with the PostScript specific text settings.
     * 
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType#setBatikTranscoderHints(java.util.Properties, java.util.Map)
     */
    @Override
    public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints){
	super.setBatikTranscoderHints(freeHEPExportOptions, hints);
	
	// TEXT SETTINGS
	
	Properties props = getDefaultProperties();
	
	// get setting for text conversion to shapes, falling back to the default when not set
	String textAsShapes = freeHEPExportOptions.getProperty(PS_TEXT_AS_SHAPES);
	if(textAsShapes == null)
	    textAsShapes = props.getProperty(PS_TEXT_AS_SHAPES);
	// true makes the transcoder draw text as shapes. A null value would give false through
	// Boolean.valueOf.
	hints.put(PDFTranscoder.KEY_STROKE_TEXT, Boolean.valueOf(textAsShapes));
    }

    /*
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType#getDefaultProperties()
     * Returns the PostScript default properties layered over the inherited default properties.
     */
    @Override
    public Properties getDefaultProperties() {
	// PostScript defaults are consulted first and inherited defaults fill the rest. Each call
	// builds a new object.
	UserProperties props = new UserProperties(defaultProperties, super.getDefaultProperties());
	return props;
    }
    
    /*
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType#setDefaultProperties(java.util.Properties)
     */
    @Override
    public void setDefaultProperties(Properties newProperties) {
	// This changes the static defaults, so every PostScript export type sees the change.
	defaultProperties.setProperties(newProperties);
    }
    
    /**
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType#setExportFormatFontEmbedSpecifics(org.apache.avalon.framework.configuration.DefaultConfiguration)
     */
    @Override
    public void setExportFormatFontEmbedSpecifics(DefaultConfiguration fontConfig) {
	// Fonts are embedded with single-byte encoding for PostScript output.
	fontConfig.setAttribute("encoding-mode","single-byte");
    }
    
    /**
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType#getBatikTranscoder()
     */
    @Override
    protected SVGAbstractTranscoder getBatikTranscoder() {
	return getPostScriptTranscoder();
    }
    
    /**
     * @return the PostScript transcoder to use.
     */
    protected abstract AbstractPSTranscoder getPostScriptTranscoder();
    
	
}
