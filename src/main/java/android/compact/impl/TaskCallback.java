/*
 * Callback through which a task hands its finished payload back.
 */
package android.compact.impl;

public interface TaskCallback {
    void onResult(TaskPayload taskPayload);
}
