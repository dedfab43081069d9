package nl.fendefen.syntree.mainview.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Properties;

import javax.swing.JPanel;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;

import org.apache.batik.swing.JSVGCanvas;

/**
 * This class generates preview images of how a generated SVG would be displayed
 * in a rectangle that resembles a given paper size.
 */
public class UIBatikPreviewComponent extends JPanel
{
    /**
     * This is the rendering property key for retrieving from the active
     * {@link BatikAbstractExportFileType} instance
     */
    public static final String KEY_PAPER_SIZE = "PaperSize";
    
    /**
     * This is the rendering property key for retrieving from the active
     * {@link BatikAbstractExportFileType} instance
     */
    public static final String KEY_PAPER_ORIENTATION = "PaperOrientation";
    
    /**
     * This is the constant value for the special paper size which indicates
     * that the preview generator should act as if no paper size were indicated.
     */
    public static final String PREVIEW_MEDIA_SCREEN = "Screen (1:1)";
    
    /**
     * This is the DPI used to convert the document to print format in displays
     * that have this setting configured correctly
     */
    public static final int DEFAULT_DPI_SETTING = 96;
    
    /**
     * These are the widths of the statically rendered borders of the preview
     */
    public static final float PREVIEW_BORDER_WIDTH   = 2.0F,
                              BACKGROUND_PREVIEW_BORDER_WIDTH = 2.0F,
                              MARGINS_STROKE_WIDTH   = 1.0F;
    
    /**
     * This enum indicates the paper sizes that this preview generator 
     * anticipates.
     */
    public static enum PaperSizes
    {
        /**
         * Each constant starts with a default PageFormat. The static block below gives it its size
         * in inches, because enum constants are created before that block runs.
         */
        A0 ("A0",                   (new PageFormat())),
        A1 ("A1",                   (new PageFormat())),
        A2 ("A2",                   (new PageFormat())),
        A3 ("A3",                   (new PageFormat())),
        A4 ("A4",                   (new PageFormat())),
        A5 ("A5",                   (new PageFormat())),
        LETTER ("(US) Letter",      (new PageFormat()));
        
        
        /**
         * Rendering property values are matched against this display name.
         */
        protected String name = null;
        
        /**
         * This holds the paper size in inches, not points, so it is only meaningful through
         * getPaper.
         */
        protected PageFormat paper = null;
        
        static {
            //Paper sizes are set in inches; they are converted to pixels
            //when requested
            Paper paper = new Paper();
            
            //A0 => 841mm * 1189mm = 33.11in * 46.81in => width is minor
            paper.setSize(33.11, 46.81);
            A0.setPaper(paper);
            
            //A1 => 594mm * 841mm = 23.39in * 33.11in
            paper = new Paper();
            paper.setSize(23.39, 33.11);
            A1.setPaper(paper);
            
            //A2 => 420mm * 594mm = 16.54in * 23.39in
            paper = new Paper();
            paper.setSize(16.54, 23.39);
            A2.setPaper(paper);
            
            //A3 => 297mm * 420mm = 11.69 * 16.54in
            paper.setSize(11.69, 16.54);
            A3.setPaper(paper);
            
            //A4 => 210mm * 297mm = 8.27in * 11.69in
            paper = new Paper();
            paper.setSize(8.27, 11.69);
            A4.setPaper(paper);
            
            //A5 => 148mm * 210mm = 5.83in * 8.27in
            paper = new Paper();
            paper.setSize(5.83, 8.27);
            A5.setPaper(paper);
            
            //LETTER => 8.5in x 11in
            paper = new Paper();
            paper.setSize(8.5, 11.0);
            LETTER.setPaper(paper);
        }
        
        
        
        
        
        PaperSizes (String theName, PageFormat thePaper)
        {
            this.name = theName;
            this.paper = thePaper;
        }
        

        
        
        
        
        /**
         * Only the paper is replaced; the PageFormat keeps its portrait orientation.
         */
        protected void setPaper (Paper paperSize)
        {
            this.paper.setPaper(paperSize);
        }
        
        
        
        
        
        /**
         * Returns the user-indicated name of this paper size.
         *
         * @return A string representing the name of this paper 
         */
        public String getName()
        {
            return this.name;
        }
        
        
        
        /**
         * Returns the dimensions of this paper size in pixels based on the 
         * number of dots on an inch supposed for a particular display. 
         *
         * @param DPI The number of dots on an inch that the dimensions of the
         *            paper size should be determined for; the returned paper
         *            size has page margins of one inch on every side
         *
         * @return This paper size but expressed in pixels, with one-inch page 
         *         margins. Note that the {@link PageFormat} object returned
         *         by this method should not be used in java printer-related 
         *         classes as it was determined based on the given DPI.
         */
        public PageFormat getPaper (int DPI)
        {
            //Return paper size with default 1-inch page margin displayed
            return getPaper(DPI, 1, 1, 1, 1);
        }
        
        
        
