package com.zalsavex.echecs.bureau

/** Un échec du serveur porte son code. */
class ErreurEnLigne(message: String, val code: Int = 0) : Exception(message)
