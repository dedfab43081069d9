/*
 * Drop-down menu offering four bracket pairs for a bracket view, one radio item per pair. Each
 * item's action observes the view's model and, on every change, marks itself selected when the
 * view's open bracket setting matches its own open string, also giving the menu the chosen pair's
 * icon. Clicking an item asks the view to switch to that pair.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import nl.fendefen.syntree.bracketstructure.BracketView;

public class BracketMenu extends JMenu {

    private BracketView bv;

    public BracketMenu(BracketView bv) {
        // Must be set before the actions are made, since their constructors register on this
        // view's model and read its settings.
        this.bv = bv;

        add(ActionSupport.makeMenuItem(new BracketAction("Brackets", "[", "]", "icons/brackets-brackets.png")));
        add(ActionSupport.makeMenuItem(new BracketAction("Braces", "{", "}", "icons/brackets-braces.png")));
        add(ActionSupport.makeMenuItem(new BracketAction("Parentheses", "(", ")","icons/brackets-parens.png")));
        add(ActionSupport.makeMenuItem(new BracketAction("Angles", "<", ">", "icons/brackets-angled.png")));
    }

    /**
     * A call to setIcon inside this class resolves to the enclosing menu, not the action.
     */
    private class BracketAction extends AbstractAction implements Observer {

        private String open, close;
        private String icon;

        public BracketAction(String title, String open, String close, String icon) {
            putValue(NAME, title + ": " + open + ", " + close);
            // This marker makes ActionSupport build a radio button item.
            putValue(ActionSupport.CHOOSABLE, true);

            putValue(LARGE_ICON_KEY, UIIcons.addImageIcon(icon));

            this.open = open;
            this.close = close;

            this.icon = icon;

            bv.getModel().addObserver(this);

            // Matches the selection and the menu icon to the current setting before any model
            // change arrives.
            update(null, null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            bv.changeBracket(open, close);
        }

        @Override
        public void update(Observable obs, Object arg) {
            // Only the open string is compared; a setting of "{" selects Braces. The four open
            // strings differ, so at most one action is selected.
            boolean sel = bv.getSetting("bv-bracket-type-open").equals(open);

            System.out.println("BM " + open + close + ": " + sel);

            if (sel) {

               setIcon(UIIcons.addImageIcon(icon));
            }

            // Menu items built from this action read their selection state
            // from SELECTED_KEY, so it has to be set with putValue().
            putValue(SELECTED_KEY, sel);
        }
    }
}
