package com.dorrerio.nv.gradle;

import java.util.ArrayList;
import java.util.List;

/**
 * The nvconfig block of the app's build script.
 */
public class NVPluginExtension {
    public String authURL;
    public String startActivity;
    /** Instrument profile files, each as named or under app/assets/. */
    public List<String> instrumentProfiles = new ArrayList<String>();
}
