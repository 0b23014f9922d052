/*
 * Wraps one server-supplied map Feature as a MarkerItem, deriving its incident type, HTML popup
 * text and position from the feature's properties and geometry. The static helpers convert between
 * a MapFeedData feature collection and an array of these items. The nested factory uses those
 * helpers with a shared Gson instance, so parse and unparse both pass JSON through MapFeedData.
 * Both the item and the factory are Parcelable, and the item parcels only its feature.
 */
package au.gov.sa.addinsight.model.map.servermapped;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import au.com.lanlezo.htmlbuilder.HtmlBuilder;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.model.map.IncidentType;
import au.gov.sa.addinsight.model.map.MarkerItem;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;

public class ServerMappedMarkerItem extends MarkerItem implements Parcelable {
    // Members
    Feature mFeature;

    // Constructors
    public ServerMappedMarkerItem() {}
    public ServerMappedMarkerItem(Feature feature) {
        this.mFeature = feature;
    }

    @Override
    public long getId() { return 0; }

    @Override
    public IncidentType getIncidentType() {
        // Falls back to INCIDENT when the feature has no properties or no type, so getHtmlText
        // still has a type whose display name it can look up.
        if (mFeature.properties != null && mFeature.properties.type != null) {
            return mFeature.properties.type;
        }
        return ServerMappedIncidentType.INCIDENT;
    }

    @Override
    public CharSequence getHtmlText(Context c) {
        // Builds a level-5 heading from the type's display-name string resource, then opens a
        // paragraph and a small tag. These stay open while the body is added and are closed in
        // reverse order below.
        final HtmlBuilder builder = HtmlBuilder.getInstance()
                .addHeading(5, c.getString(getIncidentType().displayNameId()))
                .openTag(HtmlBuilder.TagType.PARAGRAPH)
                .openTag(HtmlBuilder.TagType.SMALL);

        // Without properties the body is the info-unavailable string; otherwise a null description
        // becomes empty text.
        if (mFeature.properties == null) builder.addText(c.getString(R.string.map_item__info_unavailable));
        else {
            builder.addText(mFeature.properties.description == null ? "" : mFeature.properties.description);

            // A non-empty url is shown after a blank line, with the url used as both the link
            // target and the visible text.
            if (StringUtil.isNotEmpty(mFeature.properties.url)) {
                builder.lineBreak();
                builder.lineBreak();
                String htmlStr = mFeature.properties.url;
                builder.textHyperlink(htmlStr, htmlStr);
            }
        }

        builder.closeTag(HtmlBuilder.TagType.SMALL)
                .closeTag(HtmlBuilder.TagType.PARAGRAPH);

        // Html.fromHtml turns the built markup into styled text for display.
        return Html.fromHtml(builder.toString());
    }

    @Override
    public LatLng getPosition() {
        // Only POINT and MULTI_POINT geometries give a position; any other type yields null. For
        // MULTI_POINT the first point is used: three points give points[0], while missing or
        // zero-length points give null.
        switch (mFeature.geometry.type) {
            case POINT:
                return mFeature.geometry.singlePointCoordinate;
            case MULTI_POINT:
                return mFeature.geometry.multiPointCoordinates == null || mFeature.geometry.multiPointCoordinates.points.length < 1 ? null : mFeature.geometry.multiPointCoordinates.points[0];
            default:
                return null;
        }
    }


    // Utility
    public static ServerMappedMarkerItem[] arrayFromMapFeedData(MapFeedData mapFeedData) {
        // A missing feed, or a feed without a feature collection, yields null rather than an empty
        // array, and parse passes that null straight through.
        if (mapFeedData == null || mapFeedData.featureCollection == null) return null;

        // Creates one item per feature, sized by count(), and each item wraps the same Feature
        // object the collection holds.
        ServerMappedMarkerItem[] markerItems = new ServerMappedMarkerItem[mapFeedData.featureCollection.count()];
        for (int i=0; i<mapFeedData.featureCollection.count(); i++) markerItems[i] = new ServerMappedMarkerItem(mapFeedData.featureCollection.features[i]);

        return markerItems;
    }

    public static MapFeedData arrayToMapFeedData(ServerMappedMarkerItem[] markerItems) {
        if (markerItems == null) return null;

        // Inverse of arrayFromMapFeedData: a FEATURE_COLLECTION feed whose features are the items'
        // features in array order, so unparse writes the same shape that parse reads.
        MapFeedData feedData = new MapFeedData(MapFeedData.Type.FEATURE_COLLECTION);
        feedData.featureCollection = new FeatureCollection(markerItems.length);
        for (int i=0; i<markerItems.length; i++) feedData.featureCollection.features[i] = markerItems[i].mFeature;

        return feedData;
    }

    public static class ServerMappedMarkerItemFactory extends ItemFactory<MarkerItem[]> implements Parcelable {
        /**
         * Static, so every factory shares one instance. MapFeedData goes through the registered
         * MapFeedData.Serializer, and date fields use the pattern set here.
         */
        private static final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssz")
                .registerTypeAdapter(MapFeedData.class, new MapFeedData.Serializer())
                .create();

        public ServerMappedMarkerItemFactory() {}

        @Override
        public MarkerItem[] parse(BufferedReader reader) throws MalformedDataException {
            try {
                // Gson syntax and I/O failures are rethrown as MalformedDataException, the error
                // type ItemFactory callers handle. A null feed from Gson gives a null array.
                return ServerMappedMarkerItem.arrayFromMapFeedData(gson.fromJson(reader, MapFeedData.class));
            } catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }

        @Override
        public String unparse(MarkerItem[] items) throws MalformedDataException {
            try {
                // The cast requires the array to hold ServerMappedMarkerItem instances, as parse
                // produces.
                MapFeedData mapData = ServerMappedMarkerItem.arrayToMapFeedData((ServerMappedMarkerItem[]) items);
                return gson.toJson(mapData, MapFeedData.class);
            } catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }


        // Parcelable methods
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The factory adds no fields of its own, so parcelling is left entirely to
            // ItemFactory, and the Parcel constructor below reads it back the same way.
            super.writeToParcel(dest, flags);
        }

        protected ServerMappedMarkerItemFactory(Parcel in) {
            super(in);
        }

        public static final Creator<ServerMappedMarkerItemFactory> CREATOR = new Creator<ServerMappedMarkerItemFactory>() {
            @Override
            public ServerMappedMarkerItemFactory createFromParcel(Parcel in) {
                return new ServerMappedMarkerItemFactory(in);
            }

            @Override
            public ServerMappedMarkerItemFactory[] newArray(int size) {
                return new ServerMappedMarkerItemFactory[size];
            }
        };
    }


    // Parcelable methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the feature is parcelled, and the Parcel constructor must read it back with
        // Feature's class loader.
        dest.writeParcelable(this.mFeature, flags);
    }

    protected ServerMappedMarkerItem(Parcel in) {
        this.mFeature = in.readParcelable(Feature.class.getClassLoader());
    }

    public static final Creator<ServerMappedMarkerItem> CREATOR = new Creator<ServerMappedMarkerItem>() {
        @Override
        public ServerMappedMarkerItem createFromParcel(Parcel in) {
            return new ServerMappedMarkerItem(in);
        }

        @Override public ServerMappedMarkerItem[] newArray(int size) { return new ServerMappedMarkerItem[size]; }
    };
}
