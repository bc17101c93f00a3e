package com.evtenor.telvetec;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
