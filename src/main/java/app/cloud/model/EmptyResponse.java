/*
 * Declares no fields, so any reply body parsed into it carries nothing.
 */
package app.cloud.model;

public class EmptyResponse {
}
