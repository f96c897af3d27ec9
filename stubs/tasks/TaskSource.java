// Stand-in for Google Play services' task completion source: keeps the result or the exception
// that was set.
package tasks;

public final class TaskSource {
    public Object result;
    public Exception exception;

    public void setResult(Object result) {
        this.result = result;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
