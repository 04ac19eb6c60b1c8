package app.progress;

import android.os.AsyncTask;

/**
 * This class represents a task running in the background while offering the
 * possibility for the ProgressTaskDialog to notify the user about the progress. 
 */
public abstract class ProgressTask extends AsyncTask<Void,String,Object> {
  private TaskCallback listener;
  /**
   * Starts empty so that an attach before any update still reports a text.
   */
  private String text = "";
  private Object result;
  private boolean finished;
  
  /**
   * Registers a listener at this object. The ProgressTaskDialog instance
   * registers itself via this method as result of the 
   * ProgressTaskDialog.start(ProgressTask) method. 
   * @param listener Instance of the TaskCallback interface.
   */
  public void attach(TaskCallback listener) {
    this.listener = listener;
    if(this.listener != null) {
      this.listener.onProgress(text);
      // A listener attached after completion is told at once, whatever the result.
      if(finished) {
        this.listener.onFinished();
      }
    }
  }
  
  @Override
  protected abstract Object doInBackground(Void... params);
  
  @Override
  protected void onProgressUpdate(String... values) {
    text = values[0];
    if(listener != null) {
      listener.onProgress(text);
    }
  }
  
  @Override
  protected void onCancelled() {
    // AsyncTask skips onPostExecute after a cancel, so the listener is only dropped here.
    listener = null;
  }

  @Override
  protected void onPostExecute(Object result) {
    this.result = result;
    this.finished = true;
    
    if(this.listener != null) {
      listener.onFinished();
    }
    listener = null;
  }
}
