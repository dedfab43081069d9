/*
 * Builds a one-button menu bar for a single TreeView. The button's icon shows the current branch
 * style, and its drop-down offers the branch-style choices plus an Options submenu for
 * orientation, inversion, lowered end nodes, margins and angle limits. The view's settings,
 * reached through getSetting and setSetting, are the only state the widgets share. Toggles report
 * to actionPerformed and sliders to stateChanged; each handler stores the new value and then calls
 * the controller's update(null) to redraw. At construction the widgets are matched to the stored
 * settings by simulated clicks, which run the same handler as a user click.
 */
package nl.fendefen.syntree.mainview.menus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.Settings.BranchType;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.components.UIJToggleButtonWithIcon;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Tree visualization menu
 */
@SuppressWarnings("serial")
public class TreeVisMenu extends JMenuBar implements ActionListener, ChangeListener {

	/**
	 * Its icon is reset in actionPerformed from the stored branch type; it holds the branch
	 * toggles and optionsMenu.
	 */
	private JMenu visMenu;
	private JMenu optionsMenu;
	/**
	 * Each wrapper exposes its underlying button as the field button. Action events report that
	 * button as their source, and the constructor calls doClick on it to sync with the settings.
	 */
	public UIJToggleButtonWithIcon defaultRadio;
	public UIJToggleButtonWithIcon angulated1Radio;
	public UIJToggleButtonWithIcon angulated2Radio;
	public UIJToggleButtonWithIcon linkedRadio;
	public UIJToggleButtonWithIcon dendroRadio;
	public UIJToggleButtonWithIcon triangleRadio;
	/**
	 * Makes the six branch-style toggles mutually exclusive; vhGroup does the same for the
	 * vertical and horizontal toggles.
	 */
	private ButtonGroup group;
	private UIJToggleButtonWithIcon vertRadio;
	private UIJToggleButtonWithIcon horizRadio;
	private ButtonGroup vhGroup;
	public UIJToggleButtonWithIcon lowerCheck;
	public UIJToggleButtonWithIcon angleCheck;
	public UIJToggleButtonWithIcon invertedCheck;
	public UIJToggleButtonWithIcon maxAngleCheck;
	public UIJToggleButtonWithIcon maxHeightCheck;
	/**
	 * Each panel is one row of the Options submenu, pairing a check with its slider, a label with
	 * its slider, or two toggles.
	 */
	private JPanel angleMenuItem;
	private JPanel minHMenuItem;
	private JPanel maxHMenuItem;
	private JPanel ilMenuItem;
	private JPanel vhMenuItem;
	private JPanel wMenuItem;
	private JPanel hMenuItem;
	/**
	 * Width and height run from 0 to 500 percent, both angle sliders from 20 to 180 degrees, and
	 * max height from 100 to 500 percent.
	 */
	public JSlider widthSlider;
	public JSlider heightSlider;
	public JSlider constantAngleSlider;
	public JSlider maxAngleSlider;
	public JSlider maxHeightSlider;
	private JLabel widthLabel;
	private JLabel heightLabel;
	/**
	 * Taken from the view in the constructor; every stored change in the handlers ends with
	 * update(null) on it.
	 */
	private HierarchicalController control;
	private TreeView tv;

	/**
	 * Callers cast the result, so each key must hold the type they cast to (Boolean, Float or
	 * BranchType here) or a ClassCastException is thrown.
	 */
	private Object getSetting(String key) {
		return tv.getSetting(key);
	}

	/**
	 * Only stores the value; callers follow it with control.update(null) to redraw.
	 */
	private void setSetting(String key, Serializable value) {
		tv.setSetting(key, value);
	}

