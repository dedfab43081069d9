/*
 * Turns Swing actions and ActionGroup trees into menu items and toolbar buttons, picking the
 * widget from marker values stored on each action. Groups become nested JMenus by recursing
 * through the group's one-level iterator. Hide actions that are currently not selected are moved
 * to the top of their menu in red.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import nl.fendefen.syntree.treediagram.TreeControl;

public class ActionSupport {
    /** Value key marking an action as togglable; any non-null value makes it a check box item or toggle button. */
    public static final String TOGGLABLE = "ActionSupport-togglable";
    /** Value key marking an action as choosable; any non-null value makes it a radio button item. */
    public static final String CHOOSABLE = "ActionSupport-choosable";

    /**
     * TOGGLABLE is tested first, so an action carrying both markers becomes a check box item; any
     * non-null value counts, even false.
     */
    public static JMenuItem makeMenuItem(Action act) {
        if (act.getValue(TOGGLABLE) != null)
            return new JCheckBoxMenuItem(act);
        else if (act.getValue(CHOOSABLE) != null) {
            JRadioButtonMenuItem ret = new JRadioButtonMenuItem(act);
            return ret;
        } else {
            return new JMenuItem(act);
        }
    }

    public static JMenuItem makeMenuItem(ActionGroup actg) {
        if (actg.act != null) {
            return makeMenuItem(actg.act);
        } else if (actg.subs != null) {
            JMenu ret = new JMenu(actg.title);

            // Iterating a group yields its direct children; a child group recurses into a submenu.
            for (ActionGroup ag : actg) {
                JMenuItem menuItem = makeMenuItem(ag);

                // Each such item goes to index 0, so several of them end up at the top in reverse
                // order.
                if (ag.act instanceof TreeControl.HideAction && !((Boolean) ag.act.getValue(Action.SELECTED_KEY))) {
                    menuItem.setForeground(Color.red);
                    ret.insert(menuItem, 0);
                } else {
                    ret.add(menuItem);
                }
            }
            return ret;
        } else {
            // Reached only when a node has neither an action nor children.
            throw new Error("ActionGroup malformed: act = " + actg.act + ", title = " + actg.title + ", subs = " + actg.subs);
        }
    }

    /**
     * CHOOSABLE is ignored here, so a choosable action becomes a plain toolbar button.
     */
    public static AbstractButton makeButton(Action act) {
        if (act.getValue(TOGGLABLE) != null) {
            return new UIToggleToolbarButton(act);
        } else {
            return new UIToolbarButton(act);
        }
    }
}
