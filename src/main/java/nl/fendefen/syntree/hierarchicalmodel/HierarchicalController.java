package nl.fendefen.syntree.hierarchicalmodel;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import nl.fendefen.syntree.Main;
import nl.fendefen.syntree.hierarchicalmodel.actions.AboutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildTriangleAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentLeftChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentRightChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddTreeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddTwoChildrenAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchShapeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchStyleAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BugOutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.ClearModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CopyAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CutBranchAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.ExpandCollapseAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.ExportModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.NewModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.OpenModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteUnderAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PendleAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PreferencesAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PrintModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.RedoAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.RemoveObjectsAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.SaveAsAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.SaveModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.TwistChildrenAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.UndoAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Annotation;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ImageExporter;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddAnnotationEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddChildEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddParentEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddTreeEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.ExpandCollapseEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.ModifyBranchEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.PntEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveChildEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveTreeEdit;
import nl.fendefen.syntree.mainview.Aboat;
import nl.fendefen.syntree.mainview.Editor;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.PreferencesWindow;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.View;
import nl.fendefen.syntree.mainview.components.NavigatableDialog;
import nl.fendefen.syntree.mainview.components.UIExportDialog;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.print.PrintTranscoder;
import java.util.HashMap;
import org.apache.commons.io.FilenameUtils;

public class HierarchicalController {
	private static class CountingCompoundEdit extends CompoundEdit {
		/**
		 * Counts every addEdit call, including calls the base class rejects. size() is what
		 * decides whether a compound is worth recording.
		 */
		private int len = 0;
		
		@Override
		public boolean addEdit(UndoableEdit edit) {
			len++;
			return super.addEdit(edit);
		}
		
		public int size() {
			return len;
		}
	};
	
	private HierarchicalModel model = null;
	private MainFrame mf = null;
	private SelectionManager selectionMgr = null;
	private UndoManager undoMgr = null;
	private CountingCompoundEdit cpEdit = null;
	/**
	 * Values for addSibling's left parameter.
	 */
	public static final boolean LEFT = true;
	public static final boolean RIGHT = false;
	private Vector<Action> modelActions, fileActions, editActions, styleActions, allActions;
	
	private UpdateManager updateManager;
	private boolean centered;
	private File activeDirectory = new File(new String());
	
	/**
	 * Create a new tree-controller for an existing model
	 * @param model tree that is going to be managed
	 */
	public HierarchicalController(HierarchicalModel model, HierarchicalClipboard clipboard) {
		selectionMgr = new SelectionManager(this, clipboard);
		undoMgr = new UndoManager();
		this.model = model;
		
		initActions();
	}
	
	/**
	 * Handles edits so that they are either added to the current compound edit
	 * or added to the undomanager.
	 * 
	 * <p><b>Note:</b> using this method has to go in <i>pairs</i> with {@link #update(UndoableEdit)}.
	 * If you thus call {@link #editHappened(UndoableEdit)}, you have to add
	 * {@link #update(UndoableEdit)} or the clipboard/model/view won't update properly.
	 * 
	 * @param edit the edit that needs to be added
	 */
	private void editHappened(UndoableEdit edit) {
		if (edit == null)
			return;
		
		// Add to compound edit or normal
		if (cpEdit != null) {
			System.out.println(cpEdit.addEdit(edit));
			System.out.println("HC.eH: add to compound: " + edit + " (" + cpEdit + ")");
		} else if (!((edit instanceof CountingCompoundEdit) && (((CountingCompoundEdit) edit).size() == 0))) { //prevent empty compound edits from being added
			undoMgr.undoableEditHappened(new UndoableEditEvent(this, edit));
			model.setDirty(true);
			System.out.println("HC.eH: add normal: " + edit);
		}
	}

	private void initActions() {
		modelActions = new Vector<Action>();
		modelActions.add(new AddTreeAction(this));
		modelActions.add(new AddChildAction(this));
		modelActions.add(new AddChildTriangleAction(this));
		modelActions.add(new AddTwoChildrenAction(this));
		modelActions.add(new AddParentAction(this));
		modelActions.add(new AddParentLeftChildAction(this));
		modelActions.add(new AddParentRightChildAction(this));
		modelActions.add(new TwistChildrenAction(this));
		modelActions.add(new CutBranchAction(this));
		
		styleActions = new Vector<Action>();
		styleActions.add(new ExpandCollapseAction(this));
		
		fileActions = new Vector<Action>();
		fileActions.add(new NewModelAction(this));
		fileActions.add(new ClearModelAction(this));
		fileActions.add(new OpenModelAction(this));
		fileActions.add(new SaveModelAction(this));
		fileActions.add(new SaveAsAction(this));
		fileActions.add(new ExportModelAction(this));
		fileActions.add(new PrintModelAction(this));
		fileActions.add(new PreferencesAction(this));
		fileActions.add(new AboutAction(this));
		fileActions.add(new BugOutAction(this));
		
		editActions = new Vector<Action>();
		editActions.add(new CopyAction(this));
		editActions.add(new CutAction(this));
		editActions.add(new PasteAction(this));
		editActions.add(new PasteUnderAction(this));
		editActions.add(new UndoAction(this));
		editActions.add(new RedoAction(this));
		
		allActions = new Vector<Action>();
		allActions.addAll(modelActions);
		allActions.addAll(fileActions);
		allActions.addAll(editActions);
		allActions.addAll(styleActions);
		
		allActions.add(new BranchShapeAction(this));
		allActions.add(new BranchStyleAction(this));
		allActions.add(new PendleAction(this));
		allActions.add(new RemoveObjectsAction(this));
	}

//--Modifying operations--//
	
