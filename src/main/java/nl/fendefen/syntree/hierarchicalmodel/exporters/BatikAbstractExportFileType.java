package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.BackgroundOptionsPanel;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.components.UIProgressStatusDialog;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVG12OMDocument;
import org.apache.batik.anim.dom.SVGStylableElement;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.fop.fonts.Font;
import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsio.exportchooser.Options;
import org.freehep.graphicsbase.util.UserProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/**
 * Represents an abstract export functionality offered using the Apache Batik
 * library.
 */
public abstract class BatikAbstractExportFileType extends ExportFileType implements Exportable {

    /**
     * Added to the width and height of the area of interest in setBatikTranscoderHints, in the
     * document's user units. For example, a width of 300 becomes 302.
     */
    public static final float PADDING_HORIZONTAL = 2f, PADDING_VERTICAL = 2f;

    /**
     * Prefix for the option keys. BACKGROUND, for example, becomes the fully qualified class name
     * followed by ".Background".
     */
    private static final String OPTIONS_ROOT = BatikAbstractExportFileType.class.getName();

    public static final String EMBED_FONTS = OPTIONS_ROOT + ".EmbedFonts";

    /**
     * Unlike the other keys, the area-of-interest keys carry no class-name prefix. The static
     * block sets no default for them, so if the export options lack one, Double.parseDouble
     * receives null and throws.
     */
    public static final String AOI_X = "size-x";
    public static final String AOI_Y = "size-y";
    public static final String AOI_WIDTH = "size-w";
    public static final String AOI_HEIGHT = "size-h";

    public static final String BACKGROUND = OPTIONS_ROOT + "." + "Background";
    public static final String BACKGROUND_COLOR = OPTIONS_ROOT + "." + "BackgroundColor";

    /**
     * Static, so it is shared by every instance and every subclass. setDefaultProperties and
     * callers of getDefaultProperties change the defaults of all Batik formats at once.
     */
    protected static final UserProperties defaultProperties = new UserProperties();

    static {
        // The background is off by default. The white colour is used only once the background is
        // switched on.
        defaultProperties.setProperty(BACKGROUND, false);
        defaultProperties.setProperty(BACKGROUND_COLOR, Color.WHITE);
    }
    /**
     * The current target output stream.
     */
    protected OutputStream outputStream = null;
    /**
     * The current source component.
     */
    protected Component source = null;
    /**
     * The current parent component.
     */
    protected Component parent = null;
    /**
     * The current export properties.
     */
    protected Properties properties = null;
    /**
     * The current desired creator.
     */
    protected String creator = null;
    /**
     * A time bar like window that displays the export progress.
     */
    protected UIProgressStatusDialog progressDialog = null;

    /**
     * Writes the given source component to the output stream. If FreeHEP
     * properties have been specified using the traditional mechanism of
     * FreeHEP, these will be used to filter the generated document.<br>
     * <br>
     * This method calls the abstract method
     * (abstract Transcoder getBatikTranscoder()) to construct an
     * appropriate Batik Transcoder. This Transcoder will be used to
     * export the graphical subdocument in the JSVGComponent source.<br>
     * <br>
     * Note that Batik Transcoders only use the SVGDocument instance, that
     * can be extracted from JSVGComponent instances from the Batik library. If
     * another source component is given, export will fail.
     *
     * @param os The output stream to write in.
     * @param theSource The source component. This should be a JSVGComponent
     * instance containing a valid SVGDocument instance.
     * @param theParent The parent of the source.
     * @param theProperties The currently selected export properties.
     * @param theCreator The specified creator of the file.
     * @throws java.io.IOException If the parameters are not valid for the
     * export to this format.
     */
    @Override
    public void exportToFile(OutputStream os, Component theSource, Component theParent, Properties theProperties, String theCreator) throws IOException {
        // The arguments are stored in fields because beginExport, export and endExport take no
        // parameters. The steps must run in this order, since export and endExport use the
        // progress dialog created by beginExport. If export throws, endExport is not reached.
        outputStream = os;
        source = theSource;
        parent = theParent;
        properties = theProperties;
        creator = theCreator;
        beginExport();
        export();
        endExport();
    }

