/*
 * Declares an empty final class with no fields or methods.
 */
package de.obnevio.privatmessenger;

public final class MainActivity$$ExternalSyntheticBackport2 {
}
