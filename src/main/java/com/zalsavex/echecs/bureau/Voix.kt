/*
 * Runs a hidden PowerShell process that speaks text and recognises spoken words through
 * System.Speech, and talks to it over its standard streams. demarrer writes the script and starts
 * the process. A daemon thread reads the replies: PRET sets disponible, and RECU: and ERREUR:
 * lines go to surReconnu and surErreur. Every other method sends one command line through envoyer.
 * dire, direSuite and ecouter do nothing until PRET has arrived. The process keeps running until
 * fermer destroys it or it exits.
 */
package com.zalsavex.echecs.bureau

import com.zalsavex.echecs.Langue
import com.zalsavex.echecs.PrononceVoix
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlin.concurrent.thread

/**
 * La voix du bureau, sur Windows : un processus PowerShell qui utilise les
 * voix installées (System.Speech).
 *
 * Voix et reconnaissance dans la langue choisie. Hors Windows, ou si le
 * processus ne démarre pas, rien n'est dit.
 */
class Voix(
  private val surReconnu: (String) -> Unit,
  private val surErreur: (String) -> Unit,
) {

  /**
   * Written by the reader thread and read by the calling thread, hence volatile; it becomes true
   * only when PRET is read and false when the stream ends or a write fails.
   */
  @Volatile
  var disponible = false
    private set

  /** Si faux, dire et direSuite se taisent. */
  var active = true

  /**
   * Both stay null until demarrer succeeds on Windows, so envoyer is a no-op before that.
   */
  private var processus: Process? = null
  private var ecriture: OutputStreamWriter? = null

  /**
   * Each entry is one recognisable unit; multi-word entries such as "petit roque" must be spoken
   * whole.
   */
  private val motsFr = listOf(
    // Les colonnes, comme on les prononce.
    "a", "bé", "cé", "dé", "e", "effe", "gé", "hache",
    // Les rangées 1 à 8.
    "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit",
    // Les pièces.
    "pion", "cavalier", "fou", "tour", "dame", "reine", "roi",
    // Prise et destination.
    "prend", "en",
    // Les roques.
    "petit roque", "grand roque",
    // Les commandes de la partie.
    "annuler", "indice",
    "lire mes pièces", "lire ses pièces", "où en est la partie", "évaluation", "nouvelle partie", "répète",
  )

  private val motsEn = listOf(
    "a", "b", "c", "d", "e", "f", "g", "h",
    "one", "two", "three", "four", "five", "six", "seven", "eight",
    "pawn", "knight", "bishop", "rook", "queen", "king",
    "takes", "to",
    "castles kingside", "castles queenside",
    "undo", "hint",
    "my pieces", "their pieces", "who is winning", "evaluation",
    "new game", "repeat",
  )

  /**
   * Both are read only when script() is built in demarrer, so a later change of Langue.actuelle
   * affects only a process started afterwards.
   */
  private val mots get() = if (Langue.actuelle == Langue.EN) motsEn else motsFr
  private val culture get() = if (Langue.actuelle == Langue.EN) "en-US" else "fr-FR"

  /**
   * One command per input line: '#stop' cancels speech, '#vitesse N' sets Rate, '#genre X' picks a
   * voice by gender hint, '#ecoute' listens, '#suite text' queues speech, and any other line
   * cancels current speech and says the line. The recogniser is built on the first '#ecoute' and
   * reused; its grammar accepts a run of 1 to 8 words from the list, and it waits up to 6 seconds,
   * replying 'RECU:' with empty text when nothing is heard. Single quotes in words are doubled to
   * fit PowerShell's quoted strings.
   */
  private fun script(): String = """
${'$'}ErrorActionPreference='Stop'
[Console]::InputEncoding=[Text.Encoding]::UTF8
[Console]::OutputEncoding=[Text.Encoding]::UTF8
Add-Type -AssemblyName System.Speech
${'$'}fr=[Globalization.CultureInfo]::GetCultureInfo('$culture')
${'$'}s=New-Object System.Speech.Synthesis.SpeechSynthesizer
try { ${'$'}v=${'$'}s.GetInstalledVoices(${'$'}fr) | Select-Object -First 1; if(${'$'}v){ ${'$'}s.SelectVoice(${'$'}v.VoiceInfo.Name) } } catch {}
${'$'}s.Rate=0
${'$'}r=${'$'}null
[Console]::Out.WriteLine('PRET')
while(${'$'}true){
  ${'$'}l=[Console]::In.ReadLine()
  if(${'$'}l -eq ${'$'}null){ break }
  if(${'$'}l -eq '#stop'){ ${'$'}s.SpeakAsyncCancelAll(); continue }
  if(${'$'}l.StartsWith('#vitesse ')){ ${'$'}s.Rate=[int]${'$'}l.Substring(9); continue }
  if(${'$'}l.StartsWith('#genre ')){
    try {
      ${'$'}g=if(${'$'}l.Substring(7) -eq 'F'){[System.Speech.Synthesis.VoiceGender]::Female}else{[System.Speech.Synthesis.VoiceGender]::Male}
      ${'$'}s.SelectVoiceByHints(${'$'}g,[System.Speech.Synthesis.VoiceAge]::NotSet,0,${'$'}fr)
    } catch {}
    continue
  }
  if(${'$'}l -eq '#ecoute'){
    try {
      if(${'$'}r -eq ${'$'}null){
        ${'$'}r=New-Object System.Speech.Recognition.SpeechRecognitionEngine(${'$'}fr)
        ${'$'}c=New-Object System.Speech.Recognition.Choices
        foreach(${'$'}m in @(${mots.joinToString(",") { "'" + it.replace("'", "''") + "'" }})){ ${'$'}c.Add([string[]]@(${'$'}m)) }
        ${'$'}in=New-Object System.Speech.Recognition.GrammarBuilder(${'$'}c)
        ${'$'}in.Culture=${'$'}fr
        ${'$'}gb=New-Object System.Speech.Recognition.GrammarBuilder
        ${'$'}gb.Culture=${'$'}fr
        ${'$'}gb.Append(${'$'}in,1,8)
        ${'$'}r.LoadGrammar((New-Object System.Speech.Recognition.Grammar(${'$'}gb)))
        ${'$'}r.SetInputToDefaultAudioDevice()
      }
      ${'$'}s.SpeakAsyncCancelAll()
      [Console]::Out.WriteLine('ECOUTE')
      ${'$'}res=${'$'}r.Recognize([TimeSpan]::FromSeconds(6))
      if(${'$'}res -ne ${'$'}null){ [Console]::Out.WriteLine('RECU:'+${'$'}res.Text) } else { [Console]::Out.WriteLine('RECU:') }
    } catch { [Console]::Out.WriteLine('ERREUR:'+${'$'}_.Exception.Message) }
    continue
  }
  if(${'$'}l.StartsWith('#suite ')){ [void]${'$'}s.SpeakAsync(${'$'}l.Substring(7)); continue }
  ${'$'}s.SpeakAsyncCancelAll()
  [void]${'$'}s.SpeakAsync(${'$'}l)
}
""".trimIndent()

  fun demarrer() {
    if (!System.getProperty("os.name").lowercase().contains("win")) return
    try {
      // -EncodedCommand expects Base64 of the UTF-16LE bytes of the script.
      val commande = Base64.getEncoder().encodeToString(script().toByteArray(StandardCharsets.UTF_16LE))
      // Error output is merged into standard output, so the reader thread sees it; lines without a
      // known prefix, including ECOUTE, are ignored.
      val p = ProcessBuilder(
        listOf(
          "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
          "-ExecutionPolicy", "Bypass", "-EncodedCommand", commande,
        ),
      )
        .redirectErrorStream(true)
        .start()
      processus = p
      ecriture = OutputStreamWriter(p.outputStream, StandardCharsets.UTF_8)
      // Un fil à part lit les réponses du processus.
      thread(isDaemon = true, name = "voix") {
        val lecture = BufferedReader(InputStreamReader(p.inputStream, StandardCharsets.UTF_8))
        while (true) {
          val l = lecture.readLine() ?: break
          when {
            l.trim() == "PRET" -> disponible = true
            // An empty string here means the 6-second listen heard nothing.
            l.startsWith("RECU:") -> surReconnu(l.removePrefix("RECU:").trim())
            l.startsWith("ERREUR:") -> surErreur(l.removePrefix("ERREUR:").trim())
          }
        }
        // The stream ends when the process exits or is destroyed, so speaking stops being
        // attempted.
        disponible = false
      }
    } catch (e: Exception) {
      disponible = false
    }
  }

  private fun envoyer(ligne: String) {
    val w = ecriture ?: return
    try {
      // The script reads one command per line, so a newline inside the text would split it into
      // two commands; "a\nb" is sent as "a b".
      w.write(ligne.replace('\n', ' ') + "\n")
      w.flush()
    } catch (e: Exception) {
      // A failed write usually means the process is gone, so later dire and ecouter calls become
      // no-ops.
      disponible = false
    }
  }

  fun dire(texte: String) {
    if (!active || !disponible) return
    envoyer(PrononceVoix.pourVoix(texte))
  }

  /** Ajoute à la file, sans couper ce qui se dit. */
  fun direSuite(texte: String) {
    if (!active || !disponible) return
    envoyer("#suite " + PrononceVoix.pourVoix(texte))
  }

  /**
   * Unlike dire, this and the setters below ignore active and disponible; envoyer still drops them
   * if no process was started.
   */
  fun stop() = envoyer("#stop")

  /** Débit de la voix, 0 par défaut. */
  fun vitesse(v: Int) = envoyer("#vitesse $v")

  /** Choisit la voix selon le genre ('F' : féminine, sinon masculine) et règle le débit. */
  fun personnage(genre: Char, taux: Int) {
    // Sent in this order, the rate is applied after the voice is changed.
    envoyer("#genre $genre")
    envoyer("#vitesse $taux")
  }

  /** Lance une écoute ; le résultat arrive par surReconnu ou surErreur. */
  fun ecouter(): Boolean {
    // Ignores active, so listening still works while speech is muted.
    if (!disponible) return false
    envoyer("#ecoute")
    return true
  }

  fun fermer() {
    try {
      // Ending the process closes its output, which ends the reader loop and clears disponible.
      processus?.destroy()
    } catch (_: Exception) {
    }
  }
}