	public TreeVisMenu(TreeView tv) {
		this.tv = tv;
		this.control = tv.getController();

		// drop down menus
		this.visMenu = new JMenu("");
		// The empty title leaves only this icon visible. It starts as the default-branch image and
		// is replaced when the stored branch type is clicked further down.
		this.visMenu.setIcon(UIIcons.addImageIcon("icons/tree_default.png"));
		this.optionsMenu = new JMenu("Options");
		this.optionsMenu.setToolTipText("Options for the selected tree visualization");
		this.add(visMenu);
		
		this.setBorder(UIToolbarButton.BTNBORDER);
		visMenu.setBorder(BorderFactory.createEmptyBorder());
		this.setBackground(Settings.UI_BTN_BG);
		// The unqualified setBackground calls resolve to the enclosing menu bar, not to visMenu,
		// so hovering the menu tints the whole bar.
		visMenu.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent me) {
				setBackground(Settings.UI_BTN_HOVER);
			}
			@Override
			public void mouseExited(MouseEvent me) {
				setBackground(Settings.UI_BTN_BG);
			}
		});

		// visualization radio buttons
		defaultRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_default.png"));
		defaultRadio.setToolTip("Default branches");
		defaultRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		angulated1Radio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_angulated1.png"));
		angulated1Radio.setToolTip("Angulated branches 1");
		angulated1Radio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		angulated2Radio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_angulated2.png"));
		angulated2Radio.setToolTip("Angulated branches 2");
		angulated2Radio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		linkedRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_linkedsister.png"));
		linkedRadio.setToolTip("Linked sister branches");
		linkedRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		dendroRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_dendrogram.png"));
		dendroRadio.setToolTip("Dendrogram branches");
		dendroRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		triangleRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/branch_triangle.png"));
		triangleRadio.setToolTip("Triangular branches");
		triangleRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		vertRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_default.png"));
		vertRadio.setToolTip("Vertical trees");
		vertRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		horizRadio = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/tree_left.png"));
		horizRadio.setToolTip("Horizontal trees");
		horizRadio.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		group = new ButtonGroup();
		defaultRadio.addToButtonGroup(group);
		angulated1Radio.addToButtonGroup(group);
		angulated2Radio.addToButtonGroup(group);
		linkedRadio.addToButtonGroup(group);
		dendroRadio.addToButtonGroup(group);
		triangleRadio.addToButtonGroup(group);
		
		vhGroup = new ButtonGroup();
		vertRadio.addToButtonGroup(vhGroup);
		horizRadio.addToButtonGroup(vhGroup);

		// One listener serves every toggle; actionPerformed tells them apart by comparing the
		// event source with each wrapper's button.
		defaultRadio.addActionListener(this);
		angulated1Radio.addActionListener(this);
		angulated2Radio.addActionListener(this);
		linkedRadio.addActionListener(this);
		dendroRadio.addActionListener(this);
		triangleRadio.addActionListener(this);
		vertRadio.addActionListener(this);
		horizRadio.addActionListener(this);

		// checkboxes
		lowerCheck = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/tree_lower_endnodes.png"));
		lowerCheck.setToolTip("Lower end nodes to the deepest level");
		lowerCheck.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		invertedCheck = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/tree_inverted.png"));
		invertedCheck.setToolTip("Invert the tree");
		invertedCheck.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		angleCheck = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/tree_anglify.png"));
		angleCheck.setToolTip("Set a constant angle between branches");
		angleCheck.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		maxAngleCheck = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/tree_max_angle.png"));
		maxAngleCheck.setToolTip("Set a maximum angle between branches, for wide (sub)trees");
		maxAngleCheck.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		maxHeightCheck = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/tree_max_height.png"));
		maxHeightCheck.setToolTip("Set a maximum height margin between branches, for high (sub)trees");
		maxHeightCheck.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

		lowerCheck.addActionListener(this);
		invertedCheck.addActionListener(this);
		angleCheck.addActionListener(this);
		maxAngleCheck.addActionListener(this);
		maxHeightCheck.addActionListener(this);

		// make small labels
		Hashtable<Integer, JLabel> whTable = new Hashtable<Integer, JLabel>();
		// Percent labels every 100 steps; the width and height sliders share this table.
		for (int i : new int[] {0, 100, 200, 300, 400, 500}) {
			JLabel label = new JLabel(Integer.toString(i) + "%");
			whTable.put(i, label);
			label.setFont(label.getFont().deriveFont(10.0f));
		}

		// set sliders
		widthSlider = new JSlider(0, 500, Math.round((float)getSetting("tv-horizontal-perc")));
		widthSlider.setToolTipText("Adjust the width margin % relative to the default width margin");
		widthSlider.setMajorTickSpacing(100);
		widthSlider.setMinorTickSpacing(50);
		widthSlider.setSnapToTicks(true);
		widthSlider.setPaintTicks(true);
		widthSlider.setLabelTable(whTable);
		widthSlider.setPaintLabels(true);

		heightSlider = new JSlider(0, 500, Math.round((float)getSetting("tv-vertical-perc")));
		heightSlider.setToolTipText("Adjust the height margin % relative to the default height margin");
		heightSlider.setMajorTickSpacing(100);
		heightSlider.setMinorTickSpacing(50);
		heightSlider.setSnapToTicks(true);
		heightSlider.setPaintTicks(true);
		heightSlider.setLabelTable(whTable);
		heightSlider.setPaintLabels(true);

		// make small labels
		Hashtable<Integer, JLabel> angTable = new Hashtable<Integer, JLabel>();
		// Degree labels every 20 from 20 to 180; both angle sliders share this table.
		for (int i : new int[] {20, 40, 60, 80, 100, 120, 140, 160, 180}) {
			JLabel label = new JLabel(Integer.toString(i));
			angTable.put(i, label);
			label.setFont(label.getFont().deriveFont(9.0f));
		}

		// With a minor spacing of 5 and snapping on, a released knob lands on 20, 25, and so on up
		// to 180.
		constantAngleSlider = new JSlider(20, 180, Math.round((float)getSetting("tv-constant-angle")));
		constantAngleSlider.setToolTipText("Adjust the angle in degrees");
		constantAngleSlider.setMajorTickSpacing(10);
		constantAngleSlider.setMinorTickSpacing(5);
		constantAngleSlider.setSnapToTicks(true);
		constantAngleSlider.setPaintTicks(true);
		constantAngleSlider.setLabelTable(angTable);
		constantAngleSlider.setPaintLabels(true);

		maxAngleSlider = new JSlider(20, 180, Math.round((float)getSetting("tv-max-angle")));
		maxAngleSlider.setToolTipText("Adjust the maximum angle in degrees");
		maxAngleSlider.setMajorTickSpacing(10);
		maxAngleSlider.setMinorTickSpacing(5);
		maxAngleSlider.setSnapToTicks(true);
		maxAngleSlider.setPaintTicks(true);
		maxAngleSlider.setLabelTable(angTable);
		maxAngleSlider.setPaintLabels(true);

		// Labels 100 to 500 in steps of 100, matching the max-height range, which starts at 100
		// rather than 0.
		Hashtable<Integer, JLabel> maxTable = new Hashtable<Integer, JLabel>();
		for (int i : new int[] {100, 200, 300, 300, 400, 500}) {
			JLabel label = new JLabel(Integer.toString(i) + "%");
			maxTable.put(i, label);
			label.setFont(label.getFont().deriveFont(10.0f));
		}

		maxHeightSlider = new JSlider(100, 500, Math.round((float)getSetting("tv-max-height")));
		maxHeightSlider.setToolTipText("Adjust the maximum height margin % relative to the current height margin");
		maxHeightSlider.setMajorTickSpacing(100);
		maxHeightSlider.setMinorTickSpacing(50);
		maxHeightSlider.setSnapToTicks(true);
		maxHeightSlider.setPaintTicks(true);
		maxHeightSlider.setLabelTable(maxTable);
		maxHeightSlider.setPaintLabels(true);

		// sliders disabled by default
		constantAngleSlider.setEnabled(false);
		maxHeightSlider.setEnabled(false);
		maxAngleSlider.setEnabled(false);
		// Listeners are attached only after the initial values are set, so building the sliders
		// stores nothing and triggers no redraw.
		widthSlider.addChangeListener(this);
		heightSlider.addChangeListener(this);
		constantAngleSlider.addChangeListener(this);
		maxAngleSlider.addChangeListener(this);
		maxHeightSlider.addChangeListener(this);

		// slider labels
		widthLabel = new JLabel("width", SwingConstants.CENTER);
		widthLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		widthLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		heightLabel = new JLabel("height", SwingConstants.CENTER);
		heightLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		heightLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

		// panels for options menu
		vhMenuItem = new JPanel();
		vhMenuItem.add(vertRadio);
		vhMenuItem.add(horizRadio);
		
		ilMenuItem = new JPanel();
		ilMenuItem.add(invertedCheck);
		ilMenuItem.add(lowerCheck);

		wMenuItem = new JPanel();
		wMenuItem.add(widthLabel);
		wMenuItem.add(widthSlider);

		hMenuItem = new JPanel();
		hMenuItem.add(heightLabel);
		hMenuItem.add(heightSlider);

		angleMenuItem = new JPanel();
		angleMenuItem.add(angleCheck);
		angleMenuItem.add(constantAngleSlider);

		minHMenuItem = new JPanel();
		minHMenuItem.add(maxAngleCheck);
		minHMenuItem.add(maxAngleSlider);

		maxHMenuItem = new JPanel();
		maxHMenuItem.add(maxHeightCheck);
		maxHMenuItem.add(maxHeightSlider);

		optionsMenu.add(vhMenuItem);
		optionsMenu.add(ilMenuItem);
		optionsMenu.addSeparator();
		optionsMenu.add(wMenuItem);
		optionsMenu.add(hMenuItem);
		optionsMenu.addSeparator();
		optionsMenu.add(angleMenuItem);
		optionsMenu.add(minHMenuItem);
		optionsMenu.add(maxHMenuItem);

		// add everything to the right menu buttons
		visMenu.add(defaultRadio);
		visMenu.add(angulated1Radio);
		visMenu.add(angulated2Radio);
		visMenu.add(linkedRadio);
		visMenu.add(dendroRadio);
		visMenu.add(triangleRadio);
		visMenu.addSeparator();
		visMenu.add(optionsMenu);

		// sync with options
		if ((boolean)getSetting("tv-horizontal")) {
			horizRadio.button.doClick();
		}
		else {
			vertRadio.button.doClick();
		}
		if ((boolean)getSetting("tv-set-constant-angle")) {
			angleCheck.button.doClick();
		}
		if ((boolean)getSetting("tv-set-max-height")) {
			maxHeightCheck.button.doClick();
		}
		if ((boolean)getSetting("tv-set-max-angle")) {
			maxAngleCheck.button.doClick();
		}
		if ((boolean)getSetting("tv-inverted")) {
			invertedCheck.button.doClick();
		}
		if ((boolean)getSetting("tv-lower-endnodes")) {
			lowerCheck.button.doClick();
		}
		// The branch type is clicked last. For any type other than DEFAULT, actionPerformed
		// unselects the angle and height checks clicked above and disables them. For example,
		// ANGULATED1 with tv-set-constant-angle true ends with that setting stored as false.
		switch ((BranchType)getSetting("tv-branch-type")) {
		case DEFAULT:
			defaultRadio.button.doClick();
			break;
		case ANGULATED1:
			angulated1Radio.button.doClick();
			break;
		case ANGULATED2:
			angulated2Radio.button.doClick();
			break;
		case LINKEDSISTER:
			linkedRadio.button.doClick();
			break;
		case DENDROGRAM:
			dendroRadio.button.doClick();
			break;
		case TRIANGLE:
			triangleRadio.button.doClick();
			break;
		}

		// set correct image for inverted check
		boolean invert = (boolean)getSetting("tv-inverted");
		boolean horiz = (boolean)getSetting("tv-horizontal");
		if (horiz && invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_right.png"));
		}
		else if (horiz && !invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_left.png"));
		}
		else if (!horiz && invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_inverted.png"));
		}
		else if (!horiz && !invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_default.png"));
		}
	}

	/**
	 * Stores the setting tied to the clicked button. It then refreshes the inversion icon, enables
	 * or disables the angle and height options according to the branch radio, resets the menu icon
	 * and redraws. Nested doClick calls re-enter this method, so one user click can redraw several
	 * times.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The branch radios and the remaining toggles form two separate if-chains; a source
		// matches at most one button across both.
		if (e.getSource() == defaultRadio.button) {
			setSetting("tv-branch-type", BranchType.DEFAULT);
		}
		else if (e.getSource() == angulated1Radio.button) {
			setSetting("tv-branch-type", BranchType.ANGULATED1);
		}
		else if (e.getSource() == angulated2Radio.button) {
			setSetting("tv-branch-type", BranchType.ANGULATED2);
		}
		else if (e.getSource() == linkedRadio.button) {
			setSetting("tv-branch-type", BranchType.LINKEDSISTER);
		}
		else if (e.getSource() == dendroRadio.button) {
			setSetting("tv-branch-type", BranchType.DENDROGRAM);
		}
		else if (e.getSource() == triangleRadio.button) {
			setSetting("tv-branch-type", BranchType.TRIANGLE);
		}
		if (e.getSource() == lowerCheck.button) {
			setSetting("tv-lower-endnodes", lowerCheck.isSelected());
		}
		else if (e.getSource() == angleCheck.button) {
			// The setting is stored before the height slider moves, so stateChanged already sees
			// constant angle on and mirrors the value. For example, width 200 and height 300
			// become 200 and 200, and tv-horizontal-perc is stored as 200.
			constantAngleSlider.setEnabled(angleCheck.isSelected());
			setSetting("tv-set-constant-angle", angleCheck.isSelected());
			if (angleCheck.isSelected()) {
				heightSlider.setValue(widthSlider.getValue());
			}
		}
		else if (e.getSource() == invertedCheck.button) {
			setSetting("tv-inverted", invertedCheck.isSelected());
			if (invertedCheck.isSelected()) {
				invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_default.png"));
			}
			else {
				invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_inverted.png"));
			}
		}
		else if (e.getSource() == maxAngleCheck.button) {
			setSetting("tv-set-max-angle", maxAngleCheck.isSelected());
			maxAngleSlider.setEnabled(maxAngleCheck.isSelected());
		}
		else if (e.getSource() == maxHeightCheck.button) {
			setSetting("tv-set-max-height", maxHeightCheck.isSelected());
			maxHeightSlider.setEnabled(maxHeightCheck.isSelected());
		}
		else if (e.getSource() == vertRadio.button) {
			setSetting("tv-horizontal", false);
		}
		else if (e.getSource() == horizRadio.button) {
			setSetting("tv-horizontal", true);
		}
		// set correct image for inverted check
		boolean invert = (boolean)getSetting("tv-inverted");
		boolean horiz = (boolean)getSetting("tv-horizontal");
		if (horiz && invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_right.png"));
		}
		else if (horiz && !invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_left.png"));
		}
		else if (!horiz && invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_inverted.png"));
		}
		else if (!horiz && !invert) {
			invertedCheck.setImage(UIIcons.addImageIcon("icons/tree_default.png"));
		}

		// disable or enable some options
		if ((e.getSource() == defaultRadio.button)
		) {
			angleCheck.setAllEnabled(true);
			maxAngleCheck.setAllEnabled(true);
			maxHeightCheck.setAllEnabled(true);
		}
		else if ((e.getSource() == angulated1Radio.button) || (e.getSource() == angulated2Radio.button)
				|| (e.getSource() == linkedRadio.button) || (e.getSource() == dendroRadio.button)
				|| (e.getSource() == triangleRadio.button)
		) {
			// Unselecting through doClick rather than setSelected re-enters this method for the
			// check. Its setting becomes false and its slider is disabled before the check itself
			// is greyed out.
			if (angleCheck.isSelected()) {
				angleCheck.button.doClick();
			}
			if (maxAngleCheck.isSelected()) {
				maxAngleCheck.button.doClick();
			}
			if (maxHeightCheck.isSelected()) {
				maxHeightCheck.button.doClick();
			}
			angleCheck.setAllEnabled(false);
			maxAngleCheck.setAllEnabled(false);
			maxHeightCheck.setAllEnabled(false);

		}

		// get correct image
		switch ((BranchType)getSetting("tv-branch-type")) {
		case DEFAULT:
			visMenu.setIcon(UIIcons.addImageIcon("icons/tree_default.png"));
			break;
		case ANGULATED1:
			visMenu.setIcon(UIIcons.addImageIcon("icons/tree_angulated1.png"));
			break;
		case ANGULATED2:
			visMenu.setIcon(UIIcons.addImageIcon("icons/tree_angulated2.png"));
			break;
		case LINKEDSISTER:
			visMenu.setIcon(UIIcons.addImageIcon("icons/tree_linkedsister.png"));
			break;
		case DENDROGRAM:
			visMenu.setIcon(UIIcons.addImageIcon("icons/tree_dendrogram.png"));
			break;
		case TRIANGLE:
			visMenu.setIcon(UIIcons.addImageIcon("icons/branch_triangle.png"));
			break;
		}

		// Runs after every action, including orientation and check changes that do not touch the
		// branch type.
		control.update(null);
	}

	/**
	 * While a knob is dragged, only the paired slider is mirrored. The setting is written and the
	 * view redrawn once getValueIsAdjusting is false, so each release redraws once.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider)e.getSource();
		if (source == widthSlider) {
			if ((boolean)getSetting("tv-set-constant-angle")) {
				// The listener is removed while mirroring so that the paired slider's change does
				// not re-enter this method and store or redraw a second time.
				heightSlider.removeChangeListener(this);
				heightSlider.setValue(source.getValue());
				heightSlider.addChangeListener(this);
			}
			if (!source.getValueIsAdjusting()) {
				setSetting("tv-horizontal-perc", (float)source.getValue());
				control.update(null);
			}
		}
		else if (source == heightSlider) {
			if ((boolean)getSetting("tv-set-constant-angle")) {
				widthSlider.removeChangeListener(this);
				widthSlider.setValue(source.getValue());
				widthSlider.addChangeListener(this);
			}
			if (!source.getValueIsAdjusting()) {
				// With constant angle on, both sliders hold one value, so the height slider writes
				// tv-horizontal-perc. tv-vertical-perc keeps its last value until height is moved
				// with constant angle off.
				if ((boolean)getSetting("tv-set-constant-angle")) {
					setSetting("tv-horizontal-perc", (float)source.getValue());
				}
				else {
					setSetting("tv-vertical-perc", (float)source.getValue());
				}
				control.update(null);
			}
		}
		else if (source == constantAngleSlider) {
			if (!source.getValueIsAdjusting()) {
				// Stored as a Float, which is the type the constructor's cast expects when reading
				// it back.
				setSetting("tv-constant-angle", (float)source.getValue());
				control.update(null);
			}
		}
		else if (source == maxAngleSlider) {
			if (!source.getValueIsAdjusting()) {
				setSetting("tv-max-angle", (float)source.getValue());
				control.update(null);
			}
		}
		else if (source == maxHeightSlider) {
			if (!source.getValueIsAdjusting()) {
				// A percentage from 100 to 500; the slider is enabled only while the max-height
				// check is selected.
				setSetting("tv-max-height", (float)source.getValue());
				control.update(null);
			}
		}
	}
}
