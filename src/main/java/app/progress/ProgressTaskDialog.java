package app.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The ProgressTaskDialog allows to show a progress dialog while a ProgressTask 
 * is running in the background.
 */
public final class ProgressTaskDialog implements TaskCallback, DialogInterface.OnCancelListener {
  
  private final ProgressTaskListener listener;
  private final ProgressDialog dialog;
  private ProgressTask task;
  
  public ProgressTaskDialog(Context context, ProgressTaskListener listener) {
    this.listener = listener;
    this.dialog = new ProgressDialog(context);
    this.dialog.setIndeterminate(true);
    this.dialog.setCancelable(true);
    this.dialog.setOnCancelListener(this);
  }
  
  /**
   * The task is attached before it runs. attach reports the current text straight away, so the
   * dialog shows even before the first progress update.
   */
  public void start(ProgressTask task) {
    this.task = task;
    this.task.attach(this);
    this.task.execute();
  }
  
  /**
   * Takes the object that detach returned. Anything that is not a ProgressTask is ignored.
   * Reattaching replays the last text and, if the task has finished, onFinished.
   */
  public void restore(Object data) {
    if(data instanceof ProgressTask) {
      task = (ProgressTask)data;
      task.attach(this);
    }
  }
  
  public boolean isRunning() {
    return task != null;
  }
  
  /**
   * Unhooks the dialog so the task stops calling into it, and closes the dialog. Returns the task,
   * or null, for a later restore.
   */
  public Object detach() {
    if(task != null) {
      task.attach(null);
    }
    dialog.dismiss();
    return task;
  }
  
  @Override
  public void onProgress(String text) {
    if(!dialog.isShowing()) {
      dialog.show();
    }
    dialog.setMessage(text);
  }

  @Override
  public void onFinished() {
    dialog.dismiss();
    ProgressTask finished = task;
    // Cleared before notifying, so the listener already sees isRunning report false.
    task = null;
    listener.onFinished(finished);
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    ProgressTask cancelled = task;
    task = null;
    cancelled.cancel(true);
    listener.onFinished(cancelled);
  }
}
