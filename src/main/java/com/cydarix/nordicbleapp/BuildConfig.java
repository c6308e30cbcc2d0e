package com.cydarix.nordicbleapp;

// Wrapper for environment-dependent constants.
public final class BuildConfig {

	public final static boolean DEBUG = true;
}
