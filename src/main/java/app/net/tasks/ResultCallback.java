/*
 * Receives a finished task's result together with the caller's tag or position and the parameters.
 */
package app.net.tasks;

import app.media.KeyValue;

import java.util.ArrayList;

public interface ResultCallback {
    void onComplete(Object result, int tag, ArrayList<KeyValue> params);
}
