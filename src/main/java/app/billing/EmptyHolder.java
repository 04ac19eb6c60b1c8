/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.billing;

class EmptyHolder {
}
