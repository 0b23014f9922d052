/*
 * Base for factories that parse a JSON stream into a value of type T and unparse it back to a
 * string, with bad input reported as MalformedDataException; it holds no state, so parceling
 * writes and reads nothing.
 */
package au.gov.sa.addinsight.model;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.exceptions.MalformedDataException;

import java.io.BufferedReader;

/**
 * Base class for Beacon API classes.
 * 
 */
public abstract class ItemFactory<T> implements Parcelable {

    public abstract T parse(BufferedReader reader) throws MalformedDataException;

    public abstract String unparse(T data) throws MalformedDataException;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected ItemFactory() {
    }

    protected ItemFactory(Parcel in) {
    }
}