        /**
         * Returns the dimensions of this paper size in pixels based on the 
         * number of dots on an inch supposed for a particular display. Note
         * that this method also accepts paper margins to take into 
         * consideration.
         *
         * @param DPI The number of dots on an inch that the dimensions of the
         *            paper size should be determined for
         *
         * @param marginTop The size of the top page margin in inches.
         *
         * @param marginLeft The size of the left page margin in inches.
         *
         * @param marginBottom The size of the bottom page margin in inches.
         *
         * @param marginRight The size of the right page margin in inches.
         *
         * @return This paper size but expressed in pixels, with the given 
         *         page margins. Note that the {@link PageFormat} object 
         *         returned by this method should not be used in java 
         *         printer-related classes as it was determined based on the 
         *         given DPI.
         */
        public PageFormat getPaper (int    DPI,
                                    double marginTop,
                                    double marginLeft,
                                    double marginBottom,
                                    double marginRight)
        {
            //Convert paper size to PageFormat and return it
            PageFormat convertedFormat = new PageFormat();
            // A new PageFormat is built on each call, so callers may change the result without
            // affecting the enum. It is always portrait. For A4 at 96 DPI with one-inch margins,
            // the size is 793.92x1122.24 and the imageable area starts at (96, 96) and measures
            // 601.92x930.24.
            Paper paperSizePx = new Paper();
            
            //Convert the width and height in inches and set the paper size
            //converted to pixels
            paperSizePx.setSize((this.paper.getWidth() * DPI), 
                                (this.paper.getHeight() * DPI));
            
            //Set the area where printers can draw by cropping the
            //margins of the paper
            paperSizePx.setImageableArea(marginLeft * DPI,
                                         marginTop * DPI,
                                         paperSizePx.getWidth() - 
                                             (marginLeft + marginRight) * DPI,
                                         paperSizePx.getHeight() - 
                                             (marginTop + marginBottom) * DPI);
            
            //Set the updated dimensions
            convertedFormat.setPaper(paperSizePx);

            //Return the converted format
            return convertedFormat;
        }
        
        
        
        /**
         * Returns the page format with the size indicated by its name, in 
         * pixels, based on the number of dots on an inch supposed for a 
         * particular display.
         *
         * @param theName The name of the paper size which should be returned.
         *                The name must correspond to the name of a value of 
         *                this enum, e.g. 'A5' (case is not ignored).
         *
         * @param DPI The number of dots on an inch that the dimensions of the
         *            paper size should be determined for.
         *
         * @return This paper size but expressed in pixels with one-inch page 
         *         margins; the paper orientation is not taken into account.
         *         Returns <code>null</code> when no paper size has the 
         *         indicated name.
         */
        public static PageFormat getPaper (String theName, int DPI) 
        {
            // Names are matched with getName(), for example "(US) Letter", not with the enum
            // constant names. A null or unmatched name returns null.
            PageFormat thePaper = null;
            
            //Find the values for the paper according to the passed paper
            //name
            if (PaperSizes.A0.getName().equals(theName)) {
                thePaper = PaperSizes.A0.getPaper(DPI);
            } else if (PaperSizes.A1.getName().equals(theName)) {
                thePaper = PaperSizes.A1.getPaper(DPI);
            } else if (PaperSizes.A2.getName().equals(theName)) {
                thePaper = PaperSizes.A2.getPaper(DPI);
            } else if (PaperSizes.A3.getName().equals(theName)) {
                thePaper = PaperSizes.A3.getPaper(DPI);
            } else if (PaperSizes.A4.getName().equals(theName)) {
                thePaper = PaperSizes.A4.getPaper(DPI);
            } else if (PaperSizes.A5.getName().equals(theName)) {
                thePaper = PaperSizes.A5.getPaper(DPI);
            } else if (PaperSizes.LETTER.getName().equals(theName)) {
                thePaper = PaperSizes.LETTER.getPaper(DPI);
            }
            
            //Return the paper only if a paper was found
            return thePaper;
        }
    }
    
    
    
    /**
     * This enum indicates the paper orientations that this preview generator 
     * anticipates.
     */
    public static enum PaperOrientations
    {
        /**
         * Rendering property values and setPaperOrientation arguments are matched against these
         * names.
         */
        PORTRAIT  ("Portrait"),
        LANDSCAPE ("Landscape");
        
        
        protected String name = null;
        
        
        PaperOrientations (String theName)
        {
            this.name = theName;
        }
        
        
        /**
         * Returns the name for this paper orientation.
         *
         * @return The name of this paper orientation
         */
        public String getName()
        {
            return this.name;
        }
    }
    
    
    
    
    /**
     * This key is used to retrieve the value for the paper size from the 
     * current export generator.
     */
    protected String paperSizeKey = null;
    
    /**
     * This key is used to retrieve the value for the paper orientation from
     * the current export generator.
     */
    protected String paperOrientationKey = null;
    
    /**
     * This is the generator instance associated with this preview; preview
     * images are only drawn when it is <code>null</code>.
     *
     * @see #generatePreview(Component, Properties, boolean)
     */
    protected BatikAbstractExportFileType previewGenerator = null;
    
    /**
     * This contains the page format generated from the paper size indicated
     * by the export rendering properties includes the page margins as part of
     * the preview image*/
    protected PageFormat paper = null;
    
    
    /***
     * This image represents the actual SVG preview for which background 
     * will be generated (depending on the paper size indicated in the 
     * rendering properties before the call to 
     * {@link UIBatikPreviewComponent#generatePreview(Component, Properties, 
     * boolean)}).<br>
     * <br>
     * This image may overlap with the paper margins as shown on the resulting 
     * background preview.
     */
    protected BufferedImage preview = null;
    
    
    /**
     * This image represents what the preview will show below the SVG preview.
     * This image changes depending on the paper size indicated in the 
     * export rendering properties before the call to 
     * {@link UIBatikPreviewComponent#generatePreview(
     * Component, Properties, boolean)}. This image may be one of two things 
     * depending on what was indicated in the rendering properties:<br>
     * <br>
     * <ul>
     *   <li><b>1)</b> In case the special
     *   value for the paper size matches that returned by 
     *   {@link #PREVIEW_MEDIA_SCREEN}, then this image is a plain white image
     *   that has the same size as the SVG preview</li>
     * <br>
     *   <li><b>2)</b> In case the paper size is different than
     *        {@link #PREVIEW_MEDIA_SCREEN}, then this image is the paper 
     *        dimensions whose background is white and whose width and height 
     *        are set according to the paper size and orientation. A frame
     *        drawn in black line colour shows the limits of this paper and 
     *        another dashed line drawn in black shows the limits of the 
     *        margins.
     *        </li>
     * </ul>
     */
    protected BufferedImage previewBackground = null;
    
    
    /**
     * This contains the dots-per-inch set for this viewport; determines the 
     * width and height in pixels of the generated SVG preview, among other 
     * things. 
     */
    protected int dotsPerInch = 0;
    
    
    
    
    
