/*
 * Pairs a JToggleButton with an icon label and makes the whole panel act as one clickable,
 * highlighted toggle. Clicks anywhere on the panel are forwarded to the button, and the panel
 * listens to the button's item events so its background follows the selection state however it
 * changes, including deselection by a ButtonGroup. Listener, selection and enable calls are
 * delegated to the wrapped button.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

public class UIJToggleButtonWithIcon extends JPanel implements ItemListener {
	private JLabel image;
	boolean isEnabled = false;
	public JToggleButton button;

	public UIJToggleButtonWithIcon(final JToggleButton button, Icon icon){
		this.setLayout(new GridBagLayout());
		// Padding 15
		this.button=button;
		// An empty right border of 15 pixels keeps a gap between the button and the label added
		// after it.
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
		image = new JLabel(icon);
		add(button);
		// Recolors the panel on every SELECTED or DESELECTED event, so setSelected and group
		// deselection update the background as well as mouse clicks.
		button.addItemListener(this);
		add(image);
		
		// Create a compound border that uses a line and empty border as inputs
		Border outerBorder = BorderFactory.createLineBorder(Color.lightGray);
		Border innerBorder = BorderFactory.createEmptyBorder(10,30,10,30);
		this.setBorder(BorderFactory.createCompoundBorder(outerBorder,innerBorder));
	
	//make background highlight on mouseOver
	this.addMouseListener(new MouseAdapter() {
		// doClick toggles the button and fires its listeners, so a click on the padding or the
		// icon acts like a click on the button.
		public void mouseClicked  (MouseEvent e){
			button.doClick();
		}
		public void mouseEntered  (MouseEvent e){
			if(!isSelected()){
				backGroundColor(Color.lightGray);
			}
		}
		// Moving the pointer from the panel onto the button also fires this exit, so the button's
		// own listener below restores the hover colour.
		public void mouseExited   (MouseEvent e){
			if(isSelected()){
				backGroundColor(new Color(12111845));
				}else{
				backGroundColor(null); 
				}
		}
		});
	button.addMouseListener(new MouseAdapter() {
		public void mouseEntered  (MouseEvent e){
			if(!isSelected()){
				backGroundColor(Color.lightGray);
				}
		}
		public void mouseExited   (MouseEvent e){
			if(isSelected()){
				backGroundColor(new Color(12111845));
				}else{
				backGroundColor(null); 
				}
		}
		});
	}
	public void setToolTip(String text){
		this.setToolTipText(text);
		button.setToolTipText(text);
	}
	/**
	 * Passing null makes both components fall back to their parent's background.
	 */
	public void backGroundColor(Color bg){
		this.setBackground(bg);
		button.setBackground(bg);
	}
	public void setAllEnabled(boolean enabled){
			isEnabled=enabled;
			button.setEnabled(enabled);
			this.setEnabled(enabled);
	}
	public boolean isSelected(){
		if(button.isSelected()) return true;
		else return false;
	}
	public void addToButtonGroup(ButtonGroup group){
		group.add(button);
	}
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			backGroundColor(new Color(12111845));
		}else if(e.getStateChange() == ItemEvent.DESELECTED){
			backGroundColor(null); 
		}
	}
	public void addItemListener(ItemListener listener){
		button.addItemListener(listener);
	}
	public void addActionListener(ActionListener listener){
		button.addActionListener(listener);
	}
	public void addChangeListener(ChangeListener listener){
		button.addChangeListener(listener);
	}
	public Icon getImage(){
		return image.getIcon();
	}
	public void setImage(Icon icon){
		image.setIcon(icon);
	}
	public void setSelected(boolean bool){
		button.setSelected(bool);
	}
}
