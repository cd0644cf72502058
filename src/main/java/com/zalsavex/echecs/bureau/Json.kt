/*
 * Parses JSON text with one shared cursor `i`: `lire` skips blanks, picks a reader from the next
 * character, and each reader advances `i` past what it consumes, calling `lire` again for nested
 * values. Objects become HashMaps, arrays become ArrayLists, and numbers become Doubles.
 */
package com.zalsavex.echecs.bureau

/** Lecture JSON minimale. */
class Json(private val s: String) {
    private var i = 0
    /**
     * `true`, `false` and `null` are recognised by their first letter only, then skipped by their
     * length without checking the other letters.
     */
    fun lire(): Any? { blancs(); return when (s[i]) { '{' -> objet(); '[' -> tableau(); '"' -> texte(); 't' -> { i += 4; true }; 'f' -> { i += 5; false }; 'n' -> { i += 4; null }; else -> nombre() } }
    private fun blancs() { while (i < s.length && s[i].isWhitespace()) i++ }
    private fun objet(): Map<String, Any?> { val m = HashMap<String, Any?>(); i++; blancs(); if (s[i] == '}') { i++; return m }
        // After the key, `i++` skips the colon. After each value, the next character ends the
        // object if it is '}' and is otherwise taken as a comma.
        do { blancs(); val k = texte(); blancs(); i++; val v = lire(); m[k] = v; blancs(); val c = s[i]; i++; if (c == '}') break } while (true); return m }
    private fun tableau(): List<Any?> { val l = ArrayList<Any?>(); i++; blancs(); if (s[i] == ']') { i++; return l }
        do { l += lire(); blancs(); val c = s[i]; i++; if (c == ']') break } while (true); return l }
    private fun texte(): String { val b = StringBuilder(); i++; while (s[i] != '"') { if (s[i] == '\\') { i++; when (val c = s[i]) { 'n' -> b.append('\n'); 't' -> b.append('\t'); 'r', 'b', 'f' -> {}; 'u' -> { b.append(s.substring(i + 1, i + 5).toInt(16).toChar()); i += 4 }; else -> b.append(c) } } else b.append(s[i]); i++ }; i++; return b.toString() }
    /**
     * The scan is greedy, so "-1.5e3" gives -1500.0.
     */
    private fun nombre(): Double { val d = i; while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++; return s.substring(d, i).toDouble() }
}
