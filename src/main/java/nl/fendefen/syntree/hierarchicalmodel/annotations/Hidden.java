package nl.fendefen.syntree.hierarchicalmodel.annotations;

/*
 * A tweak which can make an object hidden in the visual representation of the HierarchicalModel associated with the object.
 */
public class Hidden implements Tweak {
	private static final long serialVersionUID = 2399150523957497363L;
	
	@Override
	public Hidden createCopy() {
		// The tweak carries no state, so a fresh instance is an exact copy.
		return new Hidden();
	}
}
