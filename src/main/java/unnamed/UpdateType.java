/*
 * ValueElement appends its text to the encoding only for VALUE.
 */
package unnamed;

/**
 * What an element update carries: the element's value, or whether it is hidden.
 */
public enum UpdateType {
    VALUE, HIDDEN
}
