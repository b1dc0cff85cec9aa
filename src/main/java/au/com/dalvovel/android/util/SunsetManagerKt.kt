@file:JvmName("SunsetManagerKt")

package au.com.dalvovel.android.util

/**
 * Top-level so Java callers see them as SunsetManagerKt.PHASE_A1 and so on.
 */
const val PHASE_A0 = "A0"
const val PHASE_A1 = "A1"
const val PHASE_A2 = "A2"
const val PHASE_A3 = "A3"
