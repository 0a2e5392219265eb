/*
 * Plays short sound effects through a SoundPool and speaks text through the platform TextToSpeech
 * engine, each gated by SettingsPrefs flags. initSounds and initTextToSpeech have to run first:
 * playSound does nothing while soundPool is null, and speech stays off until onInit accepts the
 * device language and sets ttsReady. speak drops text while the engine is busy, whereas
 * speakOrQueue keeps the latest busy-time text in pendingSpeech for onDone to replay, so only one
 * queued message survives. Speech start and end are reported through EventBus.
 */
package app.navigation;

import app.event.SpeechDoneEvent;
import app.event.SpeechStartEvent;

import org.greenrobot.eventbus.EventBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.compass.SettingsPrefs;

import com.lanrivel.gpscompassnavigator.R;

import java.util.Locale;

public abstract class VoiceAlerts
{
    private static SoundPool soundPool;
    private static int alertSoundId;
    private static int buttonSoundId;
    private static int arrivedSoundId;
    private static int connectedSoundId;
    /**
     * Volatile because speakOrQueue writes it on the caller's thread while onDone reads it on the
     * engine's thread; the empty string means nothing is queued.
     */
    private static volatile String pendingSpeech = "";

    public static TextToSpeech tts;
    public static boolean ttsReady = false;

    public static void initSounds(Context context)
    {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2).build();

        alertSoundId = soundPool.load(context, R.raw.alert_warn, 1);
        buttonSoundId = soundPool.load(context, R.raw.blip, 2);
        arrivedSoundId = soundPool.load(context, R.raw.arrived_ding, 3);
        connectedSoundId = soundPool.load(context, R.raw.success, 4);
    }

    public static void initTextToSpeech(final Context context, final ViewGroup container)
    {
        final AlertDialog.Builder checkboxDialog = new AlertDialog.Builder(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final LayoutInflater inflater = LayoutInflater.from(context);

        try
        {
            // The engine gets the application context, while the dialog and inflater use the given
            // context.
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status)
                {
                    // Any status other than ERROR is taken as success; on ERROR ttsReady stays
                    // false and both speech methods ignore every call.
                    if (status != TextToSpeech.ERROR)
                    {
                        try
                        {
                            // Only the language is kept, so a default of en_GB is checked as plain
                            // en.
                            final Locale currentLocale = new Locale(Locale.getDefault().getLanguage());

                            // isLanguageAvailable returns a non-negative code when the language,
                            // or a country variant of it, is supported, and a negative code when
                            // it is missing or unsupported.
                            if (tts.isLanguageAvailable(currentLocale) >= 0)
                            {
                                tts.setLanguage(currentLocale);

                                ttsReady = true;

                                tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
                                {
                                    @Override
                                    public void onStart(String utteranceId)
                                    {
                                        EventBus.getDefault().post(new SpeechStartEvent());
                                    }

                                    @Override
                                    public void onDone(String utteranceId)
                                    {
                                        // Replays the queued text; speakOrQueue then speaks it and
                                        // clears pendingSpeech, which stops it repeating.
                                        if (!pendingSpeech.equals(""))
                                            speakOrQueue(pendingSpeech, context, true);

                                        EventBus.getDefault().post(new SpeechDoneEvent());
                                    }

                                    @Override
                                    public void onError(String utteranceId)
                                    {
                                        EventBus.getDefault().post(new SpeechDoneEvent());
                                    }
                                });
                            }
                            else
                            {
                                final View checkBoxView = inflater.inflate(R.layout.checkbox_layout, container, false);
                                final CheckBox checkBox = checkBoxView.findViewById(R.id.checkBox1);
                                checkboxDialog.setView(checkBoxView);
                                checkboxDialog.setMessage(context.getString(R.string.install_tts));
                                checkboxDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Saved as the text "checked" or "NOT checked"; the show
                                        // test below looks for "checked".
                                        String skip = checkBox.isChecked() ? "checked" : "NOT checked";

                                        final SharedPreferences.Editor editor = prefs.edit();

                                        editor.putString("skipLanguage", skip);

                                        editor.apply();
                                    }
                                });

                                // The install prompt is skipped when SettingsPrefs.skipLanguage is
                                // exactly "checked"; ttsReady stays false on this path either way.
                                if (!SettingsPrefs.skipLanguage.equals("checked"))
                                    checkboxDialog.show();
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("Exception", ex.toString());
                        }
                    }
                }
            });
        }
        catch (Exception e) { }
    }

    public static void playSound(String sound)
    {
        if (SettingsPrefs.soundFx && soundPool != null)
        {
            // Unknown names play nothing; "connected" and "button" play at volume 0.2, the others
            // at full volume, none looping.
            switch (sound)
            {
                case "alert":
                    soundPool.play(alertSoundId, 1f, 1f, 1, 0, 1f);
                    break;
                case "arrived":
                    soundPool.play(arrivedSoundId, 1f, 1f, 1, 0, 1f);
                    break;
                case "connected":
                    soundPool.play(connectedSoundId, 0.2f, 0.2f, 1, 0, 1f);
                    break;
                case "button":
                    soundPool.play(buttonSoundId, 0.2f, 0.2f, 1, 0, 1f);
                    break;
            }
        }
    }

    public static void speak(String speechText, Context context)
    {
        if (SettingsPrefs.speakOn && ttsReady)
        {
            if (!speechText.equals(""))
            {
                try
                {
                    // Text arriving while the engine speaks is dropped, not queued; when idle,
                    // QUEUE_FLUSH replaces anything left in the engine's queue.
                    if (tts != null && !tts.isSpeaking())
                    {
                        // The utterance id, built from the context's hash, lets the engine report
                        // this utterance to the progress listener.
                        String id = "" + context.hashCode();
                        tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, id);
                    }
                }
                catch (Exception e) { Log.e("Error:", e.toString()); }
            }
        }
    }

    /**
     * Like speak, but when the engine is busy and pending is true, the text replaces any earlier
     * queued text and is spoken from onDone. Synchronized, as onDone calls it from the engine's
     * thread.
     */
    public static synchronized void speakOrQueue(String speechText, Context context, boolean pending)
    {
        if (SettingsPrefs.speakOn && ttsReady)
        {
            if (!speechText.equals(""))
            {
                try
                {
                    if (tts != null && !tts.isSpeaking())
                    {
                        String id = "" + context.hashCode();
                        tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, id);
                        // Clearing here stops onDone from replaying text that was just spoken or
                        // that this newer text supersedes.
                        pendingSpeech = "";
                    }
                    else if (tts.isSpeaking() && pending)
                    {
                        // Only the newest busy-time text is kept; with pending false it is
                        // dropped.
                        pendingSpeech = speechText;
                    }
                }
                catch (Exception e) { Log.e("Error:", e.toString()); }
            }
        }
    }
}
