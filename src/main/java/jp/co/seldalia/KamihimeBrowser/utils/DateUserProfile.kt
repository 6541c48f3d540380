package jp.co.seldalia.KamihimeBrowser.utils

// ユーザプロファイル型
class DateUserProfile (val key: String)
