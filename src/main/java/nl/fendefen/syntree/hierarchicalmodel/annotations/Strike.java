package nl.fendefen.syntree.hierarchicalmodel.annotations;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;

/*
 * A strike (a line or cross drawn over an element).
 */
public class Strike extends Annotation {
	private static final long serialVersionUID = 5330632417336556206L;

	/**
	 * Possible strikes' styles.
	 */
	public enum StrikeStyles {
		/**
		 * A single line.
		 */
		Line,
		/**
		 * A double line.
		 */
		DoubleLine,
		/**
		 * A cross.
		 */
		Cross,
		/**
		 * A circled line.
		 */
		CircledLine;
		
		@Override
		public String toString()	{
			switch (this)	{
				// These labels differ from the constant names. name() and valueOf still use the
				// constant names.
				case CircledLine: return "circled line";
				case Cross: return "cross";
				case DoubleLine: return "double line";
				case Line: return "single line";
				default: return "?";
			}
		}
	}
	
	/**
	 * A new strike defaults to a circled line drawn south to north.
	 */
	private StrikeStyles style = StrikeStyles.CircledLine;
	private boolean northSouth = false;
	
	/**
	 * Constructor
	 * @param model		The HierarchicalModel associated with the strike.
	 * @param pos		The position from which it extends.
	 */
	public Strike(HierarchicalModel model, Position pos) {
		super(model);
		// The position is stored but not registered as a tweak here. createCopy registers it on
		// the copy.
		this.pos = pos;
	}
	
	/**
	 * Constructor
	 * @param model		The HierarchicalModel associated with the strike.
	 * @param pos		The position from which the strike extends.
	 * @param style		The style of the strike.
	 */
	public Strike(HierarchicalModel model, Position pos, StrikeStyles style) {
		this(model, pos);
		this.style = style;
	}
	
	@Override
	public void delete() { }

	/**
	 * Reverse the direction of the strike.
	 * @return	The strike.
	 */
	public Strike flip()	{
		// Toggles the direction, so two calls restore the original.
		this.northSouth = !this.northSouth;
		return this;
	}
	
	/**
	 * Get whether the strike must be drawn from north (top) to south (bottom), rather than vice versa.
	 * @return	True iff the strike must be drawn mainly top-down.
	 */
	public boolean northSouth() { return this.northSouth; }
	
	/**
	 * Set whether the strike must be drawn from north (top) to south (bottom), rather than vice versa.
	 * @param b		True iff the strike must be drawn mainly top-down.
	 * @return		The strike.
	 */
	public Strike northSouth(boolean b)	{
		this.northSouth = b;
		return this;
	}
	
	/**
	 * Get the position from which the strike extends.
	 * @return	The position of the strike.
	 */
	public Position pos() { return this.pos; }
	
	/**
	 * Set the position from which the strike extends.
	 * @param pos	The desired position of the strike.
	 * @return		The strike.
	 */
	public Strike pos(Position pos)	{
		this.pos = pos;
		return this;
	}
	
	/**
	 * Get the style of the strike.
	 * @return	Its style.
	 */
	public StrikeStyles style() { return this.style; }
	
	/**
	 * Set the style of the strike.
	 * @param s	The desired style of the strike.
	 * @return	The strike.
	 */
	public Strike style(StrikeStyles s) {
		this.style = s;
		return this;
	}
	
	@Override
	public Annotation createCopy() {
		Position posCopy = pos.createCopy();
		Strike newStrike = new Strike(this.model, posCopy, this.style());
		// The copied position is registered as a tweak of the new strike.
		newStrike.addTweak(posCopy);
		// A copy of the Style is added, so changing its colour or thickness affects only one
		// strike.
		newStrike.addTweak(getTweakByType(Style.class) == null ? null : getTweakByType(Style.class).createCopy());
		newStrike.northSouth = this.northSouth;
		return newStrike;
	}
}
