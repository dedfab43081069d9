package nl.fendefen.syntree.hierarchicalmodel.annotations;

/*
 * An arrow that can be attached to Annotations.
 */
public class ArrowHead implements Tweak {
	private static final long serialVersionUID = -5036273843205612117L;
	
	@Override
	public ArrowHead createCopy() {
		// Both flags are primitives, so the copy shares no state with the original.
		return new ArrowHead(atStart, atEnd);
	}
	
	/**
	 * Whether the arrow points to the start of the annotation.
	 */
	public boolean atStart;
	
	/**
	 * Whether the arrow points to the end of the annotation.
	 */
	public boolean atEnd;
	
	/**
	 * Constructor.
	 */
	public ArrowHead() {
		// The no-argument form points at the end only: atStart is false and atEnd is true.
		this(false);
	}
	
	/**
	 * Constructor.
	 * @param as	Whether the arrow also points to the start of the annotation (it always points to the end).
	 */
	public ArrowHead(boolean as) {
		this(as, true);
	}
	
	/**
	 * Constructor.
	 * @param as	Whether the arrow points to the start of the annotation
	 * @param ae	Whether the arrow points to the end of the annotation
	 */
	public ArrowHead(boolean as, boolean ae) {
		atStart = as;
		atEnd = ae;
	}
}
