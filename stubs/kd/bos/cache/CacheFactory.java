// Stand-in for the Kingdee Cosmic platform: the temporary file cache keeps files in a temporary folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        /** Saves the stream as a temporary file and returns its url. */
        public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                // Unlike the platform, which keeps the file in its temporary file cache for
                // timeoutSeconds, this stub ignores the timeout and returns a local file URL.
                Path dir = Files.createTempDirectory("tempfile");
                Path file = dir.resolve(name.replaceAll("[/\\\\]", "_"));
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final java.util.Map<String, DistributeSessionlessCache> regions = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, LocalMemoryCache> locals = new java.util.concurrent.ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return locals.computeIfAbsent(region + "/" + type, r -> new LocalMemoryCache());
    }
}
