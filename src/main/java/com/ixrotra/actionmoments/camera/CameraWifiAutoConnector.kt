/*
 * Connects the app to a camera's Wi-Fi by SSID on Android 10 and later, optionally with a WPA2
 * passphrase and a BSSID pin, through ConnectivityManager.requestNetwork. The caller suspends
 * until the system reports the network available or unavailable, or until a 20-second timeout. On
 * success the whole process is bound to that network. Two fields track the single request in
 * flight and the bound network. release() unbinds the process, unregisters the callback and clears
 * both fields; it runs before each new request, and again on timeout, cancellation or loss of the
 * bound network.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class CameraWifiAutoConnector(
    context: Context
) {

    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Set as soon as a request is built, not only on success, so timeout and cancellation can
     * unregister it.
     */
    private var activeCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Non-null only between onAvailable and the next release(); onLost compares against it.
     */
    private var activeNetwork: Network? = null

    suspend fun connectToSsid(
        ssid: String,
        password: String? = null,
        bssid: String? = null
    ): CameraWifiConnectionResult {
        // WifiNetworkSpecifier needs API 29, so older devices return Unavailable with no state
        // touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CameraWifiConnectionResult.Unavailable
        }
        val hasPassword = !password.isNullOrBlank()
        Log.d(
            TAG,
            "connectToSsid start ssid=$ssid protected=$hasPassword bssid=${bssid ?: "-"}"
        )
        // Clears any earlier request and process binding so only one callback stays registered.
        release()
        val specifierBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
        if (hasPassword) {
            val requiredPassword = password ?: return CameraWifiConnectionResult.Unavailable
            specifierBuilder.setWpa2Passphrase(requiredPassword)
        }
        if (!bssid.isNullOrBlank()) {
            // A malformed BSSID is logged and dropped, so the request still matches on SSID alone.
            runCatching { MacAddress.fromString(bssid) }
                .onSuccess { specifierBuilder.setBssid(it) }
                .onFailure { Log.w(TAG, "invalid bssid for ssid=$ssid bssid=$bssid", it) }
        }
        val specifier = specifierBuilder.build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        // A null result here means the 20 s timeout ran out; the run block turns it into TimedOut.
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.d(TAG, "requestNetwork onAvailable ssid=$ssid network=$network")
                        activeCallback = this
                        activeNetwork = network
                        // After this, sockets the process opens without naming a network go over
                        // the camera Wi-Fi.
                        connectivityManager.bindProcessToNetwork(network)
                        // Resuming an already resumed or cancelled continuation throws, so each
                        // resume is guarded.
                        if (continuation.isActive) {
                            continuation.resume(CameraWifiConnectionResult.Connected(network))
                        }
                    }

                    override fun onUnavailable() {
                        Log.w(TAG, "requestNetwork onUnavailable ssid=$ssid")
                        if (continuation.isActive) {
                            continuation.resume(CameraWifiConnectionResult.Unavailable)
                        }
                    }

                    override fun onLost(network: Network) {
                        Log.w(TAG, "requestNetwork onLost ssid=$ssid network=$network")
                        // A lost network other than the bound one is ignored.
                        if (activeNetwork == network) {
                            release()
                        }
                    }
                }
                activeCallback = callback
                try {
                    connectivityManager.requestNetwork(request, callback)
                    Log.d(TAG, "requestNetwork submitted ssid=$ssid")
                } catch (error: SecurityException) {
                    Log.e(TAG, "requestNetwork security exception ssid=$ssid", error)
                    activeCallback = null
                    activeNetwork = null
                    if (continuation.isActive) {
                        continuation.resume(CameraWifiConnectionResult.Unavailable)
                    }
                    return@suspendCancellableCoroutine
                }
                // This also runs when the timeout cancels the coroutine, so release() may run
                // twice.
                continuation.invokeOnCancellation {
                    Log.w(TAG, "requestNetwork cancelled ssid=$ssid")
                    release()
                }
            }
        } ?: run {
            Log.w(TAG, "requestNetwork timeout ssid=$ssid")
            release()
            CameraWifiConnectionResult.TimedOut
        }
    }

    suspend fun connectToOpenSsid(
        ssid: String,
        bssid: String? = null
    ): CameraWifiConnectionResult {
        return connectToSsid(
            ssid = ssid,
            password = null,
            bssid = bssid
        )
    }

    fun isNetworkBound(): Boolean = activeNetwork != null

    fun release() {
        Log.d(TAG, "release network binding")
        connectivityManager.bindProcessToNetwork(null)
        // runCatching absorbs the exception thrown when the callback is already unregistered or
        // was never registered.
        activeCallback?.let { callback ->
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
        activeCallback = null
        activeNetwork = null
    }

    private companion object {
        private const val TAG = "CameraWifiConnector"
        private const val CONNECT_TIMEOUT_MS = 20_000L
    }
}
