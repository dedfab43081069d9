package nl.fendefen.syntree.hierarchicalmodel.exporters.freehep.graphicsio.emf;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.Exportable;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.BackgroundOptionsPanel;
import nl.fendefen.syntree.mainview.components.UIProgressStatusDialog;

import org.apache.batik.swing.svg.JSVGComponent;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFExportFileType;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.exportchooser.OptionCheckBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Instances may be used as argument to FreeHEP's exportToFile method.
 */
public class BatikEMFExportFileType extends EMFExportFileType implements Exportable {

    /** The description for {@link #getDescription()}. */
    public static final String FILE_TYPE_DESCRIPTION = "SynTree - Windows Enhanced Metafile (EMF)";

    /** The property key which holds a scale factor if symbols should be exported with different size than the image. */
    public static final String GRAPHICS_SCALE_FACTOR = "GraphicsScaleFactor";

    /** The OutputStream */
    protected OutputStream outputStream = null;

    /** The source component. */
    protected Component source = null;

    /** The parent component. */
    protected Component parent = null;

    /** The properties. */
    protected Properties properties = null;

    /** The creator. */
    protected String creator = null;

    /** The progress dialog. */
    protected UIProgressStatusDialog progressDialog = null;
    
    /**
	 * @see org.freehep.graphicsio.AbstractVectorFileType#getGraphics(java.io.OutputStream, java.awt.Component)
	 */
    @Override
    public VectorGraphics getGraphics(OutputStream os, Component target) throws IOException {
    	return new BatikEMFGraphics2D(os, target);
    }

    /**
	 * @see org.freehep.graphicsio.AbstractVectorFileType#getGraphics(java.io.OutputStream, java.awt.Dimension)
	 */
    @Override
    public VectorGraphics getGraphics(OutputStream os, Dimension dimension) throws IOException {
    	double origWidth = dimension.width + 2.0F;
    	// we set graphics scale factor according to the width, here only.
    	String exportDimensions = properties.getProperty(AbstractVectorGraphicsIO.class.getName() + "." + "ImageSize");
    	double exportWidth = origWidth;
    	if (exportDimensions != null) {
    		String[] newDimensions = exportDimensions.split(", ");
    		exportWidth = Double.parseDouble(newDimensions[0]);
    	}
    	double scaleX = 1.0;
    	if (exportWidth != origWidth) {
    		scaleX = exportWidth / origWidth;
    	}
    	if (scaleX != 1.0) {
    		properties.setProperty(GRAPHICS_SCALE_FACTOR, String.valueOf(scaleX));
    		dimension = new Dimension((int) (exportWidth + 2.0), (int) (dimension.height * scaleX + 2.0));
    	}
    	return new BatikEMFGraphics2D(os, dimension);
    }

    /**
	 * @see org.freehep.graphicsio.InfoImpl#getDescription()
	 */
    @Override
    public String getDescription() {
    	return FILE_TYPE_DESCRIPTION;
    }

    /**
	 * Implements {@link Exportable#exportToFile(OutputStream, Component, Component, Properties, String)}
	 * and handles the creation of the progress dialog. Override {@link #beginExport()}, {@link #export()}
	 * and {@link #endExport()} to customize further.
	 *
	 * @see Exportable#exportToFile(OutputStream, Component, Component, Properties, String)
	 */
    @Override
    public void exportToFile(OutputStream os, Component theSource, Component theParent, Properties theProperties, String theCreator) throws IOException {

    	// set the members
    	outputStream = os;
    	source = theSource;
    	parent = theParent;
    	properties = theProperties;
    	creator = theCreator;

    	// call the stages of the export procedure
    	beginExport();
    	export();
    	endExport();
    }

    /**
	 * First part of export handling. Initializes the progress dialog.
	 */
    @Override
    public void beginExport() {

    	progressDialog = new UIProgressStatusDialog(parent,
    											    "Exporting...",
    											    "Initializing...",
    											    UIProgressStatusDialog.getIcon("Info: "),
    											    0, // min
    											    100 // max
    	);
    	progressDialog.setMillisToDecideToPopup(0);
    	progressDialog.setMillisToPopup(500);
    }

