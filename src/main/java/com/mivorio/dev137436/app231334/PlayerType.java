package com.mivorio.dev137436.app231334;

/**
 * How the screens play their stations.
 */
public enum PlayerType {
    /** Streamed from the network while it plays. */
    STREAM
}
