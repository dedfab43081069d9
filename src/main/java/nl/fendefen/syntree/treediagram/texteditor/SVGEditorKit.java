/*
 * Editor kit for rich-text editing of node text: it supplies the document type, the view factory
 * and several style actions. Each action reads the editor's current input attributes, toggles one
 * style and applies the result to the selection. Superscript, subscript and small caps all shrink
 * the font to SCALING_FACTOR of its size and remember the prior size under ORIGSIZE_ATTR, which
 * setFontScaling uses to restore it when the style is switched off; superscript and subscript
 * clear each other. The factory builds scaled label and box views, and paragraphs report their
 * preferred size as their minimum.
 */
package nl.fendefen.syntree.treediagram.texteditor;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import nl.fendefen.batik.texteditor.editorkit.ScaledLabelView;
import nl.fendefen.batik.texteditor.editorkit.ScaledView;
import nl.fendefen.syntree.bracketstructure.texteditor.BracketDocumentContent;

import rtf.AdvancedRTFDocument;
import rtf.AdvancedRTFEditorKit;

/**
 * Custom editor kit for the text editor.
 */
public class SVGEditorKit extends AdvancedRTFEditorKit {

    /**
     * Named after the Background key; applies the colour passed to the constructor as background
     * of the selection.
     */
    public static class BackgroundAction extends StyledTextAction {

        private Color fg;

