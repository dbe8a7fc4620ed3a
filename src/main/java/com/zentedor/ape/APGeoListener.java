/*
 * Callback that receives the result of an APGeoCoderTask.
 */
package com.zentedor.ape;

interface APGeoListener {
    void OnCompleted(APGeoInfo info);
}
