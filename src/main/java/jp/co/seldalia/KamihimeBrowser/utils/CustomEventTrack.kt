package jp.co.seldalia.KamihimeBrowser.utils

/**
 * 独自集計用のクラス
 *
 * @property trackerName 集計名
 */
class CustomEventTrack (
        val trackerName : String
)
