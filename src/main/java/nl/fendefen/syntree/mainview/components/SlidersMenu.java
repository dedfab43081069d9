/*
 * Builds a drop-down menu that edits the tree view's layout settings through sliders, angle-mode
 * radio buttons, a max-height checkbox and a restore-defaults button. Each widget listener queues
 * its work through the tree view controller's invokeLater and writes values back with setSetting.
 * Reads happen when the queued task runs, not when the event fires. One angle slider serves both
 * the constant-angle and maximum-angle modes. Which setting it writes depends on the
 * "tv-set-max-angle" flag at that moment, so the radio handlers set the flags before they move the
 * slider. The constructor builds the widgets, then sets their initial state from the current
 * settings.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Menu that shows a list of sliders to manipulate the aspect of the parsetree diagram
 * in a coherent interface. Furthermore, there are options to constrain the angle
 * and the maximum height.
 */


public class SlidersMenu extends JMenu {
    /**
     * The tree view whose settings are read and written, and whose controller runs the queued
     * listener work.
     */
    private TreeView tv;

    /*** UI components ***/

    private JRadioButton radioAutoAng;
    /**
     * Auto, Constant and Maximum share one ButtonGroup, so at most one is selected.
     */
    private JRadioButton radioConstAng;
    private JRadioButton radioMaxAng;
    private JCheckBox checkMaxHeight;

    /**
     * The width, height and max-height sliders share one label table, and the angle slider has its
     * own.
     */
    private JSlider slideWidth;
    private JSlider slideHeight;
    private JSlider slideAngle;
    private JSlider slideMaxHeight;

    private JButton btnDefault;


    /**
     * Utility method to turn an array of integers into a Hashtable to suit the
     * purposes of JSlider setLabelTable().
     * @param ticks Integer array with some tick labels
     * @param suffix The suffix of each label
     * @return A Hashtable where each integer in the array is labeled with itself concatenated with the suffix
     */
    private Hashtable<Integer, JLabel> mkTab(int[] ticks, String suffix) {
        // For example, ticks {50, 100} with suffix "%" give labels "50%" and "100%" keyed by 50
        // and 100, each in a 9-point font.
        Hashtable<Integer, JLabel> tab = new Hashtable<>();
        for (int labelValue : ticks) {
            JLabel label = new JLabel(Integer.toString(labelValue) + suffix);
            tab.put(labelValue, label);
            label.setFont(label.getFont().deriveFont(9.0f));
        }
        return tab;
    }

    /**
     * Utility method to create sliders.
     * @param min The minimum value of the slider
     * @param max The maximum value of the slider
     * @param cur The current position of the slider
     * @param tickTab Hashtable of the labeled major ticks (from mkTab)
     * @return A JSlider that includes markings
     */
    private JSlider mkSlider(int min, int max, int cur, Hashtable<Integer, JLabel> tickTab) {
        JSlider ret = new JSlider(min, max, cur);
        ret.setLabelTable(tickTab);
        ret.setPaintLabels(true);
        ret.setPaintTicks(true);

        // Fixed spacing for every slider; the angle slider overrides it afterwards.
        ret.setMajorTickSpacing(100);
        ret.setMinorTickSpacing(25);

        return ret;
    }

    /**
     * Places the label or control on the left edge and the slider or button on the right edge of
     * one menu row.
     */
    private JPanel mkPanel(JComponent left, JComponent right) {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(left, BorderLayout.WEST);
        pane.add(right, BorderLayout.EAST);
        return pane;
    }

    private JRadioButton mkRadio(String icon, String title) {
        JRadioButton ret = new JRadioButton(title);
        return ret;
    }


    /*** Access to settings ***/

    private Object getSetting(String key) {
        return tv.getSetting(key);
    }


    private void setSetting(String key, Object val) {
        // Values that are not Serializable, including null, are dropped without any change. Boxed
        // Boolean and Float values pass.
        if (!(val instanceof Serializable)) return;
        tv.setSetting(key, (Serializable)val);
    }


    /**
     * Resets a setting to its default value.
     * @return The default value
     */
    private Object setDefVal(String key) {
        // Writes the default from Settings into the tree view and returns it, so the caller can
        // cast it and update the matching widget.
        Object ret = Settings.get(key);
        setSetting(key, ret);
        return ret;
    }



    /*** List/Action listeners ***/

    /**
     * Change listener whose work runs later through the tree view's controller.
     */
    private abstract class BatikChangeListener
            implements ChangeListener
    {
        @Override
        public void stateChanged(ChangeEvent ce) {
            // Defers the subclass work to the controller, so the no-argument stateChanged reads
            // widget values when it runs, not at event time.
            tv.getController().invokeLater(new Runnable() {
                @Override
                public void run() {
                    stateChanged();
                }
            });
        }

        public abstract void stateChanged();
    }