    /**
     * Exporting multiple source components to a single output stream is not
     * supported; this method always throws an IOException.
     *
     * @param os The output stream to write in.
     * @param target The source components.
     * @param parent The parent of the source.
     * @param properties The currently selected export properties.
     * @param creator The specified creator of the file.
     * @throws java.io.IOException Always.
     */
    @Override
    public void exportToFile(OutputStream os, Component[] target, Component parent, Properties properties, String creator) throws IOException {
        throw new IOException("Exporting multiple sources to a single file is not supported.");
    }

    /**
     * Opens an output stream to the file and delegates to the output stream
     * variant for multiple source components, which is not supported.
     *
     * @param file The output file.
     * @param target The source components.
     * @param parent The parent of the source.
     * @param properties The currently selected export properties.
     * @param creator The specified creator of the file.
     * @throws java.io.IOException If the file cannot be opened, or because
     * exporting multiple sources is not supported.
     */
    @Override
    public void exportToFile(File file, Component[] target, Component parent, Properties properties, String creator) throws IOException {
        // The array variant always throws, so this method never completes normally.
        OutputStream os = new FileOutputStream(file);
        try {
            exportToFile(os, target, parent, properties, creator);
        } finally {
            os.close();
        }
    }

    /**
     * Begins the export process. This opens a progress bar cancel dialog.
     */
    @Override
    public void beginExport() {
        // The progress range is 0 to 100. The export steps add 8 + 8 + 10 + 40 = 66, and endExport
        // sets 100 only on completion.
        progressDialog = new UIProgressStatusDialog(parent, "Exporting...", "Initializing...", UIProgressStatusDialog.getIcon("Info: "), 0, 100);
        progressDialog.setMillisToDecideToPopup(0);
        progressDialog.setMillisToPopup(0);
    }

    /**
     * The transcoder works on an SVG 1.2 copy, never on the document shown in the component. The
     * new document already has an empty svg root. It must be removed first, because a DOM document
     * may hold only one document element.
     */
    private static Document cloneDoc(Document src) {
        SVG12DOMImplementation impl = (SVG12DOMImplementation) SVG12DOMImplementation.getDOMImplementation();
        SVG12OMDocument newDoc = (SVG12OMDocument) impl.createDocument("http://www.w3.org/2000/svg", "svg", null);
        newDoc.setIsSVG12(true);
        newDoc.removeChild(newDoc.getDocumentElement());
        // A deep import copies the whole element subtree into the new document and leaves the
        // source document unchanged.
        Node cloned = newDoc.importNode(src.getDocumentElement(), true);
        newDoc.appendChild(cloned);

        return newDoc;
    }