    /**
     * Determines by what factor to scale all preview items (paper and SVG 
     * preview image) for fitting in the available viewport.
     *
     * @param mediaSize The dimensions of the paper. This is not necessarily
     * the paper size as depending on the paper orientation, the width may 
     * become the height and the height the width.
     *
     * @param viewportSize The size of the viewport cannot overlap with 
     *                     where the media must be shown.
     *
     * @return The scaling factor by which all preview items (paper and SVG 
     *         preview image) must be scaled such that all information is
     *         displayed within the viewport size indicated. Note that the 
     *         scale is one in whose result the other dimension of one (paper, 
     *         preview) pair is smaller than the viewport dimension size 
     *         indicated.
     */
    public double determineViewportScale (Dimension mediaSize,
                                          Dimension viewportSize)
    {
        // The result is a divisor: the caller divides the paper size by it to get the on-screen
        // size. Every combination of larger and smaller sides is covered by one of the four
        // branches. The viewport sides must be non-zero; getPreviewViewportSize keeps sizes taken
        // from a parent at one pixel or more.
        double scale = 1;
        
        //Determine by what factor elements in the viewport must be
        //scaled
        if (viewportSize.getWidth() > mediaSize.getWidth() &&
            viewportSize.getHeight() > mediaSize.getHeight()) {
            //If the width and height of the viewport for this panel is 
            //larger than that of the paper then scale according to the 
            //factor between the viewport dimensions and the dimension 
            //of the paper that stretches the most using that dimension
            double scaleWidths = mediaSize.getWidth() / viewportSize.getWidth();
            double scaleHeights = 
                mediaSize.getHeight() / viewportSize.getHeight();
            
            if (scaleWidths > scaleHeights) {
                scale = scaleWidths;
            } else {
                scale = scaleHeights;
            }
        } else if (viewportSize.getWidth() > mediaSize.getWidth() &&
                   viewportSize.getHeight() <= mediaSize.getHeight()) {
            //Scale according to the height if the frame's height is too 
            //small but width is large enough
            scale = mediaSize.getHeight() / viewportSize.getHeight();
        } else if (viewportSize.getWidth() <= mediaSize.getWidth() &&
                   viewportSize.getHeight() > mediaSize.getHeight()){
            //Scale according to the width if the width box hits the 
            //right edge of its container
            scale = mediaSize.getWidth() / viewportSize.getWidth();
        } else if (viewportSize.getWidth() <= mediaSize.getWidth() &&
                   viewportSize.getHeight() <= mediaSize.getHeight()){
            //If the width and height of the  viewport for this panel is 
            //smaller than that of the paper then scale according to the
            //dimension where the viewport shows the smallest fraction of 
            //the paper
            double scaleWidths = mediaSize.getWidth() / viewportSize.getWidth();
            double scaleHeights = 
                mediaSize.getHeight() / viewportSize.getHeight();
            
            // For media 794x1123 in a 500x400 viewport, the ratios are 1.588 and 2.8075. The
            // larger one is chosen, so the paper is shown as 283x400 and fits by height.
            if (scaleWidths > scaleHeights) {
                scale = scaleWidths;
            } else {
                scale = scaleHeights;
            }
        }
        
        //Return the scale
        return scale;
    }
    
    
    
    /**
     * Determines by what factor the SVG preview should be scaled such that
     * it fits within a given paper size. It can also be used to determine by
     * what factor the SVG preview should be displayed in the provided 
     * viewport size.
     *
     * @param mediaSize The paper size over which preview must be fitted, or
     *                  alternatively the size of the viewport for displaying
     *                  the preview.
     *
     * @param previewSize The paper size for which the preview was generated.
     *                    The width and height correspond to the SVG preview
     *                    image.
     *
     * @return The scaling factor by which all preview items (paper and SVG 
     *         preview image) must be scaled such that all information is
     *         displayed within the viewport size indicated or within the 
     *         given paper size. Note that the 
     *         scale is one in whose result the other dimension of one (paper, 
     *         preview) pair is smaller than the viewport dimension size 
     *         indicated.
     */
    public double determinePreviewScale (Dimension mediaSize,
                                         Dimension previewSize,
                                         boolean   scaleToFit)
    {
        // The result is at least one when the preview is too large and exactly one when it already
        // fits. Callers divide the preview size by it.
        double scale = 1;
        
        //Determine by what factor elements in the viewport must be
        //scaled
        if (previewSize.getWidth() > mediaSize.getWidth() &&
            previewSize.getHeight() <= mediaSize.getHeight()) {
            //If the width of the preview so off the screen then
            //scale according to difference between width of preview
            //and width of media where preview is shown (=viewport
            //or paper)
            scale = previewSize.getWidth() / 
                        mediaSize.getWidth();
        } else if (previewSize.getWidth() <= mediaSize.getWidth() &&
            previewSize.getHeight() > mediaSize.getHeight()) {
            //Scale image by the difference between the height of 
            //the viewport and height of the preview if the preview 
            //runs off the available viewport's height
            scale = previewSize.getHeight() / mediaSize.getHeight();
        } else if (previewSize.getWidth() > mediaSize.getWidth() &&
            previewSize.getHeight() > mediaSize.getHeight()) {
            //In case both the width and the height are off the viewport
            //then the preview should scale such that the
            //distance for at least one dimension (width or height)
            //of the preview is within the available viewport
            //Scale by the dimension that runs off the most
            if (previewSize.getWidth() / mediaSize.getWidth() >
                previewSize.getHeight() / mediaSize.getHeight()) {
                // The dimension with the larger ratio is chosen. A 1000x900 preview on 600x400
                // media has ratios 1.67 and 2.25, so the height wins. The scale is 2.25, giving
                // 444x400.
                scale = 
                    previewSize.getWidth() / mediaSize.getWidth();
            } else {
                scale = 
                    previewSize.getHeight() / mediaSize.getHeight();
            }
        }
        
        return scale;
    }
    
    
    
    
    
