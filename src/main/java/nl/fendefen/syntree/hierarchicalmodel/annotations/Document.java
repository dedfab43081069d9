package nl.fendefen.syntree.hierarchicalmodel.annotations;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/*
 * An annotation holding a document element.
 */
public class Document extends Annotation {
	private static final long serialVersionUID = 6439743273451142644L;
	
	/**
	 * Content of the document element.
	 */
	public DocumentContent content;
	
	/**
	 * Constructor
	 * @param model	The model in which the annotation resides
	 */
	public Document(HierarchicalModel model) {
		super(model);
		content = new DocumentContent();
	}
	
	@Override
	public void delete() {
		// Deleting the annotation deletes its content. Copies made by createCopy hold the same
		// content object.
		content.delete();
	}
	
	@Override
	public Annotation createCopy() {
		Document copy = new Document(model);
		// The content is shared with the original rather than copied. Only the Position tweak is
		// duplicated.
		copy.content = content;
		Position oldPosition = (Position) getTweakByType(Position.class);
		copy.addTweak(oldPosition.createCopy());
		return copy;
	}
}