    /**
     * Exports the source component to the output stream using the Batik
     * transcoder returned by getBatikTranscoder(). Transcoding errors are
     * reported in the progress dialog.
     *
     * @throws java.io.IOException Thrown if the source is not a JSVGComponent
     * containing an SVGDocument.
     */
    @Override
    public void export() throws IOException {
        // Only a JSVGComponent holding an SVGDocument is accepted. Any other source raises an
        // IOException before anything is written.
        if (source instanceof JSVGComponent) {
            JSVGComponent sourceComponent = (JSVGComponent) source;
            if (sourceComponent.getSVGDocument() != null) {
                progressDialog.setNote("Initialising input document...");
                TranscoderInput input = new TranscoderInput(cloneDoc(sourceComponent.getSVGDocument()));
                // Cancellation is checked only between steps. A cancel pressed during transcode is
                // seen after it returns, when the output has already been written.
                if (progressDialog.isCanceled()) {
                    return;
                }
                progressDialog.setProgress(progressDialog.getProgress() + 8);
                progressDialog.setNote("Initialising output file...");
                TranscoderOutput output = new TranscoderOutput(outputStream);
                if (progressDialog.isCanceled()) {
                    return;
                }
                progressDialog.setProgress(progressDialog.getProgress() + 8);
                progressDialog.setNote("Setting selected export properties...");
                SVGAbstractTranscoder transcoder = getBatikTranscoder();
                // The hints are derived from the properties stored by exportToFile.
                Map hints = new HashMap();
                setBatikTranscoderHints(properties, hints);
                transcoder.setTranscodingHints(hints);
                if (progressDialog.isCanceled()) {
                    return;
                }
                progressDialog.setProgress(progressDialog.getProgress() + 10);
                progressDialog.setNote("Writing output file...");

                // Transcoding exceptions are shown in the progress dialog and not rethrown.
                // exportToFile therefore returns normally and endExport still runs.
                try {
                    transcoder.transcode(input, output);
                    progressDialog.setProgress(progressDialog.getProgress() + 40);
                    if (progressDialog.isCanceled()) {
                        return;
                    }
                } catch (Exception te) {
                    te.printStackTrace();
                    progressDialog.showException(new IOException("Error: " + te.getMessage(), te.getCause()));
                    return;
                }
            } else {
                throw new IOException("Source cannot be exported to the " + getDescription() + ".\n" + "Cannot interprete source format. Source is a JSVGComponent instance from the Apache Batik library, but does not contain a SVGDocument instance.\n" + "Exporting cannot continue.");
            }
        } else {
            throw new IOException("Source cannot be exported to the " + getDescription() + ".\n" + "Cannot interprete source format. Source should be a JSVGComponent instance from the Apache Batik library.\n" + "Export cannot continue.");
        }
    }

    /**
     * Cleanup function for the export process. Shows the final status in the
     * progress dialog and enables its close button.
     */
    @Override
    public void endExport() {
        // Warnings take precedence. The note reports completion and progress jumps to 100 even if
        // the dialog was cancelled or holds errors.
        if (progressDialog.hasWarnings()) {
            progressDialog.setNote("Exporting was completed with warnings. For details see below.");
            progressDialog.setProgress(100);
        } else {
            // On an abort, progress stays where the last finished step left it.
            if (progressDialog.isCanceled()) {
                if (progressDialog.hasErrors()) {
                    progressDialog.setNote("Exporting was aborted because of errors. For details see below.");
                } else {
                    progressDialog.setNote("Exporting was aborted manually.");
                }
            } else {
                progressDialog.setNote("Exporting was completed succesfully.");
                progressDialog.setProgress(100);
            }
        }
        // Either button may be null, so each is touched only when present.
        if (progressDialog.getCloseButton() != null) {
            progressDialog.getCloseButton().setEnabled(true);
        }
        if (progressDialog.getCancelButton() != null) {
            progressDialog.getCancelButton().setEnabled(false);
        }
    }

    /**
     * For this implementation it returns a suitable Transcoder for the export
     * action that will be fired.
     */
    protected abstract SVGAbstractTranscoder getBatikTranscoder();

    /**
     * Returns true if this format has an option panel.
     */
    @Override
    public boolean hasOptionPanel() {
        return true;
    }

    /**
     * Creates a new option panel containing the background options.
     */
    @Override
    public JPanel createOptionPanel(Properties theOptions) {
        // Values in theOptions take priority. Keys missing there fall back to the shared defaults.
        UserProperties options = new UserProperties(theOptions, getDefaultProperties());
        OptionPanel optionsPanel = new OptionPanel();
        optionsPanel.add(new BackgroundOptionsPanel(options, BatikAbstractExportFileType.OPTIONS_ROOT, false), "0 0 [5 5 5 5] wt");
        optionsPanel.add("0 * wh", new JLabel());
        return optionsPanel;
    }

