package com.zalsavex.echecs

/**
 * Encodage de la position pour le réseau de jeu.
 *
 * • Les 64 cases deviennent un indice de pièce (0 vide, 1-6 camp au trait,
 *   7-12 adverse) ;
 * • si c'est aux Noirs d'agir, le PLATEAU EST RETOURNÉ (miroir des cases +
 *   permutation des couleurs). Le réseau voit ainsi toujours la position
 *   du point de vue du camp au trait ;
 * • les droits de roque sont donnés pour le camp au trait puis pour
 *   l'adversaire ;
 * • la colonne de prise en passant est encodée sur 8 valeurs.
 */
class EntreeReseau {
    val plateau: LongArray
    val roques: FloatArray   // [moi bit 0, moi bit 1, lui bit 0, lui bit 1]
    val priseEnPassant: FloatArray
    val miroir: Boolean

    constructor(
        plateau: LongArray,
        roques: FloatArray,
        priseEnPassant: FloatArray,
        miroir: Boolean
    ) {
        this.plateau = plateau
        this.roques = roques
        this.priseEnPassant = priseEnPassant
        this.miroir = miroir
    }

    fun indice(c: Coup): Int {
        // XOR with 0x38 flips the rank bits and keeps the file, so square 12 becomes 52. This must
        // match the board flip in de(), or move indices would not line up with the board the
        // network sees.
        val de = if (miroir) c.de xor 0x38 else c.de
        val vers = if (miroir) c.vers xor 0x38 else c.vers
        // The index lies in 0..4095. For example, from 12 to 28 gives 12*64+28 = 796.
        return de * 64 + vers
    }

    companion object {
        fun de(pos: Position): EntreeReseau {
            val noir = !pos.traitAuxBlancs
            val p = LongArray(64)
            for (s in 0 until 64) {
                val v = pos.cases[s]
                if (v == 0) continue
                // Positive values are White's pieces. With abs(v) in 1..6, the side to move gets
                // 1..6 and the opponent gets 7..12.
                val mien = (v > 0) == pos.traitAuxBlancs
                val cible = if (noir) s xor 0x38 else s
                p[cible] = (kotlin.math.abs(v) + if (mien) 0 else 6).toLong()
            }
            // deux bits de roque par camp : Blancs en bas, Noirs en haut
            val moi = if (noir) pos.roques shr 2 else pos.roques and 3
            // For Black the two upper bits hold its own rights, because the board is seen from its
            // side.
            val lui = if (noir) pos.roques and 3 else pos.roques shr 2
            val r = FloatArray(4)
            r[0] = (moi and 1).toFloat()
            r[1] = ((moi shr 1) and 1).toFloat()
            r[2] = (lui and 1).toFloat()
            r[3] = ((lui shr 1) and 1).toFloat()
            val ep = FloatArray(8)
            // A non-negative epReseau takes precedence. A negative value means no capture. Only
            // the file is kept: square 20 gives file 4.
            val e = if (pos.epReseau >= 0) pos.epReseau else pos.priseEnPassant
            if (e >= 0) ep[e % 8] = 1f
            return EntreeReseau(p, r, ep, noir)
        }
    }
}
