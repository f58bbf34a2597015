/*
 * Exposes phone features to the web page: spoken output, speech recognition and one-shot phone
 * actions. For speech, parler goes through avecTts, which runs work at once or queues it until the
 * engine is ready. It splits the text into chunks and keeps the JS call in appelParole until the
 * progress listener sees the last chunk end; parler and taire resolve any call they replace. For
 * listening, ecouter checks the microphone permission, possibly through apresMicro, and
 * demarrerEcoute builds a single recognizer on the main thread. That recognizer streams 'reco'
 * events, and arreterReco releases it. Launches go through lancer so that a missing handler
 * becomes a reject; handleOnDestroy frees both engines.
 */
package app.think.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Plugin « Think » : tout ce que l'appli sait faire sur un téléphone Android.
 *
 * Voix et écoute :
 *   parler(texte, vitesse) · taire()
 *   ecouter(langue) → puis des événements 'reco' {type:'pret'|'niveau'|'partiel'|'final'|'erreur'|'fin', …}
 *   ecouterStop()
 *
 * Le téléphone :
 *   ouvrir(url)              lance une page, une appli (tiktok://…) ou un lien web
 *   lampe(allume)            allume/éteint la lampe du téléphone
 *   partager(titre, texte)   ouvre la feuille de partage (WhatsApp, Messages…)
 *   pressePapier()           lit le presse-papiers                  → {texte}
 *   contact()                ouvre le carnet de contacts            → {nom, numero}
 *   alarme(heure, minute, texte, jours)  pose un réveil
 *   appli(nom)               ouvre une appli par son nom            (« WhatsApp »)
 *   parametres(quoi)         ouvre un écran de réglages
 *   volume(flux, niveau)     0-100, règle le volume du téléphone    → {niveau}
 */
@CapacitorPlugin(
        name = "Think",
        permissions = {
                @Permission(alias = "micro", strings = {Manifest.permission.RECORD_AUDIO})
        }
)
public class ThinkPlugin extends Plugin {

    // ---- Voix de lecture ----
    private TextToSpeech tts;
    // True only after the engine's init callback reported success; queued actions read it to know
    // whether speaking is possible.
    private boolean ttsPret = false;
    // Actions waiting for engine initialisation; guarded by the plugin lock together with ttsPret.
    private final List<Runnable> enAttenteTts = new ArrayList<>();
    // The parler call still waiting for its text to finish; at most one is held, and it is settled
    // exactly once by finParole, parler or taire.
    private PluginCall appelParole;
    // Utterance id of the last chunk of the current text; only its completion settles appelParole.
    private String dernierMorceau;
    // Counter behind utterance ids, so ids from earlier texts never equal the current last id.
    private int numero = 0;

    // ---- Reconnaissance vocale ----
    private SpeechRecognizer reco;
    // Kept in a field so the language survives the permission request round trip to apresMicro.
    private String langueEcoute = "fr-FR";

    // ----------------------------------------------------------------------
    // Synthèse vocale
    // ----------------------------------------------------------------------
    private synchronized void avecTts(Runnable quandPret) {
        // Runs immediately once the engine is ready; otherwise the action is queued until
        // initialisation ends. The plugin thread queues and the main thread runs the init
        // callback, so both hold the plugin's lock over ttsPret and the queue.
        if (tts != null && ttsPret) {
            quandPret.run();
            return;
        }
        enAttenteTts.add(quandPret);
        // The engine is already starting up; the queued action will run from its init callback.
        // An engine whose start failed has emptied the queue, so it is shut down and started again.
        if (tts != null) {
            if (enAttenteTts.size() > 1) return;
            tts.shutdown();
        }
        // The init callback runs the queued actions even when initialisation fails, so each action
        // must check ttsPret itself, as parler does; the voice is only chosen on success.
        tts = new TextToSpeech(getContext(), statut -> {
            synchronized (ThinkPlugin.this) {
                ttsPret = (statut == TextToSpeech.SUCCESS);
                if (ttsPret) choisirVoix();
                // The queue is copied and cleared before running, so an action that queues again
                // does not change the list being iterated.
                List<Runnable> actions = new ArrayList<>(enAttenteTts);
                enAttenteTts.clear();
                for (Runnable action : actions) action.run();
            }
        });
        // Done and stop both count as a normal end, and only an error rejects; finParole ignores
        // every id but the last chunk's.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { finParole(id, false); }
            @Override public void onStop(String id, boolean interrompu) { finParole(id, false); }
            @Override public void onError(String id) { finParole(id, true); }
        });
    }

    /** Choisit la meilleure voix française du téléphone. */
    private void choisirVoix() {
        // The language is set first, so the engine keeps the generic French setting if the voice
        // scan below throws or finds nothing.
        tts.setLanguage(Locale.FRANCE);
        try {
            Voice meilleure = null;
            int score = -1;
            for (Voice v : tts.getVoices()) {
                if (v.getLocale() == null || !"fr".equals(v.getLocale().getLanguage())) continue;
                // Voices whose data is not downloaded are skipped, since selecting them would not
                // speak.
                if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                // Quality weighs ten times latency, so one quality step outweighs any latency or
                // bonus difference: quality 400, latency 300 gives 3700, plus 5 and 3 gives 3708.
                int s = 10 * v.getQuality() - v.getLatency();
                if ("FR".equals(v.getLocale().getCountry())) s += 5;   // accent de France
                if (!v.isNetworkConnectionRequired()) s += 3;          // marche hors ligne
                // Strictly greater, so among equal scores the first voice listed wins.
                if (s > score) { score = s; meilleure = v; }
            }
            if (meilleure != null) tts.setVoice(meilleure);
        } catch (Exception ignore) {}
    }

    private void finParole(String id, boolean erreur) {
        // Callbacks for earlier chunks, or for utterances of a replaced text, carry other ids and
        // are ignored.
        if (id == null || !id.equals(dernierMorceau)) return;   // pas la dernière bribe → on attend encore
        // The field is cleared before settling, so a second callback for the same id finds nothing
        // and cannot settle the call twice.
        PluginCall c = appelParole;
        appelParole = null;
        if (c == null) return;
        if (erreur) c.reject("La voix du téléphone n'a pas pu lire ce texte.");
        else c.resolve();
    }

    @PluginMethod
    public void parler(PluginCall call) {
        final String texte = call.getString("texte", "");
        final double vitesse = call.getDouble("vitesse", 1.0);
        // Blank text resolves at once without starting the engine.
        if (texte == null || texte.trim().isEmpty()) { call.resolve(); return; }

        avecTts(() -> {
            // Reached when the queued action runs after a failed initialisation.
            if (!ttsPret) { call.reject("Aucune voix installée sur ce téléphone."); return; }
            // A text still being read is interrupted; its JS call is resolved, not rejected,
            // before this one takes its place.
            PluginCall precedent = appelParole;
            appelParole = null;
            if (precedent != null) precedent.resolve();
            tts.stop();
            tts.setSpeechRate((float) vitesse);
            appelParole = call;
            // Leaves a 50-character margin under the engine limit, but never goes under 200: a
            // limit of 4000 gives 3950.
            int max = Math.max(200, TextToSpeech.getMaxSpeechInputLength() - 50);
            List<String> morceaux = decouper(texte, max);
            for (int i = 0; i < morceaux.size(); i++) {
                String id = "t" + (++numero);
                if (i == morceaux.size() - 1) dernierMorceau = id;
                // The first chunk flushes anything still queued in the engine; the rest are
                // appended so they play in order.
                tts.speak(morceaux.get(i),
                        (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        null, id);
            }
        });
    }

    // Cuts text longer than max into pieces that end at a sentence or clause boundary where
    // possible; each piece is at most max+1 characters.
    private static List<String> decouper(String texte, int max) {
        List<String> morceaux = new ArrayList<>();
        String reste = texte;
        while (reste.length() > max) {
            // Searches backwards from max. With max 200 and the last ". " at 150, the cut is 150,
            // which is at least 100, so the piece is characters 0–150 ending with the period, and
            // the rest starts with the space.
            int coupe = Math.max(reste.lastIndexOf(". ", max), reste.lastIndexOf(", ", max));
            // A boundary in the first half would make a short piece, so the last space before max
            // is used instead, cutting between words.
            if (coupe < max / 2) coupe = reste.lastIndexOf(' ', max);
            // Without any space the text is cut hard at max.
            if (coupe <= 0) coupe = max;
            morceaux.add(reste.substring(0, coupe + 1));
            reste = reste.substring(coupe + 1);
        }
        // Whitespace left over after the last cut is dropped, so no empty utterance is queued.
        if (!reste.trim().isEmpty()) morceaux.add(reste);
        return morceaux;
    }

    @PluginMethod
    public void taire(PluginCall call) {
        if (tts != null) tts.stop();
        PluginCall precedent = appelParole;
        appelParole = null;
        if (precedent != null) precedent.resolve();
        call.resolve();
    }

    // ----------------------------------------------------------------------
    // Reconnaissance vocale
    // ----------------------------------------------------------------------
    @PluginMethod
    public void ecouter(PluginCall call) {
        // The language is stored before the permission check so the same value is used after the
        // permission callback.
        langueEcoute = call.getString("langue", "fr-FR");
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            requestPermissionForAlias("micro", call, "apresMicro");
            return;
        }
        demarrerEcoute(call);
    }

    // On refusal the call still resolves, and the failure reaches JS only as an 'erreur' event
    // with code 'permission'.
    @PermissionCallback
    private void apresMicro(PluginCall call) {
        if (getPermissionState("micro") == PermissionState.GRANTED) demarrerEcoute(call);
        else {
            evenement("erreur", "code", "permission");
            call.resolve();
        }
    }

    private void demarrerEcoute(PluginCall call) {
        // SpeechRecognizer must be created and driven from the application's main thread, so all
        // recognizer work happens in this block.
        getActivity().runOnUiThread(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                evenement("erreur", "code", "indisponible");
                call.resolve();
                return;
            }
            // Any previous recognizer is released first, so only one listens at a time.
            arreterReco();
            reco = SpeechRecognizer.createSpeechRecognizer(getContext());
            reco.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle b) { evenement("pret", null, null); }
                @Override public void onRmsChanged(float db) {
                    JSObject d = new JSObject();
                    d.put("type", "niveau");
                    // Maps the level in dB to 0..1: -2 dB gives 0, 4 dB gives 0.5, and 10 dB or
                    // more gives 1.
                    d.put("niveau", Math.max(0, Math.min(1, (db + 2) / 12.0)));
                    notifyListeners("reco", d);
                }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onEvent(int type, Bundle params) {}
                @Override public void onResults(Bundle resultats) {
                    // A final result sends 'final' with the text, if there is one, then 'fin', and
                    // the recognizer is then released, ending the session.
                    String texte = premier(resultats);
                    if (texte != null) evenement("final", "texte", texte);
                    evenement("fin", null, null);
                    arreterReco();
                }
                @Override public void onPartialResults(Bundle partiels) {
                    String texte = premier(partiels);
                    // Empty partial hypotheses are not forwarded.
                    if (texte != null && !texte.isEmpty()) evenement("partiel", "texte", texte);
                }
                @Override public void onError(int code) {
                    // Pas de parole = fin normale (simple silence)
                    if (code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        evenement("fin", null, null);
                    } else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        evenement("erreur", "code", "permission");
                    } else if (code == SpeechRecognizer.ERROR_NETWORK
                            || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                            || code == SpeechRecognizer.ERROR_SERVER) {
                        evenement("erreur", "code", "reseau");
                    } else if (code == SpeechRecognizer.ERROR_CLIENT) {
                        // A client error is reported as an ordinary end, like silence, rather than
                        // as an error.
                        evenement("fin", null, null);
                    } else {
                        evenement("erreur", "code", "autre");
                    }
                    // Every error path releases the recognizer, so a new ecouter starts from a
                    // fresh instance.
                    arreterReco();
                }
            });
            Intent intention = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intention.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intention.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langueEcoute);
            intention.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only one hypothesis is asked for, matching premier, which reads just the first.
            intention.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // On attend un peu avant de considérer que la phrase est finie
            intention.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1400L);
            reco.startListening(intention);
            // Resolves as soon as listening starts; everything afterwards reaches JS through
            // 'reco' events only.
            call.resolve();
        });
    }

    // Returns the top hypothesis, or null for a missing bundle or an empty list.
    private static String premier(Bundle resultats) {
        ArrayList<String> textes = resultats == null ? null
                : resultats.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (textes == null || textes.isEmpty()) ? null : textes.get(0);
    }

    // Sends a 'reco' event with a type and, when cle is non-null, one extra field, such as 'texte'
    // or 'code'.
    private void evenement(String type, String cle, String valeur) {
        JSObject d = new JSObject();
        d.put("type", type);
        if (cle != null) d.put(cle, valeur);
        notifyListeners("reco", d);
    }

    // The field is cleared before cancel and destroy, so a nested call from a callback finds
    // nothing to release; errors during release are ignored.
    private void arreterReco() {
        if (reco != null) {
            SpeechRecognizer r = reco;
            reco = null;
            try { r.cancel(); r.destroy(); } catch (Exception ignore) {}
        }
    }

    @PluginMethod
    public void ecouterStop(PluginCall call) {
        // Runs on the main thread like the rest of the recognizer handling; resolves even when
        // nothing was listening.
        getActivity().runOnUiThread(() -> { arreterReco(); call.resolve(); });
    }

    // ----------------------------------------------------------------------
    // Actions : ouvrir des apps / liens, torche, partage, contacts, réveil…
    // ----------------------------------------------------------------------

    /** Lance un intent en tâche à part, avec repli propre. */
    private boolean lancer(Intent intention) {
        try {
            // Starts the target in its own task; a missing handler or a refused start returns
            // false, and each caller picks its own reject message.
            intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intention);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** Ouvre un lien web, un schéma d'appli (tiktok://…) ou une URI intent:. */
    @PluginMethod
    public void ouvrir(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("Adresse vide.");
            return;
        }
        Intent i;
        try {
            // intent: URIs are parsed as full intents; anything else becomes a VIEW of the URI,
            // which covers web links and app schemes alike.
            if (url.startsWith("intent:")) {
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (Exception e) {
            call.reject("Adresse illisible.");
            return;
        }
        if (url.startsWith("intent:")) {
            // Une URI intent: ne doit viser que des activités ouvrables depuis un navigateur
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the explicit component and the selector forces resolution through intent
            // filters, where the browsable category applies.
            i.setComponent(null);
            i.setSelector(null);
        }
        if (lancer(i)) call.resolve();
        else call.reject("Rien ne sait ouvrir ce lien sur le téléphone.");
    }

    /** Allume ou éteint la lampe torche du téléphone. */
    @PluginMethod
    public void lampe(PluginCall call) {
        boolean allume = call.getBoolean("allume", true);
        try {
            CameraManager cm = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            // The torch of the first camera that reports a flash is switched; the others are not
            // touched.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics car = cm.getCameraCharacteristics(id);
                Boolean aUneLampe = car.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(aUneLampe)) {
                    cm.setTorchMode(id, allume);
                    call.resolve();
                    return;
                }
            }
            call.reject("Ce téléphone n'a pas de lampe.");
        } catch (Exception e) {
            // Every failure while querying or switching, not only a busy camera, ends in this
            // message.
            call.reject("La lampe est occupée par une autre appli (l'appareil photo ?).");
        }
    }

    /** Ouvre la feuille de partage du téléphone avec le texte préparé. */
    @PluginMethod
    public void partager(PluginCall call) {
        Intent envoi = new Intent(Intent.ACTION_SEND);
        envoi.setType("text/plain");
        // With no title, the subject defaults to "Think" and the chooser heading to "Partager".
        envoi.putExtra(Intent.EXTRA_SUBJECT, call.getString("titre", "Think"));
        envoi.putExtra(Intent.EXTRA_TEXT, call.getString("texte", ""));
        Intent choix = Intent.createChooser(envoi, call.getString("titre", "Partager"));
        if (lancer(choix)) call.resolve();
        else call.reject("Aucune appli pour partager.");
    }

    /** Lit le presse-papiers. */
    @PluginMethod
    public void pressePapier(PluginCall call) {
        // Read on the main thread; an empty or absent clip yields an empty string rather than a
        // reject.
        getActivity().runOnUiThread(() -> {
            String texte = "";
            ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null && cb.hasPrimaryClip()) {
                ClipData clip = cb.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // Only the first item is read, and non-text items are converted to text.
                    CharSequence t = clip.getItemAt(0).coerceToText(getContext());
                    if (t != null) texte = t.toString();
                }
            }
            JSObject resultat = new JSObject();
            resultat.put("texte", texte);
            call.resolve(resultat);
        });
    }

    /** Ouvre le carnet de contacts ; renvoie le nom et le numéro choisis. */
    @PluginMethod
    public void contact(PluginCall call) {
        Intent choix = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            // The picker returns a URI of one phone-number row, which contactChoisi queries.
            startActivityForResult(call, choix, "contactChoisi");
        } catch (ActivityNotFoundException e) {
            call.reject("Pas de carnet de contacts sur ce téléphone.");
        }
    }

    @ActivityCallback
    private void contactChoisi(PluginCall call, ActivityResult resultat) {
        // No call to answer means there is nothing to report.
        if (call == null) return;
        if (resultat.getResultCode() != Activity.RESULT_OK || resultat.getData() == null
                || resultat.getData().getData() == null) {
            // Cancelling resolves with an empty object, so JS tells cancel from failure by missing
            // fields.
            call.resolve(new JSObject());   // choix annulé : on renvoie un résultat vide
            return;
        }
        JSObject reponse = new JSObject();
        String[] colonnes = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor curseur = getContext().getContentResolver()
                .query(resultat.getData().getData(), colonnes, null, null, null)) {
            // A row that cannot be read leaves the response empty instead of rejecting.
            if (curseur != null && curseur.moveToFirst()) {
                reponse.put("nom", curseur.getString(0));
                reponse.put("numero", curseur.getString(1));
            }
        } catch (Exception e) {
            call.reject("Impossible de lire ce contact.");
            return;
        }
        call.resolve(reponse);
    }

    /** Pose un réveil dans l'appli Horloge (jours : « semaine », « week-end », « lundi mardi »…). */
    @PluginMethod
    public void alarme(PluginCall call) {
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
        i.putExtra(AlarmClock.EXTRA_HOUR, call.getInt("heure", 7));
        i.putExtra(AlarmClock.EXTRA_MINUTES, call.getInt("minute", 0));
        i.putExtra(AlarmClock.EXTRA_MESSAGE, call.getString("texte", "Think"));
        // An empty list adds no days extra, so the alarm is set without repeat days.
        ArrayList<Integer> jours = jours(call.getString("jours", ""));
        if (!jours.isEmpty()) i.putExtra(AlarmClock.EXTRA_DAYS, jours);
        // Asks the clock app to set the alarm without showing its own screen.
        i.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        if (lancer(i)) call.resolve();
        else call.reject("Aucune appli Horloge ne prend les réveils sur ce téléphone.");
    }

    /** Traduit « semaine », « week-end » ou la liste fournie en jours lisibles par l'Horloge. */
    private static ArrayList<Integer> jours(String demande) {
        ArrayList<Integer> liste = new ArrayList<>();
        String s = sansAccents(demande);
        // The checks run in order: text with "semaine" but also "week" falls through to the
        // weekend branch.
        if (s.contains("semaine") && !s.contains("week")) {
            int[] lv = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                    Calendar.THURSDAY, Calendar.FRIDAY};
            for (int j : lv) liste.add(j);
        } else if (s.contains("week-end") || s.contains("weekend")) {
            liste.add(Calendar.SATURDAY); liste.add(Calendar.SUNDAY);
        } else if (s.contains("tous les jours") || s.contains("chaque jour")) {
            for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) liste.add(d);
        } else {
            // Names are matched anywhere in the text: "lundi et mercredi" gives [2, 4], since the
            // list index plus one equals the Calendar constant.
            String[] noms = {"dimanche", "lundi", "mardi", "mercredi",
                    "jeudi", "vendredi", "samedi"};   // Calendar.SUNDAY=1 … SATURDAY=7
            for (int d = 0; d < 7; d++) {
                if (s.contains(noms[d])) liste.add(d + 1);
            }
        }
        return liste;
    }

    /** Met en minuscules et retire les accents (« Média Player » → « media player »). */
    private static String sansAccents(String texte) {
        if (texte == null) return "";
        return Normalizer.normalize(texte, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Ouvre une appli installée par son nom (« WhatsApp », « Netflix »…). */
    @PluginMethod
    public void appli(PluginCall call) {
        // Both the query and each app label are normalised the same way, so case and accents do
        // not matter.
        String cherche = sansAccents(call.getString("nom", ""));
        if (cherche.isEmpty()) {
            call.reject("Quelle appli ?");
            return;
        }
        PackageManager pm = getContext().getPackageManager();
        Intent accueil = new Intent(Intent.ACTION_MAIN);
        accueil.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo meilleure = null;
        // Starts at 0, so apps scoring 0 are never picked, and ties keep the first app found.
        int meilleurScore = 0;
        for (ResolveInfo app : pm.queryIntentActivities(accueil, 0)) {
            String nom = sansAccents(String.valueOf(app.loadLabel(pm)));
            int score = 0;
            if (nom.equals(cherche)) score = 3;
            else if (nom.startsWith(cherche)) score = 2;
            else if (nom.contains(cherche) || (cherche.contains(nom) && nom.length() > 2)) score = 1;
            if (score > meilleurScore) {
                meilleurScore = score;
                meilleure = app;
            }
        }
        if (meilleure == null) {
            call.reject("Aucune appli « " + call.getString("nom", "") + " » sur ce téléphone.");
            return;
        }
        Intent lancement = pm.getLaunchIntentForPackage(meilleure.activityInfo.packageName);
        if (lancement == null || !lancer(lancement)) {
            call.reject("Cette appli ne veut pas s'ouvrir.");
            return;
        }
        JSObject reponse = new JSObject();
        reponse.put("nom", String.valueOf(meilleure.loadLabel(pm)));
        call.resolve(reponse);
    }

    /** Ouvre un écran de réglages : son, wifi, batterie, etc. */
    @PluginMethod
    public void parametres(PluginCall call) {
        String quoi = call.getString("quoi", "general");
        String action;
        // Unknown or missing names open the general settings screen.
        switch (quoi == null ? "general" : quoi) {
            case "son":          action = Settings.ACTION_SOUND_SETTINGS; break;
            case "wifi":         action = Settings.ACTION_WIFI_SETTINGS; break;
            case "bluetooth":    action = Settings.ACTION_BLUETOOTH_SETTINGS; break;
            case "batterie":     action = Settings.ACTION_BATTERY_SAVER_SETTINGS; break;
            case "localisation": action = Settings.ACTION_LOCATION_SOURCE_SETTINGS; break;
            case "notifications":action = "android.settings.NOTIFICATION_SETTINGS"; break;
            case "affichage":    action = Settings.ACTION_DISPLAY_SETTINGS; break;
            case "applis":       action = Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS; break;
            // From API 28 the data-usage screen is used; older systems get the wireless screen.
            case "donnees":      action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Settings.ACTION_DATA_USAGE_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS; break;
            default:             action = Settings.ACTION_SETTINGS; break;
        }
        // If the specific screen cannot open, the general settings screen is tried before
        // rejecting.
        if (lancer(new Intent(action))) call.resolve();
        else if (lancer(new Intent(Settings.ACTION_SETTINGS))) call.resolve();
        else call.reject("Impossible d'ouvrir les réglages.");
    }

    /** Règle le volume du téléphone (0-100). Renvoie le niveau atteint. */
    @PluginMethod
    public void volume(PluginCall call) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        String flux = call.getString("flux", "musique");
        int s;
        if ("sonnerie".equals(flux))      s = AudioManager.STREAM_RING;
        else if ("alarme".equals(flux))   s = AudioManager.STREAM_ALARM;
        else                              s = AudioManager.STREAM_MUSIC;
        // Converts between the 0–100 scale and the stream's own steps.
        int max = am.getStreamMaxVolume(s);
        // A negative or missing level only reads the volume without changing it.
        int niveau = call.getInt("niveau", -1);
        if (niveau >= 0) {
            try {
                // Values above 100 are capped: level 50 on a 15-step stream gives round(7.5) = 8.
                am.setStreamVolume(s, Math.round(Math.min(100, niveau) / 100f * max), AudioManager.FLAG_SHOW_UI);
            } catch (SecurityException e) {
                call.reject("Le mode Ne pas déranger empêche de changer ce volume.");
                return;
            }
        }
        JSObject reponse = new JSObject();
        // Reports the level actually applied: 8 of 15 steps gives round(53.3) = 53; a zero maximum
        // reports 0.
        reponse.put("niveau", max == 0 ? 0 : Math.round(am.getStreamVolume(s) * 100f / max));
        call.resolve(reponse);
    }

    @Override
    protected void handleOnDestroy() {
        arreterReco();
        // Resetting ttsPret along with the engine makes a later avecTts start a new engine instead
        // of using a released one.
        if (tts != null) { tts.shutdown(); tts = null; ttsPret = false; }
    }
}
