/*
 * Shows the backup files as a list and lets the user create a backup, share one, or restore one
 * from the list or from a document picked with the system file picker. onCreate wires the buttons
 * and registers the picker launcher. onResume fills the list through BackupFileAdapter, but only
 * when MainApplication.filesPath is set. Every button, including the per-row share and recover
 * buttons, reports to onClick, which dispatches by view id. Row buttons carry their row position
 * as a tag, and that position indexes into the adapter currently set on the list. A restore runs
 * through a fresh BackupService and restarts the app only when it reports success.
 */
package es.britevan.tulista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.DatabaseBackupManager;
import app.prefs.AppPreferences;
import app.shoplist.text.ActivityUtils;

import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.ResourceMenu;
import app.shoppinglist.StringRes;

import es.britevan.tulista.backup.BackupService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupListsActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = BackupListsActivity.class.getSimpleName();
    /**
     * Every debug log in this class is gated on this flag, so with it false only the info, warning
     * and error logs are written.
     */
    private static boolean DEBUG = false;
    private DatabaseBackupManager helper;
    private AppPreferences preferences;
    private Button backupButton = null;
    private TextView tapCounter;
    private ListView backupList;
    private Button importButton = null;
    private boolean restorePending = false;
    /**
     * Registered in onCreate because AndroidX only accepts registerForActivityResult before the
     * activity reaches STARTED. Its callback receives whatever openFilePicker launches.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Used only to create backups; both restore paths build their own BackupService instance.
     */
    private BackupService backupService;

    /**
     * An IOException from reading the backup info reaches the picker callback in onCreate, which
     * shows the same "Invalid backup file." toast as a failed validity check. Nothing is restored
     * unless the user confirms with OK.
     */
    private void confirmRestore(Uri uri) throws IOException {
        String description = BackupService.readBackupInfoFromUri(this, uri);
        AlertDialog.Builder builder = new AlertDialog.Builder(BackupListsActivity.this);
        builder.setTitle(StringRes.title)
                .setMessage(description)
                .setPositiveButton(StringRes.ok, (dialog, which) -> restoreFromUri(uri))
                .setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * Builds a new adapter over a fresh directory listing each time it runs. Row tags set after
     * this call refer to positions in the new array.
     */
    private void loadBackupList() {
        if (DEBUG) {
            Log.d(TAG, "fillData");
        }

        BackupFileAdapter adapter = new BackupFileAdapter(BackupListsActivity.this, BackupService.listBackupFiles());
        backupList.setAdapter(adapter);
    }

    private void openFilePicker(View v) {
        final boolean ALLOW_MULTIPLE_FILES = false;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/tlz", "application/octet-stream"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ALLOW_MULTIPLE_FILES);

            this.filePickerLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            ActivityUtils.showLongToast("Error opening explorer.", this);
        }
    }

    //region Backup

    private void showRestoreDialog(View v) {
        // getView sets this tag to the row position. It is captured here so the OK listener
        // restores the row the user tapped.
        final Integer index = (Integer) v.getTag();
        if (DEBUG) {
            Log.d(TAG, "Recover click " + index);
        }

        // Configurar el diálogo
        AlertDialog.Builder builder = new AlertDialog.Builder(BackupListsActivity.this);
        builder.setMessage(StringRes.restoreConfirm)
                .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (DEBUG) {
                            Log.d(TAG, "Configure to restore this backup: " + String.valueOf(index));
                        }
                        // The app is restarted only when the restore succeeded.
                        if (restoreBackupAtIndex(index)) {
                            ActivityUtils.restartApp(BackupListsActivity.this);
                        }
                    }
                })
                .setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (DEBUG) {
                            Log.d(TAG, "Cancel ");
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * A false result and an exception both end in the same toast, and the user stays on this
     * screen. The exception is logged with its message only.
     */
    private void restoreFromUri(Uri uri) {
        if (DEBUG) {
            Log.d(TAG, "Preparing to restore " + uri);
        }
        try {
            // The app is restarted only when the restore succeeded. Otherwise the user gets a
            // toast and stays on this screen.
            if (new BackupService().restoreFromUri(this, uri)) {
                ActivityUtils.restartApp(this);
            } else {
                ActivityUtils.showLongToast("Error restoring backup", this);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error restoring backup: " + e.getMessage());
            ActivityUtils.showLongToast("Error restoring backup", this);
        }
    }

    /**
     * Reads the file from whatever adapter the list holds now. If restoreFromPath returns false,
     * this returns false without a toast. An exception shows a toast and also yields false, so the
     * caller never restarts the app.
     */
    private boolean restoreBackupAtIndex(int index) {
        File file = (File) ((BackupFileAdapter) backupList.getAdapter()).getItem(index);
        String path = file.getAbsolutePath();
        if (DEBUG) {
            Log.d(TAG, "Preparing to restore " + path);
        }

        try {
            return new BackupService().restoreFromPath(this, path);
        } catch (Exception e) {
            Log.w(TAG, "Error restoring backup." + e.getMessage());
            ActivityUtils.showLongToast("Error restoring backup", this);
            return false;
        }
    }

    @Override
    public void onClick(final View view) {

        // The same handler serves the backup, import and tap-counter views set up in onCreate and
        // the share and recover buttons bound in getView, so the view id decides the action.
        if (view.getId() == ResourceId.backupButton) {
            if (DEBUG) {
                Log.d(TAG, "Generating a backup ");
            }
            // The backup runs on its own thread, so the UI thread keeps drawing the progress
            // dialog. The dialog and the list are handled back on the UI thread.
            final ProgressDialog dialog = ProgressDialog.show(this, "Please wait ...", "Saving backup ...", true);
            new Thread(() -> {
                backupService.runBackup(BackupListsActivity.this, true);
                // Dismissing the dialog and reloading the list touch views, so both must run on
                // the UI thread. Reloading after the backup makes the new file appear.
                runOnUiThread(() -> {
                    dialog.dismiss();
                    BackupListsActivity.this.loadBackupList();
                });
            }, "backup-thread").start();
        } else if (view.getId() == ResourceId.importButton) {
            openFilePicker(view);
        } else if (view.getId() == ResourceId.shareButton) {
            this.shareBackupClick(view);
        } else if (view.getId() == ResourceId.recoverButton) {
            this.showRestoreDialog(view);
        } else if (view.getId() == ResourceId.tapCounter) {
            // Tapping the label several times reveals the backup folder path
            Integer tapCounterValue = (Integer) tapCounter.getTag();
            if (tapCounterValue == null) {
                tapCounter.setTag(1);
            } else if (tapCounterValue < 2) {
                tapCounter.setTag(tapCounterValue + 1);
            } else if (tapCounterValue == 2) {
                tapCounter.setText(MainApplication.filesPath);
                tapCounter.setTag(tapCounterValue + 1);
            }
        }
    }
    //endregion

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (DEBUG) {
            Log.d("activity", "Context Item selected");
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // No item id has its own case, so every selection falls through to the superclass.
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(Layouts.activityBackupLists);
        // The list uses the platform id android.R.id.list, so the layout must declare a ListView
        // with that id.
        backupList = (ListView) findViewById(android.R.id.list);
        backupService = new BackupService();

        helper = new DatabaseBackupManager(this);

        preferences = AppPreferences.getInstance(this);

        backupButton = (Button) findViewById(ResourceId.backupButton);
        backupButton.setOnClickListener(this);

        importButton = (Button) findViewById(ResourceId.importButton);
        importButton.setOnClickListener(this);

        tapCounter = (TextView) findViewById(ResourceId.tapCounter);
        tapCounter.setOnClickListener(this);

        // Only a RESULT_OK result carrying a non-null Intent and a non-null Uri goes on. A cancel
        // or an empty result is dropped without a message.
        this.filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The path is read only for the log line; the restore itself works from
                        // the Uri.
                        String filePath = uri.getPath();
                        Log.i(TAG, "File selected " + filePath);

                        // The validity check runs before confirmRestore reads the backup
                        // description, so a file that fails it never reaches the dialog.
                        if (BackupService.isValidBackupUri(this, uri)) {
                            try {
                                this.confirmRestore(uri);
                            } catch (IOException e) {
                                ActivityUtils.showLongToast("Invalid backup file.", this);
                            }
                        } else {
                            ActivityUtils.showLongToast("Invalid backup file.", this);
                        }
                    }
                }
            }
        });

        // A long press on a row opens the menu inflated in onCreateContextMenu. Its selections
        // reach onContextItemSelected.
        registerForContextMenu(backupList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(StringRes.contextHeader);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceMenu.backupContextMenu, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; other codes are passed to super and otherwise ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "user granted the permission!");
                    // On a grant the screen closes right after the toast, rather than reloading. A
                    // denial is only logged.
                    ActivityUtils.showLongToast("Backup will start to work after restart application.", this);
                    this.finish();

                } else {
                    Log.i(TAG, "user denied the permission!");
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is rebuilt after returning from the picker or the
        // share chooser. With no files path, the list is never loaded and only the empty message
        // is visible.
        if (MainApplication.filesPath != null) {
            backupButton.setVisibility(View.VISIBLE);
            this.findViewById(ResourceId.backupContent).setVisibility(View.VISIBLE);
            this.findViewById(ResourceId.emptyMessage).setVisibility(View.GONE);
            loadBackupList();
        } else {
            backupButton.setVisibility(View.GONE);
            this.findViewById(ResourceId.backupContent).setVisibility(View.GONE);
            this.findViewById(ResourceId.emptyMessage).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The index comes from the row's tag. getItem returns null for an index past the end, and that
     * case gets the same toast as a missing file.
     */
    public void shareBackupClick(View v) {
        Integer index = (Integer) v.getTag();
        File file = (File) ((BackupFileAdapter) backupList.getAdapter()).getItem(index);
        if (file == null || !file.exists()) {
            ActivityUtils.showLongToast("Error reading file", this);
            return;
        }
        // The share event is logged only after the file is known to exist.
        FirebaseAnalytics.getInstance(this).logEvent("share_backup", null);
        String path = file.getAbsolutePath();
        if (DEBUG) {
            Log.d(TAG, "Click on backupId: " + index + ", with path: " + path);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        try {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared by the app. getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths, which the catch below turns into a toast.
            Uri uri = FileProvider.getUriForFile(
                    this, this.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "TuLista backup file " + file.getName());
            intent.putExtra(Intent.EXTRA_TEXT, "TuLista backup file " + file.getName() + ".\nTo recover just download and open it with TuLista or TuListaPro.");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//lets the receiving app read the file sent
            // The MIME type is generic binary rather than the custom type, so receiving apps that
            // accept any file can be offered.
            intent.setType("application/octet-stream");


            Intent chooser = Intent.createChooser(intent, getResources().getText(StringRes.shareChooser));
            // Without a matching activity, startActivity would fail, so this check shows a toast
            // instead.
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
            } else {
                Toast.makeText(this, "Sorry, doesn't exist application to send the file.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sharing backup", e);
            Toast.makeText(this, "Sorry, an error happen while trying to share.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches a row's child views on the row itself, so a recycled row skips repeated findViewById
     * calls for them. Clicks use the button tags, not the position field.
     */
    private class ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView detailsView;
        View newestBadge;
        View shareButton;
        View recoverButton;
        int position;
    }

    /**
     * Lists the backup files and marks the most recently modified one.
     */
    private class BackupFileAdapter extends BaseAdapter {

        /**
         * Never null after the constructor, which replaces a null listing with an empty array.
         */
        private File[] files;
        private LayoutInflater inflater;
        private Context context;
        /**
         * Stays 0 when the list is empty or has one file. In the empty case no row exists, so no
         * badge is shown.
         */
        private int newestIndex = 0;

        BackupFileAdapter(Context context, File[] files) {
            this.files = files;
            if(files==null){
                this.files = new File[]{};
            }
            File newest = null;
            // The first file starts as newest. A later file replaces it only when strictly newer,
            // so ties keep the earlier index. Example: lastModified values 100, 300, 300 give
            // newestIndex 1.
            for (int i = 0; i < this.files.length; i++) {
                File file = this.files[i];
                if (newest == null) {
                    newest = file;
                } else {
                    if (file.lastModified() > newest.lastModified()) {
                        newest = file;
                        newestIndex = i;
                    }
                }
            }

            this.context = context;
            this.inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // files is never null here, so this is always the array length.
            return files != null ? files.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end return null, which callers check before using the file.
            return position < files.length ? files[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so an id names a different file after the list is
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached only when a row is first inflated. A recycled row keeps the
            // ones it already has.
            if (convertView == null) {
                convertView = inflater.inflate(Layouts.itemBackup, parent, false);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(ResourceId.nameView);
                holder.dateView = convertView.findViewById(ResourceId.dateView);
                holder.detailsView = convertView.findViewById(ResourceId.detailsView);
                holder.newestBadge = convertView.findViewById(ResourceId.newestBadge);
                holder.shareButton = convertView.findViewById(ResourceId.shareButton);
                holder.shareButton.setOnClickListener(BackupListsActivity.this);
                holder.recoverButton = convertView.findViewById(ResourceId.recoverButton);
                holder.recoverButton.setOnClickListener(BackupListsActivity.this);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File file = files[position];
            holder.position = position;
            holder.nameView.setText(file.getName());

            // The pattern uses a 24-hour clock and is built again for every row bound.
            DateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            holder.dateView.setText(formatDate.format(new Date(file.lastModified())));

            // Details are shown only for a valid backup zip whose info parses. Otherwise the text
            // is cleared, so a recycled row does not keep the previous file's details.
            if (BackupService.isValidBackupZip(file)) {
                BackupService.BackupInfo info = BackupService.BackupInfo.parse(file);
                if (info != null) {
                    StringBuilder detailBuilder = new StringBuilder();
                    // Each detail line is a count followed by a label from the string resources.
                    detailBuilder.append(info.getNumberOfProducts()).append(" ").append(this.context.getString(StringRes.labelBackupName)).append("\n");
                    detailBuilder.append(info.getNumberOfLists()).append(" ").append(this.context.getString(StringRes.labelDate)).append("\n");
                    // A negative category count leaves this line out.
                    if (info.getNumberOfCategories() >= 0) {
                        detailBuilder.append(info.getNumberOfCategories()).append(" ").append(this.context.getString(StringRes.labelCount)).append("\n");
                    }
                    detailBuilder.append(info.getNumberOfImages()).append(" ").append(this.context.getString(StringRes.labelItems)).append("\n");
                    if (info.getDateText() != null) {
                        detailBuilder.append(info.getDateText()).append("\n");
                    }
                    // The flag chooses one of two labels, and exactly one of them is always
                    // appended.
                    if (info.isAutomatic()) {
                        detailBuilder.append(this.context.getString(StringRes.labelValid)).append("\n");
                    } else {
                        detailBuilder.append(this.context.getString(StringRes.labelInvalid)).append("\n");
                    }

                    holder.detailsView.setText(detailBuilder.toString());
                } else {
                    holder.detailsView.setText(null);
                }
            } else {
                holder.detailsView.setText(null);
            }

            // The tags are reset on every bind because recycled rows move to new positions.
            // onClick reads them to choose the file to share or restore.
            convertView.findViewById(ResourceId.recoverButton).setTag(position);
            convertView.findViewById(ResourceId.shareButton).setTag(position);

            // INVISIBLE keeps the badge's space in the layout, so rows line up whether or not they
            // show the badge.
            if (newestIndex == position) {
                holder.newestBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newestBadge.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

}
