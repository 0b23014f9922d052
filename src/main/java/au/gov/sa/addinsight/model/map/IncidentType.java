/*
 * Resource ids an incident category supplies for drawing and naming itself: three colours, a
 * display name and an icon.
 */
package au.gov.sa.addinsight.model.map;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public interface IncidentType {
	@ColorRes int colorId();

	@ColorRes int fillColorId();

	@ColorRes int strokeColorId();

	@StringRes int displayNameId();

	@DrawableRes int iconDrawableId();
}
