/*
 * Declares an empty abstract base type with no members or behavior.
 */
package eu.cyvano.app;

public abstract class SondeBase {}
