/*
 * Checks under Robolectric how InitRequestBuilder turns its eleven inputs and the device into an
 * init request. Each test builds through newBuilder, whose defaults are the values the first test
 * expects, and overrides only the inputs it probes. setUp seeds the shared state the requests
 * read: the app context, one cached file, a stored auid and the ad SDK's user identifier. Tests
 * cover a full request, enriching an earlier one, the init blob source, capability flag rules,
 * empty or disabled inputs, and connection type and locales.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import com.google.protobuf.ByteString
import com.unity3d.ads.UnityAds
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class InitRequestBuilderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The auid the request should carry is seeded here; the enrich test clears it to check it is
     * reread.
     */
    private val prefs = app.getSharedPreferences("supersonic_shared_preferen", Context.MODE_PRIVATE)
    /**
     * Its file names become the request's cached items list.
     */
    private val cacheDir = File(app.cacheDir, "items")
    /**
     * Session metadata whose two keys should become the installationId and megaSessionId bytes.
     */
    private val ids = JSONObject().put("unity_connect.installation_id", "install").put("unity_connect.mega_session_id", "mega")

    @Before
    fun setUp() {
        // SharedPreferencesReader returns null while AppContext is unset, so the auid would come
        // out empty without this.
        AppContext.context = app
        // One file so the expected cached items list is exactly ad1.
        cacheDir.mkdirs()
        File(cacheDir, "ad1").writeText("x")
        prefs.edit().putString("auid", "auid1").commit()
        // The request's userIdentifier should mirror this global value; the enrich test changes it
        // to show it is refreshed.
        UnityAds.setUserIdentifier("user1")
    }

    /**
     * putOpt drops a null, so caps = null leaves no stored reportCapabilities flag; blob may be a
     * non-string to test its type check.
     */
    private fun settings(blob: Any = "stored", caps: Boolean? = true) =
        JSONObject().put("blob", blob).put("caps", JSONObject().putOpt("reportCapabilities", caps))

    /**
     * Storage holds one allowed key and one not, and the allowed list also names a key the data
     * lacks.
     */
    private fun newBuilder(
        deviceId: String = "device",
        gameId: String? = "game",
        deviceTag: String = "tag",
        signal: String? = "signal",
        state: String = "state",
        token: String = "token",
        metadata: JSONObject = ids,
        moduleConfigs: Map<String, String>? = mapOf("ads" to "on"),
        share: Boolean = true,
        storage: JSONObject? = JSONObject().put("kept", 1).put("dropped", 2),
        settings: JSONObject = settings(),
        overrides: Map<String, String> = emptyMap(),
        caching: Boolean = true,
        sessionId: String? = "session"
    ) = InitRequestBuilder(
        ClientTokenProvider("client"),
        DefaultSessionStore(
            ValueStore(metadata), InitData(moduleConfigs), ByteString.copyFromUtf8(state), ByteString.copyFromUtf8(token),
            SessionConfiguration.newBuilder().setFeatureFlags(FeatureFlags.newBuilder().setShareIdentifier(share)).build()
        ),
        ClientEnvironment(app, deviceId, gameId, deviceTag, "custom", signal),
        StorageDataSource(ValueStore(storage), listOf("kept", "absent")),
        InitBlobValue(ValueStore(settings), "blob"),
        ConsentProvider("consent"),
        IdentifierHolder(lazyOf("shared")),
        CachedItemsSource(caching, Dispatchers.IO, cacheDir),
        CapabilitySettings(ValueStore(settings), "caps", overrides),
        CapabilitiesHolder(lazyOf("caps")),
        SessionIdProvider(sessionId)
    )

    /**
     * Runs the suspend buildInitRequest on the test thread so results can be asserted directly.
     */
    private fun InitRequestBuilder.build() = runBlocking { buildInitRequest() }

    /**
     * Turns ByteString fields into UTF-8 text so whole lists compare at once.
     */
    private fun bytes(vararg values: ByteString) = values.map { it.toStringUtf8() }

    @Test
    fun buildsRequestFromInputsAndDevice() {
        // Pins total memory at 4096, which the lazy totalRam returns on first read.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096 })
        // Level 30 over scale 60 gives batteryLevel 30 / 60 = 0.5; status 2 passes through.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 60).putExtra(BatteryManager.EXTRA_STATUS, 2)
        )
        // The token slot starts empty; setting it before build checks that the request copies it
        // into cachedToken.
        val builder = newBuilder()
        (builder.config as DefaultSessionStore).cachedToken.set(ByteString.copyFromUtf8("cached"))

        val r = builder.build()

        val s = r.deviceState
        assertEquals(
            listOf(app.packageName, Build.MODEL, app.filesDir.totalSpace, 4096L, Build.SOC_MODEL, 0.5, 2),
            listOf(s.bundleId, s.model, s.totalDiskSpace, s.totalRam, s.cpuModel, s.batteryLevel, s.batteryStatus)
        )
        // storageData keeps only allowed keys the data holds: kept qualifies, dropped is not
        // allowed, absent is not stored, giving {"kept":1}.
        assertEquals(
            listOf(false, "device", "custom", "game", "shared", "caps", "tag", "client", "signal", "{\"kept\":1}", "auid1", "user1", "consent"),
            listOf(r.testMode, r.deviceId, r.customId, r.gameId, r.sharedIdentifier, r.capabilityReport.capabilities,
                r.deviceTag, r.clientToken, r.signal, r.storageData, r.auid, r.userIdentifier, r.consentInfo)
        )
        assertEquals(
            listOf("cached", "state", "install", "mega", "stored", "token", "session"),
            bytes(r.cachedToken, r.sessionState, r.installationId, r.megaSessionId, r.uadsInitBlob, r.sessionToken, r.sessionId)
        )
        // Module configs pass through and the cached items list is the one file from setUp.
        assertEquals(listOf(mapOf("ads" to "on"), listOf("ad1")), listOf(r.moduleConfigsMapMap, r.cachedItemsList))
    }

    @Test
    fun enrichRefreshesVolatileFieldsAndKeepsTheRest() {
        // Built with defaults; afterwards the auid is removed and the user identifier changed
        // before later is made.
        val earlier = newBuilder().build()
        prefs.edit().clear().commit()
        UnityAds.setUserIdentifier("user2")
        // later differs in ids, signal, token, storage, settings and session id, so each field
        // shows which request it came from.
        val later = newBuilder("other", null, signal = null, token = "", storage = null, settings = JSONObject(), sessionId = "2")

        val r = runBlocking { later.enrichRequest(earlier) }

        // Taken from current state: no signal, the cleared auid, no storage and the new user
        // identifier.
        assertEquals(listOf("", "", "", "user2"), listOf(r.signal, r.auid, r.storageData, r.userIdentifier))
        // Session token and id follow later, but the init blob stays stored because later's empty
        // settings have none.
        assertEquals(listOf("", "2", "stored"), bytes(r.sessionToken, r.sessionId, r.uadsInitBlob))
        // Device id, game id and device state are kept from earlier.
        assertEquals(listOf("device", "game", earlier.deviceState.totalDiskSpace), listOf(r.deviceId, r.gameId, r.deviceState.totalDiskSpace))
    }

    @Test
    fun initBlobComesFromModuleConfigsElseFromStoredString() {
        // The blob key in module configs wins and is expected gone from moduleConfigsMapMap, while
        // the input map still holds both entries.
        val configs = mapOf("uads_init_blob" to "configs", "ads" to "on")
        val r = newBuilder(moduleConfigs = configs).build()
        assertEquals(listOf("configs", mapOf("ads" to "on"), 2), listOf(r.uadsInitBlob.toStringUtf8(), r.moduleConfigsMapMap, configs.size))
        // Without module configs the blob falls back to the stored string.
        assertEquals("stored", newBuilder(moduleConfigs = null).build().uadsInitBlob.toStringUtf8())
        // A stored blob that is a JSON object, not a string, leaves the field unset.
        assertEquals(false, newBuilder(settings = settings(blob = JSONObject())).build().hasUadsInitBlob())
    }

    @Test
    fun capabilityReportFollowsStrictOverrideThenStoredFlag() {
        fun sent(override: String?, stored: Boolean?) = newBuilder(
            settings = settings(caps = stored), overrides = listOfNotNull(override?.let { "reportCapabilities" to it }).toMap()
        ).build().hasCapabilityReport()
        // Only the exact strings true or false override: TRUE is ignored and the stored flag
        // decides, so TRUE with false gives false and with true gives true; neither gives false.
        assertEquals(listOf(true, false, false, true, false), listOf(sent("true", false), sent("false", true), sent("TRUE", false), sent("TRUE", true), sent(null, null)))
    }

    @Test
    fun emptyOrDisabledInputsAreLeftOut() {
        // Each null, empty or disabled input yields an empty field, though the identifier holder
        // and cache folder still hold values.
        val r = newBuilder(gameId = null, deviceTag = "", state = "", metadata = JSONObject(), share = false, caching = false).build()
        assertEquals(listOf("", "", "", "", "", ""), listOf(r.gameId, r.deviceTag, r.sharedIdentifier) + bytes(r.sessionState, r.installationId, r.megaSessionId))
        assertEquals(emptyList<String>(), r.cachedItemsList)
        // An empty game id ends up empty, like a null one.
        assertEquals("", newBuilder(gameId = "").build().gameId)
    }

    @Test
    fun connectionTypeAndLocalesComeFromTheDevice() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets the active network's transports and returns a fresh request's connection type.
        fun connection(vararg transports: Int): String {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            transports.forEach { shadowOf(capabilities).addTransportType(it) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            return newBuilder().build().deviceState.connectionType
        }
        assertEquals(listOf("wifi", "cellular", "none"), listOf(connection(TRANSPORT_WIFI), connection(TRANSPORT_CELLULAR), connection()))

        // Locales are joined in order with commas, each as language_COUNTRY.
        app.resources.configuration.setLocales(LocaleList(Locale.US, Locale.FRANCE))
        assertEquals("en_US,fr_FR", newBuilder().build().deviceState.locales)
    }
}
