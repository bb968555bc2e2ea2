/*
 * Declares the single player type, STREAM.
 */
package com.selvario.kou.faouzia;

/**
 * How the screens play audio. STREAM is first, so its ordinal matches the PLAYER_TYPE extra 0 that
 * every play and bind request carries.
 */
public enum PlayerType {
    STREAM
}
