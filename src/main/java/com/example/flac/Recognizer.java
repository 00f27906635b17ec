/*
 * Contract for transcribing time segments of an audio file, reporting through a SubtitleCallback.
 */
package com.example.flac;

import java.util.List;

public interface Recognizer {

    void recognize(final String fileName, List<List<Double>> segments, String lang, SubtitleMaker.SubtitleCallback listener);

}
