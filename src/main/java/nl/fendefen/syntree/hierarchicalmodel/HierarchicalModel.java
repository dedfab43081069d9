package nl.fendefen.syntree.hierarchicalmodel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.Pregnancy;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddAnnotationEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddChildEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddParentEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.AddTreeEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.ExpandCollapseEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.MoveChildEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveAnnotationEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveBranchEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveChildEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.RemoveTreeEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.ReplaceNodeEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.SettingEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.SwitchNodesEdit;
import nl.fendefen.syntree.mainview.View;

/**
 * Model = set of branch/children/node objects that store
 * a tree structure.
 *
 */
public class HierarchicalModel extends Observable implements Serializable{
    //
    //*******************************************************************************
    // Static
    //*******************************************************************************
    //
	private static final long serialVersionUID = -8057392738017691859L;

	
	/**
     * Roots of trees in model
     */
    private Vector<HierarchicalNode> roots = null;
    
    /**
     * Current top ID number. Models always use a unique ID
     * per hierarchical object.
     */
    private int currentID = 0;
    
	/**
     * All objects in the model other than trees
     */
    private Vector<HierarchicalObject> annotations = new Vector<HierarchicalObject>();
    
    /**
     * Settings associated with models
     */
    private Settings.SettingMap settings;
    
    /**
     * Observers of this model
     */
    private transient ArrayList<Observer> observers = null;
    
    /**
     * Model has changed since last save.
     */
    private transient boolean dirty = true;
	
	/**
	 * Model needs to be refreshed
	 */
	private transient boolean upToDate = true;
	
	/**
     * Owner file
     */
    private transient File fileName = null;
    
    /**
     * Model was centered
     */
    private boolean centered;

    
    
    //
	//*******************************************************************************
	// Configuration
	//*******************************************************************************
	//
    /**
     * Create empty model
     *
     */
    public HierarchicalModel() {
    	// Shared with readObject so both paths start with the same fields.
    	init();
    }

    
    /**
     * Parent this node
     * @param child child to parent
     * @param allowInternal allow parenting of internal node
     * @return added parent
     */
    private HierarchicalNode addParent(HierarchicalNode child, boolean allowInternal) {
    	HierarchicalNode oldParent = child.getParent();
    	// A node that already has a parent is refused unless internal parenting is allowed.
    	if (oldParent != null && !allowInternal)
    	    	return null;
	    HierarchicalNode ret = new HierarchicalNode(this);
	    // The position is read before the child is detached, so the new parent takes exactly the
	    // child's old slot.
	    int idx = child.getSiblingIndex();
	    if (oldParent != null) {
	    	oldParent.removeChild(child);
	    	oldParent.addChild(ret, idx);
	    } else {
	    	roots.remove(child);
	    	roots.insertElementAt(ret, idx);
	    }
	    // The child is attached below the new parent only after the parent has been placed.
	    ret.addChild(child);
	    return ret;
    }
    
    //
  	//*******************************************************************************
  	// Serialization
  	//*******************************************************************************
  	//
    /**
     * Initialize object (both for construction and serialization)
     *
     */
    private void init() {
    	roots = new Vector<HierarchicalNode>();
        observers = new ArrayList<Observer>();
        settings = new Settings.SettingMap();
    }
    
    /**
     * Deserialize object
     * @param in source to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// init runs first so the transient observer list exists. Fields that are not transient are
    	// then overwritten from the stream. Transient flags are not reset by init, so after
    	// reading, dirty and upToDate are false and fileName is null.
    	init();    	
		in.defaultReadObject();
    }
    
    //
	//*******************************************************************************
	// Functionality
	//*******************************************************************************
	//
    /**
     * Remove all pregnancies from subtree
     * @param node root of subtree
     */
    private void removePregnanciesTree(HierarchicalNode node) {
    	// Recurses through the whole subtree, so every descendant loses its Pregnancy tweaks.
    	node.removeTweaksByType(Pregnancy.class);		
    	for (HierarchicalNode child: node.getChildren())
    		removePregnanciesTree(child);
	}
    
