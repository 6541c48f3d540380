package jp.co.seldalia.KamihimeBrowser.utils

// ユーザプロファイル型
class DoubleUserProfile (val key: String, val value: Double)
