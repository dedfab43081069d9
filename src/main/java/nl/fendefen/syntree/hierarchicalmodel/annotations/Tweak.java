package nl.fendefen.syntree.hierarchicalmodel.annotations;

import java.io.Serializable;

/*
 * An interface which enables making a deep copy of a class.  Used in HierarchicalObject.
 */
public interface Tweak extends Serializable {
	/**
	 * Create a deep copy of the tweak.  Used in HierarchicalObject.
	 * @return	The copy of the tweak.
	 */
	Tweak createCopy();
}
