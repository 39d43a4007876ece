package com.albelia.dragonballsuper.tonesoffline;

/**
 * How AudioService plays its tracks. Its ordinal is sent as the PLAYER_TYPE extra.
 */
public enum PlayerMode {
    STREAM
}
