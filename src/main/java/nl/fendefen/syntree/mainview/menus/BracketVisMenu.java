/*
 * Provides a menu bar holding one icon-only menu whose popup is a panel of bracket notation
 * controls: four radio buttons for the bracket pair and three checkboxes for the subscript and
 * background-colour options. The constructor builds the panels, sets each control from the bracket
 * view's current settings and only then attaches this class as listener. Each later click writes
 * the matching setting back to the view and then calls update(null) on the view's controller so
 * the change is redrawn. Hovering over the menu recolours the bar.
 */
package nl.fendefen.syntree.mainview.menus;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;

/**
 * Menu with options for bracket visualisation
 */
public class BracketVisMenu extends JMenuBar implements ActionListener {

	private BracketView bview;
	/**
	 * Taken from the view once in the constructor and used after every control event.
	 */
	private HierarchicalController controller;
	
	private JMenu bracketMenu;

	private JPanel notationPanel;
	private JPanel bracketTypePanel;
	private JPanel subscriptPanel;

	private JRadioButton bracketOption1Btn;
	private JRadioButton bracketOption2Btn;
	private JRadioButton bracketOption3Btn;
	private JRadioButton bracketOption4Btn;
	
	private JCheckBox subscriptChBx;
	private JCheckBox nodeBackgroundColourChBx;
	private JCheckBox branchBackgroundColourChBx;

