package app.progress;

/**
 * Instances of the TaskCallback interface may be registered at ProgressTask
 * objects in order to be notified when progress occurs or the task is finished. 
 */
public interface TaskCallback {

  /**
   * Called when the progress of the task has changed.
   * @param text Textual information on the progress. 
   * In general the text should be very short, e.g. "doing this ..."
   */
  public void onProgress(String text);
  
  /**
   * Called when the task has finished processing.
   */
  public void onFinished();
}