    /**
     * Update model and force display:
     * 1) Optionally set dirty flag and validate all constituents
     * 2) Notify observers
     *
     */
    void update(Boolean dirt, boolean validate) {
    	// A null flag leaves the dirty state unchanged.
    	if (dirt != null)
			setDirty(dirt);
    	// Validation runs before notification, so observers see the pruned model.
    	if (validate)
    		doValidate();
        setChanged();
        notifyObservers();
		setCentered(false);
    }
    
    /**
     * Add an annotation
     * @param an annotation
     * @return undoable edit
     */
    public AddAnnotationEdit addAnnotation(HierarchicalObject an) {
    	// No duplicate check; adding the same annotation twice stores it twice.
    	annotations.add(an);
    	return new AddAnnotationEdit(this, an);
    }
    
    /**
     * Add a branch that already has a node set
     * @param parent parent for branch
     * @param branch branch to add to parent
     * @param idx index of branch
     */
    public void addBranch(HierarchicalNode parent, HierarchicalBranch branch, int idx) {
    	// A branch without a child is ignored.
    	if (branch.getChild() == null) return;
    	parent.addChild(branch.getChild(), branch, idx);
    }
    
    /**
     * Add a single child to node
     * @param parent node to add branch to
     * @return edit for adding child
     */
    public AddChildEdit addChild(HierarchicalNode parent) {
    	HierarchicalNode ret = new HierarchicalNode(this);
    	if (parent.hasChildren())
    		ret.pendle(true);
    	// Inserts in the middle, e.g. 3 children give index 1, and 0 children give index 0.
    	int idx = parent.getChildren().size() / 2;
    	parent.addChild(ret, idx);
    	return new AddChildEdit(this, parent, ret, idx);
    }
    
    /**
     * Add existing child to node
     * @param parent node to add branch to
     * @param child existing child to add
     * @return edit for adding child
     */
    public AddChildEdit addChild(HierarchicalNode parent, HierarchicalNode child) {
    	// The child is detached first, so it never has two parents.
    	if (child.hasParent()) removeChild(child);
    	parent.addChild(child);
    	// The index is read after insertion, so it reflects where addChild placed the child.
    	return new AddChildEdit(this, parent, child, child.getSiblingIndex());
    }

    /**
     * Add single child to node
     * @param parent parent to add child to
     * @param child child to add
     * @param idx index of child
     */
    public AddChildEdit addChild(HierarchicalNode parent, HierarchicalNode child, int idx) {
    	if (child.hasParent()) removeChild(child);
    	parent.addChild(child, idx);
    	return new AddChildEdit(this, parent, child, idx);
    }
    
    @Override
	public void addObserver(Observer o) {
    	super.addObserver(o);
    	// A separate list is kept next to Observable's, so getObservers can return them.
    	observers.add(o);
	}

    /**
     * Add parent node without siblings
     * @param child child to place parent in between of
     * @return parent node
     */
    public AddParentEdit addParent(HierarchicalNode child) {
    	// Internal parenting is allowed, so the result is never null here.
    	HierarchicalNode parent = addParent(child, true);
		return new AddParentEdit(this, parent, child, parent.getSiblingIndex());
    	
	}

    /**
     * Add parent node with single child sibling
     * @param child child to place parent in between of
     * @param left where (left or right) to place the sibling child
     * @return parent node
     */
    public AddParentEdit addParentAndSibling(HierarchicalNode child, boolean left) {
    	// Only roots get a parent with a sibling; any other node yields null.
    	if (child.getParent() != null) return null;
    	HierarchicalNode parent = addParent(child, false);
    	
    	HierarchicalNode nwChild = new HierarchicalNode(this);
    	// Left puts the new child at index 0, otherwise it is appended after the existing child.
    	if (left)
    		parent.addChild(nwChild, 0);
    	else
    		parent.addChild(nwChild);
    	return new AddParentEdit(this, parent, child, parent.getSiblingIndex());
	}

    /**
     * Add sibling to an existing sibling
     * @param child existing sibling
     * @param left where to place sibling
     * @return added sibling
     */
	public AddChildEdit addSibling(HierarchicalNode child, boolean left) {
		HierarchicalNode parent = child.getParent();
		if (parent == null) return null;
		HierarchicalNode nwChild = new HierarchicalNode(this);
		int idx = child.getSiblingIndex();
		// A right sibling goes directly after the given child.
		if (!left) idx++;
		parent.addChild(nwChild, idx);
		return new AddChildEdit(this, parent, nwChild, idx);
	}

