/*
 * Presents the library maintenance screen: three parallel string-array resources become a list of
 * options, and a tap is routed by its list position to a dialog or a direct action. The dialogs
 * collect input and then do one of several things: write shared preferences, list or delete backup
 * files in the app's private files directory, schedule or cancel a repeating backup alarm, or
 * start ServiceClassImportExport with a numeric "code", a "url" and a "key" extra. The
 * coordinatorLayout field is looked up once the host activity exists and anchors the Snackbar
 * feedback, so it must be set before any result is reported. The optimizeTask field is shared by
 * batch deletion and the cache dialog, and both check it so that at most one OptimizeCacheTask
 * runs at a time. The static fields ActivityMain.currentId and ActivityMain.drawerPosition are
 * also written here.
 */
package com.selledor.mylibman;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Expects to be hosted by ActivityMain: onCreateView and the batch and full deletions cast
 * getActivity() to that class. Feedback goes to a CoordinatorLayout and a FloatingActionButton
 * that are looked up in the activity's own layout, not in this fragment's view.
 */
public class ManageLibraryFragment extends Fragment {
    /**
     * The most recently started cache optimization, or null before the first one. It is kept only
     * to query its status, because an AsyncTask instance can execute once and a finished one
     * cannot be restarted.
     */
    private OptimizeCacheTask optimizeTask;
    /**
     * Anchor view for every Snackbar in this fragment. It stays null until onActivityCreated runs.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * Builds the option list from resources and installs the click dispatcher. It also sets the
     * toolbar title and stores 11 in the static ActivityMain.drawerPosition while this screen is
     * shown.
     */
    @Override
    /**
     * Define a click listener for the options
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View frgView = inflater.inflate(R.layout.fragment_managelibrary, container, false);
        setHasOptionsMenu(true);
        ActivityMain activity = (ActivityMain) getActivity();
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.fragment_manage_library_title));
        ActivityMain.drawerPosition = 11;

        // The three arrays are read in parallel by index. The loop below runs to options.length,
        // so descriptions and keys need at least as many entries, and entry i of each must
        // describe the same option.
        String[] options = getResources().getStringArray(R.array.manage_library_options);
        String[] descriptions = getResources().getStringArray(R.array.manage_library_descriptions);
        String[] keys = getResources().getStringArray(R.array.manage_library_keys);

        // Each map holds "name", "desc" and "key" for one row. The list is final so the click
        // listener below can read it, and the same list is handed to ManageLibraryAdapter for
        // display.
        final ArrayList<HashMap<String, String>> manageLibraryFuncs = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            HashMap<String, String> option = new HashMap<>();
            option.put("name", options[i]);
            option.put("desc", descriptions[i]);
            option.put("key", keys[i]);
            manageLibraryFuncs.add(option);
        }

        ListView settingsList = (ListView) frgView.findViewById(R.id.settings_list);
        ManageLibraryAdapter adapter = new ManageLibraryAdapter(getActivity(), manageLibraryFuncs);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only "name" is used from the entry, as the title of the dialog that opens.
                HashMap<String, String> entry = manageLibraryFuncs.get(position);

                // The dispatch uses the row position, not the "key" value, so reordering the
                // string arrays changes which action a row triggers. Positions 0, 2 and 9, and any
                // position above 12, match no case and do nothing.
                switch (position) {
                    case 1:
                        showCustomizeFieldsDialog(entry.get("name"));
                        break;
                    case 3:
                        showBackupDialog(entry.get("name"));
                        break;
                    case 4:
                        showRestoreDialog(entry.get("name"));
                        break;
                    case 5:
                        // File import and export need external storage write permission. Without
                        // it the permission is requested with code 50501 and this tap opens no
                        // dialog; the grant result goes to the activity's permission callback, and
                        // the row must be tapped again to reach showFileDialog from here.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50501);
                        } else {
                            showFileDialog(entry.get("name"));
                        }
                        break;
                    case 6:
                        showWebTransferDialog(entry.get("name"));
                        break;
                    case 7:
                        showBatchDeleteDialog(entry.get("name"));
                        break;
                    case 8:
                        showDeleteBackupsDialog(entry.get("name"));
                        break;
                    case 10:
                        showCacheDialog(entry.get("name"));
                        break;
                    case 11:
                        // Cover download opens no dialog; the connectivity check and the service
                        // start happen at once.
                        startCoverDownload();
                        break;
                    case 12:
                        showSampleDownloadDialog(entry.get("name"));
                        break;
                }
            }
        });

        return frgView;
    }

    /**
     * Make a reference to the coordinatorLayout in its activity
     * @param savedInstanceState Data passed to onCreateView
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up in the activity rather than in the fragment's own view, because the
        // coordinator layout belongs to the activity layout. This runs after onCreateView and
        // before the user can tap a row.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
    }

    /**
     * Hide the FAB
     */
    @Override
    public void onStart() {
        super.onStart();
        // The floating action button belongs to the activity and is hidden each time this fragment
        // starts.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.hide();
    }

