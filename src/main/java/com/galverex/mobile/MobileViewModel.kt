/*
 * Holds the signed-in dashboard's displays as Compose state and runs each API call in
 * viewModelScope, so calls stop when the model is cleared. Results land in devices, message or
 * error, which the UI reads directly. Only this class writes devices, loading and error, while
 * message stays writable so the UI can clear it.
 */
package com.galverex.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galverex.mobile.network.ChangePasswordRequest
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.GalveRexApi
import com.galverex.mobile.network.UpdateDeviceRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/** The signed-in dashboard's displays, with the messages and errors of the calls made on them. */
class MobileViewModel(private val api: GalveRexApi) : ViewModel() {
    var devices by mutableStateOf<List<DeviceDto>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)

    /**
     * Loading starts as soon as the factory creates the model.
     */
    init {
        refreshDevices()
    }

    fun refreshDevices() {
        viewModelScope.launch {
            loading = true
            // A null data payload becomes an empty list. A failure keeps the previous list and
            // sets error.
            runCatching { api.devices().data }
                .onSuccess { devices = it ?: emptyList() }
                .onFailure { error = parseApiError(it) }
            loading = false
        }
    }

    /** Renames or turns a display; a null field stays as it is. */
    fun updateDevice(id: String, name: String?, orientation: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            // On success, the returned device replaces the entry with the same id, so the list
            // keeps its order without a refetch. onDone runs only in this case.
            runCatching { api.updateDevice(id, UpdateDeviceRequest(name, orientation)).data }
                .onSuccess { updated ->
                    devices = devices.map { if (it.id == id) updated else it }
                    // A non-null name picks the rename message, even when an orientation is sent
                    // with it.
                    message = if (name != null) "Display renamed" else "Orientation updated"
                    onDone()
                }
                .onFailure { error = parseApiError(it) }
        }
    }

    fun changePassword(current: String, new: String) {
        viewModelScope.launch {
            runCatching { api.changePassword(ChangePasswordRequest(current, new)) }
                .onSuccess { message = "Password changed" }
                .onFailure { error = parseApiError(it) }
        }
    }

    fun clearError() {
        error = null
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a MobileViewModel over the given api.
         */
        fun factory(api: GalveRexApi) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MobileViewModel(api) as T
        }
    }
}