	/**
	 * Constructs the menu.
	 */
	public BracketVisMenu(BracketView bview) {
		super();
		this.bview = bview;
		this.controller = this.bview.getController();
		
		this.bracketMenu = new JMenu();
		this.bracketMenu.setIcon(UIIcons.addImageIcon("icons/preferences.png"));
		this.add(this.bracketMenu);
		this.bracketMenu.setBorder(BorderFactory.createEmptyBorder());
		// Enter and exit recolour the enclosing bar, not the menu, switching between UI_BTN_HOVER
		// and UI_BTN_BG.
		this.bracketMenu.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent me) {
				BracketVisMenu.this.setBackground(Settings.UI_BTN_HOVER);
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				BracketVisMenu.this.setBackground(Settings.UI_BTN_BG);
			}
		});
		
		this.notationPanel = new JPanel(new GridLayout(3, 1));
		// The titled border sits outside and a 10-pixel empty margin sits inside it.
		Border marginsBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border titleBorder = BorderFactory.createTitledBorder("Notation");
		this.notationPanel.setBorder(new CompoundBorder(titleBorder, marginsBorder));
		
		this.bracketTypePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 10, 10));
		this.bracketTypePanel.add(new JLabel("Bracket type"));
		// The ButtonGroup makes the four bracket options mutually exclusive, so selecting one
		// clears the one before.
		ButtonGroup bracketGroup = new ButtonGroup();
		this.bracketOption1Btn = new JRadioButton("[,]");
		bracketGroup.add(this.bracketOption1Btn);
		this.bracketTypePanel.add(this.bracketOption1Btn);
		this.bracketOption2Btn = new JRadioButton("{,}");
		bracketGroup.add(this.bracketOption2Btn);
		this.bracketTypePanel.add(this.bracketOption2Btn);
		this.bracketOption3Btn = new JRadioButton("(,)");
		bracketGroup.add(this.bracketOption3Btn);
		this.bracketTypePanel.add(this.bracketOption3Btn);
		this.bracketOption4Btn = new JRadioButton("<,>");
		bracketGroup.add(this.bracketOption4Btn);
		this.bracketTypePanel.add(this.bracketOption4Btn);
		this.notationPanel.add(this.bracketTypePanel);
		
		// This panel holds all three checkboxes, not only the subscript one, each placed after its
		// label.
		this.subscriptPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 10, 10));
		this.subscriptPanel.add(new JLabel("Parent node subscript"));
		this.subscriptChBx = new JCheckBox();
		this.subscriptPanel.add(this.subscriptChBx);
		
		this.subscriptPanel.add(new JLabel("Show background colour of nodes"));
		this.nodeBackgroundColourChBx = new JCheckBox();
		this.subscriptPanel.add(this.nodeBackgroundColourChBx);
		
		this.subscriptPanel.add(new JLabel("Show background colour of branches"));
		this.branchBackgroundColourChBx = new JCheckBox();
		this.subscriptPanel.add(this.branchBackgroundColourChBx);
		
		this.notationPanel.add(this.subscriptPanel);
		this.bracketMenu.add(this.notationPanel);
		
		// Controls take their state from the view's settings before any listener is attached
		// below.
		this.initializeComponents();
		
		this.bracketOption1Btn.addActionListener(this);
		this.bracketOption2Btn.addActionListener(this);
		this.bracketOption3Btn.addActionListener(this);
		this.bracketOption4Btn.addActionListener(this);
		this.subscriptChBx.addActionListener(this);
		this.nodeBackgroundColourChBx.addActionListener(this);
		this.branchBackgroundColourChBx.addActionListener(this);
	
		this.setBackground(Settings.UI_BTN_BG);
		this.setBorder(UIToolbarButton.BTNBORDER);
	}
	
	private void initializeComponents() {
		// Only the open bracket decides the selection: "[", "{" and "(" pick options 1 to 3, and
		// any other value, such as "<", picks option 4. A null setting would throw
		// NullPointerException at equals.
		String bracketType = (String)this.bview.getSetting("bv-bracket-type-open");
		
		if (bracketType.equals("[")) {
			this.bracketOption1Btn.setSelected(true);
		} else if (bracketType.equals("{")) {
			this.bracketOption2Btn.setSelected(true);
		} else if (bracketType.equals("(")) {
			this.bracketOption3Btn.setSelected(true);
		} else {
			this.bracketOption4Btn.setSelected(true);
		}
		
		// Each setting is cast to Boolean and unboxed, so a missing or non-Boolean value throws
		// here.
		this.subscriptChBx.setSelected((Boolean)this.bview.getSetting("bv-bracket-parent-subscript"));
		this.nodeBackgroundColourChBx.setSelected((Boolean)this.bview.getSetting("bv-show-node-background-colour-enabled"));
		this.branchBackgroundColourChBx.setSelected((Boolean)this.bview.getSetting("bv-show-branches-background-colour-enabled"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event source decides which setting is written; radio buttons go through
		// changeBracketType, checkboxes copy their isSelected state.
		if (e.getSource().equals(this.bracketOption1Btn)) {
			this.changeBracketType("[", "]");
		} else if (e.getSource().equals(this.bracketOption2Btn)) {
			this.changeBracketType("{", "}");
		} else if (e.getSource().equals(this.bracketOption3Btn)) {
			this.changeBracketType("(", ")");
		} else if (e.getSource().equals(this.bracketOption4Btn)) {
			this.changeBracketType("<", ">");
		} else if (e.getSource().equals(this.subscriptChBx)) {
			this.bview.setSetting("bv-bracket-parent-subscript", this.subscriptChBx.isSelected());
		} else if (e.getSource().equals(this.nodeBackgroundColourChBx)) {
			this.bview.setSetting("bv-show-node-background-colour-enabled", this.nodeBackgroundColourChBx.isSelected());
		} else if (e.getSource().equals(this.branchBackgroundColourChBx)) {
			this.bview.setSetting("bv-show-branches-background-colour-enabled", this.branchBackgroundColourChBx.isSelected());
		}
		
		// Runs after every event, whichever branch matched, so the view is refreshed once per
		// click.
		this.controller.update(null);
	}
	
	/**
	 * Open and close are always written together, so the stored pair stays matched, e.g. "{" with
	 * "}".
	 */
	private void changeBracketType(String open, String close) {
		this.bview.setSetting("bv-bracket-type-open", open);
		this.bview.setSetting("bv-bracket-type-close", close);
	}
}
