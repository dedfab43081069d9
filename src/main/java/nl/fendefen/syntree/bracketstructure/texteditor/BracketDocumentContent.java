package nl.fendefen.syntree.bracketstructure.texteditor;

import javax.swing.text.AttributeSet;

import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/**
 * Bracket model of text document.
 * Doesn't react to formatting.
 *
 */
public class BracketDocumentContent extends DocumentContent {
    //
    //*******************************************************************************
    // Content
    //*******************************************************************************
    //
    @Override
    public void setParagraphAttributes(int offset, int length,
            AttributeSet s, boolean replace) {
    	//don't change format
    }
}
