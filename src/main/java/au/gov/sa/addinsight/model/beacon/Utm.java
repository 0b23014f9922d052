/*
 * An immutable easting and northing pair. The boxed constructor arguments are unboxed into
 * primitive fields.
 */
package au.gov.sa.addinsight.model.beacon;

public class Utm
{
  public final double easting;
  public final double northing;

  public Utm(Double easting, Double northing)
  {
    this.easting = easting;
    this.northing = northing;
  }

  @Override
  public String toString()
  {
    return "Utm{" +
        "easting:" + easting +
        ", northing:" + northing +
        '}';
  }
}
