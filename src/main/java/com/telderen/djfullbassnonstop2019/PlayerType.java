/*
 * Lists the kinds of player; a stream is the only kind.
 */
package com.telderen.djfullbassnonstop2019;

public enum PlayerType {
    STREAM
}
