/*
 * Used as a plain two-value switch; only its constants are declared here.
 */
package com.mivorio.dev5592.app130677;

/**
 * How an episode is played when the screen is asked to play it: streamed from its remote url, or
 * downloaded into the audio cache first and then played from the file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
