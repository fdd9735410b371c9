/*
 * File-private suspending function that returns its Boolean argument unchanged.
 */
package com.galverex.mobile.ui

private suspend fun passBoolean(value: Boolean): Boolean = value