	/**
	 * Replace the current model with another one and discard all undo/redo information.
	 * @param model new model to replace the current one
	 */
	public void replaceModel(HierarchicalModel model) {
		// Observers must be copied before deleteObservers below, or there would be nothing to
		// copy. Undo history is discarded so no edit can act on the replaced model.
		for (Observer obs : this.model.getObservers()) model.addObserver(obs);

		undoMgr.discardAllEdits();
		this.model.deleteObservers();
		this.model = model;
		this.model.setUpToDate(true);

		update(null);
	}
	
	/**
	 * Replace a node in the tree with another node and all of its children
	 * @param target target node to be replaced
	 * @param nwNode node to be used as replacement
	 */
	public void replaceNode(HierarchicalNode target, HierarchicalNode nwNode) {
		UndoableEdit edit = model.replaceNode(target, nwNode);
		editHappened(edit);
		// A null edit means the model made no change, so the selection stays as it was. Callers
		// still need update() to record and refresh.
		if (edit != null) selectionMgr.selectOnly(nwNode);
	}
	
	/**
	 * Add a node to the model
	 */
	public void addTree() {
		AddTreeEdit edit = model.addTree();
		// Selected before the update, which redraws the selection.
		selectionMgr.selectOnly(edit.tree());
		update(edit);
	}
	
	/**
	 * Add a tree object to the current model.
	 */
	public void addTree(HierarchicalNode tree) {
		AddTreeEdit edit = model.addTree(tree);
		update(edit);
		selectionMgr.selectOnly(edit.tree());
	}
	
	/**
	 * Add a node with one leaf-child to a previously added node
	 */
	public void addChild(boolean triangle) {
		HierarchicalNode child = null;
		// update(null) below closes this compound, so all children added across the selection undo
		// as one step. The last parent's child ends up selected.
		startCompoundEdit();
		for (HierarchicalNode parent : selectionMgr.getNodes()) {
			AddChildEdit edit = model.addChild(parent);
			editHappened(edit);
			child = edit.child1();
			if (triangle) {
				// The second argument 1 marks a shape change, the same value switchBranchShape
				// uses; switchBranchStyle uses 0.
				HierarchicalBranch branch = child.getParent().getBranchFor(child);
				branch.switchShape();
				editHappened(new ModifyBranchEdit(branch, 1));
			}
		}
		if (child != null) selectionMgr.selectOnly(child);
		update(null);
	}

	/**
	 * Add two leaf-children to a previously added node.
	 * 
	 * @param parent parent node to add the two leaf-children to
	 * @return the edit that added the children
	 */
	public AddChildEdit addTwoChildren(HierarchicalNode parent) {
		AddChildEdit edit =  model.addTwoChildren(parent);
		editHappened(edit);
		return edit;
	}
	
	/**
	 * Add two leaf-children to every selected node.
	 */
	public void addTwoChildren() {
		HierarchicalNode child = null;
		
		for (HierarchicalNode parent : selectionMgr.getNodes()) {
			AddChildEdit edit = addTwoChildren(parent);
			child = edit.child1();
		}
		if (child != null) selectionMgr.selectOnly(child);
		update(null);
	}
	
	/**
	 * Add a node with one leaf-child on a previously added node
	 */
	public void addParent() {
		HierarchicalNode parent = null;
		for (HierarchicalNode child : selectionMgr.getNodes()) {
			AddParentEdit edit = model.addParent(child);
			editHappened(edit);
			parent = edit.parent();
		}
		if (parent != null)selectionMgr.selectOnly(parent);
		update(null);
	}

	/**
	 * Add a leaf-node to the left or right of a previously added node
	 */
	public void addSibling(boolean left) {
		HierarchicalNode node = null;

		for (HierarchicalNode child : selectionMgr.getNodes()) {
			UndoableEdit edit = null;
			
			if (child.hasParent())
				edit = model.addSibling(child, left);
			else
				edit = model.addParentAndSibling(child, left);
			
			editHappened(edit);			
			// Read after the edit, so this is the node next to child on the chosen side. A root
			// first receives a parent from addParentAndSibling, so getParent() is set by this
			// point.
			node = child.getParent().getChildren().get(
					child.getSiblingIndex() + (left ? -1 : 1));
		}
		if (node != null) selectionMgr.selectOnly(node);
		update(null);
	}
	
