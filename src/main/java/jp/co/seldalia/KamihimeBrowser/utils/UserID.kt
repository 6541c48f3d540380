/*
 * Wraps one integer user id, set once at construction.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class UserID {
    val userId : Int
    constructor(userId : Int){
        this.userId = userId
    }
}
