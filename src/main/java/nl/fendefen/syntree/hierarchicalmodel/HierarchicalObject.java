/*
 * Base type for model objects that carry an id issued or registered by their model and a list of
 * tweaks. addTweak keeps at most one tweak per exact class by replacing any earlier tweak of that
 * class, and getTweakByType and removeTweaksByType look tweaks up by that same exact class.
 * validate counts an object as valid only while the model still resolves its id.
 */
package nl.fendefen.syntree.hierarchicalmodel;

import java.io.Serializable;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Tweak;

public abstract class HierarchicalObject implements Serializable
{

	private static final long serialVersionUID = -2212230333530491106L;

	protected int id;

	protected HierarchicalModel model = null;
	/**
	 * all tweaks that are applied to this object
	 */
	protected Vector<Tweak> tweaks;

	protected HierarchicalObject(HierarchicalModel model)
	{
		this.model = model;
		// The model issues the id; validate later finds this object again by the same id.
		this.id = model.getID();
		this.tweaks = new Vector<Tweak>();
	}

	/**
	 * use this constructor for objects that already should have an id
	 *
	 * @param model
	 * @param id
	 */
	protected HierarchicalObject(HierarchicalModel model, int id)
	{
		this.model = model;
		this.id = id;
		this.tweaks = new Vector<Tweak>();
		model.fixId(id);
	}

	/*
	 * ************ basic actions
	 */
	public synchronized void addTweak(Tweak tweak)
	{
		if (tweak == null)
			return;
		// The lookup compares exact classes, so a tweak of a subclass sits beside one of its
		// superclass instead of replacing it; the new tweak always goes to the end.
		Tweak old = getTweakByType(tweak.getClass());
		if (old != null)
		{
			tweaks.remove(old);
		}
		tweaks.add(tweak);
	}

	public void addTweaks(Vector<Tweak> tweaks)
	{
		for (Tweak tweak : tweaks)
		{
			addTweak(tweak);
		}
	}

	public abstract void delete();

	public int getId()
	{
		return id;
	}

	public HierarchicalModel getModel()
	{
		return model;
	}

	public synchronized Tweak getTweakByType(Class type)
	{
		// The first tweak whose runtime class equals the given type wins; there is no instanceof
		// match, and null is returned when nothing matches.
		for (Tweak t : tweaks)
		{
			if (t.getClass().equals(type))
			{
				return t;
			}
		}
		return null;
	}

	public Vector<Tweak> getTweakCopies()
	{
		Vector<Tweak> tweaks = getTweaks();
		Vector<Tweak> copies = new Vector<Tweak>();
		// Each tweak is copied through createCopy into a new vector, so the result is independent
		// of this object's list.
		for (Tweak tweak : tweaks)
		{
			copies.add(tweak.createCopy());
		}
		return copies;
	}

	public Vector<Tweak> getTweaks()
	{
		// Returns the live list itself, so callers that change it change this object's tweaks.
		return tweaks;
	}

	public synchronized void removeTweaksByType(Class type)
	{
		// When no tweak matches, remove receives null and finds nothing, because addTweak never
		// stores null.
		tweaks.remove(getTweakByType(type));
	}

	@Override
	public String toString()
	{
		return super.toString() + "#" + getId();
	}

	/**
	 * Overwrite this to add (additional) validation
	 *
	 * @return
	 */
	public synchronized boolean validate()
	{
		boolean ret = model.getObjectById(getId()) != null;
		return ret;
	}
}
