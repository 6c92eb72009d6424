/**
 * Loader behind the splash. MessageCanvas only declares a field of this type and never creates
 * one.
 */
public final class Loader {
}