        public BackgroundAction(Color fg) {
            super(StyleConstants.Background.toString());
            this.fg = fg;
        }

        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor != null) {
                SimpleAttributeSet sas = new SimpleAttributeSet();
                StyleConstants.setBackground(sas, fg);
                // false merges the background into the existing character attributes instead of
                // replacing them.
                setCharacterAttributes(editor, sas, false);
            }
        }
    }

    /**
     * Unlike the actions below, this one edits the kit's live input attributes instead of a copy.
     */
    public static class StrikethroughAction extends StyledTextAction {

        public StrikethroughAction() {
            super(StyleConstants.StrikeThrough.toString());
        }

        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            StyledEditorKit kit = getStyledEditorKit(editor);
            MutableAttributeSet attr = kit.getInputAttributes();
            // The toggle is decided by the attributes at the caret, not by each character; if the
            // caret sits in struck text the whole selection loses strikethrough.
            boolean strikeThrough = StyleConstants.isStrikeThrough(attr);
            strikeThrough = !strikeThrough;
            StyleConstants.setStrikeThrough(attr, strikeThrough);
            setCharacterAttributes(editor, attr, false);
        }
    }

    public static class SuperscriptAction extends StyledTextAction {

        public SuperscriptAction() {
            super(StyleConstants.Superscript.toString());
        }

        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            // Works on a copy, and the true flag below replaces the selection's character
            // attributes with that copy, so every selected character takes on the caret's other
            // styles too.
            MutableAttributeSet mas = (MutableAttributeSet) ((StyledEditorKit) getStyledEditorKit(editor)).getInputAttributes().copyAttributes();
            if (StyleConstants.isSuperscript(mas)) {
                SubscriptAction.setFontScaling(mas, false);
                StyleConstants.setSuperscript(mas, false);
            } else {
                SubscriptAction.setFontScaling(mas, true);
                // If subscript was already on, the font is already scaled and ORIGSIZE_ATTR is
                // set, so setFontScaling returns early and the size is not shrunk twice: size 10
                // stays at 7 while switching from subscript to superscript.
                StyleConstants.setSubscript(mas, false);
                StyleConstants.setSuperscript(mas, true);
            }
            setCharacterAttributes(editor, mas, true);
        }
    }

    public static class SubscriptAction extends StyledTextAction {

        public SubscriptAction() {
            super(StyleConstants.Subscript.toString());
        }

        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            MutableAttributeSet mas = (MutableAttributeSet) ((StyledEditorKit) getStyledEditorKit(editor)).getInputAttributes().copyAttributes();
            if (StyleConstants.isSubscript(mas)) {
                setFontScaling(mas, false);
                StyleConstants.setSubscript(mas, false);
            } else {
                setFontScaling(mas, true);
                StyleConstants.setSuperscript(mas, false);
                StyleConstants.setSubscript(mas, true);
            }
            setCharacterAttributes(editor, mas, true);
        }

        /**
         * Adding stores the current size and shrinks it: 12 becomes round(8.4) = 8 with 12 stored;
         * removing sets 12 back and drops the stored value. Both branches return early if already
         * in the requested state, so repeated calls change nothing. The stored size is shared by
         * all three scaling actions, so switching any one of them off restores the full size.
         */
        public static void setFontScaling(MutableAttributeSet mas, boolean add) {
            if(!add) {
                if (!mas.isDefined(ORIGSIZE_ATTR)) {
                    return;
                }
                // The value is the Integer stored by the add branch.
                int origSize = (int) mas.getAttribute(ORIGSIZE_ATTR);
                StyleConstants.setFontSize(mas, origSize);
                mas.removeAttribute(ORIGSIZE_ATTR);
            }else{
                if(mas.isDefined(ORIGSIZE_ATTR)){
                    return;
                }
                int origSize = StyleConstants.getFontSize(mas);
                mas.addAttribute(ORIGSIZE_ATTR, origSize);
                StyleConstants.setFontSize(mas, Math.round(origSize * SCALING_FACTOR));
            }
        }
    }

    /**
     * Upper-cases the selected text and shrinks the font, storing the original text in the
     * attribute so switching the style off can bring back its exact case.
     */
    public static class SmallCapsAction extends StyledTextAction {

        public final static String SMALLCAPS_ATTR = "SmallCaps";

        public SmallCapsAction() {
            super(SMALLCAPS_ATTR);
        }

        public void actionPerformed(ActionEvent ae) {
            JEditorPane editor = getEditor(ae);
            if (editor == null) {
                return;
            }
            String text = editor.getSelectedText();
            int selStart = editor.getSelectionStart();
            int selEnd = editor.getSelectionEnd();
            // With no selection the action does nothing.
            if (text == null) {
                return;
            }
            MutableAttributeSet mas = (MutableAttributeSet) ((StyledEditorKit) getStyledEditorKit(editor)).getInputAttributes().copyAttributes();
            if (mas.isDefined(SMALLCAPS_ATTR)) {
                SubscriptAction.setFontScaling(mas, false);
                String origText = (String) mas.getAttribute(SMALLCAPS_ATTR);
                // If the selection is still the upper-cased form of the stored text, the original
                // returns: Tree becomes TREE and then Tree again. If it was edited, say to TREES,
                // it is lower-cased to trees instead.
                if (origText.toUpperCase().equals(text)) {
                    text = origText;
                }else {
                    text = text.toLowerCase();
                }
                mas.removeAttribute(SMALLCAPS_ATTR);
            }else {
                SubscriptAction.setFontScaling(mas, true);
                mas.addAttribute(SMALLCAPS_ATTR, text);
                text = text.toUpperCase();
            }

            // Replacing the text moves the caret and clears the selection, so the old bounds are
            // restored before the attributes are applied to that range.
            editor.replaceSelection(text);
            editor.setSelectionStart(selStart);
            editor.setSelectionEnd(selEnd);
            setCharacterAttributes(editor, mas, true);
        }
    }

    /**
     * Paragraph view whose minimum span equals its preferred span, so a container that sizes to
     * the minimum gives it the same room as the preferred size.
     */
    public class SVGParagraphView extends ParagraphView {

        public SVGParagraphView(Element elm) {
            super(elm);
        }

        @Override
        public float getMinimumSpan(int axis) {
            return super.getPreferredSpan(axis);
        }

        @Override
        public void layout(int width, int height) {
            super.layout(width + 1, height);
        }
    }

    public class SVGViewFactory implements ViewFactory {

        /**
         * Content elements, unknown kinds and elements with a null name all get a ScaledLabelView;
         * sections stack their children along the Y axis.
         */
        public View create(Element elm) {
            String kind = elm.getName();
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return new ScaledLabelView(elm);
                } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                    return new SVGParagraphView(elm);
                } else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new ScaledView(elm, View.Y_AXIS);
                } else if (kind.equals(StyleConstants.ComponentElementName)) {
                    return new ComponentView(elm);
                } else if (kind.equals(StyleConstants.IconElementName)) {
                    return new IconView(elm);
                }
            }

            // default to text display
            return new ScaledLabelView(elm);
        }
    }

    /**
     * Key under which the pre-scaling font size is kept, shared by the superscript, subscript and
     * small-caps actions.
     */
    public final static String ORIGSIZE_ATTR = "orig-font-size";
    /**
     * Ratio applied to the font size by those three actions, rounded to a whole point.
     */
    public final static float SCALING_FACTOR = 0.7f;

    @Override
    public AdvancedRTFDocument createDefaultDocument() {
        // Every document this kit creates is a BracketDocumentContent.
        return new BracketDocumentContent();
    }

    /**
     * Scans the superclass's actions in order and returns the first whose NAME equals the
     * argument, or null if none does.
     */
    public Action getActionByName(String name) {
        for (Action act : super.getActions()) {
            if (act.getValue(Action.NAME).equals(name)) {
                return act;
            }
        }
        return null;
    }

    public String getContentType() {
        return "text/rtf";
    }

    @Override
    public ViewFactory getViewFactory() {
        // A new factory object is returned on each call.
        return new SVGViewFactory();
    }
}
