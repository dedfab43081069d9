package nl.fendefen.syntree.mainview.components;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Action;

/**
 * A tree of actions, used to make menus and panels of menu items and buttons.
 */
public class ActionGroup implements Iterable<ActionGroup> {
    /** This action is a leaf node. */
    public Action act;

    /** Title and children of a non-leaf node; used only if act == null. */
    public String title;
    /**
     * A node is a leaf when act is non-null. Otherwise subs holds its children.
     */
    public Vector<ActionGroup> subs;

    /** Create a leaf node */
    public ActionGroup(Action act) {
        this.act = act;
        this.title = null;
        this.subs = null;
    }

    /** Create a non-leaf node */
    public ActionGroup(String title, Vector<ActionGroup> subs) {
        this.act = null;
        this.title = title;
        this.subs = subs;
    }

    /** Create a non-leaf node, with leaf nodes as direct children. */
    public ActionGroup(String title, Vector<Action> subs, boolean fuckJava) {
        // The boolean only tells this overload apart from the Vector<ActionGroup> one, since both
        // vectors erase to the same type. Its value is ignored.
        this.act = null;
        this.title = title;

        Vector<ActionGroup> ag = new Vector<>();
        for (Action act : subs) {
            ag.add(new ActionGroup(act));
        }
        this.subs = ag;
    }

    /**
     * A leaf that gets a child turns into a non-leaf whose first child is a leaf holding its
     * former action. The title is taken only when subs was null; later calls ignore it.
     */
    public ActionGroup add(String title, ActionGroup ag) {
        if (this.subs == null) {
            this.subs = new Vector<>();
            if (this.act != null) {
                subs.add(new ActionGroup(this.act));
                this.act = null;
            }
            this.title = title;
        }
        subs.add(ag);

        return this;
    }

    public ActionGroup add(String title, Action act) {
        return add(title, new ActionGroup(act));
    }

    public ActionGroup addAll(String title, Collection<ActionGroup> ags) {
        for (ActionGroup ag : ags)
            add(title, ag);
        return this;
    }


    /**
     * Removes a specific action from this ActionGroup
     * @param act
     * 		action to be removed.
     * @return 
     * 		the ActionGroup used
     */
    public ActionGroup removeAction(Action act){
    	// Returns null when this node is itself the action, so the caller has to drop the node.
    	// Otherwise only direct children are removed, not deeper descendants.
    	if(this.isAction(act)){
    		return null;
    	}

        if(this.subs != null){
        	Iterator<ActionGroup> agit = this.subs.iterator();
        	while(agit.hasNext()){
        		ActionGroup ag = agit.next();
        		if(ag.isAction(act)){
        			agit.remove();
        		}
        	}
        }
        return this;
    }

    public boolean isAction(Action act) {
        // A null act never matches. An equal action counts as well as the same instance.
        return this.act != null && (this.act == act || this.act.equals(act));
    }

    /**
     * Leaves are taken as they are and non-leaves contribute their children. a's entries come
     * before b's, and the titles of a and b are dropped.
     */
    public static ActionGroup merge(String title, ActionGroup a, ActionGroup b) {
        Vector<ActionGroup> subs = new Vector<>();
        if (a.act != null)
            subs.add(a);
        else {
            subs.addAll(a.subs);
        }
        if (b.act != null)
            subs.add(b);
        else {
            subs.addAll(b.subs);
        }

        return new ActionGroup(title, subs);
    }

    /**
     * This iterator traverses the hierarchy by height 1.
     */
    public Iterator<ActionGroup> iterator() {
        // Yields direct children only. A leaf yields once, as a new leaf wrapping the same action,
        // and next() after that returns null.
        return new Iterator<ActionGroup>() {

            private boolean done = false;
            private Iterator<ActionGroup> subIt = null;

            @Override
            public boolean hasNext() {
                if (act != null) {
                    // a leaf yields itself once; next() marks it as done
                    return !done;
                }

                if (subs != null) {
                    if (subIt == null)
                        subIt = subs.iterator();
                    return subIt.hasNext();
                }

                // not even a sub
                return false;
            }

            @Override
            public ActionGroup next() {
                if (act != null) {
                    if (done)
                        return null;
                    else {
                        done = true;
                        return new ActionGroup(act);
                    }
                }

                if (subs != null) {
                    if (subIt == null)
                        subIt = subs.iterator();
                    return subIt.next();
                }

                // not even a sub
                return null;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove() not supported on ActionGroup");
            }
        };
    }
}
