package nl.fendefen.syntree.bracketstructure;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CompoundEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.mainview.components.NavigatableDialog;

/**
 * The controller for the BracketView, handling many events from it.
 * 
 */
public class BracketController {

    private BracketView bv;
    private HierarchicalController controller;
    private BracketParser parser;
    private BracketModel bracketModel;
    /**
     * True while a forced bracket choice is open; key and caret events then go to the choice
     * handling.
     */
    public boolean brackets = false;
    public boolean emptyModel = false;
    public boolean incorrectBracketString = false;
    public boolean consume = false; //Need to consume enter key when choice has been made
    public boolean setCaret = false; //Need to skip caret update if document update triggered cursor change
    /**
     * Subtracted from stored font sizes in doPreParseProcessing.
     */
    public int zoomLevel = 0;
    public int caret;
    HierarchicalNode node;
    /**
     * Set by determinePregnancy for the choice now open.
     */
    Pregnancy p;
    int caretCopy;
    
    /**
     * Constructor
     * 
     * @param bv The Bracketview, if needed notified of updates.
     * @param controller The controller to tell what happened.
     */
    public BracketController(BracketView bv, HierarchicalController controller) {
        this.bv = bv;
        this.controller = controller;
        parser = new BracketParser(this.bv);
    }
    
    /**
     * Calls callback and sets caret to new position.
     * 
     * @param before Whether the new layer is added before the tree at the caret
     * @param content The content to start the new root with.
     */
    public void addOuterLayer(boolean before, final String content) {
        try {
            int caretPosition = bv.getCaretPosition();
            String openingBracket = (String) bv.getSetting("bv-bracket-type-open");
            String closingBracket = (String) bv.getSetting("bv-bracket-type-close");
            // When the new layer goes before the tree, the caret sits just in front of it, so one
            // position further is looked up to land inside the tree.
            BracketModel.BracketTree tree = bracketModel.getBracketTree(caretPosition + (before ? 1 : 0));
            
            if (tree != null) {
                // Example without before and with content "[ ]": caretPosition + 2 + 1, then +1
                // because the content is neither " " nor empty, so caretPosition + 4. With before
                // and content "", it is caretPosition + 1.
                int nextCaretPosition = caretPosition + (before ? 1 : 2) 
                        + ((before && content.length() <= 0) ? 0 : 1);

                // Are we starting a word here?
                String newContent = content;
                if (!content.equals(" ")) {
                    if (!content.isEmpty())
                        nextCaretPosition++;
                    // Anything other than a lone space is preceded by a space so it is kept apart
                    // from the new bracket; an empty content becomes a single space.
                    newContent = " " + content;
                }

                int startIndex = bracketModel.startIndex(tree);

                // The view's updatingDocument flag is raised only around the opening insertion.
                bv.updatingDocument = true;
                bv.getBracketDocument().insertString(startIndex,
                        openingBracket + (before ? newContent : "") + " ",
                        bv.getDefaultStyle());
                bv.updatingDocument = false;

                // The first insertion added opening bracket + newContent + " "
                // (newContent.length() + 2 characters) or opening bracket + " " (2), so this
                // points just past the shifted tree text, assuming one-character bracket settings.
                int endLocation = startIndex + (before ? newContent.length() + 2 : 2)
                        + tree.getTreeDocument().getLength();
                // A trailing newline stays outside the new layer: the closing part goes in front
                // of it.
                if(bv.getBracketDocument().getText(endLocation-1, 1).equals("\n")) {
                    endLocation--;
                }
                bv.getBracketDocument().insertString(endLocation,
                        (before ? "" : newContent) + closingBracket,
                        bv.getDefaultStyle());

                System.out.println("Setting caret position after adding outer layer");
                bv.setCaretPosition(nextCaretPosition);
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds a new subtree in the bracketView document and places the caret accordingly.
     * 
     * @param caret The position in the document where a subtree should be added.
     * @throws BadLocationException
     */
    private void addTree(int caret) throws BadLocationException {
        // Example: at offset c, "\n[  ]" is inserted and the caret goes to c + 2, just after the
        // new opening bracket.
        String str = "\n" + (String) bv.getSetting("bv-bracket-type-open") + "  " 
                + (String) bv.getSetting("bv-bracket-type-close");
        bv.getBracketDocument().insertString(caret, str, bv.getDefaultStyle());
        bv.setCaretPosition(caret + 2);
    }
    
    /**
     * When the pregnancy node has only one possible way of what closes it,
     * properly autocompolete.
     * 
     * @param p The pregnancy
     * @param caret The current caret location
     * @param node The node that is pregnant
     * @throws BadLocationException
     */
    private void autoComplete(Pregnancy p, int caret, HierarchicalNode node) 
            throws BadLocationException {
        int cntBracketOpt = 0, c = 0;
        for (int i = 0; i < bv.getBracketDocument().getLength(); i++) {
            Element e = bv.getBracketDocument().getCharacterElement(i);

            //If element is optional bracket, count.
            if (e.getAttributes().containsAttribute("bracket-opt", "bracket-opt")) {
                cntBracketOpt++;
                c = i;
            }
        }
        //Only one(1) optional bracket, fix the bracket.
        if (cntBracketOpt == 1) {
            processCaretUpdate(c);
            consume = false; //Choice made, so we will not consume the key
        }
    }
    
    /**
     * Check if current node is an empty node: a pair of brackets without any content.
     * Could happen when spacebar is pressed.
     * 
     * @param e The KeyEvent of the spacebar
     * @return True if current node is empty, false if not. 
     * @throws javax.swing.text.BadLocationException
     */
    private boolean checkForEmptyNode(KeyEvent e) throws BadLocationException {
        int caret = bv.getCaretPosition();
        DefaultStyledDocument doc = bv.getBracketDocument();
        //If the character at the caret is whitespace and the next char is neither
        // an alphanumerical char, a labelling character nor an opening bracket,
        // it is an empty node
        return doc.getText(caret, 1).equals(" ") 
                && !Character.isLetterOrDigit(doc.getText(caret + 1, 1).charAt(0))
                && !doc.getText(caret + 1, 1).equals("\\")
                && !doc.getText(caret + 1, 1).equals("_")
                && !doc.getText(caret + 1, 1).equals((String) bv.getSetting("bv-bracket-type-open"));
    }
    
    /**
     * Compares a very old model and a new model to find out which nodes have changed.
     * 
     * @param oldModel The old model.
     * @param newModel The new model.
     * @return The combined edit, or null if nothing has changed.
     */
    private CompoundEdit compareModels(HierarchicalModel oldModel, HierarchicalModel newModel) {
        List<PartialUpdate> updates = new ArrayList<>();
        List<HierarchicalNode> oldRoots = oldModel.getRootNodes();
        List<HierarchicalNode> newRoots = newModel.getRootNodes();
        Vector<HierarchicalNode> removals = new Vector<>();
        Vector<HierarchicalNode> addals = new Vector<>();
        
        /* If, by some strange design, there are now fewer trees than before,
            remove the other subtrees. */
        if (oldRoots.size() > newRoots.size()) {
            for (int i = oldRoots.size() - 1; i > newRoots.size() - 1; i--)
                removals.add(oldRoots.get(i));
        }
        for (int i = 0; i < Math.min(oldRoots.size(), newRoots.size()); i++) {
            List<PartialUpdate> pu = compareNodes(oldRoots.get(i), newRoots.get(i));
            if (pu != null)
                updates.addAll(pu);
        }
        // If there are more trees, add them! This shouldn't happen often.
        if (oldRoots.size() < newRoots.size())
            for (int i = oldRoots.size(); i < newRoots.size(); i++) {
                // New roots are rebuilt as nodes owned by oldModel, copying content and children,
                // so the edit applies to the live model.
                HierarchicalNode root = new HierarchicalNode(oldModel, 
                        newRoots.get(i).getContent());
                root.copyChildren(newRoots.get(i));
                addals.add(root);
            }
        
        // Order inside the compound edit: removals, then added roots, then per-node updates. Null
        // means no change, and the caller then skips controller.update.
        if (updates.size() > 0 || addals.size() > 0 || removals.size() > 0) {
            CompoundEdit ce = new CompoundEdit();
            for (HierarchicalNode node : removals) {
                ce.addEdit(oldModel.removeTree(node));
            }
            for (HierarchicalNode node : addals) {
                ce.addEdit(oldModel.addTree(node));
            }
            for (PartialUpdate pu : updates) {
                ce.addEdit(pu.processUpdate());
            }
            ce.end();
            return ce;
        }
        return null;
    }
    
    /**
     * Compares a node from the old model to a node from the new model to determine which nodes
     * have been changed.
     * 
     * @param oldNode The old node.
     * @param newNode The new node.
     * @return The updates for the nodes whose content, style or children have been changed.
     */
    private List<PartialUpdate> compareNodes(HierarchicalNode oldNode, HierarchicalNode newNode) {
        List<PartialUpdate> updates = new ArrayList<>();
        
        // A changed child count yields one structural update and stops the descent; the recursion
        // below depends on both nodes having the same number of children.
        if (oldNode.getChildren().size() != newNode.getChildren().size()) {
            updates.add(new PartialUpdate(oldNode, newNode, true, false));
            /* No need to check the children, childen have been added, removed,
                or moved from or to another branch. */
            return updates;
        }
        
        if (!oldNode.getContent().compareDocumentContent(newNode.getContent()))
            updates.add(new PartialUpdate(oldNode, newNode, false, false));
        else if (oldNode.getParent() != null && newNode.getParent() != null) {
            // With equal content, the style tweaks on the branches leading to both nodes are
            // compared; a missing style on either side counts as a change.
            Style s1 = (Style)oldNode.getParent().getBranchFor(oldNode).getTweakByType(javax.swing.text.Style.class);
            Style s2 = (Style)newNode.getParent().getBranchFor(newNode).getTweakByType(javax.swing.text.Style.class);
            if (s1 == null || s2 == null || !s1.equals(s2))
                updates.add(new PartialUpdate(oldNode, newNode, false, true));
        }
        //... and continue with their children.
        Vector<HierarchicalNode> newNodeChildren = newNode.getChildren();
        for (int i = 0; i < oldNode.getChildren().size(); i++) {
            updates.addAll(compareNodes(oldNode.getChildren().get(i), newNodeChildren.get(i)));
        }
        
        return updates;
    }
    
    /**
     * Copies a DefaultStyledDocument including styling.
     * 
     * @param document The original DefaultStyledDocument.
     * @return A copy of the provided document.
     * @throws BadLocationException 
     */
    private DefaultStyledDocument copyDefaultStyledDocument(DefaultStyledDocument document) 
            throws BadLocationException {
        DefaultStyledDocument doc = (DefaultStyledDocument) bv.getEditorKit().createDefaultDocument();
        for (int i = 0; i < document.getLength(); i++) {
            Element e = document.getCharacterElement(i);
            doc.insertString(doc.getLength(), document.getText(i, 1), 
                    e.getAttributes().copyAttributes());
        }
        return doc;
    }
    
    /**
     * When a user presses delete or backspace, this method gets called to see
     * whether the whole subtree needs to be removed, or only the bracket-pair and 
     * label. 
     * 
     * @param position The caret postioninside the subtree
     * @param bracketOpen Whether the character to delete is an opening bracket
     * @throws BadLocationException 
     */
    private void determineChildRemoval(int position, boolean bracketOpen) 
            throws BadLocationException {
        
        BracketModel.BracketTree t = bracketModel.getBracketTree(position);
        
        
        // Made relative to the tree. For an opening bracket one more character is counted, so the
        // walk passes the bracket and ends inside the node it opens.
        position = bracketOpen ? position - bracketModel.startIndex(t) + 1 : 
                position - bracketModel.startIndex(t);
        
        HierarchicalNode node = matchCaretPostionToNode(position, t);
        
        bv.setFocusListenerEnabled(false);
        
        Object[] options = {"Remove subtree", "Move children up", "Cancel"};
        JOptionPane optionPane = new JOptionPane("Do you want to remove the entire subtree, or " +
                "do you want to remove the brackets and label only\n and move the contents one level up.",
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_CANCEL_OPTION, 
                null, options, options[0]);
        NavigatableDialog dialog = new NavigatableDialog(optionPane, "Removing bracket pair");     
        Object result = dialog.getResult();
        
        // Any result other than the first two options, including closing the dialog, ends here
        // without changing the tree.
        if (result != options[0] && result != options[1]) {
            bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_DONE);
            bv.setFocusListenerEnabled(true);
            return;
        }

        // Search for enclosing opening bracket and move caret there, so the right tree needs to
        // be removed
        int bracketPairs = 0;
        // Walks back to the nearest unmatched opening bracket, counting closing brackets to skip
        // nested pairs. Offset 0 is never examined.
        for (int i = position - 1; i > 0; i--) {
            String character = t.getTreeDocument().getText(i, 1);
            if (character.equals((String)bv.getSetting("bv-bracket-type-close")))
                bracketPairs++;
            
            if (character.equals((String)bv.getSetting("bv-bracket-type-open"))) {
                if (bracketPairs == 0) {
                    bv.setCaretPosition(i + bracketModel.startIndex(t));
                    break;
                }
                else
                    bracketPairs--;
            }
        }
        
        if (result == options[0]) {
            // The walk left the caret on the subtree's opening bracket, where the emptied node
            // stands once the subtree is cleared.
            int treeStart = bv.getCaretPosition();
            controller.clearNode(node);
            putCaretInTree(bv.getDocument(), treeStart - 1);
        }
        else
            controller.moveChildrenUp(node);
        
        bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_DONE);
        bv.setFocusListenerEnabled(true);
    }
    
    /**
     * As a pregnancy is a situation in which a certain bracket choice must be made,
     * this method determines those options.
     * E.g. pregnancy trees: [ [], [A]
     * @param caret The caret position where a bracket has been inserted.
     * @param e The KeyEvent when a bracket has been inserted.
     * @param bracketOpen Whether an opening or closing bracket needs choice.
     * @throws BadLocationException 
     */
    private void determinePregnancy(int caret, KeyEvent e, boolean bracketOpen) throws BadLocationException {
        /**
         * Parent not child is pregnat, because it MIGHT have a label
         */
        boolean parent = true;
        int childindex = -1;
        String openingBracket = (String) bv.getSetting("bv-bracket-type-open");
        String closingBracket = (String) bv.getSetting("bv-bracket-type-close");
        
        if (bv.getModel().getRootNodes().size() == 0)
            return;

        BracketModel.BracketTree t = bracketModel.getBracketTree(caret);   
        HierarchicalNode node = t.getRoot();
        String str = t.getTreeDocument().getText(0, t.getTreeDocument().getLength());
        // Absolute caret, kept for the search for the first optional bracket below; caret itself
        // becomes tree-relative.
        int caretCopy = caret;
        caret -= bracketModel.startIndex(t);
        System.out.println("caret position in determine pregnancy " + caret);
       
        // -2 marks the two edge cases at the tree's own brackets: a closing bracket right after
        // the tree's opening bracket (offset 1), or an opening bracket at the last offset with no
        // space before it.
        if (!bracketOpen && caret == 1 || ((bracketOpen 
                && caret == str.length() - 1 && !str.substring(caret - 1, caret).equals(" ")))) {
            childindex = -2;
        }
        else {
            //An opening bracket with a character behind it cannot push further then child-level
            if (bracketOpen && (str.substring(caret - 1, caret + 1).matches("[^ ] "))) {
                caret++;
                parent = false;
            }
            //A closing bracket with a whitespace and a permitted character cannot push further then parent-level
            else if (!bracketOpen) {
                // " [^ \\]]": a space before the caret and at the caret neither a space nor a
                // literal ']'; the caret moves one left.
                if (str.substring(caret-1, caret + 1).matches(" [^ \\]]")) {
                    caret--;
                }
                //Else it can be both.
                else {
                    parent = false;
                }
            }
            // Offset 0 is the tree's own opening bracket, so the walk starts at offset 1. Each
            // space moves to the next child index, an opening bracket descends into that child (a
            // space must come before it, or index -1 is requested), and a closing bracket climbs
            // to the parent with the closed node's index.
            for (int i = 2; i <= caret; i++) {
                if (str.substring(i - 1, i).equals(" ")) {
                    childindex++; //if whitespace found, increase index
                } else if (str.substring(i - 1, i).equals(openingBracket)) {
                    //new sub node was formed, adjust to current child index and reset index
                    node = (HierarchicalNode) node.getChildren().get(childindex);
                    childindex = -1;
                } else if (str.substring(i - 1, i).equals(closingBracket)) {
                    childindex = node.getParent().getChildren().indexOf(node);
                    //node is closed, find node parent and child index.
                    node = node.getParent();

                }
            }
            // For a closing bracket the parent level is offered only when no space followed the
            // last bracket passed.
            if (!bracketOpen)
                parent = (childindex == -1);
        }
        Pregnancy p = new Pregnancy(childindex, bracketOpen, parent);
        node.addTweak(p);
        this.node = node;
        this.p = p;
        this.caretCopy = caretCopy;
        
        bv.getBracketPane().displayMessage("Choose intended bracket by clicking or" +
                " selecting with Arrow Keys + Enter. Press Escape to cancel.", 0);
        System.out.println("Pregnancy:" + p.getChildRank() + " " + 
                node.getContent().getText(0, node.getContent().getLength()));
        bv.update();
        
        // consume stays true until a choice is made, so Enter is swallowed while brackets are
        // being chosen. autoComplete can make that choice at once when only one option exists.
        try {
            this.consume = true; 
            // Puts the caret on the first optional bracket at or after the insertion point.
            for (int i = this.caretCopy; i < bv.getBracketDocument().getLength(); i++) {
                Element elm = bv.getBracketDocument().getCharacterElement(i);
                
                //Move the caret to the first optional bracket after the insertion point.
                if (elm.getAttributes().containsAttribute("bracket-opt", "bracket-opt")) {
                    bv.setCaret(i);
                    break;
                }
            }
            autoComplete(this.p, this.caretCopy, this.node);
            
        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }
    }
    
    /**
     * The bracket string has been changed somewhere. Update the corresponding bracket tree.
     * 
     * @param doc The document containing currently a bracket tree.
     * @param affectDocument Whether the update also changes the BracketDocument (usually not).
     * @return true if everything went alright and a parse was done. 
     *  False if an invalid bracket string was found.
     * @throws BadLocationException 
     */
    private boolean doPartialUpdate(DefaultStyledDocument doc, boolean affectDocument)
            throws BadLocationException {
        HierarchicalModel model = new HierarchicalModel(); 
        
        // Documents of two characters or fewer are parsed as they stand, without the
        // zero-width-space preprocessing.
        DefaultStyledDocument doc2 = doc.getLength() > 2 ? doPreParseProcessing(doc) : doc;
        
        System.out.println("BC - doPartialUpdate:" +doc2.getText(0, doc2.getLength()));
        if (parser.parse(model, doc2)) {
            if (bv.getBracketPane() != null)
                bv.getBracketPane().removeMessage();
            incorrectBracketString = false;
            CompoundEdit partialUpdateEdit = compareModels(bv.getModel(), model);
            if(partialUpdateEdit == null) {
                System.out.println("No updates found");
                return true;
            }
            // With affectDocument false, the view is told this update comes from its own text.
            bv.setUpdating(!affectDocument);
            controller.update(partialUpdateEdit);
            return true;
        } else {
            if (bv.getBracketPane() != null)
                bv.getBracketPane().displayMessage(" " + parser.getErrorMessage(), 1);
            // Error occurred during parse
            JOptionPane.showMessageDialog(controller.getMainFrame(), 
                    "Reverting operation because the resulting string is invalid."
                    + " Perhaps a bracket is missing.",
                    "Invalid String", JOptionPane.ERROR_MESSAGE);
            // While this stays true, processKeyEvent ignores all keys; only a later successful
            // parse clears it.
            incorrectBracketString = true;

            return false;
        }
    }

    /**
     * Match the caret position inside the bracket tree to the specific node it is in.
     * 
     * @param position The position (in the currently viewed subtree) of the caret.
     * @param bracketTree The bracket tree containing the caret.
     * @return The node that the caret is in or most adjacent to.
     * @throws BadLocationException 
     */
    private HierarchicalNode matchCaretPostionToNode(int position, BracketModel.BracketTree bracketTree) 
            throws BadLocationException {
        HierarchicalNode node = bracketTree.getRoot();
        String str = bracketTree.getTreeDocument().getText(0, bracketTree.getTreeDocument().getLength());
        int childIdx = -1;
        String openingBracket = (String) bv.getSetting("bv-bracket-type-open");
        String closingBracket = (String) bv.getSetting("bv-bracket-type-close");

        // Same walk as in determinePregnancy: spaces advance the child index, opening brackets
        // descend, closing brackets climb.
        for (int i = 2; i <= position; i++) {
            if (str.substring(i - 1, i).equals(" ")) {
                childIdx++; //if whitespace found, increase index
            } else if (str.substring(i - 1, i).equals(openingBracket)) {
                //new sub node was formed, adjust to current child index and reset index
                node = (HierarchicalNode) node.getChildren().get(childIdx);
                childIdx = -1;
            } else if (str.substring(i - 1, i).equals(closingBracket)) {
                childIdx = node.getParent().getChildren().indexOf(node);
                //node is closed, find node parent and child index.
                node = node.getParent();
            }
        }
        return node;
    }

	/**
	 * Find the bracket whose sublabel node equals the given node
	 *
	 * @param node    The node to match to a position
	 * @return Current outermost bracket's document index
	 */
	protected int matchNodeToCaretPosition( HierarchicalNode node ) throws BadLocationException
	{
		// 1 is returned when node is null, when it is never reached, and when the root closes
		// first.
		if ( node == null ) return 1;

        // Get current bracket Tree
        BracketModel.BracketTree bracketTree = bracketModel.getBracketTree( node );
        int startIndex = bracketModel.startIndex( bracketTree );
        
		String str = bracketTree.getTreeDocument().getText( 0, bracketTree.getTreeDocument().getLength() );
		
		int childIdx = -1;
		String openingBracket = (String)bv.getSetting( "bv-bracket-type-open" );
		String closingBracket = (String)bv.getSetting( "bv-bracket-type-close" );

		// Start at the root node and keep matching till the tree leaf is reached
		HierarchicalNode parent = node.getRoot();
		HierarchicalNode child = null;
		HierarchicalNode ret = parent;

		for ( int i=2; i<=bracketTree.getTreeDocument().getLength(); i++ )
		{
			// At a space, the current parent or child is the node whose label or content just
			// ended, and the space's absolute offset is returned for it.
			if ( str.substring( i-1,i ).equals( " " ) )
			{
			    // Subnode and its parent is reached, return the bracket's document index
				if ( node == child || node == parent ) return startIndex + i - 1;

				// Select the next child node
				childIdx++;
				child = parent.getChildren().get( childIdx );
			}
			else if ( str.substring( i-1,i ).equals( openingBracket ) )
			{
				// New sub node formed, adjust to current child index and reset index
				parent = child;
				child = null;
				childIdx = -1;
			}
			else if ( str.substring( i-1,i ).equals( closingBracket ) )
			{
			    // Subnode is reached, return the bracket's document index
                if ( node == child ) return startIndex + i - 1;

				// Node is closed, go one level up and find sibling node
				child = parent;
				parent = parent.getParent();

				// The root has been closed, so the end of the tree is reached
				if ( parent == null ) return 1;

				childIdx = parent.getChildren().indexOf( child );
			}
		}

		return 1;
	}
    
    /**
     * Used when parsing a tree to see if the brackets surrounding are part of the label or not.
     * 
     * @param document The document containing the tree.
     * @param i The position after an opening bracket.
     * @return Whether the label has been completed or not.
     * @throws BadLocationException 
     */
    private boolean matchLabel(DefaultStyledDocument document, int i) throws BadLocationException {
        // Skips label characters (letters, digits, backslash, underscore) from i; true when the
        // label ends directly in the closing bracket, as in "[NP]". Running off the document end
        // throws BadLocationException.
        for (; Character.isLetterOrDigit(document.getText(i, 1).charAt(0))
                || document.getText(i, 1).equals("\\")
                || document.getText(i, 1).equals("_"); i++);
        return document.getText(i, 1).equals((String)bv.getSetting(
                "bv-bracket-type-close"));
    }
    
    /**
     * Moves the caret to another potential bracket, usually after pressing an arrow key.
     * 
     * @param toTheLeft Whether the new potential bracket should be left or right of cursor.
     */
    private void moveToPotentialBracket(boolean toTheLeft) {
        int caret = bv.getCaretPosition();
        if (toTheLeft) {
            // Offset 0 is never chosen. With no optional bracket in that direction the caret stays
            // put.
            for (int i = caret - 1; i > 0; i--) {
                if (bv.getBracketDocument().getCharacterElement(i).getAttributes().
                        containsAttribute("bracket-opt", "bracket-opt")) {
                    bv.setCaret(i);
                    return;
                }
            }
        } else {
            for(int i = caret + 1; i < bv.getBracketDocument().getLength(); i++) {
                if (bv.getBracketDocument().getCharacterElement(i).getAttributes().
                        containsAttribute("bracket-opt", "bracket-opt")) {
                    bv.setCaret(i);
                    break;
                }
            }
        }
    }
    
    /**
     * If a bracket (or bracket set) key has been pressed, process it here.
     * 
     * @param ke The KeyEvent of this particular bracket.
     * @param bracketOpen Whether the opening key has been pressed
     * @param bracketClose Whether a closing key has been pressed.
     * @throws BadLocationException 
     */
    private void processBracketEvent(KeyEvent ke, final boolean bracketOpen, 
            final boolean bracketClose) throws BadLocationException {
        
        bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_INVOKED);
        // The key is consumed at once, so the bracket character is never typed in directly; the
        // tree is changed through a bracket choice in the deferred run.
        controller.invokeLater(new Runnable() {
            @Override
            public void run() {
                bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_BUSY);
                bv.update();

                try {
                    // If the caret is just outside a tree, wrap that tree in a new outer layer
                    boolean afterTree = bv.isCaretAfterTree(), beforeTree = bv.isCaretBeforeTree();
                    if (afterTree || beforeTree) {
                        // An opening bracket after a tree or a closing bracket before one adds an
                        // empty sibling "[ ]" inside the new layer; the other two cases add no
                        // content.
                        addOuterLayer(beforeTree, 
                                (bracketOpen == afterTree ? "[ ]" : ""));
                        bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_DONE);
                        return;
                    }
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }

                int caret = bv.getCaretPosition();
                BracketModel.BracketTree tree = null;
                try {
                    tree = bracketModel.getBracketTree(caret);
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }

                if (tree == null) {
                    bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_INVOKED);
                    return;
                }

                System.out.println("BV.pBE: " + bv.getBracketDocument() + ", " + tree.getTreeDocument());

                if (bracketOpen) {
                    brackets = true;
                    try {
                        determinePregnancy(caret, ke, bracketOpen);
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }

                } else if (bracketClose) {
                    brackets = true;
                    try {
                        determinePregnancy(caret, ke, bracketOpen);
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ke.consume();
    }
    
    /**
     * User has made/updated a forced bracket choice. Process this choice.
     * 
     * @param caret The caret position where a choice was made/updated
     * @throws BadLocationException 
     */
    private void processCaretUpdate(int caret) throws BadLocationException {
        // The choice is applied to a styled copy; the real tree changes only through the reparse
        // in doPartialUpdate.
        DefaultStyledDocument doc = copyDefaultStyledDocument(bv.getBracketDocument());
        Element elm = bv.getBracketDocument().getCharacterElement(caret);
        Element elm2 = bv.getBracketDocument().getCharacterElement(caret - 1);
        boolean bracket = doc.getText(caret, 1).equals((String) 
                bv.getSetting("bv-bracket-type-open"))
                || doc.getText(caret, 1).equals((String) 
                        bv.getSetting("bv-bracket-type-close"));

        @SuppressWarnings("unchecked")
        
        // Simple check on current caret position
        List<?> attrNames = Collections.list(elm.getAttributes().getAttributeNames());
        for (Object name : attrNames) {
            if (name.toString().equals("bracket-opt") && bracket) {
                processChoice(caret, doc);
                return;
            }
        }

        // Falls back to the character before the caret; offset 0 is never checked there.
        if (caret - 1 > 0) {
            bracket = doc.getText(caret - 1, 1).equals((String)
                    bv.getSetting("bv-bracket-type-open"))
                    || doc.getText(caret - 1, 1).equals((String)
                            bv.getSetting("bv-bracket-type-close"));

            // If that didn't work, check the position before the caret
            attrNames = Collections.list(elm2.getAttributes().getAttributeNames());
            for (Object name : attrNames) {
                if (name.toString().equals("bracket-opt") && bracket) {
                    processChoice(caret - 1, doc);
                    return;
                }
            }
        }
    }

    /**
     * Process the choice made on the document copy. Maybe update the
     * BracketDocument. Try to reparse it and update the tree with partialUpdate()
     *
     * @param caret The position of the caret in the document
     * @param doc   The document in which the document is copied
     */
    private void processChoice(int caret, DefaultStyledDocument doc) throws BadLocationException {
        boolean bracketOpen = false;
        if (doc.getText(caret, 1).equals((String)
                bv.getSetting("bv-bracket-type-open"))) // when open bracket is found
        {
            // The real bracket goes in front of the chosen optional one, which
            // removeOptionalBrackets then drops along with all other options.
            doc.insertString(caret, (String) bv.getSetting("bv-bracket-type-open"),
                    bv.getDefaultStyle());
            bracketOpen = true;
        } else // when closing bracket is found
        {
            doc.insertString(caret, (String) bv.getSetting("bv-bracket-type-close"),
                    bv.getDefaultStyle());
        }

        doc = removeOptionalBrackets(doc, bracketOpen);
        // For a closing choice the caret is put at the bracket marked "bracket-preg" in the
        // cleaned copy, or -1 if none is marked.
        int openLocation = bracketOpen ? caret - bv.countOpeningOptions(caret) : findPregnantBracket(doc);
        bv.getModel().removePregnancies();
        
        // Choice mode ends only when the reparse succeeds; after a failure brackets stays true and
        // the user can choose again.
        if (doPartialUpdate(doc, true)) {
            putCaretInTree(bv.getDocument(), openLocation);
            brackets = false;
            consume = false; // The enter stroke in processKeyEvent is consumed if this variable is set to true.
            bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_DONE);
        }
    }

    /**
     * Find the index of the position of the first opening or closing pregnant bracket
     *
     * @param doc   The document to check in
     * @return      The index of an opening or closing bracket, -1 if not found
     */
    private int findPregnantBracket(DefaultStyledDocument doc) throws BadLocationException 
    {
        for ( int i=0; i<doc.getLength(); i++ )
        {
            String str = doc.getText( i, 1 );
            if (str.equals((String) bv.getSetting("bv-bracket-type-open")) 
                    || str.equals( (String) bv.getSetting("bv-bracket-type-close"))) 
            {
                Element elm = doc.getCharacterElement(i);
                @SuppressWarnings("unchecked")
                List<?> attrNames = Collections.list(elm.getAttributes().getAttributeNames());
                for (Object name : attrNames) 
                {
                    // Only brackets carrying "bracket-preg" match; -1 when there is none.
                    if (name.equals("bracket-preg")) 
                        return i;
                }
            }
        }
        
        return -1;
    }

    /**
     * A new tree has been inserted at provided position, get the caret in the new subtree.
     *
     * @param document The document containing the tree
     * @param start The position at which the tree starts
     * @throws BadLocationException
     */
    private void putCaretInTree(Document document, int start) throws BadLocationException {
        // A space right after start takes the caret. Otherwise the scan tracks literal '[' and ']'
        // nesting and stops at the first empty slot ("  " or " ]") or unmatched ']' at depth 0.
        if (document.getText(start + 1, 1).equals(" ")) {
            bv.setCaretPosition(start + 1);
            return;
        }
        int bracketSets = 0;
        for (int i = start + 1; i < document.getLength() - 1; i++) {
            String current = document.getText(i, 2);
            if (!current.equals(" ]") && !current.equals("  ")) {
                if (current.startsWith("[")) {
                    bracketSets++;
                        
                } else if (current.startsWith("]")) {
                    if (bracketSets == 0) {
                        bv.setCaretPosition(i);
                        return;
                    } else 
                        bracketSets--;

                }

            } else if (bracketSets == 0) {
                bv.setCaretPosition(i + 1);
                return;
            }
        }
    }

    /**
     * When a user presses delete or backspace, this method gets called to process it.
     *
     * @param position The position of the character to delete
     * @param ke       The event caused by the user
     * @throws BadLocationException 
     */
    private void processDeleteEvent(final int position, KeyEvent ke) throws BadLocationException 
    {
        final boolean bracketOpen = bv.getBracketDocument().getText(position, 1)
                .equals((String) bv.getSetting("bv-bracket-type-open"));
        // Only brackets get special handling; any other character falls through to normal editing.
        // Consuming the key keeps the bracket in place until the dialog is answered.
        if (bracketOpen || bv.getBracketDocument().getText(position, 1).equals((String) 
                bv.getSetting("bv-bracket-type-close"))) {
            
        	bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_INVOKED);
        	ke.consume();
        	
            controller.invokeLater( new Runnable() {
                @Override public void run() {
                    bv.setLengthyActionStage(BracketView.LENGTHY_ACTION_BUSY);

                    try {
						determineChildRemoval(position, bracketOpen);
					} catch ( BadLocationException e ) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Removes all optional brackets and/or spaces surrounding a tree with the optional bracket.
     *
     * @param document    The document to remove them from
     * @param bracketOpen If true, a space following the last optional bracket is removed as well
     * @return            The same document but without optional brackets
     */
    private DefaultStyledDocument removeOptionalBrackets(DefaultStyledDocument document, boolean bracketOpen) 
            throws BadLocationException 
    {
        DefaultStyledDocument doc = (DefaultStyledDocument) bv.getEditorKit().createDefaultDocument();

        System.out.println("removing brackets");
        // Builds a fresh document holding every character without the "bracket-opt" attribute,
        // each with its original attributes.
        int spaceToBeRemoved = 0, bracketCount = 0;

        for (int i = 0; i < document.getLength(); i++) {
            Element elm = document.getCharacterElement(i);
            String str = document.getText(i, 1);

            @SuppressWarnings("unchecked")
            List<?> attrNames = Collections.list(elm.getAttributes().getAttributeNames());
            boolean skipChar = false;
            for (Object name : attrNames) 
            {
                if (name.equals("bracket-opt")) {
                    System.out.println("found brackets to remove");
                    skipChar = true;
                    // Only the last optional bracket counts: its offset is kept if a space follows
                    // it, else the value resets to 0. An optional bracket at offset 0 therefore
                    // looks the same as none.
                    spaceToBeRemoved = document.getText(i + 1, 1).equals(" ") ? i : 0;
                    bracketCount += 1;
                }
            }
            if (skipChar) {
                System.out.println("skippin");
            } else
                doc.insertString(doc.getLength(), str, elm.getAttributes());
        }
        
        if (bracketOpen && spaceToBeRemoved != 0) {
            System.out.println("Also removing character" + doc.getText(spaceToBeRemoved - bracketCount, 1));
            // Each skipped optional bracket shifted later text one place left, so the space at
            // original offset spaceToBeRemoved + 1 now sits at spaceToBeRemoved - bracketCount +
            // 1. Example: optional brackets at 5 and 8 and a space at 9 give bracketCount 2, and
            // the space is removed at 7 in the new document.
            doc.remove(spaceToBeRemoved - bracketCount + 1, 1);
        }
        
        
        return doc;
    }
    
    
    private void selectNode(int caret) throws BadLocationException 
    {
		BracketModel.BracketTree bt = bracketModel.getBracketTree( caret );
		
		// Without a bracket tree, with the caret on a tree's edge or with an
		// outdated model, the caret position can't be mapped to a branch.
		if ( bt == null || caret == bracketModel.startIndex( bt ) ||
				caret == bracketModel.startIndex( bt ) + bt.getTreeDocument().getLength() ||
				!controller.getModel().isUpToDate() ) 
		{
			controller.selectNone();
			return;
		}
		
		caret -= bracketModel.startIndex( bt );
        
        String str = bt.getTreeDocument().getText( 0, bt.getTreeDocument().getLength() );
        int childIdx = -1;
        String openingBracket = (String)bv.getSetting( "bv-bracket-type-open" );
        String closingBracket = (String)bv.getSetting( "bv-bracket-type-close" );
        
        // Start at the root node and keep matching till the tree leaf is reached
        HierarchicalNode node = bt.getRoot();
        
        System .out.println ( "Selecting node, caret: " + caret + " tree: " + str );
        
        for ( int i=2; i<=caret; i++ )
        {
            if ( str.substring( i-1,i ).equals( " " ) )
            {
                childIdx++;   //if whitespace found, increase index
            }
            else if ( str.substring( i-1,i ).equals( openingBracket ) )
            {
                //new sub node was formed, adjust to current child index and reset index
                if ( i-2>=0 && str.substring( i-2,i-1 ).equals( openingBracket ) ) childIdx=0;
                node = node.getChildren().get( childIdx );
                childIdx = -1;
            }
            else if ( str.substring( i-1,i ).equals( closingBracket ) )
            {
                childIdx = node.getSiblingIndex();
                //node is closed, find node parent and child index.
                node = node.getParent();
            }
        }
        
        // A space passed after the last bracket points at a child of node, and that child is
        // selected instead.
        if ( childIdx != -1 && node != null )
        	node = node.getChildren().get( childIdx );
        
        controller.selectOnly( node );
    }
    
    /**
     * Processes a copy of the BracketDocument to counter parsing issues.
     * 
     * @param document The document to process
     * @return The processed, or 'laundered', document.
     * @throws BadLocationException 
     */
    public DefaultStyledDocument doPreParseProcessing(DefaultStyledDocument document)
            throws BadLocationException {
        
        DefaultStyledDocument doc = new DefaultStyledDocument();
        
        // Parse the document without the rendered highlighted parts.
        String bracketOpen = (String) bv.getSetting("bv-bracket-type-open");
        String bracketClose = (String) bv.getSetting("bv-bracket-type-close");

        for (int i = 0; i < document.getLength(); i++) {
            int start = doc.getLength();
            if (document.getText(i, 1).equals(bracketOpen)) {
                doc.insertString(doc.getLength(), bracketOpen, bv.getDefaultStyle());
                if (document.getText(i + 1, 1).equals(bracketClose)) {
                    // After an opening bracket: "[]" gets a zero-width-space label and an empty
                    // child, "[ " a zero-width-space label, "[[" a zero-width-space label plus
                    // separator, and a label closed right away ("[NP]") a zero-width-space child.
                    // In the "[]" case i is not advanced, so the closing bracket is copied on a
                    // later pass.
                    doc.insertString(doc.getLength(), "\u200B \u200B", bv.getDefaultStyle());
                } else if (document.getText(i + 1, 1).equals(" ")) {
                    doc.insertString(doc.getLength(), "\u200B", bv.getDefaultStyle());
                } else if (document.getText(i + 1, 1).equals(bracketOpen)) {
                    doc.insertString(doc.getLength(), "\u200B ", bv.getDefaultStyle());
                } else if (matchLabel(document, i + 1)) {
                    while (Character.isLetterOrDigit(document.getText(i + 1, 1).charAt(0))
                            || document.getText(i + 1, 1).equals("\\")
                            || document.getText(i + 1, 1).equals("_")) {
                        doc.insertString(doc.getLength(), document.getText(i + 1, 1)
                                , document.getCharacterElement(i + 1).getAttributes().copyAttributes());
                        i++;
                    }
                    doc.insertString(doc.getLength(), " \u200B", bv.getDefaultStyle());
                }
            } else if (document.getText(i, 2).equals("  ") 
                    || document.getText(i, 2).equals(" " + bracketClose))
                doc.insertString(doc.getLength(), " \u200B", bv.getDefaultStyle());
            else if (Character.isLetterOrDigit(document.getText(i, 1).charAt(0))) {
                doc.insertString(doc.getLength(), document.getText(i, 1),
                        document.getCharacterElement(i).getAttributes().copyAttributes());
                if (document.getText(i + 1, 1).equals(bracketOpen))
                    doc.insertString(doc.getLength(), " ", bv.getDefaultStyle());

            } else
                doc.insertString(doc.getLength(), document.getText(i, 1),
                        document.getCharacterElement(i).getAttributes().copyAttributes());
            
            for (int j = start; j < doc.getLength(); j++) {
                Element elm = doc.getCharacterElement(j);
                // A font size stored on the character already includes the zoom, so zoomLevel is
                // subtracted; otherwise the "font-size" setting is used.
                int fontSize = (int)bv.getSetting( "font-size" );
                // If there is another font-size present, notice that and persist it
                if ( elm.getAttributes().getAttribute(StyleConstants.FontSize) != null )
                    fontSize = (int)elm.getAttributes().getAttribute(StyleConstants.FontSize) - zoomLevel;
            
                //Override the default font size, as this is only useful if a model is parsed again
                javax.swing.text.Style fontStyle = doc.addStyle( "font-zoom", null );
                fontStyle.addAttribute( StyleConstants.FontSize, fontSize );
                doc.setCharacterAttributes( j, 1, fontStyle, false );
            
                //Scrap 'parent-subscript', except for re-applying other attributes
                List<?> attributeNames = Collections.list(elm.getAttributes().getAttributeNames());
                MutableAttributeSet mas = new SimpleAttributeSet();

                for (Object name : attributeNames) 
                {
                    // The set is rebuilt without "parent-subscript" and "subscript" and applied with
                    // replace = true, so those attributes are dropped and the rest are kept.
                    if (name.toString().equals("parent-subscript")) 
                    {
                        for (Object n : attributeNames) 
                        {
                            if (!n.toString().equals("parent-subscript") &&
                                !n.toString().equals("subscript"))
                                mas.addAttribute(n, elm.getAttributes().getAttribute(n));
                        }
                        doc.setCharacterAttributes(j, 1, mas, true);
                    }
                }
            
                //Scrap 'hidden-background', except for re-applying other attributes
                elm = doc.getCharacterElement(j);
                attributeNames = Collections.list(elm.getAttributes().getAttributeNames());
                mas = new SimpleAttributeSet();

                for (Object name : attributeNames) 
                {
                    // The value of "hidden-background" becomes the real Background, and the marker
                    // attribute itself is dropped.
                    if (name.toString().equals("hidden-background")) 
                    {
                        for (Object n : attributeNames) 
                        {
                            if (!n.toString().equals("hidden-background"))
                                mas.addAttribute(n, elm.getAttributes().getAttribute(n));
                        }
                        mas.addAttribute(StyleConstants.Background,
                                elm.getAttributes().getAttribute(name));
                        doc.setCharacterAttributes(j, 1, mas, true);
                    }
                }
            }
        }
        
        System.out.println("BC - preProcess:" + doc.getText(0, doc.getLength()));
        return doc;
    }
    
    /**
     * Called when a caret event is received by the bracket view
     * 
     * @param ce The caret event to process
     */
    public void processCaretEvent(final CaretEvent ce)
    {
        System.out.println("Trying to process caret event (BC)");
        // processDocumentEvent sets setCaret, so the caret move that a document change causes is
        // skipped exactly once.
        if (setCaret) {
            System.out.println("Processing caret event failed, setCaret false");
            setCaret = false;
            return;
        }
        
        try {
            // In choice mode a caret move picks a bracket at once; otherwise node selection is
            // deferred through the controller.
            if (brackets) {
                System.out.println("Processing caret event failed, brackets active");
                processCaretUpdate(ce.getDot());
            }
            else {
                System.out.println("Processing caret event later" + ce.getDot());
                controller.invokeLater( new Runnable()
                {
					@Override public void run()
					{
						try {
							selectNode( ce.getDot() );
						} catch ( BadLocationException e ) {	e.printStackTrace(); }
					}
                });
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called when a document event is received
     * 
     * @param de The document event to process
     */
    public void processDocumentEvent(DocumentEvent de) 
    {
        try {
            System.out.println("Processing document event (" + bv.updatingDocument + ") " 
                    + de.getType() + "docEventDoc: " + de.getDocument().getText(0, de.getDocument().getLength()) +" doc:"+ bv.getBracketDocument().getText(0, bv.getBracketDocument().getLength()));
            // Each document change reparses the whole bracket document.
            setCaret = true;
            doPartialUpdate(bv.getBracketDocument(), false);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called when a key event is received.
     * 
     * @param ke The key event to process
     */
    public void processKeyEvent(KeyEvent ke) {
        try {
            // Control combinations and any key while the string is invalid are left to the text
            // component.
            if (incorrectBracketString || ke.isControlDown())
                return;
            if (!brackets) {               
                String openingBracket = (String) bv.getSetting("bv-bracket-type-open");
                if (ke.getKeyCode() == KeyEvent.VK_DELETE) {
                    processDeleteEvent(bv.getCaretPosition(), ke);
                } else if (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    processDeleteEvent(bv.getCaretPosition() - 1, ke);
                } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter starts a new tree only when the caret is on a line end; anywhere else
                    // it is swallowed, so a tree never gets a line break.
                    if (bv.getBracketDocument().getText(bv.getCaretPosition(), 1).equals("\n")) {
                        addTree(bv.getCaretPosition());
                        ke.consume();
                    } else
                        ke.consume();

                } else if (openingBracket.equals("[") && (ke.getKeyChar() == '[' || ke.getKeyChar() == ']'))
                    processBracketEvent(ke, ke.getKeyChar() == '[', ke.getKeyChar() == ']');
                else if (openingBracket.equals("{") && (ke.getKeyChar() == '{' || ke.getKeyChar() == '}'))
                    processBracketEvent(ke, ke.getKeyChar() == '{', ke.getKeyChar() == '}');
                else if (openingBracket.equals("(") && (ke.getKeyChar() == '(' || ke.getKeyChar() == ')'))
                    processBracketEvent(ke, ke.getKeyChar() == '(', ke.getKeyChar() == ')');
                else if (openingBracket.equals("<") && (ke.getKeyChar() == '<' || ke.getKeyChar() == '>'))
                    processBracketEvent(ke, ke.getKeyChar() == '<', ke.getKeyChar() == '>');
                else if (ke.getKeyCode() == KeyEvent.VK_SPACE) {
                    if (bv.isCaretAfterTree() || bv.isCaretBeforeTree()) {
                        addOuterLayer(bv.isCaretBeforeTree(), " ");
                        consume = true;
                    } else {
                        // On an empty node, space moves the caret past the existing space instead
                        // of inserting another.
                        if (checkForEmptyNode(ke)) {
                            consume = true;
                            bv.setCaret(bv.getCaretPosition() + 1);
                        }
                    }
                    
                } else if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                    ke.consume();
                    if (bv.isCaretAfterTree() || bv.isCaretBeforeTree()) {
                        addOuterLayer(bv.isCaretBeforeTree(), " "); 
                    } else {
                        // Tab inserts a single space.
                        bv.getBracketDocument().insertString(bv.getCaretPosition(), 
                                " ", bv.getDefaultStyle());
                    }
                } else if (ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    if (bv.isCaretAfterTree() || bv.isCaretBeforeTree()) {
                        consume = true;
                        addOuterLayer(bv.isCaretBeforeTree(), "" + ke.getKeyChar());
                    } else {
                        // A character typed right after a closing bracket gets a space first,
                        // separating it from the bracket.
                        if (bv.getDocument().getText(bv.getCaretPosition() - 1, 1).equals(
                                (String) bv.getSetting("bv-bracket-type-close")))
                            bv.getBracketDocument().insertString(bv.getCaretPosition(), " ",
                                    bv.getDefaultStyle());
                    }
                }
            } else {
            	System.out.println ( bv.lengthyActionStage );
            	// Choice keys are handled only once the deferred bracket processing has reset
            	// lengthyActionStage to 0; every other key in choice mode is consumed.
            	if ( bv.lengthyActionStage == BracketView.LENGTHY_ACTION_DONE ) {
            		if(ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        bv.getModel().removePregnancies();	    
                        bv.getBracketPane().removeMessage();
                        DefaultStyledDocument document = (DefaultStyledDocument) bv.getDocument();
                        int pregnantPosition = findPregnantBracket(document);
                        int openingOptions = bv.countOpeningOptions(pregnantPosition);
                        // With opening options before the pregnant bracket, the caret goes back
                        // past all of them plus one.
                        int caretPosition = pregnantPosition - (openingOptions > 0 ? openingOptions + 1 : 0);
                        bv.setCaret(caretPosition);
                        brackets = false;
                        bv.update();
                        return;
                    }
                    if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
                        moveToPotentialBracket(true);
                        ke.consume();
                        return;
                    }
                    if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
                        moveToPotentialBracket(false);
                        ke.consume();
                        return;
                    }
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                        ke.consume();
                        controller.invokeLater( new Runnable()
                        {
        					@Override public void run()
        					{
        						try {
        							processCaretUpdate( bv.getCaretPosition() );
        						} catch ( BadLocationException e ) { e.printStackTrace(); }
        					}
                        });
                        return;
                    }
            	}
                ke.consume();
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Set the bracket model used by this controller.
     * 
     * @param bracketModel The bracket model to use
     */
    public void setBracketModel(BracketModel bracketModel) {
        this.bracketModel = bracketModel;
    }
}
