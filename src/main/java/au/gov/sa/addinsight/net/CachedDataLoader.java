/*
 * Produces one value of type T per run of a background AsyncTask, parsed by an ItemFactory.
 * Sources are tried in order: a remote URL, then the value already held, then a file in the cache
 * directory, then a bundled asset. A successful remote result is also written to the cache file,
 * and repeat remote requests carry the last ETag so the server can answer not-modified. Callers
 * construct the loader, optionally set a listener and throttle, then call start with a Context.
 * The Context is kept only until the run finishes, and the listener gets the result on the main
 * thread.
 */
package au.gov.sa.addinsight.net;

import android.content.Context;
import android.os.AsyncTask;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.utils.DateUtil;
import au.gov.sa.addinsight.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import timber.log.Timber;

/**
 * Loads data from a remote source, falling back to the last retrieved data, a cached copy or a bundled local copy.
 */
public class CachedDataLoader<T> {
    // Consts
    private static final long               DEFAULT_UPDATE_THROTTLE_MS = 0;

    // Members
    private final String                    mTag;

    /**
     * Asset path of the bundled copy. This field, mRemoteSrc and mCacheSrc may each be null or
     * empty, in which case that source is skipped.
     */
    private String                          mLocalSrc;
    private String                          mRemoteSrc;
    /**
     * File name inside the context's cache directory, read as a fallback and overwritten after
     * each successful remote load.
     */
    private String                          mCacheSrc;
    /**
     * Last delivered result, written only by onFinish. The background task reads it to decide
     * whether to send the ETag, and falls back to it when remote gives nothing.
     */
    private T                               mData = null;

    private final ItemFactory<T>            mFactory;

    /**
     * Held only while a run is active: set in start, cleared in onFinish, and used by the task for
     * assets and the cache directory.
     */
    private Context                         mContext = null;
    /**
     * Most recently started task; isLoading, stop and onCancelled all check against it.
     */
    private AsyncTask                       mTask = null;

    private OnDataLoadFinishedListener<T>   mListener = null;
    /**
     * Stamped at the end of every background run, whichever source the result came from.
     */
    private Date                            mLastRetrievalDate = null;
    /**
     * For example, with 60000 and a run that finished 20000 ms ago, 20000 < 60000, so start does
     * nothing; once 60000 ms have passed it loads again.
     */
    private long                            mUpdateThrottleMs = DEFAULT_UPDATE_THROTTLE_MS;

    // Remote Data Members
    private String                          mETag = null;


    // Listener
    public interface OnDataLoadFinishedListener<V> {
        /**
         * Called on the main thread with the final result, which is null when every source failed.
         */
        void onFinishedLoading(V data);
    }

    // Setup
    public CachedDataLoader(String tag, ItemFactory<T> factory, String localSrc, String remoteSrc, String cacheSrc) {
        this.mTag = tag;
        this.mFactory = factory;

        this.mLocalSrc = localSrc;
        this.mRemoteSrc = remoteSrc;
        this.mCacheSrc = cacheSrc;
    }
    /**
     * Both setters return this, so calls can be chained before start.
     */
    public CachedDataLoader setListener(OnDataLoadFinishedListener<T> listener) {
        this.mListener = listener;
        return this;
    }
    public CachedDataLoader setUpdateThrottle(long updateThrottleMs) {
        this.mUpdateThrottleMs = updateThrottleMs;
        return this;
    }

    // Completion
    private void onFinish(T result, boolean cancelled) {
        // The context is released before the cancel check, so a cancelled run does not keep it.
        this.mContext = null;
        if (cancelled) return;

        // A null result keeps mData null, which leaves isUpdateThrottled false and lets the next
        // start load at once.
        this.mData = result;
        if (this.mListener != null) this.mListener.onFinishedLoading(result);
    }

    // Control and state
    public CachedDataLoader start(Context context) {
        // Ignored while a run is active or throttled, and returns this either way, so callers
        // cannot tell a skipped start from a new one.
        if (isLoading()) { Timber.v("CachedDataLoader(%s): Not starting: task in progress", mTag); return this; }
        if (isUpdateThrottled()) { Timber.v("CachedDataLoader(%s): Not starting: updates throttled to min %d ms intervals", mTag, mUpdateThrottleMs); return this; }

        Timber.v("CachedDataLoader(%s): Starting data load", mTag);

        this.mContext = context;
        // execute runs doInBackground off the main thread; onPostExecute and onCancelled then come
        // back on it.
        this.mTask = new CachedDataAsyncTask().execute();
        return this;
    }
    public boolean stop() {
        // False when no task was started or cancel fails, for example because the task already
        // finished. Passing true interrupts a running task.
        return this.mTask != null && this.mTask.cancel(true);
    }
    public boolean isLoading() {
        // A task counts as loading only while it is neither cancelled nor finished, so a new start
        // is allowed once either happens.
        return this.mTask != null && !this.mTask.isCancelled() && !this.mTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }
    public boolean isUpdateThrottled() {
        // Never throttled until data has been delivered. The elapsed time since the last run is
        // compared strictly against mUpdateThrottleMs, so with the default of 0 a non-negative
        // elapsed time never throttles.
        return mData != null && mLastRetrievalDate != null && DateUtil.getMillisecondsSince(mLastRetrievalDate) < mUpdateThrottleMs;
    }


