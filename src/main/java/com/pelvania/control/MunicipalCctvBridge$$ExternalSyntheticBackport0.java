/*
 * Declares an empty final class with no members in the control package.
 */
package com.pelvania.control;

public final class MunicipalCctvBridge$$ExternalSyntheticBackport0 {
}
