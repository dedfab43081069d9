package nl.fendefen.syntree.mainview.components;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.treediagram.texteditor.SVGEditorKit;
import nl.fendefen.syntree.treediagram.texteditor.SVGEditorPane;

/**
 * Class holding all actions that have to do with the formatting of text in the programs text components.
 * Everything in this class is static, so to use it one should call FormatActions.init();
 * That sets up the listeners and creates the actions. All actions created are stored in maps.
 */
public class FormatActions {
    
    /**
     * The observer should be updated when a caret update has taken place, letting it update its appearance accordingly.
     */
    public interface StyleObserver extends Observer, Action {}
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect a horizontal center alignment.
     */
    private static class AlignCenterAction extends AlignmentAction {
        /**
         * Ctrl+E selects this action. AlignmentAction marks it selected when the paragraph at the
         * caret is centered.
         */
        public AlignCenterAction() {
            super("center", StyleConstants.ALIGN_CENTER, "icons/lc_alignhorizontalcenter.png");
            this.putValue(Action.NAME, "Align center");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control E"));
            this.putValue(Action.SHORT_DESCRIPTION, "Centered");
        }
    }
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect a horizontal left alignment.
     */
    private static class AlignLeftAction extends AlignmentAction {
        public AlignLeftAction() {
            super("left", StyleConstants.ALIGN_LEFT, "icons/lc_alignleft.png");
            this.putValue(Action.NAME, "Align left");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control L"));
            this.putValue(Action.SHORT_DESCRIPTION, "Align left");
        }
    }
    
    /**
     * Abstract inner class for aligning text. Has alignment setting and implements observer interface. 
     * Uses the document's paragraph attributes to reflect the new alignment.
     */
    private static abstract class AlignmentAction extends StyledEditorKit.AlignmentAction implements StyleObserver {
        private int align;
        
        /**
         * Every alignment action starts disabled. The first update enables it only when the
         * focused editor is an SVGEditorPane.
         */
        public AlignmentAction(String nm, Integer align, String icon) {
            super(nm, align);
            this.align = align;
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon(icon));
            setEnabled(false);
        }
        
