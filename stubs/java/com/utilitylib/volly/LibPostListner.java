/*
 * Stand-in for the HTTP helper library's listener (com.utilitylib.volly), which no registry serves: what a
 * screen is told when its POST is answered.
 */
package com.utilitylib.volly;

public interface LibPostListner {
    /** A 2xx answer, parsed into the class of the model the request was made with. */
    void onPostResponseComplete(Object clsGson, int requestCode);

    /** Any other answer, or none: the body as it came, else the error's message. */
    void onPostResponseError(String errorMessage, int requestCode);
}
