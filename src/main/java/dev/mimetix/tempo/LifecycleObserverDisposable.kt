/*
 * Ties a lifecycle observer to Compose disposal: when the owning DisposableEffect leaves
 * composition, the observer is unregistered from the owner's lifecycle.
 */
package dev.mimetix.tempo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle Observer Disposable
 *
 * DisposableEffectResult for Android lifecycle observation
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes only the observer passed in; other observers on that lifecycle stay registered.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
