/*
 * Pairs a button with its own JColorChooser, which holds the current colour, and every colour
 * getter, setter and listener method here reads or changes that one chooser. Colours can be passed
 * as Color objects or as "#rrggbb" strings, and change listeners go on the chooser's selection
 * model. After construction, the default colour and the chooser frame are only stored here for
 * other code to read.
 */
package nl.fendefen.syntree.mainview.toolbars;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeListener;

import nl.fendefen.syntree.mainview.components.UIIcons;

public class UIColourChooserJButton extends JButton {
    /* the main UIColourChooserJButton fields */
    
    protected JDialog jColourChooserDialog	= null;
    protected CompoundBorder highlightedBorder	= null;

    /* fields for the colour chooser helper functionality */
    protected JColorChooser jColourChooser	= null;
    protected boolean isModalColourChooser	= false;
    protected String colourChooserTitle		= null;
    protected UIColorChooserFrame chooserFrame	= null;
    private Color defaultColor			= null;

    /**
     * Creates a JButton with a modal colour chooser.
     * 
     * @param jColourChooserTitle Title of the colour chooser.
     * @param icon Icon of the JButton.
     * @param color Default colour of the chooser.
     */
    public UIColourChooserJButton(String jColourChooserTitle, String icon, Color color) {
        super(jColourChooserTitle, UIIcons.addImageIcon(icon));
        colourChooserTitle = jColourChooserTitle;
        defaultColor = color;
        // The chooser starts at the default colour, and later calls to setDefaultColor do not
        // change it.
        jColourChooser = new JColorChooser(defaultColor);
        isModalColourChooser = true;
    }
	
    /* colour chooser methods */

    public Color getColor() {
        return jColourChooser.getColor();
    }

    public void setColor(Color theColor) {
        jColourChooser.setColor(theColor);
    }

    public boolean isColorChooserDialogModal() {
        return isModalColourChooser;
    }

    public void setModalColorChooserDialog(boolean isModal) {
        isModalColourChooser = isModal;
    }

    public String getHexadecimalColor() {
        // getRGB packs alpha into the top byte, so skipping two hex digits drops it. Opaque red,
        // 0xFFFF0000, gives "ffff0000", then "ff0000", and is returned as "#ff0000".
        return "#" + Integer.toHexString(jColourChooser.getColor().getRGB()).substring(2, 8);
    }

    public void setHexadecimalColor(String hexadecimalColor) {
        // Expects "#rrggbb" and skips the first character without checking it, so "#1a2b3c" gives
        // r=26, g=43, b=60. A shorter string throws StringIndexOutOfBoundsException, and non-hex
        // digits throw NumberFormatException.
        int r = Integer.parseInt(hexadecimalColor.substring(1,3),16);
        int g = Integer.parseInt(hexadecimalColor.substring(3,5),16);
        int b = Integer.parseInt(hexadecimalColor.substring(5,7),16);
        Color color = new Color(r,g,b);
        jColourChooser.setColor(color);
    }

    public void addColorChangeListener(ChangeListener listener) {
        // Listeners on the selection model also hear changes made through setColor and
        // setHexadecimalColor, since both set this same chooser.
        jColourChooser.getSelectionModel().addChangeListener(listener);
    }

    public void removeColorChangeListener(ChangeListener listener) {
        jColourChooser.getSelectionModel().removeChangeListener(listener);
    }

    public String getChooserDialogTitle() {
        return colourChooserTitle;
    }

    /* getter & setter methods */

    public JColorChooser getJColourChooser() {
        return jColourChooser;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(Color color) {
        this.defaultColor = color;
    }

    public UIColorChooserFrame getChooserFrame() {
        return chooserFrame;
    }

    public void setChooserFrame(UIColorChooserFrame chooserFrame) {
        this.chooserFrame = chooserFrame;
    }
}
