package nl.fendefen.syntree.hierarchicalmodel.annotations;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

/*
 * A path connecting several primary or auxiliary points.
 * An Annotation and some other objects have at least one Position.
 */
public class Position implements Tweak, Iterable<Position.Pnt> {
	private static final long serialVersionUID = 7277419181952172993L;
	
	/**
	 * A Pnt that is always at the center of a Position.
	 */
	public class CenPnt extends Pnt {
		private static final long serialVersionUID = -1553355731116100864L;
		private Position parent;
		
		/**
		 * Constructor.
		 * @param parent	The Position belonging to this CenPnt.
		 */
		public CenPnt(Position parent) {
			// The target is the parent's owner at creation time, and is null if no owner was set
			// yet.
			super(null, parent.owner);
			this.parent = parent;
		}
		
		@Override
		public Point2D.Float getAbs() {
			Point2D.Float ret = parent.center();
			return ret;
		}

		@Override
		public float getAbsX()  { return parent.centerX(); }

		@Override
		public float getAbsY()  { return parent.centerY(); }

		@Override
		public boolean validateDependencies(Vector<Pnt> visited) {
			// A CenPnt depends on every point of its parent. A parent point anchored to this
			// CenPnt is revisited, which yields false. Unlike Pnt, this version clears no anchor
			// itself.
			if (visited.contains(this)) return false;
			visited.add(this);
			for (Pnt p : parent) if (!p.validateDependencies(visited)) return false;
			return true;
		}
	}
	
	/**
	 * A Pnt that is a connector within a larger Position.
	 */
	public static class Pnt implements Serializable {
		private static final long serialVersionUID = 6132467482259129029L;
		
		/**
		 * Relative horizontal and vertical coordinates.
		 */
		public float x, y;
		private Pnt anchor;
		private HierarchicalObject target;
		private boolean primary = true;
		private boolean complete = true;

		/**
		 * Constructor
		 * @param a		The anchor point, whose absolute position can be derived recursively
		 * @param o		The target, whose absolute position can be derived
		 */
		public Pnt(Pnt a, HierarchicalObject o) {
			this(a, o, 0f, 0f);
		}
				
		/**
		 * Constructor
		 * @param a		The anchor point, whose absolute position can be derived recursively
		 * @param o		The target, whose absolute position can be derived
		 * @param x		The horizontal offset from its anchor.  If there is no anchor, this is the x
		 * 				coordinate in absolute terms
		 * @param y		The vertical offset from its anchor.  If there is no anchor, this is the y
		 * 				coordinate in absolute terms
		 */
		public Pnt(Pnt a, HierarchicalObject o, float x, float y) {
			this(a, o, x, y, true);
		}

		/**
		 * Constructor
		 * @param a			The anchor point, whose absolute position can be derived recursively
		 * @param o			The target, whose absolute position can be derived
		 * @param x			The horizontal offset from its anchor.  If there is no anchor, this is the x
		 * 					coordinate in absolute terms
		 * @param y			The vertical offset from its anchor.  If there is no anchor, this is the y
		 * 					coordinate in absolute terms
		 * @param primary	Sets whether the Pnt is primary
		 */
		public Pnt(Pnt a, HierarchicalObject o, float x, float y, boolean primary) {
			this.anchor = a;
			this.target = o;
			this.x = x;
			this.y = y;
			this.primary = primary;
			// If the anchor chain loops, validateDependencies clears the anchors along it, so the
			// new point may end up unanchored.
			if (a != null) this.validateDependencies(new Vector<Pnt>());
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
		}
		
		/**
		 * Return the point's anchor.
		 * @return	Its anchor point.
		 */
		public Pnt anchor() { return anchor; }

		/**
		 * Set the point's anchor.
		 * @param an	Its anchor point.
		 * @return		The point, or null if setting it would create a cyclic dependency.
		 */
		public Pnt anchor(Pnt an) {
			anchor = an;
			// On a cycle, the anchor just set has already been cleared when null is returned.
			boolean b = this.validateDependencies(new Vector<Pnt>());
			if(!b) return null;
			return this;
		}
		
		/**
		 * Create a Position containing only this point.
		 */
		public Position asComplex() { return new Position(this); }
		
