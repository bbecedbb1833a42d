package es.britevan.tulista;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import app.database.DatabaseHelper;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's Robolectric tests: each test gets a new application, so the app's singletons, which keep the
 * previous test's context and database, are dropped (and the folders and job schedulers that library classes cache) after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Play services read the manifest's meta-data once per process and keep it, also a value that an earlier test's
     * background work read with that test's finished application; each test reads it again from its own application.
     */
    @Before
    public void readPlayServicesMetaData() throws Exception {
        Field read = com.google.android.gms.common.internal.zzae.class.getDeclaredField("zzb");
        read.setAccessible(true);
        read.set(null, false);
        com.google.android.gms.common.internal.zzae.zzb(RuntimeEnvironment.getApplication());
    }

    @After
    public void dropSingletons() throws Exception {
        if (DatabaseHelper.isInstantiated()) {
            DatabaseHelper.getInstance(MainApplication.getAppContext()).close();
        }
        clear(ProductDbAdapter.class, "instance");
        clear(AppPreferences.class, "instance");
        // FileProvider keeps the folders of the first application it served.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // JobIntentService keeps the job scheduler of the first application it enqueued work in.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
