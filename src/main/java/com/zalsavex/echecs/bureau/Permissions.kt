package com.zalsavex.echecs.bureau

/** Ce qui peut être activé sur cette machine. */
class Permissions(
    val iaLocale: Boolean,
    val voixRealistes: Boolean,
    val whisper: Boolean,
    val whisperCarte: Boolean,
)