	/**
	 * Remove a node from the model
	 * @param node node to remove
	 */
	public void removeNode(HierarchicalNode node) {
		// Does not call update(). Callers do, once all removals are done.
		editHappened(model.removeNode(node));
		selectionMgr.deselect(node);
	}
	
	 /** 
	 * Remove an object from the model:
	 * -Branch: remove child of branch
	 * -Node: remove the node
	 * -Tree: remove the rootnode
	 * -Last tree of model: clear model
	 * -Annotation: destroy annotation
	 */
	public void removeObjects() {
		@SuppressWarnings("unchecked")
		Vector<HierarchicalObject> roots = new Vector<HierarchicalObject>(model.getRootNodes());
		
		// retainAll returns false when nothing was removed, that is, when every root is in the
		// selection (or there are no roots). That case clears the whole model instead of removing
		// objects one by one.
		if (!roots.retainAll(selectionMgr.getObjects())) {
			JOptionPane confirmationPane = new JOptionPane("You are about to remove the last tree, this will clear the entire model. Are you sure?",
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
			NavigatableDialog dialog = new NavigatableDialog(this.mf,confirmationPane,"Clearing model");
			int result = (Integer) dialog.getResult();
		
			// 0 is JOptionPane.YES_OPTION. clearModel then asks a second question about saving.
			if (result == 0)
				clearModel();
			
			return;
		}

		@SuppressWarnings("unchecked")
		Vector<HierarchicalObject> objects = new Vector<HierarchicalObject>(selectionMgr.getObjects());
		// Iterates a copy because removeNode deselects, which changes the selection during the
		// loop.
		for (HierarchicalObject obj : objects) {
			if (obj instanceof HierarchicalBranch) {
				removeNode(((HierarchicalBranch) obj).getChild());
			} else if (obj instanceof HierarchicalNode) {
				HierarchicalNode node = (HierarchicalNode) obj;
				if (node.isRoot() && node.getModel().getRootNodes().size() == 1)
					clearModel();
				else
					removeNode(node);
			} else {
				removeAnnotation(obj);
			}
		}
		update(null);
	}

	public void removeAnnotation(HierarchicalObject obj) {
		editHappened(model.removeAnnotation(obj));
		update(null);
	}

	public void addAnnotation(HierarchicalObject an) {
		model.addAnnotation(an);
		update(new AddAnnotationEdit(model, an));
		selectionMgr.selectOnly(an);
	}
	
	/**
	 * Move the children of a node up to its parent (or make them trees) and remove the node
	 */
	public void moveChildrenUp(HierarchicalNode node) {
		startCompoundEdit();
		HierarchicalNode parent = node.getParent();
		int index = node.getSiblingIndex();
		
		// Children are inserted at node's own index and onward, which pushes node rightwards
		// before it is removed. Example: node at index 1 with 3 children puts them at 1, 2, 3,
		// node moves to 4 and is then removed.
		for (HierarchicalNode child : node.getChildren()) {
			editHappened(model.removeChild(child));
			if (parent != null) {
				editHappened(model.addChild(parent, child, index));
			} else {
				editHappened(model.addTree(child, index));
				// A leaf promoted to a tree is given an empty child.
				if (!child.hasChildren())
					editHappened(model.addChild(child, new HierarchicalNode(model), 0));
			}
			index++;
		}
		removeNode(node);
		update(null);
	}
	
	/** Expands or collapses the selected nodes.
	 */
	public void expandCollapseNodes() {
		startCompoundEdit();
		for (HierarchicalNode node : getSelectedNodes()) {
			ExpandCollapseEdit edit = model.expandCollapseNode(node);
			editHappened(edit);
		} update(null);
	}
		
	/**
	 * Assumes a branch is selected. The edit records the style change (kind 0) after it has been
	 * applied.
	 */
	public void switchBranchStyle() {
		HierarchicalBranch branch = selectionMgr.getFirstBranch();
		branch.switchStyle();
		update(new ModifyBranchEdit(branch,0));

	}

	public void switchBranchShape() {
		HierarchicalBranch branch = selectionMgr.getFirstBranch();
		branch.switchShape();
		update(new ModifyBranchEdit(branch,1));
	}
	
	/**
	 * Each node triggers its own update and selection. The last node stays selected.
	 */
	public void pendleNodes() {
		for (HierarchicalNode node : selectionMgr.getNodes()) {
			pendleNode(node);
		}
	}
	
	public void pendleNode(HierarchicalNode node) {
		model.pendleNode(node);
		selectionMgr.selectOnly(node);
		update(null);
	}
	
	public void pasteOnto() {
		// After this the clipboard keeps its originals, and cloneTable maps each one to a fresh
		// copy. Only copies enter the model, so the clipboard can be pasted again.
		selectionMgr.getClipboard().cloneObjects(model); //clone before you paste, so you'll have the object itself
		List<HierarchicalNode> nodes = selectionMgr.getClipboard().getTrees();
		List<Annotation> annotations = selectionMgr.getClipboard().getAnnotations();	
		HashMap cloneTable = selectionMgr.getClipboard().getCloneTable();

		// Returning before startCompoundEdit leaves no compound open.
		if (nodes.isEmpty() && annotations.isEmpty()) return; //clipboard is empty
		
		startCompoundEdit();
		
		HierarchicalNode target = selectionMgr.getFirstNode();
		HierarchicalObject annotationTarget = target;

		int result = JOptionPane.YES_OPTION;
		if (!nodes.isEmpty()) {
		// Annotations on a clipboard with trees go to the clone of the first tree, not to the
		// selected node.
		annotationTarget = (HierarchicalObject) cloneTable.get(nodes.get(0)); // first node of clipboard can be elegible for annotation
		System.out.println("Annotationtarget"+annotationTarget);
		if (target != null && target.hasChildren()) {
			JOptionPane confirmationPane = new JOptionPane("If you paste onto this node, the current node and everything below will be replaced, are you sure you want to continue?",
					JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			NavigatableDialog dialog = new NavigatableDialog(confirmationPane,"Replace node?");
			result = (Integer) dialog.getResult();
		}
		}
		
		// YES_OPTION and OK_OPTION are both 0. OK on the warning, or no warning at all, lets the
		// paste go ahead.
		if (result == JOptionPane.YES_OPTION) {
			HierarchicalNode parent = null;
			for (HierarchicalNode node : nodes) {
				// The first tree replaces the target, or becomes a new tree when there is no
				// target. When the target had a parent, the other trees are added as children of
				// that parent. When it was a root, target becomes null and every following tree is
				// added as a new tree.
				if (parent == null || target == null) { //only the first node can be pasted onto, the others are always pasted to the first parent
					if (target != null) parent = target.getParent();
					
					pasteOnto((HierarchicalNode) cloneTable.get(node), target); //paste a clone of the clipboard, so every action will actually create UndoableEdits
					
					if (parent == null) target = null; //only paste the first element onto a different target node
				} else
					editHappened(model.addChild(parent, (HierarchicalNode) cloneTable.get(node)));
			}
		}
		// Runs whether or not any trees were pasted.
		pasteAnnotations(annotationTarget);
		
		update(null);
	}
	
	private void pasteOnto(Annotation  ann, HierarchicalObject annotationTarget){ //paste an annotation onto a tree
		Position os = (Position) ann.getTweakByType(Position.class);
		HashMap cloneTable = selectionMgr.getClipboard().getCloneTable();
		Annotation ann_clone = (Annotation) cloneTable.get(ann);
		Position cs = (Position) ann_clone.getTweakByType(Position.class);
		if (os != null) {
			System.out.println("Begin annotation pasting procedure");
			// The original's points and the clone's points are walked in step. Each clone point
			// whose original target was also copied is retargeted to that target's clone. This
			// expects both Positions to hold the same number of points.
			Iterator<Position.Pnt> isi = os.iterator();
			Iterator<Position.Pnt> isj = cs.iterator();
			int i = 0;
			while (isi.hasNext()) {
				i++;
				Position.Pnt pnt = isi.next();
				System.out.println(pnt);
				Position.Pnt pnt2 = isj.next();
				System.out.println(pnt2);
				HierarchicalObject o = (HierarchicalObject) cloneTable.get(pnt.target());
				System.out.println(o);
					if (o != null) { // if pnttarget exists on clipboard
						// Setting i to -1 keeps it below os.size() for the rest of the walk, so
						// the fallback below can only fire when no point matched. With 3 points
						// and a match on the first, i runs 1, -1, 0, 1 and never reaches 3.
						i = -1;
						System.out.println("Clone exists on clipboard");
						changePntTarget(pnt2,o);
						System.out.println("Point changed to clone");
					} else { //if target does not exist on clipboard
							if (os.size() == i) { // no point had a clone on the clipboard: retarget the first Pnt
								System.out.println("Point is first in simples");
								changePntTarget(cs.first(),annotationTarget);
								System.out.println("First point changed to target");
							}
						
					}
			}
		}
		editHappened(model.addAnnotation(ann_clone ));
	}
	
	private void changePntTarget(Position.Pnt pnt, HierarchicalObject newHou) { //changes the Pnt and undoableEdit
		// The copy is taken before the change so the PntEdit can restore the old target.
		Position.Pnt oldPnt = pnt.createCopy();
		pnt.target(newHou);
		System.out.println("Anchor: "+pnt.anchor());
		pnt.setIncomplete();
		editHappened(new PntEdit(pnt, oldPnt));
	}
	
	/**
	 * Paste clipboard onto a selected node
	 */		
	public void pasteOnto(HierarchicalNode node, HierarchicalNode target) {
		if (target == null)
			addTree(node);
		else
			replaceNode(target, node);
	}
	
	/**
	 * Paste clipboard under a selected node
	 */
	public void pasteUnder() {
		selectionMgr.getClipboard().cloneObjects(model); //clone before you paste, so you'll have the object itself
		List<HierarchicalNode> nodes = selectionMgr.getClipboard().getTrees();
		List<Annotation> annotations = selectionMgr.getClipboard().getAnnotations();
		HashMap cloneTable = selectionMgr.getClipboard().getCloneTable();
		
		if (nodes.isEmpty() && annotations.isEmpty()) return; //clipboard is empty
		
		startCompoundEdit();
		
		HierarchicalNode target = selectionMgr.getFirstNode();
		HierarchicalObject annotationTarget = target;

		// With no selected node this falls back to pasteOnto. That clones the clipboard again and
		// adds to the compound already opened here.
		if (target == null) {
			pasteOnto();
			return;
		}
		//Add every clipboard element to selected node
		for (HierarchicalNode node : nodes) {
			editHappened(model.addChild(target, (HierarchicalNode) cloneTable.get(node)));
		} pasteAnnotations(annotationTarget);
		update(null);
	}

	private void pasteAnnotations(HierarchicalObject target) {
		List<Annotation> annotations = selectionMgr.getClipboard().getAnnotations();
		// Falls back to the first selected object of any kind. With nothing selected, no
		// annotation is pasted.
		if (target == null) target = selectionMgr.getFirstObject();
		if (target == null) return;
        for (Annotation a: annotations) {
        	pasteOnto(a,target);
        }
	}
	
	/**
	 * Remove a branch and complement its parent node
	 */
	public void removeBranch(HierarchicalBranch branch) {
		// The removal and the complementing of the parent undo as one step.
		startCompoundEdit();
		
		HierarchicalNode parent = branch.getParent();
		
		editHappened(model.removeBranch(branch));
		editHappened(model.complementNode(parent, 1));
		
		update(null);
	}

	/**
	 * Remove a branch. If a head is selected, remove the next branch above the selected node (the branch to the parent of the selected node).
	 */
	public void cutBranch() {
		HierarchicalBranch branch = getFirstSelectedBranch();
		HierarchicalNode node = getFirstSelectedNode();
		if (branch==null && node!=null && node.hasParent()){
			branch = node.getParent().getBranchFor(node);
			startCompoundEdit();	
			// An empty node is inserted at the selected node's index, shifting it right. Cutting
			// its branch then leaves the placeholder in its place. Both steps share one compound
			// with removeBranch.
			editHappened(model.addChild(node.getParent(),new HierarchicalNode(model),node.getSiblingIndex()));
		}
		if (branch == null) return;
		removeBranch(branch);
	}

	public void clearNode(HierarchicalNode node) {
		if (node.hasParent()) {
			HierarchicalNode clearNode = new HierarchicalNode(model);
			pasteOnto(clearNode, node);
			update(null);
		} else {
			if (model.getRootNodes().size() > 1) {
				int idx = model.getRootNodes().indexOf(node);
				removeNode(node);
				update(null);
				// Selects the tree now at the removed tree's index, wrapping to the first when the
				// last was removed. Example: 3 trees, removing index 2 leaves 2 and selects index
				// 2 % 2 = 0.
				selectionMgr.selectOnly(model.getRootNodes().get(
					idx % model.getRootNodes().size()));
			} else {
				clearModel();
			}
		}
	}
	
	/**
	 * Clear all trees in the model
	 */
	public void clearModel() {
		JOptionPane confirmationPane = new JOptionPane(
				"Would you like to save your model prior to clearing?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION);
		NavigatableDialog dialog = new NavigatableDialog(confirmationPane,"Save model?");
		int result = (Integer) dialog.getResult();
		
		// Closing the dialog returns -1, which is neither Cancel nor Yes, so the model is cleared
		// without saving.
		if (result == JOptionPane.CANCEL_OPTION)
			return;
		else if (result == JOptionPane.YES_OPTION) {
			fileSave(false);
			if (this.model.file() == null)
				return;
		}
		
		// Without a file, the next save asks for a name. Centered is true only while the update
		// carrying the clear edit runs.
		this.model.file(null);
		this.model.setCentered(true);
		selectionMgr.selectNone();
		update(this.model.clearModel());
		this.model.setCentered(false);
	}
	
	/**
	 * Redo the last undone edit
	 */
	public void redo() {
		// undoMgr does not notify anyone, so model and selection are refreshed by hand.
		System.out.println("Redo Start" + undoMgr.getRedoPresentationName());
		undoMgr.redo(); model.update(); selectionMgr.update();
		System.out.println( "Redo Done");
	}
	
	/**
	 * Undo the last edit
	 */
	public void undo() {
		System.out.println( "Undo Start");
		undoMgr.undo(); model.update(); selectionMgr.update();
		System.out.println( "Undo Done");
	}
		
//--Selection manipulation operations--//
	
	public void select(HierarchicalObject obj) {
		selectionMgr.addObject(obj);
		selectionMgr.update();
	}

	public void deselect(HierarchicalObject obj) {
		selectionMgr.deselect(obj);
	}

	public void selectAll() {
		selectionMgr.selectAll(model);
		selectionMgr.update();
	}

	public void selectNone() {
		selectionMgr.selectNone();
		selectionMgr.update();
	}

	public void selectLeft() {
		selectionMgr.selectLeft();
		selectionMgr.update();
	}

	public void selectRight() {
		selectionMgr.selectRight();
		selectionMgr.update();
	}

	public void selectAbove() {
		selectionMgr.selectAbove();
		selectionMgr.update();
	}
	
	public void selectOnly(HierarchicalObject obj) {
		selectionMgr.selectOnly(obj);
		selectionMgr.update();
	}
	
	public void selectBelow() {
		selectionMgr.selectBelow();
		selectionMgr.update();
	}

	public void selectObjects(Collection<? extends HierarchicalObject> objs) {
		selectionMgr.selectNone();
		selectionMgr.addObjects(objs);
		selectionMgr.update();
	}
	
	public void selectSubtree() {
		selectionMgr.selectSubtree();
		selectionMgr.update();
	}
	
	public void selectSupertree() {
		selectionMgr.selectSupertree();
		selectionMgr.update();
	}
	
	public void switchNodes(HierarchicalNode c1, HierarchicalNode c2) {
		editHappened(model.switchNodes(c1, c2));
	}

	public void switchNodes(HierarchicalNode child) {
		editHappened(model.switchNodes(child));
	}
	
	/**
	 * Only one or two selected nodes can be switched. Any other count changes nothing and skips
	 * the update.
	 */
	public void switchNodes() {
		List<HierarchicalNode> nodes = selectionMgr.getNodes();
		
		if (nodes.size() == 1) switchNodes(nodes.get(0));
		else if (nodes.size() == 2) switchNodes(nodes.get(0), nodes.get(1));
		else return;
		update(null);
	}
	
	public void setClipboard(HierarchicalNode node) {
		selectionMgr.setClipboard(node);
		selectionMgr.update();
	}
	
	public void copySubtree() {
		selectionMgr.setClipboard();
		selectionMgr.update();
	}

	public void cutObjects() {
		selectionMgr.setClipboard();
		
		startCompoundEdit();
		for (HierarchicalNode node : selectionMgr.getClipboard().getTrees()) {
			// The single-root check is repeated for each tree, so once the other roots are gone
			// the last one prompts a clear. A root or a node whose branch is also selected is
			// removed. Otherwise it is replaced by an empty node.
			if (node.isRoot() && model.getRootNodes().size() == 1)
				clearModel();
			else if (node.isRoot() ||selectionMgr.getBranches().contains(node.getParent().getBranchFor(node)))
				removeNode(node);
			else
				editHappened(model.replaceNode(node, new HierarchicalNode(model)));
		}
		for (Annotation annotation : selectionMgr.getClipboard().getAnnotations())
			editHappened(model.removeAnnotation(annotation));
		
		update(null);
	}
	
	public void clearClipboard() {
		selectionMgr.clearClipboard();
		selectionMgr.update();
	}
	
//--Moving operations--//
	
	/**
	 * Move a tree-node to a different position as child to another node.
	 * @param subject tree-node to move
	 * @param dest target node to move tree to
	 * @param idx position to move node to
	 * @return if operation was successful (no posibility of cyclicity)
	 */
	@Deprecated
	private boolean moveSubTree(HierarchicalNode subject, HierarchicalNode dest, int idx) {
		// false from checkCyclicity refuses the move, which would make dest a descendant of
		// subject.
		if (!dest.checkCyclicity(subject))
			return false;
		
		//Perform edit
		CompoundEdit moveSubTreeEdit = new CompoundEdit();
		if (subject.isRoot()) {
			moveSubTreeEdit.addEdit(new RemoveTreeEdit(model, subject));
			model.getRootNodes().remove(subject);
		} else {
			moveSubTreeEdit.addEdit(new RemoveChildEdit(
					model, subject, subject.getParent(), subject.getSiblingIndex()));
			
			subject.getParent().removeChild(subject);
			subject.orphanize();
		}
		moveSubTreeEdit.addEdit(new AddChildEdit(model, dest, subject, idx));
		dest.addChild(subject, idx);
		moveSubTreeEdit.end();
		
		//Update
		update(moveSubTreeEdit);
		
		return true;
	}

	/** Moves a child node to a new index among its siblings.
	 * @param child the node to move
	 * @param newIdx the new sibling index of the node
	 */
	public void moveChild(HierarchicalNode child, int newIdx) {
		update(model.moveChild(child, newIdx));
	}
	
	/**
	 * Move a tree-node to a different position as child to another node.
	 * @param subject node to move
	 * @param dest node to move tree to
	 * @return if operation was successful (no posibility of cyclicity)
	 * @deprecated
	 */
	@Deprecated
	public boolean moveSubTree(HierarchicalNode subject, HierarchicalNode dest) {
		return moveSubTree(subject, dest, -1);
	}
	
//--Copy/Paste operations--//
	
	public List<HierarchicalObject> getClipboard() {
		Vector<HierarchicalObject> clipboardObjects = new Vector<HierarchicalObject>();
		clipboardObjects.addAll(selectionMgr.getClipboard().getTrees());
		clipboardObjects.addAll(selectionMgr.getClipboard().getAnnotations());
		return clipboardObjects;
	}
		
//--Fileaction operations--//

	/**
	 * Shows the export dialog for the current tree view
	 */
	public void fileExport() {
		final TreeView tv = mf.getTV();
		if (tv == null) return;
		
		// Runs later on the Swing event thread. The dialog starts in activeDirectory when it has
		// no remembered path, and a path chosen there is carried back into activeDirectory.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				selectNone();
				UIExportDialog exp = new UIExportDialog();

				//use the path memory to show the last used export path
				if (exp.getFilePathMemory().equals("")) {
					exp.setFilePathMemory(activeDirectory.getPath());
				}
				if (model.file() != null)
					exp.suggestFileName(FilenameUtils.getBaseName(model.file().getName()));

				Rectangle2D rect = new Rectangle2D.Float(tv.getCachedX(), tv.getCachedY(), 
						tv.getCachedWidth() , tv.getCachedHeight());	
				exp.showExportDialog(mf, "Syntree Export", tv, rect, "Untitled");
				
				//update the path memory for more convenient exporting in subsequent exports
				String path = exp.getFilePathMemory();
				if (!path.equals(""))
					activeDirectory = new File(path);
			}
		});
	}

