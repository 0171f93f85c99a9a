/*
 * Enum with two constants, SUPERTYPE and COMMON, and no fields or behavior.
 */
package app.support;

public enum TransferKind {

    SUPERTYPE,

    COMMON;
}
