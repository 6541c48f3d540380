/*
 * Immutable record pairing an event name with one key and value, all set once at construction.
 */
package jp.co.seldalia.KamihimeBrowser

class AppsFlyerEventInfo {
    val eventName:String
    val key:String
    val value:String

    constructor(eventName:String, key:String, value:String){
        this.eventName = eventName
        this.key = key
        this.value = value
    }
}
