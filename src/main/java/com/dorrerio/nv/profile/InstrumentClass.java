package com.dorrerio.nv.profile;

import java.util.ArrayList;
import java.util.List;

/** A class entry of an instrument profile package. */
public class InstrumentClass {
    String name;
    boolean active;
    List<InstrumentMethod> methods = new ArrayList<InstrumentMethod>();
}
