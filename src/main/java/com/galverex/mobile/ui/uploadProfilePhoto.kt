/*
 * Copies a picked image on the IO dispatcher, then saves the resulting path in the session store
 * and the shared state, bumps the photo revision and uploads the photo. Cancellation is rethrown
 * so that coroutine cancellation still propagates. Any other failure from any step sets a message
 * in photoError.
 */
package com.galverex.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.galverex.mobile.prefs.ProfileImageStorage
import com.galverex.mobile.prefs.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadProfilePhoto(
    store: SessionStore,
    context: Context,
    uri: Uri,
    profilePath: MutableState<String?>,
    photoRevision: MutableState<Long>,
    photoError: MutableState<String?>,
) {
    try {
        val path = withContext(Dispatchers.IO) { copyPickedImage(context, uri) }
        // The path is saved before the shared state is updated, so if saving fails, the displayed
        // photo stays unchanged.
        store.saveProfileImagePath(path)
        profilePath.value = path
        // Bumping the revision forces the displayed image to reload
        photoRevision.value = System.currentTimeMillis()
        ProfileImageStorage.uploadCurrent(context)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        photoError.value = "Could not use that picture. Try another photo."
    }
}
