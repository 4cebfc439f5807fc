// Stand-in for org.webrtc.ContextUtils (WebRTC's Android library, not served): only the member
// SimplePlayer calls. It keeps the application context for native code.
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }
}
