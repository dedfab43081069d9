/*
 * Clipboard copy, cut and paste for a styled editor pane, keeping character formatting by moving
 * Rich Text Format through the system clipboard. Copy and cut rebuild the selection as a
 * standalone document with getSubDocument and write it out through the pane's editor kit. The RTF
 * text then gets its subscript markup rewritten and is placed on the clipboard together with a
 * plain-text copy. Paste reads RTF, or plain text if no RTF is offered, into a temporary document,
 * then copies it into the pane one character at a time at the selection. The pane itself is
 * registered as clipboard owner.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.mainview.RTFTransferable;
import nl.fendefen.syntree.treediagram.texteditor.SVGEditorKit;

import rtf.AdvancedRTFDocument;

/**
 * Needs a document that is both a DocumentContent (for paste) and an AdvancedRTFDocument (for
 * copy), and a StyledEditorKit. Each operation casts to these types, so any other document or kit
 * fails with a ClassCastException.
 */
public class RTFEditorPane extends JEditorPane implements ClipboardOwner {


    public RTFEditorPane() {
        CopyAction copyAction = new CopyAction();
        CutAction cutAction = new CutAction();
        PasteAction pasteAction = new PasteAction();

        // The copy, cut and paste keys are bound to these action names, so they now run these
        // actions instead of the stock ones.
        this.getActionMap().put(DefaultEditorKit.copyAction, copyAction);
        this.getActionMap().put(DefaultEditorKit.cutAction, cutAction);
        this.getActionMap().put(DefaultEditorKit.pasteAction, pasteAction);
    }

    private class CopyAction extends StyledEditorKit.StyledTextAction {
        public CopyAction() {
            super("Copy");
            // Stores Ctrl+C under the accelerator key so menus built from this action show the
            // shortcut.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke("control C"));
        }

        public void actionPerformed(ActionEvent ae) {
            MutableAttributeSet mas = (MutableAttributeSet) getStyledEditorKit(RTFEditorPane.this).getInputAttributes().copyAttributes();

            copyRTF();
        }

    }

    private class CutAction extends StyledEditorKit.StyledTextAction {
        public CutAction() {
            super("Cut");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke("control X"));
        }

        public void actionPerformed(ActionEvent ae) {
            // The text is copied before it is removed, so the clipboard still holds the selection.
            // With an empty selection the remove has length zero and changes nothing.
            copyRTF();

            JEditorPane editor = RTFEditorPane.this;
            try {
                getDocument().remove(editor.getSelectionStart(), editor.getSelectionEnd()-editor.getSelectionStart());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }

    }

    private class PasteAction extends StyledEditorKit.StyledTextAction {
        public PasteAction() {
            super("Paste");
        }

