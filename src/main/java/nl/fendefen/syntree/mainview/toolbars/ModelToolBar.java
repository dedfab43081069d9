package nl.fendefen.syntree.mainview.toolbars;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddTreeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchShapeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchStyleAction;
import nl.fendefen.syntree.mainview.components.UIToggleToolbarButton;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;
import nl.fendefen.syntree.treediagram.TreeControl;

/**
 * Tool bar with model, style, edit, branch and hide buttons, split into groups by separators.
 */
public class ModelToolBar extends JToolBar {
    private HierarchicalController controller;
    private TreeControl treeControl;

    /** The undo button */
    private JButton undoBtn;
    /** The redo button */
    private JButton redoBtn;
    /** The button that changes branch shape. */
    private JToggleButton branchTypeBtn;
    /** The button that changes branch style. */
    private JButton branchStyleBtn;

    /**
     * Creates a new tool bar with the model, style, edit and
     * branch actions.
     */
    public ModelToolBar(HierarchicalController controller, TreeControl treeControl) {
        super();

        this.controller = controller;
        // Both fields must be set before initButtons, which reads them.
        this.treeControl = treeControl;

        initButtons();
    }

    /**
     * Adds an entire collection of actions to the toolbar.
     * Every action will be given a button.
     * @param col   The collection of actions to add.
     */
    private void addAll(Collection<Action> col)
    {
        for (Action act : col)
        {
            JButton btn = new UIToolbarButton(act);
            add(btn);
        }
    }

    /**
     * Initialise all the buttons of the toolbar.
     * This method adds buttons for the controller's model, style
     * and edit actions, the branch actions and the tree control's
     * hide action.
     */
    private void initButtons()
    {
        //Add Model Actions, with a separator after the add tree action.
        for (Action action : controller.getModelActions())
        {
            JButton btn = new UIToolbarButton(action);
            add(btn);
            // Every AddTreeAction gets a separator after it, so the actions that follow start a
            // new group.
            if (action instanceof AddTreeAction)
                addSeparator();
        }
        //Add the first style action.
        add(new UIToolbarButton(controller.getStyleActions().get(0)));

        addSeparator();
        //Add edit actions
        addAll(controller.getEditActions());

        addSeparator();
        //Add Branch type toggle and style change button
        branchStyleBtn = new UIToolbarButton(new BranchStyleAction(controller));
        add(branchStyleBtn);
        // Branch shape is an on/off state and uses a toggle button; branch style uses a plain
        // button.
        branchTypeBtn = new UIToggleToolbarButton(new BranchShapeAction(controller));
        add(branchTypeBtn);

        addSeparator();
        //Hidden items toggle
        add(new UIToggleToolbarButton(treeControl.getHideAction()));
    }
}
