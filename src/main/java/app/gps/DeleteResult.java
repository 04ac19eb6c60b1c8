/*
 * Collects the outcome of a delete pass: merge adds up the counts and keeps success only if both
 * sides succeeded, leaving pending unchanged.
 */
package app.gps;

class DeleteResult {
  public int count;
  public boolean pending, success;
  
  public DeleteResult() {
    this.count = 0;
    this.success = true;
    this.pending = false;
  }
  
  public void merge(DeleteResult res) {
    this.count += res.count;
    this.success = this.success && res.success;
  }
}
