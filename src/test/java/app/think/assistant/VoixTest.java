/*
 * Checks the speech side of the plugin Think under Robolectric's TextToSpeech and SpeechRecognizer
 * shadows. For parler, moteur completes the engine's startup by invoking its init listener with a
 * chosen status, because the call waits for that before speaking and answering. For listening, a
 * recognition service is registered and a listener for the reco event is added first. The
 * recognizer shadow's triggers then replay recognition callbacks, and evenements flattens the
 * events that reached the listener. Answers are read directly from Page.reponses when a call
 * replies late or more than once.
 */
package app.think.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class VoixTest extends Page {

    /** The engine started by the last parler, after its init callback has answered. */
    private ShadowTextToSpeech moteur(int statut) {
        // Takes the newest engine, so moteur must follow the parler that created it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(statut);
        // Pumps the loopers so that what the plugin does after init, speaking and answering, has
        // run.
        attendre();
        return shadowOf(tts);
    }

    @Test
    public void parlerLitLeTexteALaVitesseDemandee() throws Exception {
        String id = poster("parler", "{\"texte\":\"Bonjour\",\"vitesse\":1.5}");
        assertTrue(reponses(id).isEmpty());   // the engine is still starting
        ShadowTextToSpeech moteur = moteur(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Bonjour"), moteur.getSpokenTextList());
        // The rate is kept in the engine's private mParams bundle, read here by reflection:
        // vitesse 1.5 is stored as 150, the rate times 100.
        Bundle reglages = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, reglages.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // No language was sent, and France French is expected.
        assertEquals(Locale.FRANCE, moteur.getCurrentLanguage());
        assertTrue(reponses(id).get(0).getBoolean("success"));
    }

    @Test
    public void unLongTexteEstLuParMorceauxEtRepondUneFois() throws Exception {
        StringBuilder texte = new StringBuilder();
        // Appends sentences until the text reaches at least 9000 characters; it ends in a space,
        // which the final trim drops.
        for (int i = 0; texte.length() < 9000; i++) texte.append("Phrase numéro ").append(i).append(". ");
        String id = poster("parler", "{\"texte\":\"" + texte + "\"}");
        List<String> morceaux = moteur(TextToSpeech.SUCCESS).getSpokenTextList();
        // Just over 9000 characters fit in exactly three pieces, each within the engine's input
        // limit.
        assertEquals(3, morceaux.size());
        for (String m : morceaux) assertTrue(m.length() <= TextToSpeech.getMaxSpeechInputLength());
        // Joined back together, the pieces give the whole text, so the split loses nothing but
        // outer spaces.
        assertEquals(texte.toString().trim(), String.join("", morceaux).trim());
        // All the pieces together resolve the call once.
        assertEquals(1, reponses(id).size());
        assertTrue(reponses(id).get(0).getBoolean("success"));
    }

    @Test
    public void unTexteVideRepondSansDemarrerLaVoix() throws Exception {
        assertTrue(appeler("parler", "{\"texte\":\"   \"}").getBoolean("success"));
        // A blank text never creates an engine, so the shadow has no last instance.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void sansVoixChaqueParlerEchoue() throws Exception {
        TextToSpeech precedent = null;
        for (int essai = 0; essai < 2; essai++) {
            String id = poster("parler", "{\"texte\":\"Bonjour\"}");
            // A failed engine is not waited for: each call starts a new one.
            assertNotSame(precedent, ShadowTextToSpeech.getLastTextToSpeechInstance());
            precedent = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // An ERROR init rejects that call with this message.
            moteur(TextToSpeech.ERROR);
            assertEquals("Aucune voix installée sur ce téléphone.", erreur(reponses(id).get(0)));
        }
    }

    @Test
    public void laMeilleureVoixFrancaiseInstalleeEstChoisie() {
        Voice anglaise = new Voice("en", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, false, null);
        Voice absente = new Voice("absente", Locale.FRANCE, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, false,
                new HashSet<>(Arrays.asList(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        Voice canadienne = new Voice("ca", Locale.CANADA_FRENCH, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, null);
        Voice france = new Voice("fr", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
        // Only france qualifies. anglaise is en-US; absente carries KEY_FEATURE_NOT_INSTALLED
        // despite its very high quality; canadienne is fr-CA and needs the network.
        for (Voice v : Arrays.asList(anglaise, absente, canadienne, france)) ShadowTextToSpeech.addVoice(v);
        poster("parler", "{\"texte\":\"Bonjour\"}");
        assertEquals(france, moteur(TextToSpeech.SUCCESS).getCurrentVoice());
    }

    @Test
    public void taireArreteLaVoixEtRepondAParler() throws Exception {
        String parler = poster("parler", "{\"texte\":\"Bonjour\"}");
        ShadowTextToSpeech moteur = moteur(TextToSpeech.SUCCESS);
        // taire answers on its own callback, and the pending parler still has exactly one answer,
        // not a second one.
        assertTrue(appeler("taire", "{}").getBoolean("success"));
        assertTrue(moteur.isStopped());
        assertEquals(1, reponses(parler).size());
    }

    // ---- Écoute ----

    private void avecReconnaissance() {
        // Registers a service with the RecognitionService interface filter, which is what makes
        // speech recognition look available.
        ComponentName service = new ComponentName("com.google.android.tts", "Reco");
        PackageManager pm = appli.get().getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static Bundle resultat(String texte) {
        Bundle b = new Bundle();
        // One candidate under RESULTS_RECOGNITION, the shape in which recognition results arrive.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texte)));
        return b;
    }

    /** The 'reco' events the page's listener got, as "type:value". */
    private List<String> evenements(String ecoute) throws Exception {
        List<String> vus = new ArrayList<>();
        for (JSONObject r : reponses(ecoute)) {
            JSONObject d = r.getJSONObject("data");
            // texte wins over code, and code over niveau; events with none of these, such as pret
            // and fin, keep an empty value.
            String valeur = d.has("texte") ? d.getString("texte") : d.has("code") ? d.getString("code")
                    : d.has("niveau") ? String.valueOf(d.getDouble("niveau")) : "";
            vus.add(d.getString("type") + ":" + valeur);
        }
        return vus;
    }

    @Test
    public void ecouterEnvoieLesEvenementsRecoEtEcouterStopLArrete() throws Exception {
        shadowOf(appli.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        avecReconnaissance();
        // The listener is added before ecouter, so it sees every event from the start.
        String ecoute = poster("addListener", "{\"eventName\":\"reco\"}");
        assertTrue(appeler("ecouter", "{\"langue\":\"en-US\"}").getBoolean("success"));
        SpeechRecognizer reco = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer ombre = shadowOf(reco);
        assertEquals("en-US", ombre.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ombre.triggerOnReadyForSpeech(new Bundle());
        // An RMS of 4 is expected to reach the page as niveau 0.5.
        ombre.triggerOnRmsChanged(4f);
        ombre.triggerOnPartialResults(resultat("quelle"));
        ombre.triggerOnResults(resultat("quelle heure"));
        attendre();
        // final is followed by fin, and by then the recognizer has been destroyed.
        assertEquals(Arrays.asList("pret:", "niveau:0.5", "partiel:quelle", "final:quelle heure", "fin:"),
                evenements(ecoute));
        // save marks the listener callback as kept for further events.
        assertTrue(reponses(ecoute).get(0).getBoolean("save"));
        assertTrue(ombre.isDestroyed());

        // A second session is stopped by ecouterStop, which destroys that session's own
        // recognizer.
        appeler("ecouter", "{}");
        reco = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(appeler("ecouterStop", "{}").getBoolean("success"));
        assertTrue(shadowOf(reco).isDestroyed());
    }

    @Test
    public void ecouterSansMicroOuSansReconnaissanceLeDit() throws Exception {
        String ecoute = poster("addListener", "{\"eventName\":\"reco\"}");
        String id = poster("ecouter", "{}");
        Activity activite = appli.get();
        // Without the permission, ecouter asks for RECORD_AUDIO, which is refused below.
        ShadowActivity.PermissionsRequest demande = shadowOf(activite).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, demande.requestedPermissions[0]);
        activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        attendre();
        // ecouter itself succeeds; the refusal reaches the page as the event erreur:permission.
        assertTrue(reponses(id).get(0).getBoolean("success"));

        shadowOf(activite.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is now granted, but this test registers no recognition service, so the
        // event is erreur:indisponible.
        assertTrue(appeler("ecouter", "{}").getBoolean("success"));
        assertEquals(Arrays.asList("erreur:permission", "erreur:indisponible"), evenements(ecoute));
    }
}
