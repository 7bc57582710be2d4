/*
 * Callback that PostResponseAsyncTask calls on the main thread with the reply body.
 */
package com.ic.genasync12;

public interface AsyncResponse {
    void processFinish(String output);
}
