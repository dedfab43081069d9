/*
 * Preference panel for the bracket view: four bracket-pair radio buttons, baseline, subscript,
 * superscript, bold and italic toggles for the parent label, a preview pane, and two
 * colour-inheritance check boxes. Each control writes its choice into Settings under a "bv-" key
 * and then calls hc.update(null) to redraw. The label toggles also change one shared attribute
 * set, parentStyle, and reapply it to the preview, whose text is an open bracket followed by the
 * word parent. Initial toggle states are read from the same Settings keys while the panel is
 * built.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;

/**
 * GUI for the user to change bracket settings.
 */
public class BracketPreferences extends JPanel {

    /**
     * Controller asked to redraw after each settings change.
     */
    private HierarchicalController hc;
    private UIJToggleButtonWithIcon radBrackets, radBraces, radParens, radAngles;
    private ButtonGroup grpBrackets;
    private UIJToggleButtonWithIcon chkBold;
    private UIJToggleButtonWithIcon chkItalic;
    private UIJToggleButtonWithIcon radBaseline;
    private UIJToggleButtonWithIcon radSuper, radSub;
    /**
     * Makes baseline, subscript and superscript mutually exclusive.
     */
    private ButtonGroup grpParentShift;
    private JEditorPane edtParent;
    /**
     * Attributes of the preview's label, kept in step with the parent-label settings and reapplied
     * by styleParent.
     */
    private MutableAttributeSet parentStyle;

    private AbstractButton chkBranchClr;

    private AbstractButton chkNodeClr;

    
    /**
     * Both halves of the pair are written before the redraw, so the update sees a matching open
     * and close.
     */
    private void setBrackets(String open, String close) {
        Settings.set("bv-bracket-type-open", open);
        Settings.set("bv-bracket-type-close", close);
        hc.update(null);
    }

