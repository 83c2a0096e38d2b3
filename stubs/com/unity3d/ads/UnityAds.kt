// Stand-in for the ad SDK's entry class, which is not rebuilt here: it only keeps the user
// identifier that the app sets.
package com.unity3d.ads

object UnityAds {

    private var userIdentifier: String? = null

    fun setUserIdentifier(id: String?) {
        userIdentifier = id
    }

    fun getUserIdentifier(): String? = userIdentifier
}
