package nl.fendefen.syntree.hierarchicalmodel.annotations;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;

/*
 * A unique hierarchical object, which can exist independently from other objects within the hierarchical model
 */
public abstract class Annotation extends HierarchicalObject {
	/**
	 * Position of the object.
	 */
	protected Position pos;
	
	/**
	 * The pos field is left null here; each concrete subclass assigns it in its own constructor.
	 */
	protected Annotation(HierarchicalModel model) {
		super(model);
	}
	
	@Override
	public abstract void delete();
	
	/**
	 * Create a deep copy of this object.
	 * @return	An object that is such a copy
	 */
	public abstract Annotation createCopy();
}