    // Background Task
    private class CachedDataAsyncTask extends AsyncTask<Void, Void, T> {
        // Headers
        private static final String REQUEST_HEADER__ETAG = "If-None-Match";
        /**
         * Read from the response only after its body parsed, and sent back as the If-None-Match
         * request value.
         */
        private static final String RESPONSE_HEADER__ETAG = "ETag";


        // AsyncTask Methods
        @Override
        protected T doInBackground(Void... params) {
            T result;
            // Attempt to retrieve remote data: If successfully loaded from remote then save a cached copy of the data
            if ((result = retrieveRemote(mRemoteSrc)) != null) {
                Timber.d("CachedDataLoader(%s): Successfully retrieved data from remote, saving to cache", mTag);
                // Only remote results are written to the cache; data read from the cache or the
                // asset is not written back.
                saveToCache(mCacheSrc, result);

            // If in memory data available, return it
            } else if (mData != null) {
                Timber.d("CachedDataLoader(%s): Did not update data from remote, returning last retrieved data", mTag);
                result = mData;

            // Fallback to cache or local data
            } else {
                Timber.d("CachedDataLoader(%s): Could not update data from remote, loading from local storage", mTag);


                // The asset is parsed only when the cache file is absent or unreadable.
                if ((result = retrieveCache(mCacheSrc)) == null) result = retrieveLocal(mLocalSrc);
            }

            // Update last retrieval date and return data
            mLastRetrievalDate = new Date();
            return result;
        }

        @Override protected void onPostExecute(T result) { onFinish(result, false); }
        /**
         * The result of a cancelled task is passed with cancelled set, so it is discarded. A task
         * started since then keeps its context.
         */
        @Override protected void onCancelled(T result) { if (mTask == this) onFinish(result, true); }

        // Utility Methods
        private T retrieveLocal(String localSrc) {
            Timber.v("CachedDataLoader(%s): retrieveLocal : %s", mTag, localSrc);
            if (localSrc == null || localSrc.isEmpty()) return null;

            // A null mContext, as after onFinish, surfaces as the caught NullPointerException and
            // gives null like any other read failure.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(localSrc)))) {
                return mFactory.parse(reader);
            } catch (NullPointerException | IOException | MalformedDataException e) {
                Timber.d(e, "CachedDataLoader(%s): Error loading local data : %s", mTag, localSrc);
                return null;
            }
        }
        private T retrieveCache(String cacheSrc) {
            Timber.v("CachedDataLoader(%s): retrieveCache : %s", mTag, cacheSrc);
            if (cacheSrc == null || cacheSrc.isEmpty()) return null;

            // Reads the file that saveToCache writes under the cache directory. A missing file
            // throws IOException, so this returns null.
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(mContext.getCacheDir(), cacheSrc)))) {
                return mFactory.parse(reader);
            } catch (NullPointerException | IOException | MalformedDataException e) {
                Timber.d(e, "CachedDataLoader(%s): Error loading cache data : %s", mTag, cacheSrc);
                return null;
            }
        }
        private T retrieveRemote(String remoteSrc) {
            Timber.v("CachedDataLoader(%s): retrieveRemote : %s", mTag, remoteSrc);
            if (remoteSrc == null || remoteSrc.isEmpty()) return null;

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(remoteSrc);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Make request 
                if (mData != null && mETag != null) urlConnection.setRequestProperty(REQUEST_HEADER__ETAG, mETag);
                // A 304 returns null without reading a body. For other error statuses
                // getInputStream throws IOException, caught below, so only a parsed body yields
                // data.
                urlConnection.connect();

                // ETag matches the server's, so nothing new to return
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Timber.d("CachedDataLoader(%s): Already have latest data from remote", mTag);
                    return null;
                }

                // Convert response body to T
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    T result = mFactory.parse(reader);
                    // The ETag is taken only after parse succeeds, so a parse failure leaves the
                    // previous ETag in place.
                    mETag = urlConnection.getHeaderField(RESPONSE_HEADER__ETAG);
                    Timber.d("CachedDataLoader(%s): Updated ETag = %s", mTag, mETag);
                    return result;
                }

            } catch (MalformedDataException | IOException e) {
                Timber.d(e, "CachedDataLoader(%s): Error loading remote data : %s", mTag, remoteSrc);
                return null;
            } finally {
                if (urlConnection != null) {
                    // The ETag is replaced only by a body that parsed, so a 304 always means the
                    // data held is the server's. It becomes null when the header is absent.
                    urlConnection.disconnect();
                }
            }
        }
        private void saveToCache(String cacheSrc, T data) {
            Timber.v("CachedDataLoader(%s): saveToCache : %s", mTag, cacheSrc);
            if (cacheSrc == null || cacheSrc.isEmpty() || data == null) return;

            try {
                // Writes the factory's serialized form of data. Failures are only logged, so the
                // remote result is still returned and only the cache file goes stale.
                FileUtil.save(new File(mContext.getCacheDir(), cacheSrc), mFactory.unparse(data));
                Timber.d("CachedDataLoader(%s): Saved remote data to cache : %s", mTag, cacheSrc);
            } catch (IOException | MalformedDataException e) {
                Timber.d(e, "CachedDataLoader(%s): Error saving data to cache : %s", mTag, cacheSrc);
            }
        }
    }
}
