package com.example.flac;

/**
 * Empty class with no fields or methods, only the default constructor.
 */
public class Stub {
}