    /**
     * Sets the paper orientation of all the components that draw in preview
     * such that they are all consistent.
     *
     * @param orientation A {@link String} containing one of the paper-
     *     orientation constants in this class 
     *
     * @throws Exception When the paper orientation could not be identified
     */
    public void setPaperOrientation(String orientation)
        throws Exception
    {
        //Determine what type of orientation is needed
        int javaOrientation = -1;
        
        // A null orientation throws NullPointerException. Names are compared case-sensitively with
        // getName().
        if (orientation.equals(PaperOrientations.PORTRAIT.getName())) {
            javaOrientation = PageFormat.PORTRAIT;
        } else if (orientation.equals(PaperOrientations.LANDSCAPE.getName())) {
            javaOrientation = PageFormat.LANDSCAPE;
        }
        
        // A recognised orientation with no paper set changes nothing. An unrecognised one throws
        // even when no paper is set.
        if (javaOrientation > -1) {
            //Modify the orientation of the previews if the user has
            //indicated changed orientation
            if (this.paper != null) {
                if (this.paper.getOrientation() != javaOrientation) {
                    if (this.paper.getOrientation() == PageFormat.PORTRAIT &&
                        javaOrientation == PageFormat.LANDSCAPE) {
                        //If the current orientation is portrait
                        //and the new orientation is landscape
                        this.paper.setOrientation(PageFormat.LANDSCAPE);
                    } else if (this.paper.getOrientation() == PageFormat.LANDSCAPE &&
                        javaOrientation == PageFormat.PORTRAIT) {
                        //If the current orientation is landscape
                        //and the new orientation is portrait
                        this.paper.setOrientation(PageFormat.PORTRAIT);
                    }
                
                    //Swap the dimensions and printing area of the paper
                    Paper paperFormat = this.paper.getPaper();
                    paperFormat.setSize(paperFormat.getHeight(),
                                        paperFormat.getWidth());
                    // The imageable X and Y and the imageable width and height are exchanged
                    // together, so the left margin becomes the top margin and the other margins
                    // follow.
                    paperFormat.setImageableArea(paperFormat.getImageableY(),
                                                 paperFormat.getImageableX(),
                                                 paperFormat.getImageableHeight(),
                                                 paperFormat.getImageableWidth());
                }
            }
        } else {
            // The unknown value is quoted in the message to show exactly what arrived from the
            // rendering properties.
            throw new Exception ("Error: Found unknown page orientation '" +
                orientation + "' while configuring preview.\n" +
                "Preview will not be available.\nThis is an application " +
                "error, please contact SynTree development with this message and " +
                "the below cause.");
        }
    }
    
    
    
    /**
     * Sets a new DPI setting for this viewport.
     *
     * @param newDPI The new DPI setting for this viewport; the DPI must be a
     *     positive integer.
     */
    public void setDotsPerInch(int newDPI)
    {
        // The value is not checked. It takes effect on the next generatePreview call, where the
        // paper is converted to pixels.
        this.dotsPerInch = newDPI;
    }
    
    
    /**
     * Returns the preferred size of the area that this preview viewport should
     * cover given the preferred size indicated by {@link #getPreferredSize()}
     * and the size of the parent container. 
     *
     * @return The size of the parent container without its insets, or the
     *     preferred size of this component when it has no parent.
     */
    public Dimension getPreviewViewportSize()
    {
        //Find the size of this component's parent, which is the viewport
        //through which scrolling is done and if this is shown
        Dimension size = this.getPreferredSize();
        
        // Without a parent, the preferred size is used, which is the super value until a
        // background exists.
        if (this.getParent() != null) {
            Dimension parentSize = this.getParent().getSize();
            Insets parentBorder  = this.getParent().getInsets();
            parentSize.setSize(parentSize.getWidth() - parentBorder.left -
                    parentBorder.right,
                    parentSize.getHeight() - parentBorder.top -
                    parentBorder.bottom);
            
            //Keep the viewport at least one pixel wide and high
            if (parentSize.width <= 0) {
                // Both sides are kept at one pixel or more, so the scale calculations never divide
                // by zero for a parent-derived size.
                parentSize.setSize(1, parentSize.getHeight());
            }
            if (parentSize.height <= 0) {
                parentSize.setSize(parentSize.getWidth(), 1);
            }
            
            //Set the viewport size to this parent's size
            size = parentSize;
        }
        
        //Return the size of the viewport
        return size;
    }
    
    
    /**
     * Returns the size that is preferred for this panel. When a preview 
     * background is available, the preferred size is the size of that 
     * background increased by one in width and height.
     *
     * @return The preferred size of this component.
     */
    @Override
    public Dimension getPreferredSize()
    {
        // The extra pixel in each direction pairs with paintComponent, which shifts the drawing by
        // one pixel whenever the background is not smaller than the viewport. Without it, the last
        // row and column of the background would be cut off.
        Dimension preferredSize = super.getPreferredSize();
        
        //Recalculate preferred size if preview is available to ensure
        //that the preview is positioned at coordinates (0,0) in the
        //viewport
        if (this.previewBackground != null) {
            //Set preferred size such that there is no overlap at one insets
            //level
            preferredSize = 
                new Dimension(this.previewBackground.getWidth() + 1,
                              this.previewBackground.getHeight() + 1);
        }
        
        return preferredSize;
    }
    
    
    /**
     * Returns the minimum size of this component, which is equal to the 
     * value returned by {@link #getPreferredSize()}.
     *
     * @return The minimum size of this component (the size of the preview when
     *         shown in its viewport)
     */
    @Override
    public Dimension getMinimumSize()
    {
        // The minimum and maximum equal the preferred size, so layouts cannot stretch or shrink
        // the panel. Its size changes only when generatePreview builds a new background.
        return this.getPreferredSize();
    }
    
    
    /**
     * Returns the maximum size of this component, which is equal to the 
     * value returned by {@link #getPreferredSize()}.
     *
     * @return The maximum size of this component (the size of the preview when
     *         shown in its viewport)
     */
    @Override
    public Dimension getMaximumSize()
    {
        return this.getPreferredSize();
    }
    
    
    
    
    
    
    
