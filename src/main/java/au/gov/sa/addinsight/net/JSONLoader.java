/*
 * Android AsyncTaskLoader that downloads one URL and parses the body with an ItemFactory, keeping
 * the last parsed value between loads. After a first success, requests carry If-Modified-Since
 * and, when enabled, If-None-Match. A 304 reply or any failure then keeps the previous value.
 */
package au.gov.sa.addinsight.net;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import timber.log.Timber;

public class JSONLoader<T> extends AsyncTaskLoader<T> {
    private T mData = null;
    private Date mLastModified = null;
    private String mETag = null;
    private URL mUrl;

    private final ItemFactory<T> mFactory;
    private final boolean mShouldUseEtag;

    /**
     * A malformed url is stored as null rather than thrown, so the loader delivers null instead of
     * failing.
     */
    public JSONLoader(Context context, ItemFactory<T> factory, String url, boolean shouldUseEtag) {
        super(context);
        Timber.v("JSONLoader(%s)", url);
        try {
            this.mUrl = new URL(url);
        } catch (MalformedURLException e) {
            this.mUrl = null;
        }

        this.mFactory = factory;
        this.mShouldUseEtag = shouldUseEtag;
    }

    @Override
    protected void onStartLoading() {
        Timber.v("onStartLoading (%s)", this.mUrl);
        // Each start forces a fresh network load. With no URL, null is delivered at once and no
        // background load is started.
        if (this.mUrl == null) {
            Timber.d("Loader's url is null, return null as a result (%s)", mUrl);
            deliverResult(null);
        }
        else forceLoad();
    }

    @Override
    public T loadInBackground() {
        Timber.v("loadInBackground (%s)", this.mUrl);
        if (this.mUrl == null) {
            Timber.d("Loader's url is null, return null as a result (%s)", mUrl);
            return null;
        }

        // The result is whatever mData holds after the attempt. A 304 or any failure therefore
        // returns the previous result, or null before the first success.
        loadRemote();
        return mData;
    }

    public void loadRemote() {
        Timber.d("loadRemote(%s)", mUrl);
        try {
            // Make the request and set headers
            final HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
            try {
                // Validators are sent only while data is held, so the first load always gets a
                // full body to parse.
                if (mData != null) {
                    if (mLastModified != null) urlConnection.setIfModifiedSince(mLastModified.getTime());
                    if (mShouldUseEtag && mETag != null) urlConnection.setRequestProperty("If-None-Match", mETag);
                }
                urlConnection.connect();

                // Server data unchanged, so keep what we had last time
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Timber.d("Already have latest data from server, return what we have (%s)", mUrl);
                    return;
                }

                // Convert response body to T
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
                    T response = mFactory.parse(reader);
                    // A null parse result leaves the data and both validators unchanged.
                    if (response != null) {
                        this.mData = response;
                        // getLastModified returns 0 when the header is absent. That is stored as
                        // null, so no If-Modified-Since is sent next time.
                        this.mLastModified = urlConnection.getLastModified() == 0 ? null : new Date(urlConnection.getLastModified());
                        // With ETags disabled the stored value stays null, so only
                        // If-Modified-Since is ever sent.
                        this.mETag = mShouldUseEtag ? urlConnection.getHeaderField("ETag") : null;
                        Timber.d("Updated ETag=%s, LastModified=%s (%s)", this.mETag, this.mLastModified, mUrl);
                    }
                    else Timber.d("Feed returned no results (%s)", mUrl);
                }
            } finally {
                // Disconnect runs on every path, including the 304 early return and thrown
                // exceptions.
                urlConnection.disconnect();
            }
        } catch (MalformedDataException | IOException e) {
            // Errors are only logged, and mData is kept as it was.
            Timber.d(e, "Unable to download data (%s)", mUrl);
        }
    }
}
