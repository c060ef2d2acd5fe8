package com.quaratec.utility;

/**
 * Settings of the product flavour. This build has one flavour, without the tutorial.
 */
public class FlavorConstants {

    public static final boolean TUTORIAL_ENABLED = false;
}
