package nl.fendefen.syntree.mainview.toolbars;

import javax.swing.Action;
import javax.swing.JToolBar;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;

/**
 * Tool bar of text-free buttons, one per file action of the controller, in the controller's order.
 */
public class FileToolBar extends JToolBar {
    //Controller providing the file actions.
    private HierarchicalController controller;

    /**
     * Creates a new tool bar with the file actions of the
     * given controller.
     */
    public FileToolBar(HierarchicalController controller) {
        super();

        // Must be assigned before initButtons, which reads it.
        this.controller = controller;

        initButtons();
    }

    private UIToolbarButton mkBtn(Action act)
    {
        UIToolbarButton ret = new UIToolbarButton(act);
        // Clears the label the button takes from its action, so the button carries no text.
        ret.setText("");

        return ret;
    }

    /**
     * Initialise all the buttons of the toolbar.
     * This method adds a button for every action in the
     * controller's file action collection.
     */
    private void initButtons()
    {
        for (Action act : controller.getFileActions())
        {
            add(mkBtn(act));
        }
    }
}
