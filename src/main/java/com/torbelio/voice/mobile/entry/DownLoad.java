package com.torbelio.voice.mobile.entry;

/**
 * The download KsongApplication.getDownLoad() hands out. Nothing creates one or calls a member of
 * it, so it holds none.
 */
public class DownLoad {
}
