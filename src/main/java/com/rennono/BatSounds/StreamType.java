package com.rennono.BatSounds;

/**
 * How a podcast is played: streamed while it plays, or downloaded first.
 */
public enum StreamType { STREAM, DOWNLOAD }
