package com.zalsavex.echecs

/** Résultat de validation d'un coup proposé en mode entraînement. */
enum class ResultatEntrainement { BON, ERREUR, FIN }
