// Stand-in for the capture runtime's application class (not served), which the plugin makes the
// app's application class or its superclass.
package com.dorrerio.nvcap.app;

import android.app.Application;

public class NvApplication extends Application {
}