		/**
		 * Create a copy of the point.
		 * @return	The copy, with the same anchor, target, offsets and primary flag.
		 */
		public Pnt createCopy()	{
			// Anchor and target are shared, not copied. A copied point whose anchor lies in the
			// same Position still hangs off the original's point.
			return new Pnt(this.anchor, this.target, this.x, this.y, this.primary);
		}
		
		/**
		 * Get the absolute coordinates derived from the point's anchors.
		 * @return	The absolute coordinates.
		 */
		public Point2D.Float getAbs() {
			// Offsets add up along the chain. Take an anchor at (10,5) with no anchor of its own,
			// and this point's x=3, y=-2: the result is (13,3).
			if (anchor == null) return new Point2D.Float(x, y);
			Point2D.Float ret = anchor.getAbs();
			ret.x += x;
			ret.y += y;
			return ret;
		}
		
		/**
		 * Get the absolute x coordinate derived from the point's anchors.
		 * @return	The absolute x coordinate.
		 */
		public float getAbsX()  { return x + (anchor == null ? 0 : anchor.getAbsX()); }

		/**
		 * Get the absolute y coordinate derived from the point's anchors.
		 * @return	The absolute y coordinate.
		 */
		public float getAbsY()  { return y + (anchor == null ? 0 : anchor.getAbsY()); }
		
		/**
		 * Get whether the point is primary or auxiliary.
		 * @return	True if the point is primary, false if auxiliary.
		 */
		public boolean primary() { return primary; }

		/**
		 * Set whether the point is primary or auxiliary.
		 * @param primary	True if the point is primary, false if auxiliary.
		 * @return			The point.
		 */
		public Pnt primary(boolean primary) {
			this.primary = primary;
			return this;
		}
		
		/**
		 * Set the fact that the point is incomplete (without an absolute position yet).
		 * Used in complex drawing situations to allow for placement (e.g. the heavy arrow head
		 * point).
		 */
		public void setIncomplete() { complete = false; }
		
		/**
		 * Get the target, if available.
		 * @return	The target (or null if none is ascribed).
		 */
		public HierarchicalObject target() { return target; }

		/**
		 * Set the target.
		 * @param o	The target.
		 * @return	The point, unless the action can introduce a cyclic dependency.
		 */
		public Pnt target(HierarchicalObject o) {
			target = o;
			// The check walks anchors only. A cycle found there clears anchors as in
			// validateDependencies.
			if (!this.validateDependencies(new Vector<Pnt>())) return null;
			return this;
		}
		
		/**
		 * Assure that the point's anchoring does not introduce a cyclic dependency.
		 * @param visited	Positions that were already determined to not introduce them.
		 * @return			True iff there are no cyclic dependencies.
		 */
		public boolean validateDependencies(Vector<Pnt> visited) {
			// On a cycle, every point on the walked chain loses its anchor, not only the one
			// closing the loop. Take A anchored to B and B anchored to A: both anchors become
			// null. visited uses equals, which Pnt does not override, so membership is by
			// identity.
			if (visited.contains(this)) return false;
			visited.add(this);
			if (anchor != null && !anchor.validateDependencies(visited)) {
				anchor = null;
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return this.getClass().getName() + "[" + x + "," + y + "," + this.anchor() + "," + target + "]";
		}

		/**
		 * Get the absolute coordinates of a Pnt.
		 * @param tv	The tree diagram in which the coordinates are desired.
		 * @return		The absolute coordinates.
		 */
		public Point2D.Float getAbs(TreeView tv) {
			// Only the first call anchors the point. Once complete is set, later calls keep that
			// anchor even if the target's drawable moves. The target must have a drawable in tv.
			if (!complete) { //arrow head points etc.: anchor to the center of the target's drawable
				Position drawablePosition = tv.getDrawable(this.target).getPos();
				this.anchor(drawablePosition.centerPos());
				complete = true;
			}
			Point2D.Float ret = getAbs();
			return ret;
		}
	}
	
	/**
	 * Created lazily and reused, so every caller of centerPos gets the same CenPnt instance.
	 */
	private Pnt centpOs;
	private ArrayList<Pnt> simples;
	private HierarchicalObject owner;
	
	/**
	 * Constructor.
	 */
	public Position() {
		this.centpOs = null;
		this.simples = new ArrayList<Pnt>();
		this.owner = null;
	}
	
