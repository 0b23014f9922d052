package au.gov.sa.addinsight;

import com.google.android.gms.maps.model.LatLng;

/**
 * This ACT variant of the class defines app specific build parameters for ACT.
 */
public final class BuildConfig {
  /** If true, adds debug features */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.gov.act.addinsight";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "act";
  public static final int VERSION_CODE = 139;
  public static final String VERSION_NAME = "3.6.4";

  public static final LatLng DEFAULT_LATLNG = new LatLng(-35.281939, 149.128719);       // Canberra

  public static final int DEFAULT_DATA_SOURCE_ID = 4;
  public static final int[] DATA_SOURCE_ID_FILTER = {4};
  public static final int DATA_SOURCE_MAX_CACHE_DURATION_DAYS = 30;

  public static final String MESSAGE_OPENING = "Addinsight Travel Times; ";

  public static final int IBEACON_SPEAK_CHECK_INTERVAL_DURATION_SECONDS = 30;

  /** show/hide Splash animation **/
  public static final boolean SPLASH_ANIM = false;

  /** enable Learn More (FAQ) item in the Settings menu  **/
  public static final boolean SETTINGS_MENU_FAQ = false;

  /** location for common server resources used by all servers **/
  public static final String COMMON_URL = "https://data.addinsight.com/Common/";
}
