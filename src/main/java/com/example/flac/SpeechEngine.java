/*
 * Names three speech engines: google, ali and baidu.
 */
package com.example.flac;

public enum SpeechEngine {

    google,
    ali,
    baidu;

}
