package nl.fendefen.syntree.mainview.components;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;

import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Manages the submenu with orientation options for the TreeView.
 */
public class OrientMenu extends JMenu {
    
    private TreeView tv;
    
    /** Gets a setting from the TreeView.
     * @param key Setting key.
     * @return Setting value.
     */
    private Object getSetting(String key) {
        return tv.getSetting(key);
    }
    
    /**
     * Modifies the TreeView's layout options.
     * @param key Setting key (not used).
     * @param horiz True if horizontal layout is required, false otherwise.
     * @param invert True if inverted tree is required, false otherwise.
     */
    private void setSetting(String key, boolean horiz, boolean invert) {
        // The key is ignored. setOrientSetting takes both flags at once, so orientation and
        // inversion change together.
        tv.setOrientSetting(horiz, invert);
    }
    
    /**
     * Gets the filename of the icon to use.
     * @param horiz Horizontal
     * @param invert Inverted
     * @return Path of the image.
     */
    private String getIcon(boolean horiz, boolean invert) {
        // horiz false means a vertical tree, and invert flips its direction. Each of the four
        // combinations has its own icon.
        if (!horiz && !invert) return "icons/tree_down.png";
        else if (!horiz && invert) return "icons/tree_up.png";
        else if (horiz && !invert) return "icons/tree_left.png";
        else return "icons/tree_right.png";
    }
    
    /**
     * Gets the name of the tree configuration.
     * @param horiz Horizontal
     * @param invert Inverted
     * @return Title to display.
     */
    private String getTitle(boolean horiz, boolean invert) {
        if (!horiz && !invert) return "Top to bottom";
        else if (!horiz && invert) return "Bottom to top";
        else if (horiz && !invert) return "Left to right";
        else return "Right to left";
    }
    
    
    
    /**
     * Action class responsible for responding to user input. Is informed of events 
     * in TreeView and updates accordingly.
     */
    private class OrientAction extends AbstractAction implements Observer {
        
        /** True if horizontal layout is wanted. */
        private boolean horiz;
        /** True if inverted tree is wanted. */
        private boolean invert;
        
        /**
         * Constructor.
         * @param horiz Horizontal.
         * @param invert Inverted.
         */
        public OrientAction(boolean horiz, boolean invert) {
            this.horiz = horiz;
            this.invert = invert;
            
            this.putValue(AbstractAction.NAME, getTitle(horiz, invert));
            this.putValue(Action.SMALL_ICON, UIIcons.addImageIcon(getIcon(horiz, invert)));
            
            
            this.putValue("ActionSupport-choosable", true);
            // tv must already be set here. The outer constructor assigns it before creating any
            // OrientAction.
            this.putValue(Action.SELECTED_KEY, (tv.isHorizontal() == horiz && tv.isInverted() == invert));
            
            // Every action observes the model, so the checkmarks follow orientation changes made
            // from anywhere, not only from this menu.
            tv.getModel().addObserver(this);
            
        }
        
        @Override
        public void actionPerformed(ActionEvent ae) {
            // The change goes through the controller's invokeLater rather than being applied
            // directly in this handler.
            tv.getController().invokeLater(new Runnable() {

                @Override
                public void run() {
                    setSetting("tv-horizontal", horiz, invert);
                }
                
            });
        }

        @Override
        public void update(Observable obs, Object arg) {
            this.putValue(Action.SELECTED_KEY, (tv.isHorizontal() == horiz && tv.isInverted() == invert));
            // setIcon belongs to the enclosing menu. Each of the four actions sets the same icon,
            // derived from the current orientation, so the menu icon follows the tree.
            setIcon(UIIcons.addImageIcon(getIcon(tv.isHorizontal(), tv.isInverted())));
        }
        
    }
    
    
    
    /**
     * Creates a new OrientMenu submenu.
     * @param tv TreeView.
     */
    public OrientMenu(TreeView tv) {
        this.tv = tv;
        
        setIcon(UIIcons.addImageIcon(getIcon(tv.isHorizontal(), tv.isInverted())));
        // With empty text the menu shows only the icon of the current orientation.
        setText("");
        
        // Order: top to bottom, bottom to top, left to right, right to left.
        add(ActionSupport.makeMenuItem(new OrientAction(false, false)));
        add(ActionSupport.makeMenuItem(new OrientAction(false, true)));
        add(ActionSupport.makeMenuItem(new OrientAction(true, false)));
        add(ActionSupport.makeMenuItem(new OrientAction(true, true)));
    }
    
}
