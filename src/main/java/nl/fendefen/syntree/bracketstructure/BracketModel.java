package nl.fendefen.syntree.bracketstructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;

/**
 * The model of the bracket-notation visualization of the current model
 * 
 */
public class BracketModel {
	/**
	 * The view supplies the bracket, separator and style settings used while building; the
	 * controller supplies the root nodes.
	 */
	private BracketView bv;
	private HierarchicalController controller;
	private BracketController bc;
	private DefaultStyledDocument doc;

	/**
	 * Datastructure to store a tree in bracket-notation 
	 * and a link to the corresponding hierarchicalnode
	 */
	public class BracketTree {
		/**
		 * getBracketTree(HierarchicalNode) matches this field by identity against a node's root.
		 */
		private HierarchicalNode root;
		private DefaultStyledDocument doc;
		
		public BracketTree(HierarchicalNode root, DefaultStyledDocument doc) {
			this.root = root;
			this.doc = doc;
		}
		
		/**
		 * Clears the bracket-document
		 */
		public void clearDocument() {
			try {
				doc.remove(0,doc.getLength());
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		
		public HierarchicalNode getRoot() {
			return root;
		}
		
		public DefaultStyledDocument getTreeDocument() {
			return doc;
		}
		
	}
	
	/**
	 * List of all trees in bracket-notation
	 */
	public ArrayList<BracketTree> bracketTrees = new ArrayList<BracketTree>();

	/**
	 * Creates a new bracketmodel
	 * 
	 * @param bview
	 * @param controller
	 * @param bc
	 */
	public BracketModel(BracketView bview, HierarchicalController controller, BracketController bc) {
		this.bv = bview;
		this.controller = controller;
		this.bc = bc;
		
		doc = new DefaultStyledDocument();
	}

	/**
	 * Adds the parent styling (subscript, superscript, bold, italic) to the last
	 * part of dest, which has the length of source.
	 * 
	 * @param source
	 * @param dest
	 */
	private void addSubscript(DefaultStyledDocument source, DefaultStyledDocument dest) throws BadLocationException {
		// Only the last source.getLength() characters of dest are restyled, so call this right
		// after merging source into dest, before anything else is appended.
		int len = source.getLength();
		MutableAttributeSet mas = new SimpleAttributeSet();		
		Object subscript = bv.getSetting("bv-parent-sub");
		Object superscript = bv.getSetting("bv-parent-super");
		mas.addAttribute(StyleConstants.Subscript, 	subscript);
		mas.addAttribute(StyleConstants.Superscript, superscript);
		mas.addAttribute(StyleConstants.Bold, 		bv.getSetting("bv-parent-bold"));
		mas.addAttribute(StyleConstants.Italic, 	bv.getSetting("bv-parent-italic"));
		// These settings must be non-null Booleans, or the unboxing throws.
		if((Boolean) subscript || (Boolean) superscript){
			int size = ((Integer) bv.getSetting("font-size"));
			// The size is truncated: font-size 20 gives 14, 15 gives 10.
			int smallSize = (int) (.7f * size);
			mas.addAttribute(StyleConstants.FontSize, 	smallSize);				
		}
		// With replace false the parent styling is merged into the existing attributes rather than
		// replacing them.
		dest.setCharacterAttributes(dest.getLength()-len, len, mas, false);
	}

	/**
	 * Merges the source-document into the destination document. Singular spaces are changed
	 * for the hard-space character variant to enforce the space. Newlines are changed to \-slashes
	 * because we use newlines as tree separators. 
	 * 
	 * @param source	The content of the node
	 * @param dest		The bracket-notation document that is being constructed
	 */
	private void mergeDocument(DefaultStyledDocument source, DefaultStyledDocument dest) throws BadLocationException {
		// Copies one character at a time so that each character keeps its own attributes.
		for (int i = 0; i < source.getLength(); i++) {
			Element elm = source.getCharacterElement(i);			
			AttributeSet attributes = new SimpleAttributeSet();
			
			//In case the show background colour setting is off
			if(!(Boolean)bv.getSetting("bv-show-node-background-colour-enabled")) {
				MutableAttributeSet mas = new SimpleAttributeSet();
				
				@SuppressWarnings("rawtypes")
				List attrNames = Collections.list(elm.getAttributes().getAttributeNames());
				for(Object name : attrNames) {
					if(name.toString().equals("background")) {
						mas.addAttribute("hidden-background", elm.getAttributes().getAttribute(name));
					} else {
						mas.addAttribute(name, elm.getAttributes().getAttribute(name));
					}					
				}
				attributes = mas;
			} else {
				attributes = elm.getAttributes().copyAttributes();
			}
			
			
			// The parser reads "\n" as a tree separator, so a newline inside a label must not
			// reach the output as is.
			if (source.getText(i, 1).equals("\n")) {
				// so that newlines are not treated as tree separators
				dest.insertString(dest.getLength(), "\\", attributes);
			} else if (!source.getText(0, source.getLength()).equals(" ")
					&& source.getText(i, 1).equals(" ")) {
				// so that a space in the labels is not treated as node separator, only add
				// if there is other content
				dest.insertString(dest.getLength(), Settings.BV_HARD_SPACE,
						attributes);
			} else {
				dest.insertString(dest.getLength(),
						source.getText(i, 1), attributes);
			}
		}
	}

	/**
	 * Copies the current style of source to dest without affecting dest.
	 * Copies in hidden styles so dest does not seem to have any styling.
	 * 
	 * @param source
	 * @param dest
	 * @param offset
	 */
	private void saveStyles(DefaultStyledDocument source,
			DefaultStyledDocument dest, int offset) {
		// Stores a copy of each character's attributes under "bracket-backup-styles" without
		// replacing the visible ones. offset must be where source's text starts in dest.
		for (int i = 0; i < source.getLength(); i++) {
			Element elm = source.getCharacterElement(i);
			AttributeSet copied = elm.getAttributes().copyAttributes();
			MutableAttributeSet mas = new SimpleAttributeSet();
			mas.addAttribute("bracket-backup-styles", copied);
			dest.setCharacterAttributes(offset + i, 1, mas, false);
		}
	}

	/**
	 * Creates a document of the brackets representation by drawing
	 * directly from the model. A node may have a pregnancy tweak that
	 * stores an optional bracket that crosses multiple nodes and does not have
	 * a parent. This means that the pregnancy is not attached to a node, so we change
	 * the opening bracket to the optional synax and place it at the spot. It is
	 * also important to know which node is the last to be closed by it, so that
	 * one can change the optional bracket to a comma at the correct position.
	 * 
	 * @param node
	 *            root of the model
	 * @param doc
	 *            the document the bracket representation is appended to
	 * @return The given document, containing the brackets
	 * 
	 * @throws BadLocationException
	 */
	private DefaultStyledDocument toBracket(HierarchicalNode node, 
			DefaultStyledDocument doc) throws BadLocationException {

		// The child rank is read as follows: -1 places the optional bracket around this node's own
		// label, -2 with an open bracket closes it after the last child, and any other value is
		// matched against the child index.
		Pregnancy pregnancy = (Pregnancy) node.getTweakByType(Pregnancy.class);

		boolean pregnant = pregnancy != null;
		// Only nodes with children get brackets. A leaf is written as a bare label, which the
		// parser accepts as a whole tree.
		if (node.hasChildren()) {
			mergeDocument(bv.getBracketOpenDoc(), doc);
		}

		if (pregnant) {
			if (pregnancy.isBracketOpen() && pregnancy.getChildRank() == -1) { // opening bracket
				mergeDocument(bv.getBracketPregOpenDoc(), doc);
				if (!pregnancy.isParent()) { // if no parent, make it end to start else start is replaced
					mergeDocument(bv.getNodeSeparatorDoc(), doc);
				}
			} else if (!pregnancy.isBracketOpen()) { // collapsing bracket or closing bracket
				mergeDocument(bv.getBracketOptOpenDoc(), doc);
			}
		}

		mergeDocument(node.getContent(), doc);
		if (node.hasChildren()) {
			// This order matters: styles are saved and the subscript applied over the trailing
			// content range before anything else is appended. With doc length 12 after the merge
			// and content length 3, the offset is 9. This assumes the merged text has the same
			// length as the content.
			saveStyles(node.getContent(), doc, doc.getLength()
					- node.getContent().getLength());
			addSubscript(node.getContent(), doc);
		}

		if (pregnant) {
			if (pregnancy.isBracketOpen() && pregnancy.getChildRank() == -1) {
				mergeDocument(bv.getBracketOptCloseDoc(), doc);
			} else if (!pregnancy.isBracketOpen() && pregnancy.getChildRank() == -1) {
				mergeDocument(bv.getBracketPregCloseDoc(), doc);
			}
		}

		if (node.hasChildren()) {
			int childindex = 0;
			for (HierarchicalNode child : node.getChildren()) {
				// A separator comes before every child, the first one too, e.g. "(S NP VP)".
				mergeDocument(bv.getNodeSeparatorDoc(), doc);
				
				//Does the parent have a custom style
				//for this branch?
				if(child.getParent() != null) {
					// The branch style belongs to the parent-to-child branch, not to the child
					// node.
					Style style = (Style) child.getParent().getBranchFor(child).getTweakByType(Style.class);
					
					//If so, change the nodeseperator spaces to the colour of the branch
					if(style != null) {
						if(style.colour != null) {
							MutableAttributeSet mas = new SimpleAttributeSet();
							if((Boolean)bv.getSetting("bv-show-branches-background-colour-enabled")) {
								mas.addAttribute(StyleConstants.Background, style.colour);
							} else {
								mas.addAttribute("hidden-background", style.colour);
							}							
							// Colours only the last character of the separator just merged. The
							// parser reads a non-white background on a separator space back as the
							// branch style.
							doc.setCharacterAttributes(doc.getLength()-1, 1, mas, false);
						}
					}
				}
				
				// An optional bracket that opens among the children is placed before the child
				// whose index equals the child rank.
				if (pregnant) {
					if (pregnancy.isBracketOpen()
							&& childindex == pregnancy.getChildRank()) {
						mergeDocument(bv.getBracketPregOpenDoc(), doc);
						if (!pregnancy.isParent()) {
							mergeDocument(bv.getNodeSeparatorDoc(), doc);
						}
					} else if (!pregnancy.isBracketOpen()
							&& childindex <= pregnancy.getChildRank()) {
						mergeDocument(bv.getBracketOptOpenDoc(), doc);
						// print after open since we have to go back.
						if (!pregnancy.isParent()
								&& childindex == pregnancy.getChildRank()) {
							mergeDocument(bv.getNodeSeparatorDoc(), doc);

						}
					}
				}
				// Recursion appends the whole subtree in place, so every position-based call above
				// must finish before this line.
				toBracket(child, doc);
				if (pregnant) {
					if (!pregnancy.isBracketOpen()
							&& childindex == pregnancy.getChildRank()) {
						if (pregnancy.isParent()) {
							mergeDocument(bv.getNodeSeparatorDoc(), doc);
						}
						mergeDocument(bv.getBracketPregCloseDoc(), doc);
					} else if (pregnancy.isBracketOpen()
							&& pregnancy.getChildRank() == -2
							&& node.getChildren().lastElement().equals(child)) {
						// With child rank -2 the optional bracket is both opened and closed after
						// the last child.
						mergeDocument(bv.getNodeSeparatorDoc(), doc);
						mergeDocument(bv.getBracketPregOpenDoc(), doc);
						mergeDocument(bv.getBracketOptCloseDoc(), doc);

					} else if (pregnancy.isBracketOpen()
							&& childindex >= pregnancy.getChildRank()
							&& pregnancy.getChildRank() != -2) {
						mergeDocument(bv.getBracketOptCloseDoc(), doc);
					}
				}
				childindex++;
			}

			// The closing bracket follows all children and their optional brackets.
			mergeDocument(bv.getBracketCloseDoc(), doc);
		}

		return doc;
	}

	/**
	 * Post-processes the bracket representation of a tree.
	 * 
	 * @param doc	The document
	 */
	private void toBracketPostProcessing(DefaultStyledDocument doc) {
		try {
			String bracketOpen = (String)bv.getSetting("bv-bracket-type-open");
			for (int i=0; i < doc.getLength(); i++) {
				if (doc.getText(i, 1).equals(bracketOpen + " " + bracketOpen))
					doc.remove(i, 1);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * Copies the bracket-representation to the outgoing document.
	 * 
	 * @param doc	The document that is going to contain the bracketrepresentation
	 */
	public void getBracketDocument(DefaultStyledDocument doc) {
		try {
			// The target is cleared first, then every tree is copied in list order, each character
			// with its own attributes.
			doc.remove(0,doc.getLength());
			for(BracketTree tree : bracketTrees) {
				for(int i=0;i<tree.getTreeDocument().getLength();i++) {
					Element elm = tree.getTreeDocument().getCharacterElement(i);
					doc.insertString(doc.getLength(), tree.getTreeDocument().getText(i,1), elm.getAttributes().copyAttributes());
				}
			}
			
			//Apply zoom factor
			for (int i = 0; i < doc.getLength(); i++) {
				Element elm = doc.getCharacterElement(i);
								
				int fontSize = (Integer) bv.getSetting("font-size") + bc.zoomLevel;
				
				//Check if this element has a font size
				if(elm.getAttributes().getAttribute(StyleConstants.FontSize) != null)
					fontSize = (Integer)elm.getAttributes().getAttribute(StyleConstants.FontSize)+bc.zoomLevel;
				
				javax.swing.text.Style fontStyle = doc.addStyle("font-zoom", null);
				fontStyle.addAttribute(StyleConstants.FontSize, fontSize);
				doc.setCharacterAttributes(i, 1, fontStyle, false);
			}			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the bracket tree that corresponds to the specific rootnode
	 * at the given charindex.
	 * 
	 * @param position	The charindex of the searched bracket-tree document
	 * @return	 		The bracket tree of the given charindex
	 * @throws BadLocationException
	 */
	public BracketTree getBracketTree(int position) throws BadLocationException {
		// Positions are counted without newlines, and a position equal to a tree's length still
		// belongs to that tree. With trees of lengths 10 and 5, position 10 gives the first tree
		// and 11 gives the second.
		for(BracketTree t : bracketTrees) {
			if(position <= 
					t.getTreeDocument().getText(0,t.getTreeDocument().getLength()).replaceAll("\n", "").length()) {
				return t;
			} else {
				position -= t.getTreeDocument().getText(0,t.getTreeDocument().getLength()).replaceAll("\n", "").length();
			}
		}
		return (bracketTrees.size() > 0 ? bracketTrees.get(bracketTrees.size()-1) : null);
	}
	
	/**
	 * Gets the bracket-representation corresponding to the root of the given node
	 * 
	 * @param node	The node of which we wish to obtain the documentrepresentation
	 * @return		The bracket tree representing the given node or null if none corresponds
	 */
	public BracketTree getBracketTree(HierarchicalNode node) {
		HierarchicalNode root = node.getRoot();
		for(BracketTree tree : bracketTrees) {
			if(tree.root == root) {
				return tree;
			}
		}
		return null;
	}
	
	/**
	 * Determines the start-index of the given bracketnotation of the tree
	 * 
	 * @param tree	The tree of which we wish to obtain the index
	 * @return 		The index in characters at which the bracketviewtree starts
	 * @throws BadLocationException 
	 */
	public int startIndex(BracketTree tree) throws BadLocationException {
		// Lengths here include each tree's trailing newline. For a tree that is not in the list,
		// this returns the total length.
		int index = 0;
		for(BracketTree t : bracketTrees) {
			if(tree.equals(t)) {
				break;
			} else {
				index += t.getTreeDocument().getLength();
			}			
		}
		return index;
	}
	
	/**
	 * Updates the model of the bracketview to the current state of the hierarchicalmodel
	 */
	public void update() {
		try {
			// Every tree is rebuilt from scratch on each update.
			bracketTrees.clear();
			int idx = 0;
			for(HierarchicalNode root : controller.getModel().getRootNodes()) {
				DefaultStyledDocument doc = toBracket(root, new DefaultStyledDocument());
				
				//Add newline character to separate the tree
				//from its successors.
				if(controller.getModel().getRootNodes().size() > 1
						&& idx < controller.getModel().getRootNodes().size()-1) {
					// The DEFAULT_STYLE setting must be an AttributeSet.
					doc.insertString(doc.getLength(), "\n", (AttributeSet)bv.getSetting("DEFAULT_STYLE"));
				}
				toBracketPostProcessing(doc);
				bracketTrees.add(new BracketTree(root,doc));
				System.out.println("Bracketmodel update tree " + idx + ": " + doc);
				idx++;
			}
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
