package com.valtania.gendaphool.badshah;

/**
 * What a TrackLookup found: the track's tags, or the error that stopped it.
 */
class TrackResult {
    /** The tags; null when the file has none or the lookup failed. */
    final TrackInfo info;
    /** 0 when the file was read, else one of the TrackLookup.ERROR_ codes. */
    final int errorCode;
    final String errorMessage;

    TrackResult(TrackInfo info, int errorCode, String errorMessage) {
        this.info = info;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
