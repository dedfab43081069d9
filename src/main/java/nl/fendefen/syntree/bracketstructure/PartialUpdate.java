package nl.fendefen.syntree.bracketstructure;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Tweak;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.LabelEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.TweakEdit;

/**
 * A {@code PartialUpdate} consists of a call to update the model, where the
 * old node takes over the content (and optionally the children) of a new
 * one. Additionally, if we're dealing with branches the class can apply the
 * branch style.
 */
public class PartialUpdate {
	private HierarchicalNode oldNode;
	private HierarchicalNode newNode;
	private boolean structureUpdate;
	private boolean branchUpdate;

	// Constructor
	/**
	 * Sets up the construct. This class is really simple and relies in that
	 * the correct variables are passed on correctly; no check is performed
	 * on this.
	 * 
	 * @param oldNode the old {@code HierarchicalNode}, this is placed in the model
	 * @param newNode the new {@code HierarchicalNode}, this is used as source for 
	 * 			partial updates only
	 * @param structureUpdate parameter that determines if the updates that
	 * 			are issued are structure updates or only content updates
	 * @param branchUpdate updates branches instead of normal Hierarchicalnodes
	 */
	public PartialUpdate(HierarchicalNode oldNode, HierarchicalNode newNode, 
			boolean structureUpdate, boolean branchUpdate) {
		this.oldNode = oldNode;
		this.newNode = newNode;
		this.structureUpdate = structureUpdate;	
		this.branchUpdate = branchUpdate;
	}
	
	// Processing
	/**
	 * Processes the update, either by copying the branch style of the new
	 * node to the branch of the old node, or by copying the content (and,
	 * for structure updates, the children) of the new node to the old node.
	 * The returned object is a {@code UndoableEdit} that can undo the
	 * change. For reference see {@code LabelEdit} and {@code TweakEdit}.
	 */
	public UndoableEdit processUpdate() {	
		// Apply the update, and return the UndoableEdit.
		if (branchUpdate) {
			// The old tweak is captured before addTweak replaces it, so the TweakEdit can restore
			// it. Both nodes are expected to have a parent, because their branches are looked up
			// through it.
			Tweak oldTweak = oldNode.getParent().getBranchFor(oldNode)
					.getTweakByType(Style.class);
			
			Style s = (Style) newNode.getParent().getBranchFor(newNode)
					.getTweakByType(Style.class);
			
			oldNode.getParent().getBranchFor(oldNode).addTweak(s);
			
			return new TweakEdit(oldNode.getParent().getBranchFor(oldNode), 
					oldTweak, Style.class);
		} else {
			CompoundEdit ce = new CompoundEdit();
			
			if (structureUpdate) {
				// Removal comes before copying, so the old node ends up with exactly the new
				// node's children. A CompoundEdit undoes its parts in reverse order, which first
				// drops the copies and then restores the originals.
				ce.addEdit(oldNode.getModel().removeChildren(oldNode));
				ce.addEdit(oldNode.getModel().copyChildren(oldNode, newNode));
			} 
			
			// A copy is taken before copyContent overwrites the content, so the LabelEdit has the
			// previous label to go back to.
			DocumentContent oldContent = oldNode.getContent().createCopy();
			DocumentContent newContent = newNode.getContent();
			
			oldNode.getContent().copyContent(newContent, 0, 
					newContent.getLength());
			
			ce.addEdit(new LabelEdit(oldNode.getContent(), oldContent));
				
			// end() must be called before returning. A CompoundEdit that is still in progress
			// cannot be undone.
			ce.end();
			return ce;
		}
	}
}
