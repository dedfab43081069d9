package nl.fendefen.syntree.hierarchicalmodel.annotations;

import java.util.Vector;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position.Pnt;

/*
 * An Annotation which draws a line between two references or at a defined location.
 * It can consist of more than a single segment.
 */
public class Line extends Annotation {
	private static final long serialVersionUID = -1745227123929187554L;
	
	private static class Pair<A, B> {
		public A a;
		public B b;
		
		public Pair(A a, B b) {
			this.a = a;
			this.b = b;
		}
	}
	
	/**
	 * Indicates the absence of a curving around the middle of the line (or segment).
	 */
	public static final int CURVE_NONE = 0;
	
	/**
	 * Indicates that in the middle of the line (or each segment) a quadratic curving must
	 * be inserted.
	 */
	public static final int CURVE_QUADRATIC = 2;

	/**
	 * Indicates that in the middle of the line (or each segment) a cubic curving must
	 * be inserted.
	 */
	public static final int CURVE_CUBIC = 3;
	
	private int curving = CURVE_NONE;
	
	/**
	 * Constructor
	 * @param model	The HierarchicalModel that is associated with this Line.
	 * @param pos	A position, which can (but does not have to) consist of primary and
	 * 				auxiliary points (in the sequencing of primary-aux-aux-primary-aux etc).
	 */
	public Line(HierarchicalModel model, Position pos) {
		super(model);
		this.pos = pos;
		this.addTweak(this.pos);
	}
	
	/**
	 * Constructor
	 * @param model				The HierarchicalModel that is associated with the line
	 * @param positions			A series of primary points (linked), which can have arbitrary anchor
	 * 							points
	 */
	public Line(HierarchicalModel model, Pnt... positions) {
		this(model, createPosition(positions));
	}
	
	/**
	 * Returns an auxiliary point anchored to prev. It sits at the midpoint of prev to nxt, pushed
	 * sideways by delta. For prev (0,0) and nxt (8,0): x=4, y=0, atan2 gives 0, so angl is PI. The
	 * result is (4, -delta) relative to prev, where delta = max(2, tv-line-aux-offset).
	 */
	private Pnt addAux(Pnt prev, Pnt nxt) {
		float x = (nxt.getAbsX() - prev.getAbsX()) / 2f;
		float y = (nxt.getAbsY() - prev.getAbsY()) / 2f;
		float delta = Math.max((float)(Math.sqrt(x * x + y * y) / 2.0), ((Float)Settings.get("tv-line-aux-offset", model)).floatValue());
		float angl = (float)(Math.PI - Math.atan2(y, x));
		x = (float)(x + delta * Math.sin(angl));
		y = (float)(y + delta * Math.cos(angl));
		return new Pnt(prev, null, x, y, false);
	}

	/**
	 * The first and last points are never touched by the loop bounds. Auxiliary points are always
	 * re-anchored to the preceding primary. A primary keeps an existing anchor and only gets the
	 * previous primary if it has none.
	 */
	private void fixAnchors()	{
		if (pos.size() < 1) return; //empty
		Pnt prim = pos.get(0);
		for (int i = 1; i < pos.size() - 1; i++)	{
			Pnt p = pos.get(i);
			if (p.primary())	{
				if (p.anchor() == null) p.anchor(prim);//leave if not null
				prim = p;
			}
			else p.anchor(prim);//enforce
		}
	}
	
	/**
	 * Returns the list index of the prim-th primary after index 0, counting from 0. This is the
	 * primary that ends segment prim. Returns -1 when there are fewer primaries.
	 */
	private int findPrim(Position pos, int prim) {
		int ret = 0;
		for (int i = 1; i < pos.size(); i++)	{
			Pnt p = pos.get(i);
			if (p.primary())	{
				if (ret == prim) return i;
				else ret++;
			}
		}
		return -1;
	}

	/**
	 * nw is a CURVE_* value, and each segment should hold nw - 1 auxiliary points. CURVE_NONE
	 * gives -1, so every auxiliary point is removed. CURVE_QUADRATIC gives one per segment and
	 * CURVE_CUBIC gives two. Changes are collected first so the list is not altered while it is
	 * being indexed.
	 */
	private void upgradeCurving(int nw)	{
		int cntAux = 0, cntPrim = 0, aux = nw - 1;
		if (pos.size() < 1) return; //empty
		Pnt prim = pos.get(0);
		Vector<Pnt> removals = new Vector<Pnt>();
		Vector<Pair<Integer, Pnt>> addals = new Vector<Pair<Integer, Pnt>>();
		System.out.println("Lin uC: " + pos.size() + " / " + aux);
		for (int i = 1; i < pos.size(); i++)	{
			Pnt p = pos.get(i);
			if (!p.primary())	{
				if (cntAux >= aux)	{
					removals.add(p);
				}
				else cntAux++;
			}
			else	{
				while (cntAux < aux)	{
					addals.add(new Pair<Integer, Pnt>(cntPrim, addAux(prim, p)));
					cntAux++;
				}
				cntPrim++;
				cntAux = 0;
				prim = p;
			}
		}
		// Removals go first, so findPrim counts primaries in the trimmed list. Only auxiliary
		// points are removed, so segment numbers stay valid.
		for (Pnt p : removals) pos.remove(p);
		for (Pair<Integer, Pnt> p : addals) pos.add(findPrim(pos, p.a), p.b);
		fixAnchors();
	}
	
	@Override
	public void delete() { 	}
	
	/**
	 * Get the type of curving indicated for the line or its segments.
	 * @return	A CURVE_* type.
	 */
	public int getCurving() {
		return curving;
	}
	
	/**
	 * Get the points of the line.
	 * @return	The positions.
	 */
	public Position getPos() {
		return pos;
	}
	
	/**
	 * Set the curving of the line or its segments.
	 * @param curving	A CURVE_* type.
	 * @return			The line.
	 */
	public Line setCurving(int curving) {
		// The points are adjusted before the field changes. upgradeCurving reads its argument, not
		// this.curving.
		this.upgradeCurving(curving);
		this.curving = curving;
		return this;
	}
	
	/**
	 * Set the positions of the line or its segments.
	 * @param pos	A position, which consists of multiple primary points, which can themselves
	 * 				have arbitrary anchor points.
	 * @return		The line.
	 */
	public Line setPos(Position pos) {
		this.pos = pos;
		return this;
	}
	
	@Override
	public boolean validate() {
		// As a side effect, this brings the auxiliary points in line with the current curving. The
		// line is valid only with at least two points.
		upgradeCurving(this.getCurving());
		boolean ret = pos.size() >= 2;
		return ret;
	}
	
	private static Position createPosition(Pnt... positions) {
		Position ret = new Position();
		for(Pnt p : positions) ret.add(p);
		return ret;
	}
	
	@Override
	public Annotation createCopy() {
		Position posCopy = pos.createCopy();
		Line lineCopy = new Line(this.model, posCopy);
		lineCopy.curving = this.curving;
		lineCopy.addTweak(posCopy);
		lineCopy.addTweak(getTweakByType(Style.class).createCopy());
		lineCopy.addTweak(getTweakByType(ArrowHead.class).createCopy());
		return lineCopy;
	}
}
