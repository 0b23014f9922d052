/*
 * A named route within a travel-time entry, read from the Name key.
 */
package au.gov.sa.addinsight.model.beacon;

import com.google.gson.annotations.SerializedName;

public class TravelTimeRoute
{
  @SerializedName("Name")
  public String name;

  public TravelTimeRoute()
  {
  }
}
