/*
 * Builds a Swing panel of branch-shape radio toggles, check toggles for layout options and
 * labelled sliders, and keeps each control in step with the shared Settings store. The constructor
 * seeds slider values from Settings, then replays saved choices through doClick, so
 * actionPerformed handles each saved flag exactly as it would a user click. actionPerformed writes
 * the clicked option to Settings, enables or disables dependent sliders and toggles, and calls
 * control.update(null). stateChanged does the same for sliders, writing only once a drag has
 * ended. While constant angle is on, the width and height sliders are held at one shared value.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.Settings.BranchType;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

/**
 * Creates a visualization pane that consists of toggle buttons that cause the
 * tree to be drawn in a different shape.
 */

@SuppressWarnings("serial")
public class UITreeVisPane extends JPanel implements ActionListener,
		ChangeListener {

	/**
	 * Receives update(null) after every settings change this panel makes.
	 */
	private HierarchicalController control;
	/**
	 * Nested layout: visualizationPane holds the branch-shape toggles in a row, and optionPane
	 * splits into a left column of check toggles (two on the upper row, three on the lower) and a
	 * right column of labelled sliders.
	 */
	private JPanel visualizationPane;
	private JPanel optionPane;
	private JPanel optionLeftPane;
	private JPanel optionLeftUpperPane;
	private JPanel optionLeftLowerPane;
	private JPanel optionRightPane;

	private UIJToggleButtonWithIcon defaultRadio;
	private UIJToggleButtonWithIcon angulated1Radio;
	private UIJToggleButtonWithIcon angulated2Radio;
	private UIJToggleButtonWithIcon linkedRadio;
	private UIJToggleButtonWithIcon dendroRadio;
	private UIJToggleButtonWithIcon triangleRadio;
	/**
	 * Makes the six branch-shape toggles mutually exclusive; it is package-visible rather than
	 * private.
	 */
	ButtonGroup group;

	/**
	 * Independent on/off toggles; angleCheck, maxAngleCheck and maxHeightCheck each enable one
	 * slider, and actionPerformed switches those three off and disables them for every branch
	 * shape except the default.
	 */
	private UIJToggleButtonWithIcon lowerCheck;
	private UIJToggleButtonWithIcon angleCheck;
	private UIJToggleButtonWithIcon invertedCheck;
	private UIJToggleButtonWithIcon maxAngleCheck;
	private UIJToggleButtonWithIcon maxHeightCheck;

	private JSlider widthSlider;
	private JSlider heightSlider;
	private JSlider constantAngleSlider;
	private JSlider maxAngleSlider;
	private JSlider maxHeightSlider;

	private JLabel widthLabel;
	private JLabel heightLabel;
	private JLabel constantAngleLabel;
	/**
	 * minHeightLabel captions maxAngleSlider and is enabled and disabled together with
	 * maxAngleCheck.
	 */
	private JLabel minHeightLabel;
	private JLabel maxHeightLabel;

	public UITreeVisPane(HierarchicalController control) {
		this.control = control;

		// PAGE_AXIS stacks the shape row above the options box.
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		// With a nonzero row count GridLayout ignores the column count, so all six toggles added
		// below share a single row.
		visualizationPane = new JPanel(new GridLayout(1, 5, 10, 0));
		optionPane = new JPanel(new GridLayout(1, 2));
		optionLeftPane = new JPanel(new GridLayout(2, 1, 10, 10));
		optionLeftUpperPane = new JPanel(new GridLayout(1, 2, 10, 10));
		optionLeftLowerPane = new JPanel(new GridLayout(1, 3, 10, 10));

		// Ten components are added here, and with five rows GridLayout derives two columns, so
		// each label sits beside its slider on one row.
		optionRightPane = new JPanel(new GridLayout(5, 1, 0, 10));

		this.add(visualizationPane);
		this.add(optionPane);
		optionPane.add(optionLeftPane);
		optionPane.add(optionRightPane);
		optionLeftPane.add(optionLeftUpperPane);
		optionLeftPane.add(optionLeftLowerPane);

		Border marginsBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border titleBorder = BorderFactory.createTitledBorder("Options");

		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		visualizationPane
				.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The titled Options frame is drawn outside, and a 10-pixel empty margin lies inside it.
		optionPane.setBorder(new CompoundBorder(titleBorder, marginsBorder));
		optionRightPane.setBorder(BorderFactory.createEmptyBorder(0, 11, 17, 0));

		defaultRadio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/tree_default.png"));
		defaultRadio.setToolTip("Default branches");

		angulated1Radio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/tree_angulated1.png"));
		angulated1Radio.setToolTip("Angulated branches 1");

		angulated2Radio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/tree_angulated2.png"));
		angulated2Radio.setToolTip("Angulated branches 2");

		linkedRadio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/tree_linkedsister.png"));
		linkedRadio.setToolTip("Linked sister branches");

		dendroRadio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/tree_dendrogram.png"));
		dendroRadio.setToolTip("Dendrogram branches");

		triangleRadio = new UIJToggleButtonWithIcon(new JRadioButton(),
				UIIcons.addImageIcon("icons/branch_triangle.png"));
		triangleRadio.setToolTip("Triangular branches");

		group = new ButtonGroup();

		defaultRadio.addToButtonGroup(group);
		angulated1Radio.addToButtonGroup(group);
		angulated2Radio.addToButtonGroup(group);
		linkedRadio.addToButtonGroup(group);
		dendroRadio.addToButtonGroup(group);
		triangleRadio.addToButtonGroup(group);

		visualizationPane.add(defaultRadio);
		visualizationPane.add(angulated1Radio);
		visualizationPane.add(angulated2Radio);
		visualizationPane.add(linkedRadio);
		visualizationPane.add(dendroRadio);
		visualizationPane.add(triangleRadio);

		// Every toggle reports to this panel; actionPerformed tells them apart by comparing the
		// event source with each wrapper's button field.
		defaultRadio.addActionListener(this);
		angulated1Radio.addActionListener(this);
		angulated2Radio.addActionListener(this);
		linkedRadio.addActionListener(this);
		dendroRadio.addActionListener(this);
		triangleRadio.addActionListener(this);

		lowerCheck = new UIJToggleButtonWithIcon(new JCheckBox(),
				UIIcons.addImageIcon("icons/tree_lower_endnodes.png"));
		lowerCheck.setToolTip("Lower end nodes to the deepest level");

		invertedCheck = new UIJToggleButtonWithIcon(new JCheckBox(),
				UIIcons.addImageIcon("icons/tree_inverted.png"));
		invertedCheck.setToolTip("Invert the tree");

		angleCheck = new UIJToggleButtonWithIcon(new JCheckBox(),
				UIIcons.addImageIcon("icons/tree_anglify.png"));
		angleCheck.setToolTip("Set a constant angle between branches");

		maxAngleCheck = new UIJToggleButtonWithIcon(new JCheckBox(),
				UIIcons.addImageIcon("icons/tree_max_angle.png"));
		maxAngleCheck
				.setToolTip("Set a maximum angle between branches, for wide (sub)trees");

		maxHeightCheck = new UIJToggleButtonWithIcon(new JCheckBox(),
				UIIcons.addImageIcon("icons/tree_max_height.png"));
		maxHeightCheck
				.setToolTip("Set a maximum height margin between branches, for high (sub)trees");

		optionLeftUpperPane.add(lowerCheck);
		optionLeftUpperPane.add(invertedCheck);
		optionLeftLowerPane.add(angleCheck);
		optionLeftLowerPane.add(maxAngleCheck);
		optionLeftLowerPane.add(maxHeightCheck);

		lowerCheck.addActionListener(this);
		invertedCheck.addActionListener(this);
		angleCheck.addActionListener(this);
		maxAngleCheck.addActionListener(this);
		maxHeightCheck.addActionListener(this);

		// One label table, with ticks from 0 to 500 percent in a 10-point font, is shared by the
		// width and height sliders.
		Hashtable<Integer, JLabel> whTable = new Hashtable<Integer, JLabel>();
		for (int x : new int[] { 0, 100, 200, 300, 400, 500 }) {
			JLabel label = new JLabel(Integer.toString(x) + "%");
			whTable.put(x, label);
			label.setFont(label.getFont().deriveFont(10f));
		}

		// Settings holds the percentage as a Float, which is rounded for the slider, e.g. 150.4
		// becomes 150; a stored value of another type makes the cast throw ClassCastException.
		widthSlider = new JSlider(JSlider.HORIZONTAL, 0, 500,
				Math.round((Float) Settings.get("tv-horizontal-perc")));
		widthSlider
				.setToolTipText("Adjust the width margin % relative to the default width margin");
		widthSlider.setMajorTickSpacing(100);
		widthSlider.setMinorTickSpacing(50);
		// Snapping makes a released value settle on the nearest multiple of 50, e.g. 130 settles
		// at 150.
		widthSlider.setSnapToTicks(true);
		widthSlider.setPaintTicks(true);
		widthSlider.setLabelTable(whTable);
		widthSlider.setPaintLabels(true);

		heightSlider = new JSlider(JSlider.HORIZONTAL, 0, 500,
				Math.round((Float) Settings.get("tv-vertical-perc")));
		heightSlider
				.setToolTipText("Adjust the height margin % relative to the default height margin");
		heightSlider.setMajorTickSpacing(100);
		heightSlider.setMinorTickSpacing(50);
		heightSlider.setSnapToTicks(true);
		heightSlider.setPaintTicks(true);
		heightSlider.setLabelTable(whTable);
		heightSlider.setPaintLabels(true);

		// Angles range from 20 to 180 degrees and snap to 5-degree minor ticks, e.g. 47 settles at
		// 45.
		constantAngleSlider = new JSlider(SwingConstants.HORIZONTAL, 20, 180,
				Math.round((Float) Settings.get("tv-constant-angle")));
		constantAngleSlider.setToolTipText("Adjust the angle in degrees");
		constantAngleSlider.setMajorTickSpacing(10);
		constantAngleSlider.setMinorTickSpacing(5);
		constantAngleSlider.setSnapToTicks(true);
		constantAngleSlider.setPaintTicks(true);
		// This label table, in a 9-point font, is shared by the constant-angle and maximum-angle
		// sliders.
		Hashtable<Integer, JLabel> angTable = new Hashtable<Integer, JLabel>();
		for (int x : new int[] { 20, 40, 60, 80, 100, 120, 140, 160, 180 }) {
			JLabel label = new JLabel(Integer.toString(x));
			angTable.put(x, label);
			label.setFont(label.getFont().deriveFont(9f));
		}
		constantAngleSlider.setLabelTable(angTable);
		constantAngleSlider.setPaintLabels(true);

		maxAngleSlider = new JSlider(SwingConstants.HORIZONTAL, 20, 180,
				Math.round((Float) Settings.get("tv-max-angle")));
		maxAngleSlider.setToolTipText("Adjust the maximum angle in degrees");
		maxAngleSlider.setMajorTickSpacing(10);
		maxAngleSlider.setMinorTickSpacing(5);
		maxAngleSlider.setSnapToTicks(true);
		maxAngleSlider.setPaintTicks(true);
		maxAngleSlider.setLabelTable(angTable);
		maxAngleSlider.setPaintLabels(true);

		Hashtable<Integer, JLabel> maxTable = new Hashtable<Integer, JLabel>();
		for (int x : new int[] { 100, 200, 300, 300, 400, 500 }) {
			JLabel label = new JLabel(Integer.toString(x) + "%");
			maxTable.put(x, label);
			label.setFont(label.getFont().deriveFont(10f));
		}

		// Range is 100 to 500 percent of the current height margin, so the labels start at 100 to
		// match the lower bound.
		maxHeightSlider = new JSlider(JSlider.HORIZONTAL, 100, 500,
				Math.round((Float) Settings.get("tv-max-height")));
		maxHeightSlider
				.setToolTipText("Adjust the maximum height margin % relative to the current height margin");
		maxHeightSlider.setMajorTickSpacing(100);
		maxHeightSlider.setMinorTickSpacing(50);
		maxHeightSlider.setSnapToTicks(true);
		maxHeightSlider.setPaintTicks(true);
		maxHeightSlider.setLabelTable(maxTable);
		maxHeightSlider.setPaintLabels(true);

		widthLabel = new JLabel("width", SwingConstants.CENTER);
		widthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		widthLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		heightLabel = new JLabel("height", SwingConstants.CENTER);
		heightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		heightLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		constantAngleLabel = new JLabel("constant angle", SwingConstants.CENTER);
		constantAngleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		constantAngleLabel
				.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		minHeightLabel = new JLabel("maximum angle", SwingConstants.CENTER);
		minHeightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		minHeightLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		maxHeightLabel = new JLabel("maximum height", SwingConstants.CENTER);
		maxHeightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		maxHeightLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

		// Dependent sliders start disabled; the replayed clicks below enable them when their saved
		// flag is set.
		constantAngleSlider.setEnabled(false);
		constantAngleLabel.setEnabled(false);
		maxHeightSlider.setEnabled(false);
		maxHeightLabel.setEnabled(false);
		maxAngleSlider.setEnabled(false);
		minHeightLabel.setEnabled(false);

		optionRightPane.add(widthLabel);
		optionRightPane.add(widthSlider);
		optionRightPane.add(heightLabel);
		optionRightPane.add(heightSlider);
		optionRightPane.add(constantAngleLabel);
		optionRightPane.add(constantAngleSlider);
		optionRightPane.add(minHeightLabel);
		optionRightPane.add(maxAngleSlider);
		optionRightPane.add(maxHeightLabel);
		optionRightPane.add(maxHeightSlider);

		// Listeners are attached only after each slider has its initial value, so building the
		// sliders writes nothing back to Settings.
		widthSlider.addChangeListener(this);
		heightSlider.addChangeListener(this);
		constantAngleSlider.addChangeListener(this);
		maxAngleSlider.addChangeListener(this);
		maxHeightSlider.addChangeListener(this);

		// All check boxes start unselected, so one doClick selects a box and fires
		// actionPerformed, which enables its slider, writes Settings and calls
		// control.update(null) as a real click would.
		if ((Boolean) Settings.get("tv-set-constant-angle"))
			angleCheck.button.doClick();
		if ((Boolean) Settings.get("tv-set-max-height"))
			maxHeightCheck.button.doClick();
		if ((Boolean) Settings.get("tv-set-max-angle"))
			maxAngleCheck.button.doClick();
		if ((Boolean) Settings.get("tv-inverted"))
			invertedCheck.button.doClick();
		if ((Boolean) Settings.get("tv-lower-endnodes"))
			lowerCheck.button.doClick();
		// The branch shape is replayed last, so a non-default saved shape clicks off any check
		// toggle replayed above and disables it, writing false for that flag back to Settings.
		switch ((BranchType) Settings.get("tv-branch-type")) {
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
	}

	/**
	 * Handles every toggle in two passes. The first records the clicked option in Settings and
	 * sets the matching slider's enabled state. The second enables the three angle and height
	 * check toggles for the default shape, or clicks them off and disables them for any other
	 * shape. Each event ends with control.update(null).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == defaultRadio.button) {
			Settings.set("tv-branch-type", BranchType.DEFAULT);
		} else if (e.getSource() == angulated1Radio.button) {
			Settings.set("tv-branch-type", BranchType.ANGULATED1);
		} else if (e.getSource() == angulated2Radio.button) {
			Settings.set("tv-branch-type", BranchType.ANGULATED2);
		} else if (e.getSource() == linkedRadio.button) {
			Settings.set("tv-branch-type", BranchType.LINKEDSISTER);
		} else if (e.getSource() == dendroRadio.button) {
			Settings.set("tv-branch-type", BranchType.DENDROGRAM);
		} else if (e.getSource() == triangleRadio.button) {
			Settings.set("tv-branch-type", BranchType.TRIANGLE);
		} else if (e.getSource() == lowerCheck.button) {
			if (lowerCheck.isSelected()) {
				Settings.set("tv-lower-endnodes", true);
			} else {
				Settings.set("tv-lower-endnodes", false);
			}
		} else if (e.getSource() == angleCheck.button) {
			// The flag is set before heightSlider.setValue, so any stateChanged this fires already
			// sees constant angle on, writes the shared value to tv-horizontal-perc and leaves
			// tv-vertical-perc alone.
			if (angleCheck.isSelected()) {
				constantAngleSlider.setEnabled(true);
				constantAngleLabel.setEnabled(true);
				Settings.set("tv-set-constant-angle", true);
				heightSlider.setValue(widthSlider.getValue());
			} else {
				constantAngleSlider.setEnabled(false);
				constantAngleLabel.setEnabled(false);
				Settings.set("tv-set-constant-angle", false);
				// While the flag was on, height changes went only to tv-horizontal-perc, so
				// switching it off saves the height slider's current value as the vertical margin.
				Settings.set("tv-vertical-perc", (float) heightSlider.getValue());
			}
		} else if (e.getSource() == invertedCheck.button) {
			if (invertedCheck.isSelected()) {
				Settings.set("tv-inverted", true);
				// While inverted, the toggle shows the default-tree icon; otherwise it shows the
				// inverted-tree icon.
				invertedCheck.setImage(UIIcons
						.addImageIcon("icons/tree_default.png"));
			} else {
				Settings.set("tv-inverted", false);
				invertedCheck.setImage(UIIcons
						.addImageIcon("icons/tree_inverted.png"));
			}
		} else if (e.getSource() == maxAngleCheck.button) {
			if (maxAngleCheck.isSelected()) {
				Settings.set("tv-set-max-angle", true);
				maxAngleSlider.setEnabled(true);
				minHeightLabel.setEnabled(true);
			} else {
				Settings.set("tv-set-max-angle", false);
				maxAngleSlider.setEnabled(false);
				minHeightLabel.setEnabled(false);
			}
		} else if (e.getSource() == maxHeightCheck.button) {
			if (maxHeightCheck.isSelected()) {
				Settings.set("tv-set-max-height", true);
				maxHeightSlider.setEnabled(true);
				maxHeightLabel.setEnabled(true);
			} else {
				Settings.set("tv-set-max-height", false);
				maxHeightSlider.setEnabled(false);
				maxHeightLabel.setEnabled(false);
			}
		}

		// This second pass runs after the Settings write above, so the branch type is stored
		// before dependent toggles are switched off.
		if (e.getSource() == defaultRadio.button) {
			angleCheck.setAllEnabled(true);
			maxAngleCheck.setAllEnabled(true);
			maxHeightCheck.setAllEnabled(true);
		} else {
			if (e.getSource() == angulated1Radio.button
					|| e.getSource() == angulated2Radio.button
					|| e.getSource() == linkedRadio.button
					|| e.getSource() == dendroRadio.button
					|| e.getSource() == triangleRadio.button) {

				// doClick on a selected box deselects it and re-enters actionPerformed, which
				// writes false for its flag and disables its slider before the toggle itself is
				// disabled below; each nested call also runs control.update(null).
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
		}

		// This runs after every handled click, including the nested ones started by doClick.
		control.update(null);

	}

	/**
	 * Stores slider values in Settings only once dragging ends, when getValueIsAdjusting is false,
	 * then calls control.update(null); events during a drag only mirror width and height while
	 * constant angle is on.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		if (slider == widthSlider) {
			if ((Boolean) Settings.get("tv-set-constant-angle")) {
				// The listener is removed around the mirrored setValue so the height slider's
				// change does not re-enter this method and write Settings a second time; e.g.
				// dragging width to 200 moves height to 200 silently.
				heightSlider.removeChangeListener(this);
				heightSlider.setValue(slider.getValue());
				heightSlider.addChangeListener(this);
			}

			if (!slider.getValueIsAdjusting()) {
				Settings.set("tv-horizontal-perc", (float) slider.getValue());
				control.update(null);
			}
		} else if (slider == heightSlider) {
			if ((Boolean) Settings.get("tv-set-constant-angle")) {
				widthSlider.removeChangeListener(this);
				widthSlider.setValue(slider.getValue());
				widthSlider.addChangeListener(this);
			}

			if (!slider.getValueIsAdjusting()) {
				// With constant angle on, both sliders stand for the width margin, so a released
				// height value is saved as tv-horizontal-perc.
				if ((Boolean) Settings.get("tv-set-constant-angle")) {
					Settings.set("tv-horizontal-perc",
							(float) slider.getValue());
				} else {
					Settings.set("tv-vertical-perc", (float) slider.getValue());
				}
				control.update(null);
			}
		} else if (slider == constantAngleSlider) {
			if (!slider.getValueIsAdjusting()) {
				Settings.set("tv-constant-angle", (float) slider.getValue());
				control.update(null);
			}
		} else if (slider == maxAngleSlider) {
			if (!slider.getValueIsAdjusting()) {
				Settings.set("tv-max-angle", (float) slider.getValue());
				control.update(null);
			}
		} else if (slider == maxHeightSlider) {
			if (!slider.getValueIsAdjusting()) {
				Settings.set("tv-max-height", (float) slider.getValue());
				control.update(null);
			}
		}
	}
}