	/**
	 * Opens a new window that shares the clipboard
	 */
	public void fileNew() {
		Main.addWindow(selectionMgr.getClipboard());
	}
	
	/**
	 * Opens a File-Browser an parses the selected file into a SyntaxTree with observers
	 */
	public void fileOpen() {
		File f = selectFile(false);
		
		if (f == null) return;
		HierarchicalModel newModel = SerialExporter.fileToModel(f);
		
		newModel.file(f);
		
		replaceModel(newModel);
	}
	
	private File selectFile(boolean save) {
		JFileChooser fc = new JFileChooser(activeDirectory);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Syntree save", "syn");
		fc.setFileFilter(filter);
		fc.setSelectedFile(model.file());
		
		// Returns null when the chooser is cancelled or closed.
		if ((save ? fc.showSaveDialog(null) : fc.showOpenDialog(null)) != JFileChooser.APPROVE_OPTION) return null;
				
		File f = fc.getSelectedFile();
		
		// The directory is remembered even if the overwrite question below is declined.
		activeDirectory = fc.getCurrentDirectory();
		
		// The extension is added only when saving, so any existing file can be opened.
		if (save && !f.getAbsolutePath().endsWith(".syn"))
			f = new File(f.getAbsolutePath() + ".syn");
		
		if(save && f.exists()) {
			JOptionPane confirmationPane = new JOptionPane(
				"File '" + f.getName() + "' exists, save anyway?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
			NavigatableDialog dialog = new NavigatableDialog(confirmationPane,"Overwrite file?");
			int choice = (Integer) dialog.getResult();

			// Yes keeps the name, No reopens the chooser, and anything else cancels.
			if (choice == JOptionPane.YES_OPTION) //Save
				return f;
			if (choice == JOptionPane.NO_OPTION) //Choose another
				return selectFile(save);
			return null;
		}
        
		if(!save && !f.exists()) {
			JOptionPane confirmationPane = new JOptionPane(
					"File does not exist, choose another one", JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			NavigatableDialog dialog = new NavigatableDialog(confirmationPane, "Non-existent file");
			int choice = (Integer) dialog.getResult();

			// OK reopens the chooser. Cancel or closing gives up.
			if (choice == JOptionPane.OK_OPTION)
				return selectFile(save);
			else
				return null;
		}
	
		return f;
	}

	public void filePrint() {
		PrinterJob job = PrinterJob.getPrinterJob();
		if (job.getPrintService() == null) {
			JOptionPane.showMessageDialog(mf, "No printer is installed.", "Print", JOptionPane.WARNING_MESSAGE);
		} else if (job.printDialog()) {
			print(job);
		}
	}

	/**
	 * Prints the drawing of tree view 0, scaled to the page, with the given job.
	 */
	public void print(PrinterJob job) {
		TreeView tv = mf.getTV();
		PrintTranscoder transcoder = new PrintTranscoder();
		transcoder.addTranscodingHint(PrintTranscoder.KEY_AOI, new Rectangle((int) tv.getCachedX(), (int) tv.getCachedY(),
				(int) tv.getCachedWidth(), (int) tv.getCachedHeight()));
		transcoder.transcode(new TranscoderInput(ImageExporter.cloneDoc(tv.doc)), null);
		job.setPrintable(transcoder, job.defaultPage());
		try {
			job.print();
		} catch (PrinterException e) {
			UIUtilities.handleException(e, mf, model);
		}
	}
	
	public void fileSave(boolean as) {
		File f = model.file();
		
		if (as || f == null)
			f = selectFile(true);
		
		if (f == null) return;
		
		model.file(f);
		
		// The dirty flag is cleared before writing, and set again when the file cannot be written.
		// update(null) also closes any open compound.
		model.setDirty(false);
		
		try {
			SerialExporter.modelToFile(model, f);
		} catch (IOException e) {
			model.setDirty(true);
			UIUtilities.handleException(e, mf, model);
		}
		update(null);
		
	}

	public void about() {
		@SuppressWarnings("unused")
		Aboat a = new Aboat();
	}
	
	/**
	 * Shows the settings dialog for setting all view-options
	 */
	public void showSettings() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new PreferencesWindow(HierarchicalController.this);
			} });
	}
	
	/**
	 * Used by the PreferencesWindow to be able to switch to a specific View-setting
	 * @param key name of the setting
	 * @param val value to use for setting
	 */
	public void setSetting(String key, Serializable val) {
		setSetting(key, val, null);
	}
	public void setSetting(String key, Serializable val, View vw) {
		model.setSetting(key, val, vw);
		update(null);
	}
	
	public void invokeLater(Runnable runnable) {
		// Without an UpdateManager the runnable is dropped, not run.
		if (updateManager != null)
			updateManager.getUpdateRunnableQueue().invokeLater(runnable);
	}
	