    /**
	 * Second part of export handling. Actually evaluates the argument component and converts the
	 * component to the corresponding graphics exporter. Updates the progress dialog.
	 *
	 * @throws IOException
	 */
    @Override
    public void export() throws IOException {

    	progressDialog.setNote("Writing EMF file...");

    	// The view's drawing is painted through the EMF graphics, in the view's update thread, so
    	// that the area of interest fills the frame of the file. Painting the component itself
    	// would only copy its on-screen image.
    	final JSVGComponent canvas = (JSVGComponent) source;
    	final VectorGraphics g = getGraphics(outputStream, new Dimension(
    			Integer.parseInt(properties.getProperty(BatikAbstractExportFileType.AOI_WIDTH)),
    			Integer.parseInt(properties.getProperty(BatikAbstractExportFileType.AOI_HEIGHT))));
    	g.setCreator(creator);
    	g.setProperties(properties);
    	g.startExport();
    	String scaleFactor = properties.getProperty(GRAPHICS_SCALE_FACTOR);
    	if (scaleFactor != null) {
    		g.scale(Double.parseDouble(scaleFactor), Double.parseDouble(scaleFactor));
    	}
    	g.translate(-Double.parseDouble(properties.getProperty(BatikAbstractExportFileType.AOI_X)),
    			-Double.parseDouble(properties.getProperty(BatikAbstractExportFileType.AOI_Y)));
    	try {
    		canvas.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(() -> canvas.getGraphicsNode().paint(g));
    	} catch (InterruptedException e) {
    		throw new IOException(e);
    	}
    	g.endExport();

    	progressDialog.setProgress(75);
    	progressDialog.setNote("Writing EMF file... complete.");
    }

    /**
	 * Last part of export handling. Notifies the progress dialog about the error state of this export
	 * and whether it was canceled or not.
	 */
    @Override
    public void endExport() {

    	// notify the progress dialog

    	if (progressDialog.hasWarnings()) {
    		progressDialog.setNote("Exporting was completed with warnings. For details see below.");
    		progressDialog.setProgress(100);
    	}
    	else if (progressDialog.isCanceled()) {

    		if (progressDialog.hasErrors()) {
    			progressDialog.setNote("Exporting was aborted because of errors. For details see below.");
    		}
    		else {
    			progressDialog.setNote("Exporting was aborted manually.");
    		}
    	}
    	else {
    		progressDialog.setNote("Exporting was completed succesfully.");
    		progressDialog.setProgress(100);
    	}

    	if (progressDialog.getCloseButton() != null) {
    	    progressDialog.getCloseButton().setEnabled(true);
    	}
    	if (progressDialog.getCancelButton() != null) {
    	    progressDialog.getCancelButton().setEnabled(false);
    	}
    }

    /**
	 * @see org.freehep.graphicsio.InfoImpl#createOptionPanel(java.util.Properties)
	 */
    @Override
    public JPanel createOptionPanel(Properties user) {

    	UserProperties options = new UserProperties(user, EMFGraphics2D.getDefaultProperties());
    	String rootKey = EMFGraphics2D.class.getName();
    	String abstractRootKey = AbstractVectorGraphicsIO.class.getName();
    	OptionPanel optionsPanel = new OptionPanel();

    	options.setProperty(abstractRootKey + "." + "ImageSize", options.getProperty(BatikAbstractExportFileType.class.getName() + "." + "ImageSize"));

	    optionsPanel.add(new JLabel("Background"), "0 0 [5 7 0 0] w");

	    BackgroundOptionsPanel backgroundPanel = new BackgroundOptionsPanel(options, rootKey, true, null);
	    backgroundPanel.setOpaque(false);
	    optionsPanel.add(backgroundPanel, "0 1 [0 5 15 0] l");

	    if (abstractRootKey != null) {

		    OptionCheckBox shapeCheckBox = new OptionCheckBox(options, abstractRootKey + "." + "TEXT_AS_SHAPES", "Convert characters to shapes");
		    shapeCheckBox.setToolTipText("<html>Converts all text to geometric shapes (looses selectability, medium file size). Default: unchecked.</html>");
		    shapeCheckBox.setOpaque(false);
		    optionsPanel.add(shapeCheckBox, "0 2 [0 5 0 0] l");
	    }

    	return optionsPanel;
    }
}
