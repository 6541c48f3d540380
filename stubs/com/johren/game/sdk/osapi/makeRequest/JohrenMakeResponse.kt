// Stand-in for the Johren SDK's makeRequest answer: whether the proxy got an answer, and its
// HTTP status and body.
package com.johren.game.sdk.osapi.makeRequest

class JohrenMakeResponse(val isSuccess: Boolean, val make: Make) {
    class Make(val rc: Int, val body: String)
}
