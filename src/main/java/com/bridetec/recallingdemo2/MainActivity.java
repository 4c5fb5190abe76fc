/*
 * Automatically redials a phone number until a call seems to have been answered, the user cancels,
 * a chosen stop time passes, or a trial attempt limit is reached. The redial toggle registers a
 * phone-state listener and dials through an ACTION_CALL intent. Call-state changes then decide the
 * next step. In extreme mode the IDLE callback redials at once when the last call was short. In
 * normal mode the activity is brought forward, and onResume dials again after a four-second delay.
 * The flags redialCancelled, callLaunched, firstTimeIdle and mLastCallStartedAt are shared by
 * these paths, and cancelRedial resets all of them.
 */
package com.bridetec.recallingdemo2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    //permission request codes
    final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 0;
    /**
     * Permission results with this code reach onRequestPermissionsResult, whose branch for it
     * takes no action.
     */
    final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    /**
     * Requested in onCreate on Android P and later, because disconnectCall needs this permission
     * there to end a call; the switch in onRequestPermissionsResult has no case for it.
     */
    final static int MY_PERMISSIONS_REQUEST_ANSWER_PHONE_CALLS = 2;

    /**
     * All of these keys live in the one private preferences file named by PREFERENCES; this one
     * starts true and is set false by the extreme-mode warning's "Do not show this again" button.
     */
    private static final String PREFERENCES_SHOW_WARNING = "SHOW WARNING";
    /**
     * Set false by the review dialog's "Review app!" and "Do not show again" buttons; "Remind me
     * later" leaves it unchanged.
     */
    private static final String PREFERENCES_SHOW_REVIEW = "SHOW REVIEW";
    /**
     * Set false right after the disclaimer is first shown, so it appears only on the first launch
     * unless forced from the menu.
     */
    private static final String PREFERENCES_SHOW_DISCLAIMER = "SHOW DISCLAIMER";
    /**
     * Written on pause and after a contact pick, and read back into the number field on resume.
     */
    private static final String PREFERENCES_PHONE_NUMBER = "PHONE NUMBER";
    private static final String PREFERENCES = "PREFERENCES";
    /**
     * Shares the value 1 with MY_PERMISSIONS_REQUEST_READ_CONTACTS without conflict, because
     * activity results and permission results arrive through different callbacks.
     */
    private static final int REQUEST_SELECT_CONTACT= 1;
    /**
     * Request code for the notification's PendingIntent, which reopens this activity.
     */
    private static final int INTENT_NOTIFICATION_CODE = 2;

    //local variables
    TelephonyManager telephony = null;
    /**
     * Created on the first toggle to on and reused afterwards; cancelRedial only stops its
     * updates.
     */
    MyPhoneStateListener phoneListener = null;
    /**
     * Non-null only while redialing is active; cancelRedial unregisters it and nulls it, so a
     * second cancel skips the unregister.
     */
    BroadcastReceiver callInterceptor = null;
    ToggleButton redialButton = null;
    ImageButton contactButton = null;
    TextView timeTextView = null;
    CheckBox mEnableSpeakerCheckBox = null;
    CheckBox mStopWhenCheckBox = null;
    CheckBox mExtremeCheckBox = null;
    /**
     * Absolute stop time from setTime; null whenever the stop-when box is unchecked or its picker
     * is cancelled.
     */
    Calendar calStopTime = null;
    /**
     * Set when a call goes off-hook; the value 0 means no call has gone off-hook since redialing
     * started, which disables both the 10-second and the 25-second checks in the IDLE handler.
     */
    Time mLastCallStartedAt = null;
    /**
     * True while idle; doCallUnchecked clears it when a dial is attempted and cancelRedial sets it
     * again. onResume copies it into the toggle.
     */
    boolean redialCancelled = true;
    /**
     * True from the moment the call intent is started until the call goes off-hook, so call() does
     * not send a second intent while the first is still reaching the dialer.
     */
    boolean callLaunched = false;
    boolean callStartedByPhoneListener = false;
    /**
     * Keeps the first IDLE callback after the listener is registered from reopening the activity
     * in normal mode.
     */
    boolean firstTimeIdle = true;
    demo demoMode = null;

    //local objects to manage the extreme mode
    PendingIntent resultPendingIntent = null;
    /**
     * Read by every dial, including the delayed and automatic ones, so editing it during redialing
     * changes the number that is dialed next.
     */
    EditText mPhoneNumberText = null;
    /**
     * Built once in onCreate and posted on each off-hook in extreme mode; tapping it opens this
     * activity.
     */
    NotificationCompat.Builder mBuilder = null;

    //Stuff to disconnect the call
    Connection mConnection = null;
    /**
     * On Android P and later, TelecomManager.endCall is used, which only runs when
     * ANSWER_PHONE_CALLS is granted; otherwise a toast is shown. On older versions, the hidden
     * telephony interface is reached through reflection and its endCall is invoked. Any reflective
     * failure is only logged, so the call stays up.
     */
    private void disconnectCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
            if(null != telecomManager) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    telecomManager.endCall();
                } else {
                    showToast("Permission to end a call not granted :(");
                }
            }
        } else {
            try {
                Class clazz = Class.forName("com.android.internal.telephony.ITelephony");
                // Takes the first nested class of the interface and uses its static asInterface to
                // wrap the binder looked up below.
                Class telephonyClass = clazz.getClasses()[0];
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
                Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");
                // getService is static, so the object returned by asInterface is only the ignored
                // receiver; the effective lookup is the binder registered under the telephony
                // service name.
                IBinder retbinder = (IBinder) getServiceMethod.invoke(tempInterfaceMethod.invoke(null, tmpBinder), Context.TELEPHONY_SERVICE);
                Method serviceMethod = telephonyClass.getMethod("asInterface", IBinder.class);
                Object telephonyService = serviceMethod.invoke(null, retbinder);
                Method call = clazz.getMethod("endCall");
                call.invoke(telephonyService);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MY_DEBUG_TAG", "FATAL ERROR: could not connect to telephony subsystem");
                Log.e("MY_DEBUG_TAG", "Exception object: " + e.toString()+" Message: "+e.getMessage());
            }
        }
    }

    //method used to stop and clean all the redial mode related stuff
    private void cancelRedial(boolean pDisconnectCall) {
        // The receiver is unregistered first, so no further phone-state broadcasts reach it during
        // the cleanup.
        if(callInterceptor != null) {
            Log.w("MY_DEBUG_TAG", "Unregistering callInterceptor");
            this.unregisterReceiver(callInterceptor);
            callInterceptor = null;
        }
        if(telephony != null) {
            Log.w("MY_DEBUG_TAG", "Stopping PhoneListener");
            // LISTEN_NONE stops all callbacks, so no IDLE event can start another dial after
            // cancelling; the listener object is kept for the next session.
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        Log.w("MY_DEBUG_TAG", "Cancelling notification manager");
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the extreme-mode "Stop redialing" notification, together with any other
        // notification this app has posted.
        mNotificationManager.cancelAll();
        Log.w("MY_DEBUG_TAG", "After unregistering callInterceptor");
        // Resetting all four flags lets the next toggle start as if the app had just launched; for
        // example, firstTimeIdle again suppresses the first IDLE callback.
        redialCancelled = true;
        firstTimeIdle = true;
        callStartedByPhoneListener = false;
        callLaunched = false;
        // onDestroy passes false, so leaving the app stops redialing without hanging up an ongoing
        // call.
        if(pDisconnectCall && isCallInProgress()) {
            disconnectCall();
        }
        // Keeps the toggle in step when cancellation comes from code (timeout, answered call,
        // notification) rather than from the user's click.
        redialButton.setChecked(false);

        // Checked before reset() below; the dialog appears whenever the count is past the limit at
        // cancellation time, including when call() cancels because the limit was reached.
        if(demoMode.maxNrAttempts()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ReCalling 2 Demo")
                    .setMessage("Thanks for using the trial version of ReCalling. To enjoy ReCalling without restrictions please buy ReCalling Pro, available on the Google Play store.")
                    .setPositiveButton("Ok", null)
                    .setNegativeButton("Get ReCalling Pro", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the store app page; if no app can handle the market
                                // scheme, the catch opens the same page over HTTP instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bridetec.recallingpro2")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bridetec.recallingpro2")));
                            }
                        }
                    })
                    .show();
        }

        // The attempt counter restarts at zero for each redial session.
        demoMode.reset();
    }

    //Method to show a toast to the user
    private void showToast(String pMessage) {
        Toast t = Toast.makeText(getApplicationContext(),pMessage, Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //method to make a call without checking permissions
    private void doCallUnchecked(String pPhoneNumber) {
        //Set the cancelled to false, a call is about to be started
        redialCancelled = false;
        //Starting call
        Uri phoneCall = Uri.parse("tel://"+ Uri.encode(pPhoneNumber));
        // Uri.encode escapes characters that would otherwise break the URI; for example "*31#555"
        // becomes "%2A31%23555", so the '#' is not read as a fragment.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, phoneCall);
        // Needed because the dial can start from a background thread callback path and from
        // non-activity timing, and the dialer runs in its own task.
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("MY_DEBUG_TAG", "Before launching the intent of the call!");
        // The permission is checked again here because this method is also the only place that
        // sets callLaunched, which is set only when the intent is actually started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            //privileged code here, we have permission to make calls
            callLaunched = true;
            startActivity(phoneIntent);
        } else {
            //show toast explaining the missing permissions
            showToast("Permission to make a call not granted :(");
        }
    }

    //method to make a call, we first check if we have permissions to call.
    //In case we have then we can make the call
    private void call(String pPhoneNumber) {
        // call() works in a fixed order: first the stop conditions (attempt limit or passed stop
        // time), then the permission check, then the callLaunched guard, so a stopped session
        // never dials.
        Calendar calNow = Calendar.getInstance();

        //if max number of attempts, cancel redial
        if(demoMode.maxNrAttempts() || (mStopWhenCheckBox.isChecked() && calStopTime != null && calStopTime.before(calNow))) {
            // Cancelling with disconnect hangs up any off-hook call before the activity is
            // restarted below.
            cancelRedial(true);
            if(mStopWhenCheckBox.isChecked() && calStopTime != null && calStopTime.before(calNow)) {
                showToast("Redial timeout reached");
            }
            // Brings the activity back to the front after stopping, for example when the stop is
            // triggered from the IDLE callback while the dialer is still on top.
            Intent refresh = new Intent(this, MainActivity.class);
            startActivity(refresh);
            return;
        }

        Log.d("MY_DEBUG_TAG", "Checking call permissions");
        // When the permission is missing, the dial is deferred; onRequestPermissionsResult calls
        // call() again if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            //asking for permissions
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            //show toast explaining why we need these permissions
            showToast("Permission to make a call needed");
        } else {
            //we already have permissions to call, lets make the call
            if(!callLaunched) {
                // Skipped while an earlier intent is still pending; the OFFHOOK handler clears
                // callLaunched, which allows the next dial.
                doCallUnchecked(pPhoneNumber);
            }
        }
    }

    //method called from the android framework with the results of the permissions requests
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Only the CALL_PHONE result acts: on a grant, it retries the dial with the current field
        // text, and an empty field is skipped.
        switch(permsRequestCode){
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                Log.d("MY_DEBUG_TAG", "on request call phone permission result");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mPhoneNumberText.getText().toString().length() > 0) {
                        call(mPhoneNumberText.getText().toString());
                    }
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                //to do: if not granted, show an alert
                break;
            }
        }
    }

    //Method to determine if we have a call in progress
    private boolean isCallInProgress() {
        // OFFHOOK covers dialing, active and held calls; before the first toggle telephony is
        // null, so this returns false.
        return telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    //Method to set the stop redial timeout
    private Calendar setTime(int hourOfDay, int minute) {
        // Builds today's date at the chosen hour and minute with seconds zeroed, and moves it to
        // tomorrow if that moment has already passed. For example, at 22:30, choosing 07:15 gives
        // 07:15 tomorrow, and choosing 23:00 gives 23:00 today. At 22:30:40, choosing 22:30 gives
        // 22:30:00, which is already past, so it becomes tomorrow.
        Calendar now = Calendar.getInstance();
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);

        if(time.before(now)) {
            time.add(Calendar.HOUR_OF_DAY, 24);
        }

        return time;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("MY_DEBUG_TAG", "OnCreate called!");

        // Called before the layout is set; the dialog is independent of the content view.
        showDisclaimer(false);

        setContentView(R.layout.activity_main);

        // Reads the app label to decide whether attempt limits apply.
        demoMode = new demo();

        // Time 0 is the "no call has gone off-hook yet" marker tested by the IDLE handler.
        mLastCallStartedAt = new Time();
        mLastCallStartedAt.set(0);

        mEnableSpeakerCheckBox = findViewById(R.id.checkBox1);
        mExtremeCheckBox = findViewById(R.id.checkBox3);

        // The warning appears only when the box is being checked and the preference still allows
        // it; unchecking never shows it.
        mExtremeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                SharedPreferences preferences = MainActivity.this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                boolean show = preferences.getBoolean(PREFERENCES_SHOW_WARNING, true);
                if (isChecked && show) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Extreme redialing mode!")
                            .setMessage("In order to cancel the redialing during a call, press the back button to go back to the app and then press the red button, or use the button at the notification bar")
                            .setPositiveButton("Ok", null)
                            .setNegativeButton("Do not show this again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences preferences = MainActivity.this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean(PREFERENCES_SHOW_WARNING, false);
                                    // commit writes synchronously, so the choice is saved before
                                    // the dialog closes.
                                    editor.commit();
                                }
                            }).show();
                }
            }
        });


        mStopWhenCheckBox = findViewById(R.id.checkBox2);

        // Checking the box opens a 24-hour time picker preset to the current time; unchecking
        // clears both the label and calStopTime.
        mStopWhenCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                if (isChecked) {
                    Calendar mCurrentTime = Calendar.getInstance();
                    int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mCurrentTime.get(Calendar.MINUTE);

                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // Formats with two digits each, e.g. hour 7 and minute 5 show as
                            // "07:05".
                            timeTextView.setText(" :    " + String.format("%02d:%02d", selectedHour, selectedMinute));
                            calStopTime = setTime(selectedHour, selectedMinute);
                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.show();
                    // Cancelling the picker unchecks the box, so a checked box always has a stop
                    // time set by onTimeSet.
                    mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mStopWhenCheckBox.setChecked(false);
                            calStopTime = null;
                        }
                    });

                } else {
                    timeTextView.setText("");
                    calStopTime = null;
                }
            }
        });


        redialButton = findViewById(R.id.redialButton);
        mPhoneNumberText = findViewById(R.id.editText1);
        timeTextView = findViewById(R.id.timeTextView);
        redialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick runs, so "on" is the new state the
                // user asked for.
                boolean on = ((CompoundButton) v).isChecked();

                if (on) {
                    if(phoneListener == null) {
                        phoneListener = new MyPhoneStateListener();
                    }
                    // The manager is fetched here so that isCallInProgress below works on the
                    // first toggle.
                    telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    //check conditions to start calling
                    if (mPhoneNumberText.getText().toString().equals("")) {
                        // Each rejection unchecks the toggle again because nothing was started and
                        // redialCancelled stays true.
                        showToast("Please type a number");
                        redialButton.setChecked(false);
                    } else if(Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)==1) {
                        showToast("Airplane mode is on");
                        redialButton.setChecked(false);
                    } else if (isCallInProgress()) {
                        showToast("Please stop the call first");
                        redialButton.setChecked(false);
                    } else {
                        Log.w("MY_DEBUG_TAG", "Starting the recallingpro!");
                        // Clears the previous session's timestamp so the IDLE handler's 10 s and
                        // 25 s comparisons start fresh.
                        mLastCallStartedAt.set(0);
                        if (callInterceptor != null) {
                            Log.d("MY_DEBUG_TAG", "callInterceptor not null ");
                        }
                        IntentFilter mFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                        // This receiver only logs the phone-state broadcast extras; all redial
                        // decisions come from phoneListener.
                        callInterceptor = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                //trace the extras of the phone state broadcast
                                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                                    Bundle extras = intent.getExtras();
                                    if (extras != null) {
                                        Set<String> ks = extras.keySet();
                                        Iterator<String> iterator = ks.iterator();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            Object value = extras.get(key);
                                            // Logs each extra as key, value and value type.
                                            Log.d("Here is a trace 1 ", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                                        }
                                        // Logs the disconnect-cause extra read through both the
                                        // bundle and the intent, for comparison.
                                        Log.w("Extras trace. Extra 1: ",
                                                extras.getString(TelecomManager.EXTRA_CALL_DISCONNECT_CAUSE) +
                                                " and Extra 2: " +
                                                intent.getStringExtra(TelecomManager.EXTRA_CALL_DISCONNECT_CAUSE));
                                    }

                                }
                            }

                        };
                        // Registration and listening happen before the first dial so the call's
                        // own state changes are observed.
                        registerReceiver(callInterceptor, mFilter);
                        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        // First dial of the session; later dials come from the IDLE handler,
                        // onResume or CallTask.
                        call(mPhoneNumberText.getText().toString());
                    }
                } else {
                    showToast("Redial cancelled");
                    // User-initiated cancel also hangs up any ongoing call.
                    cancelRedial(true);
                }
            }
        });

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = "12345";
        // Notification channels exist only from Android O, where a notification must name one;
        // older versions ignore the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The user-visible name of the channel.
            CharSequence name = "recalling_channel";
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with the
            // initial delay.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Uses the same id as the channel created above so the notification is posted to it.
        mBuilder = new NotificationCompat.Builder(this, id)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Stop redialing")
                .setContentText("Stop ongoing call and cancel redialing");
        Intent resultIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this request code and updates
        // its extras; when the running instance receives it, onNewIntent cancels redialing if a
        // call is up.
        resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        INTENT_NOTIFICATION_CODE,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);


        contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
                // The phone-data directory type limits the picker to contacts that have phone
                // numbers and returns a URI for a single phone row.
                pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
                // Show user only contacts w/ phone numbers
                if (pickContactIntent.resolveActivity(getPackageManager()) != null)
                    startActivityForResult(pickContactIntent, REQUEST_SELECT_CONTACT);
            }
        });

        // Asked up front on Android P and later so disconnectCall can end calls without prompting
        // mid-call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, MY_PERMISSIONS_REQUEST_ANSWER_PHONE_CALLS);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.w("MY_DEBUG_TAG", "Intent received to launch recalling");
        // Only cancels when a call is off-hook; the relaunches from call() and from the IDLE
        // handler arrive while idle and so pass through without cancelling.
        if(isCallInProgress()) {
            Log.w("MY_DEBUG_TAG", "notification received to cancel the redial");
            cancelRedial(true);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled picks.
        if (reqCode == REQUEST_SELECT_CONTACT && resultCode == RESULT_OK) {
            Uri contactUri = data.getData();
            // We only need the NUMBER column, because there will be only one row in the result
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

            // Perform the query on the contact to get the NUMBER column
            // We don't need a selection or sort order (there's only one result for the given URI)
            // CAUTION: The query() method should be called from a separate thread to avoid blocking
            // your app's UI thread. (For simplicity of the sample, this code doesn't do that.)
            // Consider using CursorLoader to perform the query.
            Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
            // An empty cursor leaves the stored number unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                // Retrieve the phone number from the NUMBER column
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(column);
                // The number is saved to preferences rather than put into the field; onResume,
                // which runs after this callback, then loads it into the field. This replaces the
                // value onPause stored just before.
                SetPhoneNumber(number);
            }
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * apply writes asynchronously, but the value is visible at once to later reads of the same
     * preferences.
     */
    private void SetPhoneNumber(String pNumber) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_PHONE_NUMBER, pNumber);
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.w("MY_DEBUG_TAG", "Pausing main activity...");
        // Saving on pause is what lets onResume restore the number after the dialer or the contact
        // picker returns.
        SetPhoneNumber(mPhoneNumberText.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.w("MY_DEBUG_TAG", "Resuming main activity...");
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With no stored number, setText(null) leaves the field empty.
        String phoneNumber = preferences.getString(PREFERENCES_PHONE_NUMBER, null);
        mPhoneNumberText.setText(phoneNumber);
        boolean isCallInProgress = isCallInProgress();
        Log.w("MY_DEBUG_TAG", "Call in progress : "+isCallInProgress);
        // Re-syncs the toggle with the real redial state, which may have changed while the
        // activity was hidden.
        redialButton.setChecked(!redialCancelled);
        // In extreme mode with no call up, a cancelled session clears any leftover notification;
        // an active session dials again at once.
        if(!isCallInProgress && mExtremeCheckBox.isChecked()) {
            Log.w("MY_DEBUG_TAG", "Checks after resuming in extreme mode...");
            if (redialCancelled) {
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();
            } else {
                Log.w("MY_DEBUG_TAG", "Redial after resuming in extreme mode...");
                call(mPhoneNumberText.getText().toString());
            }
        } else if(!mExtremeCheckBox.isChecked() &&
                !redialCancelled &&
                !isCallInProgress &&
                !callLaunched) {
            Log.w("MY_DEBUG_TAG", "redialing in normal mode...");
            showToast("Auto redialing...");
            // In normal mode, the IDLE handler brings the activity forward and this starts the
            // next dial after CallTask's 4-second delay; callLaunched prevents a second dial while
            // one is pending.
            new Thread(new CallTask()).start();
        }
    }

    private void setReviewPreference(boolean pValue) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_SHOW_REVIEW, pValue);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // While redialing, exiting needs confirmation; finish leads to onDestroy, which cancels
        // without hanging up.
        if(!redialCancelled) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exiting ReCalling")
                    .setMessage("If you exit, the redialing will stop (but not any ongoing calls). Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            // When idle, a review prompt is shown instead unless the user has turned it off.
            SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            boolean show = preferences.getBoolean(PREFERENCES_SHOW_REVIEW, true);
            if (show) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Did you enjoy the app?")
                        .setMessage("If you like/love the app, please share the love! Reviewing the app will take less than a minute and it will help others know about the app :)")
                        .setPositiveButton("Review app!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getApplicationContext().getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // Asked once; the preference is cleared before finishing whether
                                // or not a store app opened.
                                setReviewPreference(false);
                                finish();
                            }
                        })
                        .setNegativeButton("Do not show again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setReviewPreference(false);
                                finish();
                            }
                        })
                        .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Remind me later" leaves the preference true, so the prompt
                                // returns on the next exit.
                                finish();
                            }
                        })
                        .show();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing false keeps an ongoing call connected while still unregistering and resetting
        // everything.
        cancelRedial(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //Method to show the disclaimer
    private void showDisclaimer(boolean force) {
        // force comes from the menu item, which shows the disclaimer even after the preference is
        // false.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean show = preferences.getBoolean(PREFERENCES_SHOW_DISCLAIMER, true);
        if (force || show) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("DISCLAIMER")
                    .setMessage("The user is the sole responsible for any consequence, damage, or loss that could be incurred due to the use of this application.")
                    .setPositiveButton("OK", null)
                    .show();
            // The flag is written even on a forced showing; it only ever goes from true to false.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREFERENCES_SHOW_DISCLAIMER, false);
            editor.apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item forces the disclaimer even after it has been dismissed.
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            //Show the disclaimer
            showDisclaimer(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives call-state changes while redialing; IDLE decides whether to redial, bring the
     * activity forward or stop, and OFFHOOK records the attempt.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        /**
         * A fixed id, so each off-hook replaces the previous notification instead of adding
         * another.
         */
        static final int mNotificationId = 1;

        //override the onCallStateChanged method
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            switch (state) {

                //the device is not making or in a call
                case TelephonyManager.CALL_STATE_IDLE:
                    // The current time is compared with mLastCallStartedAt to measure how long the
                    // last off-hook lasted.
                    Time now = new Time();
                    now.setToNow();
                    callStartedByPhoneListener = false;
                    Log.w("MY_DEBUG_TAG", "State changed to IDLE");
                    // Turns the speaker back off at the end of a call only when the speaker option
                    // is on.
                    if (mEnableSpeakerCheckBox.isChecked()) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // Extreme mode redials directly only if the last call went off-hook less than
                    // 10 s ago. For example, idle 6 s after off-hook gives 6000 < 10000, so it
                    // redials; idle at 15 s does neither this nor the 25 s cancel below.
                    if (!redialCancelled && mExtremeCheckBox.isChecked()) {
                        if (mLastCallStartedAt.toMillis(false) != 0 &&
                                (now.toMillis(false) - mLastCallStartedAt.toMillis(false) < 10000)) {
                            Log.w("MY_DEBUG_TAG", "Starting call from IDLE");
                            callStartedByPhoneListener = true;
                            call(mPhoneNumberText.getText().toString());
                        }
                    } else if(!firstTimeIdle && !mExtremeCheckBox.isChecked()) {
                        //Here we will want to start the recallingpro to get it to the forefront, even if is just for a split second
                        Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                        // In normal mode the activity is brought forward; onResume then starts
                        // CallTask, which is how normal mode redials.
                        Log.d("MY_DEBUG_TAG", "Trying to bring back the main activity to the foreground");
                        startActivity(mainIntent);
                    }
                    // A call that lasted over 25 s counts as answered and stops redialing; for
                    // example, 30 s gives 30000 > 25000. It can't coincide with the extreme redial
                    // above, which needs under 10 s, and in normal mode it runs before the
                    // relaunched activity resumes, so onResume sees redialCancelled and does not
                    // dial.
                    if (mLastCallStartedAt.toMillis(false) != 0 &&
                            now.toMillis(false) - mLastCallStartedAt.toMillis(false) > 25000) {
                        Log.d("MY_DEBUG_TAG", "Cancelling redial, call considered as valid. " +
                                "Now = " + now.toString() + " and call started at "+ mLastCallStartedAt.toString());
                        cancelRedial(true);
                    }
                    break;
                // isCallInProgress re-reads the call state rather than trusting the callback's
                // argument.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    boolean callInProgress = isCallInProgress();
                    Log.d("MY_DEBUG_TAG", "State changed to OFFHOOK. Call in progress: " + callInProgress);
                    if(callInProgress) {
                        Log.d("MY_DEBUG_TAG", "Call started at "+mLastCallStartedAt.toString());
                        // Each off-hook counts as one attempt toward the trial limit.
                        demoMode.incNrAttempts();
                        mLastCallStartedAt.setToNow();
                        // Clearing callLaunched allows call() to dial again after this call ends.
                        callLaunched = false;
                        if (mExtremeCheckBox.isChecked()) {
                            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotifyManager.notify(mNotificationId, mBuilder.build());
                        }
                        if (mEnableSpeakerCheckBox.isChecked()) {
                            // The speaker is switched on from a background thread, after a delay,
                            // only if the call is still up.
                            SpeakerTask task = new SpeakerTask();
                            new Thread(task).start();
                        }
                    }
                    break;
            }

            // Cleared after every callback, so only the first IDLE after listening starts is
            // suppressed.
            firstTimeIdle = false;
        }
    }


    /**
     * Counts off-hook attempts; the limit applies only when the app label marks the build as a
     * trial.
     */
    class demo
    {
        private boolean mIsDemoVersion = false;
        private int nrAttempts = 0;

        public demo() {
            // Locale.ENGLISH keeps the lowercase conversion independent of the device locale, for
            // example the dotless-i rules of Turkish.
            mIsDemoVersion = (getString(R.string.label_name).toLowerCase(Locale.ENGLISH).contains("demo"));
            reset();
        }

        boolean isDemoVersion() {
            return mIsDemoVersion;
        }

        public void incNrAttempts() {
            ++nrAttempts;
        }

        public boolean maxNrAttempts() {
            // True once the count exceeds 3. After the fourth off-hook the count is 4, so the next
            // call() cancels; a session therefore reaches off-hook at most four times. In a
            // non-trial build this is always false.
            return ((isDemoVersion()) && nrAttempts > 3);
        }

        public void reset() {
            nrAttempts = 0;
        }
    }


    //Task to turn on the speaker after a delay, if the call is still going
    class SpeakerTask implements Runnable {
        /**
         * Runs on its own thread and sleeps 9 s. The speaker is turned on only if the call is
         * still off-hook; an interrupt skips it.
         */
        public void run() {
            try {
                TimeUnit.SECONDS.sleep(9);
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (isCallInProgress()) {
                    audioManager.setSpeakerphoneOn(true);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //Task to dial after a delay
    class CallTask implements Runnable {

        /**
         * Sleeps 4 s on a background thread and then, unless redialing was cancelled in the
         * meantime, runs call() on the UI thread, since call() touches views and starts
         * activities. An interrupt only shortens the wait.
         */
        public void run() {
            Log.w("MY_DEBUG_TAG", "Start of task");
            try {
                TimeUnit.SECONDS.sleep(4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // call() re-checks the stop time and the attempt limit, so this test only covers
            // cancellation during the delay.
            if (!redialCancelled) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("MY_DEBUG_TAG", "End of delay task");
                        call(mPhoneNumberText.getText().toString());
                    }
                });
            }
        }
    }

}