        public void actionPerformed(ActionEvent ae) {

            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Assumes the clipboard has contents. A Transferable with neither RTF nor string data
            // makes the paste do nothing.
            Transferable transferable = clipboard.getContents(null);

            DataFlavor RTFFlavor = new DataFlavor("text/rtf", "Rich Text Format");

            DocumentContent temporaryDocument = new DocumentContent();

            try {
                if (transferable.isDataFlavorSupported(RTFFlavor)) {

                    // The cast assumes the RTF flavor's data comes as a ByteArrayInputStream.
                    ByteArrayInputStream is = (ByteArrayInputStream) transferable.getTransferData(RTFFlavor);
                    RTFEditorPane.this.getEditorKit().read(is, temporaryDocument, 0);
                    // Fall back to the plain RTF kit if the pane's own kit read nothing
                    if (temporaryDocument.getLength() == 0) {
                        is = (ByteArrayInputStream) transferable.getTransferData(RTFFlavor);
                        (new RTFEditorKit()).read(is, temporaryDocument, 0);
                    }

                    System.out.println("RTF");
                    replaceSelection((DocumentContent) temporaryDocument);

                } else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {

                    String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                    // Plain text gets the document's default style, so it arrives without
                    // formatting from the clipboard.
                    temporaryDocument.insertString(0,text, temporaryDocument.defaultStyle);
                    replaceSelection((DocumentContent) temporaryDocument);

                }
            } catch (IOException | BadLocationException | UnsupportedFlavorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the current selection, then inserts source character by character from its start.
     * For example, a 3-character source with the selection starting at 5 fills offsets 5, 6 and 7.
     */
    private void  replaceSelection(DocumentContent source) {

        System.out.println("Start pasting");

        JEditorPane editor = (JEditorPane)this;
        DocumentContent target = (DocumentContent) editor.getDocument();


        int start = editor.getSelectionStart();

        try {
            System.out.println("Removing in pasting");
            target.remove(editor.getSelectionStart(), editor.getSelectionEnd()-editor.getSelectionStart());

            System.out.println("Adding in pasting");
            for (int i = 0; i < source.getLength(); i++) {
                System.out.println("pasting char " + (start+i));
                Element e = source.getCharacterElement(i);
                Element pe = source.getParagraphElement(i);
                System.out.println(source.getText(i,1));
                // Each character keeps a copy of its own character attributes.
                target.insertString(start+i, source.getText(i,1), e.getAttributes().copyAttributes());
                // Paragraph attributes from the source are merged in as character attributes. The
                // false flag adds them without replacing what was just inserted.
                target.setCharacterAttributes(start+i, 1, pe.getAttributes(), false);
            }
            System.out.println("Done pasting");

        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    private void copyRTF() {

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        JEditorPane editor = (JEditorPane)this;

        try {
            // The length is end minus start, so an empty selection gives an empty sub-document and
            // an empty clipboard entry.
            AdvancedRTFDocument document = getSubDocument((AdvancedRTFDocument)editor.getDocument(), editor.getSelectionStart(), editor.getSelectionEnd() - editor.getSelectionStart());

            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            Writer writer = new StringWriter();

            System.out.println("ARTF" + (document instanceof AdvancedRTFDocument));
            getEditorKit().write(writer, document, 0, document.getLength());
            writer.flush();
            String RTFText = writer.toString();
            // Rewrite subscript toggles into grouped subscript blocks
            RTFText = RTFText.replaceAll("\\\\sub0", "\\}").replaceAll("\\\\sub(\\S+) ", "$1{\\\\sub ");


            // The plain-text form travels with the RTF, so targets without RTF support still
            // receive the characters.
            RTFTransferable transferable
                    = new RTFTransferable(RTFText, document.getText(0, document.getLength()));

            clipboard.setContents(transferable, this);
        } catch (IOException | BadLocationException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds a new document from the kit's default document and appends characters start to
     * start+length one at a time, each with a copy of its attributes. The end is clamped to the
     * source length.
     */
    private AdvancedRTFDocument getSubDocument(AdvancedRTFDocument document, int start, int length) throws BadLocationException{

        AdvancedRTFDocument doc = (AdvancedRTFDocument)getEditorKit().createDefaultDocument();


        MutableAttributeSet inputAttributes = ((StyledEditorKit)getEditorKit()).getInputAttributes();
        // Receives the kit's live input attribute set, not a copy, so the font size read below
        // comes from this same shared set.
        SVGEditorKit.SubscriptAction.setFontScaling(inputAttributes, false);

        for (int i = start; i < Math.min(document.getLength(),start+length); i++) {
            Element e = document.getCharacterElement(i);

            MutableAttributeSet mas = (MutableAttributeSet) e.getAttributes().copyAttributes();

            if (StyleConstants.isSubscript(mas) || StyleConstants.isSuperscript(mas)) {
                // Subscript and superscript characters take the input attributes' font size
                // instead of their own.
                StyleConstants.setFontSize(mas,  StyleConstants.getFontSize(inputAttributes));
            }


            doc.insertString(doc.getLength(), document.getText(i, 1), mas);
        }

        return doc;
    }

    /**
     * Called when another owner replaces the clipboard contents set in copyRTF. Nothing happens
     * here.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {

    }
}
