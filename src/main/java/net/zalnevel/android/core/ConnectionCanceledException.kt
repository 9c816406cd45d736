/*
 * Module-internal unchecked exception that carries no message or cause.
 */
package net.zalnevel.android.core

internal class ConnectionCanceledException : RuntimeException()
