package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freehep.graphicsio.exportchooser.OptionPanel;

/**
 * Slider and spinner share one option key and the range 0 to 100, and each follows the other's
 * value.
 */
public class SliderPanel extends OptionPanel {
    protected OptionJSlider slider = null;
    protected OptionJSpinner spinner = null;
    
    public SliderPanel(Properties options, String optionKey, String title) {
	super(title);
	
	// The stored property is a percentage, e.g. "75", as the slider and spinner store it. The key
	// must be present, because parseFloat throws on null.
	float quality = Float.parseFloat(options.getProperty(optionKey));
	slider = new OptionJSlider(optionKey,0, 100, Math.round(quality));
	spinner = new OptionJSpinner(optionKey,new SpinnerNumberModel(Math.round(quality), 0, 100, 1));
	
	/**
	 * Listener that makes the spinner value follow along with a slider value.
	 */
	slider.getModel().addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent e) {
		// The two listeners do not loop forever: both models fire only when the value actually
		// changes.
		spinner.getModel().setValue(((BoundedRangeModel)e.getSource()).getValue());
	    }
	});
	
	/**
	 * Listener that makes the slider value follow along with a spinner value.
	 */
	spinner.getModel().addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent e) {
		slider.setValue((Integer)((SpinnerNumberModel)e.getSource()).getValue());
	    }
	});
	
	
	// Add slider and spinner
	add(slider,			"0 * [0 0 0 10] w");
	add(spinner,			"1 * [0 0 0 0] w");
    }
    
    public OptionJSlider getSlider() {
        return slider;
    }
    
    public OptionJSpinner getSpinner() {
        return spinner;
    }
    
}
