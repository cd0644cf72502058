package com.zalsavex.echecs.bureau

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Minuscule modèle ONNX écrit octet par octet (protobuf), pour les tests du réseau.
 *  scores[de*64+vers] = biais[de*64+vers] + plateau[vers] * elo / 1000 :
 *  il aime e2e4 / d2d4 (biais 3) et les prises des pièces codées haut.
 *  [n] = taille de la sortie (4096 attendus ; moins pour un modèle fautif). */
object ModeleOnnx {
    private class Pb {
        val o = ByteArrayOutputStream()
        fun varint(v: Long) { var x = v; while (x and 0x7FL.inv() != 0L) { o.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; o.write(x.toInt()) }
        fun int(f: Int, v: Long) = apply { varint((f shl 3).toLong()); varint(v) }
        fun octets(f: Int, b: ByteArray) = apply { varint((f shl 3 or 2).toLong()); varint(b.size.toLong()); o.write(b) }
        fun str(f: Int, s: String) = octets(f, s.toByteArray())
        fun msg(f: Int, m: Pb) = octets(f, m.o.toByteArray())
    }

    private const val FLOAT = 1L
    private const val INT64 = 7L

    // ValueInfoProto { name, type { tensor_type { elem_type, shape { dim { dim_value } } } } }
    private fun valeur(nom: String, type: Long, vararg dims: Long): Pb {
        val forme = Pb().apply { dims.forEach { msg(1, Pb().int(1, it)) } }
        return Pb().str(1, nom).msg(2, Pb().msg(1, Pb().int(1, type).msg(2, forme)))
    }

    // TensorProto { dims, data_type, name, raw_data }
    private fun tenseur(nom: String, type: Long, dims: LongArray, brut: ByteArray) =
        Pb().apply { dims.forEach { int(1, it) } }.int(2, type).str(8, nom).octets(9, brut)

    // NodeProto { input, output, op_type, attribute }
    private fun noeud(op: String, entrees: List<String>, sortie: String, to: Long? = null) =
        Pb().apply { entrees.forEach { str(1, it) } }.str(2, sortie).str(4, op)
            .apply { if (to != null) msg(5, Pb().str(1, "to").int(3, to).int(20, 2)) }

    private fun le(n: Int, remplir: ByteBuffer.() -> Unit) =
        ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(remplir).array()

    fun ecrire(f: File, n: Int = 4096): File {
        val biais = FloatArray(n).also { if (n == 4096) { it[12 * 64 + 28] = 3f; it[11 * 64 + 27] = 3f } }
        val graphe = Pb()
            .msg(1, noeud("Cast", listOf("plateau"), "pf", to = FLOAT))
            .msg(1, noeud("Tile", listOf("pf", "rep"), "t"))
            .msg(1, noeud("Mul", listOf("t", "elo"), "te"))
            .msg(1, noeud("Mul", listOf("te", "k"), "tk"))
            .msg(1, noeud("Add", listOf("tk", "biais"), "scores"))
            .str(2, "essai")
            .msg(5, tenseur("rep", INT64, longArrayOf(2), le(16) { putLong(1); putLong(n / 64L) }))
            .msg(5, tenseur("k", FLOAT, longArrayOf(1), le(4) { putFloat(0.001f) }))
            .msg(5, tenseur("biais", FLOAT, longArrayOf(n.toLong()), le(4 * n) { biais.forEach { putFloat(it) } }))
            .msg(11, valeur("plateau", INT64, 1, 64)).msg(11, valeur("roques", FLOAT, 1, 4))
            .msg(11, valeur("ep", FLOAT, 1, 8)).msg(11, valeur("elo", FLOAT, 1))
            .msg(12, valeur("scores", FLOAT, 1, n.toLong()))
        // ModelProto { ir_version 7, producer_name, graph, opset_import { version 13 } }
        val modele = Pb().int(1, 7).str(2, "essai").msg(7, graphe).msg(8, Pb().int(2, 13))
        f.parentFile.mkdirs()
        f.writeBytes(modele.o.toByteArray())
        return f
    }
}
