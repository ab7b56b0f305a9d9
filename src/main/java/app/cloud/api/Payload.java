package app.cloud.api;

/**
 * A whole reply body, keyed by the method name; T is the implementing class itself.
 */
public interface Payload<T extends Payload<T>> {
}
