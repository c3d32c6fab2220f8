/*
 * Reads a small file from disk and turns it into a list of origins through EndpointHelper's
 * directory verification, and every failure collapses to an empty list. Reads are serialized by
 * one lock shared across all instances.
 */
package app.ui;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class LocalFileStore {
	public static final Object lock = new Object();
	public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
	public static boolean refreshing = false;
	public static long nextRefreshAt = Long.MIN_VALUE;
	public final SignedFileCache parser;
	public final File file;

	public LocalFileStore(File file, SignedFileCache parser) {
		this.file = file;
		this.parser = parser;
	}

	public final List loadEntries() {
		List entries;
		// lock is static, so two stores reading different files still wait for each other.
		synchronized (lock) {
			try {
				int maxBytes = 32768; // 32 KiB
				File file = this.file;
				String fileContent = null;
				// Files larger than maxBytes are not read.
				try {
					// Any read failure leaves the content null, so the result falls back to CollectionsKt.emptyList().
					if (file.length() <= maxBytes) {
						fileContent = FilesKt.readText(file, Charsets.UTF_8);
					}
				} catch (Exception e) {
				}

				// The verification clock is the current time in whole seconds (milliseconds
				// divided by 1000). An exception thrown while verifying is caught below and also
				// yields an empty list.
				entries = fileContent != null ? EndpointHelper.Companion.verifyDirectory(fileContent, System.currentTimeMillis() / 1000, null, false).getOrigins() : CollectionsKt.emptyList();
			} catch (Exception unused) {
				entries = CollectionsKt.emptyList();
			}
		}
		return entries;
	}
}
