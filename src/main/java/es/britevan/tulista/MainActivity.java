/*
 * Hosts the app's main screen: a two-page pager showing the active shopping list and its history,
 * plus a side drawer listing every list and the editor screens. On creation it applies the theme
 * from preferences, may restore a database backup, runs one-time data maintenance, and only then
 * builds the layout, drawer and pager. The two page fragments report changes through the listener
 * callbacks, and each change schedules a reload of the other page one second later on its own
 * handler. Other screens set static flags to ask for a content or drawer refresh, which onResume
 * applies and clears. Screens started with request codes 5, 7 and 8 report back through
 * onActivityResult.
 */
package es.britevan.tulista;

import app.database.Categoria;
import app.database.CategoriaDbAdapter;
import app.database.DatabaseBackupManager;
import app.database.DatabaseHelper;
import app.database.DatabasePopulateHelper;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.database.ShoppingList;

import app.prefs.AppPreferences;
import app.prefs.ChangeLogManager;
import app.prefs.ReminderManager;

import app.shoplist.text.ActivityUtils;
import app.shoplist.text.BackgroundImageUtils;
import app.shoplist.text.BackgroundImageUtils.ThemeColor;

import app.shoppinglist.Listener;
import app.shoppinglist.ListEventListener;
import app.shoppinglist.ShoppingListFormatter;