    /**
     * Database backup dialog
     * @param title Backup dialog title
     */
    public void showBackupDialog(String title) {
        // One dialog serves two jobs, switched by the checkbox: a one-off backup under a name the
        // user can edit, or a repeating backup scheduled with AlarmManager. Only one of the two
        // panels is visible at a time.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_backup, null);

        // generate a timestamped name as the backup name
        BookDatabase bookDatabase = new BookDatabase(getActivity());
        // The database is opened only to count books for the default name and is closed right
        // away.
        int bookCount = bookDatabase.countBooks();
        bookDatabase.close();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The default name is a local timestamp, an underscore, the book count and "books". With
        // 42 books, for example, it ends in "_42books".
        String defaultBackupName = sdf.format(calendar.getTime()) + "_" + bookCount + "books";

        final EditText backupName = (EditText) frgView.findViewById(R.id.alert_input);
        backupName.setText(defaultBackupName);

        // get existing settings if there is any
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One editor is shared by the checkbox listener and the Proceed button, so either of them
        // may write and apply the schedule settings.
        final SharedPreferences.Editor editor = preferences.edit();
        // When nothing is stored, the time defaults to 7 and the unit index to 1. Index 1 matches
        // the spinner's default selection below.
        final boolean periodicBackupIsEnabled = preferences.getBoolean("schedule_database_backup", false);
        int periodicBackupTime = preferences.getInt("schedule_database_backup_time", 7);
        int periodicBackupPeriod = preferences.getInt("schedule_database_backup_period", 1);

        final LinearLayout contAutoBackup = (LinearLayout) frgView.findViewById(R.id.contAutoBackup);
        final LinearLayout contBackup = (LinearLayout) frgView.findViewById(R.id.contBackup);
        final CheckBox enableAutoBackup = (CheckBox) frgView.findViewById(R.id.enableAutoBackup);
        final EditText backupPeriod = (EditText) frgView.findViewById(R.id.backupPeriod);
        final Spinner backupResolution = (Spinner) frgView.findViewById(R.id.backupResolution);

        // toggle between backup options when checkbox clicked
        enableAutoBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (checked) {
                    contAutoBackup.setVisibility(View.VISIBLE);
                    contBackup.setVisibility(View.GONE);
                } else {
                    // kill periodic backup alarm
                    Intent intent = new Intent(getActivity(), BroadcastReceiverPeriodicBackup.class);
                    // The PendingIntent must match the one used when scheduling, meaning the same
                    // request code 5001 and the same receiver intent, for AlarmManager.cancel to
                    // find and remove that alarm.
                    PendingIntent sender = PendingIntent.getBroadcast(getActivity().getBaseContext(),
                            5001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(sender);

                    // save preferences
                    editor.putBoolean("schedule_database_backup", false);
                    // These are the same defaults used when the settings are read, so a cancelled
                    // schedule reopens as if it had never been set.
                    editor.putInt("schedule_database_backup_time", 7);
                    editor.putInt("schedule_database_backup_period", 1);
                    editor.apply();

                    //show success
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.periodic_database_backup_cancelled), Snackbar.LENGTH_LONG).show();

                    contAutoBackup.setVisibility(View.GONE);
                    contBackup.setVisibility(View.VISIBLE);
                }
            }
        });

        // configure spinner
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.time_resolution, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backupResolution.setAdapter(spinnerAdapter);
        // Sets the default unit. It must be applied after setAdapter, because selecting an index
        // needs the adapter's items to exist.
        backupResolution.setSelection(1);

        // show existing settings if there is any
        if (periodicBackupIsEnabled) {
            enableAutoBackup.setChecked(true);
            // The stored unit index is restored first; index meanings are listed with the interval
            // calculation in the Proceed handler.
            backupResolution.setSelection(periodicBackupPeriod);
            // The period field is filled only when a schedule exists; otherwise it keeps whatever
            // the layout gives it.
            backupPeriod.setText(String.valueOf(periodicBackupTime));
            contAutoBackup.setVisibility(View.VISIBLE);
            contBackup.setVisibility(View.GONE);
        } else {
            enableAutoBackup.setChecked(false);
            contAutoBackup.setVisibility(View.GONE);
            contBackup.setVisibility(View.VISIBLE);
        }

        alert.setView(frgView);
        alert.setTitle(title);

        alert.setPositiveButton(getResources().getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The branch follows the checkbox state at the moment Proceed is pressed, not the
                // state when the dialog opened.
                boolean autoBackup = enableAutoBackup.isChecked();
                String inputPeriod = backupPeriod.getText().toString();

                if (autoBackup) {
                    // An empty period only reports the problem; no alarm is set and nothing is
                    // saved. The dialog still closes, because AlertDialog buttons dismiss it after
                    // their listener runs.
                    if (inputPeriod.equals("")) {
                        Snackbar.make(coordinatorLayout, getResources().getString(R.string.backup_period_is_missing),
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        // create periodic alarm
                        Intent intent = new Intent(getActivity(), BroadcastReceiverPeriodicBackup.class);
                        PendingIntent sender = PendingIntent.getBroadcast(getActivity().getBaseContext(),
                                5001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        // Any earlier schedule is cleared first, so only one repeating backup
                        // alarm is left registered under this PendingIntent.
                        alarmManager.cancel(sender);

                        // The text is read as a whole number of the unit chosen in the spinner.
                        int period = Integer.parseInt(inputPeriod);
                        int selection = backupResolution.getSelectedItemPosition();
                        // Interval is the period times the chosen unit in milliseconds. Spinner
                        // index 0 is hours, 1 days, 2 weeks of 7 days, and any other index months
                        // of 30 days. For example, a period of 3 at index 0 gives 3 ×
                        // 3,600,000 = 10,800,000 ms. Multiplying by the long constants widens the
                        // int period to long.
                        long interval = selection == 0 ? period * AlarmManager.INTERVAL_HOUR :
                                selection == 1 ? period * AlarmManager.INTERVAL_DAY :
                                        selection == 2 ? period * AlarmManager.INTERVAL_DAY * 7 :
                                                period * AlarmManager.INTERVAL_DAY * 30;

                        // The first trigger time is the current time, so a backup broadcast is due
                        // at once and then about once per interval. The inexact repeating alarm
                        // lets the system shift deliveries, and RTC_WAKEUP wakes the device when
                        // one is due.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, sender);

                        // save the settings
                        editor.putBoolean("schedule_database_backup", true);
                        // The entered number and the spinner index are stored, and these are the
                        // values the dialog reads back the next time it opens.
                        editor.putInt("schedule_database_backup_time", period);
                        editor.putInt("schedule_database_backup_period", selection);
                        editor.apply();

                        // show success
                        Snackbar.make(coordinatorLayout, getResources().getString(R.string.periodic_database_backup_scheduled),
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // A one-off backup passes the chosen name in the "url" extra with code 1992
                    // and key "comma"; restoreBackup sends the same "comma" key. An empty name
                    // starts nothing and only shows a message.
                    String bkName = backupName.getText().toString();
                    if (!bkName.equals("")) {
                        getActivity().startService(new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class)
                                .putExtra("code", 1992).putExtra("url", bkName).putExtra("key", "comma"));
                    } else {
                        Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_must_enter_a_tag), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Web transfer dialog
     * @param title Dialog title
     */
    public void showWebTransferDialog(String title) {
        // Export and Import read the same two fields and differ only in the code they hand to
        // runWebTransfer, which does the checks for network and blank input.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_web, null);

        final EditText webTransferUrl = (EditText) frgView.findViewById(R.id.alert_input);
        // The secret key text is sent to the service as the "key" extra, while the file transfer
        // dialog uses that extra for a format label.
        final EditText webTransferSecret = (EditText) frgView.findViewById(R.id.secretkey);

        alert.setView(frgView);
        alert.setTitle(title);

        alert.setPositiveButton(getResources().getString(R.string.export), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = webTransferUrl.getText().toString();
                String secret = webTransferSecret.getText().toString();
                runWebTransfer(url, secret, 1994);
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.import_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = webTransferUrl.getText().toString();
                String secret = webTransferSecret.getText().toString();
                runWebTransfer(url, secret, 1993);
            }
        });

        alert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * File transfer dialog
     * @param title Dialog title
     */
    public void showFileDialog(String title) {
        // This dialog is reached from the row click only after external storage permission has
        // been granted.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_file, null);

        final EditText path = (EditText) frgView.findViewById(R.id.alert_input);
        File directory = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // The default target is mylibman.txt in the public Downloads directory. The user may
        // replace it with a full path or a bare file name; exportToFile and importFromFile each
        // resolve bare names against Downloads.
        String defaultPathName = directory.getAbsolutePath() + "/mylibman.txt";
        path.setText(defaultPathName);
        // The checked radio button's visible label is what gets passed on as the "key" extra, so
        // the labels in this layout are the format values the service receives.
        final RadioGroup fileFormatGroup = (RadioGroup) frgView.findViewById(R.id.allBackupFiles);

        alert.setView(frgView);
        alert.setTitle(title);

        alert.setPositiveButton(getResources().getString(R.string.import_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The format is read when the button is pressed, by looking up the checked radio
                // button id inside the group.
                RadioButton fileFormat = (RadioButton) fileFormatGroup.findViewById(fileFormatGroup.getCheckedRadioButtonId());
                importFromFile(path.getText().toString(), fileFormat.getText().toString());
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.export), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                RadioButton fileFormat = (RadioButton) fileFormatGroup.findViewById(fileFormatGroup.getCheckedRadioButtonId());
                exportToFile(path.getText().toString(), fileFormat.getText().toString());
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Backup restore dialog
     * @param title Dialog title
     */
    public void showRestoreDialog(String title) {
        // Lists the available backups as radio buttons and restores the one the user picks.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_restore, null);
        final RadioGroup allBackupFiles = (RadioGroup) frgView.findViewById(R.id.allBackupFiles);

        // find any backup file in the app's storage area
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("b56734_");
            }
        };
        // Backups are the files in the app's private files directory whose names begin with the
        // fixed prefix. showDeleteBackupsDialog and restoreBackup use the same prefix.
        File[] files = new File(getActivity().getFilesDir().getAbsolutePath()).listFiles(filter);
        // With no backups the text view shows a message and the group stays empty; Restore then
        // does nothing, because of its child-count check.
        if (files.length == 0) {
            TextView restoreTextView = (TextView) frgView.findViewById(R.id.restoreText);
            restoreTextView.setText(getResources().getString(R.string.no_backup_files_found));
        } else {
            // arrange the files alphabetically
            Arrays.sort(files);

            // programmatically add the listed backup files as radio buttons to the radio group
            AppCompatRadioButton r;
            // One wrap-content LayoutParams instance is reused for every generated button.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            int fontColor = ContextCompat.getColor(getActivity(), R.color.PrimaryTextColor);
            // The files are in path order after the sort above. With names that begin with the
            // timestamp format used by showBackupDialog, that order is oldest first.
            for (File fl: files) {
                r = new AppCompatRadioButton(getActivity());
                // substring(7) drops the 7-character prefix, so the label is the bare backup name.
                // restoreBackup adds the prefix back when it rebuilds the file.
                r.setText(fl.getName().substring(7));
                r.setTextColor(fontColor);
                r.setTextSize(15);
                r.setLayoutParams(params);
                allBackupFiles.addView(r);
            }

            // set first radio button as default
            allBackupFiles.check(allBackupFiles.getChildAt(0).getId());
        }

        alert.setView(frgView);
        alert.setTitle(title);

        alert.setPositiveButton(getResources().getString(R.string.restore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Guards the no-backups case, where there is no checked button to look up.
                if (allBackupFiles.getChildCount() > 0) {
                    AppCompatRadioButton rb = (AppCompatRadioButton) allBackupFiles.findViewById(allBackupFiles.getCheckedRadioButtonId());
                    String bkFileName = rb.getText().toString();
                    restoreBackup(bkFileName);
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Batch delete dialog
     * @param title Dialog title
     */
    public void showBatchDeleteDialog(String title) {
        // Deletes books by a typed list of ids and ranges, or wipes every record through the
        // Delete all button.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_batch, null);

        final EditText deleteIDs = (EditText) frgView.findViewById(R.id.alert_input);

        alert.setView(frgView);
        alert.setTitle(title);
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.delete_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteAllRecords();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String IDs = deleteIDs.getText().toString();
                String[] idArray = IDs.replace(" ", "").split(","); // remove spaces and explode
                ArrayList<Integer> idList = new ArrayList<>();

                try {
                    // Example: "5, 8-10,12" becomes "5,8-10,12" and then the tokens "5", "8-10"
                    // and "12", which give the id list 5, 8, 9, 10, 12. An empty input yields a
                    // single empty token, which fails to parse and shows the error.
                    for (String id : idArray) {
                        if (id.contains("-")) {
                            // it is a range
                            String[] range = id.split("-");
                            // Only a token with exactly one dash is used as a range. "8-10-12"
                            // splits into three parts and is skipped without any message, while
                            // "-3" splits into "" and "3", so parsing fails and the error is
                            // shown.
                            if (range.length == 2) {
                                // A reversed range such as "10-8" adds nothing, because the start
                                // is already past the end. The upper bound is parsed again on each
                                // pass but gives the same value each time.
                                for (int start = Integer.parseInt(range[0]); start <= Integer.parseInt(range[1]); start++) {
                                    idList.add(start);
                                }
                            }
                        } else {
                            // Non-numeric text throws NumberFormatException, which the catch below
                            // turns into the error message. Repeated ids such as "3,3" are kept
                            // twice in the list.
                            idList.add(Integer.parseInt(id));
                        }
                    }
                } catch (Exception e) {
                    // a bad entry deletes nothing, so its message is not replaced by a count
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.unexpected_error),
                            Snackbar.LENGTH_LONG).show();
                    return;
                }

                // delete the records (deleteBooks needs at least one id: an empty list, from a
                // reversed range alone, deletes nothing)
                BookDatabase bookDatabase = new BookDatabase(getActivity());
                // The count shown to the user is whatever deleteBooks returns, not the size of the
                // typed list.
                int deleteCount = idList.isEmpty() ? 0 : bookDatabase.deleteBooks(idList);

                // check if the active book is among the ones deleted and fetch a new book
                if (idList.contains(ActivityMain.currentId)) {
                    // When the open book was deleted, the replacement is chosen near the last id
                    // in typed order, not the largest one: "9,2" asks for the book closest to 2.
                    // This must happen before the database is closed.
                    ActivityMain.currentId = bookDatabase.getClosestBookId(idList.get(idList.size() - 1));
                }
                bookDatabase.close();

                // refresh book IDs
                ((ActivityMain) getActivity()).refreshBookCount();

                // give feedback
                Snackbar.make(coordinatorLayout,
                        String.format(getResources().getString(R.string.x_records_deleted), deleteCount),
                        Snackbar.LENGTH_LONG).show();

                // After a deletion the covers of removed books are cleaned up by a background
                // optimization. If one is already running, no second task is started and that one
                // is left to finish.
                if (optimizeTask == null || optimizeTask.getStatus() == AsyncTask.Status.FINISHED) {
                    optimizeTask = new OptimizeCacheTask();
                    // Passing false keeps the run silent: optimizeCache copies params[0] into
                    // verbose, so no result toast is shown, and the start toast is skipped because
                    // verbose is still false in onPreExecute.
                    optimizeTask.execute(false);
                }
            }
        });

        alert.create().show();
    }

    /**
     * Delete backups dialog
     * @param title Dialog title
     */
    public void showDeleteBackupsDialog(String title) {
        // Offers multi-selection deletion of backup files, or deletion of all of them.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // programmatically add the listed backup files to the checkbox group
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("b56734_");
            }
        };
        File[] files = new File(getActivity().getFilesDir().getAbsolutePath()).listFiles(filter);
        // Holds the bare names of the ticked items. It starts empty because the dialog is built
        // with no items checked.
        final ArrayList<String> selectedFiles = new ArrayList<>();
        // With no backups the dialog shows a message instead of a list, and selectedFiles stays
        // empty.
        if (files.length == 0) {
            alert.setMessage(getResources().getString(R.string.no_database_backup_file_found));
        } else {
            // arrange the files alphabetically
            Arrays.sort(files);

            ArrayList<String> fileNames = new ArrayList<>();
            for (File fl: files) {
                // The same 7-character prefix is stripped, so these names match the labels in
                // showRestoreDialog.
                fileNames.add(fl.getName().substring(7));
            }
            final CharSequence[] names = fileNames.toArray(new CharSequence[fileNames.size()]);

            // A null checked-items array means every entry starts unticked.
            alert.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // save checked file names into a list
                    if (isChecked) {
                        // Unticking removes the matching name. File names within one directory are
                        // unique, so each name appears at most once in the list.
                        selectedFiles.add(names[which].toString());
                    } else {
                        selectedFiles.remove(names[which].toString());
                    }
                }
            });
        }

        alert.setTitle(title);
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The success text is the default and is replaced by the failure text if any
                // single deletion fails.
                String deleteResult = getResources().getString(R.string.selected_backup_files_are_deleted);
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("b56734_");
                    }
                };
                File appPath = getActivity().getFilesDir();
                // The directory is listed again when the button is pressed, and files are matched
                // by their stripped names against the ticked entries.
                File[] filteredFiles = appPath.listFiles(filter);

                // With nothing ticked, nothing is deleted and only a message is shown.
                if (selectedFiles.size() == 0) {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_file_selected), Snackbar.LENGTH_LONG).show();
                } else if (filteredFiles.length > 0) {
                    for (File fl : filteredFiles) {
                        if (selectedFiles.contains(fl.getName().substring(7))) {
                            // A failed deletion changes the message, but the loop goes on to
                            // attempt the remaining selected files.
                            if (!fl.delete())
                                deleteResult = getResources().getString(R.string.selected_files_could_not_be_deleted);
                        }
                    }
                    Snackbar.make(coordinatorLayout, deleteResult, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.delete_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes every file with the backup prefix. When none exist, no message is shown.
                String deleteResult = getResources().getString(R.string.all_backup_files_are_deleted);
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("b56734_");
                    }
                };
                File appPath = getActivity().getFilesDir();
                File[] filteredFiles = appPath.listFiles(filter);
                if (filteredFiles.length > 0) {
                    for (File fl : filteredFiles) {
                        // Any failure switches the reported text, while the other files are still
                        // attempted.
                        if (!fl.delete())
                            deleteResult = getResources().getString(R.string.selected_files_could_not_be_deleted);
                    }
                    Snackbar.make(coordinatorLayout, deleteResult, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        alert.create().show();
    }

    /**
     * Delete all records from the database
     */
    public void deleteAllRecords()
    {
        // delete
        BookDatabase bookDatabase = new BookDatabase(getActivity());
        // Empties the book table, then clears the whole cover cache, since every cover has now
        // lost its book, and resets ActivityMain.currentId to 0 before refreshing the count.
        bookDatabase.resetBookTable();
        bookDatabase.close();

        // delete cache
        purgeCache();

        // set currentId 0
        ActivityMain.currentId = 0;
        ((ActivityMain) getActivity()).refreshBookCount();

        // give feedback
        Snackbar.make(coordinatorLayout, getResources().getString(R.string.all_records_are_deleted),
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Cache management dialog
     * @param title Dialog title
     */
    public void showCacheDialog(String title) {
        // cache properties
        CoverCache cache = new CoverCache(getActivity());
        // Collects the cache location, the number of entries and their total size for display in
        // the dialog.
        String cacheSize;
        int fileCount = 0;
        long folderSize = 0;

        File cacheFolder = new File(cache.getCachePath());
        // If the folder cannot be read, the size text becomes a message and the file count stays
        // 0.
        if (cacheFolder.canRead()) {
            for (File file : cacheFolder.listFiles()) {
                folderSize += file.length();
                fileCount += 1;
            }
            // Integer division by 1024 comes first: for example, 5,000 bytes gives 4 and the text
            // "4KB".
            cacheSize = Math.round(folderSize / 1024) + "KB";
        } else {
            cacheSize = getResources().getString(R.string.cache_is_inaccessible);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_manage_library_cache, null);
        TextView selectedLocation = (TextView) frgView.findViewById(R.id.selectedLocation);
        selectedLocation.setText(cache.getCachePath());
        TextView filesInCache = (TextView) frgView.findViewById(R.id.filesInCache);
        filesInCache.setText(String.valueOf(fileCount));
        TextView cachedSize = (TextView) frgView.findViewById(R.id.cacheSize);
        cachedSize.setText(cacheSize);

        alert.setView(frgView);
        alert.setTitle(title);
        alert.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Purge clears the cache at once with no confirmation. Optimize keeps the covers that the
        // database still references.
        alert.setNegativeButton(getResources().getString(R.string.purge), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                purgeCache();
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.cache_is_now_cleared),
                        Snackbar.LENGTH_LONG).show();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.optimize), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This path starts a verbose run, so both the start toast and the result toast
                // appear.
                startCacheOptimization();
            }
        });
        alert.create().show();
    }

    /**
     * Cover download
     */
    public void startCoverDownload() {
        // test if there is an internet connection
        ConnectivityManager connManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or one that is not connected or connecting, a message is shown
        // and the service is not started. isConnectedOrConnecting also accepts a network that is
        // still connecting.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            //show message
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_internet_connection),
                    Snackbar.LENGTH_LONG).show();
        } else {
            // The download service is started with no extras.
            getActivity().startService(new Intent(getActivity().getBaseContext(), ServiceClassCoverDownload.class));
        }
    }

    /**
     * Start cache optimization
     */
    public void startCacheOptimization() {
        // A new task object is created for each run because an AsyncTask instance can execute
        // once. If a run is pending or still running, the user is told instead.
        if (optimizeTask == null || optimizeTask.getStatus() == AsyncTask.Status.FINISHED) {
            optimizeTask = new OptimizeCacheTask();
            // verbose is set before execute so that onPreExecute, which runs before the background
            // work, shows the start toast.
            optimizeTask.verbose = true;
            optimizeTask.execute(true);
        } else {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.an_optimization_task_is_already_running),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Download sample files for import
     * @param title Dialog title
     */
    public void showSampleDownloadDialog(String title) {
        // Lists the sample files; tapping one copies the matching bundled asset into the public
        // Downloads directory.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title);

        alert.setItems(getResources().getStringArray(R.array.download_sample_titles),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        // The titles and files arrays are parallel, so the tapped index selects
                        // the asset name.
                        String[] sampleFiles = getResources().getStringArray(R.array.download_sample_files);
                        try {
                            // get download directory and determine download path
                            File downloadDirectory = android.os.Environment.getExternalStoragePublicDirectory(
                                    android.os.Environment.DIRECTORY_DOWNLOADS);
                            // The copy keeps the asset's name in Downloads. FileOutputStream
                            // truncates an existing file of that name and overwrites it.
                            String download = downloadDirectory.getAbsolutePath() + "/" + sampleFiles[option];

                            // get asset stream and create file stream to download path
                            InputStream inputStream = getActivity().getAssets().open(sampleFiles[option]);
                            OutputStream outputStream = new FileOutputStream(download);

                            // open input stream and write to the outputstream
                            byte[] buffer = new byte[inputStream.available()];
                            int read;
                            // The copy loop writes each chunk that was read and stops when read
                            // returns a non-positive value, which is -1 at the end of the stream.
                            while ((read = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                            }

                            //give feedback
                            inputStream.close();
                            // Any exception from opening the asset, creating the file or copying
                            // falls into the catch, which only reports failure.
                            outputStream.close();
                            Snackbar.make(coordinatorLayout,
                                    String.format(getResources().getString(R.string.file_downloaded_as_x), download),
                                    Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            //give feedback
                            Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_download_the_file),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Rename field dialog
     * @param title Dialog title
     */
    public void showCustomizeFieldsDialog(String title) {
        // Edits the display names for sixteen book fields, which are stored as strings under
        // "custom_" keys in the default shared preferences.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View frgView = getActivity().getLayoutInflater()
                .inflate(R.layout.alert_dialog_manage_library_customize_field, null);

        alert.setView(frgView);
        alert.setTitle(title);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final EditText bookName = (EditText) frgView.findViewById(R.id.customize_bookName);
        final EditText writer = (EditText) frgView.findViewById(R.id.customize_writer);
        final EditText translator = (EditText) frgView.findViewById(R.id.customize_translator);
        final EditText publisher = (EditText) frgView.findViewById(R.id.customize_publisher);
        final EditText baseName = (EditText) frgView.findViewById(R.id.customize_baseName);
        final EditText language = (EditText) frgView.findViewById(R.id.customize_language);
        final EditText genre = (EditText) frgView.findViewById(R.id.customize_genre);
        final EditText yearPublished = (EditText) frgView.findViewById(R.id.customize_yearPublished);
        final EditText pages = (EditText) frgView.findViewById(R.id.customize_pages);
        final EditText datePurchased = (EditText) frgView.findViewById(R.id.customize_datePurchased);
        final EditText price = (EditText) frgView.findViewById(R.id.customize_price);
        final EditText bookId = (EditText) frgView.findViewById(R.id.customize_bookId);
        final EditText shelfNo = (EditText) frgView.findViewById(R.id.customize_shelfNo);
        final EditText borrowedBy = (EditText) frgView.findViewById(R.id.customize_borrowedBy);
        final EditText dateBorrowed = (EditText) frgView.findViewById(R.id.customize_dateBorrowed);
        final EditText dueDate = (EditText) frgView.findViewById(R.id.customize_dueDate);

        // Each field shows the stored custom name, or the matching string resource when none has
        // been stored.
        bookName.setText(preferences.getString("custom_bookName", getResources().getString(R.string.bookname)));
        writer.setText(preferences.getString("custom_writer", getResources().getString(R.string.writer)));
        translator.setText(preferences.getString("custom_translator", getResources().getString(R.string.translator)));
        publisher.setText(preferences.getString("custom_publisher", getResources().getString(R.string.publisher)));
        baseName.setText(preferences.getString("custom_baseName", getResources().getString(R.string.printname)));
        language.setText(preferences.getString("custom_language", getResources().getString(R.string.language)));
        genre.setText(preferences.getString("custom_genre", getResources().getString(R.string.genre)));
        yearPublished.setText(preferences.getString("custom_yearPublished", getResources().getString(R.string.yearpublished)));
        pages.setText(preferences.getString("custom_pages", getResources().getString(R.string.pages)));
        datePurchased.setText(preferences.getString("custom_datePurchased", getResources().getString(R.string.datepurchased)));
        price.setText(preferences.getString("custom_price", getResources().getString(R.string.price)));
        bookId.setText(preferences.getString("custom_bookId", getResources().getString(R.string.libid)));
        shelfNo.setText(preferences.getString("custom_shelfNo", getResources().getString(R.string.shelfno)));
        borrowedBy.setText(preferences.getString("custom_borrowedBy", getResources().getString(R.string.borrowedby)));
        dateBorrowed.setText(preferences.getString("custom_dateBorrowed", getResources().getString(R.string.dateborrowed)));
        dueDate.setText(preferences.getString("custom_dueDate", getResources().getString(R.string.duedate)));

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Set default writes the resource strings into preferences but does not change the fields
        // on screen; the dialog closes after the click anyway.
        alert.setNeutralButton(getResources().getString(R.string.set_default), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("custom_bookName", getResources().getString(R.string.bookname));
                editor.putString("custom_writer", getResources().getString(R.string.writer));
                editor.putString("custom_translator", getResources().getString(R.string.translator));
                editor.putString("custom_publisher", getResources().getString(R.string.publisher));
                editor.putString("custom_baseName", getResources().getString(R.string.printname));
                editor.putString("custom_language", getResources().getString(R.string.language));
                editor.putString("custom_genre", getResources().getString(R.string.genre));
                editor.putString("custom_yearPublished", getResources().getString(R.string.yearpublished));
                editor.putString("custom_pages", getResources().getString(R.string.pages));
                editor.putString("custom_datePurchased", getResources().getString(R.string.datepurchased));
                editor.putString("custom_price", getResources().getString(R.string.price));
                editor.putString("custom_bookId", getResources().getString(R.string.libid));
                editor.putString("custom_shelfNo", getResources().getString(R.string.shelfno));
                editor.putString("custom_borrowedBy", getResources().getString(R.string.borrowedby));
                editor.putString("custom_dateBorrowed", getResources().getString(R.string.dateborrowed));
                editor.putString("custom_dueDate", getResources().getString(R.string.duedate));
                editor.apply();
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.field_names_are_set_to_the_default_values),
                        Snackbar.LENGTH_LONG).show();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = preferences.edit();
                // A field that is empty or only whitespace stores the EditText's hint instead. Any
                // other text is stored untrimmed, so " Author " keeps its spaces.
                editor.putString("custom_bookName", bookName.getText().toString().trim().equals("") ?
                        bookName.getHint().toString() : bookName.getText().toString());
                editor.putString("custom_writer", writer.getText().toString().trim().equals("") ?
                        writer.getHint().toString() : writer.getText().toString());
                editor.putString("custom_translator", translator.getText().toString().trim().equals("") ?
                        translator.getHint().toString() : translator.getText().toString());
                editor.putString("custom_publisher", publisher.getText().toString().trim().equals("") ?
                        publisher.getHint().toString() : publisher.getText().toString());
                editor.putString("custom_baseName", baseName.getText().toString().trim().equals("") ?
                        baseName.getHint().toString() : baseName.getText().toString());
                editor.putString("custom_language", language.getText().toString().trim().equals("") ?
                        language.getHint().toString() : language.getText().toString());
                editor.putString("custom_genre", genre.getText().toString().trim().equals("") ?
                        genre.getHint().toString() : genre.getText().toString());
                editor.putString("custom_yearPublished", yearPublished.getText().toString().trim().equals("") ?
                        yearPublished.getHint().toString() : yearPublished.getText().toString());
                editor.putString("custom_pages", pages.getText().toString().trim().equals("") ?
                        pages.getHint().toString() : pages.getText().toString());
                editor.putString("custom_datePurchased", datePurchased.getText().toString().trim().equals("") ?
                        datePurchased.getHint().toString() : datePurchased.getText().toString());
                editor.putString("custom_price", price.getText().toString().trim().equals("") ?
                        price.getHint().toString() : price.getText().toString());
                editor.putString("custom_bookId", bookId.getText().toString().trim().equals("") ?
                        bookId.getHint().toString() : bookId.getText().toString());
                editor.putString("custom_shelfNo", shelfNo.getText().toString().trim().equals("") ?
                        shelfNo.getHint().toString() : shelfNo.getText().toString());
                editor.putString("custom_borrowedBy", borrowedBy.getText().toString().trim().equals("") ?
                        borrowedBy.getHint().toString() : borrowedBy.getText().toString());
                editor.putString("custom_dateBorrowed", dateBorrowed.getText().toString().trim().equals("") ?
                        dateBorrowed.getHint().toString() : dateBorrowed.getText().toString());
                editor.putString("custom_dueDate", dueDate.getText().toString().trim().equals("") ?
                        dueDate.getHint().toString() : dueDate.getText().toString());

                // apply writes to memory at once and persists in the background, so readers of
                // these preferences see the new names immediately.
                editor.apply();

                Snackbar.make(coordinatorLayout, getResources().getString(R.string.field_names_are_saved),
                        Snackbar.LENGTH_LONG).show();
            }
        });

        alert.create().show();
    }

    // loads a backup file into the database
    public void restoreBackup(String bkFile) {
        // The label from the restore dialog gets its prefix back to find the file. The service
        // receives only the bare name with code 1991, not the full path.
        File backupFile = new File(getActivity().getFilesDir(), "b56734_" + bkFile);
        if (!backupFile.exists()) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.file_does_not_exist),
                    Snackbar.LENGTH_LONG).show();
        } else {
            Intent srv = new Intent(getActivity().getBaseContext(),
                    ServiceClassImportExport.class);
            srv.putExtra("code", 1991);
            srv.putExtra("url", bkFile);
            srv.putExtra("key", "comma");
            getActivity().startService(srv);
        }
    }

    // exports books as a delimited file
    public void exportToFile(String path, String key) {
        // Checks run in order: a blank path first, then whether external storage is mounted for
        // writing. Only when both pass is a directory resolved.
        String state = Environment.getExternalStorageState();
        if (path.trim().equals(""))
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.a_valid_location_is_required),
                    Snackbar.LENGTH_LONG).show();
        else if (! android.os.Environment.MEDIA_MOUNTED.equals(state))
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.external_storage_is_not_writable),
                    Snackbar.LENGTH_LONG).show();
        else {
            File directory;
            // A path with no slash is treated as a file name in Downloads, so "books.csv" becomes
            // "<Downloads>/books.csv". Otherwise the part before the last slash is the directory,
            // so "/a/b/books.csv" gives "/a/b".
            int lastSlashIndex = path.lastIndexOf("/");
            if (lastSlashIndex == -1) {
                directory = android.os.Environment
                        .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                path = directory.getAbsolutePath() + "/" + path;
            } else {
                directory = new File(path.substring(0, lastSlashIndex));
            }

            // isDirectory short-circuits for an existing folder; mkdirs creates any missing
            // parents and returns false if creation fails.
            boolean created = directory.isDirectory() || directory.mkdirs();
            if (!created) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_create_external_directory),
                        Snackbar.LENGTH_LONG).show();
            } else {
                // The resolved path, which may have been rewritten above, is sent as "url" with
                // code 1996 and the format label as "key".
                getActivity().startService(new Intent(getActivity().getBaseContext(),
                        ServiceClassImportExport.class).putExtra("code", 1996).putExtra("url", path).putExtra("key", key));
            }
        }
    }

    // imports books from a delimited file
    public void importFromFile(String path, String key) {
        // Import also accepts storage mounted read-only, since it only reads the file.
        String state = Environment.getExternalStorageState();
        if (path.trim().equals(""))
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.a_valid_location_is_required),
                    Snackbar.LENGTH_LONG).show();
        else if (! android.os.Environment.MEDIA_MOUNTED.equals(state) &&
                ! android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.external_storage_is_not_writable),
                    Snackbar.LENGTH_LONG).show();
        else {
            // The path is first tried as given. If no such file exists, it is retried relative to
            // Downloads, so "books.csv" is found as "<Downloads>/books.csv", while a missing
            // absolute path gets Downloads prefixed to it and is then reported as not existing.
            File sourceFile = new File(path); // check if the whole path is provided
            if (!sourceFile.exists()) {
                // otherwise look for the file in the downloads directory
                path = android.os.Environment
                        .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) + "/" + path;
                sourceFile = new File(path);
                if (!sourceFile.exists())
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.file_does_not_exist),
                            Snackbar.LENGTH_LONG).show();
                else {
                    // Both found-file branches start the same request with code 1995; they differ
                    // only in which path is sent.
                    getActivity().startService(new Intent(getActivity().getBaseContext(),
                            ServiceClassImportExport.class).putExtra("code", 1995).putExtra("url", path).putExtra("key", key));
                }
            } else {
                getActivity().startService(new Intent(getActivity().getBaseContext(),
                        ServiceClassImportExport.class).putExtra("code", 1995).putExtra("url", path).putExtra("key", key));
            }
        }
    }

    /**
     * Run Web Import/Export
     * @param url Source/Target web address
     * @param key Secret key
     * @param code Import or Export code
     */
    public void runWebTransfer(String url, String key, int code)
    {
        // begin import export service after checking for network connection
        ConnectivityManager connManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // The network check comes before the blank-field check. Whitespace-only input counts as
        // blank for both the URL and the secret.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting())
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_internet_connection),
                    Snackbar.LENGTH_LONG).show();
        else if (url.trim().equals("") || key.trim().equals(""))
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.provide_both_url_and_secret_key),
                    Snackbar.LENGTH_LONG).show();
        else {
            // The code picks the direction: the web dialog passes 1994 for export and 1993 for
            // import. "replace" is always true here.
            getActivity().startService(new Intent(getActivity().getBaseContext(), ServiceClassImportExport.class)
                    .putExtra("code", code).putExtra("url", url).putExtra("key", key).putExtra("replace", true));
        }
    }

    /**
     * Remove all cached cover files
     */
    public void purgeCache()
    {
        // Removes the cached cover files through CoverCache; the database is not touched.
        CoverCache cache = new CoverCache(getActivity());
        cache.clearCache();
    }

    /**
     * Async task for cache optimization
     */
    private class OptimizeCacheTask extends AsyncTask<Boolean, String, String> {
        /**
         * Controls whether the start and result toasts appear. startCacheOptimization sets it
         * before execute, and optimizeCache overwrites it from params[0] on the background thread.
         */
        Boolean verbose = false;

        @Override
        protected String doInBackground(Boolean... params) {
            // doInBackground runs off the UI thread, and its returned string is delivered to
            // onPostExecute on the UI thread.
            return optimizeCache(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread once the background work has finished.
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so only the value set before execute
            // matters here.
            if (verbose)
                Toast.makeText(getActivity(), getResources().getString(R.string.cache_optimization_has_started_in_the_background),
                        Toast.LENGTH_LONG).show();
        }

        protected String optimizeCache(Boolean... params) {
            verbose = params[0];
            String result;

            // get names of all book + wishlist covers
            BookDatabase bookDatabase = new BookDatabase(getActivity());
            // Book and wishlist keys are merged into one list. Cache files are kept only when
            // their file name equals one of these keys exactly.
            ArrayList<String> bookKeys = bookDatabase.getBookKeys();
            bookKeys.addAll(bookDatabase.getWishlistKeys());

            // get all files in the cache and compare them with the database
            CoverCache cache = new CoverCache(getActivity());
            File cacheFolder = new File(cache.getCachePath());
            int deletedCount = 0;
            int orphanCount = 0;
            if (cacheFolder.canRead()) {
                // Each entry whose name is not among the keys counts as an orphan. Orphans and
                // successful deletions are counted separately, so five orphans with one failed
                // delete report 5 and 4.
                for (File file : cacheFolder.listFiles()) {
                    String fileName = file.getName();
                    if (!bookKeys.contains(fileName)) {
                        orphanCount += 1;
                        if (file.delete())
                            deletedCount += 1;
                    }
                }

                // The format arguments go in the order orphan count, then deleted count, and must
                // match the placeholders in the string resource.
                result = String.format(getResources().getString(R.string.cache_is_now_optimized),
                        orphanCount, deletedCount);
            } else {
                result = getResources().getString(R.string.cache_is_inaccessible);
            }

            return result;
        }

        protected void showResult(String result) {
            // A silent run started after a batch delete computes the result but shows nothing.
            if (verbose) {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
