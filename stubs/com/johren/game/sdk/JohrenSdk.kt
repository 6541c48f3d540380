// Stand-in for the Johren platform SDK (its set-up, settings and sign-in), which no registry
// serves: only the members this app calls. One platform user is signed in from initialize on.
package com.johren.game.sdk

import android.content.Context

import java.util.UUID

import org.xmlpull.v1.XmlPullParser

class JohrenSettings(val environment: String, val isAdult: Boolean, val gameName: String)

object JohrenSdk {
    private lateinit var settings: JohrenSettings
    private val userId = UUID.randomUUID().toString()

    /** Reads the game's configuration: the attributes of its root element. */
    fun initialize(context: Context, configuration: Int) {
        val parser = context.resources.getXml(configuration)
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        settings = JohrenSettings(
            parser.getAttributeValue(null, "environment"),
            parser.getAttributeValue(null, "adult").toBoolean(),
            parser.getAttributeValue(null, "game-name")
        )
        parser.close()
    }

    fun getSettings(): JohrenSettings = settings

    /** The id of the signed-in platform user. */
    fun getUserId(): String = userId
}
