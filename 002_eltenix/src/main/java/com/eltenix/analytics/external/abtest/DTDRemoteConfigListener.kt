package com.eltenix.analytics.external.abtest

/**
 * Told by the A/B test module what it received and decided. onPrepareToChange comes before new
 * values are ready; after onChanged with Success, DTDRemoteConfig.applyConfig() puts them in config.
 */
interface DTDRemoteConfigListener {
    fun onReceived(result: DTDRemoteConfigReceiveResult)

    fun onPrepareToChange()

    /**
     * ex tells why, when result is Failure.
     */
    fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception? = null)
}