	/**
     * Add a new empty tree to model
     * @return newly added tree
     */
    public AddTreeEdit addTree() {
    	HierarchicalNode tree = new HierarchicalNode(this);
    	return addTree(tree);
    }
    
    /**
     * Add an existing tree to model. Note that this removed the node, and its
     * children from any other models!
     * @param childNode tree to add
     * @return newly added tree
     */
    public AddTreeEdit addTree(HierarchicalNode childNode) {
    	// Detaches the node, so it is a root only of this model.
    	if (childNode.hasParent())
    		this.removeChild(childNode);
    	childNode.setParent(null);
    	roots.add(childNode);
    	//give an empty tree two children
    	AddChildEdit addChildEdit = null;
    	// A childless tree gets two leaves; that step is recorded in the returned edit.
    	if (!childNode.hasChildren()) {
    		addChildEdit = addTwoChildren(childNode);
    	}
    	return new AddTreeEdit(this, childNode, addChildEdit);
    }
    
    /**
     * Add an existing tree to model at an index
     * @param childNode tree to add
     * @param idx index to place tree at
     * @return newly added tree
     */
    public AddTreeEdit addTree(HierarchicalNode childNode, int idx) {
    	// The index is clamped, e.g. -2 becomes 0 and anything at or past the end appends. Unlike
    	// addTree(node), this does not detach the node or add children.
    	if (idx < 0) idx = 0;
    	if (idx >= roots.size()) roots.add(childNode);
    	else roots.add(idx, childNode);
    	return new AddTreeEdit(this, childNode);
    }
    
    /**
     * Add two child branches to an empty node
     * @param node node to add two children to
     * @return edit object
     */
    public AddChildEdit addTwoChildren(HierarchicalNode node) {
    	HierarchicalNode c1 = new HierarchicalNode(this);
    	HierarchicalNode c2 = new HierarchicalNode(this);
        node.addChild(c1);
    	node.addChild(c2);
    	return new AddChildEdit(this, node, c1, c2);
    }

    /**
     * Synchronize model with empty model
     * @return an edit with all changes
     */
	public CompoundEdit clearModel() {
		CompoundEdit ce = new CompoundEdit();
		// Removal goes through the iterators, so the loops do not hit concurrent modification.
		Iterator<HierarchicalNode> nodeIt = roots.iterator();
		while (nodeIt.hasNext()) {
			HierarchicalNode root = nodeIt.next();
			nodeIt.remove();
			ce.addEdit(new RemoveTreeEdit(this, root));
		}
		Iterator<HierarchicalObject> annoIt = annotations.iterator();
		while (annoIt.hasNext()) {
			HierarchicalObject anno = annoIt.next();
			annoIt.remove();
			ce.addEdit(new RemoveAnnotationEdit(this, anno));
		}
		// The model always ends with one fresh tree that has two leaves, all inside one undo step.
		ce.addEdit(addTree());
		ce.end();
		return ce;
	}
    
	/**
	 * Copy the children of a node (with their branch styles) to another node
	 * @param node node to add the copies to
	 * @param tempNode node whose children are copied
	 * @return undo edit
	 */
	public CompoundEdit copyChildren(HierarchicalNode node, HierarchicalNode tempNode) {
		CompoundEdit ce = new CompoundEdit();
		Iterator<HierarchicalNode> nodeIt = tempNode.getChildren().iterator();
		while (nodeIt.hasNext()) {
			HierarchicalNode childNode = nodeIt.next();
			// Each child of tempNode becomes a new node with the same content and a copy of its
			// children.
			HierarchicalNode newChildNode = new HierarchicalNode(this, childNode.getContent());
			newChildNode.copyChildren(childNode);
			ce.addEdit(addChild(node, newChildNode));
			// Only a Style tweak on the source branch is carried over to the new branch.
			if (childNode.getParent().getBranchFor(childNode).getTweakByType(Style.class) != null) {
				newChildNode.getParent().getBranchFor(newChildNode).addTweak(childNode.getParent().getBranchFor(childNode).getTweakByType(Style.class));
			}
		}
		ce.end();
		return ce;
	}

