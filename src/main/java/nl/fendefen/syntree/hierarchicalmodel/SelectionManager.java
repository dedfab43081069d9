/*
 * Keeps an ordered, duplicate-free selection of model objects and moves it around the tree. The
 * navigation methods read only the first selected object and replace the whole selection with a
 * neighbour through selectOnly, stepping between nodes and the branches that hang below them.
 * selectAll, selectSubtree and selectSupertree add nodes together with their downward branches.
 * setClipboard fills the clipboard with the topmost selected trees, the selected annotations and
 * any model annotation whose position points into what was copied. update drops selected objects
 * the model can no longer find, validates the model and then notifies observers.
 */
package nl.fendefen.syntree.hierarchicalmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Annotation;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;

/**
 * Class to manage multiple selection of trees (nodes, branches, annotations and
 * so on) and the navigation between them.
 *
 */
public class SelectionManager extends Observable
{
	/**
	 * the selected objects
	 */
	private Vector<HierarchicalObject> objects = new Vector<HierarchicalObject>();
	private HierarchicalClipboard clipboard;
	/**
	 * Supplies the model used for the annotation scan in setClipboard and for the id checks in
	 * update.
	 */
	private HierarchicalController control;

	public SelectionManager(HierarchicalController controller,
			HierarchicalClipboard b)
	{
		this.control = controller;
		this.clipboard = b;
	}

	// ======================================================
	// Selection
	// ======================================================

	/**
	 * add the supplied object to the selection, unless it is null or already
	 * selected
	 *
	 * @param object
	 */
	public void addObject(HierarchicalObject object)
	{
		// Insertion order is kept, so the getFirst methods return whatever was added earliest.
		if (objects.contains(object) || object == null)
			return;
		objects.add(object);
	}

	public void addObjects(Collection<? extends HierarchicalObject> objects)
	{
		for (HierarchicalObject object : objects)
		{
			addObject(object);
		}
	}

	public void clearClipboard()
	{
		clipboard.clear();
	}

	public boolean contains(HierarchicalObject object)
	{
		return objects.contains(object);
	}

	/**
	 * removes the supplied object from the selection; if it was there before,
	 * true is returned
	 *
	 * @param object
	 * @return
	 */
	public boolean deselect(HierarchicalObject object)
	{
		return objects.remove(object);
	}

	/**
	 * all branches that are currently selected as objects
	 *
	 * @return
	 */
	public List<HierarchicalBranch> getBranches()
	{
		Vector<HierarchicalBranch> ret = new Vector<HierarchicalBranch>();
		for (HierarchicalObject obj : objects)
		{
			if (obj instanceof HierarchicalBranch)
			{
				ret.add((HierarchicalBranch) obj);
			}
		}
		// A fresh vector wrapped read-only, so it is a snapshot that later selection changes do
		// not touch.
		return Collections.unmodifiableList(ret);
	}

	/**
	 * if a branch is selected, it is returned; if none is, null is returned
	 *
	 * @return
	 */
	public HierarchicalBranch getFirstBranch()
	{
		for (HierarchicalObject obj : objects)
		{
			if (obj instanceof HierarchicalBranch)
			{
				return (HierarchicalBranch) obj;
			}
		}
		return null;
	}

	/**
	 * if a node is selected, it is returned; if none is, null is returned
	 *
	 * @return
	 */
	public HierarchicalNode getFirstNode()
	{
		for (HierarchicalObject true_object : objects)
		{
			if (true_object instanceof HierarchicalNode)
			{
				return (HierarchicalNode) true_object;
			}
		}
		return null;
	}

	/**
	 * if any object is selected, it is returned, otherwise null is returned
	 *
	 * @return
	 */
	public HierarchicalObject getFirstObject()
	{
		if (objects.size() > 0)
		{
			return objects.firstElement();
		}
		else
		{
			return null;
		}
	}

	/**
	 * all nodes that are currently selected as objects
	 *
	 * @return
	 */
	public List<HierarchicalNode> getNodes()
	{
		Vector<HierarchicalNode> ret = new Vector<HierarchicalNode>();
		for (HierarchicalObject obj : objects)
		{
			if (obj instanceof HierarchicalNode)
			{
				ret.add((HierarchicalNode) obj);
			}
		}
		return Collections.unmodifiableList(ret);
	}

	public List<HierarchicalObject> getObjects()
	{
		// This is a read-only view of the live selection, so later changes show through it.
		return Collections.unmodifiableList(objects);
	}

	public boolean isSelected(HierarchicalObject obj)
	{
		return objects.contains(obj);
	}

	public boolean nothingSelected()
	{
		return objects.size() == 0;
	}

	// ======================================================
	// Selection navigation methods
	// ======================================================

