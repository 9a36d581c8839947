/*
 * Drives a screen for syncing the library catalog with a remote server: the user obtains admin and
 * user keys, saves them, runs one-off uploads or downloads, and schedules repeating ones.
 * Transfers go to ServiceClassImportExport through intents that carry a code, a URL and a replace
 * flag. runServerSync starts such an intent at once, while the two schedule dialogs hand it to
 * AlarmManager. Account requests take one of two paths in purchaseSubscription: some types are
 * posted as JSON by sendKeyRequest, others start a Google Play subscription purchase through the
 * billing service bound in onActivityCreated. SharedPreferences is the shared state, holding the
 * saved keys, library name and both schedules, which the screen restores on creation and updates
 * from its dialogs and from the server response.
 */
package com.selledor.mylibman;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment whose views, dialogs and callbacks assume it is attached to an ActivityMain that
 * supplies the coordinator layout, the action bar and the floating action button.
 */
public class ServerSyncFragment extends Fragment {

    /**
     * Snackbar anchor looked up in the host activity in onActivityCreated; every snackbar on this
     * screen is shown on it, so it must be set before any dialog or network callback runs.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Default shared preferences; the keys written here (saved_* and schedule_server_*) are the
     * same ones restored in onActivityCreated, so renaming a key on one side loses the stored
     * value.
     */
    private SharedPreferences preferences;

    /**
     * Play billing binder; null until onServiceConnected runs and null again after
     * onServiceDisconnected, and onDestroy unbinds only while it is non-null.
     */
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    /**
     * Read once in onActivityCreated so the retry handlers' fallback toasts can show it with the
     * application context without calling getResources again.
     */
    private String sectionUnavailableMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_serversync, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are not invoked
        // for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The coordinator layout belongs to the activity's content, not to the fragment view, so
        // the lookup runs here, once the activity has finished creating its views.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_server_sync_title));
        // Records this screen's drawer position in a static field on the activity.
        ActivityMain.drawerPosition = 10;

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sectionUnavailableMessage = getResources().getString(R.string.function_does_not_work_in_another_section);

        //Connect to Google Play
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the raw binder; from this point purchaseSubscription can
                // request buy intents through billingService.
                billingService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        // The package is set explicitly because service intents must name their target; the bind
        // completes asynchronously through the connection above, so billingService can still be
        // null right after this call returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        //Set the price text
        TextView price = (TextView) getView().findViewById(R.id.price);
        // Html.fromHtml renders the markup in the string resource instead of showing the tags.
        price.setText(Html.fromHtml(getResources().getString(R.string.subscription_cost_description)));

        //Make the learn more link clickable
        TextView howItWorks = (TextView) getView().findViewById(R.id.howItWorks);
        howItWorks.setText(Html.fromHtml(getResources().getString(R.string.how_it_works_description)));
        // Without LinkMovementMethod the anchor in the rendered HTML is drawn as a link, but taps
        // on it do nothing.
        howItWorks.setMovementMethod(LinkMovementMethod.getInstance());//Make the link clickable

        // Labels for the period spinner; a saved period is an index into this array, so a stored
        // index must stay below its length.
        final String[] resolutionValues = getResources().getStringArray(R.array.time_resolution);

