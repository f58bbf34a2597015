/*
 * Drives each phone action of the plugin Think through the helpers inherited from Page, then
 * checks what Android sees: the intent started, the camera torch, the clipboard, the alarm extras,
 * the launcher match and the stream volumes. Most tests call appeler, which posts a message, pumps
 * the loopers and requires exactly one answer, and then read the started intent with lancee. The
 * contact test works differently: it posts, answers the picker through the shadow activity, and
 * reads the reply afterwards. Each test starts from a fresh MainActivity built by Page.demarrer.
 */
package app.think.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsTest extends Page {

    /**
     * Pops the next intent the activity started, so successive calls walk through the started
     * activities in order; it gives null once none is left.
     */
    private Intent lancee() {
        return shadowOf(appli.get()).getNextStartedActivity();
    }

    @Test
    public void ouvrirLanceLienAppliEtUriIntent() throws Exception {
        // A custom app scheme is expected to go out unchanged, as an ACTION_VIEW intent with that
        // URI as its data.
        assertTrue(appeler("ouvrir", "{\"url\":\"tiktok://user/think\"}").getBoolean("success"));
        Intent vue = lancee();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals(Uri.parse("tiktok://user/think"), vue.getData());
        // An intent: URI that names a package, an explicit component, and a selector (SEL) with
        // action MAIN.
        String uri = "intent://scan/#Intent;scheme=zxing;package=com.exemple;component=com.exemple/.Cachee;"
                + "SEL;action=android.intent.action.MAIN;end";
        assertTrue(appeler("ouvrir", "{\"url\":\"" + uri + "\"}").getBoolean("success"));
        Intent i = lancee();
        assertEquals(Uri.parse("zxing://scan/"), i.getData());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getComponent());
        assertNull(i.getSelector());
        // An empty url is rejected with an error message instead of starting anything.
        assertEquals("Adresse vide.", erreur(appeler("ouvrir", "{\"url\":\"\"}")));
    }

    @Test
    public void lampeAllumeEtEteintLaTorche() throws Exception {
        CameraManager cm = (CameraManager) appli.get().getSystemService(Context.CAMERA_SERVICE);
        // With no camera registered yet, the call fails with this message.
        assertEquals("Ce téléphone n'a pas de lampe.", erreur(appeler("lampe", "{\"allume\":true}")));
        CameraCharacteristics sansFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(sansFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        CameraCharacteristics avecFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(avecFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera 0 has no flash and camera 1 has one, so the torch must be switched on camera 1,
        // the only one reporting FLASH_INFO_AVAILABLE.
        shadowOf(cm).addCamera("0", sansFlash);
        shadowOf(cm).addCamera("1", avecFlash);
        assertTrue(appeler("lampe", "{\"allume\":true}").getBoolean("success"));
        assertTrue(shadowOf(cm).getTorchMode("1"));
        assertTrue(appeler("lampe", "{\"allume\":false}").getBoolean("success"));
        assertFalse(shadowOf(cm).getTorchMode("1"));
    }

    @Test
    public void partagerOuvreLaFeuilleDePartage() throws Exception {
        // titre is expected twice: as the chooser title, and as the subject of the wrapped
        // ACTION_SEND.
        assertTrue(appeler("partager", "{\"titre\":\"Recette\",\"texte\":\"Farine, oeufs\"}").getBoolean("success"));
        Intent choix = lancee();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        assertEquals("Recette", choix.getStringExtra(Intent.EXTRA_TITLE));
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        assertEquals("Recette", envoi.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Farine, oeufs", envoi.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pressePapierLitLeTexteCopie() throws Exception {
        // With an empty clipboard the call still succeeds and reports an empty string, not a
        // missing field.
        assertEquals("", appeler("pressePapier", "{}").getJSONObject("data").getString("texte"));
        ClipboardManager cb = (ClipboardManager) appli.get().getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("note", "rendez-vous à 15 h"));
        assertEquals("rendez-vous à 15 h", appeler("pressePapier", "{}").getJSONObject("data").getString("texte"));
    }

    /** The phone's contacts: one row, for the picked URI only. */
    public static class Carnet extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The row fills whatever columns the caller asked for, in order, so it fits only a query
         * for two columns, name first and then number; MatrixCursor.addRow throws when the counts
         * differ. Any id other than 7 yields an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] colonnes, String s, String[] a, String tri) {
            MatrixCursor c = new MatrixCursor(colonnes);
            if (ContentUris.parseId(uri) == 7) c.addRow(new Object[]{"Alice Martin", "06 12 34 56 78"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Calls contact, then the picker answers with that result. */
    private JSONObject choisirContact(int code, Intent donnees) throws Exception {
        // poster returns before the picker answers, so the reply can only be read after
        // receiveResult and a further attendre.
        String id = poster("contact", "{}");
        ShadowActivity.IntentForResult choix = shadowOf(appli.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, choix.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, choix.intent.getData());
        // Feeds the result code and data back to the activity as if the picker had closed, which
        // should resume the pending contact call.
        shadowOf(appli.get()).receiveResult(choix.intent, code, donnees);
        attendre();
        return reponses(id).get(0).getJSONObject("data");
    }

    @Test
    public void contactRenvoieLeNomEtLeNumeroChoisis() throws Exception {
        Robolectric.setupContentProvider(Carnet.class, ContactsContract.AUTHORITY);
        Uri choisi = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 7);
        JSONObject contact = choisirContact(Activity.RESULT_OK, new Intent().setData(choisi));
        assertEquals("Alice Martin", contact.getString("nom"));
        assertEquals("06 12 34 56 78", contact.getString("numero"));
        // A cancelled pick still answers, with an empty data object.
        assertEquals(0, choisirContact(Activity.RESULT_CANCELED, null).length());
    }

    /** The days that alarme asks the Clock for, for that jours. */
    private ArrayList<Integer> jours(String jours) throws Exception {
        // Hour 6, minute 45 and message Debout are fixed, so only the jours phrase varies between
        // calls.
        appeler("alarme", "{\"heure\":6,\"minute\":45,\"texte\":\"Debout\",\"jours\":\"" + jours + "\"}");
        Intent i = lancee();
        assertEquals(AlarmClock.ACTION_SET_ALARM, i.getAction());
        assertEquals(6, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Debout", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(i.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        return i.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS);
    }

    @Test
    public void alarmePoseLeReveilLesJoursDemandes() throws Exception {
        // Day numbers follow java.util.Calendar, Sunday 1 to Saturday 7, so the working week is
        // Monday 2 to Friday 6.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), jours("la semaine"));
        // The weekend comes out as Saturday 7 then Sunday 1, in that order.
        assertEquals(Arrays.asList(7, 1), jours("le week-end"));
        // Named days come back in Calendar order, not spoken order: Thursday 5 and Monday 2 give
        // [2, 5], and capitals don't matter.
        assertEquals(Arrays.asList(2, 5), jours("Jeudi et lundi"));
        // An empty phrase sets no EXTRA_DAYS at all, rather than an empty list.
        assertNull(jours(""));
    }

    /**
     * Registers a launcher activity named package + ".Accueil" and labelled nom, with a
     * MAIN/LAUNCHER filter so that a query for launchable apps finds it.
     */
    private void installer(String paquet, String nom) {
        ShadowPackageManager pm = shadowOf(appli.get().getPackageManager());
        ComponentName c = new ComponentName(paquet, paquet + ".Accueil");
        pm.addActivityIfNotPresent(c).nonLocalizedLabel = nom;
        IntentFilter filtre = new IntentFilter(Intent.ACTION_MAIN);
        filtre.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, filtre);
    }

    @Test
    public void appliOuvreLAppliDuNomLePlusProche() throws Exception {
        installer("com.exemple.meteo", "Météo France");
        installer("com.exemple.meteoplus", "Météo");
        installer("com.whatsapp", "WhatsApp");
        // Two labels contain Météo. The uppercase, accent-free METEO is expected to pick the label
        // equal to it, Météo, over Météo France, and the reply echoes that label.
        JSONObject r = appeler("appli", "{\"nom\":\"METEO\"}");
        assertEquals("Météo", r.getJSONObject("data").getString("nom"));
        assertEquals("com.exemple.meteoplus", lancee().getComponent().getPackageName());
        // A name that matches no installed label is refused, and the message quotes the name as
        // asked.
        assertEquals("Aucune appli « Snapchat » sur ce téléphone.", erreur(appeler("appli", "{\"nom\":\"Snapchat\"}")));
        assertEquals("Quelle appli ?", erreur(appeler("appli", "{\"nom\":\"\"}")));
    }

    @Test
    public void parametresOuvreLEcranDemande() throws Exception {
        assertTrue(appeler("parametres", "{\"quoi\":\"wifi\"}").getBoolean("success"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, lancee().getAction());
        // An unknown screen is not an error: the call falls back to the main settings screen.
        assertTrue(appeler("parametres", "{\"quoi\":\"inconnu\"}").getBoolean("success"));
        assertEquals(Settings.ACTION_SETTINGS, lancee().getAction());
    }

    @Test
    public void volumeRegleOuLitLeNiveau() throws Exception {
        AudioManager am = (AudioManager) appli.get().getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15, percent levels map to volume steps: 50% is 7.5 steps, set as 8,
        // and 8 of 15 reads back as 53%.
        shadowOf(am).setStreamMaxVolume(15);
        JSONObject r = appeler("volume", "{\"flux\":\"musique\",\"niveau\":50}");
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(53, r.getJSONObject("data").getInt("niveau"));
        am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        // Without niveau the call only reads the level: ring at 3 of 15 reports 20%, and the
        // stream stays at 3.
        assertEquals(20, appeler("volume", "{\"flux\":\"sonnerie\"}").getJSONObject("data").getInt("niveau"));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_RING));
    }
}
