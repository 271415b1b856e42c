package com.mivorio.dev236075.app222733;

/**
 * How audio screens present playback: as a radio stream or as a podcast episode list.
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
