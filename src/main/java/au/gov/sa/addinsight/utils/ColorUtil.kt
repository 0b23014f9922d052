package au.gov.sa.addinsight.utils

import androidx.core.graphics.ColorUtils

/**
 * True when dark text reads better than light text over this colour.
 */
fun Int.isLightColor(): Boolean = ColorUtils.calculateLuminance(this) > 0.5
