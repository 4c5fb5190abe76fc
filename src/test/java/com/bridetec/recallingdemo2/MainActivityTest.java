/*
 * Drives MainActivity under Robolectric, with the tests playing both the user and the phone. Each
 * test launches the activity with all three phone permissions granted, acts through its views,
 * menu, back key and dialogs, and moves the phone along by advancing the shadow clock and then
 * setting TelephonyManager's call state. What the app did is read back from shadows: started
 * intents, toasts, the latest dialog, notifications, the speaker state and the EndCallCounter
 * tally. Helpers that read `activity` need launch() first, and the started list and the static
 * counter begin empty in every test.
 */
package com.bridetec.recallingdemo2;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of shared/JOBS.md, with Robolectric's shadows playing the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.EndCallCounter.class)
public class MainActivityTest {

    /** Counts TelecomManager.endCall, which Robolectric's own shadow ignores. */
    @Implements(TelecomManager.class)
    public static class EndCallCounter extends ShadowTelecomManager {
        /**
         * Static because Robolectric makes the shadow instances itself, so tests read the tally
         * through the class; setUp zeroes it so each test counts from nothing.
         */
        static int ended;

        /**
         * Takes the place of TelecomManager.endCall for the app and reports success, so a call
         * counts as ended and nothing else changes.
         */
        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** Answers a picked phone row with one number. */
    public static class PickedNumber extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same one-row cursor with only the Phone.NUMBER column, whatever
         * URI, projection or selection is asked for, so the app's lookup of any picked row reads
         * 5550199.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"5550199"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * getNextStartedActivity removes each intent from the shadow's queue, so every drained intent
     * is kept here; this lets dials(), lastStarted() and restarted() each see the whole history of
     * the test.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Everything is granted up front; a test that needs a refusal calls denyPermissions before
        // it launches or acts.
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE, ANSWER_PHONE_CALLS);
        EndCallCounter.ended = 0;
        // Robolectric's wall clock starts at 0, the code's "no call yet" marker.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views,
        // first dialogs and permission requests already exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ToggleButton toggle() {
        return activity.findViewById(R.id.redialButton);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The number goes in before the click because the toggle's handler reads the field at that
     * moment.
     */
    private void startRedial(String number) {
        ((EditText) activity.findViewById(R.id.editText1)).setText(number);
        toggle().performClick();
    }

