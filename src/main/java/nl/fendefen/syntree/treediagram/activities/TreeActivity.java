package nl.fendefen.syntree.treediagram.activities;

/**
 * TreeActivity is an interface for classes which are able to perform an activity on a {@link nl.fendefen.syntree.treediagram.TreeView}.
 */
public interface TreeActivity {

	/**
	 * Start this activity.
	 */
	public void start();
	
	/**
	 * Pauses this activity.
	 */
	public void pause();
	
	/**
	 * Resumes this activity.
	 */
	public void resume();
	
	/**
	 * Cancels this activity.
	 */
	public void cancel();
	
	/**
	 * Ends this activity.
	 */
	public void end();
	
	/**
	 * Arms this activity with an object.
	 * @param armer The object to be armed
	 */
	public void prepare(Object armer);
	
}
