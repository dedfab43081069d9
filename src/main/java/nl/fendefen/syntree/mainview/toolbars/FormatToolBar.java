/*
 * Builds a formatting toolbar with a font face box, a font size box, and icon-only buttons for
 * colour, style, symbol and alignment actions taken from FormatActions. Each combo box listener
 * looks up the action for the newly selected item and passes the event to it, so the boxes hold no
 * formatting logic of their own. Plain buttons run their action once per click, while toggle
 * buttons keep a selected state between clicks.
 */
package nl.fendefen.syntree.mainview.toolbars;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.UIToggleToolbarButton;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;

public class FormatToolBar extends JToolBar {
    private JComboBox<String> fontFaceBox;
    private JComboBox<Integer> fontSizeBox;
    /**
     * Creates a new toolbar for text formatting.
     */
    public FormatToolBar(HierarchicalController control) {
        super();

        // Create the buttons in this toolbar.
        initButtons();
    }

    /**
     * Initialise all the buttons of the toolbar.
     * This method adds the font face and font size boxes and
     * a button for every text formatting action.
     */
    private void initButtons()
    {
        //Create font face combo box
        fontFaceBox = new JComboBox<>();
        // Items are added before any listener is attached, so filling the box does not run a
        // formatting action.
        for (String f : FormatActions.getFontFaces())
        {
            fontFaceBox.addItem(f);
        }
        // The saved face is selected before the listener exists, so showing it here does not apply
        // it to any text.
        fontFaceBox.setSelectedItem(Settings.get("font-face"));
        fontFaceBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String f = (String) fontFaceBox.getSelectedItem();
                Action act = FormatActions.getFontFaceAction(f);
                // FormatActions may have no action for the selected item, and the null check then
                // ignores the selection.
                if (act != null)
                    act.actionPerformed(ae);
            }
        });
        fontFaceBox.setBackground(Settings.UI_BTN_BG);
        fontFaceBox.setBorder(UIToolbarButton.BTNBORDER);
        fontFaceBox.setFocusable(false);
        // Capping the maximum size at the preferred size stops the toolbar layout from stretching
        // the box across the free space.
        fontFaceBox.setMaximumSize(fontFaceBox.getPreferredSize());
        add(fontFaceBox);

        //Create font size combo box
        fontSizeBox = new JComboBox<>();
        for (Integer i : FormatActions.getFontSizes())
        {
            fontSizeBox.addItem(i);
        }
        fontSizeBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                Integer i = (Integer) fontSizeBox.getSelectedItem();
                Action act = FormatActions.getFontSizeAction(i);
                if (act != null)
                    act.actionPerformed(ae);
            }
        });
        // This runs after the listener is attached, unlike the face box, so selecting 32 can fire
        // the size action at start-up. The literal is boxed to an Integer and matches only if that
        // size is one of the listed sizes.
        fontSizeBox.setSelectedItem(32);
        fontSizeBox.setBackground(Settings.UI_BTN_BG);
        fontSizeBox.setBorder(UIToolbarButton.BTNBORDER);
        fontSizeBox.setFocusable(false);
        fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());
        add(fontSizeBox);

        //FONT COLOUR
        add(mkBtn(FormatActions.getFontColourAction()));
        //BACKGROUND COLOUR
        add(mkBtn(FormatActions.getBackgroundColourAction()));

        //BOLD
        add(mkToggleBtn(FormatActions.getBoldAction()));
        //ITALIC
        add(mkToggleBtn(FormatActions.getItalicAction()));
        //UNDERLINE
        add(mkToggleBtn(FormatActions.getUnderlineAction()));
        //STRIKETHROUGH
        add(mkToggleBtn(FormatActions.getStrikethroughAction()));
        //SUBSCRIPT
        add(mkToggleBtn(FormatActions.getSubscriptAction()));
        //SUPERSCRIPT
        add(mkToggleBtn(FormatActions.getSuperscriptAction()));
        //SMALLCAPS
        add(mkBtn(FormatActions.getSmallCapsAction()));
        //INSERT SPECIAL CHARACTER/SYMBOL
        add(mkBtn(FormatActions.getInsertSymbolAction()));

        //ALIGN LEFT
        add(mkToggleBtn(FormatActions.getAlignLeftAction()));
        //ALIGN CENTER
        add(mkToggleBtn(FormatActions.getAlignCenterAction()));
        //ALIGN RIGHT
        add(mkToggleBtn(FormatActions.getAlignRightAction()));
    }

    /**
     * Clears any text the button took from its action, so only the icon remains. It also makes the
     * button non-focusable, so a click leaves keyboard focus where it was.
     */
    private UIToolbarButton mkBtn(Action act)
    {
        UIToolbarButton ret = new UIToolbarButton(act);

        ret.setText("");
        ret.setFocusable(false);

        return ret;
    }

    /**
     * Same setup as mkBtn, but the toggle button keeps its pressed state between clicks.
     */
    private UIToggleToolbarButton mkToggleBtn(Action act)
    {
        UIToggleToolbarButton ret = new UIToggleToolbarButton(act);

        ret.setText("");
        ret.setFocusable(false);

        return ret;
    }
}
