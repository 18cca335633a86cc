/*
 * Compile-time stream address constants, with the Gurbani and root entries set to the identical
 * address.
 */
package com.Ralsalia.truckingtodaytv.interfaces

interface IMyRadiosConstants {
    companion object {
        const val URL_GURBANI_STREAM = "http://s5.voscast.com:9286/live"
        const val URL_ROOT_STREAM = "http://s5.voscast.com:9286/live"
    }
}
