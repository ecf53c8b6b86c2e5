// Stand-in for the capture runtime's API (not served): the calls that the plugin writes into an
// app, logged only.
package com.nvcap.api.rum;

import android.content.Context;
import android.util.Log;

public class NvCap {
    public static void start(Context context, String key) {
        Log.i("NvCap", "start " + context);
    }

    public static void methodEntry(String className, String methodName) {
        Log.i("NvCap", "enter " + className + "." + methodName);
    }

    public static void methodExit(String className, String methodName) {
        Log.i("NvCap", "exit " + className + "." + methodName);
    }
}