        /**
         * A null arg leaves the selected state as it is and only recomputes enabled. Unlike the
         * other actions, alignment needs an SVGEditorPane, not just any enabled styled editor.
         */
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            if (as != null)
                this.putValue(Action.SELECTED_KEY, (boolean)(StyleConstants.getAlignment(as) == align));
            setEnabled((FormatActions.currentEditor != null && FormatActions.currentEditor instanceof SVGEditorPane) && FormatActions.currentEditor.isEnabled());
        }
        
        /**
         * Changing alignment does not move the caret, so no caret event refreshes the buttons.
         * After the superclass applies the alignment, only the alignment observers get the
         * paragraph attributes at the caret. That keeps exactly one of left, center and right
         * selected. This reads currentEditor, not the event's editor, and skips the refresh when
         * currentEditor is null.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            if (currentEditor == null) return;
            
            StyledDocument document = (StyledDocument)currentEditor.getDocument();
            for (Observer obs : styleListeners)
                if (obs instanceof AlignmentAction)
                    obs.update(null, document.getParagraphElement(currentEditor.getCaretPosition()).getAttributes());
        }
    }
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect a horizontal right alignment.
     */
    private static class AlignRightAction extends AlignmentAction {
        public AlignRightAction() {
            super("right", StyleConstants.ALIGN_RIGHT, "icons/lc_alignright.png");
            this.putValue(Action.NAME, "Align right");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control R"));
            this.putValue(Action.SHORT_DESCRIPTION, "Align right");
        }
    }
    
    
    /**
     * Action that sets a background attribute on the current selection.
     */
    private static class BackgroundColourAction extends StyledEditorKit.StyledTextAction implements StyleObserver {

        public BackgroundColourAction() {
            super("BackgroundColour");
            this.putValue(Action.NAME, "Background");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_characterbackgroundpattern.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Background colour");
            setEnabled(false);
        }

        /**
         * Returns before opening the colour dialog when the event yields no editor. getColour
         * blocks on a modal dialog. A new BackgroundAction is built each time because it holds the
         * chosen colour.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            getStyledEditorKit(editor).getInputAttributes();
            // The bracket view would rebuild its text when the dialog takes the focus, and so
            // lose the selected branch separator that takes the colour.
            if (editor instanceof BracketView)
                ((BracketView) editor).setFocusListenerEnabled(false);
            Color clr = getColour();
            (new SVGEditorKit.BackgroundAction(clr)).actionPerformed(ae);
            if (editor instanceof BracketView)
                ((BracketView) editor).setFocusListenerEnabled(true);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            setEnabled(FormatActions.isEditorActive());
        }
        
    }
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect a bolded text mode
     */
    private static class BoldAction extends StyledEditorKit.BoldAction implements StyleObserver {
        public BoldAction() {
            this.putValue(Action.NAME, "Bold");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control B"));
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_bold.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Bold");
            setEnabled(false);
        }
        
        /**
         * arg must be a non-null attribute set, since StyleConstants reads it without a check.
         * Attribute sets from the caret listener are never null.
         */
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)StyleConstants.isBold(as));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that sets a foreground colour on the current selection. Works like BackgroundColourAction,
     * but uses a ForegroundAction instead of a BackgroundAction.
     */ 
    private static class FontColourAction extends StyledEditorKit.StyledTextAction implements StyleObserver {

        public FontColourAction() {
            super("FontColor");
            this.putValue(Action.NAME, "Foreground");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_color.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Text colour");
            setEnabled(false);
        }

        /**
         * Works like BackgroundColourAction: the chosen colour goes into a fresh ForegroundAction,
         * which finds the editor from the same event.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            getStyledEditorKit(editor).getInputAttributes();
            Color clr = getColour();
            (new StyledEditorKit.ForegroundAction("Foreground", clr)).actionPerformed(ae);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that alters the keys in the input attributes so a new fontsize is activated.
     * Extends the StyledEditorKit's FontSizeAction and adds StyleObserver functionality.
     */
    private static class FontSizeAction extends StyledEditorKit.FontSizeAction implements StyleObserver {
        public FontSizeAction(int size) {
            super("FontSize", size);
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that opens the symbol dialog for inserting a symbol into an editor.
     */
    private static class InsertSymbolAction extends StyledEditorKit.StyledTextAction implements StyleObserver {

        public InsertSymbolAction() {
            super("Insert symbol");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/insert_symbol.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Insert symbol");
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            // The symbol dialog's font follows the editor's input font family, so symbols look as
            // they will once inserted. The insertion happens in the callback set up in init,
            // against lastEditor.
            AttributeSet as = getStyledEditorKit(editor).getInputAttributes();
            symDiag.changeFont(StyleConstants.getFontFamily(as));
            symDiag.setVisible(true);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect an italic text mode.
     */
    private static class ItalicAction extends StyledEditorKit.ItalicAction implements StyleObserver {
        public ItalicAction() {
            this.putValue(Action.NAME, "Italic");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control I"));
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_italic.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Italic");
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)StyleConstants.isItalic(as));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that alters the SmallCaps setting of the selected text in an editor.
     */
    private static class SmallCapsAction extends SVGEditorKit.SmallCapsAction implements StyleObserver {
        public SmallCapsAction() {
            this.putValue(Action.NAME, "Small-caps");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_charfontname.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Transform selected text to small-caps");
            setEnabled(false);
        }
        
        /**
         * Selected when the SmallCaps key is defined in the set, whatever its value.
         */
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)(as.isDefined("SmallCaps")));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that alters the Strikethrough setting of the selected text in an editor.
     */
    private static class StrikeThroughAction extends SVGEditorKit.StrikethroughAction implements StyleObserver {
        public StrikeThroughAction() {
            this.putValue(Action.NAME, "Strike-through");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_strikeout.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Strike-through");
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)(StyleConstants.isStrikeThrough(as)));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that alters the Subscript setting of the selected text in an editor.
     */
    private static class SubscriptAction extends SVGEditorKit.SubscriptAction implements StyleObserver {
        public SubscriptAction() {
            this.putValue(Action.NAME, "Subscript");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_subscript.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Subscript");
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)(StyleConstants.isSubscript(as)));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that alters the Superscript setting of the selected text in an editor.
     */
    private static class SuperscriptAction extends SVGEditorKit.SuperscriptAction implements StyleObserver {
        public SuperscriptAction() {
            this.putValue(Action.NAME, "Superscript");
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_superscript.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Superscript");
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)(StyleConstants.isSuperscript(as)));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that sets the input attributes of the current editor to reflect an underlined text mode.
     */
    private static class UnderlineAction extends StyledEditorKit.UnderlineAction implements StyleObserver {
        public UnderlineAction() {
            this.putValue(Action.NAME, "Underline");
            this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control U"));
            this.putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_underline.png"));
            this.putValue(Action.SHORT_DESCRIPTION, "Underline");
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            AttributeSet as = (AttributeSet)arg;
            this.putValue(Action.SELECTED_KEY, (boolean)StyleConstants.isUnderline(as));
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /**
     * Action that changes the current text-editors font-face.
     */
    public static class FontFaceAction extends StyledEditorKit.FontFamilyAction implements StyleObserver {
        public FontFaceAction(String face) {
            super(face, face);
            setEnabled(false);
        }
        
        @Override
        public void update(Observable obs, Object arg) {
            setEnabled(FormatActions.isEditorActive());
        }
    }
    
    
    /** Map with for each class a singleton instance of a style action. */
    private static Map<Class<? extends Action>, Action> actions = null;        
    /** Map of StyleActions which act on the fontface. */
    private static Map<String, Action> faceActions = null;
    /** Map of StyleActions which act on the fontsize. */
    private static Map<Integer, Action> sizeActions = null;
    /** All observers for styleevents */
    private static Vector<StyleObserver> styleListeners = null;
    private static Vector<StyleObserver> alignmentActions = null;
    
    /** The component that currently has focus */
    public static JTextComponent currentEditor = null;
    /** The last editor that has had the focus */
    private static JTextComponent lastEditor = null;
    
    
    /** Special character picker dialog */
    private static UISymbolChooser symDiag = null;
    
    /** Colour picking dialog */
    private static JColorChooser colourChs = null;
    
    
    /**
     * Wrapper so the actions will all be singletons. Returns the single action per class created by init().
     * @param cls Class of action requested
     * @return instance of action associated with given class
     */
    private static Action actionFactory(Class<? extends Action> cls) {
        // Returns null for a class not registered in init. Fails with a NullPointerException if
        // init has not run, since actions is still null.
        return actions.get(cls);
    }
    
    /**
     * Takes two sets of attributes and returns the attributes they have in common.
     * @param first One set of attributes
     * @param second Another set of attributes
     * @return Set holding the attributes of the first set that have the same value in the second set
     */
    private static AttributeSet attributeUnion(AttributeSet first, AttributeSet second) {
        // Despite the name, this is an intersection: a key survives only if the second set holds
        // the same value for it. Example: {bold=true, size=12} and {bold=true, size=14} give
        // {bold=true}. Names are enumerated from the first set only.
        MutableAttributeSet ret = new SimpleAttributeSet();
        for (Enumeration<?> en = first.getAttributeNames(); en.hasMoreElements(); ) {
            Object key = en.nextElement();
            Object val = first.getAttribute(key);
            if (second.containsAttribute(key, val))
                ret.addAttribute(key, val);
        }
        // Hands back a copy of the collected set rather than ret itself.
        return ret.copyAttributes();
    }
    
    /**
     * Check for the current Editorstate, the documenttype is not checked.
     * @return Editor is enabled
     */
    private static boolean isEditorActive() {
        return (currentEditor != null && currentEditor.isEnabled());
    }
    
    
    /**
     * Initializes the actions, fills the maps with instances for all these actions. Creates other objects required by the actions.
     */
    public static void init() {
        // Must run once before any getter is used. Each call builds new action instances and adds
        // another focus listener.
        actions = new HashMap<Class<? extends Action>, Action>();
        
        actions.put(FontColourAction.class, new FontColourAction());
        actions.put(BackgroundColourAction.class, new BackgroundColourAction());
        actions.put(BoldAction.class, new BoldAction());
        actions.put(ItalicAction.class, new ItalicAction());
        actions.put(UnderlineAction.class, new UnderlineAction());
        actions.put(StrikeThroughAction.class, new StrikeThroughAction());
        actions.put(InsertSymbolAction.class, new InsertSymbolAction());
        
        actions.put(AlignLeftAction.class, new AlignLeftAction());
        actions.put(AlignCenterAction.class, new AlignCenterAction());
        actions.put(AlignRightAction.class, new AlignRightAction());
        
        actions.put(SmallCapsAction.class, new SmallCapsAction());
        actions.put(SubscriptAction.class, new SubscriptAction());
        actions.put(SuperscriptAction.class, new SuperscriptAction());
        
        initFaceActions();
        initSizeActions();
        
        // This replaces the vector, so listeners registered through addStyleListener before init
        // are dropped.
        styleListeners = new Vector<StyleObserver>();
        // Only actions in the actions map are registered here. Face and size actions live in their
        // own maps and are not picked up by this loop.
        for (Action act : actions.values())
            if (act instanceof StyleObserver)
                styleListeners.add((StyleObserver)act);
        
        
        //Create the symbol dialog
        symDiag = new UISymbolChooser("Insert symbol", (String)Settings.get("font-face"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Uses lastEditor, not currentEditor. Focus moving into the dialog resets
                // currentEditor to null unless the new owner is a styled text component, while
                // lastEditor keeps the styled editor that last had focus.
                if (lastEditor != null)
                    lastEditor.replaceSelection(symDiag.getSymbol());
            }
        });
        
        
        // One chooser serves every colour dialog, so the last picked colour is preselected next
        // time.
        colourChs = new JColorChooser();
        
        //Set up focuslistening, this will report focus events on styled text components to the style listeners.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", new PropertyChangeListener() {
            private JTextComponent curComp = null;
            
            private CaretListener caretListen = new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    // Dot and mark are both raised to at least 1 and then ordered, because doCaret
                    // reads the character before each position; a caret at 0 would otherwise index
                    // -1. Example: dot 7, mark 3 gives start 3, end 7.
                    int start = e.getDot();
                    int end = e.getMark();
                    if (start == 0) start = 1;
                    if (end == 0) end = 1;
                    if (end < start) {
                        int h = end;
                        end = start;
                        start = h;
                    }
                    JTextComponent comp = (JTextComponent)e.getSource();
                    // Events from a document that is not styled are ignored, and the observers
                    // keep their last state.
                    if (!(comp.getDocument() instanceof StyledDocument)) return;
                    StyledDocument doc = (StyledDocument)comp.getDocument();
                    System.out.println("Docaret from formatactions");
                    doCaret(start, end, doc);
                }
            };
            private boolean isCaretListening = false;
            
            // Starts from the character before start and narrows the set with each further
            // character. The result holds only the attributes all of them share. Example: start 3,
            // end 7 examines elements 2, 3, 4 and 5. A collapsed caret (start equal to end)
            // examines only the character before it.
            private void doCaret(int start, int end, StyledDocument doc) {
                AttributeSet all = doc.getCharacterElement(start-1).getAttributes().copyAttributes();
                for (int i = start+1; i < end; i++) {
                    AttributeSet as = doc.getCharacterElement(i-1).getAttributes().copyAttributes();
                    all = FormatActions.attributeUnion(all, as);
                }
                notifyStyleListeners(all);
            }
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Cleared on every focus change, so focusing anything but a styled text component
                // leaves no current editor. lastEditor keeps its value.
                FormatActions.currentEditor = null;
                if (!(evt.getNewValue() instanceof JComponent)) return;
                JComponent focusOwner = (JComponent)evt.getNewValue();
                if (!(focusOwner instanceof JTextComponent)) return;
                if (!(((JTextComponent)focusOwner).getDocument() instanceof StyledDocument)) return;
                // The caret listener is moved, never added twice, so only the focused styled
                // component reports caret moves. The flag avoids calling remove on curComp while
                // it is still null.
                if (isCaretListening) {
                    curComp.removeCaretListener(caretListen);
                    isCaretListening = false;
                }
                curComp = (JTextComponent)focusOwner;
                FormatActions.currentEditor = curComp;
                FormatActions.lastEditor = curComp;
                
                curComp.addCaretListener(caretListen);
                isCaretListening = true;
                // Pushes the new editor's attributes at once, so the buttons reflect it without
                // waiting for the caret to move.
                int pos = Math.max(curComp.getCaretPosition(), 1);
                doCaret(pos, pos, (StyledDocument)curComp.getDocument());
            }
        });
    }
    
    
    /**
     * Notifies the styleobservers.
     * @param as Attributes of the current selection
     */
    public static void notifyStyleListeners(AttributeSet as) {
        // Every registered observer receives the same set. as must be non-null, because the toggle
        // actions read it in update without a check.
        for (Observer obs : styleListeners)
            obs.update(null, as);
    }
    
    /**
     * Initializes the actions associated with fontface, these actions just select a specific fontface to make active.
     */
    private static void initFaceActions() {
        // The three logical families go in first. A system family with the same name replaces its
        // entry. The sort does not survive in the HashMap, so getFontFaces sorts again.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontNames = ge.getAvailableFontFamilyNames();
        Arrays.sort(fontNames);
        faceActions = new HashMap<String, Action>();
        faceActions.put("Serif", new FontFaceAction("Serif"));
        faceActions.put("SansSerif", new FontFaceAction("SansSerif"));
        faceActions.put("Monospaced", new FontFaceAction("Monospaced"));
        for (String s : Arrays.asList(fontNames)) 
            faceActions.put(s, new FontFaceAction(s));
    }
    
    
    /**
     * Creates and initializes actions associated with an int representing a size. 
     * These actions just set a specific fontsize to be made active.
     */
    private static void initSizeActions() {
        sizeActions = new HashMap<Integer, Action>();
        // Even sizes from 8 to 70, with 72 excluded, give 32 actions. getFontSizeAction returns
        // null for any other size.
        for (int i = 8; i < 72; i+=2) {
            sizeActions.put(i, new FontSizeAction(i));
        }
    }
    
    
    /**
     * Adds an observer for styleevents
     * @param obs Newly registered observer
     */
    public static void addStyleListener(StyleObserver obs) {
        // Can run before init, but init replaces the vector and drops such early registrations. A
        // listener already present is not added a second time.
        if (styleListeners == null) 
            styleListeners = new Vector<StyleObserver>();
        if (styleListeners.contains(obs)) return;
        styleListeners.add(obs);
    }
    
    
    public static Collection<Action> getActions() {
        // Returns a live view of the map's values. Calling this before init throws a
        // NullPointerException.
        return actions.values();
    }
    
    /**
     * Returns the action connected to aligning to the center.
     * @return Align to center action associated with activeeditor.
     */
    public static Action getAlignCenterAction() {
        return actionFactory(AlignCenterAction.class);
    }
    
    /**
     * Returns the action associated with aligning to the left.
     * @return Align left action associated with the active editor.
     */
    public static Action getAlignLeftAction() {
        return actionFactory(AlignLeftAction.class);
    }
    
    /**
     * Returns the action connected to aligning to the right.
     * @return Align to the right action associated with the active editor.
     */
    public static Action getAlignRightAction() {
        return actionFactory(AlignRightAction.class);
    }
    
    /**
     * Returns the action associated with setting the background colour.
     * @return Background colour action for the current active editor
     */
    public static Action getBackgroundColourAction() {
        return actionFactory(BackgroundColourAction.class);
    }
    
    /**
     * Returns the action associated with bolding text attributes.
     * @return BoldAction
     */
    public static Action getBoldAction() {
        return actionFactory(BoldAction.class);
    }
    
    /**
     * Opens a jdialog containing a JcolorChooser, return the selected colour.
     * @return Selected colour.
     */
    public static Color getColour() {
        // The dialog is modal, so setVisible blocks until it closes. The chooser's current colour
        // is returned however the dialog was closed.
        JDialog diag = JColorChooser.createDialog(null, "Select colour", true, colourChs, null, null);
        diag.setVisible(true);
        diag.dispose();
        return colourChs.getColor();
    }
    
    /**
     * Returns the action associated with the fontColour ability.
     * @return FontColourAction
     */
    public static Action getFontColourAction() {
        return actionFactory(FontColourAction.class);
    }
    
    
    /**
     * Returns the action associated with changing the fontface to the indicated face.
     * @param face Fontface
     * @return an action that will set the fontface when executed.
     */
    public static Action getFontFaceAction(String face) {
        // Returns null for a family that was not found when init ran.
        return faceActions.get(face);
    }
    
    
    /**
     * Returns a list of all the fontfaces in the form of strings.
     * @return List holding all the fontfaces as strings, sorted by name.
     */
    public static List<String> getFontFaces() {
        List<String> ret = new ArrayList<String>();
        ret.addAll(faceActions.keySet());
        // HashMap keys come unordered, hence the sort.
        Collections.sort(ret);
        return ret;
    }
    
    
    /**
     * Returns the action associated with changing the fontsize.
     * @param i Size.
     * @return an action that will set the fontsize when executed.
     */
    public static Action getFontSizeAction(int i) {
        return sizeActions.get(i);
    }
    
    
    /**
     * Returns a list of all the fontsizes in the form of integers.
     * @return List holding all the fontsizes as integers, sorted.
     */
    public static List<Integer> getFontSizes() {
        List<Integer> ret = new ArrayList<Integer>();
        ret.addAll(sizeActions.keySet());
        Collections.sort(ret);
        return ret;
    }
    
    
    /**
     * Returns the action associated with inserting a symbol in the active editor.
     * @return Insert symbol action associated with the active editor.
     */
    public static Action getInsertSymbolAction() {
        return actionFactory(InsertSymbolAction.class);
    }
    /**
     * Returns the action associated with italicizing text.
     * @return an action that will activate or deactivate the italic setting in the active editor.
     */
    public static Action getItalicAction () {
        return actionFactory(ItalicAction.class);
    }
    
    /**
     * Returns the action associated with the small-caps setting.
     * @return an action that will alter the small-caps setting in the active editor
     */
    public static Action getSmallCapsAction() {
        return actionFactory(SmallCapsAction.class);
    }
    
    /**
     * Returns the action associated with the strikethrough setting.
     * @return an action that will alter the strikethrough setting in the active editor
     */
    public static Action getStrikethroughAction() {
        return actionFactory(StrikeThroughAction.class);
    }
    
    /**
     * Returns the action associated with the subscript setting.
     * @return an action that will alter the subscript setting in the active editor
     */
    public static Action getSubscriptAction() {
        return actionFactory(SubscriptAction.class);
    }
    
    /**
     * Returns the action associated with the superscript setting.
     * @return an action that will alter the superscript setting in the active editor
     */
    public static Action getSuperscriptAction() {
        return actionFactory(SuperscriptAction.class);
    }
    
    /**
     * Returns the action associated with the underline setting.
     * @return an action that will alter the underline setting in the active editor
     */
    public static Action getUnderlineAction() {
        return actionFactory(UnderlineAction.class);
    }
        
}
