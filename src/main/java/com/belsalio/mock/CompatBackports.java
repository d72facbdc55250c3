/*
 * Declares an empty final class with no members or behavior.
 */
package com.belsalio.mock;

public final class CompatBackports {
}
