/*
 * Static entry point to a native engine reached through the go.Seq bridge; nearly every method is
 * a native call. Loading the class runs Seq.touch and then _init once.
 */
package com.talvenia.engine;

import go.Seq;

public abstract class Engine {
	/**
	 * The method is empty on purpose: calling it only forces this class, and so its static
	 * initializer, to load.
	 */
	public static void touch() {
	}

	static {
		// Seq must be set up before _init and the other native calls run.
		Seq.touch();
		_init();
	}

	private Engine() {
	}

	private static native void _init();

	public static final String TunnelResolver = "172.19.0.1";

	public static native String probeHealth(long timeout, long retries);

	public static final String ModeAll = "all";
	public static final String ModeSmart = "smart";

	public static native long epoch();

	public static native Exception getErrUnsafeSettings();

	public static native boolean isRunning();

	public static native long preconnectDials();

	public static native long preconnectHits();

	public static native long preconnectMisses();

	public static native String preconnectPolicy();

	public static native long preconnectStale();

	public static native long rejectedUDP443();

	public static native String renderConfig(String template, String params);

	public static native void resetHealthQuality();

	public static native void setErrUnsafeSettings(Exception error);

	public static native void setMemoryLimit(long limit);

	public static native void startNamed(String name, String config);

	public static native void startVless(String config, long fd);

	public static native void stop();

	public static native String takeBlocked();

	public static native long udp443Attempts();

	public static native String version();
}