//--Edit-queue operations--//
	
	public CompoundEdit startCompoundEdit() {
		// An open compound is reused, so nested callers (pasteUnder into pasteOnto, cutBranch into
		// removeBranch) all add to one undo step.
		if (cpEdit == null)
			cpEdit = new CountingCompoundEdit();

		System.out.println("HC start compound");
		return cpEdit;
	}
	
	public CompoundEdit endCompoundEdit() {
		if (cpEdit == null) return null;
		
		cpEdit.end();
		System.out.println( "HC end compound");
		
		// Returning null for an empty compound keeps update(endCompoundEdit()) from recording an
		// empty step.
		CompoundEdit ret = cpEdit.size() > 0 ? cpEdit : null;
		cpEdit = null;
		
		return ret;
	}
	
	public boolean canRedo() {
		return undoMgr.canRedo();
	}
	
	public boolean canUndo() {
		return undoMgr.canUndo();
	}
	
	
//-- Main frame management --//

	public HierarchicalModel getModel() {
		return model;
	}
	
	public Action getAction(Class<? extends Action> cls) {
		for (Action act : allActions) {
			// The first match in allActions order wins, and subclasses of cls match too.
			if (cls.isAssignableFrom(act.getClass())) {
				return act; 
			}
		}
		return null;
	}
	
	public Vector<Action> getModelActions() {
		return modelActions;
	}
	
	public Vector<Action> getFileActions() {
		return fileActions;
	}
	
	public Vector<Action> getEditActions() {
		return editActions;
	}
	
	public Vector<Action> getStyleActions() {
		return styleActions;
	}
	
	public SelectionManager getSelectionManager() {
		return selectionMgr;
	}
	
	public List<HierarchicalObject> getSelection() {
		return selectionMgr.getObjects();
	}
	
	public List<HierarchicalNode> getSelectedNodes() {
		return selectionMgr.getNodes();
	}
	
	public HierarchicalNode getFirstSelectedNode() {
		return selectionMgr.getFirstNode();
	}
	
	public List<HierarchicalBranch> getSelectedBranches() {
		return selectionMgr.getBranches();
	}
	
	public HierarchicalObject getFirstSelectedObject() {
		return selectionMgr.getFirstObject();
	}
	
	public HierarchicalBranch getFirstSelectedBranch() {
		return selectionMgr.getFirstBranch();
	}
	
	public boolean isSelected(HierarchicalObject obj) {
		return selectionMgr.contains(obj);
	}
	
	public void setMf(MainFrame mf) {
		this.mf = mf;
	}
	
	public MainFrame getMainFrame() {
		return mf;
	}
	
	public void endCurrentEditor() {
		Editor currentEditor = mf.getCurrentEditor();
		if (currentEditor != null) currentEditor.end();
	}
	
	public void update(UndoableEdit edit) {
		// A non-null edit joins an open compound without closing it. Only update(null) closes the
		// compound and records it as one undo step. In that case the recursive call refreshes
		// model and selection, and so does the code below.
		if (edit != null)
			editHappened(edit);
		else if (cpEdit != null)
			update(endCompoundEdit());

		model.update();
		selectionMgr.update();
	}

	public UpdateManager getUpdateManager() {
		return updateManager;
	}
	
	public void setUpdateManager(UpdateManager manager) {
		this.updateManager = manager;
	}

	public void bugOut() {
		// Created but not thrown, only to carry a stack trace into the bug report.
		Exception ex = new Exception("Request to file a bug report");
		ex.printStackTrace();
		UIUtilities.handleException(ex, null, model);
	}

	public void removeObserver(Observer o) {
		model.deleteObserver(o);
		selectionMgr.deleteObserver(o);
	}
}
