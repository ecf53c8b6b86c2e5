package com.dorrerio.nv.profile;

/** A method entry of an instrument profile class. */
public class InstrumentMethod {
    String name;
    boolean active;
}