    /**
     * Action listener whose work runs later through the tree view's controller.
     */
    private abstract class BatikActionListener
            implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Same deferral as for change events; the subclass handler reads button states when
            // the task runs.
            tv.getController().invokeLater(new Runnable() {
                @Override
                public void run() {
                    actionPerformed();
                }
            });
        }

        public abstract void actionPerformed();
    }


    /*** Constructor ***/

    /**
     * Creates a new menu with sliders for automatic sizing of the parsetree
     * @param tv The reference treeView for which this menu is constructed
     */
    public SlidersMenu(TreeView tv) {
        this.tv = tv;
        setIcon(UIIcons.addImageIcon("icons/tree_anglify.png"));

        ButtonGroup bg;
        {
            bg = new ButtonGroup();

            radioAutoAng = mkRadio("icons/tree_default.png", "Auto");
            radioAutoAng.addActionListener(new BatikActionListener() {
                public void actionPerformed() {
                    // Checked when the queued task runs, so the task does nothing if this button
                    // is no longer selected.
                    if (!radioAutoAng.isSelected()) return;
                    setSetting("tv-set-constant-angle", false);
                    setSetting("tv-set-max-angle", false);
                    slideAngle.setEnabled(false);
                }
            });
            bg.add(radioAutoAng);

            radioConstAng = mkRadio(
                    "icons/tree_anglify.png", "Constant");
            radioConstAng.addActionListener(new BatikActionListener() {
                public void actionPerformed() {
                    if (!radioConstAng.isSelected()) return;
                    setSetting("tv-set-constant-angle", true);
                    setSetting("tv-set-max-angle", false);
                    // The setting must be a Float or the cast fails. The int cast truncates, so
                    // 37.9 shows as 37.
                    float cur = (Float)getSetting("tv-constant-angle");
                    slideAngle.setEnabled(true);
                    // If the value changes, the slider's change listener queues a write of it.
                    // Because the max-angle flag was cleared just above, that write goes to
                    // "tv-constant-angle".
                    slideAngle.setValue((int)cur);
                }
            });
            bg.add(radioConstAng);

            radioMaxAng = mkRadio("icons/tree_max_angle.png", "Maximum");
            radioMaxAng.addActionListener(new BatikActionListener() {
                public void actionPerformed() {
                    if (!radioMaxAng.isSelected()) return;
                    setSetting("tv-set-constant-angle", false);
                    // The flag is set before the slider moves, so the slider listener's write goes
                    // to "tv-max-angle".
                    setSetting("tv-set-max-angle", true);
                    float cur = (Float)getSetting("tv-max-angle");
                    slideAngle.setEnabled(true);
                    slideAngle.setValue((int)cur);
                }
            });
            bg.add(radioMaxAng);
        }

        {
            checkMaxHeight = new JCheckBox("Max. height");

            checkMaxHeight.addActionListener(new BatikActionListener() {
                public void actionPerformed() {
                    setSetting("tv-set-max-height", checkMaxHeight.isSelected());
                    // The max-height slider is only usable while the checkbox is ticked.
                    slideMaxHeight.setEnabled(checkMaxHeight.isSelected());
                }
            });
        }

        {
            Hashtable<Integer, JLabel> whTable = mkTab(
                    Settings.UI_WHTABLE_TICKS, "%");
            Hashtable<Integer, JLabel> angTable = mkTab(
                    Settings.UI_ANGTABLE_TICKS, "°");

            float curWidth = (Float)tv.getSetting("tv-horizontal-perc");

            slideWidth = mkSlider(Settings.UI_WIDTH_MIN,
                    Settings.UI_WIDTH_MAX, (int)curWidth, whTable);
            slideWidth.addChangeListener(new BatikChangeListener() {
                public void stateChanged() {
                    // Ignores events while the knob is being dragged, so only the released value
                    // is stored.
                    if (slideWidth.getValueIsAdjusting()) return;
                    int val = slideWidth.getValue();
                    setSetting("tv-horizontal-perc", (float)val);
                }
            });

            float curHeight = (Float)tv.getSetting("tv-vertical-perc");
            slideHeight = mkSlider(Settings.UI_HEIGHT_MIN,
                    Settings.UI_HEIGHT_MAX, (int)curHeight, whTable);
            slideHeight.addChangeListener(new BatikChangeListener() {
                public void stateChanged() {
                    if (slideHeight.getValueIsAdjusting()) return;
                    int val = slideHeight.getValue();
                    setSetting("tv-vertical-perc", (float)val);
                }
            });

            float curConstAngle = (Float)tv.getSetting("tv-constant-angle");
            // In maximum-angle mode the angle slider starts at the max angle, not the constant
            // one.
            if ((Boolean)tv.getSetting("tv-set-max-angle"))
                curConstAngle = (Float)tv.getSetting("tv-max-angle");
            slideAngle = mkSlider(Settings.UI_ANGLE_MIN,
                    Settings.UI_ANGLE_MAX, (int)curConstAngle, angTable);
            // Overrides the 100/25 spacing from mkSlider.
            slideAngle.setMajorTickSpacing(10);
            slideAngle.setMinorTickSpacing(10);
            slideAngle.addChangeListener(new BatikChangeListener() {
                public void stateChanged() {
                    if (slideAngle.getValueIsAdjusting()) return;
                    int val = slideAngle.getValue();
                    // The key is chosen when the task runs, from the flag the radio handlers
                    // maintain.
                    String key = "tv-constant-angle";
                    if ((Boolean)getSetting("tv-set-max-angle"))
                        key = "tv-max-angle";
                    setSetting(key, (float)val);
                }
            });

            float curMaxHeight = (Float)tv.getSetting("tv-max-height");
            // The max-height slider uses the same bounds as the vertical-percentage slider.
            slideMaxHeight = mkSlider(Settings.UI_HEIGHT_MIN,
                    Settings.UI_HEIGHT_MAX, (int)curMaxHeight, whTable);
            slideMaxHeight.addChangeListener(new BatikChangeListener() {
                public void stateChanged() {
                    if (slideMaxHeight.getValueIsAdjusting()) return;
                    int val = slideMaxHeight.getValue();
                    setSetting("tv-max-height", (float)val);
                }
            });
        }

        btnDefault = new JButton("Restore defaults");
        btnDefault.addActionListener(new BatikActionListener() {
            public void actionPerformed() {

                // Each setDefVal has already stored its default in the tree view, so the widget
                // updates below only need to reflect it.
                boolean constAng = (Boolean)setDefVal("tv-set-constant-angle");
                boolean maxAng = (Boolean)setDefVal("tv-set-max-angle");
                // Auto mode is the case where neither angle flag is on by default.
                boolean autoAng = (!constAng && !maxAng);

                // setSelected fires no action events, so the radio handlers do not run. The flags
                // were already written by setDefVal.
                radioAutoAng.setSelected(autoAng);
                radioConstAng.setSelected(constAng);
                radioMaxAng.setSelected(maxAng);

                boolean maxHeight = (Boolean)setDefVal("tv-set-max-height");
                checkMaxHeight.setSelected(maxHeight);

                // The default is rounded for the slider. If the value changes, the change listener
                // later stores the rounded number, so a default of 87.6 ends up stored as 88.0.
                slideWidth.setValue(Math.round(
                        (Float)setDefVal("tv-horizontal-perc")));
                slideHeight.setValue(Math.round(
                        (Float)setDefVal("tv-vertical-perc")));
                float angConst = (Float)setDefVal("tv-constant-angle");
                float angMax = (Float)setDefVal("tv-max-angle");
                // When the max-angle default applies, the second setValue wins. Both queued
                // listener tasks read the final slider value and write it under "tv-max-angle".
                slideAngle.setValue(Math.round(angConst));
                if (maxAng) slideAngle.setValue(Math.round(angMax));
                slideAngle.setEnabled(!autoAng);

                slideMaxHeight.setValue(Math.round(
                        (Float)setDefVal("tv-max-height")));
                slideMaxHeight.setEnabled(maxHeight);
            }
        });

        JPanel radios;
        JLabel lab;

        // Auto, Constant and Maximum sit side by side, with the shared angle slider underneath.
        radios = new JPanel(new BorderLayout());
        radios.add(radioAutoAng, BorderLayout.WEST);
        radios.add(radioConstAng, BorderLayout.CENTER);
        radios.add(radioMaxAng, BorderLayout.EAST);
        radios.add(slideAngle, BorderLayout.SOUTH);

        // The empty border adds 10 pixels above and below the section heading.
        lab = new JLabel("Margins");
        lab.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        add(lab);
        addSeparator();

        add(mkPanel(new JLabel("Width"), slideWidth));

        addSeparator();
        add(mkPanel(new JLabel("Height"), slideHeight));

        addSeparator();
        lab = new JLabel("Constraints");
        lab.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        add(lab);
        addSeparator();

        add(mkPanel(new JLabel("Angle"), radios));

        addSeparator();
        add(mkPanel(checkMaxHeight, slideMaxHeight));

        addSeparator();
        add(mkPanel(new JLabel(""), btnDefault));

        // Auto is selected first. Passing false to a grouped radio button leaves the group's
        // selection as it is, so Auto remains chosen unless one of the two flags is true.
        radioAutoAng.setSelected(true);
        radioConstAng.setSelected((Boolean)getSetting("tv-set-constant-angle"));
        radioMaxAng.setSelected((Boolean)getSetting("tv-set-max-angle"));

        checkMaxHeight.setSelected((Boolean)getSetting("tv-set-max-height"));

        // The angle slider is enabled only in constant-angle or maximum-angle mode, matching what
        // the radio handlers do.
        boolean en = ((Boolean)getSetting("tv-set-constant-angle") ||
                (Boolean)getSetting("tv-set-max-angle"));
        slideAngle.setEnabled(en);
        slideMaxHeight.setEnabled((Boolean)getSetting("tv-set-max-height"));

    }

}
