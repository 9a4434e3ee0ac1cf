package GalsaLia;

/**
 * The typed connection settings, each read from the connection property of its name.
 */
public enum ConnectionProperty {
    HttpInBufferSize(Integer.class),
    ReplicationTimeCheckColumns(String[].class),
    QueryFullMetadata(String[].class);

    /**
     * The setting's value type, e.g. Integer for HttpInBufferSize.
     */
    final Class<?> type;

    ConnectionProperty(Class<?> type) {
        this.type = type;
    }
}
