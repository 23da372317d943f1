package dev.mimetix.tempo.shared;

public final class R {
    private R() {}
}