	public void selectAbove()
	{
		// A node moves to the branch that leads into it, and a branch moves to the node it hangs
		// from; a root node stays put.
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			HierarchicalNode parent = selectedNode.getParent();
			if (parent == null)
			{
				return;
			}
			selectOnly(parent.getBranchFor(selectedNode));
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			selectOnly(selectedBranch.getChild().getParent());
		}
	}

	/**
	 * The selection is cleared first, so afterwards it holds only the model's trees.
	 */
	public void selectAll(HierarchicalModel tree)
	{
		selectNone();
		for (HierarchicalNode itrNode : tree
				.getRootNodes())
		{
			// getDescendants excludes the node it is called on, so the root is added explicitly.
			// With false, it yields only nodes, so the cast below holds.
			Vector<HierarchicalObject> nodes = itrNode.getDescendants(false);
			nodes.add(itrNode);
			addObjects(nodes);
			for (HierarchicalObject node : nodes)
			{
				// Each node contributes its downward branches, and every non-root node's incoming
				// branch is one of its parent's, so this covers every branch in the trees.
				addObjects(((HierarchicalNode) node).getBranches());
			}
		}
	}

	/**
	 * Counterpart of selectAbove: a node moves to its first downward branch and a branch moves to
	 * its child, so repeated calls alternate between nodes and branches.
	 */
	public void selectBelow()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			if (selectedNode.getBranches().size() == 0)
			{
				return;
			}
			selectOnly((HierarchicalObject) selectedNode.getBranches().get(0));
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			selectOnly(selectedBranch.getChild());
		}
	}

	/**
	 * Unlike selectBelow, a node jumps straight to its first child node and skips the branch.
	 */
	public void selectChild()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			if (selectedNode.hasChildren())
			{
				selectOnly(selectedNode.getBranches().get(0).getChild());
			}
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			selectOnly(selectedBranch.getChild());
		}
	}

	public void selectLeft()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			if (!selectedNode.hasParent())
			{
				return;
			}
			HierarchicalNode parent = selectedNode.getParent();
			// The index counts positions in the parent's child list; for example, index 2 selects
			// the child at index 1, and index 0 stops here.
			int idx = selectedNode.getSiblingIndex();
			if (idx == 0)
			{
				return;
			}
			selectOnly((HierarchicalObject) parent.getChildren().get(idx - 1));
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			HierarchicalNode parent = selectedBranch.getChild().getParent();
			// Branches sit in the same order as children, since getChildren maps the branch list
			// in order.
			int idx = parent.getBranches().indexOf(selectedBranch);
			if (idx == 0)
			{
				return;
			}
			selectOnly((HierarchicalObject) parent.getBranches().get(idx - 1));
		}
	}

	public void selectNone()
	{
		objects.clear();
	}

	/**
	 * make this the only selected object of the selection manager
	 *
	 * @param object
	 */
	public void selectOnly(HierarchicalObject object)
	{
		selectNone();
		addObject(object);
	}

	public void selectParent()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			// A root node has a null parent, so selectOnly clears the selection and addObject
			// rejects the null, leaving nothing selected.
			selectOnly(selectedNode.getParent());
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			selectOnly(selectedBranch.getChild().getParent());
		}
	}

	public void selectRight()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			if (!selectedNode.hasParent())
			{
				return;
			}
			HierarchicalNode parent = selectedNode.getParent();
			int idx = selectedNode.getSiblingIndex();
			// With three children the last index is 2, so a node at index 2 stays selected.
			if (idx == parent.getChildren().size() - 1)
			{
				return;
			}
			selectOnly((HierarchicalObject) parent.getChildren().get(idx + 1));
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			HierarchicalNode parent = selectedBranch.getChild().getParent();
			int idx = parent.getBranches().indexOf(selectedBranch);
			if (idx == parent.getBranches().size() - 1)
			{
				return;
			}
			selectOnly((HierarchicalObject) parent.getBranches()
					.get(idx + 1));
		}
	}

	public void selectRoot()
	{
		HierarchicalObject obj = getFirstObject();
		if (obj instanceof HierarchicalNode)
		{
			HierarchicalNode selectedNode = (HierarchicalNode) obj;
			selectOnly(selectedNode.getRoot());
		}
		else if (obj instanceof HierarchicalBranch)
		{
			HierarchicalBranch selectedBranch = (HierarchicalBranch) obj;
			selectOnly(selectedBranch.getChild().getRoot());
		}
	}

	/**
	 * Prefers the first selected node and otherwise uses the child of the first selected branch.
	 * It adds to the existing selection, and the branch leading into the start node is not
	 * included.
	 */
	public void selectSubtree()
	{
		HierarchicalNode node = getFirstNode();
		if (node == null)
		{
			HierarchicalBranch branch = getFirstBranch();
			if (branch == null)
			{
				return;
			}
			node = branch.getChild();
		}
		Vector<HierarchicalObject> nodes = node.getDescendants(false);
		nodes.add(node);
		addObjects(nodes);
		for (HierarchicalObject itrNode : nodes)
		{
			addObjects(((HierarchicalNode) itrNode)
					.getBranches());
		}
		// Only this selection method calls update, so only here are observers notified and missing
		// objects pruned.
		update();
	}

	public void selectSupertree()
	{
		HierarchicalNode node = getFirstNode();
		if (node == null)
		{
			HierarchicalBranch branch = getFirstBranch();
			if (branch == null)
			{
				return;
			}
			node = branch.getChild();
		}
		// Ancestors run from nearest to farthest. Adding each ancestor's downward branches also
		// selects branches to siblings off the path, and unlike selectSubtree no update follows.
		Vector<HierarchicalNode> nodes = node.getAncestors();
		nodes.add(node);
		addObjects(nodes);
		for (HierarchicalNode itrNode : nodes)
		{
			addObjects(itrNode
					.getBranches());
		}
	}

	/*******************************/
	/** Clipboard manipulation **/
	/*******************************/

	public void setClipboard()
	{
		clipboard.clear();

		// The list is copied because getNodes returns a read-only list and the children of
		// selected branches are appended to it.
		List<HierarchicalNode> nodes = new ArrayList<HierarchicalNode>(getNodes());
		List<HierarchicalBranch> branches = getBranches();
		for (HierarchicalBranch branch : branches)
		{
			nodes.add(branch.getChild());
		}
		ArrayList<HierarchicalObject> fullSelection = new ArrayList<HierarchicalObject>();
		for (HierarchicalNode node : nodes)
		{
			// A node is kept only when none of its ancestors is among the selected nodes; with A
			// and its grandchild C both selected, C finds A and is skipped, so only A's tree is
			// copied.
			ArrayList<HierarchicalNode> selectedAncestors = new ArrayList<HierarchicalNode>(nodes);
			selectedAncestors.retainAll(node.getAncestors());
			if (selectedAncestors.isEmpty())
			{
				clipboard.addTree(node);
				fullSelection.add(node);
				// Branches are included so that annotations targeting branches inside a copied
				// tree are matched below.
				fullSelection.addAll(node.getDescendants(true));
			}

		}
		for (HierarchicalObject object : getObjects())
		{
			if (object instanceof Annotation)
			{
				clipboard.addAnnotation((Annotation) object);
			}
		}
		List<Annotation> attachedAnnotations = new ArrayList<Annotation>();
		// The clipboard's annotations join the match set, so an annotation pointing at a copied
		// annotation is picked up too.
		fullSelection.addAll(clipboard.getAnnotations());
		for (HierarchicalObject annotation : control.getModel().getAnnotations())
		{
			ArrayList<HierarchicalObject> targetList = new ArrayList<HierarchicalObject>();
			// Every point of the annotation's Position tweak contributes its target object.
			Iterator<Position.Pnt> pointIterator = ((Position) annotation.getTweakByType(Position.class)).iterator();
			while (pointIterator.hasNext())
			{
				targetList.add(pointIterator.next().target());
			}
			// Matching any single target inside the copied set is enough to attach the annotation.
			targetList.retainAll(fullSelection);
			if (!targetList.isEmpty())
			{
				System.out.println("Added attached annotation to clipboard");
				attachedAnnotations.add((Annotation) annotation);
			}
		}
		clipboard.getAnnotations().addAll(attachedAnnotations);
	}

	public void setClipboard(HierarchicalNode cTree)
	{
		// Replaces the clipboard contents with one tree and adds no annotations.
		clipboard.clear();
		clipboard.addTree(cTree);
	}

	public HierarchicalClipboard getClipboard()
	{
		return clipboard;
	}

	public void update()
	{
		// Deleted objects are dropped from the selection before validation, so observers never see
		// them selected.
		deselectMissing();
		control.getModel().doValidate();
		// Observable notifies observers only after setChanged has been called.
		this.setChanged();
		notifyObservers();
	}

	private void deselectMissing()
	{
		// The loop runs over a copy because deselect removes from objects, and removing while
		// iterating the vector itself would throw ConcurrentModificationException.
		for (HierarchicalObject obj : new Vector<HierarchicalObject>(objects))
		{
			if(control.getModel().getObjectById(obj.getId()) == null)
			{
				deselect(obj);
			}
		}
	}

	public void setClipboard(HierarchicalClipboard b)
	{
		// The old clipboard is replaced, not cleared.
		clipboard = b;
	}
}