    /**
     * Writes the changed options of the given option panel into the Properties
     * instance. If the given option panel does not implement the Options
     * interface, an error is reported and false is returned.
     */
    @Override
    public boolean applyChangedOptions(JPanel optionPanel, Properties options) {
        boolean isSuccesful = false;
        if (optionPanel instanceof Options) {
            isSuccesful = ((Options) optionPanel).applyChangedOptions(options);
        } else {
            // The failure is reported both to the user and on standard error. The method returns
            // false, so the caller knows no option was applied.
            Exception cause = new Exception(getClass() + ": " + "applyChangedOptions(...), optionPanel argument does not implement Options interface." + " It is of type " + optionPanel.getClass());
            Exception e = new Exception("Error: An application error occurred while trying to apply the changed options. Options not changed. " + "Please contact SynTree development with this message and details below.", cause);
            UIUtilities.handleException(e, source, null);

            System.err.println(getClass() + ": applyChangedOptions(...), " + "panel does not implement Options interface.");
        }
        return isSuccesful;
    }

    /**
     * To get the default properties. The original returned instance is
     * returned, for ease of use more than threadsafety.
     */
    public Properties getDefaultProperties() {
        // Returns the shared static instance itself, not a copy.
        return defaultProperties;
    }

    /**
     * Copies the given properties to the default properties.
     */
    public void setDefaultProperties(Properties newProperties) {
        defaultProperties.setProperties(newProperties);
    }