import app.ui.adapters.DrawerListAdapter;
import app.ui.adapters.DrawerListAdapter.DrawerItem;
import app.ui.adapters.DrawerListAdapter.DrawerItemType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.britevan.tulista.backup.BackupService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements ListEventListener, Listener {
    /**
     * Static so other screens can set them without a reference to this instance; onResume reads
     * each flag, does the refresh and clears it.
     */
    private static boolean contentRefreshPending;
    private static boolean drawerRefreshPending;

    /**
     * Only marks the request; both pages reload the next time onResume runs, not now.
     */
    public static void requestContentRefresh() {
        contentRefreshPending = true;
    }

    /**
     * Only marks the request; the drawer menu is rebuilt on the next onResume.
     */
    public static void requestDrawerRefresh() {
        drawerRefreshPending = true;
    }


    private SectionPagerAdapter sectionAdapter;

    private ViewPager viewPager;

    /**
     * A non-null value is what helpClick and onBackPressed treat as the help overlay being shown;
     * helpClick sets it back to null.
     */
    private ViewStub helpStub;

    private ActionBarDrawerToggle drawerToggle;

    private DrawerListAdapter drawerAdapter;
    private ListView drawerList;
    /**
     * Both set by SectionPagerAdapter when the pager creates or re-attaches its pages, so they
     * stay null until then; refresh code casts them to MainListFragment and HistoryFragment.
     */
    private Fragment historyFragment;
    private Fragment mainFragment;

    private DrawerLayout drawerLayout;
    private PagerTitleStrip titleStrip;

    private ListDbAdapter listRepository;
    private ProductDbAdapter productRepository;
    private CategoriaDbAdapter categoryRepository;

    private AppPreferences settings;


    /**
     * Theme set in onCreate; after preferences return, onActivityResult compares the current
     * preference with it to decide whether to restart.
     */
    private ThemeColor appliedTheme = null;

    /**
     * Still 0 while onCreate runs, because onResume is the first place it is loaded from
     * preferences; applyListSelection compares against it to skip reloading a list that is already
     * shown.
     */
    private long currentListId = 0;
    /**
     * Time of the previous back press on the first page, so exiting needs a second press within
     * 3000 ms.
     */
    private long lastBackPressTime = 0;
    /**
     * Captured before onCreate clears the preference at its end, so restoreBackupIfNeeded and the
     * Crashlytics key still see this launch as the first one.
     */
    private boolean firstDeviceRun = false;

    /**
     * Separate handlers so a pending main reload and a pending history reload can each be
     * cancelled alone; onDestroy clears both.
     */
    private final Handler mainRefreshHandler = new Handler();
    private final Handler historyRefreshHandler = new Handler();

    /**
     * A set, so registering the same handler twice keeps one entry; the order in which handlers
     * are consulted is not defined.
     */
    private final Set<BackHandler> backHandlers = new HashSet<>();

    @Override
    public void onItemAdded() {
        // Only redraws the drawer from its current adapter data; the item list is not rebuilt.
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing here removes handlers, so each registered one is asked on every later back press.
     */
    public void registerBackHandler(BackHandler handler) {
        backHandlers.add(handler);
    }

     /**
      * The view argument is unused, which lets onBackPressed call this with null; clearing
      * helpStub makes repeat calls do nothing.
      */
     public void helpClick(View view) {
        if (helpStub != null) {
            helpStub.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            helpStub = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 5 preferences, 7 lists editor, 8 clipboard import; 6 is accepted but does
        // nothing.
        switch(requestCode) {
            case 5: {
                ThemeColor newTheme = BackgroundImageUtils.getBackgroundColor(settings);
                // A different theme needs a restart because setTheme only affects views created
                // after it, and the layout already exists.
                if (newTheme != appliedTheme) {
                    ActivityUtils.restartActivity(this);
                }
                // The background image is reloaded whether or not the theme changed, since
                // preferences may have changed only the image.
                loadBackgroundImage();
                return;
            }
            case 6: {
                return;
            }

            case 7: {
                if (resultCode == RESULT_OK) {
                    // Re-selecting the stored active list reloads the pages only if the id
                    // changed, and always refreshes titles and rebuilds the drawer.
                    applyListSelection(settings.getListActive());
                } else {
                    // Cancelled or failed editing still rebuilds the drawer, since list names may
                    // have been edited.
                    buildDrawerMenu();
                }

                return;
            }
            case 8: {
                if (resultCode == RESULT_OK) {
                    Log.d("MainActivity", "Imported list, refreshing fragments and lateral menu.");
                    ((MainListFragment) mainFragment).reloadCurrentList();
                    onItemRemoved();
                    buildDrawerMenu();
                }

                break;
            }
            default:
        }

        // Codes 5, 6 and 7 return earlier, so only code 8 and unhandled codes reach the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Order of handling: help overlay first, then registered fragment handlers, then pager
        // navigation or exit.
        Log.d("MainActivity", "onCustomBackPressed");
        if (helpStub != null) {
            Log.d("MainActivity", "Reproduce helpClick()");
            helpClick(null);
            return;
        }

        // If it has fragments and it can go back...
        if (anyFragmentHandlesBack()) {
            Log.d("MainActivity", "onCustomBackPressed: A fragment has handle the event.");
        } else {
            // no fragment can handle it, let's check the view pager
            int currentPage = viewPager.getCurrentItem();
            if (currentPage == 0) {
                // Example: the first press on a fresh activity compares against 0, so elapsed is
                // huge and the toast shows; a second press 1500 ms later gives 1500 < 3000 and
                // exits.
                long elapsed = System.currentTimeMillis() - lastBackPressTime;
                lastBackPressTime = System.currentTimeMillis();

                // Exit only if back was pressed twice within three seconds
                if (elapsed < 3 * 1000) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
                }

            } else if (currentPage > 0) {
                // Pages after the first step back one page with animation instead of exiting.
                viewPager.setCurrentItem(currentPage - 1, true);
            } else {
                viewPager.setCurrentItem(currentPage + 1, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon in step with the new configuration; relies on
        // setupDrawerToggle having run in onCreate.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "onCreate()");

        // Start time for the timing reported at the end of onCreate.
        long tini = System.currentTimeMillis();

        settings = AppPreferences.getInstance(this);
        firstDeviceRun = settings.isFirstDeviceExecution();
        com.google.firebase.FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCustomKey("first_device_execution", firstDeviceRun);
        FirebaseCrashlytics.getInstance().setCustomKey("widget_used", settings.isWidgetShown());
        FirebaseCrashlytics.getInstance().setCustomKey("custom_background", BackgroundImageUtils.hasPersonalImage(this));


        // An intent extra "finishing" set to true ends the activity before any theme, database or
        // layout work.
        boolean finishing = getIntent().getBooleanExtra("finishing", false);
        if(finishing) {
            Log.i("MainActivity", "Extra 'finishing': Force finish!!!");
            finish();
            return;
        }

        // Must run before setContentView below so the chosen theme styles the inflated views.
        appliedTheme = applyThemeFromPreferences(this);
        Log.d("MainActivity", "Theme loaded " + appliedTheme);

        // Runs before upgradeIfNeeded, so a restored database also goes through the upgrade check.
        final boolean restoredOrImported = restoreBackupIfNeeded();
        if (DatabaseHelper.getInstance(this).upgradeIfNeeded()) {
            Log.d("MainActivity", "The database was updated.");
        }

        // Repositories are created only after any restore and upgrade, so they work on the final
        // database.
        listRepository = new ListDbAdapter(this);
        productRepository = ProductDbAdapter.getInstance(this);
        categoryRepository = new CategoriaDbAdapter(this);

        try {
            // Default data is added only when nothing was restored and the product table is empty;
            // a restored backup is never topped up.
            if (!restoredOrImported && productRepository.countAll() == 0) {
                Log.i("MainActivity", "No products found, populating database");
                DatabasePopulateHelper.populateDefaultData(this, null);
            }

            // Uses currentListId, which is still 0 here.
            reorderCategories();

            deleteOrphanProducts();

            DatabasePopulateHelper.populateUnitsIfEmpty(this);

            copyDefaultCategoriesOnce();

        } catch (SQLiteException sql) {
            // Any SQLiteException skips the remaining maintenance steps; onCreate still goes on to
            // build the layout after opening preferences.
            ActivityUtils.showLongToast("Database can not be read. If problem persist, try to import one from backup or reinstall the application.", this);
            // Started with request code 5, so returning from it runs the theme check in
            // onActivityResult.
            startPreferencesActivity();
        }

        setContentView(R.layout.ly_activity_main);
        viewPager =  findViewById(R.id.pager);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        titleStrip = findViewById(R.id.pagerheader);
        titleStrip.setGravity(Gravity.CENTER_VERTICAL);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Needs drawerList found above; builds the drawer before the pager exists.
        buildDrawerMenu();

        // The adapter creates fragments lazily, so mainFragment and historyFragment stay null
        // until the pager instantiates its pages.
        sectionAdapter = new SectionPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(sectionAdapter);

        // Needs drawerLayout and the toolbar from the inflated layout, and must run before
        // onPostCreate calls syncState.
        setupDrawerToggle();

        scheduleReminders();


        ChangeLogManager.showIfUpdated(this, settings);

        Log.d("MainActivity", "OnCreate() end");

        // The first-run preference is cleared only after all setup, so a launch that ends early in
        // onCreate stays a first run next time.
        settings.incrementExecutions();

        if(firstDeviceRun) {
            settings.setFirstDeviceExecution(false);
        }

        ActivityUtils.trackTiming(getApplication(), "MainActivity", System.currentTimeMillis() - tini, "Create", null);
    }

    @Override
    protected void onDestroy() {
        // Pending delayed reloads would otherwise run on this destroyed activity's fragments.
        mainRefreshHandler.removeCallbacksAndMessages(null);
        historyRefreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the toolbar's drawer icon; other items go to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }  else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Menu group 0 is hidden while the drawer is open and shown again when it closes.
        menu.setGroupVisible(0, !drawerLayout.isDrawerOpen(drawerList));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    Log.i("MainActivity", "user granted the permission!");
                } else {
                    // Permission denied
                    Log.i("MainActivity", "user denied the permission!");
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity", "OnResume()");

        super.onResume();

        // Reloaded on every resume, because other screens can change the active list in
        // preferences.
        currentListId = settings.getListActive();

        // True only on the first resume where help was not yet shown, so the help screen opens
        // once.
        if (checkAndMarkFirstRun()) {
            startHelpActivity();
        }

        if (contentRefreshPending) {
            // Main reload and history reload each happen one second later; the title update below
            // runs at once, then the flag is cleared.
            onFinished();
            onItemRemoved();
            viewPager.getAdapter().notifyDataSetChanged();
            contentRefreshPending = false;
        }
        if (drawerRefreshPending) {
            buildDrawerMenu();
            drawerRefreshPending = false;
        }

        ensureAsyncTaskLoaded();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("MainActivity", "onStop()...");
        // A backup is scheduled every time the activity stops, when automatic backups are on.
        if (settings.isAutoBackups()) BackupService.performBackup(this);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Runs on every focus gain, including after dialogs close; because a parsable clip is
            // cleared when offered, the same text is not offered twice.
            checkClipboardForImport();
        }
    }

    @Override
    public void onFinished() {
        if (mainFragment != null) {
            // Debounce: any pending reload is cancelled first, so a burst of calls yields a single
            // reload 1000 ms after the last one.
            mainRefreshHandler.removeCallbacksAndMessages(null);
            mainRefreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("history-changed--update-main");
                    Log.d("MainActivity", "Updating listacompra...");
                    ((MainListFragment) mainFragment).reloadCurrentList();

                }
            }, 1000);

        } else {
            Log.e("MainActivity", "MainListFragment nulo!!");
        }
    }

    @Override
    public void onItemRemoved() {

        if (historyFragment != null) {
            // Same one-second debounce as onFinished, but for the history page.
            historyRefreshHandler.removeCallbacksAndMessages(null);
            historyRefreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("main-changed--update-history");
                    Log.d("MainActivity", "Updating history...");
                    ((HistoryFragment) historyFragment).refreshCurrentList();

                }
            }, 1000);

        } else {
            Log.e("MainActivity", "HistoryFragment nulo!!");
        }
    }

    /**
     * Implemented by fragments that want the back key first; registered through
     * registerBackHandler.
     */
    public interface BackHandler {
        /**
         *
         * @return {@code true} if it has handled the back button event, {@code false} if not.
         */
        public boolean handlesBack();
    }

    /**
     * Package-level static accessors expose private state and actions given an instance; the
     * drawer click listener in this class also goes through them.
     */
    static DrawerLayout getDrawerLayout(MainActivity a) {
        return a.drawerLayout;
    }

    static Fragment getHistoryFragment(MainActivity a) {
        return a.historyFragment;
    }

    static Fragment getMainFragment(MainActivity a) {
        return a.mainFragment;
    }

    static ListDbAdapter getListRepository(MainActivity a) {
        return a.listRepository;
    }

    static AppPreferences getSettings(MainActivity a) {
        return a.settings;
    }

    static void setHistoryFragment(MainActivity a, Fragment f) {
        a.historyFragment = f;
    }

    static void setMainFragment(MainActivity a, Fragment f) {
        a.mainFragment = f;
    }

    static void selectListById(MainActivity a, long id) {
        a.applyListSelection(id);
    }

    static void openAboutScreen(MainActivity a) {
        a.startAboutActivity();
    }

    static void openCategoriesEditor(MainActivity a) {
        a.startCategoriesCrud();
    }

    static void openListsEditor(MainActivity a) {
        a.startListsCrud();
    }

    static void openUnitsEditor(MainActivity a) {
        a.startUnitsCrud();
    }

    static void openPreferencesScreen(MainActivity a) {
        a.startPreferencesActivity();
    }

    static void openFeedbackScreen(MainActivity a) {
        a.startFeedbackActivity();
    }

    static void openGuideScreen(MainActivity a) {
        a.startHelpActivity();
    }



    private void applyListSelection(long i) {
        // An id of -1 skips switching but still refreshes titles and rebuilds the drawer. Example:
        // current 3, chosen 5 stores 5 in preferences, reloads the main list now and history one
        // second later; choosing 3 again reloads nothing.
        if (i != -1) {

            if (currentListId != i) {
                settings.setListActive(i);

                currentListId = i;
                Log.d("MainActivity", "Recargando lista " + currentListId);
                ((MainListFragment) mainFragment).reloadCurrentList();
                onItemRemoved();
            }
        }
        // Makes the pager ask getPageTitle again, which reads the new active list's name.
        viewPager.getAdapter().notifyDataSetChanged();
        titleStrip.setTextSpacing(titleStrip.getTextSpacing());

        // Reconstruir el menú lateral.
        buildDrawerMenu();
    }

    private void checkClipboardForImport() {
        Log.d("MainActivity", "Checking clipboard");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Log.d("MainActivity", "hasPrimaryClip?: " + clipboard.hasPrimaryClip());
        Log.d("MainActivity", "PrimaryClip Object: " + clipboard.getPrimaryClip());
        String text = null;
        ClipData primary = clipboard.getPrimaryClip();
        // The description is read only when a clip exists; only a plain-text clip is considered.
        ClipDescription description = primary != null ? clipboard.getPrimaryClipDescription() : null;
        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            Log.d("MainActivity", "Text elements in clipboard: " + primary.getItemCount());
            // Only the first element of the clipboard is used.
            if (primary.getItemCount() > 0) {

                ClipData.Item item = primary.getItemAt(0);

                if (item != null && item.getText() != null) {
                    text = item.getText().toString();
                }

            }
        }

        if (text != null) {
            // Final copy so the dialog's button lambda can capture it.
            final String importText = text;

            // The clip is offered only when the formatter can parse it as a list; any other text
            // is left in the clipboard untouched.
            if (ShoppingListFormatter.getInstance().parseList(text) != null) {

                // The clipboard is emptied before the dialog shows, so cancelling does not bring
                // the same offer back.
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.clipboard_import_question) + "\n\n" + text + "\n\n" + getString(R.string.clipboard_import_confirm));
                builder.setNegativeButton("Cancelar", (dialog, id) -> {
                });
                builder.setPositiveButton("Aceptar", (dialog, id) -> {
                    Intent i = new Intent(this, ImportActivity.class);
                    i.putExtra(Intent.EXTRA_TEXT, importText);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 8 makes onActivityResult reload the pages and drawer after a
                    // successful import.
                    startActivityForResult(i, 8);
                });
                builder.show();

            }
        } else {
            Log.d("MainActivity", "No text plain found in clipboard");

        }

        Log.d("MainActivity", "End checking clipboard");
    }

    private void setupDrawerToggle(){
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The toolbar becomes the action bar before the toggle is attached to it.
        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open , R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle as listener lets it animate its icon as the drawer opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    private void  copyDefaultCategoriesOnce() {
        // Copy the categories of the default list to every other list, only once.
        if (!settings.isCategoriesExpanded()) {
            List<ShoppingList> lists = listRepository.getAllLists(false);
            for (ShoppingList l : lists) {
                if (l.getId() != 0) {
                    categoryRepository.copyCategorias(0, l.getId());
                }
            }

            settings.setCategoriesExpanded(true);
        }
    }

    private void buildDrawerMenu() {
        // Rebuilds the whole item list and adapter on each call, in this order: lists editor, one
        // entry per list, categories, units, preferences, feedback, about, guide.
        final List<DrawerListAdapter.DrawerItem> items = new ArrayList<DrawerListAdapter.DrawerItem>();

        DrawerListAdapter.DrawerItem item;

        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_lists));
        item.setType(DrawerItemType.CRUD_LISTS);
        item.setIcon(R.drawable.ic_drawer_lists);
        items.add(item);

        final List<ShoppingList> lists = new ListDbAdapter(this).getAllLists(true);
        for (ShoppingList list : lists) {

            DrawerItem listItem;
            listItem = new DrawerItem();

            listItem.setType(DrawerItemType.LIST);
            listItem.setTitle(list.getName());
            // The list id is kept on the item so a click can select that list.
            listItem.setId(list.getId());
            items.add(listItem);
        }



        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_categories));
        item.setType(DrawerItemType.CRUD_CATEGORIES);
        item.setIcon(R.drawable.ic_drawer_categories);
        items.add(item);

        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_units));
        item.setType(DrawerItemType.CRUD_UNITS);
        item.setIcon(R.drawable.ic_drawer_units);
        items.add(item);

        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_preferences));
        item.setType(DrawerItemType.PREFERENCES);
        item.setIcon(R.drawable.ic_drawer_preferences);
        items.add(item);

        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_feedback));
        item.setType(DrawerItemType.FEEDBACK);
       item.setIcon(R.drawable.ic_drawer_feedback);
        items.add(item);

        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_about));
        item.setType(DrawerItemType.ABOUT);
        item.setIcon(R.drawable.ic_drawer_about);
        items.add(item);

        // Help
        item = new DrawerItem();
        item.setTitle(getString(R.string.drawer_guide));
        item.setType(DrawerItemType.GUIDE);
        item.setIcon(R.drawable.ic_drawer_guide);
        items.add(item);

        drawerAdapter = new DrawerListAdapter(this, items);
        drawerList.setAdapter(drawerAdapter);


        // Set the list's click listener
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                final DrawerItem item = items.get(position);

                if (DrawerItemType.CRUD_LISTS.equals(item.getType())) {
                    openListsEditor(MainActivity.this);

                } else if (DrawerItemType.LIST.equals(item.getType())) {
                    selectListById(MainActivity.this, item.getId());

                } else if (DrawerItemType.PREFERENCES.equals(item.getType())) {
                    openPreferencesScreen(MainActivity.this);

                } else if (DrawerItemType.FEEDBACK.equals(item.getType())) {
                    openFeedbackScreen(MainActivity.this);

                } else if (DrawerItemType.CRUD_CATEGORIES.equals(item.getType())) {
                    openCategoriesEditor(MainActivity.this);
                } else if (DrawerItemType.CRUD_UNITS.equals(item.getType())) {
                    openUnitsEditor(MainActivity.this);
                } else if (DrawerItemType.ABOUT.equals(item.getType())) {
                    openAboutScreen(MainActivity.this);
                } else if (DrawerItemType.GUIDE.equals(item.getType())) {
                    openGuideScreen(MainActivity.this);
                }

                // The drawer closes after every click, including a type that matches no branch.
                MainActivity.getDrawerLayout(MainActivity.this).closeDrawers();

            }
        });
    }


    private void ensureAsyncTaskLoaded() {
        // Forces the AsyncTask class to be loaded.
        try {
            // Any Throwable, such as the class being absent, is ignored.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
            // ignored
        }
    }

    private void startAboutActivity() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    private void loadBackgroundImage() {
        Log.d("MainActivity", "loadBackgroundImage() start");

        View panel = findViewById(R.id.bg_panel);

        // Without a personal image nothing is set, but the panel is still invalidated.
        final boolean imagePresent = BackgroundImageUtils.hasPersonalImage(this);
        if (imagePresent) {
            Log.d("MainActivity", "Existe imagen de fondo personalizada");

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            int w = d.getWidth();
            int h = d.getHeight();

            Log.d("MainActivity", "Dimensiones de la pantalla: w: " + w + ", h: " + h);

            // Saved dimensions replace the display size only when both are positive; e.g. saved
            // height 1920 with width 0 keeps the display size.
            int auxh = settings.getBackgroundHeight();
            if (auxh > 0) {
                int auxw = settings.getBackgroundWidth();
                if (auxw > 0) {
                    w = auxw;
                    h = auxh;
                    Log.i("MainActivity", "Dimensiones de la pantalla guardada: w: " + w + ", h: " + h);
                }
            }

            Drawable backgroundImage = BackgroundImageUtils.loadPersonalImage(this, w, h);
            // A failed load leaves the current background unchanged.
            if (backgroundImage != null) {
                panel.setBackgroundDrawable(backgroundImage);
            }

        } else {
            Log.d("MainActivity", "No existe imagen de fondo personalizada");

        }

        panel.invalidate();
        Log.d("MainActivity", "loadBackgroundImage() end");
    }

    private void startCategoriesCrud() {
        Intent i = new Intent(MainActivity.this, CrudCategoryActivity.class);
        i.putExtra("INTENT_MODE", 1);
        startActivity(i);
    }

    private void startListsCrud() {
        // Request code 7 makes onActivityResult re-select the active list or rebuild the drawer.
        startActivityForResult(new Intent(this, CrudListsActivity.class), 7);
    }

    private void startUnitsCrud() {
        Intent i = new Intent(this, CrudUnitsActivity.class);
        i.putExtra(CrudUnitsActivity.MODE_KEY, CrudUnitsActivity.DEFAULT_MODE);
        startActivity(i);
    }

    private void startPreferencesActivity() {
        // Request code 5 makes onActivityResult check for a theme change and reload the
        // background.
        startActivityForResult(new Intent(MainActivity.this, PreferencesActivity.class), 5);
    }

    private void startFeedbackActivity() {
        startActivity(new Intent(MainActivity.this, FeedBackActivity.class));
    }

    private void startHelpActivity() {
        Intent i = new Intent(MainActivity.this, HelpActivity.class);
        i.putExtra(HelpActivity.EXTRA_REVERSED, true);
        startActivity(i);
    }

    /**
     * Applies the theme selected in the preferences to this activity.
     *
     * @return the {@link ThemeColor} with the selected background color.
     */
    private ThemeColor applyThemeFromPreferences(Activity a) {
        ThemeColor c = BackgroundImageUtils.getBackgroundColor(settings);

        if (c != null && !c.equals(ThemeColor.GREEN)) {

            if (c.equals(ThemeColor.BLUE)) {
                setTheme(R.style.BlueTheme);

            } else if (c.equals(ThemeColor.PINK)) {
                setTheme(R.style.PinkTheme);

            }else if (c.equals(ThemeColor.TURQUIOSE)) {
                setTheme(R.style.TurquiseTheme);

            } else {

                setTheme(R.style.RedTheme);
            }
        } else {
            setTheme(R.style.GreenTheme);
        }
        return c;
    }

    private boolean anyFragmentHandlesBack() {
        // Stops at the first handler that returns true; later handlers are not asked.
        for (BackHandler h : backHandlers) {
            if (h.handlesBack()) {
                return true;
            }
        }
        return false;
    }



    private void scheduleReminders() {
        // Deferred 5000 ms; the preference is read when the task runs, so reminders are either
        // scheduled or all cancelled according to the setting at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("program-reminders");
                final AppPreferences prefs = getSettings(MainActivity.this);
                if (prefs.isShowReminders()) {

                    ReminderManager.scheduleNextAlarms(MainActivity.this);

                } else {
                    ReminderManager.cancelAlarms(MainActivity.this);
                }
            }
        }, 5000);
    }

    private void deleteOrphanProducts() {
        Log.d("MainActivity", "Deleting orphan products... ");
        // The count of deleted products is only logged.
        final int nDeleted = productRepository.deleteOrphans();
        Log.d("MainActivity", "Deleted: " + nDeleted);
    }

    /**
     * Returns true only when an import succeeded, in which case DatabaseHelper.prepare runs; any
     * exception is logged and counts as no import.
     */
    private boolean restoreBackupIfNeeded() {
        boolean importedOk = false;

        try {
            // Close the database if it is already open.
            if(DatabaseHelper.isInstantiated()) {
                // The open helper is closed before a file import replaces the database;
                // getInstance(null) is only reached when an instance already exists.
                DatabaseHelper.getInstance(null).close();
            }

            // First execution on this device: import the latest backup if it has not been restored yet.
            if (firstDeviceRun) {
                // On a device's first run the newest backup file found is imported, if the
                // restored flag is not set.
                if (!settings.isBackupRestored()) {
                    DatabaseBackupManager manager = new DatabaseBackupManager(this);
                    File backupFile = manager.getLatestBackup();
                    if (backupFile != null) {

                        Log.d("MainActivity", "Found " + backupFile.getAbsolutePath() + " to import...");
                        importedOk = manager.importDatabase(backupFile.getAbsolutePath());
                        if(importedOk) {
                            Toast.makeText(this, R.string.backup_import_ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.backup_import_error, Toast.LENGTH_LONG).show();
                        }
                        // It has already imported database from backup, set to not show help again.
                        settings.setHelpShowed(true);
                    }

                }
            } else {
                // Check if there are backup to restore and restore it.
                final String backupToRestore = settings.getBackupRestore();
                // Cleared before importing, so a failing restore is not retried on the next
                // launch.
                settings.setBackupRestore(null);
                if (backupToRestore != null) {
                    Log.d("MainActivity", "Restoring BBDD " + backupToRestore);
                    importedOk = new DatabaseBackupManager(this).importDatabase(backupToRestore);
                    if (!importedOk) {
                        String shortName = backupToRestore;
                        // Shortens the path for the error toast: "/sdcard/b/x.db" becomes "x.db",
                        // while "/x.db" (last slash at index 0) or a path ending in "/" is shown
                        // in full.
                        if (!backupToRestore.endsWith("/") && backupToRestore.lastIndexOf("/") > 1) {
                            shortName = shortName.substring(shortName.lastIndexOf("/") + 1);
                        }
                        ActivityUtils.showLongToast(getString(R.string.backup_restore_error) + shortName, MainActivity.this);
                    } else {
                        // After a successful restore the active list is reset to id 0.
                        settings.setListActive(0);
                    }
                }
            }
        } catch(Exception e) {
            Log.e("MainActivity", "Error trying to restore a previous database", e);
        }

        if(importedOk) {
            DatabaseHelper.prepare();
        }

        return importedOk;
    }


    private void reorderCategories() {
        // Only when hasMultipleDefaults reports so: categories are renumbered 0, 1, 2 in the
        // returned order, then category id 0 gets -1. Example: ids 4, 7, 0 get orders 0, 1, 2, and
        // then id 0 becomes -1.
        if (categoryRepository.hasMultipleDefaults(currentListId)) {
            List<Categoria> cats = categoryRepository.getCategoriasForLista(currentListId);
            int i = 0;
            for (Categoria c : cats) {

                categoryRepository.updateOrden(c.getId(), i++);
            }
            categoryRepository.updateOrden(0, -1);
        }
    }



    private boolean checkAndMarkFirstRun() {
        // Reads and sets the same preference, so only the first call returns true; a first-run
        // backup import sets it earlier, making this return false.
        boolean helpShown =  settings.isHelpShowed();

        // First time it is run, the help is shown.
        boolean firstRun = !helpShown;
        if (!helpShown) {
            settings.setHelpShowed(true);
        }
        return firstRun;
    }

    /**
     * Fixed at two pages: position 0 is the main list and position 1 the history.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("MainActivity", "SectionPageAdapter instantiateItem " + position);
            // After recreation the fragment manager hands back existing fragments without calling
            // getItem, so capturing them here keeps the fields pointing at the live pages.
            final Fragment f = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mainFragment = f;
            } else if (position == 1) {
                historyFragment = f;
            }

            return f;
        }

        @Override
        public Fragment getItem(int i) {
            Log.d("MainActivity", "SectionPageAdapter getItem "  + i);
            switch (i) {
                case 0: {
                    Fragment fragment = new MainListFragment();
                    mainFragment = fragment;
                    return fragment;
                }

                case 1: {
                    Fragment fragment = new HistoryFragment();
                    historyFragment = fragment;
                    return fragment;
                }
                default:
            }

            // getCount limits positions to 0 and 1, so this null return is not reached through the
            // pager.
            Log.e("MainActivity", "Invalid fragment position " + i);
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Read on every call from the active list id in preferences, so
                    // notifyDataSetChanged shows a newly selected list's name.
                    return getListRepository(MainActivity.this).getNameById(getSettings(MainActivity.this).getListActive());
                case 1:
                    return getString(R.string.history_title);
            }
            return null;
        }


    }
}
