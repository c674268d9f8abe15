/*
 * Static in-memory bitmap cache keyed by the URL string, with a recency list that mirrors the
 * map's keys. getBitmap returns a cached bitmap, or downloads the whole response into memory and
 * decodes it, falling back to decoding the string as a local file path when the stream fails. All
 * map and list access is guarded by the class monitor. Each lookup moves its key to the end of the
 * list, so the front holds the least recently used entry.
 */
package com.talnorio.cache.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageManager {

    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private static final LinkedList<String> cacheQueue = new LinkedList<String>();
    private static final int MAX_CACHE_SIZE = 10;
    private static final int UNCACHE_CHUNK_SIZE = 5;
    /**
     * A bitmap is cached when its width or its height is below 800: for example 1000 by 500 is
     * cached, while 900 by 900 is not.
     */
    public static final int MAX_BITMAP_WIDTH_FOR_CACHE = 800;
    public static final int MAX_BITMAP_HEIGHT_FOR_CACHE = 800;
    private final static int IO_BUFFER_SIZE = 4 * 1024;
    private static final String LOG_TAG = "TalnoRio.ImageManager";


    /**
     * Every cached bitmap is recycled before the maps are cleared, so a caller still holding one
     * of them must not draw it afterwards.
     */
    public static synchronized void release() {
        for (String k : cache.keySet()) {
            Bitmap bm = cache.get(k);
            bm.recycle();
        }
        cache.clear();
        cacheQueue.clear();
    }


    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;

        if(url == null) {
            return bitmap;
        }

        synchronized (ImageManager.class) {
            if (cache.containsKey(url)) {
                cacheQueue.remove(url);
                cacheQueue.addLast(url);
                bitmap = cache.get(url);
                return bitmap;
            }
        }

        boolean fileCaught = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The full response is buffered in memory before decoding, so the bitmap is decoded at
            // full size with no subsampling.
            inputStream = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            outputStream = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);

            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, read);
            }
            outputStream.flush();

            byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            fileCaught = true;
            // An IOException, including a malformed URL, makes the string be read as a file path
            // instead.
            bitmap = BitmapFactory.decodeFile(url);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }

            if (bitmap != null || fileCaught == true) {
                cacheBitmap(url, bitmap);
            }
        }
        return bitmap;
    }


    public static Bitmap getCachedBitmap(String url) {
        Bitmap bitmap = null;

        if(url == null) {
            return bitmap;
        }

        synchronized (ImageManager.class) {
            if (cache.containsKey(url)) {
                cacheQueue.remove(url);
                cacheQueue.addLast(url);
                bitmap = cache.get(url);
            }
        }

        return bitmap;
    }

    public static void removeBitmap(String url) {
        if(url == null) {
            return;
        }
        synchronized (ImageManager.class) {
            cache.remove(url);
            cacheQueue.remove(url);
        }
    }

    private static synchronized void cacheBitmap(String filename, Bitmap bitmap) {
        if ((bitmap != null) && (filename != null)) {

            if (bitmap.getWidth() < MAX_BITMAP_WIDTH_FOR_CACHE || bitmap.getHeight() < MAX_BITMAP_HEIGHT_FOR_CACHE) {
                cache.put(filename, bitmap);
                cacheQueue.remove(filename);
                cacheQueue.add(filename);
            }

            // Evicts in chunks: once the map reaches 10 entries, the 5 oldest keys are removed
            // from both the list and the map, leaving 5.
            if (cache.size() >= MAX_CACHE_SIZE) {
                String name;
                for (int i = 0; i < UNCACHE_CHUNK_SIZE; i++) {
                    name = cacheQueue.removeFirst();
                    cache.remove(name);
                }
            }
        }
    }

}
