/*
 * Finds SMS backup files on the device, parses the one the user picks, and writes the chosen
 * conversations into the system SMS store. Control runs as a chain of dialogs and background
 * tasks: dismissing the opening announcement starts FindBackupTask, which hands a file to
 * ReadBackupTask. Its confirm dialog either selects every address or fills the list for manual
 * selection, and RestoreTask then inserts the messages. On KitKat and later the flow first asks
 * for the default SMS role and afterwards asks to hand it back, and onActivityResult routes both
 * replies by request code. The tasks share state through activity fields: the per-address message
 * map, its key list, the VMSG flag and the invalid count.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrora.leonardocezary.smsimporter.R;
import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.data.parser.SmsXmlHandler;
import com.belrora.leonardocezary.smsimporter.data.parser.VmsgParser;
import com.belrora.leonardocezary.smsimporter.activity.adapter.ImportAdapter;
import com.belrora.leonardocezary.smsimporter.activity.tasks.InsertSmsTask;
import com.belrora.leonardocezary.smsimporter.activity.tasks.ProgressHandler;
import com.belrora.leonardocezary.smsimporter.activity.tasks.MessageListener;
import com.belrora.leonardocezary.smsimporter.activity.tasks.TaskExecutor;
import com.belrora.leonardocezary.smsimporter.activity.scanner.FileScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ImportActivity extends AppCompatActivity {

    /**
     * Compared with the package that currently holds the default SMS role; when they differ, the
     * user is told to make the app the default before a restore starts.
     */
    private final String ownPackageName = "com.belrora.sampleauthor.smsimporter";
    /**
     * Request codes that let onActivityResult tell two replies apart: the reply to becoming
     * default, which leads to the restore, and the reply to handing the role back, which leads to
     * the result report.
     */
    private final int requestSetDefault = 1001;
    private final int requestAfterRestore = 1002;
    /**
     * Chooses which parser's message map is read. ReadBackupTask.onPreExecute resets it to false,
     * and it is set only when the file name ends in .vmsg.
     */
    private boolean vmsgMode;
    private SmsXmlHandler msgParser;
    private Resources resources;
    private ProgressBar progressBar;
    private TextView itemText;
    private VmsgParser vmsgParser;
    /**
     * Created and filled in FindBackupTask's background step, then read in its onPostExecute.
     */
    private FileScanner backupFinder;
    /**
     * Default SMS package captured just before asking for the role, so showRestoreResult can offer
     * the role back to it after the restore.
     */
    private String previousSmsPackage = null;
    private List<PhoneNumber> addressGroups;
    private Button importButton;
    private ImportAdapter adapter;
    /**
     * Number of messages the VMSG parser rejected; it stays at zero for .msg backups and picks the
     * wording of both the import question and the final report.
     */
    private int invalidCount;
    /**
     * Parsed messages grouped per address. The keys carry the selected flag that RestoreTask
     * checks, and the map is emptied once the selected messages are collected.
     */
    private Map<PhoneNumber, List<ContentValues>> messagesByAddress;
    private ListView listView;

    /**
     * Shows a non-cancelable message whose text may hold links. The movement method is set after
     * show() because the dialog's message view exists only once the dialog is shown, and it lets
     * taps open the links. Any failure while building the dialog is only printed.
     */
    private void showHtmlDialog(String text, Spanned msg, String buttonText, DialogInterface.OnClickListener callback) {
        try {
            AlertDialog messageDialog = new AlertDialog.Builder(this).create();
            messageDialog.setTitle(text);
            messageDialog.setMessage(msg);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(false);
            messageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, callback);
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            messageDialog.show();
            TextView messageView = messageDialog.findViewById(android.R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-button, non-cancelable dialog for plain text; if it is cancelled anyway, the
     * cancel listener backs out of the activity.
     */
    private void showTextDialog(String title, String message, String buttonText, DialogInterface.OnClickListener callback) {
        try {
            AlertDialog messageDialog = new AlertDialog.Builder(this).create();
            messageDialog.setTitle(title);
            messageDialog.setMessage(message);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(false);
            messageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, callback);
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single OK dialog whose button leads to the next step: false asks for the default SMS role,
     * and true shows the restore result, which on KitKat and later asks to return the role.
     */
    private void showDialogThenAction(String title, String message, final boolean isRestoreNotification) {
        try {
            AlertDialog messageDialog = new AlertDialog.Builder(this).create();
            messageDialog.setTitle(title);
            messageDialog.setMessage(message);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(false);
            messageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            if (!isRestoreNotification)
                                requestDefaultSms();
                            else showRestoreResult();

                        }
                    });
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes/no dialog in which both buttons go to one callback, which tells them apart by its which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(okLabel, callback);
            builder.setNegativeButton(cancelLabel, callback);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            AlertDialog messageDialog = builder.create();
            messageDialog.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On KitKat and later, records the current default SMS app and asks the system to make this
     * package the default; the answer comes back to onActivityResult under requestSetDefault.
     * Older versions need no role change, so the restore starts at once.
     */
    private void requestDefaultSms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            previousSmsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                    getApplicationContext().getPackageName());
            startActivityForResult(intent, requestSetDefault);
        } else new RestoreTask().execute();
    }

    /**
     * Ends the restore. On KitKat and later it asks to give the role back to previousSmsPackage
     * and leaves the report to onActivityResult. Older versions show the report here, worded by
     * whether any message was invalid, and closing it finishes the activity.
     */
    private void showRestoreResult() {
        String successfulImport;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hand the default SMS role back to the previous app
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                    previousSmsPackage);
            startActivityForResult(intent, requestAfterRestore);
        } else {
            if (invalidCount > 0)
                successfulImport = resources.getString(R.string.restore_successfully_with_invalid);
            else successfulImport = resources.getString(R.string.restore_successfully);
            showTextDialog(resources.getString(R.string.app_name),
                    successfulImport,
                    resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ImportActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Handles both role-change replies. Refusing the default role brings up a prompt: OK asks
     * again, and Cancel closes the task's activities through finishAffinity. For
     * requestAfterRestore, any result other than RESULT_OK adds a reminder to set the old app
     * back. Request code 1 from the options menu matches neither branch, so those results are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String successfulImport;
        if (requestCode == requestSetDefault) {
            if (resultCode == RESULT_OK)
                new RestoreTask().execute();
            else
                showConfirmDialog(resources.getString(R.string.insist_to_set_as_default),
                        resources.getString(R.string.ok),
                        resources.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestDefaultSms();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finishAffinity();
                                        break;
                                }
                            }
                        });
        } else if (requestCode == requestAfterRestore) {
            if (invalidCount > 0)
                successfulImport = resources.getString(R.string.restore_successfully_with_invalid);
            else successfulImport = resources.getString(R.string.restore_successfully);
            if (resultCode != RESULT_OK)
                successfulImport += "\n\n" + resources.getString(R.string.set_back_reminder);
            showTextDialog(resources.getString(R.string.app_name), successfulImport,
                    resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            ImportActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Finishes the activity explicitly after the default handling; the dialogs' cancel listeners
     * call this to leave the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Sets up the views and shows the announcement; the backup search starts only when that
     * dialog's OK is pressed. The import button starts hidden, disabled and dimmed. The adapter is
     * given the button, and the button is made visible only when the user chooses to select
     * numbers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();
        progressBar = findViewById(R.id.barProgress);
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        itemText = findViewById(R.id.item);
        importButton = findViewById(R.id.importSelected);
        importButton.setVisibility(View.INVISIBLE);
        importButton.setText(resources.getString(R.string.import_title));
        importButton.setEnabled(false);
        importButton.setAlpha(0.7f);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to import until ReadBackupTask has filled the adapter.
                if (adapter == null || adapter.getItems() == null)
                    return;
                // Detaches the list and hides the button, so the selection cannot be changed or
                // the button pressed again while the restore runs.
                listView.setAdapter(null);
                importButton.setVisibility(View.INVISIBLE);
                // Writing to the SMS store needs the default role from KitKat on. If another
                // package holds it, the user is told first and the OK button asks for the role;
                // otherwise the restore starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!ownPackageName.
                            equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext())))
                        showDialogThenAction(resources.getString(R.string.app_name),
                                resources.getString(R.string.set_as_default_notification),
                                false);
                    else
                        new RestoreTask().execute();
                } else new RestoreTask().execute();
            }
        });
        // Starts with an empty list; ReadBackupTask fills it only when the user chooses to select
        // addresses.
        adapter = new ImportAdapter(ImportActivity.this, new ArrayList<PhoneNumber>(), importButton);
        listView = findViewById(R.id.my_list);
        listView.setAdapter(adapter);
        showTextDialog(resources.getString(R.string.app_name),
                resources.getString(R.string.announcement_message),
                resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new FindBackupTask().execute();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Opens the about, bug report or legal screen; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.action_about)
            intent = new Intent(this, AboutActivity.class);
        else if (id == R.id.action_report_bug)
            intent = new Intent(this, ReportActivity.class);
        else if (id == R.id.action_legal)
            intent = new Intent(this, LegalActivity.class);
        else return super.onOptionsItemSelected(item);

        startActivityForResult(intent, 1);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Parses one backup file off the main thread. Back on the main thread, it either reports why
     * it cannot import or asks whether to import everything or select addresses. The parsers and
     * flags it sets are activity fields that RestoreTask reads later.
     */
    private class ReadBackupTask extends AsyncTask<File, Void, Void> {
        private String reportText;
        private boolean parseFailed;
        private Spanned reportHtml;

        /**
         * Leaves reportText null when the import can go ahead; any non-null text becomes an error
         * dialog that ends the activity. For .msg files an attachment outranks a parse failure,
         * and a null msgParser (neither extension matched) gives the null-parser error. In VMSG
         * mode an error is raised only when every message is invalid while msgParser is null, e.g.
         * 5 messages with 5 errors, and also 0 messages with 0 errors.
         */
        private void buildReport() {
            String link = "<br><a href=\"" + resources.getString(R.string.pro_link) + "\">" +
                    resources.getString(R.string.pro_link) + "</a>";

            if (!vmsgMode) {
                if (msgParser != null) {
                    if (msgParser.hasAttachment())
                        reportText = resources.getString(R.string.mms_unsupported) + link;
                    /*
                    Only notify the failure if the parser itself failed
                    (i. e. threw the exception).
                     */
                    else if (reportText == null && parseFailed) {
                        reportText = resources.getString(R.string.msg_invalid) + link
                                + "<br><br>" + resources.getString(R.string.msg_invalid_cont);
                    }
                } else reportText = resources.getString(R.string.msg_null_error);
                //VMSG mode
            } else {
                // Sets invalidCount here, before onPostExecute uses it to word the import
                // question.
                invalidCount = (vmsgParser != null) ? vmsgParser.getErrorCount() : 0;
                if (vmsgParser != null && msgParser == null)
                    if (vmsgParser.getMessageCount() == invalidCount)
                        reportText = resources.getString(R.string.all_invalid);
            }
        }

        /**
         * Picks the parser by file extension: .vmsg turns on VMSG mode and parses with VmsgParser,
         * .msg parses with SmsXmlHandler, and any other name leaves both parsers untouched.
         * Exceptions only set parseFailed and are printed; buildReport turns that flag into the
         * invalid-message dialog for .msg files.
         */
        @Override
        protected Void doInBackground(File... params) {
            try {
                if (params[0] != null) {
                    File backup = params[0];
                    if (backup.getName().endsWith(".vmsg")) {
                        vmsgMode = true;
                        vmsgParser = new VmsgParser();
                        vmsgParser.parse(backup);
                        return null;
                    }
                    if (backup.getName().endsWith(".msg")) {
                        try {
                            msgParser = new SmsXmlHandler();
                            msgParser.parse(backup);
                        } catch (ParserConfigurationException | SAXException | IOException e) {
                            parseFailed = true;
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                parseFailed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress view before either outcome.
            progressBar.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
            buildReport();
            if (reportText != null) {
                // Newlines become <br> because Html.fromHtml treats them as plain whitespace.
                reportHtml = Html.fromHtml(reportText.replace("\n", "<br>"));
                showHtmlDialog(resources.getString(R.string.app_name), reportHtml,
                        resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ImportActivity.this.finish();
                            }
                        });
                return;
            }
            // Reached only when buildReport produced no error text, so the parser for the current
            // mode is non-null.
            messagesByAddress = (vmsgMode) ? vmsgParser.getMessages() : msgParser.getMessages();
            addressGroups = new ArrayList<>(messagesByAddress.keySet());
            reportText = resources.getString(R.string.import_question);

            // The default wording simply asks to import. With invalid messages it names their
            // count, singular for 1 and plural above; for example, 3 gives "3 " + invalid_messages
            // + import_valid_question.
            if (invalidCount == 1)
                reportText = invalidCount + " " + resources.getString(R.string.invalid_message) +
                        resources.getString(R.string.import_valid_question);
            if (invalidCount > 1)
                reportText = invalidCount + " " + resources.getString(R.string.invalid_messages) +
                        resources.getString(R.string.import_valid_question);
            showConfirmDialog(reportText, resources.getString(R.string.import_all),
                    resources.getString(R.string.select), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive selects every address and then runs the same default-role
                            // check as the import button. Negative fills the list for manual
                            // selection and shows the import button.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    for (PhoneNumber address : messagesByAddress.keySet())
                                        address.setSelected(true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (!ownPackageName
                                                .equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext())))
                                            showDialogThenAction(resources.getString(R.string.app_name),
                                                    resources.getString(R.string.set_as_default_notification),
                                                    false);
                                        else
                                            new RestoreTask().execute();
                                    } else new RestoreTask().execute();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    adapter.setItems(addressGroups);
                                    adapter.notifyDataSetChanged();
                                    importButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), resources.getString(R.string.select_phone_numbers2),
                                            Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            itemText.setText(resources.getString(R.string.read_progress_text));
            itemText.setVisibility(View.VISIBLE);
            vmsgMode = false;
        }
    }

    /**
     * Scans for backup files in the background, then picks the next step by count. Several files
     * give a chooser whose tap reads the picked file, exactly one is read directly, and none only
     * shows a toast, leaving the activity open with an empty list.
     */
    private class FindBackupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            backupFinder = new FileScanner(ImportActivity.this);
            backupFinder.scan();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
            final List<File> backupFiles = backupFinder.getFoundFiles();
            String[] backupNames = new String[backupFiles.size()];
            for (int i = 0; i < backupFiles.size(); i++)
                backupNames[i] = backupFiles.get(i).getName();
            if (backupFiles.size() > 1) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImportActivity.this);
                    builder.setTitle(resources.getString(R.string.backup_found));
                    DialogInterface.OnClickListener fileClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int pos) {
                            new ReadBackupTask().execute(backupFiles.get(pos));
                        }
                    };
                    builder.setItems(backupNames, fileClick);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Cancelling the chooser, e.g. with the back key, leaves the activity.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            onBackPressed();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (backupFiles.size() == 1) {
                new ReadBackupTask().execute(backupFiles.get(0));
            } else
                Toast.makeText(getApplicationContext(), resources.getString(R.string.no_backup_found),
                        Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            itemText.setText(resources.getString(R.string.search_progress_text));
            itemText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects the messages of every selected address and inserts them in chunks through
     * InsertSmsTask jobs submitted to the shared TaskExecutor, reporting progress as percentages.
     * The executor is given this task as its listener, and onMessage passes the messages it
     * receives to a ProgressHandler on the main looper.
     */
    public class RestoreTask extends AsyncTask<Void, Integer, Void> implements MessageListener {
        private List<ContentValues> pendingMessages;
        private ProgressHandler handler;
        private TaskExecutor restoreManager;
        /**
         * lastPercent starts at -1 so the first report, even 0%, is published.
         */
        private int lastPercent = -1, messageCount = 0;

        /**
         * Queues one InsertSmsTask over pendingMessages from fromIndex up to but not including
         * toIndex. subList returns a view of the backing list, so pendingMessages must not change
         * size while the chunks use it.
         */
        private void restoreRange(int fromIndex, int toIndex) {
            InsertSmsTask messageTask = new InsertSmsTask();
            messageTask.setValues(pendingMessages.subList(fromIndex, toIndex));
            messageTask.setResolver(getContentResolver());
            messageTask.setListener(restoreManager);
            restoreManager.submit(messageTask);
        }

        /**
         * Runs on the worker thread: gathers the selected messages, empties the shared map and
         * address list, submits the chunks and calls awaitAll before returning. Any exception is
         * only printed, and onPostExecute still runs.
         */
        protected Void restoreAll(Void... params) {
            try {
                for (Map.Entry<PhoneNumber, List<ContentValues>> entry : messagesByAddress.entrySet()) {
                    if (entry.getKey().isSelected())
                        pendingMessages.addAll(entry.getValue());
                }
                // After this clearing, a second RestoreTask would find no messages to insert.
                messagesByAddress.clear();
                addressGroups.clear();
                int cores = Runtime.getRuntime().availableProcessors();
                // With 10 messages and 4 processors the step is 10 / 4 = 2, giving five chunks
                // from [0,2) to [8,10); with 9 messages the last chunk is cut to [8,9) by
                // Math.min. At or below the processor count, including zero messages, one range
                // covers everything.
                messageCount = pendingMessages.size();
                // Split the messages into roughly one chunk per processor
                if (messageCount <= cores)
                    restoreRange(0, messageCount);
                else
                    for (int start = 0; start < messageCount; start += (messageCount / cores))
                        restoreRange(start, Math.min(messageCount / cores + start, messageCount));
                restoreManager.awaitAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Forwards only percentages above the last one published, so repeated or falling values
         * never reach the UI.
         */
        public void publishPercent(int percent) {
            if (percent > lastPercent) {
                publishProgress(percent);
                lastPercent = percent;
            }
        }

        /**
         * Drops messages that arrive before onPreExecute has created the handler.
         */
        @Override
        public void onMessage(Message msg) {
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }

        /**
         * Runs on the main thread after doInBackground has returned, so pendingMessages is cleared
         * only after awaitAll was called.
         */
        protected void onRestoreFinished(Void result) {
            itemText.setVisibility(View.GONE);
            pendingMessages.clear();
            showRestoreResult();
        }

        /**
         * Builds the text as the restoring label, the first value with a percent sign, then the
         * percentage_restored label.
         */
        protected void showProgress(Integer... values) {
            itemText.setText(resources.getString(R.string.restoring) +
                    " " + values[0] + "% " + resources.getString(R.string.percentage_restored));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return restoreAll(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onRestoreFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Set up on the main thread before the work starts: the handler is bound to the main
            // looper, and the shared executor gets this task as its listener.
            handler = new ProgressHandler(Looper.getMainLooper(), this);
            restoreManager = TaskExecutor.getInstance();
            restoreManager.setListener(this);
            pendingMessages = new ArrayList<>();
            itemText.setText(resources.getString(R.string.restore_progress_text));
            itemText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showProgress(values);
        }
    }
}