    /**
     * The pair is stored as client properties on the inner radio button, so one shared listener
     * can serve all four buttons.
     */
    private UIJToggleButtonWithIcon mkBrktButton(String icon, String open, String close, ActionListener al) {
        UIJToggleButtonWithIcon ret = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon(icon));
        ret.addActionListener(al);
        ret.button.putClientProperty("open", open);
        ret.button.putClientProperty("close", close);
        return ret;
    }

    /**
     * Restyles from offset 1 with replace set to true, so the bracket at offset 0 keeps its own
     * look and the label gets exactly parentStyle.
     */
    private void styleParent() {
        StyledDocument doc = (StyledDocument) edtParent.getDocument();
        doc.setCharacterAttributes(1, doc.getLength(), parentStyle, true);
        hc.update(null);
    }

    public BracketPreferences(HierarchicalController hc) {
        this.setLayout(new BoxLayout(BracketPreferences.this, BoxLayout.Y_AXIS));

        this.hc = hc;

        grpBrackets = new ButtonGroup();

        ActionListener alBrackets = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The event source is expected to be the inner JRadioButton that carries the
                // client properties.
                final JRadioButton btn = (JRadioButton) ae.getSource();
                // Skips events from a button left unselected, so only a newly chosen pair reaches
                // Settings.
                if (!btn.isSelected())
                    return;

                String open = (String) btn.getClientProperty("open");
                String close = (String) btn.getClientProperty("close");

                setBrackets(open, close);
            }
        };

        radBrackets = mkBrktButton("icons/brackets-brackets.png", "[", "]", alBrackets);
        radBraces = mkBrktButton("icons/brackets-braces.png", "{", "}", alBrackets);
        radParens = mkBrktButton("icons/brackets-parens.png", "(", ")", alBrackets);
        radAngles = mkBrktButton("icons/brackets-angled.png", "<", ">", alBrackets);

        grpBrackets.add(radBrackets.button);
        grpBrackets.add(radBraces.button);
        grpBrackets.add(radParens.button);
        grpBrackets.add(radAngles.button);

        JPanel panBrackets = new JPanel();
        panBrackets.setLayout(new BoxLayout(panBrackets, BoxLayout.X_AXIS));

        panBrackets.add(radBrackets);
        panBrackets.add(radBraces);
        panBrackets.add(radParens);
        panBrackets.add(radAngles);

        this.add(panBrackets);

        edtParent = new JEditorPane();
        edtParent.setEditorKit(new StyledEditorKit());

        // Gives the preview a styled document, which styleParent casts to StyledDocument.
        edtParent.setDocument(new DefaultStyledDocument());

        // set open bracket
        parentStyle = new SimpleAttributeSet();
        // The bracket is inserted with this default style before the label flags are added, so it
        // shows none of them.
        Settings.defaultStyle(parentStyle, null);
        try {
            edtParent.getDocument().insertString(0, "[", parentStyle);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        // set label
        boolean isSuper = (Boolean)Settings.get("bv-parent-super");
        boolean isSub = (Boolean)Settings.get("bv-parent-sub");
        boolean isBold = (Boolean)Settings.get("bv-parent-bold");
        boolean isItalic = (Boolean)Settings.get("bv-parent-italic");

        // Each Boolean cast above expects the key to hold a Boolean.
        parentStyle.addAttribute(StyleConstants.Bold, isBold);
        parentStyle.addAttribute(StyleConstants.Italic, isItalic);
        parentStyle.addAttribute(StyleConstants.Subscript, isSub);
        parentStyle.addAttribute(StyleConstants.Superscript, isSuper);

        try {
            // Offset 1 is right after the bracket, so the preview reads "[parent" with the label
            // in the saved style.
            edtParent.getDocument().insertString(1, "parent", parentStyle);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        radBaseline = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/style_normalscript.png"));
        radBaseline.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Ignores the event when the click leaves baseline unselected.
                if (!radBaseline.isSelected())
                    return;

                // Clears both shifts in the style and in Settings, so baseline means neither
                // superscript nor subscript.
                parentStyle.addAttribute(StyleConstants.Superscript, false);
                Settings.set("bv-parent-super", false);

                parentStyle.addAttribute(StyleConstants.Subscript, false);
                Settings.set("bv-parent-sub", false);

                styleParent();
            }
        });
        // Baseline starts selected only when neither shift is saved.
        radBaseline.button.setSelected(!isSub && !isSuper);

        radSuper = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/lc_superscript.png"));
        radSuper.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (!radSuper.isSelected())
                    return;

                // Subscript is cleared before superscript is set, so these buttons never leave
                // both settings true.
                parentStyle.addAttribute(StyleConstants.Subscript, false);
                Settings.set("bv-parent-sub", false);

                parentStyle.addAttribute(StyleConstants.Superscript, true);
                Settings.set("bv-parent-super", true);

                styleParent();
            }
        });
        radSuper.setSelected(isSuper);

        radSub = new UIJToggleButtonWithIcon(new JRadioButton(), UIIcons.addImageIcon("icons/lc_subscript.png"));
        radSub.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (!radSub.isSelected())
                    return;
                
                // Mirror of the superscript handler: superscript is cleared before subscript is
                // set.
                parentStyle.addAttribute(StyleConstants.Superscript, false);
                Settings.set("bv-parent-super", false);

                parentStyle.addAttribute(StyleConstants.Subscript, true);
                Settings.set("bv-parent-sub", true);

                styleParent();
            }
        });
        radSub.setSelected(isSub);

        chkBold = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/lc_bold.png"));
        chkBold.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // No selection guard here, since both states are stored: unchecking writes false
                // to bv-parent-bold and removes bold from the preview.
                parentStyle.addAttribute(StyleConstants.Bold, chkBold.isSelected());
                Settings.set("bv-parent-bold", chkBold.isSelected());
                styleParent();
            }
        });
        chkBold.setSelected(isBold);

        chkItalic = new UIJToggleButtonWithIcon(new JCheckBox(), UIIcons.addImageIcon("icons/lc_italic.png"));
        chkItalic.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Italic is handled the same way as bold.
                parentStyle.addAttribute(StyleConstants.Italic, chkItalic.isSelected());
                Settings.set("bv-parent-italic", chkItalic.isSelected());
                styleParent();
            }
        });
        chkItalic.setSelected(isItalic);

        // The group is formed after the initial selections have been made.
        grpParentShift = new ButtonGroup();
        grpParentShift.add(radBaseline.button);
        grpParentShift.add(radSub.button);
        grpParentShift.add(radSuper.button);

        JPanel panParentStyle = new JPanel();
        panParentStyle.setLayout(new BoxLayout(panParentStyle, BoxLayout.X_AXIS));

        panParentStyle.add(radBaseline);
        panParentStyle.add(radSub);
        panParentStyle.add(radSuper);
        panParentStyle.add(chkBold);
        panParentStyle.add(chkItalic);

        this.add(panParentStyle);

        this.add(edtParent);

        chkBranchClr = new JCheckBox("Inherit branch colour");
        chkBranchClr.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Writes the check box state straight to Settings and redraws; the preview does
                // not change.
                Settings.set("bv-show-branches-background-colour-enabled", chkBranchClr.isSelected());
                hc.update(null);
            }
        });
        // The initial state comes from the same key the listener writes.
        chkBranchClr.setSelected((Boolean)Settings.get("bv-show-branches-background-colour-enabled"));

        chkNodeClr = new JCheckBox("Inherit node colour");
        chkNodeClr.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                Settings.set("bv-show-node-background-colour-enabled", chkNodeClr.isSelected());
                hc.update(null);
            }
        });
        chkNodeClr.setSelected((Boolean)Settings.get("bv-show-node-background-colour-enabled"));

        JPanel panOthers = new JPanel();
        panOthers.setLayout(new BoxLayout(panOthers, BoxLayout.X_AXIS));

        panOthers.add(chkBranchClr);
        panOthers.add(chkNodeClr);

        this.add(panOthers);
    }
}