    /**
     * The clock moves first so the app sees the elapsed time when the new state arrives;
     * phone(CALL_STATE_IDLE, 7), for example, ends a call that lasted 7 seconds on the app's
     * clock.
     */
    private void phone(int state, long secondsLater) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private List<Intent> started() {
        // Drains the queue until it is empty; intents already kept stay in the list.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(i);
        }
        return started;
    }

    private List<String> dials() {
        List<String> dials = new ArrayList<>();
        for (Intent i : started()) {
            if (Intent.ACTION_CALL.equals(i.getAction())) {
                dials.add(i.getDataString());
            }
        }
        return dials;
    }

    private String lastStarted() {
        // The second started() call drains nothing new; an empty history throws
        // IndexOutOfBoundsException here.
        return started().get(started().size() - 1).getDataString();
    }

    private boolean restarted() {
        // The app bringing itself back shows up as an explicit component with no action, unlike
        // the call and view intents, which always carry one.
        return started().stream().anyMatch(i -> i.getComponent() != null && i.getAction() == null);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling the main looper runs what the button's handler posted before the test looks at
        // the result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int notifications() {
        return shadowOf(notificationManager()).size();
    }

    /** Installs another app's activity, such as a contact picker or a browser. */
    private void install(String component, IntentFilter filter) {
        ComponentName name = ComponentName.unflattenFromString(component);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        // Implicit startActivity only resolves activities that accept CATEGORY_DEFAULT, so every
        // installed filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    private boolean speakerOn() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    private void pressBack() {
        // Both a down and an up event are sent, so the activity sees a whole press whichever of
        // the two it reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Waits for the real delays (4 s, 9 s) of the app's threads, running what they post. */
    private boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 20 rounds of 50 ms make up the limit in real time; seconds = 3 allows up to 60
        // checks, about 3 s. The last check after the loop counts a condition met during the final
        // sleep.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The app's threads post their work to the main looper, and only idling it runs that
            // work here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void launchShowsTheMainScreenAndTheDisclaimerOnce() {
        // Denied so that launch has to ask for it, which the last assertion checks.
        shadowOf(app).denyPermissions(ANSWER_PHONE_CALLS);
        launch();
        for (int id : new int[]{R.id.editText1, R.id.contactButton, R.id.checkBox1, R.id.checkBox2,
                R.id.timeTextView, R.id.checkBox3, R.id.redialButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("DISCLAIMER", title(dialog()));
        assertNotNull(notificationManager().getNotificationChannel("12345"));
        assertEquals(ANSWER_PHONE_CALLS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        AlertDialog first = dialog();
        // After a full teardown and a fresh launch, the latest dialog is still the first one: no
        // second disclaimer was shown.
        controller.pause().stop().destroy();
        launch();
        assertSame(first, dialog());
    }

    @Test
    public void startRedialingDialsTheNumber() {
        launch();
        startRedial("5551234");
        assertEquals(List.of("tel://5551234"), dials());
        assertTrue(toggle().isChecked());
    }

    @Test
    public void withoutCallPermissionItAsksAndTheGrantDials() {
        shadowOf(app).denyPermissions(CALL_PHONE);
        launch();
        startRedial("5551234");
        assertEquals("Permission to make a call needed", ShadowToast.getTextOfLatestToast());
        assertTrue(dials().isEmpty());

        // Robolectric does not answer permission requests, so the test feeds the recorded request
        // code back by hand, as the system would.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(CALL_PHONE);
        activity.onRequestPermissionsResult(request, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("tel://5551234"), dials());
    }

    @Test
    public void answerCallsGrantAtLaunchDialsNothing() {
        shadowOf(app).denyPermissions(ANSWER_PHONE_CALLS);
        // A number already saved before launch: granting answer-calls at launch must not turn it
        // into a call.
        app.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("PHONE NUMBER", "5551234").commit();
        launch();
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(ANSWER_PHONE_CALLS);
        activity.onRequestPermissionsResult(request, new String[]{ANSWER_PHONE_CALLS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dials().isEmpty());
    }

    @Test
    public void theToggleRefusesACallUpAirplaneModeAndAnEmptyNumber() {
        launch();
        // The first press after launch, with a call already up.
        phone(CALL_STATE_OFFHOOK, 0);
        startRedial("5551234");
        assertEquals("Please stop the call first", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());

        // Back to idle first, so only airplane mode can be the reason for the next refusal.
        phone(CALL_STATE_IDLE, 1);
        // A phone moves this key to Settings.Global for both calls; Robolectric keeps it where it is put.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        startRedial("5551234");
        assertEquals("Airplane mode is on", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Airplane mode is off again, so only the empty number is left to refuse.
        startRedial("");
        assertEquals("Please type a number", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
        assertTrue(dials().isEmpty());
    }

    @Test
    public void normalModeRedialsAfterIdleUntilACallIsAnswered() throws Exception {
        launch();
        startRedial("5551234");
        // Paused, so the activity is in the background when the call ends.
        controller.pause();
        phone(CALL_STATE_OFFHOOK, 0);
        // A 7-second call counts as unanswered: the app is expected to bring itself back and
        // redial.
        phone(CALL_STATE_IDLE, 7);
        assertTrue(restarted());
        controller.resume();
        assertEquals("Auto redialing...", ShadowToast.getTextOfLatestToast());
        // No second dial within the first 3 s, then one within the next 3: the delay falls between
        // 3 and 6 s of real time.
        assertFalse(waitFor(() -> dials().size() == 2, 3));
        assertTrue(waitFor(() -> dials().size() == 2, 3));

        phone(CALL_STATE_OFFHOOK, 0);
        // A 30-second call counts as answered, so redialing stops and the toggle goes off.
        phone(CALL_STATE_IDLE, 30);
        assertFalse(toggle().isChecked());
    }

    @Test
    public void extremeModeWarnsNotifiesAndRedialsAtOnce() {
        launch();
        CheckBox extreme = activity.findViewById(R.id.checkBox3);
        extreme.performClick();
        assertEquals("Extreme redialing mode!", title(dialog()));
        // Declining the warning stops it coming back: unticking and ticking again leaves the same
        // latest dialog.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog warning = dialog();
        extreme.performClick();
        extreme.performClick();
        assertSame(warning, dialog());

        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        // In extreme mode a notification appears as soon as the call is up.
        assertEquals(1, notifications());
        phone(CALL_STATE_IDLE, 7);
        // The redial comes straight away, with no delay to wait through.
        assertEquals(2, dials().size());

        phone(CALL_STATE_OFFHOOK, 0);
        // After a 15-second call no dial happens while in front; the third dial comes only on
        // pause and resume.
        phone(CALL_STATE_IDLE, 15);
        assertEquals(2, dials().size());
        controller.pause().resume();
        assertEquals(3, dials().size());
    }

    @Test
    public void theNotificationStopsRedialingAndEndsTheCall() {
        launch();
        ((CheckBox) activity.findViewById(R.id.checkBox3)).setChecked(true);
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        // Takes the intent saved in the notification's PendingIntent and delivers it through
        // newIntent, as a tap would.
        Intent tap = shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertFalse(toggle().isChecked());
        assertEquals(0, notifications());
        assertEquals(1, EndCallCounter.ended);

        // Second round: without answer-calls the tap only shows a toast and the end-call count
        // stays at 1.
        shadowOf(app).denyPermissions(ANSWER_PHONE_CALLS);
        // A second at idle, so the next press is not refused for a call still up.
        phone(CALL_STATE_IDLE, 1);
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        controller.newIntent(tap);
        assertEquals("Permission to end a call not granted :(", ShadowToast.getTextOfLatestToast());
        assertEquals(1, EndCallCounter.ended);
    }

    @Test
    public void theToggleOffStopsRedialingAndEndsTheCall() {
        launch();
        ((CheckBox) activity.findViewById(R.id.checkBox3)).setChecked(true);
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        // Turning the toggle off during a call clears the notification and ends the call once.
        toggle().performClick();
        assertEquals("Redial cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications());
        assertEquals(1, EndCallCounter.ended);

        // Later state changes after cancelling bring neither a notification nor a dial, and no
        // receiver is left registered.
        phone(CALL_STATE_IDLE, 3);
        phone(CALL_STATE_OFFHOOK, 3);
        assertEquals(0, notifications());
        assertEquals(1, dials().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private TimePickerDialog pickStopTime(Calendar at) {
        // Clicking the stop-time box opens a TimePickerDialog; the time is set on it and the
        // caller chooses to confirm or cancel.
        activity.findViewById(R.id.checkBox2).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        return picker;
    }

    @Test
    public void redialingStopsAtThePickedTime() throws Exception {
        launch();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        click(pickStopTime(next), DialogInterface.BUTTON_POSITIVE);
        // The label shows the chosen time after a fixed " :    " prefix, with hours and minutes in
        // two digits each.
        assertEquals(String.format(" :    %02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)),
                text(R.id.timeTextView));

        // Waits in real time until one second past the chosen minute, up to 62 s, so the stop time
        // has surely passed.
        next.set(Calendar.SECOND, 1);
        assertTrue(waitFor(() -> Calendar.getInstance().after(next), 62));
        startRedial("5551234");
        assertEquals("Redial timeout reached", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle().isChecked());
        assertTrue(dials().isEmpty());
    }

    @Test
    public void aStopTimeEarlierThanNowIsTomorrowAndTheBoxFollowsThePicker() {
        launch();
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MINUTE, -2);
        // A time two minutes ago is taken as tomorrow, so the press still dials once.
        click(pickStopTime(before), DialogInterface.BUTTON_POSITIVE);
        startRedial("5551234");
        assertEquals(1, dials().size());
        toggle().performClick();

        CheckBox stopAt = activity.findViewById(R.id.checkBox2);
        // Clicking the ticked box unticks it and clears the label; clicking again reopens the
        // picker, and cancelling it leaves the box unticked.
        stopAt.performClick();
        assertEquals("", text(R.id.timeTextView));
        pickStopTime(before).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stopAt.isChecked());
    }

    @Test
    public void theSpeakerGoesOnNineSecondsIntoTheCallAndOffAtIdle() throws Exception {
        launch();
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        // The speaker thread waits in real time, so the test sleeps for real: off at 7 s, on by 11
        // s, which brackets the 9 s delay.
        Thread.sleep(7000);
        assertFalse(speakerOn());
        assertTrue(waitFor(this::speakerOn, 4));
        // Going idle turns the speaker off again.
        phone(CALL_STATE_IDLE, 10);
        assertFalse(speakerOn());
    }

    @Test
    public void aPickedContactFillsTheNumber() throws Exception {
        IntentFilter pickNumber = new IntentFilter(Intent.ACTION_PICK);
        pickNumber.addDataType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // The picker and the provider are installed first, so the app's pick intent resolves and
        // the returned data URI can be queried.
        install("com.example.contacts/.Pick", pickNumber);
        Robolectric.setupContentProvider(PickedNumber.class, "test.contacts");

        launch();
        activity.findViewById(R.id.contactButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is delivered between pause and resume, the order the platform uses for
        // onActivityResult.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.contacts/1")));
        controller.resume();
        assertEquals("5550199", text(R.id.editText1));
    }

    @Test
    public void theNumberIsKeptForTheNextTime() {
        launch();
        ((EditText) activity.findViewById(R.id.editText1)).setText("5551234");
        // Full teardown, so the number on the next launch can only come from what was saved.
        controller.pause().stop().destroy();
        launch();
        assertEquals("5551234", text(R.id.editText1));
    }

    @Test
    public void theMenuShowsTheDisclaimerAgain() {
        launch();
        AlertDialog first = dialog();
        // The menu item shows a new disclaimer dialog, not the one from launch.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals("DISCLAIMER", title(dialog()));
        assertNotSame(first, dialog());
    }

    @Test
    public void backWhileRedialingAsksAndExitLeavesTheCallUp() {
        launch();
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        pressBack();
        assertEquals("Exiting ReCalling", title(dialog()));
        // Confirming finishes the activity; even after destroy the call is not ended and the
        // toggle is off.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, EndCallCounter.ended);
        assertFalse(toggle().isChecked());
    }

    @Test
    public void backOtherwiseAsksForAReviewUntilDeclined() {
        launch();
        pressBack();
        assertEquals("Did you enjoy the app?", title(dialog()));
        // Declining means no more asking: on the next launch back finishes at once and the latest
        // dialog stays the same.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        launch();
        AlertDialog last = dialog();
        pressBack();
        assertSame(last, dialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theReviewAndWarningFlagsLiveInPreferences() {
        launch();
        pressBack();
        // The neutral button defers, so the next launch asks again; the positive button opens the
        // store page and ends all later asking.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        launch();
        pressBack();
        assertEquals("Did you enjoy the app?", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.bridetec.recallingdemo2", lastStarted());

        launch();
        AlertDialog last = dialog();
        pressBack();
        assertSame(last, dialog());

        CheckBox extreme = activity.findViewById(R.id.checkBox3);
        // Accepting the warning keeps it coming: the next tick shows a new warning dialog.
        extreme.performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog warning = dialog();
        extreme.performClick();
        extreme.performClick();
        assertNotSame(warning, dialog());
        assertEquals("Extreme redialing mode!", title(dialog()));
    }

    @Test
    public void theTrialStopsAfterTheFourthCallAndOffersTheFullVersion() {
        launch();
        ((CheckBox) activity.findViewById(R.id.checkBox3)).setChecked(true);
        // Ticked with no time picked, as after turning the phone with the picker open.
        ((CheckBox) activity.findViewById(R.id.checkBox2)).setChecked(true);
        startRedial("5551234");
        for (int call = 1; call <= 4; call++) {
            phone(CALL_STATE_OFFHOOK, 0);
            phone(CALL_STATE_IDLE, 2);
            // Calls 1 to 4 give 2, 3, 4 and 4 dials: after the fourth unanswered call there is no
            // fifth dial, and the toggle goes off.
            assertEquals(Math.min(call + 1, 4), dials().size());
        }
        assertFalse(toggle().isChecked());
        assertEquals("ReCalling 2 Demo", title(dialog()));

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        install("com.example.browser/.Web", web);
        // With checkActivities on, an intent that no installed activity resolves throws
        // ActivityNotFoundException, as on a device; only the http browser is installed, so the
        // http store link is the one expected to start.
        shadowOf(app).checkActivities(true);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://play.google.com/store/apps/details?id=com.bridetec.recallingpro2", lastStarted());
        // Turned off again, so the later call intents need no installed dialer.
        shadowOf(app).checkActivities(false);

        // The count starts again with the next session.
        startRedial("5551234");
        phone(CALL_STATE_OFFHOOK, 0);
        phone(CALL_STATE_IDLE, 2);
        // The 4 earlier dials plus the new press and its redial make 6; the view intent in between
        // is not a call and is not counted.
        assertEquals(6, dials().size());
    }
}
