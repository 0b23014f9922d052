/*
 * Anything shown on the map: parcelable, with an id and popup HTML text.
 */
package au.gov.sa.addinsight.model.map;

import android.content.Context;
import android.os.Parcelable;

public interface MapItem extends Parcelable
{
	long getId();

	CharSequence getHtmlText(Context context);

}