        //Check if scheduled upload is active
        final CheckBox periodicUpload = (CheckBox) getView().findViewById(R.id.periodicUpload);
        // Restores the checkbox from the saved flag; the label is replaced with the saved schedule
        // only when the flag is on, otherwise the layout's default text stays.
        periodicUpload.setChecked(preferences.getBoolean("schedule_server_upload", false));
        if(periodicUpload.isChecked()){
            // Defaults of 7 and unit index 1 match what the uncheck branch below writes back and
            // what showUploadScheduleDialog pre-fills. For example, a saved time of 3 with unit 0
            // formats the label with 3 and resolutionValues[0].
            int time = preferences.getInt("schedule_server_upload_time", 7);
            int resolution = preferences.getInt("schedule_server_upload_period", 1);
            String status = String.format(getResources().getString(R.string.upload_scheduled_once_in_x), time, resolutionValues[resolution]);
            periodicUpload.setText(status);
        }
        //Listen for clicks
        periodicUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // The click has already toggled the box, so checked means the user just turned it
                // on; the dialog then either keeps it on or unchecks it again.
                if(cb.isChecked()){
                    showUploadScheduleDialog();
                } else {
                    //Updated saved option
                    SharedPreferences.Editor preferenceEditor = preferences.edit();
                    //Set the checkbox status
                    preferenceEditor.putBoolean("schedule_server_upload", false);
                    //Set the default values
                    preferenceEditor.putInt("schedule_server_upload_time", 7);
                    preferenceEditor.putInt("schedule_server_upload_period", 1);
                    // apply writes in the background; the defaults stored here are what the
                    // restore above and the next schedule dialog read.
                    preferenceEditor.apply();
                    //Update the text
                    periodicUpload.setText(getResources().getString(R.string.schedule_periodic_upload));
                    //Cancel running alarm if any
                    String uploadLink = getActivity().getResources().getString(R.string.export_link);
                    // This must match the intent built in showUploadScheduleDialog by component,
                    // and the PendingIntent must use the same request code 1112.
                    // AlarmManager.cancel finds the alarm by PendingIntent equality, and extras do
                    // not take part in that match.
                    Intent i = new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class);
                    i.putExtra("code", 1994);
                    i.putExtra("url", uploadLink);
                    i.putExtra("replace", true);
                    // FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches;
                    // cancelling a PendingIntent that has no alarm has no effect, so this branch
                    // also runs fine when nothing was scheduled.
                    PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 1112, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    //Show notification
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.periodic_upload_is_cancelled), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        //Check if scheduled download is active
        final CheckBox periodicDownload = (CheckBox) getView().findViewById(R.id.periodicDownload);
        // Same restore as the upload box, but the download unit index defaults to 2 instead of 1.
        periodicDownload.setChecked(preferences.getBoolean("schedule_server_download", false));
        if(periodicDownload.isChecked()){
            int time = preferences.getInt("schedule_server_download_time", 7);
            int resolution = preferences.getInt("schedule_server_download_period", 2);
            String status = String.format(getResources().getString(R.string.download_scheduled_once_in_x), time, resolutionValues[resolution]);
            periodicDownload.setText(status);
        }
        //Listen for clicks
        periodicDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Checked after the click means the user is enabling the download schedule, which
                // the dialog completes or reverts.
                if(cb.isChecked()){
                    showDownloadScheduleDialog();
                } else {
                    //Updated saved option
                    SharedPreferences.Editor preferenceEditor = preferences.edit();
                    //Set the checkbox status
                    preferenceEditor.putBoolean("schedule_server_download", false);
                    //Set the default values
                    preferenceEditor.putInt("schedule_server_download_time", 7);
                    preferenceEditor.putInt("schedule_server_download_period", 2);
                    preferenceEditor.apply();
                    //Update the text
                    periodicDownload.setText(getResources().getString(R.string.schedule_periodic_download));
                    //Cancel running alarm if any
                    String downloadLink = getActivity().getResources().getString(R.string.import_link);
                    // Matches the download alarm from showDownloadScheduleDialog by component and
                    // request code 1111. Because this code differs from the upload's 1112, the two
                    // PendingIntents are distinct and each alarm is cancelled independently.
                    Intent i = new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class);
                    i.putExtra("code", 1993);
                    i.putExtra("url", downloadLink);
                    i.putExtra("replace", true);
                    PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 1111, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    //Show notification
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.periodic_download_is_cancelled), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        EditText adminKey = (EditText) getView().findViewById(R.id.adminKey);
        // The empty default leaves the field blank until keys are stored by saveKeys or by a
        // successful sendKeyRequest.
        String savedAdminKey = preferences.getString("saved_admin_key", "");
        adminKey.setText(savedAdminKey);

        EditText userKey = (EditText) getView().findViewById(R.id.userKey);
        String savedUserKey = preferences.getString("saved_user_key", "");
        userKey.setText(savedUserKey);

        EditText libraryName = (EditText) getView().findViewById(R.id.libraryName);
        String savedLibraryName = preferences.getString("saved_library_name", "");
        libraryName.setText(savedLibraryName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while billingService is non-null, that is, after
        // onServiceConnected and before any onServiceDisconnected.
        if (billingService != null) {
            getActivity().unbindService(billingConnection);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        //Connect the floating action button
        FloatingActionButton myFab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The button belongs to the activity, so its icon and click handler are set again each
        // time this fragment starts.
        myFab.setImageResource(R.drawable.ic_action_sync_white);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSyncOptionsDialog();
            }
        });
        myFab.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Initialize menu items
        inflater.inflate(R.menu.server_sync, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        boolean result = true;
        // getTokens opens the account dialog and saveTokens persists the three text fields; any
        // other item goes to the default handling, whose result is returned.
        switch (item.getItemId()) {
            case R.id.getTokens:
                showCreateAccountDialog();
                break;
            case R.id.saveTokens:
                saveKeys();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or null if the MD5 algorithm cannot be obtained.
     */
    public String md5(String in) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        digest.update(in.getBytes());
        // Signum 1 makes the digest read as a non-negative number, so toString never yields a
        // minus sign.
        BigInteger bi = new BigInteger(1, digest.digest());

        // toString drops leading zeros. A digest whose first byte is 0x0a yields 31 digits, and
        // the loop prepends one 0 to reach 32; a first byte of 0x00 needs at least two.
        String hashtext = bi.toString(16);
        while(hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }
        return hashtext;
    }

    /**
     * Collects the email, library name, password and checked request type, validates them, and
     * hands them to purchaseSubscription with the password already hashed by md5.
     */
    public void showCreateAccountDialog(){
        AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        //Dialog title
        alertDialogBuilder.setTitle(getResources().getString(R.string.create_new_account));

        //Show the custom layout
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.alert_dialog_server_sync_new_account, null);
        //EditText
        final EditText email = (EditText) textEntryView.findViewById(R.id.alertUserEmail);
        final EditText libraryName = (EditText) textEntryView.findViewById(R.id.alertLibraryName);
        final EditText password = (EditText) textEntryView.findViewById(R.id.alertPassword);

        final RadioGroup myRadioGroup = (RadioGroup) textEntryView.findViewById(R.id.licenseChoice);

        myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // These three choices need no library name, so the field gets an explaining hint
                // and input type none; any other choice restores plain text input and the normal
                // hint.
                if ((checkedId == R.id.radioRetrieve) ||
                        (checkedId == R.id.radioDelete) ||
                        (checkedId == R.id.checkExpiry)) {
                    //The library name is not required
                    libraryName.setHint(getResources().getString(R.string.library_name_is_not_required));
                    libraryName.setInputType(InputType.TYPE_NULL);
                } else {
                    libraryName.setHint(getResources().getString(R.string.enter_library_name));
                    libraryName.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        //Set the new view
        alertDialogBuilder.setView(textEntryView);

        //Click listener is set later
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.proceed), null);

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        //Create and show dialog
        alertDialog = alertDialogBuilder.create();
        // The positive button exists only after show. A listener passed to setPositiveButton would
        // close the dialog on every tap, so null is given there and the real listener is attached
        // to the button view below. This keeps the dialog open when validation fails.
        alertDialog.show();

        //Click listener is added here
        Button proceed = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailId = email.getText().toString().trim();
                String library = libraryName.getText().toString().trim();
                // type is the position of the checked button among the group's children, the same
                // number purchaseSubscription branches on.
                RadioButton radioButton = (RadioButton) myRadioGroup.findViewById(myRadioGroup.getCheckedRadioButtonId());
                int type = myRadioGroup.indexOfChild(radioButton);
                String tempPassword = password.getText().toString().trim();

                // Checks run in the order email, password, library name; the first failure shows
                // its message and leaves the dialog open for correction.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.enter_a_valid_email_address), Snackbar.LENGTH_LONG).show();
                } else if (tempPassword.equals("")) {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show();
                } else if (library.equals("") && (type < 3)) {//Library name is only required for the first three options
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_library_name), Snackbar.LENGTH_LONG).show();
                } else {
                    // The wait message appears before the request starts, because the outcome
                    // arrives later from either the network callback or the purchase flow.
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();

                    //Send the request
                    final int finalType = type;
                    final String finalEmailId = emailId;
                    final String finalLibrary = library;
                    // Only the MD5 hex of the trimmed password is passed on; the plain text stays
                    // in this dialog.
                    final String finalPasswordHex = md5(tempPassword);
                    // The dialog is dismissed after the request starts, so failures inside
                    // purchaseSubscription are reported by snackbar on the screen, not in the
                    // dialog.
                    purchaseSubscription(finalType, finalEmailId, finalLibrary, finalPasswordHex);

                    //Close the dialog
                    alertDialog.dismiss();
                }

            }
        });
    }

    /**
     * Reads the key and library name as currently typed on screen, which need not match what
     * saveKeys stored.
     */
    public void showSyncOptionsDialog(){
        final String adminKey = ((EditText)getView().findViewById(R.id.adminKey)).getText().toString();
        String tempUserKey = ((EditText)getView().findViewById(R.id.userKey)).getText().toString();
        //Get the key to use
        final String key;
        // A typed admin key always wins; the user key is used only when the admin field is empty.
        // For example, an empty admin field with a user key present gives key = user key, which
        // then cannot run options 0 and 1.
        if(adminKey.equals("")){
            key = tempUserKey;
        } else {
            //User the admin key first if it exists
            key = adminKey;
        }
        final String libraryName = ((EditText)getView().findViewById(R.id.libraryName)).getText().toString();
        // Both a key and a library name are required before any option is offered.
        if(key.equals("") || libraryName.equals("")){
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.must_save_library_name_admin_user_key), Snackbar.LENGTH_LONG).show();
            return;
        }

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        //Dialog title
        alertDialogBuilder.setTitle(getResources().getString(R.string.server_sync));

        //Set options
        String[] stringArray = getResources().getStringArray(R.array.server_sync_options);
        alertDialogBuilder.setItems(stringArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // Options 0 and 1 map to the export URL in runServerSync, so they are refused
                // without an admin key; options 2 and 3 download and work with either key.
                if(adminKey.equals("") && (index == 0 || index == 1)){
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.requires_library_name_admin_key), Snackbar.LENGTH_LONG).show();
                } else {
                    //Run the sync process
                    runServerSync(index, key, libraryName);
                }
            }
        });

        //Set the button action for negative
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        //Create the alert dialog
        alertDialog = alertDialogBuilder.create();
        //Display alert dialog
        alertDialog.show();
    }

    /**
     * Shown when the upload box is checked; pre-fills the saved period and unit, then either
     * schedules a repeating upload alarm or reverts the checkbox.
     */
    public void showUploadScheduleDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        //Show the custom layout
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.alert_dialog_server_sync_auto_sync, null);

        //Set the new view
        alertDialogBuilder.setView(textEntryView);

        //Dialog title
        alertDialogBuilder.setTitle(getResources().getString(R.string.schedule_periodic_upload));

        // Defaults match the restore in onActivityCreated, so the dialog opens on the schedule the
        // label shows, or on 7 with unit 1 when none is saved.
        int time = preferences.getInt("schedule_server_upload_time", 7);
        int resolution = preferences.getInt("schedule_server_upload_period", 1);
        TextView text = (TextView) textEntryView.findViewById(R.id.backupText);
        final Spinner spinner = (Spinner) textEntryView.findViewById(R.id.backupResolution);
        final EditText edit = (EditText) textEntryView.findViewById(R.id.backupPeriod);
        text.setText(getResources().getString(R.string.schedule_periodic_update_of_server_catalog_in_every));
        edit.setText(String.valueOf(time));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.time_resolution, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The index comes straight from preferences and must be a valid position in
        // time_resolution.
        spinner.setSelection(resolution);//Default is days

        //On cancel click
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The box was checked by the click that opened this dialog, so cancelling unchecks
                // it. The saved flag was already false, because the box can only be checked from
                // the unchecked state, which writes false.
                CheckBox periodicUpload = (CheckBox) getView().findViewById(R.id.periodicUpload);
                periodicUpload.setChecked(false);
                dialog.cancel();
            }
        });

        //On schedule click
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.schedule), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                //An empty period schedules nothing, as cancel does
                if(edit.getText().toString().equals("")){
                    ((CheckBox) getView().findViewById(R.id.periodicUpload)).setChecked(false);
                    return;
                }
                // Non-empty text is parsed as an int. The period and unit are saved before the
                // alarm is set, so the label and the restore in onActivityCreated show the new
                // schedule.
                int time = Integer.parseInt(edit.getText().toString());
                int resolution = spinner.getSelectedItemPosition();

                //Updated saved option
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                //Set the checkbox status
                preferenceEditor.putBoolean("schedule_server_upload", true);
                //Set the values
                preferenceEditor.putInt("schedule_server_upload_time", time);
                preferenceEditor.putInt("schedule_server_upload_period", resolution);
                preferenceEditor.apply();

                //Update the text
                CheckBox periodicUpload = (CheckBox) getView().findViewById(R.id.periodicUpload);
                // Uses the same format string and label array as the restore in onActivityCreated,
                // so both show identical text.
                String text = String.format(getResources().getString(R.string.upload_scheduled_once_in_x), time, getResources().getStringArray(R.array.time_resolution)[resolution]);
                periodicUpload.setText(text);

                //Create the intent for upload
                String uploadLink = getActivity().getResources().getString(R.string.export_link);
                // Same component and request code 1112 as the cancel path in onActivityCreated.
                // Setting an alarm with a matching PendingIntent replaces any earlier upload alarm
                // instead of adding a second one, and FLAG_UPDATE_CURRENT refreshes its extras.
                Intent i = new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class);
                i.putExtra("code", 1994);
                i.putExtra("url", uploadLink);
                i.putExtra("replace", true);
                PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 1112, i, PendingIntent.FLAG_UPDATE_CURRENT);

                //Create the repeating alarm
                long startTime = System.currentTimeMillis();
                long interval;
                // The unit index picks a millisecond multiplier, and the L suffixes make the
                // product long. For example, 7 days gives 7 * 86,400,000 = 604,800,000 ms. 30
                // months gives 30 * 2,592,000,000 = 77,760,000,000 ms, far above the int limit of
                // 2,147,483,647.
                if(resolution == 0){
                    //Hours
                    interval = time * 60L * 60L * 1000L;
                } else if (resolution == 1){
                    //Days
                    interval = time * 24L * 60L * 60L * 1000L;
                } else if (resolution == 2){
                    //Weeks
                    interval = time * 7L * 24L * 60L * 60L * 1000L;
                } else {
                    //Months of 30 days
                    interval = time * 30L * 24L * 60L * 60L * 1000L;
                }
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // The first trigger is now, so an upload fires right away, and it repeats about
                // every interval after that. Inexact repeating lets the system shift deliveries,
                // and RTC_WAKEUP wakes the device so the service intent is delivered even while it
                // sleeps.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime,
                        interval, pendingIntent);
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.new_upload_schedule_created), Snackbar.LENGTH_LONG).show();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Download counterpart of showUploadScheduleDialog: same layout and interval arithmetic, but
     * with the download preference keys, a default unit index of 2, the import URL, code 1993 and
     * request code 1111.
     */
    public void showDownloadScheduleDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        //Show the custom layout
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.alert_dialog_server_sync_auto_sync, null);

        //Set the new view
        alertDialogBuilder.setView(textEntryView);

        //Dialog title
        alertDialogBuilder.setTitle(getResources().getString(R.string.schedule_periodic_download));

        int time = preferences.getInt("schedule_server_download_time", 7);
        int resolution = preferences.getInt("schedule_server_download_period", 2);
        TextView text = (TextView) textEntryView.findViewById(R.id.backupText);
        final Spinner spinner = (Spinner) textEntryView.findViewById(R.id.backupResolution);
        final EditText edit = (EditText) textEntryView.findViewById(R.id.backupPeriod);
        text.setText(getResources().getString(R.string.schedule_periodic_download_of_server_catalog_in_every));
        edit.setText(String.valueOf(time));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.time_resolution, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(resolution);

        //On cancel click
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reverts the download box that the opening click checked; the saved flag is
                // already false.
                CheckBox periodicDownload = (CheckBox) getView().findViewById(R.id.periodicDownload);
                periodicDownload.setChecked(false);
                dialog.cancel();
            }
        });

        //On schedule click
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.schedule), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                //An empty period schedules nothing, as cancel does
                if(edit.getText().toString().equals("")){
                    ((CheckBox) getView().findViewById(R.id.periodicDownload)).setChecked(false);
                    return;
                }
                // For example, text 2 with unit index 0 saves 2 and 0, and the alarm then fires
                // about every 2 * 3,600,000 = 7,200,000 ms.
                int time = Integer.parseInt(edit.getText().toString());
                int resolution = spinner.getSelectedItemPosition();

                //Updated saved option
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                //Set the checkbox status
                preferenceEditor.putBoolean("schedule_server_download", true);
                //Set the values
                preferenceEditor.putInt("schedule_server_download_time", time);
                preferenceEditor.putInt("schedule_server_download_period", resolution);
                preferenceEditor.apply();

                //Update the text
                CheckBox periodicDownload = (CheckBox) getView().findViewById(R.id.periodicDownload);
                String text = String.format(getResources().getString(R.string.download_scheduled_once_in_x), time, getResources().getStringArray(R.array.time_resolution)[resolution]);
                periodicDownload.setText(text);

                //Create the intent for download
                String downloadLink = getActivity().getResources().getString(R.string.import_link);
                // The component must stay identical to the cancel intent in onActivityCreated.
                // Request code 1111 keeps this alarm apart from the upload alarm, so each replaces
                // only its own earlier schedule.
                Intent i = new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class);
                i.putExtra("code", 1993);
                i.putExtra("url", downloadLink);
                i.putExtra("replace", true);
                PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 1111, i, PendingIntent.FLAG_UPDATE_CURRENT);

                //Create the repeating alarm
                long startTime = System.currentTimeMillis();
                long interval;
                // Same unit mapping as the upload dialog; index 3 or any higher value falls
                // through to 30-day months.
                if(resolution == 0){
                    //Hours
                    interval = time * 60L * 60L * 1000L;
                } else if (resolution == 1){
                    //Days
                    interval = time * 24L * 60L * 60L * 1000L;
                } else if (resolution == 2){
                    //Weeks
                    interval = time * 7L * 24L * 60L * 60L * 1000L;
                } else {
                    //Months of 30 days
                    interval = time * 30L * 24L * 60L * 60L * 1000L;
                }
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime,
                        interval, pendingIntent);
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.new_download_schedule_created), Snackbar.LENGTH_LONG).show();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Trims and persists the three fields under the keys that onActivityCreated restores and
     * sendKeyRequest also writes; the stored values are trimmed, but the on-screen fields keep any
     * spaces.
     */
    public void saveKeys(){
        //Updated saved option
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        String adminKey = ((EditText)getView().findViewById(R.id.adminKey)).getText().toString().trim();
        preferenceEditor.putString("saved_admin_key", adminKey);
        String userKey = ((EditText)getView().findViewById(R.id.userKey)).getText().toString().trim();
        preferenceEditor.putString("saved_user_key", userKey);
        String libraryName = ((EditText)getView().findViewById(R.id.libraryName)).getText().toString().trim();
        preferenceEditor.putString("saved_library_name", libraryName);

        preferenceEditor.apply();
        Snackbar.make(coordinatorLayout,
                getResources().getString(R.string.keys_are_saved),
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Routes a request by type: 0, 3, 4 and 5 are posted directly as JSON, and every other type
     * opens a Play subscription purchase, monthly for 1 and yearly otherwise. The caught failures
     * and the offline case each offer a retry that calls this method again with the same
     * arguments.
     */
    public void purchaseSubscription(final int type, final String email, final String libraryName, final String password){
        if(type == 0 || type == 3 || type == 4 || type == 5){//These types go straight to the key server without a purchase
            // The request key is the MD5 hex of a string resource, computed with the same md5
            // helper as the password.
            String key = md5(getResources().getString(R.string.purchase_key));
            JSONObject formData = new JSONObject();
            try{
                formData.put("key", key);
                formData.put("imei", libraryName);
                formData.put("email", email);
                formData.put("libraryname", libraryName);
                formData.put("password", password);
                // Reports the device's Android release string along with the request.
                formData.put("version", "Android " + Build.VERSION.RELEASE);
                formData.put("type", type);

                // Building the JSON can throw JSONException, and an exception thrown from
                // sendKeyRequest lands in the same catch, which offers a retry.
                sendKeyRequest(formData);
            } catch (Exception e){
                //Show notification
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_collect_data), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry rebuilds the JSON from the captured arguments; if that
                                // attempt throws, the cached section message is shown as a toast
                                // through the application context.
                                try{
                                    //Retry the call
                                    purchaseSubscription(type, email, libraryName, password);
                                } catch (Exception e1){
                                    //Display failure toast
                                    Toast.makeText(MyApplication.getAppContext(), sectionUnavailableMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).show();
            }
        } else {
            //Check for an active network
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // disconnected; a network that is still connecting counts as connected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if(isConnected){
                //Initiate subscription purchase
                try {
                    String productID;
                    String productType;
                    if(type == 1){
                        //Montly subscription
                        productID = getResources().getString(R.string.purchase_monthly_id);
                        productType = "Monthly";
                    } else {
                        //Annual subscription
                        productID = getResources().getString(R.string.purchase_yearly_id);
                        productType = "Yearly";
                    }
                    // Uses billing API version 3 with item type subs. The developer payload joins
                    // library name, email, library name again, password hash, type and product
                    // label with >> in that order, so these values travel with the purchase.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(), productID, "subs", libraryName + ">>" + email + ">>" + libraryName + ">>" + password + ">>" + type + ">>" + productType);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Launched from the activity, so the purchase result with request code 1001 is
                    // delivered to the hosting activity's onActivityResult.
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
                catch (RemoteException e){
                    //Show notification
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.remote_connection_issue), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retrying repeats the whole routing, including the network
                                    // check, so a new buy intent is requested each time.
                                    try{
                                        //Retry the call
                                        purchaseSubscription(type, email, libraryName, password);
                                    } catch (Exception e1){
                                        //Display failure toast
                                        Toast.makeText(MyApplication.getAppContext(), sectionUnavailableMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).show();
                }
                catch (IntentSender.SendIntentException e){
                    //Show notification
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.could_not_connect), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        //Retry the call
                                        purchaseSubscription(type, email, libraryName, password);
                                    } catch (Exception e1){
                                        //Display failure toast
                                        Toast.makeText(MyApplication.getAppContext(), sectionUnavailableMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).show();
                }
            } else {
                //Show notification
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    //Retry the call
                                    purchaseSubscription(type, email, libraryName, password);
                                        } catch (Exception e1){
                                    //Display failure toast
                                    Toast.makeText(MyApplication.getAppContext(), sectionUnavailableMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Maps a sync option to a transfer and starts ServiceClassImportExport immediately. Options 0
     * and 1 use the export URL with code 1994, and 2 and 3 use the import URL with code 1993.
     * Among 0 to 3, even options replace and odd ones do not, and any index above 3 behaves like
     * 3.
     */
    public void runServerSync(int index, String userKey, String libraryName){
        String url;
        boolean replace;
        int code;
        //Check for an active network
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // When offline, nothing is started, and a snackbar offers to rerun the same option.
        if (isConnected) {
            if (index == 0){
                url = getResources().getString(R.string.export_link);
                replace = true;
                code = 1994;
            } else if (index == 1){
                url = getResources().getString(R.string.export_link);
                replace = false;
                code = 1994;
            } else if (index == 2){
                url = getResources().getString(R.string.import_link);
                replace = true;
                code = 1993;
            } else {
                url = getResources().getString(R.string.import_link);
                replace = false;
                code = 1993;
            }

            //Create the intent for the sync service
            Intent i = new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class);
            i.putExtra("code", code);
            i.putExtra("url", url);
            i.putExtra("replace", replace);
            // startService returns without waiting for the transfer to run.
            getActivity().startService(i);
        } else {
            //Show notification
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG)
                    .setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry handler captures index, userKey and libraryName, so they
                            // must remain effectively final for the anonymous class to compile.
                            try{
                                //Retry the call
                                runServerSync(index, userKey, libraryName);
                            } catch (Exception e1){
                                //Display failure toast
                                Toast.makeText(MyApplication.getAppContext(), sectionUnavailableMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Posts the JSON form to the purchase URL through the shared Volley queue; on success it
     * stores the returned keys and shows them on screen.
     */
    public void sendKeyRequest(JSONObject formData){
        String postURL = getResources().getString(R.string.purchase_link);

        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();

        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.POST, postURL, formData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SharedPreferences.Editor preferenceEditor = preferences.edit();
                        final String adminKey;
                        final String userKey;
                        final String libraryName;
                        try {
                            // An error value of 0 is the only case treated as success; any other
                            // value skips storing but still shows the server's errorreason text.
                            int type = response.getInt("error");
                            if (type == 0) {
                                adminKey = response.getString("adminKey");
                                userKey = response.getString("userKey");
                                libraryName = response.getString("libraryName");
                                //Store the keys
                                preferenceEditor.putString("saved_admin_key", adminKey);
                                preferenceEditor.putString("saved_user_key", userKey);
                                preferenceEditor.putString("saved_library_name", libraryName);
                                preferenceEditor.apply();
                                //Update on screen
                                EditText key1 = (EditText) getView().findViewById(R.id.adminKey);
                                if (key1 != null) {
                                    key1.setText(adminKey);
                                }
                                EditText key2 = (EditText) getView().findViewById(R.id.userKey);
                                if (key2 != null) {
                                    key2.setText(userKey);
                                }
                                EditText key3 = (EditText) getView().findViewById(R.id.libraryName);
                                if (key3 != null) {
                                    key3.setText(libraryName);
                                }
                            }
                            //Display the server message
                            Snackbar.make(coordinatorLayout,
                                    response.getString("errorreason"),
                                    Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // A missing error, adminKey, userKey or libraryName ends here before
                            // anything is applied. A missing errorreason also ends here, but only
                            // after a successful response has been stored.
                            Snackbar.make(coordinatorLayout,
                                    getResources().getString(R.string.could_not_generate_token),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached for transport failures, timeouts and non-success HTTP statuses, which
                // Volley reports as errors.
                Snackbar.make(coordinatorLayout,
                        getResources().getString(R.string.network_access_issue),
                        Snackbar.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Adds an explicit JSON content type header to the POST.
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Sets a 15-second timeout with zero retries, so a slow response goes to the error
        // listener after one attempt instead of the form being posted again; the backoff
        // multiplier has no effect without retries.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(15000,
                0,//No retry
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonOblect);
    }
}
