/*
 * Process-wide image cache that keys each URL by the decimal string of its hash code, storing
 * downloaded bytes as a file in a private app directory and decoded bitmaps in a synchronized map
 * of soft references. fetchAndDisplayImage shows a bitmap from memory when its soft reference
 * still holds one; otherwise it shows the default image and pushes a request onto a stack. One
 * lazily started loader thread drains that stack and starts a worker per request. Each worker
 * reads the disk file or downloads it through getBitmap, stores the result in memory, and posts it
 * to the UI thread only if the view's tag still equals the URL. getInstance returns null until
 * initialize has run.
 */
package com.talnorio.cache.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talnorio.api.utils.TalnoRioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ImageCache {

    /**
     * *************************************************
     * *Private members and Constructors
     * **************************************************
     */

    private static final int IO_BUFFER_SIZE = 4096;
    /**
     * The key is the same hash-code string used as the disk file name, so one key addresses both
     * copies. Soft references let the VM reclaim bitmaps under memory pressure, so readers must
     * handle a cleared reference.
     */
    private Map<String, SoftReference<Bitmap>> mBitmapCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private File mCacheDirectory;
    private Context mContext;
    private static final String sImageCacheFolder = "bobsled_images";
    private static ImageCache sInstance;

    /**
     * Only called from initialize. The loader thread is built by the field initializers but not
     * started here; queuePhoto starts it on first use. Context.getDir creates the directory if
     * needed, so mkdirs is a fallback.
     */
    private ImageCache(Context context) {
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY);
        mCacheDirectory = context.getDir(sImageCacheFolder, Context.MODE_PRIVATE);
        if (!mCacheDirectory.exists()) {
            mCacheDirectory.mkdirs();
        }
        mContext = context;
    }

    /**
     * *************************************************
     * *Public API Methods
     * **************************************************
     */

    public static synchronized ImageCache initialize(Context context) {
        // Synchronized so concurrent first calls build a single instance. Later calls return that
        // instance and ignore their context, so the first context passed is kept for the cache's
        // lifetime.
        if (sInstance == null) {
            sInstance = new ImageCache(context);
        }
        return sInstance;
    }

    public static ImageCache getInstance() {
        return sInstance;
    }

    /**
     * Interrupts the loader and drops the singleton, but leaves disk files and the memory map as
     * they are. A thread that has ended cannot be started again, so loading resumes only after
     * initialize builds a new instance with its own loader.
     */
    public void uninitialize() {
        stopThread();
        sInstance = null;
    }

    /**
     * Empties the memory map, then deletes every entry the directory lists. listFiles returns null
     * when the directory cannot be read, and that case deletes nothing.
     */
    public void removeFiles() {
        mBitmapCache.clear();

        File[] fileList = mCacheDirectory != null ? mCacheDirectory.listFiles() : null;
        if (fileList != null) {
            for (File f : fileList) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /**
     * For each URL the directory is listed again and scanned for the file named by its hash code,
     * then the matching memory key is dropped. With n URLs and m files this costs n times m name
     * checks.
     */
    public void clearFacebookImages(List<String> serverIDImgUrls) {
        if (serverIDImgUrls != null) {
            for (String serverImgUrl : serverIDImgUrls) {

                String fileName = String.valueOf(serverImgUrl.hashCode());

                File[] fileList = mCacheDirectory != null ? mCacheDirectory.listFiles() : null;
                if (fileList != null) {
                    for (File f : fileList) {
                        if (f != null) {
                            if (fileName.equals(f.getName())) {
                                f.delete();
                            }
                        }
                    }
                }

                mBitmapCache.remove(fileName);
            }
        }
    }

    public void clearMemoryCache() {
        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }
    }

    /**
     * Removes the memory entry and the file for the URL. The file is deleted only if it appears in
     * the directory listing under the same full path, and the scan stops at the first match.
     */
    public void deleteImage(String url) {
        if (url != null) {
            String filename = String.valueOf(url.hashCode());
            File f = new File(mCacheDirectory, filename);
            String filePath = null;
            if(f != null) {
                filePath = f.getPath();
            }

            if (mBitmapCache.containsKey(filename)) {
                mBitmapCache.remove(filename);
            }

            File[] fileList = (mCacheDirectory != null && filePath != null) ? mCacheDirectory.listFiles() : null;
            if (fileList != null) {
                for (File file : fileList) {
                    if (file != null && filePath.equals(file.getPath())) {
                        file.delete();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the path only when the file exists and decodes to a bitmap; a full subsampled decode
     * serves as the validity check, and the decoded bitmap is then discarded. Returns null for a
     * null URL, a missing file or undecodable data.
     */
    public String getFilePathForCachedImage(String url) {
        String filePath = null;
        if (url != null) {
            String filename = String.valueOf(url.hashCode());
            File f = new File(mCacheDirectory, filename);
            Bitmap bitmap = decodeFile(f);
            if (bitmap != null) {
                filePath = f.getPath();
            }
        }

        return filePath;
    }

    /**
     * Runs on the calling thread and can block on network I/O inside getBitmap. A disk hit is
     * returned without being put in the memory map; only a bitmap produced by getBitmap is stored.
     */
    public Bitmap fetchImageAndSaveToCache(String url) {
        if (url != null) {
            Bitmap bitmap = null;
            String filename = String.valueOf(url.hashCode());
            File f = new File(mCacheDirectory, filename);
            bitmap = decodeFile(f);
            if (bitmap == null) {
                bitmap = getBitmap(url);
                if (bitmap != null) {
                    mBitmapCache.put(filename, new SoftReference<Bitmap>(bitmap));
                } else {
                    //Delete from cache as this is corrupted image.
                    deleteImage(url);
                }
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * The loader delivers a result only to a view whose tag equals the URL, so callers must set
     * the tag first; this also keeps a recycled view from showing a stale image. A defaultImage of
     * zero or below means no placeholder is shown.
     */
    public void fetchAndDisplayImage(String url, ImageView imageView, int defaultImage) {
        if (url == null) {
            if (imageView != null && defaultImage > 0) {
                imageView.setImageResource(defaultImage);
            }
        } else {
            String filename = String.valueOf(url.hashCode());
            if (mBitmapCache.containsKey(filename)) {
                Bitmap cachedBitmap = mBitmapCache.get(filename).get();
                if (cachedBitmap == null) {
                    //Reference getting deleted, delete key completely. Also, read from disk.
                    mBitmapCache.remove(filename);
                    queuePhoto(url, imageView, filename, defaultImage);
                    if (defaultImage > 0) {
                        imageView.setImageResource(defaultImage);
                    }
                } else {
                    imageView.setImageBitmap(cachedBitmap);
                }
            } else {
                //Read from disk.
                queuePhoto(url, imageView, filename, defaultImage);
                if (defaultImage > 0) {
                    imageView.setImageResource(defaultImage);
                }
            }
        }
    }

    /**
     * *************************************************
     * *Image Loading Threads Management
     * **************************************************
     */
    private PhotosQueue photosQueue = new PhotosQueue();
    /**
     * One dispatcher thread per cache instance; queuePhoto starts it while its state is still NEW.
     */
    private PhotosLoader photoLoaderThread = new PhotosLoader();

    /**
     * Immutable request record; cacheFileName is the hash-code key under which the worker stores
     * the result.
     */
    private class PhotoToLoad {
        public final String url;
        public final ImageView imageView;
        public final String cacheFileName;
        public final int defaultImage;

        public PhotoToLoad(String u, ImageView i, String fileName, int defaultImageResource) {
            url = u;
            imageView = i;
            cacheFileName = fileName;
            defaultImage = defaultImageResource;
        }
    }

    /**
     * Each pass waits on the stack's monitor while the stack is empty, takes a batch of requests
     * from the top (newest first), and starts one worker thread per request.
     */
    class PhotosLoader extends Thread {
        private final static int MAX_THREADS = 5;

        public void run() {
            try {
                while (true) {
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            // The notifyAll in queuePhoto on the same monitor wakes this wait. An
                            // interrupt during the wait throws InterruptedException, which ends
                            // the loop.
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        ArrayList<PhotoToLoad> photosToLoad = new ArrayList<PhotoToLoad>();
                        synchronized (photosQueue.photosToLoad) {
                            // The bound is re-read after each pop. With 4 queued, it pops at i=0
                            // (3 left) and i=1 (2 left), then stops at i=2 because 2 is not below
                            // 2. The other two are taken on the next pass, since a non-empty stack
                            // skips the wait. With many queued, the break at i == 5 caps a batch
                            // at 6.
                            for (int i = 0; i < photosQueue.photosToLoad.size(); i++) {
                                photosToLoad.add(photosQueue.photosToLoad.pop());
                                if (i == MAX_THREADS) {
                                    break;
                                }
                            }
                        }

                        for (final PhotoToLoad photoToLoad : photosToLoad) {
                            // Each request gets its own thread, so downloads in one batch run in
                            // parallel and finish in any order.
                            new Thread() {
                                public void run() {
                                    Bitmap bmp = getBitmap(photoToLoad.url);
                                    if (bmp != null) {
                                        mBitmapCache.put(photoToLoad.cacheFileName, new SoftReference<Bitmap>(bmp));
                                    } else {
                                        //Delete from cache as this is corrupted image.
                                        deleteImage(photoToLoad.url);
                                    }

                                    if (photoToLoad.imageView != null) {
                                        Object tag = photoToLoad.imageView.getTag();
                                        // The view may have been rebound to another URL while
                                        // loading, so only a matching tag gets the result. A null
                                        // bitmap is still posted, which makes BitmapDisplayer fall
                                        // back to the default image.
                                        if (tag != null && ((String) tag).equals(photoToLoad.url)) {
                                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.defaultImage);
                                            // The result is dropped when the view's Activity is
                                            // finishing, so no view of a closing screen is
                                            // updated.
                                            Activity a = (Activity) photoToLoad.imageView.getContext();
                                            if (a != null && !a.isFinishing()) {
                                                a.runOnUiThread(bd);
                                            }
                                        }
                                    }
                                }
                            }.start();
                        }
                    }

                    // The interrupt flag is checked once per pass. An interrupt arriving while a
                    // batch is dispatched ends the loop after that pass, and workers already
                    // started keep running.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Posted to the UI thread through runOnUiThread. It shows the bitmap, or the default image
     * when the bitmap is null and the resource id is positive.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        int defaultImage;

        public BitmapDisplayer(Bitmap b, ImageView i, int defaultImageResource) {
            bitmap = b;
            imageView = i;
            defaultImage = defaultImageResource;
        }

        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (defaultImage > 0) {
                imageView.setImageResource(defaultImage);
            }
        }
    }

    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        /**
         * Removes every queued request for this view and any null entry, so at most one request
         * per view stays pending. Index j advances only when nothing is removed, because a removal
         * shifts later entries down.
         */
        public void clean(ImageView image) {
            synchronized (photosToLoad) {
                for (int j = 0; j < photosToLoad.size(); ) {
                    PhotoToLoad task = photosToLoad.get(j);
                    if (task == null || task.imageView == image) {
                        photosToLoad.remove(j);
                    } else {
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Clears older requests for the same view before pushing. It then notifies while holding the
     * stack's lock, so the loader cannot miss the push between its size check and its wait.
     */
    private void queuePhoto(String url, ImageView imageView, String fileName, int defaultImage) {
        photosQueue.clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView, fileName, defaultImage);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        //start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }

    private void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Disk comes first: a decodable file for the URL's hash is returned as is. Otherwise the URL
     * is streamed into that file in 4096-byte chunks and the file is decoded, so the result is the
     * subsampled image from decodeFile, not the full download.
     */
    private Bitmap getBitmap(String url) {
        String filename = String.valueOf(url.hashCode());
        File file = new File(mCacheDirectory, filename);

        Bitmap bitmap = decodeFile(file);
        if (bitmap != null) {
            return bitmap;
        }

        // Download the image
        InputStream fileStream = null;
        OutputStream imgOut = null;
        try {
            // new URL throws MalformedURLException, which is an IOException, for a plain path
            // without a scheme; that sends local paths to the catch below.
            fileStream = new URL(url).openStream();
            imgOut = new FileOutputStream(file);
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = fileStream.read(b)) != -1) {
                imgOut.write(b, 0, read);
            }
            imgOut.flush();
            bitmap = decodeFile(file);
        } catch (IOException e) {
            try {
                // Reads the string as a local path, passes 100 and 100 as size arguments to
                // TalnoRioUtils.getPhotoThumbnail, and rotates the result by the angle read from
                // the file's EXIF orientation. If this also fails, bitmap keeps its earlier value.
                File photo = new File(url);
                //If local file, may be a low res file, in that case
                //generate a thumbnail from the bitmap
                bitmap = TalnoRioUtils.getPhotoThumbnail(mContext, Uri.fromFile(photo), 100, 100);
                int rotateDegree = getRotateDegreeFromFile(url);
                if (rotateDegree != 0) {
                    bitmap = TalnoRioUtils.rotatePhoto(bitmap, rotateDegree);
                }
            } catch (IOException e2) {
            }
        } catch (Exception e) {
            // Any other exception, for example an unchecked one during decoding, yields null.
            bitmap = null;
        } finally {
            // The two streams are closed in separate try blocks, so a failing close on one does
            // not skip the other.
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (imgOut != null) {
                    imgOut.close();
                }
            } catch (IOException e) {
            }
        }
        return bitmap;
    }


    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. A missing tag, an unreadable
     * file or a non-numeric value gives 0. Any other tag value gives 90 only when the default
     * display's getOrientation() returns 2, and 0 otherwise.
     */
    private int getRotateDegreeFromFile(String filePath) {
        ExifInterface exif = null;
        String exifOrientation = null;
        int orientation;
        int rotatedDegree = 0;

        try {
            exif = new ExifInterface(filePath);
            exifOrientation = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
            if (exifOrientation != null) {
                orientation = Integer.parseInt(exifOrientation);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotatedDegree = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotatedDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotatedDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotatedDegree = 270;
                        break;
                    default:
                        WindowManager window = (WindowManager) mContext
                                .getSystemService(Context.WINDOW_SERVICE);
                        if(window.getDefaultDisplay().getOrientation() == 2) {
                            rotatedDegree = 90;
                        }
                        break;
                }
            }
        } catch (IOException e) {
            rotatedDegree = 0;
        } catch (NumberFormatException e) {
            rotatedDegree = 0;
        }

        return rotatedDegree;
    }

    //decodes image and returns a scaled down image
    private Bitmap decodeFile(File f) {
        Bitmap bm = null;
        // The first pass reads only the header dimensions, and the scale doubles while both halved
        // sides stay at least 100. For 800 by 600: 400x300 gives scale 2, 200x150 gives scale 4,
        // then 75 is below 100, so the decode uses inSampleSize 4 for about 200 by 150. A missing
        // file throws FileNotFoundException and returns null, which callers treat as a cache miss.
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 100;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            bm = BitmapFactory.decodeStream(in, null, o2);
            in.close();
        } catch (IOException e) {
        }
        return bm;
    }

}
