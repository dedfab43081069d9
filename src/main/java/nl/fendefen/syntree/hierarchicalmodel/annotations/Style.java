package nl.fendefen.syntree.hierarchicalmodel.annotations;

import java.awt.Color;

/*
 * Indicates the style of an element (only its colour and thickness).
 */
public class Style implements Tweak {
	private static final long serialVersionUID = 8167385072725818579L;
	
	@Override
	public Style createCopy() {
		// Color and Integer are immutable, so sharing them keeps the copy independent.
		return new Style(this.colour, this.thickness);
	}
	
	/**
	 * Colour of the element.
	 */
	public Color colour = null;
	
	/**
	 * Thickness of the element.
	 */
	public Integer thickness = null;
	
	/**
	 * Constructor
	 * @param colour	Colour of the element.
	 * @param thickness	Thickness of the element.
	 */
	public Style(Color colour, Integer thickness) {
		this.colour = colour;
		this.thickness = thickness;
	}
	
	/**
	 * Constructor
	 */
	public Style() {
		this(null, null);
	}
	
	@Override
	public String toString()	{
		// super.toString() supplies the class name and identity hash.
		return super.toString() + "[colour=" + this.colour + ",thickness=" + this.thickness + "]";
	}
}
