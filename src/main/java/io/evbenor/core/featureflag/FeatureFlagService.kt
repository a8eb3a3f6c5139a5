package io.evbenor.core.featureflag

/**
 * Feature flags for one user: fetched once, then read by name.
 */
internal interface FeatureFlagService {
    /**
     * Call before reading flags; identifier chooses whose flags are fetched.
     */
    suspend fun initializeWithUserContext(identifier: String, userAttributes: Map<String, Any>)
    fun isFeatureEnabled(featureName: String): Boolean
    fun getConfigValue(configName: String): String
}
