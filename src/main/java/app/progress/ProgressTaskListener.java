package app.progress;

/**
 * Told by a ProgressTaskDialog when its task has finished or was cancelled.
 */
public interface ProgressTaskListener {

  /**
   * Called once the task is done (or cancelled by the user).
   * @param task the task that ran
   */
  public void onFinished(ProgressTask task);
}
