/*
 * Contract for running one task with a context, payload and result callback.
 */
package android.compact.impl;

import android.content.Context;

public interface TaskImpl {
    void run(Context context, TaskPayload taskPayload, TaskCallback taskCallback);
}