	@Override
	public void deleteObserver(Observer o) {
		super.deleteObserver(o);
		observers.remove(o);
	}
    
    /**
     * Validate all trees by executing validate() for all of their offspring
     *
     */
    public void doValidate() {
    	// Roots and annotations that fail validation are dropped from the model.
    	Iterator<? extends HierarchicalObject> it = roots.iterator();
		while (it.hasNext()) {
		    HierarchicalObject node = it.next();
		    if (!node.validate())
		    	it.remove();
		}
		it = annotations.iterator();
		while (it.hasNext()) {
		    HierarchicalObject an = it.next();
		    if (!an.validate())
		    	it.remove();
		}
	}
    
	/**
	 * Expand or collapse a node
	 * @param node node to set expanded/collapsed
	 * @return undo edit for the affected nodes
	 */
    public ExpandCollapseEdit expandCollapseNode(HierarchicalNode node) {
		// Toggles the collapsed state; the edit covers every node that collapse reports as
		// affected.
		Vector<HierarchicalNode> nodes = node.collapse(!node.isCollapsed());
		return new ExpandCollapseEdit(this, nodes);
    }
    
    /**
     * Get model's filename
     * @return filename
     */
    public File file() {
    	return fileName;
    }
    
    /**
     * Set and return model's filename
     * @param f filename of model
     * @return this model
     */
    public HierarchicalModel file(File f) {
    	fileName = f;
		return this;
	}
    
    /**
     * Ensure to remain at a higher id, in case we put back
     * an element of the model back with an old id. Other serializable
     * tools need to call this.
     * @param newId ID to fix
     */
    public void fixId(int newId) {
    	// Keeps the counter above reused ids, e.g. counter 5 with id 7 becomes 8, while id 3
    	// leaves it at 5.
    	if (currentID <= newId)
    		currentID = newId+1;    	
    }
    
    /**
     * Get all non tree annotations
     * @return annotations
     */
    public List<HierarchicalObject> getAnnotations() {
		return Collections.unmodifiableList(annotations);
	}

	/**
     * Get branch
     * @param id object's ID number
     * @return hierarchical object that corresponds with id
     */
    public HierarchicalBranch getBranchById(int id) {
        for (HierarchicalNode root: roots) {
            HierarchicalBranch branch = root.getBranchById(id);
            if (branch != null) {
                return branch;
            }
        }
        return null;
    }
    
    /**
     * Generate a new unique ID
     * @return new unique ID
     */
    public int getID() {
        // Returns the current value and then advances it, so consecutive calls never repeat.
        return currentID++;
    }
    
