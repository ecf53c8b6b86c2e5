package com.dorrerio.nv.profile;

import java.util.ArrayList;
import java.util.List;

/** A package entry of an instrument profile; instrFlag true includes it, false excludes it. */
public class InstrumentPackage {
    String name;
    boolean instrFlag;
    boolean active;
    List<InstrumentClass> clazz = new ArrayList<InstrumentClass>();
}
