package com.telderen.djfullbassnonstop2019;

/**
 * An audio screen of the same kind as Audio604832.
 */
public class Audio604824 extends Audio604832 {
}
