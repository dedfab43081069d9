package nl.fendefen.syntree.hierarchicalmodel.annotations;

/*
 * This Tweak translates the tree while keeping the additional elements
 * (e.g. annotations) intact.
 */
public class TreeOffset implements Tweak {
	private static final long serialVersionUID = 2497226742629558230L;
	
	/**
	 * Horizontal offset.
	 */
	public float x;
	
	/**
	 * Vertical offset.
	 */
	public float y;
	
	/**
	 * Constructor.
	 * @param x		Horizontal offset.
	 * @param y		Vertical offset.
	 */
	public TreeOffset(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public TreeOffset createCopy() {
		// The offsets are primitives, so the copy is fully independent of the original.
		return new TreeOffset(x, y);
	}
}
