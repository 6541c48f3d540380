package jp.co.seldalia.KamihimeBrowser.utils

/**
 * 独自集計用(プロパティ付き)のクラス
 *
 * @property trackerName 集計名
 * @property propertyKey プロパティの名称
 * @property propertyValue プロパティの値
 */
class CustomEventTrackWithSingleProperty (
        val trackerName : String,
        val propertyKey  : String,
        val propertyValue: String
)
