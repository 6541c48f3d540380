// Stand-in for the Johren SDK's JohrenUtil: the platform's menu domain for an environment and
// audience, as a plain mapping of the two.
package com.johren.game.sdk.util

object JohrenUtil {
    fun getMenuDomain(environment: String, isAdult: Boolean): String =
        (if (isAdult) "adult." else "general.") + environment + ".menu.localhost"
}
