package au.gov.sa.addinsight.model;

/**
 * Enumeration types to be constructed from JSON strings must implement this
 * interface.
 */
public interface JsonEnum<T> {

    /**
     * Returns the enumeration instance represented by the json value.
     * 
     * @param value
     *            The string representation of an enum value.
     * @return The enum instance.
     */
    T fromString(String value);
    
    /**
     * The string value to use when serializing the enum.
     * 
     * @return The string value.
     */
    String jsonValue();
}
