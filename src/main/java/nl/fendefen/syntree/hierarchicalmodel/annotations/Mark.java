package nl.fendefen.syntree.hierarchicalmodel.annotations;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;

/*
 * An Annotation which marks an item or located in the tree diagram.
 */
public class Mark extends Annotation {
	private static final long serialVersionUID = 2287651872670094039L;

	/**
	 * Whether the mark must be drawn as a rectangle (enclosing a word)
	 * or as an underlining (if set to false).
	 */
	public boolean rectangle;
	
	/**
	 * Constructor
	 * @param m		The HierarchicalModel which the mark is associated with.
	 * @param pos	The position, which has no auxiliary points (if so, they are
	 * 				useless).  It can be arbitrarily anchored, however.
	 */
	public Mark(HierarchicalModel m, Position pos) { this(m, pos, false); }
	
	/**
	 * Constructor
	 * @param m			The HierarchicalModel which the mark is associated with.
	 * @param pos		The position, which has no auxiliary points (if so, they are
	 * 					useless).  It can be arbitrarily anchored, however.
	 * @param rect		Sets whether the mark must be drawn as an enclosing rectangle.
	 */
	public Mark(HierarchicalModel m, Position pos, boolean rect) {
		super(m);
		this.pos = pos;
		this.rectangle = rect;
		// The position is also registered as a tweak of the mark.
		this.addTweak(pos);
	}
	
	@Override
	public void delete() { }
	
	@Override
	public boolean validate() {
		// A mark is accepted whatever its position holds, even when it has no points.
		return true;
	}

	@Override
	public Annotation createCopy() {
		// The position is copied point by point and the Style through its own createCopy. The
		// rectangle flag is carried over.
		Mark newMark = new Mark(model, pos.createCopy(), this.rectangle);
		newMark.addTweak(getTweakByType(Style.class).createCopy());
		return newMark;
	}
}
