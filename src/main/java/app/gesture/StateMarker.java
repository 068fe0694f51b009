package app.gesture;

/**
 * Marker interface
 */
public interface StateMarker {
}
