/*
 * Immutable holder for a single event name, fixed at construction.
 */
package jp.co.seldalia.KamihimeBrowser

class AppsFlyerEvent {
    val eventName: String

    constructor(eventName:String){
        this.eventName = eventName
    }
}
