package com.rennono.BatSounds;

// SKELETON: signatures only; issue 4 gives it its behaviour.
public enum StreamType { STREAM }
