/*
 * Stand-in for AndroidVideoCache (not served): a small working cache. A cached video is served
 * from its file; one not cached yet is played from its own URL while it is cached in the
 * background.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {

    private final File mCacheDir;
    private final Set<String> mCaching = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File cached = new File(mCacheDir, name(url));
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        synchronized (mCaching) {
            if (mCaching.add(url)) {
                new Thread(() -> cache(url, cached), "video-cache").start();
            }
        }
        return url;
    }

    private void cache(String url, File cached) {
        try (InputStream in = new URL(url).openStream()) {
            mCacheDir.mkdirs();
            File part = new File(mCacheDir, cached.getName() + ".download");
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Not cached: the next call tries again.
        } finally {
            synchronized (mCaching) {
                mCaching.remove(url);
            }
        }
    }

    private static String name(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
