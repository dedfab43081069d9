package nl.fendefen.batik.texteditor.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/*
 * CLASS:
 *  A reusable dashed-line border for all four sides of a rectangle.
 */
public class DashedBorder implements Border {
    //
    // Fields
    //
    /** Thickness of the dashes (in pixels). */
    protected int  dashThickness = 0;

    /** Color of the dashes. */
    protected Color  color = null;

    /** Horizontal width of the dashes (in pixels). */
    protected int  horizontalDashWidth = 0;

    /** Width of the dashes along the vertical axis/direction (in pixels).
        Despite the name of this field, this 'width' is in fact the
        'vertical width', ie along the vertical axis/direction. */
    protected int  verticalDashWidth = 0;

    //
    // Ctor
    //
    /**
     * Constructs a default dashed border (black dashes of 8x8x1).
     */
    public DashedBorder() { this( Color.black, 1, 8, 8 ); }

    /**
     * Constructs a dashed border.
     *
     * @param   c
     *              color of the dashes
     * @param   theDashThickness
     *              thickness of the dashes (in pixels); has to be 1 or higher
     * @param   horizontalWidth
     *              horizontal width of the dashes (in pixels); has to be 1 or higher
     * @param   verticalWidth
     *              width of the dashes along the vertical axis (in pixels);
     *              has to be 1 or higher
     */
    public DashedBorder( Color c, int theDashThickness,
                         int horizontalWidth, int verticalWidth )
    {
        // All three sizes must be at least 1, because paintBorder divides by both dash widths and
        // steps by them; a zero width would throw ArithmeticException there.
        if ( theDashThickness < 1 )
            throw new IllegalArgumentException
                ( "Invalid dash thickness: " + theDashThickness );

        if ( horizontalWidth < 1 )
            throw new IllegalArgumentException
                ( "Invalid horizontal width: " + horizontalWidth );

        if ( verticalWidth < 1 )
            throw new IllegalArgumentException
                ( "Invalid vertical 'width': " + verticalWidth );

        // The color is stored without a null check and is passed unchanged to Graphics.setColor
        // when painting.
        this.color = c;
        this.dashThickness = theDashThickness;
        this.horizontalDashWidth = horizontalWidth;
        this.verticalDashWidth = verticalWidth;
    }

    //
    // Class methods
    //
    /**
     * Paints the dashed border for each side of its rectangle.
     *
     * @param   c
     *              component being bordered (ignored)
     * @param   g
     *              polymorphic graphics context for drawing
     * @param   x
     *              x position of the rectangle to be painted
     * @param   y
     *              y position of the rectangle to be painted
     * @param   width
     *              width of the rectangle to be painted
     * @param   height
     *              height of the rectangle to be painted
     */
    @Override
    public void paintBorder( Component c, Graphics g,
                             int x, int y, int width, int height )
    {
        // The insets equal dashThickness on every side, so subtracting them places the bottom and
        // right dashes wholly inside the rectangle.
        Insets insets = getBorderInsets( c );

        g.setColor( this.color );

        // Paint top and bottom of the rectangle, ie along the horizontal axis
        int numWide = width / this.horizontalDashWidth;

        int startPoint = 0;

        // Dashes go at even dash indices only, leaving gaps of the same size at the odd ones. For
        // width 20 and dash width 8, numWide is 2, so dashes start at x and x+16, and the last one
        // reaches x+24.
        for ( int i = 0; i <= numWide; i+=2 ) {
            startPoint =
                x + (this.horizontalDashWidth * i);
            g.fillRect(
                startPoint, y,
                this.horizontalDashWidth, this.dashThickness
            );

            // This uses the same horizontal positions as the top row, moved down to the last
            // dashThickness rows. With height 30 and thickness 1 that is y+29.
            g.fillRect(
                startPoint, y + height - insets.bottom,
                this.horizontalDashWidth, this.dashThickness
            );
        }

        // Paint left and right of the rectangle, ie along the vertical axis
        int numHigh = height / this.verticalDashWidth;

        // This repeats the even-index pattern with verticalDashWidth, so the corner squares are
        // painted by both loops.
        for ( int i = 0; i <= numHigh; i+=2 ) {
            startPoint =
                y + (this.verticalDashWidth * i);
            g.fillRect(
                x, startPoint, this.dashThickness,
                this.verticalDashWidth
            );

            // This mirrors the bottom edge, starting dashThickness pixels to the left of x+width.
            g.fillRect(
                x + width - insets.right, startPoint,
                this.dashThickness,
                this.verticalDashWidth
            );
        }
    }

    /**
     * Returns the dimensions of the border.
     *
     * @param   c
     *              component being bordered (ignored)
     * @return
     *              dimensions of the border
     */
    @Override
    public Insets getBorderInsets( Component c ) {
        // Each call returns a new Insets with all sides equal to the dash thickness, which keeps
        // content clear of the dashes.
        return new Insets
            ( this.dashThickness, this.dashThickness,
              this.dashThickness, this.dashThickness );
    }

    /**
     * Specifies whether the border is opaque; it is not, since the gaps
     * between the dashes are left unpainted.
     */
    @Override
    public boolean isBorderOpaque() { return false; }
}
