package nl.fendefen.syntree.hierarchicalmodel.exporters.freehep.graphicsio.emf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.gvt.font.AWTGVTFont;
import org.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import org.freehep.graphics2d.font.FontUtilities;
import org.freehep.graphicsio.emf.EMFGraphics2D;

@SuppressWarnings("unchecked")
public class BatikEMFGraphics2D extends EMFGraphics2D {

    /**
	 * Constructor.
	 *
	 * @param file the file.
	 * @param size the dimension
	 * @throws FileNotFoundException if the file is not found.
	 */
	public BatikEMFGraphics2D(File file, Dimension size) throws FileNotFoundException {
       this(new FileOutputStream(file), size);
    }

    /**
	 * Constructor.
	 *
	 * @param file the file.
	 * @param component the component
	 * @throws FileNotFoundException if the file is not found.
	 */
	public BatikEMFGraphics2D(File file, Component component) throws FileNotFoundException {
       this(new FileOutputStream(file), component);
    }

	/**
	 * Constructor.
	 *
	 * @param os the OutputStream.
	 * @param size the dimension
	 */
	public BatikEMFGraphics2D(OutputStream os, Dimension size) {

		super(os, size);
		setDeviceIndependent(true);
    }

    /**
	 * Constructor.
	 *
	 * @param os the OutputStream.
	 * @param component the component
	 */
	public BatikEMFGraphics2D(OutputStream os, Component component) {

    	super(os, component);
    	setDeviceIndependent(true);
    }
	
	/**
	 * Copy constructor for {@link #create()}.
	 *
	 * @param graphics the graphics to copy.
	 * @param doRestoreOnDispose whether disposing the copy restores the saved state.
	 */
	protected BatikEMFGraphics2D(BatikEMFGraphics2D graphics, boolean doRestoreOnDispose) {
		super(graphics, doRestoreOnDispose);
	}

	/**
	 * Returns a copy that is a BatikEMFGraphics2D too, so that painting through it keeps the
	 * overrides of this class.
	 *
	 * @see org.freehep.graphicsio.emf.EMFGraphics2D#create()
	 */
	@Override
	public Graphics create() {
		try {
			writeGraphicsSave();
		} catch (IOException e) {
			handleException(e);
		}
		return new BatikEMFGraphics2D(this, true);
	}

	/**
	 * @see org.freehep.graphicsio.emf.EMFGraphics2D#create(double, double, double, double)
	 */
	@Override
	public Graphics create(double x, double y, double width, double height) {
		BatikEMFGraphics2D graphics = (BatikEMFGraphics2D) create();
		graphics.translate(x, y);
		graphics.clipRect(0, 0, width, height);
		return graphics;
	}

	/**
	 * @see org.freehep.graphicsio.emf.EMFGraphics2D#writeImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform, java.awt.Color)
	 */
    @Override
    protected void writeImage(RenderedImage image, AffineTransform xform, Color bkg) throws IOException {

    	// we check for null transform
    	if (xform == null) {
    		xform = new AffineTransform();
    	}
    	
    	// call super
    	super.writeImage(image, xform, bkg);
    }
    
    /**
	 * @see org.freehep.graphicsio.emf.EMFGraphics2D#writeString(java.lang.String, double, double)
	 */
    @Override
    public void writeString(String string, double x, double y) throws IOException {

    	// scale font size according to transform
    	Font oldFont = getFont();
    	Map attributes = FontUtilities.getAttributes(oldFont);
    	AffineTransform curTrans = getTransform();
    	float fontSize = (float) (oldFont.getSize2D() / (curTrans.getScaleX()) - (curTrans.getScaleX() / 10.0));
    	
    	// adjust the font size by the export scale factor
    	String scaleFactor = getProperty(BatikEMFExportFileType.GRAPHICS_SCALE_FACTOR);
    	if (scaleFactor != null) {
    		fontSize *= Double.parseDouble(scaleFactor);
    	}
    	attributes.put(TextAttribute.SIZE, fontSize);
    	Font scaledFont = new Font(attributes);
    	setFont(scaledFont);

    	// super
    	super.writeString(string, x, y);
    	setFont(oldFont);
    }
    
    /**
	 * @see org.freehep.graphicsio.emf.EMFGraphics2D#drawString(java.text.AttributedCharacterIterator, float, float)
	 */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {

         if (isProperty(TEXT_AS_SHAPES)) {
             TextLayout tl = new TextLayout(iterator, getFontRenderContext());
             tl.draw(this, x, y);
         }
         else {

         	Font font = getFont();
         	Map attributes = FontUtilities.getAttributes(font);
         	StringBuffer sb = new StringBuffer();

         	for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
         		Map theAttribs = new HashMap(attributes);
         		theAttribs.keySet().removeAll(iterator.getAttributes().keySet());
         		boolean areEqual = attributes.equals(iterator.getAttributes());
         		boolean isUnEqualAttribIgnorable = false;

         		if (!areEqual && theAttribs.size() == 1) {
         			Object unEqualAttrib = theAttribs.keySet().toArray()[0];
         			if (unEqualAttrib instanceof AttributedCharacterIterator.Attribute) {
         				AttributedCharacterIterator.Attribute attrib = (AttributedCharacterIterator.Attribute) unEqualAttrib;
         				isUnEqualAttribIgnorable = attrib.equals(GVTAttributedCharacterIterator.TextAttribute.FLOW_REGIONS);
         			}
         		}
         		if (!areEqual && (areEqual || !isUnEqualAttribIgnorable)) {
         			if (sb.length() > 0) {
         				drawString(sb.toString(), x, y);
         				TextLayout tl = new TextLayout(sb.toString(), attributes, getFontRenderContext());
         				x += Math.max(tl.getAdvance(), (float) tl.getBounds().getWidth());
         			}
         			sb = new StringBuffer();
         			sb.append(c);
         			attributes = iterator.getAttributes();
                    Map newAttribs = new HashMap(attributes);
                    // see if we have GVTFont.
                    AWTGVTFont gvtFont = (AWTGVTFont) newAttribs.get(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT);
                    if(gvtFont != null) {
                       newAttribs.put(TextAttribute.FAMILY, gvtFont.getFamilyName());
                       newAttribs.put(TextAttribute.SIZE, gvtFont.getSize());
                    }
         			Font newFont = new Font(newAttribs);
         			setFont(newFont);
         		}
         		else {
         			sb.append(c);
         		}
         	}
         	if (sb.length() > 0) {
         		drawString(sb.toString(), x, y);
         	}
         	setFont(font);
        }
    }
}