    /**
     * Fills the given hints map with the Batik transcoding hints (image size,
     * area of interest and background colour) specified in
     * freeHEPExportOptions, falling back to the default properties.
     */
    public void setBatikTranscoderHints(Properties freeHEPExportOptions, Map hints) {
        // Each hint comes from the export options first and from the defaults otherwise. The image
        // size is the exception: it is looked up only in the export options.
        Properties props = getDefaultProperties();
        // Set image size hints if necessary.
        String dimensions = freeHEPExportOptions.getProperty(OPTIONS_ROOT + "." + "ImageSize");
        if (dimensions != null) {
            // The size is expected as "width, height", split on a comma followed by one space. For
            // example, "640, 480" gives width 640 and height 480. Without ", " there is no second
            // element, and index 1 throws ArrayIndexOutOfBoundsException.
            String[] exportDimensions = dimensions.split(", ");
            hints.put(ImageTranscoder.KEY_WIDTH, Float.parseFloat(exportDimensions[0]));
            hints.put(ImageTranscoder.KEY_HEIGHT, Float.parseFloat(exportDimensions[1]));
        } else {
            // A missing size is reported, but the method goes on. The remaining hints are set
            // without width and height.
            UIUtilities.handleException(new Exception("Error: No image dimensions specified!\nExport aborted."), null, null);
        }

        String width;
        String height;
        String x;
        String y;

        // Set area of interest, adding padding.
        width = freeHEPExportOptions.getProperty(AOI_WIDTH);
        if (width == null) {
            width = props.getProperty(AOI_WIDTH);
        }
        height = freeHEPExportOptions.getProperty(AOI_HEIGHT);
        if (height == null) {
            height = props.getProperty(AOI_HEIGHT);
        }
        x = freeHEPExportOptions.getProperty(AOI_X);
        if (x == null) {
            x = props.getProperty(AOI_X);
        }
        y = freeHEPExportOptions.getProperty(AOI_Y);
        if (y == null) {
            y = props.getProperty(AOI_Y);
        }
        // Padding only enlarges the rectangle: x and y stay unchanged, so the extra space lies to
        // the right and at the bottom. For example, x 10, y 20, width 300, height 150 gives the
        // rectangle (10, 20, 302, 152).
        hints.put(ImageTranscoder.KEY_AOI, new Rectangle2D.Double(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(width) + PADDING_HORIZONTAL, Double.parseDouble(height) + PADDING_VERTICAL));

        // Set background colour.
        boolean showBackgroundColour = false;
        // Boolean.parseBoolean is true only for "true" in any case. Any other text switches the
        // background off.
        String background = freeHEPExportOptions.getProperty(BACKGROUND);
        if (background != null) {
            showBackgroundColour = Boolean.parseBoolean(background);
        } else if ((background = props.getProperty(BACKGROUND)) != null) {
            showBackgroundColour = Boolean.parseBoolean(background);
        }
        // The colour falls back independently of the flag. The options may switch the background
        // on while the colour still comes from the defaults.
        if (showBackgroundColour) {
            String backgroundColour = freeHEPExportOptions.getProperty(BACKGROUND_COLOR);
            if (backgroundColour != null) {
                hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, UIUtilities.parseColour(backgroundColour));
            } else {
                hints.put(ImageTranscoder.KEY_BACKGROUND_COLOR, UIUtilities.parseColour(props.getProperty(BACKGROUND_COLOR)));
            }
        }
    }

    /**
     * Call-back method for font embedding. Puts the installed fonts that the
     * labels of the document use into the font configuration, to be embedded;
     * labels whose font is not installed are set to an installed one (see
     * {@link InstalledFontsCache#getUsedAndAvailableFonts(List, Map)}). Each
     * font entry gets the format's own settings through
     * {@link #setExportFormatFontEmbedSpecifics(DefaultConfiguration)}.
     *
     * @param c The current font configuration instance.
     * @param document The svg document that will be exported.
     * @throws Exception If something has gone wrong.
     */
    public void setupFontEmbedding(DefaultConfiguration c, SVGDocument document) throws Exception {
        final List<Node> labels = new ArrayList<Node>();
        NodeList elements = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i) instanceof SVGStylableElement) {
                labels.add(elements.item(i));
            }
        }
        // The label styles may be rewritten, so the shown document is read and changed in its
        // own update thread.
        final List<Map<String, Font>> usedFonts = new ArrayList<Map<String, Font>>();
        final Exception[] failure = new Exception[1];
        Runnable collect = new Runnable() {
            public void run() {
                try {
                    usedFonts.add(InstalledFontsCache.getUsedAndAvailableFonts(labels, null));
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        };
        UpdateManager updateManager = (source instanceof JSVGComponent) ? ((JSVGComponent) source).getUpdateManager() : null;
        if (updateManager != null) {
            updateManager.getUpdateRunnableQueue().invokeAndWait(collect);
        } else {
            collect.run();
        }
        if (failure[0] != null) {
            throw failure[0];
        }

        DefaultConfiguration fonts = new DefaultConfiguration("fonts");
        for (Font font : usedFonts.get(0).values()) {
            URI fontFile = font.getFontMetrics().getFontURI();
            // The base 14 fonts have no file and need no embedding.
            if (fontFile == null) {
                continue;
            }
            DefaultConfiguration fontConfig = new DefaultConfiguration("font");
            fontConfig.setAttribute("embed-url", fontFile.toString());
            fontConfig.setAttribute("kerning", "yes");
            setExportFormatFontEmbedSpecifics(fontConfig);
            DefaultConfiguration triplet = new DefaultConfiguration("font-triplet");
            triplet.setAttribute("name", font.getFontTriplet().getName());
            triplet.setAttribute("style", font.getFontTriplet().getStyle());
            triplet.setAttribute("weight", font.getFontTriplet().getWeight());
            fontConfig.addChild(triplet);
            fonts.addChild(fontConfig);
        }
        c.addChild(fonts);
    }

    /**
     * Call-back method for format specific font embedding settings. This
     * method is empty in the default implementation and to be overridden in
     * (native font embedding) subclasses.
     * @param fontConfig The current font configuration instance.
     */
    public void setExportFormatFontEmbedSpecifics(DefaultConfiguration fontConfig) {
    }
}
