package com.zalsavex.echecs

import ai.onnxruntime.OrtException
import java.lang.reflect.InvocationTargetException

/**
 * Prédicteur : calcule des scores à partir du plateau encodé, des droits de roque,
 * de la prise en passant et de l'Elo.
 */
interface Predicteur {
    /**
     * Implementations may fail in ONNX Runtime or in reflective calls, so callers must handle
     * these.
     */
    @Throws(OrtException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun scores(
        plateau: LongArray,
        roques: FloatArray,
        priseEnPassant: FloatArray,
        elo: Float,
    ): FloatArray
}