    /**
     * Constructs an UI preview displaying component for displaying the preview
     * of how an SVG would appear if printed on a page of a particular paper
     * size.
     *
     * @param theGenerator The generator instance associated with this preview.
     *
     * @param theSizeKey This is the key for retrieving from the rendering 
     *                   properties the paper size for which this preview will 
     *                   be shown; its value must be one of the names in 
     *                   {@link PaperSizes} or {@link #PREVIEW_MEDIA_SCREEN}.
     *
     * @param theOrientationKey This is the key for retrieving from the 
     *                          rendering properties the paper orientation 
     *                          for which this preview will be shown; its 
     *                          value must be one of the names in 
     *                          {@link PaperOrientations}.
     *
     * @param DPI The number of dots on the inch depending on the target 
     *            display where the user will most likely view the SVG; the
     *            value must be a positive integer. A typical value for this 
     *            setting is that defined in {@link #DEFAULT_DPI_SETTING}.
     */
    public UIBatikPreviewComponent (BatikAbstractExportFileType theGenerator,
                                    String theSizeKey,
                                    String theOrientationKey,
                                    int    DPI)
    {
        this.previewGenerator      = theGenerator;
        this.paperSizeKey          = theSizeKey;
        this.paperOrientationKey   = theOrientationKey;
        this.dotsPerInch           = DPI;
        
        //Set the default background as gray
        this.setBackground(new Color(128, 128, 128));
        
        this.setDotsPerInch(this.dotsPerInch);
    }
    
        
    
    /**
     * Constructs an UI preview displaying component for displaying the preview
     * of how an SVG would appear if printed on a page of a particular paper
     * size. DPI of this component is set to that of the 
     * {@link #DEFAULT_DPI_SETTING}.
     *
     * @param theGenerator The generator instance associated with this preview.
     *
     * @param theSizeKey This is the key for retrieving from the rendering 
     *                   properties the paper size for which this preview will 
     *                   be shown.
     *
     * @param theOrientationKey This is the key for retrieving from the 
     *                          rendering properties the paper orientation 
     *                          for which this preview will be shown.
     */
    public UIBatikPreviewComponent (BatikAbstractExportFileType theGenerator,
                                    String theSizeKey,
                                    String theOrientationKey)
    {
        this(theGenerator, theSizeKey, theOrientationKey, 
             DEFAULT_DPI_SETTING);
    }
    
    
    
    
    
