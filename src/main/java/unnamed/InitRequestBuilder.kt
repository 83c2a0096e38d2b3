/*
 * Builds the InitRequest protobuf from device, session, consent, storage and capability sources.
 * buildInitRequest starts a fresh builder, fills the fields taken once per build (ids, static
 * device state, session data, module configs, cached items, init blob, consent, shared identifier,
 * capability report, device tag), then hands the same InitRequestDsl to enrichRequestStep for the
 * fields read live. enrichRequest runs only that live step on an existing request, so those fields
 * can be refreshed without rebuilding the rest. Step order matters because several later checks
 * look at what earlier steps already set on the builder.
 */
package unnamed

import android.os.Build
import android.os.SystemClock
import com.google.protobuf.ByteString
import com.unity3d.ads.UnityAds
import java.util.Locale
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InitRequestBuilder(
    val tokenSource: ClientTokenProvider,
    val config: SessionStore,
    val environment: ClientEnvironment,
    val dataStore: StorageDataSource,
    val keyValueStore: InitBlobValue,
    val consentProvider: ConsentProvider,
    val identifierHolder: IdentifierHolder,
    val cachedItemsSource: CachedItemsSource,
    val capabilitiesReader: CapabilitySettings,
    val capabilitiesHolder: CapabilitiesHolder,
    val sessionIdProvider: SessionIdProvider
) {

    /**
     * Lazy, so the test-mode value is computed on the first build and reused by every later build
     * from this instance.
     */
    val testModeFlag = lazy(LazyInitializer(2))

    suspend fun buildInitRequest(): InitRequest {
        val builder = InitRequest.newBuilder()
        val dsl = InitRequestDsl(builder)

        builder.setTestMode(testModeFlag.value)
        dsl.builder.setDeviceId(environment.staticInfo.getDeviceId())

        val localDevice = environment.staticInfo
        environment.customId?.let { dsl.builder.setCustomId(it) }

        // Requires config to be a DefaultSessionStore; any other SessionStore implementation makes
        // this cast throw ClassCastException.
        val sessionStore = config as DefaultSessionStore
        dsl.builder.setCachedToken(sessionStore.cachedToken.get())

        val deviceStateBuilder = DeviceState.newBuilder()
        deviceStateBuilder.setBundleId(localDevice.getBundleId())
        // Build fields can be null, and protobuf setters throw on null, so each falls back to an
        // empty string.
        deviceStateBuilder.setModel(Build.MODEL ?: "")
        deviceStateBuilder.setManufacturer(Build.MANUFACTURER ?: "")
        deviceStateBuilder.setOsVersion(Build.VERSION.RELEASE ?: "")
        deviceStateBuilder.setTotalDiskSpace(localDevice.totalDiskSpace.value)
        deviceStateBuilder.setTotalRam(localDevice.totalRam.value)
        deviceStateBuilder.setCpuModel(localDevice.cpuModel.value)
        dsl.builder.setDeviceState(deviceStateBuilder.build())

        val sessionState = sessionStore.getSessionState()
        // An empty session state leaves the field unset rather than writing an empty message.
        if (!sessionState.isEmpty) {
            dsl.builder.setSessionState(sessionState)
        }

        // A missing metadata key leaves the field unset; a present value is sent as its UTF-8
        // bytes.
        val installationId = sessionStore.metadataReader.read("unity_connect.installation_id")
        if (installationId != null) {
            dsl.builder.setInstallationId(ByteString.copyFromUtf8(installationId))
        }

        val megaSessionId = sessionStore.metadataReader.read("unity_connect.mega_session_id")
        if (megaSessionId != null) {
            dsl.builder.setMegaSessionId(ByteString.copyFromUtf8(megaSessionId))
        }

        val gameIdOrNull = environment.staticInfo.getGameId()
        if (!gameIdOrNull.isNullOrEmpty()) {
            dsl.builder.setGameId(gameIdOrNull)
        }

        sessionStore.initData?.let { initSource ->
            val moduleConfigs = initSource.moduleConfigs
            if (moduleConfigs != null) {
                // Copies the map so removing the blob entry does not change initData; e.g.
                // {uads_init_blob: B, a: x} sets the blob from B and puts only {a: x} into the
                // request's module configs.
                val configsFromSource = LinkedHashMap(moduleConfigs)
                val initBlobJson = configsFromSource.remove("uads_init_blob")
                if (initBlobJson != null) {
                    dsl.uadsInitBlob = ByteString.copyFromUtf8(initBlobJson)
                }

                dsl.builder.getMutableModuleConfigsMap()
                    .putAll(configsFromSource)
            }
        }

        val cachedItems = if (!cachedItemsSource.settings.isEnabled()) {
            emptyList()
        } else {
            // Suspends while CachedItemsTask runs on the source's dispatcher; when the setting is
            // off, no task runs and no items are added.
            withContext(cachedItemsSource.dispatcher, CachedItemsTask(cachedItemsSource, null, 3))
        }
        dsl.builder.addAllCachedItems(cachedItems)

        // Falls back to the stored init blob when no module configuration supplied one
        if (!dsl.builder.hasUadsInitBlob()) {
            // Reached only when no module config supplied a blob; a stored value that is not a
            // String is ignored by the safe cast.
            val storedBlob = keyValueStore.store.get(keyValueStore.key) as? String
            if (storedBlob != null) {
                dsl.uadsInitBlob = ByteString.copyFromUtf8(storedBlob)
            }
        }

        if (!dsl.builder.hasConsentInfo()) {
            // The provider is asked only when consent is still unset, and a null answer leaves it
            // unset.
            consentProvider.getConsentInfo()?.let { dsl.builder.setConsentInfo(it) }
        }

        if (sessionStore.getConfiguration().getFeatureFlags().getShareIdentifier()) {
            // Requires both the shareIdentifier feature flag and a non-null identifier value.
            identifierHolder.identifier.value?.let { dsl.builder.setSharedIdentifier(it) }
        }

        // A string override wins; otherwise the flag is read from the stored JSON object
        val reportCaps = capabilitiesReader.getOverride("reportCapabilities")
        // Only a strict "true" or "false" override is used; e.g. "yes" gives null and falls
        // through to the JSON, where a missing key also gives null, and only an exact true
        // attaches the report.
        val shouldSendCaps = reportCaps?.toBooleanStrictOrNull()
            ?: (capabilitiesReader.store.get(capabilitiesReader.key) as? JSONObject)
                ?.takeIf { it.has("reportCapabilities") }
                ?.optBoolean("reportCapabilities")
        if (shouldSendCaps == true) {
            val reportBuilder = CapabilityReport.newBuilder()
            reportBuilder.setCapabilities(capabilitiesHolder.capabilities.value)
            dsl.builder.setCapabilityReport(reportBuilder.build())
        }

        val deviceTag = environment.staticInfo.deviceTag.value
        // An empty tag leaves the field unset.
        if (deviceTag.isNotEmpty()) {
            dsl.builder.setDeviceTag(deviceTag)
        }

        // Live fields are written last, on top of everything set above.
        enrichRequestStep(dsl)
        return dsl.builder.build()
    }

    suspend fun enrichRequest(request: InitRequest): InitRequest {
        // Copies the existing request into a builder, so fields not touched by the enrichment step
        // carry over unchanged.
        val dsl = InitRequestDsl(request.toBuilder())
        enrichRequestStep(dsl)
        return dsl.builder.build()
    }

    /**
     * Each field here is either set or explicitly cleared, so rerunning on an older request never
     * leaves a stale value behind. Device state is rebuilt from the request's current one, keeping
     * the static fields from buildInitRequest.
     */
    suspend fun enrichRequestStep(dsl: InitRequestDsl) {
        dsl.builder.setClientToken(tokenSource.getClientToken())

        val deviceStateBuilder = dsl.builder.getDeviceState().toBuilder()
        val dynamicInfo = environment.dynamicInfo

        val telManager = dynamicInfo.getTelephonyManager()
        // A missing telephony manager or operator is sent as an empty string.
        val networkOperator = telManager?.networkOperator ?: ""
        deviceStateBuilder.setNetworkOperator(networkOperator)

        // -1 is sent when no context or configuration is available.
        val uiMode = AppContext.context?.resources?.configuration?.uiMode ?: -1
        deviceStateBuilder.setUiMode(uiMode.toLong())

        val batteryLevel = dynamicInfo.getBatteryLevel()
        deviceStateBuilder.setBatteryLevel(batteryLevel)

        deviceStateBuilder.setBatteryStatus(dynamicInfo.getBatteryStatus())

        // Device boot time in seconds since the epoch
        val bootTimeSeconds = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L
        // E.g. a wall clock of 10,000,000 ms and an uptime of 4,000,000 ms give 6,000 seconds.
        deviceStateBuilder.setBootTimeSeconds(bootTimeSeconds)

        val systemLangTag = Locale.getDefault().toString()
        deviceStateBuilder.setLanguage(systemLangTag)

        val locales = AppContext.context?.resources?.configuration?.locales
        // Uses the configuration's locale list when a context exists; otherwise every locale the
        // runtime reports as available. E.g. en_US and fr_FR join to "en_US,fr_FR".
        val localeTags = if (locales != null) {
            val size = locales.size()
            val tags = ArrayList<String>(size)
            for (index in 0 until size) {
                tags.add(locales.get(index).toString())
            }
            tags
        } else {
            val availableLocales = Locale.getAvailableLocales()
            val tags = ArrayList<String>(availableLocales.size)
            for (locale in availableLocales) {
                tags.add(locale.toString())
            }
            tags
        }
        val langsToReport = localeTags.joinToString(",")
        deviceStateBuilder.setLocales(langsToReport)

        // Connection type ordinal: 1 = Wi-Fi, 2 = cellular, anything else = none
        val networkType = when (dynamicInfo.getConnectionType().ordinal) {
            1 -> "wifi"
            2 -> "cellular"
            else -> "none"
        }
        deviceStateBuilder.setConnectionType(networkType)

        dsl.builder.setDeviceState(deviceStateBuilder.build())

        val signal = environment.getSignal()
        if (signal != null) {
            dsl.builder.setSignal(signal)
        } else {
            dsl.builder.clearSignal()
        }

        val auid = SharedPreferencesReader.getString("supersonic_shared_preferen", "auid")
        // A null or empty value clears the field.
        if (!auid.isNullOrEmpty()) {
            dsl.builder.setAuid(auid)
        } else {
            dsl.builder.clearAuid()
        }

        val sessionToken = (config as DefaultSessionStore).getSessionToken()
        if (!sessionToken.isEmpty) {
            dsl.builder.setSessionToken(sessionToken)
        } else {
            dsl.builder.clearSessionToken()
        }

        val storage = dataStore.storage
        val data = storage.jsonStorage.getData()
        // Stored data is narrowed to the keys from keySource before serializing; null data clears
        // the field.
        val storageJson = if (data != null) {
            JsonFilter(7, data).filter(storage.keySource.getKeys()).toString()
        } else {
            null
        }
        if (storageJson != null) {
            dsl.builder.setStorageData(storageJson)
        } else {
            dsl.builder.clearStorageData()
        }

        val userIdentifier = UnityAds.getUserIdentifier()
        if (userIdentifier != null) {
            dsl.builder.setUserIdentifier(userIdentifier)
        } else {
            dsl.builder.clearUserIdentifier()
        }

        val sessionId = sessionIdProvider.getSessionId()
        if (sessionId != null) {
            // The session id is sent as UTF-8 bytes, and a null id clears the field.
            dsl.builder.setSessionId(ByteString.copyFromUtf8(sessionId))
        } else {
            dsl.builder.clearSessionId()
        }
    }
}