	/**
	 * Constructor
	 * @param p	The initial primary point.
	 */
	public Position(Pnt p) {
		this.centpOs = null;
		this.simples = new ArrayList<Pnt>();
		this.simples.add(p);
		// The owner is taken from the first point's target and is null when that point has none.
		this.owner = p.target;
	}

	/**
	 * Constructor
	 * @param ps	The initial points (whose primary values are to be set by the caller).
	 */
	public Position(Pnt... ps) {
		this.centpOs = null;
		this.simples = new ArrayList<Pnt>();
		for(Pnt p : ps) simples.add(p);
		// With no points the owner stays null.
		if(ps.length > 0) this.owner = ps[0].target;
	}
	
	/**
	 * Constructor
 	 * @param p		Primary point, whose absolute position can be derived recursively
	 * @param o		The target, whose absolute position can be derived
	 */
	public Position(Pnt p, HierarchicalObject o) {
		this(p, o, 0f, 0f);
	}
	
	/**
	 * Constructor
	 * @param p		Primary point, whose absolute position can be derived recursively
	 * @param o		The target, whose absolute position can be derived
	 * @param x		The horizontal offset from the anchor point
	 * @param y		The vertical offset from the anchor point
	 */
	public Position(Pnt p, HierarchicalObject o, float x, float y) {
		this(new Pnt(p, o, x, y));
	}
	