    /**
     * Get node
     * @param id object's ID number
     * @return hierarchical object that corresponds with id
     */
    public HierarchicalNode getNodeById(int id) {
        for (HierarchicalNode root: roots) {
            HierarchicalNode child = root.getChildById(id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Get object
     * @param id object's ID number
     * @return hierarchical object that corresponds with id
     */
    public HierarchicalObject getObjectById(int id) {
    	// Annotations are searched first, then nodes, then branches; the first match wins.
    	for (HierarchicalObject obj: annotations) {
    		if (obj.getId() == id)
    				return obj;
    	}
    	HierarchicalObject obj = getNodeById(id);
    	if (obj != null)
    		return obj;
        return getBranchById(id);
    }

	/**
     * Get observers
     * @return observers
     */
    public ArrayList<Observer> getObservers() {
        return observers;
    }
    
    /**
     * Get all root nodes
     * @return root nodes
     */
    public List<HierarchicalNode> getRootNodes() {
        // Read-only view of the live list; changes made through the model show through it.
        return Collections.unmodifiableList(roots);
    }
    
    /**
     * Get model user setting for a key
     * @return model user settings
     */
    public Serializable getSetting(String key) {
    	return settings.get(key);
    }

	/**
     * Check for unsaved changes
     * @return model has changed since last save
     */
    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Move a node to a new location
     * @param child child to move
     * @param idx new index of child
     */
    public MoveChildEdit moveChild(HierarchicalNode child, int idx) {
    	HierarchicalNode parent = child.getParent();
    	// The child must have a parent. idx is the position after the branch has been taken out.
    	HierarchicalBranch branch = parent.getBranchFor(child);
    	if (branch == null) return null;
    	// The old position is recorded before the move so it can be undone.
    	int from = child.getSiblingIndex();
    	parent.getBranches().remove(branch);
    	parent.getBranches().add(idx, branch);
    	return new MoveChildEdit(this, child, from);
	}

    /**
     * Pendle node
     * @param node node to pendle
     */
	public void pendleNode(HierarchicalNode node) {
		node.pendle(true);
	}
    
    /**
     * Remove an annotation
     * @param an annotation
     * @return undoable edit
     */
    public RemoveAnnotationEdit removeAnnotation(HierarchicalObject an) {
    	// Returns null when the annotation is not in the model.
    	if (!annotations.remove(an))
    		return null;
    	return new RemoveAnnotationEdit(this, an);
    }

    /**
     * Remove a single branch
     * @param branch branch to delete
     */
    public RemoveBranchEdit removeBranch(HierarchicalBranch branch) {
    	HierarchicalNode parent = branch.getParent();
    	HierarchicalNode child = branch.getChild();
    	if (parent == null || child == null)
    		return null;
    	int idx = child.getSiblingIndex();
    	parent.removeBranch(branch);
    	// The detached child becomes a tree of its own, gaining two leaves if it has no children.
    	AddTreeEdit addTreeEdit = addTree(child);
    	return new RemoveBranchEdit(this, branch, parent, idx, addTreeEdit);
    }
    
    /**
     * Remove a child and complement parent
     * @param child child and node to remove
     * @return undo edit
     */
	public CompoundEdit removeChildAndComplement(HierarchicalNode child) {
		CompoundEdit ce = new CompoundEdit();
		// The parent is read before removeChild clears the child's parent link.
		HierarchicalNode parent = child.getParent();
		ce.addEdit(removeChild(child));
		// One child is added back only if the parent is a root left with no children.
		CompoundEdit complementEdit = complementNode(parent, 1);
		if (complementEdit != null)
			ce.addEdit(complementEdit);
		ce.end();
		return ce;
	}
	
	/**
	 * Complement a node if leaf node and root of tree
	 * @param parent node to complement
	 * @param count number of children to add
	 * @return undo edit. null if no change was made.
	 */
	public CompoundEdit complementNode(HierarchicalNode parent, int count) {
		// Only a childless root is filled; otherwise nothing changes and null is returned.
		if (parent.isRoot() && !parent.hasChildren()) {
			CompoundEdit ce = new CompoundEdit();
			for (int i = 0; i < count; i++)
				ce.addEdit(addChild(parent, new HierarchicalNode(this), i));
			ce.end();
			return ce;
		}
		return null;
	}

	
	/**
     * Remove a single child (doesn't complement parent!)
     * @param child child to delete
     */
    public RemoveChildEdit removeChild(HierarchicalNode child) {
    	if (child.getParent() == null) return null;
    	HierarchicalNode parent = child.getParent();
    	int idx = child.getSiblingIndex();
    	parent.removeChild(child);
        child.setParent(null);
        return new RemoveChildEdit(this, child, parent, idx);
    }
    
    /**
     * Remove all children and produce a single undo step
     * @param node node to remove children from
     * @return undo edit
     */
    public CompoundEdit removeChildren(HierarchicalNode node) {
    	CompoundEdit ce = new CompoundEdit();
		// All removals end up in a single compound edit.
		Vector<HierarchicalNode> children = node.getChildren();
		for (HierarchicalNode child : children)
			ce.addEdit(removeChild(child));
		ce.end();
		return ce;
	}

	/**
	 * Remove node and complements of parent/root
	 * @param node node to remove
	 * @return undo edit
	 */
	public UndoableEdit removeNode(HierarchicalNode node) {
		// Roots are removed as whole trees; other nodes are removed and their root parent is
		// refilled.
		if (node.isRoot())
			return removeTree(node);
		else
			return removeChildAndComplement(node);
	}

    /**
     * Executes removePregnancies for every root node
     *
     */
    public void removePregnancies() {
    	for (HierarchicalNode node : roots)
    		removePregnanciesTree(node);
		
	}
    
    /**
     * Remove a tree from the model
     * @param tree tree to remove
     */
    public RemoveTreeEdit removeTree(HierarchicalNode tree) {
    	// The edit is built before removal; a node that is not a root yields null.
    	RemoveTreeEdit edit = new RemoveTreeEdit(this, tree);
    	if (!roots.remove(tree))
        	return null;
    	return edit;
    }

    /**
	 * Replace a node by a new node. If target has no parent, it is a root
	 * node; the new node takes its place as a tree and gets two leaf nodes
	 * if it has no children.
	 * @param target target node to remove
	 * @param nwNode new node (with children) to add
	 * @return undo edit
	 */
	public UndoableEdit replaceNode(HierarchicalNode target, HierarchicalNode nwNode) {
		HierarchicalNode parent = target.getParent();
		if (parent == null) {
			CompoundEdit replaceNodeEdit = new CompoundEdit();
			// The root position is read before the target is removed.
			int targetLocation = target.getSiblingIndex();
			replaceNodeEdit.addEdit(removeNode(target));
			replaceNodeEdit.addEdit(addTree(nwNode, targetLocation));
			//add two more children if introduced tree is not valid
			CompoundEdit complementEdit = complementNode(nwNode, 2);
			if (complementEdit != null)
				replaceNodeEdit.addEdit(complementEdit);
			replaceNodeEdit.end();
			return replaceNodeEdit;
		}
		// The existing branch is kept and only its child changes, so the branch style and shape
		// stay.
		HierarchicalBranch branch = parent.getBranchFor(target);
		nwNode.setParent(target.getParent());
		branch.setChild(nwNode);
		return new ReplaceNodeEdit(this, target, nwNode);
	}
	
    /**
     * Reset dirty flag
     * @param dirty new dirty flag
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    /**
     * Set model user setting for a key
     * @param key setting key
     * @param val setting value
     * @return SettingEdit
     */
    public SettingEdit setSetting(String key, Serializable val) {
    	return setSetting(key, val, null);
    }
    
    /**
     * Set model user setting for a key and optionally for one view
     * @param key setting key
     * @param val setting value
     * @param vw view to set setting for (or null)
     * @return SettingEdit
     */
    public SettingEdit setSetting(String key, Serializable val, View vw) {
    	if (vw != null)
    		key += "-" + vw.getId();
    	// The previous value is kept in the edit for undo.
    	Serializable old = settings.get(key);
    	settings.put(key, val);
    	return new SettingEdit(this, key, old, val);
    }
    
    /**
     * MUST be called before every repaint of model
     * to ensure that repaint is spot on
     * @param upToDate new up-to-date flag
     */
    public void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
	}

	/**
     * Switch two nodes in a tree without changing the tree structure.
     * @param child node to switch with its next sibling
     */
    public SwitchNodesEdit switchNodes(HierarchicalNode child) {
    	if (!child.hasParent()) return null;
    	HierarchicalNode parent = child.getParent();
    	int size = parent.getChildren().size();
    	if (size == 1) return null;
    	//pick some sibling to show the merits of switching
    	int idx = (child.getSiblingIndex() + 1) % size;
    	HierarchicalNode other = parent.getChildren().get(idx);
    	return switchNodes(child, other);
	}
    
    /**
     * Switch two nodes in a tree without changing the tree structure
     * @param c1 node to switch
     * @param c2 node to switch
     */
    public SwitchNodesEdit switchNodes(HierarchicalNode c1, HierarchicalNode c2) {
    	HierarchicalNode parent = c1.getParent();
    	// Nodes with different parents are not switched; indices are recorded before the switch
    	// for undo.
    	if (parent != c2.getParent()) return null;
    	SwitchNodesEdit edit = new SwitchNodesEdit(this, parent, c1, c1.getSiblingIndex(), c2, c2.getSiblingIndex());
    	parent.switchChildren(c1, c2);
    	return edit;
    }

    /**
     * Update model and force display:
     * 1) Validate all constituents
     * 2) Notify observers
     *
     */
    public void update() {
        // Leaves the dirty flag unchanged but validates and notifies.
        update(null, true);
    }

	/**
	 * MUST be checked before every repaint of model
	 * to ensure that repaint is going to be spot on
	 * @return model is up to date
	 */
	public boolean isUpToDate() {
		return upToDate;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	public boolean isCentered() {
		return centered;
	}
}
