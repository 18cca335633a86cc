/*
 * Holds one settings key constant in a companion object, so it is reachable without an instance.
 */
package com.Ralsalia.truckingtodaytv.interfaces

interface ISettingConstants {
    companion object {
        const val KEY_ONLINE = "online"
    }
}
