package nl.fendefen.syntree.bracketstructure;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Tweak;

/**
 * A Pregnancy object contains the characteristics of a placeholder node:
 * its child rank, whether it was created from an opening bracket, and
 * whether it represents a parent node.
 */
public class Pregnancy implements 
		Tweak {
	/**
	 * This value is kept fixed so that serialized tweaks stay readable when the class changes.
	 */
	private static final long serialVersionUID = -127833952061532814L;

	private int childRank;
	private boolean bracketOpen;
	private boolean parent;
	
	// Constructors
	/**
	 * Constructs an object that capsulates characteristics for a new 
	 * placeholder node needed in {@link BracketController} DFS invocations
	 * @param childRank an {@code int} indicating the order in the then
	 * children of the tree
	 * @param bracketOpen a {@code boolean} indicating if this was an
	 * opening bracket
	 * @param parent a {@code boolean} indicating if this is a parent node
	 */
	public Pregnancy(int childRank, boolean bracketOpen, boolean parent) {
		// No setter changes these fields after construction, so a Pregnancy keeps its values for
		// its whole lifetime.
		this.childRank = childRank;
		this.bracketOpen = bracketOpen;
		this.parent = parent;
	}
	
	// Getters
	
	/**
	 * Gets the child rank of the {@code HierarchicalNode} this pregnancy
	 * represents.
	 * @return an {@code int}
	 */
	public int getChildRank() {
		return childRank;
	}
	
	/**
	 * Returns {@code true} if this pregnancy object represents a
	 * node which is an opening bracket first.
	 * @return a {@code boolean}
	 */
	public boolean isBracketOpen() {
		return bracketOpen;
	}

	/**
	 * Returns {@code true} if this pregnancy represents a parent node.
	 * @return a {@code boolean}
	 */
	public boolean isParent() {
		return parent;
	}
	
	/**
	 * Returns a proper {@code String} representation of this object.
	 * @return a {@code String}
	 */
	public String toString() {
		return "childrank:" + childRank + " bracketOpen:" + bracketOpen + 
				" parent:" + parent;
	}

	/**
	 * @see nl.fendefen.syntree.hierarchicalmodel.annotations.Tweak#createCopy()
	 */
	@Override
	public Pregnancy createCopy() {
		// All fields are primitives, so the copy is fully independent of this object.
		return new Pregnancy(childRank, bracketOpen, parent);
	}
}
