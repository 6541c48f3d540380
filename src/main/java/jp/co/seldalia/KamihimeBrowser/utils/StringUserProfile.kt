package jp.co.seldalia.KamihimeBrowser.utils

// ユーザプロファイル型
class StringUserProfile (val key: String, val value: String)
