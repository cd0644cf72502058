package com.zalsavex.echecs.bureau

/** Les préférences de l'application, dans leur fichier. */
object Prefs : Magasin("preferences.properties")
