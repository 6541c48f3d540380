package jp.co.seldalia.KamihimeBrowser.utils

// ユーザプロファイル型
class IntUserProfile (val key: String, val value: Int)
