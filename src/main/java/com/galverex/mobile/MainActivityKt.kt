/*
 * Wraps reads and writes of Compose MutableState holders in small functions, each reader returning
 * state.value and each writer assigning it. The final function uses two of the internal writers to
 * set a Boolean state to false and an Int state to 0, in that order, then passes the Int state to
 * deviceDashboard8_1_1 in a coroutine launched on the caller's scope.
 */
package com.galverex.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state readers and writers used by the device dashboard.
private fun deviceDashboardLambda125(state: MutableState<Boolean>): Boolean = state.value
/**
 * Assigning through MutableState makes any composable that read this state recompose.
 */
internal fun deviceDashboardLambda126(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun deviceDashboardLambda128(state: MutableState<Boolean>): Boolean = state.value
internal fun deviceDashboardLambda129(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun deviceDashboardLambda131(state: MutableState<Boolean>): Boolean = state.value
internal fun deviceDashboardLambda132(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun deviceDashboardLambda134(state: MutableState<Boolean>): Boolean = state.value
internal fun deviceDashboardLambda135(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun deviceDashboardLambda137(state: MutableState<Boolean>): Boolean = state.value
internal fun deviceDashboardLambda138(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun deviceDashboardLambda140(state: MutableState<Boolean>): Boolean = state.value
internal fun deviceDashboardLambda141(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The Int readers and writers are internal, so code elsewhere in the module, such as the function
 * below, can reach the counters through them.
 */
internal fun deviceDashboardLambda143(state: MutableState<Int>): Int = state.value
internal fun deviceDashboardLambda144(state: MutableState<Int>, value: Int) { state.value = value }
private fun deviceDashboardLambda146(state: MutableState<Boolean>): Boolean = state.value
private fun deviceDashboardLambda147(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun deviceDashboardLambda149(state: MutableState<Int>): Int = state.value
internal fun deviceDashboardLambda150(state: MutableState<Int>, value: Int) { state.value = value }
internal fun deviceDashboardLambda152(state: MutableState<Int>): Int = state.value
internal fun deviceDashboardLambda153(state: MutableState<Int>, value: Int) { state.value = value }
internal fun deviceDashboardLambda155(state: MutableState<Int>): Int = state.value
internal fun deviceDashboardLambda156(state: MutableState<Int>, value: Int) { state.value = value }
/**
 * This String state has a reader here but no writer.
 */
private fun deviceDashboardLambda158(state: MutableState<String>): String = state.value

// Clears the scanning flag, zeroes the remaining seconds and starts a coroutine on that counter.
private fun deviceDashboardLambda167Lambda166(
    scope: CoroutineScope,
    isScanningNearbyDevices: MutableState<Boolean>,
    nearbyScanSecondsRemaining: MutableState<Int>,
) {
    // Both writes run synchronously before launch is called, so the coroutine starts with the flag
    // false and the counter at 0.
    deviceDashboardLambda135(isScanningNearbyDevices, false)
    deviceDashboardLambda144(nearbyScanSecondsRemaining, 0)
    // The returned Job is not kept, so this work is cancelled only through scope.
    scope.launch {
        // The state holder is passed rather than its value, so deviceDashboard8_1_1 works on the
        // live counter.
        deviceDashboard8_1_1(nearbyScanSecondsRemaining)
    } }
