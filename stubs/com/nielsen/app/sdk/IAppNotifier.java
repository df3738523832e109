/*
 * Stand-in for the Nielsen App SDK's event listener (com.nielsen.app.sdk), which no registry
 * serves.
 */
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventCode, String description);
}
