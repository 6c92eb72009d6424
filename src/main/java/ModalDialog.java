/**
 * Busy dialog over the news view. MenuCanvas only declares a field of this type and never creates
 * one.
 */
public final class ModalDialog {
}
