package nl.fendefen.syntree.bracketstructure;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/**
 * The parser class for parsing bracket notations.
 */
public class BracketParser {
	/**
	 * The fields hold the parse state and are reset by parse(), so only one parse may run at a
	 * time.
	 */
	private BracketView bv;
	
	private DefaultStyledDocument document;
	private String bracketString;
	private int index;
	private String errorMessage;
	private TokenObject tokenObj;
	private DocumentContent content;
	private Style style;
	private HierarchicalModel model;

	/* tokens */
	private enum Token {
		BRACKET_OPEN, BRACKET_CLOSE, NODE_SEPARATOR, TREE_SEPARATOR, LABEL, EOS
	}

	/**
	 * Helperclass for saving the token, its content and collected styles
	 */
	private class TokenObject {
		public Token token;
		public DocumentContent content;
		public Style style;
		
		public TokenObject(Token token, DocumentContent content, Style style) {
			this.token = token;
			this.content = content;
			this.style = style;
		}
	}
	
	/**
	 * Creates a new bracketparser
	 * 
	 * @param bv	The bracketview we are parsing from
	 */
	public BracketParser(BracketView bv) {
		this.bv = bv;
	}
	
	/**
	 * Handles the next token
	 * 
	 * @param t		The expected token
	 * @return		Whether or not the next token was the given one
	 */
	private boolean accept(Token t) {
		// Gives one token of lookahead. Every accepted token sets content (null for non-labels),
		// but style changes only on a node separator, so it always holds the style of the most
		// recent separator.
		if (tokenObj.token.equals(t)) {
			content = tokenObj.content;
			if (t.equals(Token.NODE_SEPARATOR)) {
				style = tokenObj.style;
			}
			tokenObj = getToken();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Obtains the next token
	 * 
	 * @return		The TokenObject containing the next token, its content, and possible styling data
	 */
	private TokenObject getToken() {
		// Once the end is reached, every further call returns EOS.
		if (index == bracketString.length()) {
			return new TokenObject(Token.EOS, null, null);
		}
		
		// Tokens are single characters, so a bracket setting longer than one character never
		// matches.
		String c = "" + bracketString.charAt(index);
		String bracketO = (String)bv.getSetting("bv-bracket-type-open");
		String bracketC = (String)bv.getSetting("bv-bracket-type-close");
		
		if (c.equals(bracketO)) {
			index++;
			return new TokenObject(Token.BRACKET_OPEN, null, null);
		}
		if (c.equals(bracketC)) {
			index++;
			return new TokenObject(Token.BRACKET_CLOSE, null, null);
		}
		if (c.equals(" ")) {
			Color colour = (Color) document.getCharacterElement(index).getAttributes().getAttribute(StyleConstants.Background);
			// White counts as no branch colour.
			if(colour != null && !colour.equals(Color.white)) {
				Style s = new Style();
				s.colour = colour;
				index++;
				return new TokenObject(Token.NODE_SEPARATOR, null, s);
			} else {
				index++;
				return new TokenObject(Token.NODE_SEPARATOR, null, null);
			}			
		}
		if (c.equals("\n")) {
			index++;
			return new TokenObject(Token.TREE_SEPARATOR, null, null);
		}

		// a zero-width space stands for an empty label
		if (c.equals("\u200b")) {
			index++;
			DocumentContent dc = new DocumentContent();
			dc.clearContents();
			return new TokenObject(Token.LABEL, dc, null);
		}

		// if not a token then copy the label
		int start = index;
		// A label runs until the next token character or the end of the text.
		while (index < bracketString.length()) {
			c = "" + bracketString.charAt(index);
			if (c.equals(bracketO) || c.equals(bracketC) || c.equals(" ")
					|| c.equals("\n") || c.equals("\u200b")) {
				break;
			}
			index++;
		}
		DocumentContent dc = new DocumentContent();
		dc.clearContents();
		System.out.println("Will copy content");
		// Copies the styled range, not just the text, so the label keeps its formatting.
		dc.copyContent(document, start, index, bv);
		return new TokenObject(Token.LABEL, dc, null);
	}
	

	/**
	 * Parses a child
	 * 
	 * @param model	The model to push the nodes to
	 * @param child The child we wish to push to the model
	 * @return		Whether or not a child was parsed
	 */
	private boolean parseChild(HierarchicalModel model, HierarchicalNode child) {
		if (!accept(Token.NODE_SEPARATOR)) {
			return false;
		}
		// The separator's style belongs to this child's branch; the separators inside a subtree
		// would overwrite it.
		Style branchStyle = style;
		if (!parseChildTail(model,child)) {
			// Relabels the lookahead as a separator. A separator followed by neither a label nor a
			// tree, as in "(S A )", then fails the enclosing closing-bracket accept.
			tokenObj.token = Token.NODE_SEPARATOR;		
			return false;
		}
		style = branchStyle;
		return true;
	}

	/**
	 * Parses one or more children
	 * 
	 * @param model The model to push the nodes to
	 * @param root	The root of the children being parsed.
	 * @return		Whether or not the next tokens are parsed correctly
	 */
	private boolean parseChildren(HierarchicalModel model, HierarchicalNode root) {
		int count = 0;
		// A fresh node is made before each attempt. The last one, which was never parsed into, is
		// discarded.
		HierarchicalNode child = new HierarchicalNode(model,"");

		while (parseChild(model,child)) {
			count++;
			root.appendChild(child);
			//If the branch is styled, save the style to the branch
			if(style != null) root.getBranchFor(child).addTweak(style);
			child = new HierarchicalNode(model,"");
		}
		// "(S)" is rejected. A childless tree must be written as a bare label.
		if (count == 0) {
			errorMessage = "parse error: expected atleast one child";
			System.err.println(errorMessage);
		}
		return (count > 0);
	}

	/**
	 * Parses a label or a subtree
	 * 
	 * @param model	The model to push the node to
	 * @param child	The child to receive the parsed data
	 * @return		Whether or not a label or subtree was parsed
	 */
	private boolean parseChildTail(HierarchicalModel model, HierarchicalNode child) {
		return (parseLabel(model,child) || parseTree(model,child));
	}

	/**
	 * Parses a label
	 * 
	 * @param model The model to push the node to
	 * @param node	The node to receive the parsed label
	 * @return		Whether or not the next token is a label
	 */
	private boolean parseLabel(HierarchicalModel model, HierarchicalNode node) {
		if (accept(Token.LABEL)) {
			node.setContent(content);
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the entire model being inserted
	 * 
	 * @param model	The entire model
	 * @return		Whether or not the current model is parseable
	 */
	private boolean parseModel(HierarchicalModel model) {
		HierarchicalNode root = new HierarchicalNode(model,"");
		
		// Grammar: model := tree (newline tree)* EOS. Trees are added to the model as they parse,
		// so a later failure leaves the earlier trees added.
		if (parseTree(model,root)) { // one tree, optionally followed by more
			model.addTree(root);
			if (accept(Token.EOS)) {
				return true;
			}
			
			int count = 0;
			while (accept(Token.TREE_SEPARATOR)) {
				root = new HierarchicalNode(model,"");
				if (!parseTree(model,root)) {
					errorMessage = "parse error: could not parse a tree";
					System.err.println(errorMessage);
					return false;
				}
				model.addTree(root);
				count++;
			}
			// Reached when the first tree is followed by neither EOS nor a newline.
			if (count == 0) {
				errorMessage = "parse error: expected multiple trees";
				System.err.println(errorMessage);
			}
			if (count > 0 && !accept(Token.EOS)) {
				errorMessage = "parse error: expected end of input";
				System.err.println(errorMessage);
				return false;
			}
			return (count > 0);
		}
		errorMessage = "parse error: could not parse a tree";
		System.err.println(errorMessage);
		return false;
	}
	
	/**
	 * Parses a single tree
	 * 
	 * @param model	The model to push the data to
	 * @param root	The node to receive the data
	 * @return		Whether or not given token is parseable
	 */
	private boolean parseTree(HierarchicalModel model, HierarchicalNode root) {
		// tree := label | "(" label children ")".
		if (accept(Token.BRACKET_OPEN)) {
			return (parseLabel(model,root) && parseChildren(model,root) && accept(Token.BRACKET_CLOSE)); 
		}
		return parseLabel(model,root);
	}
	
	/**
	 * Obtains the latest error
	 * 
	 * @return	The message of the latest error that occurred.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Parses the given document 
	 * 
	 * @param model	 		The model to be filled
	 * @param document		The source document
	 * @return				Whether or not the document was parsed successfully
	 */
	public boolean parse(HierarchicalModel model, DefaultStyledDocument document) {
		// index must restart at 0 and the first token must be read before parsing, because accept
		// works only on the lookahead.
		index = 0;
		this.model = model;
		this.document = document;
		try {
			bracketString = document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		tokenObj = getToken();
		return parseModel(this.model);
	}
}
