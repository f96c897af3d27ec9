// Stand-in for the Google Play services holder of a task completion source (task).
package tasks;

public final class TaskHolder {
    public final TaskSource task = new TaskSource();
}
