/*
 * Reads a small file, verifies its contents as a signed token with RecoveryTokenVerifier and the
 * key in verifyKey, and returns the token's entries only while the current clock time lies inside
 * the token's validity window. getEntries calls readFile on every call and reuses the verification
 * result held in cachedEntry while the content is unchanged. Every read and write of cachedEntry
 * happens under lock, so concurrent callers see a matching content and result pair.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;

public final class SignedFileCache {
    /**
     * Last file content paired with the token parsed from it, with a null token when parsing
     * failed.
     */
    public Pair cachedEntry;
    public final File file;
    public final String verifyKey;
    /**
     * Supplies the current time as a Number for the validity check.
     */
    public final Function0 clock = new InfoProvider(7);
    public final Object lock = new Object();

    public SignedFileCache(File file) {
        this.file = file;
        this.verifyKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9JStTGT9y+oajK5X98vV5cdY3ShMVh2O7D98UWGCGXJHi1x5bgjPmhjtx6StmIyZWMExM0aYKw366jC0eg/i4w==";
    }

    public final List getEntries() {
        EmptyList empty;
        synchronized (this.lock) {
            String content = readFile();
            // A missing, unreadable or oversized file makes content null and yields an empty list.
            if (content != null) {
                Pair entry = this.cachedEntry;
                RecoveryToken payload = null;
                RecoveryToken current;
                if (entry != null) {
                    // The cached result is only reused while the file content is unchanged.
                    if (!Intrinsics.areEqual(entry.getFirst(), content)) {
                        entry = null;
                    }
                    if (entry != null) {
                        current = (RecoveryToken) entry.getSecond();
                        if (current != null) {
                            long now = ((Number) this.clock.invoke()).longValue();
                            // A small allowance lets payloads pass that become valid slightly in the future.
                            return current.start <= 300L + now && current.end > now ? current.entries : EmptyList.INSTANCE;
                        }
                    }
                }
                try {
                    if (false) {
                        throw (ApiException) null;
                    }
                    payload = RecoveryTokenVerifier.INSTANCE.parseToken(content, this.verifyKey);
                } catch (ApiException e) {
                    // A payload that fails verification is cached as missing.
                }
                // The new pair replaces any earlier one before the window check, so a token
                // outside its window stays cached and is checked against the clock again on later
                // calls.
                this.cachedEntry = new Pair(content, payload);
                if (payload == null) {
                    return EmptyList.INSTANCE;
                }
                current = payload;
                long now = ((Number) this.clock.invoke()).longValue();
                // With now at 1000, a token starting at 1250 and ending at 2000 passes because
                // 1250 <= 1300; a start of 1301 or an end of 1000 gives an empty list, since the
                // end is exclusive.
                return current.start <= 300L + now && current.end > now ? current.entries : EmptyList.INSTANCE;
            }
            empty = EmptyList.INSTANCE;
        }
        return empty;
    }

    // Reads the file as UTF-8; files larger than 4096 bytes or read errors yield null.
    public final String readFile() {
        try {
            File file = this.file;
            if (!file.isFile()) {
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            String content;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (byteArrayOutputStream.size() <= 4096) {
                    // Capping the total at 4097 bytes lets the loop tell a file of exactly 4096
                    // bytes from a larger one without reading the rest.
                    int read = fileInputStream.read(buffer, 0, Math.min(1024, 4097 - byteArrayOutputStream.size()));
                    if (read < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                // A 5000-byte file stops after 4097 bytes and returns null, while a 4096-byte file
                // ends when read returns -1 and is decoded.
                content = byteArrayOutputStream.size() > 4096 ? null : byteArrayOutputStream.toString("UTF-8");
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    // On an error the stream is closed with the failure attached and the error
                    // rethrown, and the outer catch turns it into null.
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th2;
                }
            }
            fileInputStream.close();
            return content;
        } catch (Exception unused) {
            return null;
        }
    }
}