    /**
     * Generates a preview based on rendering properties in 
     * <code>renderingProps</code>.
     *
     * @param theSource The component whose drawing will be shown in the 
     *                  preview.
     *
     * @param renderingProps The settings indicated by the user for this SVG
     *                       export; these include, among other things, the
     *                       graphics width and height and the paper size and 
     *                       orientation.
     *
     * @param scaleToFit <code>true</code> to ensure that the preview draws
     *                   within the non-margins area of the paper size.
     *
     * @return The number by which the preview size had to be reduced to fit
     *         the paper size indicated in the rendering properties, or 0 if 
     *         no such scale was determined.
     *
     * @throws Exception When the information necessary to generate the 
     *                   preview is missing or invalid.
     */
    public double generatePreview (Component  theSource,
                                   Properties renderingProps,
                                   boolean    scaleToFit)
        throws Exception
    {
        //Free memory used by previous preview calls to this method
        if (this.preview != null) {
            // Both images are released and cleared, so the background is always rebuilt further
            // down, and a failure below leaves no stale preview.
            this.preview.flush();
            this.preview = null;
        }
        if (this.previewBackground != null) {
            this.previewBackground.flush();
            this.previewBackground = null;
        }
        
        
        //Get the resource representing size of this panel
        Dimension preferredSize = this.getPreviewViewportSize();
        
        //Find the size of the preview based on dimension information
        //retrieved from the Export data
        int previewWidth = -1, previewHeight = -1;
        
        // The value must have the form "width, height", for example "640, 480", with a comma
        // followed by one space. A missing second part throws ArrayIndexOutOfBoundsException, and
        // a non-number throws NumberFormatException.
        String width =        renderingProps.getProperty(
            BatikAbstractExportFileType.class.getName() +
            "." + "ImageSize");
        
        if (width != null) {
            String[] dimensions = 
                width.split(", ");
            
            previewWidth  = Integer.parseInt(dimensions[0]);
            previewHeight = Integer.parseInt(dimensions[1]);
        }
        
        //Get the scale factor of the preview in case the user indicated
        //the paper size and this preview does not fit within the paper 
        //bounds
        double usedScaleFactor = 0.0;
        
        //Do not create preview for image generators
        if (this.previewGenerator == null) {
            //Take the size from the canvas if no size was indicated
            if (width == null && theSource instanceof JSVGCanvas) {
                JSVGCanvas canvas = (JSVGCanvas) theSource;
                // getBounds() on the Rectangle2D gives the smallest integer rectangle enclosing
                // the rendered graphics.
                Rectangle sourceDimensions = 
                    canvas.getGraphicsNode().getBounds().getBounds();
                
                previewWidth  = sourceDimensions.width;
                previewHeight = sourceDimensions.height;
            } else if (previewWidth == -1 && previewHeight == -1) {
                // This is reached only when ImageSize is absent and the source is not a
                // JSVGCanvas. When ImageSize is present, it takes precedence over the canvas
                // bounds.
                throw new Exception("Error: No width and height were " +
                "found for generating the preview image.\nSynTree will " +
                "continue without the preview.\nThis is an application " +
                "error, please contact SynTree developers with this " + 
                "error message and the below cause.");
            }
            
            
            if (previewWidth > -1 &&
                previewHeight > -1) {
                
                // The ratio is taken before any rescaling, so the height can be rebuilt from the
                // width later. For example, 640x480 gives 0.75.
                double previewAspectRatio = previewHeight / (double) previewWidth;
                                    
                //Retrieve the paper dimensions and orientation to display;
                //if these values were not found then this is an error
                String paperSize        = 
                    renderingProps.getProperty(this.paperSizeKey);
                String paperOrientation = 
                    renderingProps.getProperty(this.paperOrientationKey);
                
                if (paperSize == null ||
                    paperOrientation == null) {
                    // The message names whichever values are missing. With both absent it reads
                    // "Error: No paper size and paper orientation values were found...".
                    String message = "Error: No ";
                    
                    if (paperSize == null) {
                        message = message + "paper size ";
                    } 
                    if (paperOrientation == null) {
                        if (paperSize == null) {
                            message = message + "and ";
                        }
                        
                        message = message + "paper orientation ";
                    }
                    
                    if (paperSize == null &&
                        paperOrientation == null) {
                        message = message + "values were ";
                    } else {
                        message = message + "value was ";
                    }
                    
                    message = message + "found required to generate a " +
                        "preview. Export continues without preview.\n" +
                        "This is an application error, please contact SynTree " + 
                        "development with this error and below cause.";
                        
                    throw new Exception(message);
                } 
                
                
                // PREVIEW_MEDIA_SCREEN must match exactly. Any other value is looked up as a paper
                // size name.
                if (!paperSize.equals(UIBatikPreviewComponent.PREVIEW_MEDIA_SCREEN)) {
                    //Create the paper format and scale it to the given DPI
                    this.paper = PaperSizes.getPaper(paperSize, this.dotsPerInch);
                    // This must follow getPaper, which always builds a portrait PageFormat. It
                    // throws for an unknown orientation name.
                    this.setPaperOrientation(paperOrientation);
                    
                    Dimension paperDimension = new Dimension();
                    // Dimension.setSize(double, double) rounds up. A4 at 96 DPI, 793.92 x 1122.24
                    // pixels, becomes 794x1123.
                    paperDimension.setSize(this.paper.getWidth(),
                                           this.paper.getHeight());
                    
                    //Determine by what factor elements in the viewport must be
                    //scaled
                    double viewportScale = 
                        this.determineViewportScale(paperDimension, preferredSize);
                    
                    //Get the size of the paper without margins but as the
                    //user will view it on his screen
                    Dimension viewportPaperSize = new Dimension();
                    // This is the imageable area as drawn on screen. A4 at 96 DPI with one-inch
                    // margins has an imageable area of 601.92x930.24; divided by 2.8075 this gives
                    // 214.4x331.3, stored as 215x332.
                    viewportPaperSize.setSize(this.paper.getImageableWidth() /
                                                  viewportScale,
                                              this.paper.getImageableHeight() /
                                                  viewportScale);
                    
                    //Make the preview fit within the paper's margins if the 
                    //viewport scale rendered the preview's width to be larger
                    //than the one in the paper size
                    double paperWidthScale = 1;
                    if (viewportPaperSize.getWidth() > this.paper.getImageableWidth()) {
                        paperWidthScale = viewportPaperSize.getWidth() / 
                            this.paper.getWidth();
                    } else {
                        // With the numbers above, 601.92/215 is about 2.80, close to the viewport
                        // scale. A 640-pixel-wide drawing then becomes 640/2.80 = 228 pixels wide.
                        paperWidthScale = this.paper.getImageableWidth() /
                            viewportPaperSize.getWidth();
                    }
                    
                    //Scale the preview size by the same factor as the viewport
                    //scale factor so that the preview fits on the paper
                    previewWidth = (int) (previewWidth / paperWidthScale);
                    // The height is derived from the already reduced width and the original aspect
                    // ratio, so the drawing keeps its proportions. For example, 228 * 0.75 = 171.
                    previewHeight = (int) (previewWidth * previewAspectRatio);
                    
                    //Determine by what factor the preview must be scaled 
                    //such that the graphics will be fully contained on the
                    //paper that the user indicated
                    double paperScale = 1;
                    
                    if (scaleToFit) {
                        // The fitting area is the imageable area in on-screen pixels. With 215x332
                        // and a 228x171 preview, only the width overshoots, so the scale is
                        // 228/215 = 1.06 and the preview becomes 215x161.
                        paperScale = this.determinePreviewScale(
                                new Dimension((int) (this.paper.getImageableWidth() /
                                                     paperWidthScale),
                                              (int) (this.paper.getImageableHeight() /
                                                      paperWidthScale)),
                                new Dimension(previewWidth, previewHeight),
                                scaleToFit);
                    }
                    
                    // With a paper size, this is at least 1.0 even when scaleToFit is false. Only
                    // the screen media case, or a non-null generator, leaves the returned value at
                    // 0.
                    usedScaleFactor = paperScale;
                    
                    previewWidth  = (int) (previewWidth / paperScale);
                    previewHeight = (int) (previewHeight / paperScale);
                    
                    // BufferedImage rejects widths and heights of zero or less. Integer truncation
                    // after dividing can produce zero for very small previews.
                    if (previewWidth <= 0) {
                        previewWidth = 1;
                    }
                    
                    if (previewHeight <= 0) {
                        previewHeight = 1;
                    }
                } else {
                    //In case we are dealing with a paper size that should be 
                    //ignored then do not handle the paper size at all and use
                    //the preview's size directly as that of the background
                    this.paper = null;
                    
                    // In screen media mode the orientation is not validated. Only an exact
                    // "Landscape" swaps the sides; any other value keeps them.
                    if (paperOrientation.equals(UIBatikPreviewComponent.
                                        PaperOrientations.LANDSCAPE.getName())) {
                        //If the user wants the paper shown in landscape,
                        //switch the width and the size
                        int oldWidth = previewWidth;
                        previewWidth = previewHeight;
                        previewHeight = oldWidth;
                    }
                }
                
                //Create an image showing the preview of the graphics
                this.preview = 
                    new BufferedImage(previewWidth, 
                                      previewHeight, 
                                      BufferedImage.TYPE_INT_ARGB);
                
                Graphics2D g2d = this.preview.createGraphics();
                
                //Draw a line around the previews
                g2d.setStroke(new BasicStroke(PREVIEW_BORDER_WIDTH));
                g2d.setColor(Color.black);
                // The stroke is centred on the rectangle's path, so a two-pixel line drawn at
                // (1,1) with width and height reduced by two stays inside the image. A 215x161
                // preview gets a frame covering columns 0 to 214.
                g2d.drawRect((int) Math.floor(PREVIEW_BORDER_WIDTH/2),
                             (int) Math.floor(PREVIEW_BORDER_WIDTH/2),
                             (int) (previewWidth - PREVIEW_BORDER_WIDTH),
                             (int) (previewHeight - PREVIEW_BORDER_WIDTH));
            }             
        }
        
        //No background is drawn for image generators
        if (this.previewGenerator != null) {
            return usedScaleFactor;
        }
        
        //Create the background
        double scaleFactor = 1;
        
        // The scale is computed from the same paper size and viewport size as in the paper branch
        // above, so the background and the preview share one scale.
        if (this.paper != null) {
            //Create the size of the paper
            Dimension paperDimension = new Dimension();
            paperDimension.setSize(this.paper.getWidth(),
                                   this.paper.getHeight());

            //Determine by what factor elements in the viewport must be
            //scaled
            scaleFactor = 
                this.determineViewportScale(paperDimension, preferredSize);
            
        
            //Create the new background image if necessary
            if (this.previewBackground == null) {
                //Create the background with the size of the background
                double backgroundWidth  = this.paper.getWidth() / scaleFactor;
                double backgroundHeight = this.paper.getHeight() / scaleFactor;
                
                //Make sure that the image is at least one pixel wide and high
                if (backgroundWidth <= 0) {
                    backgroundWidth = 1;
                }
                if (backgroundHeight <= 0) {
                    backgroundHeight = 1;
                }
                    
                // The background is one pixel smaller than the on-screen paper in each direction,
                // because getPreferredSize adds that pixel back. For A4 at 96 DPI in a 500x400
                // viewport, 794/2.8075 = 282.8 and 1123/2.8075 = 400.0; rounding up and
                // subtracting one gives an image of 282x399.
                this.previewBackground =
                    new BufferedImage(Math.max(1, (int) (Math.ceil(backgroundWidth) - 1)),
                                      Math.max(1, (int) (Math.ceil(backgroundHeight) - 1)),
                                      BufferedImage.TYPE_INT_ARGB);
            }
        } else if (this.previewBackground == null) {
            //Create the background with the size of the image in case
            //the paper was indicated to be ignored
            this.previewBackground = 
                new BufferedImage(this.preview.getWidth(),
                                  this.preview.getHeight(),
                                  BufferedImage.TYPE_INT_ARGB);
        }
        
        //Draw a black outline of the paper and paper margins and fill the 
        //rest with white but only if the paper is not ignored (in this case
        //the preview's background is assumed to be white)
        Graphics2D g2d = this.previewBackground.createGraphics();
        
        if (this.paper != null) {
            g2d.setStroke(new BasicStroke(BACKGROUND_PREVIEW_BORDER_WIDTH));
            g2d.setColor(Color.black);
            // This uses the same centring rule as the preview frame. For a 282x399 background, the
            // frame occupies the outer two pixels on every side.
            g2d.drawRect((int) Math.floor(BACKGROUND_PREVIEW_BORDER_WIDTH/2),
                         (int) Math.floor(BACKGROUND_PREVIEW_BORDER_WIDTH/2),
                         (int) (this.previewBackground.getWidth() - 
                                BACKGROUND_PREVIEW_BORDER_WIDTH),
                         (int) (this.previewBackground.getHeight() - 
                                BACKGROUND_PREVIEW_BORDER_WIDTH));
            
            g2d.setColor(Color.white);
            // The white fill starts at 2 and is four pixels smaller than the image, so it begins
            // at the inner edge of the frame and leaves the frame visible.
            g2d.fillRect(2 * (int) (BACKGROUND_PREVIEW_BORDER_WIDTH/2),
                         2 * (int) (BACKGROUND_PREVIEW_BORDER_WIDTH/2),
                         (int) (this.previewBackground.getWidth() - 
                                2 * BACKGROUND_PREVIEW_BORDER_WIDTH),
                         (int) (this.previewBackground.getHeight() - 
                                2 * BACKGROUND_PREVIEW_BORDER_WIDTH));
            
            //Draw the margins in the background image in case the
            //user indicated a paper size
            if (this.paper != null) {
                g2d.setColor(Color.black);
                // The margin lines are one pixel wide and dashed, five pixels drawn and five
                // skipped.
                g2d.setStroke(new BasicStroke(MARGINS_STROKE_WIDTH,
                                              BasicStroke.CAP_BUTT,
                                              BasicStroke.JOIN_MITER,
                                              10.0F,
                                              new float[] { 5.0F },
                                              0.0F));
                
                //Scale the margins to the scale factor of the paper and draw
                //lines accordingly in the preview bg
                double scaledImgX = this.paper.getImageableX() / scaleFactor;
                double scaledImgY = this.paper.getImageableY() / scaleFactor;
                
                //Draw one vertical line separating the left margin space 
                //and the surrounding from that of the paper
                g2d.drawLine(
                    (int) Math.floor(scaledImgX),
                    (int) Math.floor(BACKGROUND_PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(scaledImgX),
                    (int) Math.floor(this.previewBackground.getHeight() -
                                         BACKGROUND_PREVIEW_BORDER_WIDTH));
                
                //Draw one vertical line separating the right margin space
                //and the surrounding from that of the paper
                g2d.drawLine(
                    (int) Math.floor(this.previewBackground.getWidth() - 
                                         scaledImgX),
                    (int) Math.floor(BACKGROUND_PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(this.previewBackground.getWidth() - 
                                         scaledImgX),
                    (int) Math.floor(this.previewBackground.getHeight() -
                                         BACKGROUND_PREVIEW_BORDER_WIDTH));
                
                //Draw one horizontal line on the top of the preview bg
                //separating the top margin from that of the paper
                g2d.drawLine(
                    (int) Math.floor(PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(scaledImgY),
                    (int) Math.floor(this.previewBackground.getWidth() -
                                         PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(scaledImgY));
                
                //Draw one horizontal line on the bottom of the preview bg
                //separating the bottom margin from that of the paper
                g2d.drawLine(
                    (int) Math.floor(BACKGROUND_PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(this.previewBackground.getHeight() -
                                         scaledImgY),
                    (int) Math.floor(this.previewBackground.getWidth() -
                                         BACKGROUND_PREVIEW_BORDER_WIDTH),
                    (int) Math.floor(this.previewBackground.getHeight() -
                                         scaledImgY));
            }
        } else {
            //Occupy the entire preview background with white
            g2d.setColor(Color.white);
            // Without a paper size, no frame or margins are drawn and the whole background is
            // white.
            g2d.fillRect(0, 0,
                         this.previewBackground.getWidth(),
                         this.previewBackground.getHeight());
        }
        
        //Return the scale as the factor by which the image had to be downsized
        return usedScaleFactor;
    }
    
    
    /**
     * Paints the paper preview background first and draws on top of it the 
     * SVG preview image.<br>
     * <br>
     * <p>
     * The preview background is centered in the viewport when it is smaller 
     * than the viewport; the SVG preview image is placed at the origin of 
     * the paper's imageable area, or at the upper-left corner of the 
     * background when no paper is used.
     * </p>
     * 
     * @param g Class containing points and lines to draw
     */
    @Override
    public void paintComponent (Graphics g)
    {
        // The panel's gray background is painted first, so it shows around the centred paper.
        super.paintComponent(g);
        
        if (this.previewBackground == null) {
            return;
        }
        
        //Cast parameter to precise object class
        Graphics2D g2d = (Graphics2D) g;
        
        //Get the resource representing size of this panel
        Dimension preferredSize = this.getPreviewViewportSize();
        
        //Drawing coordinates of the preview image
        double previewX = 0.0;
        double previewY = 0.0;
        
        // The offset is recomputed from the viewport size at paint time, while the images keep the
        // sizes from the last generatePreview call.
        if (this.paper != null) {
            //Create the size of the paper
            Dimension paperDimension = new Dimension();
            paperDimension.setSize(this.paper.getWidth(),
                                   this.paper.getHeight());

            //Determine by what factor elements in the viewport must be
            //scaled
            double scaleFactor = 
                this.determineViewportScale(paperDimension, preferredSize);
            
            //Set the drawing coordinates at the origin of the paper's 
            //imageable area, scaled by the scale factor
            previewX = this.paper.getImageableX() / scaleFactor; 
            previewY = this.paper.getImageableY() / scaleFactor;
        }
        
                
        //Put in background for preview with drawn paper sizes the preview
        //of the SVG Image
        AffineTransform oldTransform = g2d.getTransform();

        //Center the preview background if it's dimensions are smaller than
        //those of the viewport; otherwise move the original viewport in 
        //the upper left corner of the preview
        double translateX = 1, translateY = 1;
        
        // The background is null until generatePreview has run; painting then stops early above.
        // For a 500x400 viewport and a 282x399 background,
        // translateX = floor(250 - 141) = 109 and translateY = floor(200 - 199.5) = 0.
        if (preferredSize.getWidth() > previewBackground.getWidth()) {
            translateX = 
                Math.floor((0.5 * preferredSize.getWidth()) -
                           (0.5 * this.previewBackground.getWidth()));
        }
        if (preferredSize.getHeight() > previewBackground.getHeight()) {
            translateY = 
                Math.floor((0.5 * preferredSize.getHeight()) -
                           (0.5 * this.previewBackground.getHeight()));
        }
        
        // Both images below are drawn through g, which is the same object as g2d, so this
        // translation applies to both.
        g2d.translate(translateX, translateY);
        
        g.drawImage(this.previewBackground,
                    0,
                    0,
                    this.previewBackground.getWidth(),
                    this.previewBackground.getHeight(),
                    null);
        
        //Draw the preview image on top of the preview background
        if (this.preview != null) {
            // With a paper size, the preview's top-left corner sits on the imageable-area origin
            // of the on-screen paper. In screen media mode it sits on the background's top-left
            // corner.
            g.drawImage(this.preview,
                        (int) previewX,
                        (int) previewY,
                        this.preview.getWidth(),
                        this.preview.getHeight(),
                        null);
        }
        
        // The transform is restored so that painting done later with the same Graphics is not
        // shifted.
        g2d.setTransform(oldTransform);
    }
}
