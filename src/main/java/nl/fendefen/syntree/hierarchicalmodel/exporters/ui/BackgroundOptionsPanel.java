/*
 * Builds a background option panel with two mutually exclusive radio buttons, Transparent and
 * Opaque, plus a colour selector holding a button and a preview swatch. The starting colour is
 * read from the options under rootKey plus ".BackgroundColor". Only the modal chooser's OK action
 * copies the chosen colour into imageBackground and the preview. applyChangedOptions writes that
 * colour back under the same key, and only when it differs from the colour read at construction.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.freehep.graphicsio.exportchooser.OptionButton;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.swing.layout.TableLayout;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * An option panel for the background option.
 */
public class BackgroundOptionsPanel extends OptionPanel
{
    protected Color initialBackground = null;
    protected Color imageBackground = null;
    protected JColorChooser colourChooser = null;
    protected OptionButton colourButton = null;
    protected JPanel colourPreview = null;
    protected String key = null;
    protected OptionJRadioButton backgroundRadio = null;
    protected OptionJRadioButton transparentRadio = null;
    
    /**
     * 
     * @param options
     * @param rootKey -- is just identifier
     * @param hasTransparency -- if This export supports transparency
     * 
     * @category Constructor
     */
    public BackgroundOptionsPanel(Properties options, String rootKey, boolean hasTransparency)
    {
    	this(options, rootKey, hasTransparency,"Background options");
    }
    

    public BackgroundOptionsPanel(Properties options, String rootKey, boolean hasTransparency, String title)
    {
        super(title);
        // For a rootKey of "png" this gives "png.BackgroundColor", the key read here and later
        // written by applyChangedOptions.
        key = rootKey + '.' + "BackgroundColor";
        UserProperties user = new UserProperties(options);
        initialBackground = user.getPropertyColor(key);
        if (initialBackground == null)
        {
            // With no colour stored under the key, white is used.
            initialBackground = Color.WHITE;
        }
        // Starting equal to the initial colour means applyChangedOptions writes no colour until a
        // different one is confirmed.
        imageBackground = initialBackground;

        ButtonGroup radioGroup = new ButtonGroup();
        
        String backgrKey = rootKey + '.' + "Background";
        backgroundRadio = new OptionJRadioButton(backgrKey, "Opaque",
                new Boolean(options.getProperty(backgrKey,"false")).booleanValue());
        backgroundRadio.setOpaque(false);
        radioGroup.add(backgroundRadio);
        
        // The color chooser
        colourChooser = new JColorChooser(initialBackground);
        // The dialog is modal, and ChangeColorListener is its OK listener; the cancel listener is
        // null, so cancelling leaves imageBackground and the preview unchanged.
        JDialog dialog = JColorChooser.createDialog(this,
                "Choose Background Color", true,
                colourChooser,
                new ChangeColorListener(), null);
        colourButton = new OptionButton(options,
                rootKey,
                "Select Colour",
                dialog);
        colourButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
                // Pressing the colour button also selects the Opaque radio, since the group
                // deselects Transparent.
                backgroundRadio.setSelected(true);
            }
        });

        // Add preview box for showing selected color
        colourPreview = new JPanel(null);
        colourPreview.setOpaque(true);
        colourPreview.setPreferredSize (new Dimension (28, 28));
        colourPreview.setBorder(BorderFactory.
                createLineBorder(Color.black));
        JPanel colourSelector=new JPanel(){
            // Passes the enabled state to every child, so disabling the selector disables both the
            // button and the preview together.
            public void setEnabled(boolean isEnabled){
        	super.setEnabled(isEnabled);
        	Component []children=this.getComponents();
        	for(int i=0;i<children.length;i++){
        	    children[i].setEnabled(isEnabled);
        	}
            }
        };
        colourSelector.setLayout(new TableLayout());
        colourSelector.setBorder(BorderFactory.createEmptyBorder());
        colourSelector.setOpaque(false);
        colourSelector.add(colourButton,"0 * [0 0 0 3] l");
        colourSelector.add(colourPreview,"1 * [0 0 0 0] l");

        String transpKey = rootKey + '.' + "Transparent";
        transparentRadio = new OptionJRadioButton(transpKey,
                "Transparent",
                new Boolean(options.getProperty(transpKey,"false")).booleanValue());
        transparentRadio.setOpaque(false);
        radioGroup.add(transparentRadio);

        add(transparentRadio, "0 0 [0 0 0 2] l");
        // The Transparent radio is still shown when the export has no transparency, but it cannot
        // be clicked.
        if (hasTransparency == false)
        {
            transparentRadio.setEnabled(false);
        }
        add(backgroundRadio, "0 1 [0 0 0 0] l");
        add(colourSelector, "1 1 [0 0 0 0] l");
        // Called once with a null event, which is never read, so the preview shows the initial
        // colour before any dialog use.
        new ChangeColorListener().actionPerformed(null);
    }

    /**
     * This correspond to ActionListener Interface
     *
     */
    protected class ChangeColorListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Reads the chooser's colour at the moment OK is pressed, overwriting any value given
            // through setImageBackground.
            imageBackground = colourChooser.getColor();
            colourPreview.setBackground(imageBackground);
        }
    }
    @Override
    public boolean applyChangedOptions(Properties options)
    {
        // The parent's options are applied first; the colour result is then OR-ed into the
        // returned flag.
        boolean changed = super.applyChangedOptions(options);
        // Save Color in selected object
        if (!imageBackground.equals(initialBackground))
        {
            UserProperties.setProperty(options, key, imageBackground);
            changed = true;
        }
        return changed;
    }
    
    /**
     * 
     * @return initial background color
     * @category Getter
     */
    public Color getInitialBackground() {
        return initialBackground;
    }
    
    /**
     * 
     * @return dynamic background -- means it is updated each time clicked
     * @category Getter
     */
    public Color getImageBackground() {
        return imageBackground;
    }
    
    /**
     * 
     * @param background
     * @category Setter
     */
    public void setImageBackground(Color background) {
        // Changes what applyChangedOptions will save, but does not repaint the preview.
        this.imageBackground = background;
    }
    
    /**
     * 
     * @return key
     * @category Getter
     */
    public String getKey() {
        return key;
    }
    
    /**
     * 
     * @param theKey
     * @category Setter
     */
    public void setKey(String theKey) {
        // Moves only where applyChangedOptions saves; the initial colour was already read from the
        // old key.
        this.key = theKey;
    }
    
    
    /**
     * 
     * @return backgroundRadio
     * @category Getter
     */
    public OptionJRadioButton getBackgroundRadio() {
        return backgroundRadio;
    }
    
    /**
     * 
     * @return transparentRadio
     * @category Getter
     */
    public OptionJRadioButton getTransparentRadio() {
        return transparentRadio;
    }
}
