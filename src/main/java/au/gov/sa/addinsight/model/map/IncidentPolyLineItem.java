/*
 * A polyline map item that also reports the incident type it shows.
 */
package au.gov.sa.addinsight.model.map;

public abstract class IncidentPolyLineItem extends PolylineItem
{
	public abstract IncidentType getIncidentType();
}