	/**
	 * Get minimum and maximum x and y coordinates as an array [minX, minY, maxX, maxY].
	 * (Values are retrieved recursively.)
	 * @return	An array as indicated in the description.
	 */
	private float[] getInnerMinMax() {
		// With no points the array stays at the infinities. center() then yields NaN, and intent()
		// a negative infinite size.
		float[] ret = new float[] { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
		for (Pnt pos : this.simples) {
			Point2D.Float pnt = pos.getAbs();
			ret[0] = Math.min(ret[0], pnt.x);
			ret[1] = Math.min(ret[1], pnt.y);
			ret[2] = Math.max(ret[2], pnt.x);
			ret[3] = Math.max(ret[3], pnt.y);
		}
		return ret;
	}
	
	/**
	 * Get minimum and maximum x and y coordinates (of all elements, either position points
	 * or bounds of an underlying drawable) as an array [minX, minY, maxX, maxY].
	 * (Values are retrieved recursively.)
	 * @param tv	The tree diagram in which the coordinates are desired.
	 * @return		An array as indicated in the description.
	 */
	private float[] getOuterMinMax(TreeView tv)	{
		// Each point is treated as the centre of its target's drawable, and only the bounds' width
		// and height are used. A point at (100,50) with bounds 40x20 spans 80..120 and 40..60. A
		// missing target or drawable counts as zero size. getAbs(tv) may anchor incomplete points
		// as a side effect.
		float[] ret = new float[] { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
		for (Pnt p : this.simples)	{
			Point2D.Float pnt = p.getAbs(tv);
			Rectangle2D.Float bounds = null;
			if (p.target != null)	{
				DrawableObject dro = tv.getDrawable(p.target);
				bounds = dro == null ? null : dro.getBounds();
			}
			if (bounds == null) bounds = new Rectangle2D.Float(0, 0, 0, 0);
			ret[0] = Math.min(ret[0], pnt.x - bounds.width / 2f);
			ret[1] = Math.min(ret[1], pnt.y - bounds.height / 2f);
			ret[2] = Math.max(ret[2], pnt.x + bounds.width / 2f);
			ret[3] = Math.max(ret[3], pnt.y + bounds.height / 2f);
		}
		return ret;
	}
	
	/**
	 * Insert a point in the position at a certain index.
	 * @param i	The index where the point must be inserted.
	 * @param p	The point to insert.
	 * @return	The position.
	 */
	public Position add(int i, Pnt p) {
		// ArrayList rules apply: i must be within 0..size(), or IndexOutOfBoundsException is
		// thrown.
		this.simples.add(i, p);
		return this;
	}
	
	/**
	 * Add a point to the end of the Position.
	 * @param p	The point to add.
	 * @return	The position.
	 */
	public Position add(Pnt p) {
		this.simples.add(p);
		return this;
	}
	
	/**
	 * Gets the center coordinates of a Position in its underlying diagram.
	 * @return	The coordinates.
	 */
	public Point2D.Float center() {
		float[] minMax = getInnerMinMax();
		// This is the midpoint of the inner box. Min (0,10) and max (20,30) give (10,20).
		return new Point2D.Float(minMax[0] + (minMax[2] - minMax[0]) / 2f, minMax[1] + (minMax[3] - minMax[1]) / 2f);
	}
	
	/**
	 * Gets the center point of this Position.
	 * @return	The point which is at the center of this Position.
	 */
	public Pnt centerPos() {
		if (centpOs == null) centpOs = new CenPnt(this);
		return centpOs;
	}
	
	/**
	 * Get the horizontal position of the center of the Position.
	 * @return	Its horizontal center coordinate.
	 */
	public float centerX()	{
		// Same value as center().x, without building the min/max array. An empty position yields
		// NaN.
		float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
		for (Pnt p : this.simples)	{
			float x = p.getAbsX();
			max = Math.max(max, x);
			min = Math.min(min, x);
		}
		return min + (max - min) / 2f;
	}
	
	/**
	 * Get the vertical position of the center of the Position.
	 * @return	Its vertical center coordinate.
	 */
	public float centerY()	{
		float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
		for (Pnt p : this.simples)	{
			float y = p.getAbsY();
			max = Math.max(max, y);
			min = Math.min(min, y);
		}
		return min + (max - min) / 2f;	
	}
	
	/**
	 * Check if the Position contains a point.
	 * @param p	The point for which this is checked.
	 * @return	True iff the point belongs to the Position.
	 */
	public boolean contains(Pnt p)	{ return this.simples.contains(p); }
	
	@Override
	public Position createCopy() {
		Position ret = new Position();
		for (Pnt p : this.simples) ret.add(p.createCopy());
		// The owner is shared, and the cached centre point is not carried over; the copy creates
		// its own on demand.
		ret.owner(this.owner);
		return ret;
	}
	
	/**
	 * Get the dimensions of the Position (taking into account the dimensions of any
	 * underlying drawables).
	 * @param tv	The TreeView in which the Position is contained.
	 * @return		The dimensions of the Position.
	 */
	public Rectangle2D.Float extent(TreeView tv)	{
		float[] minMax = getOuterMinMax(tv);
		float width = minMax[2] - minMax[0];
		float height = minMax[3] - minMax[1];
		return new Rectangle2D.Float(minMax[0], minMax[1], width, height);
	}

	/**
	 * Get the first point of the Position.
	 * @return	Its first point. 
	 */
	public Pnt first() {
		// Returns null when empty, whereas get(0) throws.
		if (this.simples.size() > 0) return this.simples.get(0);
		else return null;
	}
	
	/**
	 * Get the ith point of the Position.
	 * @param i	The index of the point desired.
	 * @return	The point at the indicated index.
	 */
	public Pnt get(int i) { return this.simples.get(i); }
	
	/**
	 * Get the dimensions of the Position, using only the inner-diagram coordinates of its points.
	 * @return	The dimensions of the Position.
	 */
	public Rectangle2D.Float intent() {
		float[] minMax = getInnerMinMax();
		float width = minMax[2] - minMax[0];
		float height = minMax[3] - minMax[1];
		return new Rectangle2D.Float(minMax[0], minMax[1], width, height);
	}
	
	/**
	 * This is the live list's iterator, so removing through it alters the Position.
	 */
	@Override
	public Iterator<Pnt> iterator() { return this.simples.iterator(); }

	/**
	 * Get the associated owner.  The owner must be a HierarchicalObject.
	 * @return	Its owner.
	 */
	public HierarchicalObject owner() { return owner; }

	/**
	 * Set the owner.
	 * @param nw	The new owner.
	 * @return		The position.
	 */
	public Position owner(HierarchicalObject nw) {
		this.owner = nw;
		return this;
	}

	/**
	 * Remove a Pnt from the Position if it is in it.  If it is not, the Position is not altered.
	 * @param p		The Pnt which must be removed.
	 * @return		True iff the Pnt was in the Position.
	 */
	public boolean remove(Pnt p) { return this.simples.remove(p); }
	
	/**
	 * Get the number of points in the Position.
	 * @return	The number of points in the Position.
	 */
	public int size() { return this.simples.size(); }
}
