package es.britevan.tulista;

import analytics.Analytics;
import analytics.AnalyticsTracker;
import app.shoppinglist.SharedDefaults;
import util.FileUtils;
import app.prefs.AppPreferences;
import app.shoplist.text.ActivityUtils;
import app.shoplist.text.PermissionUtils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Contiene unas preferencias globales, y configuraciones para la aplicación
 * Es un singleton y me asegura que, desde cualquier clase, puedo acceder a un contexto
 */
public class MainApplication extends Application {
	
	/**
	 * Referencia a la aplicación, para ser accedida en cualquier activity 
	 */
	private static Application instance = null;
	
	
	/**
	 * Seguimiento con google analytics
	 */
	private AnalyticsTracker tracker = null;

	
	/**
	 * Paquete de la aplicación
	 */
	public static String packageName;
	
	/**
	 * Versión de la aplicación 
	 */
	public static String versionName = "";
	
	/**
	 * Ruta a la carpeta de "files" de la aplicación.
	 * La ruta variará entre uso interno y uso de memoria externa
	 */
	public static String filesPath;
	
	/**
	 * Path hacia la carpeta de "cache" de la aplicación
	 */
	public static String cachePath;
	
	/**
	 * Referencia a las preferencias de la aplicación
	 */
	private AppPreferences preferences;
	
	private static boolean debug = false;
	
	
	/**
	 * The tracker is built on the first call and kept in the field, so later calls return the same
	 * tracker with the same settings.
	 */
	public AnalyticsTracker getTracker() {
		if(tracker == null) {
			if(debug) {
				Log.d("MainApplication", "Tracker instance is null. Creating googleAnalytics and Tracker. Getting instance of GoogleAnalytics...");
			}

			//generar el tracker para GA
			Analytics googleAnalytics = Analytics.getInstance(this);
			googleAnalytics.setContext(this);

			if(debug) {
				Log.d("MainApplication", "Creating a new Tracker with xml configuration...");
			}
			// The tracker settings come from the R.xml.tracker resource.
			tracker = googleAnalytics.newTracker(R.xml.tracker);

			tracker.setEnabled(true);
			tracker.setAutoActivityTracking(true); 
		}
		
		return tracker;
	}
	
	
	/**
	 * Obtiene la versión de sqlite configurada actualmente.
	 * 
	 * @return	Versión de sqlite, o "Unknow" si hay cualquier problema 
	 */
	private String getSqliteVersion() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// This value is returned unchanged when opening or querying fails, or when the query gives
		// no row.
		String version = "Unknow";
		
		try {
			// ":memory:" opens a temporary SQLite database in memory, so nothing is written to
			// disk just to read the version.
			db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
			cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);

			if (cursor != null) {
				if(cursor.moveToNext()) {
					version = cursor.getString(0);
				}
				
				cursor.close();
			}
		} catch(Exception ex) {
			Log.w("MainApplication", "Unexpected error determining SQLite version", ex);
		}finally{
			// Each close has its own guard, so an exception from one does not skip the other. This
			// includes a null reference when opening failed.
			try { cursor.close(); } catch(Exception e) { } 
			try { db.close(); } catch(Exception e) { }
		}
		
		return version;
	}


	/**
	 * Obtiene el contexto global de la aplicación 
	 * @return	Contexto
	 */
	public static Context getAppContext() {
		
		// This returns null until onCreate has stored the instance, and callers must allow for
		// that.
		if(MainApplication.instance == null) {
			
			Log.w("TAG", "Application static instance is null!");
			return null;
		}else {
			
			return MainApplication.instance.getApplicationContext();
		}
	}
	
	/**
	 * Obtiene las preferencias globales de la aplicación.
	 * @return	Preferencias de la aplicación
	 */
	public static AppPreferences getPreferences() {
		// This passes getAppContext(), which is null before onCreate runs.
		return AppPreferences.getInstance(getAppContext());
	}
	
	
	/**
	 * Crea la ruta a la caché de la aplicación y la carpeta en el sistema si no existe 
	 */
	private void createCacheDir() {
		//generar ruta a caché y carpeta
		MainApplication.cachePath = getAppContext().getCacheDir().getPath();
		
		// The cache path comes from getAppContext(), so this only works after onCreate has set the
		// instance.
		File f = new File(MainApplication.cachePath);
		if(!f.exists()) {
			f.mkdirs();
		}
	}
	
	
	/**
	 * Crea la ruta inicial en el sistema de archivos si es necesario
	 * <p>
	 * Buscará en la tarjeta sd (externa), o usará la interna si no tiene la primera.
	 * 
	 * @throws IOException si falla la migración de los archivos
	 */
	private void prepareFolders() throws IOException {
		
		// The folder name is the last segment of the package name. For example,
		// "es.britevan.tulista" gives "tulista", which maps to "TuLista". With no dot,
		// lastIndexOf gives -1 and substring(0) keeps the whole name.
		int i = MainApplication.packageName.lastIndexOf('.');
		
		String dirName = MainApplication.packageName.substring(i + 1);
		
		if(dirName.equals("tulistapro")) {
			dirName = "TuListaPro";
		}else if(dirName.equals("tulista")) {
			dirName = "TuLista";
		}else {
			Log.w("MainApplication", "Unexpected package last name " + dirName);
		}
		
		File mainFolder = null;
		
	    boolean mExternalStorageAvailable = false;

	    String state = Environment.getExternalStorageState();

	    // Only MEDIA_MOUNTED counts as usable external storage. Every other state uses internal
	    // storage.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = true;
	    } else {
	    	Log.d("MainApplication", "No external storage found. Using internal.");
	    	mExternalStorageAvailable = false;
	    }
		
		if(mExternalStorageAvailable) {
			File oldPath = Environment.getExternalStorageDirectory();
			
			Log.d("MainApplication", "Environment.getExternalStorageDirectory(). [Old path] AbsolutePath: " + oldPath.getAbsolutePath());
			Log.d("MainApplication", "[Old path] Writable: " + oldPath.canWrite());
			
			//ruta posible con los datos accesibles
			if(oldPath.canWrite()) {
				// This block only logs the legacy folder contents. Any error here is logged and
				// does not stop startup.
				try {
					File oldLegacyFolder = new File(oldPath, dirName);
					
					if(oldLegacyFolder.exists()) {
						//leer datos de ruta anterior
						String[] children = oldLegacyFolder.list();
						Log.d("MainApplication", "Number of files: " + children.length);
						
						for (int ii = 0; ii < children.length; ii++) {
							Log.d("MainApplication", "File " + children[ii]);
						}
					}else {
						Log.d("MainApplication", "Old working folder does not exist: " + oldLegacyFolder.getAbsolutePath());
					}
				}catch(Exception ex) {
					Log.w("MainApplication", "Something was wrong even with permissions to work with legacy directory", ex);
				}
			}
			
			//ruta actual para hacer la migración (si es posible)
			File newPath = getExternalFilesDir(null);
			File newFilesPath = null;
			
			// getExternalFilesDir can return null when shared storage is not available, and the
			// internal files directory is used then.
			if(newPath != null) {
				Log.d("MainApplication", "Context.getExternalFilesDir(null). [New path] AbsolutePath: " + newPath.getAbsolutePath());
				newFilesPath = newPath;
			}else {
				Log.w("MainApplication", "Context.getExternalFilesDir(null). Return null!!. Using internal files then...");
				newFilesPath = getFilesDir();
			}
			
			//migrar si es necesario 
			if(!preferences.isFilesMigrated() && oldPath.canWrite()) {
				Log.d("MainApplication", "::: Migrating files to new path... :::");
				File legacyDir = new File(oldPath, dirName);
				
				if(legacyDir.exists()) {
					FileUtils.copy(legacyDir, newFilesPath);
					
					Log.d("MainApplication", "Deleting old path " + legacyDir);
					
					FileUtils.deleteRecursive(legacyDir);
				}
				
				// The flag is set even when there was no legacy folder, so migration is not
				// attempted on later launches. While the old storage path is not writable it stays
				// unset, and a later launch migrates.
				preferences.setFilesMigrated(true);
			}
			
			//asignar definitivamente las rutas
			mainFolder = newFilesPath;
			
			// Crear el directorio de imágenes si es necesario
			File picturesDir = new File(mainFolder, SharedDefaults.picturesFolder);
			if(!picturesDir.exists()) {
				picturesDir.mkdirs();
			}
		}else {
			//generar la ruta a los datos en modo interno
			boolean check = false;
			
			// Internal mode uses a named subfolder of getFilesDir(). External mode uses the files
			// directory itself.
			mainFolder = new File(getFilesDir(), dirName);
			
			if(!mainFolder.exists()) {
				check = mainFolder.mkdirs();
			}else {
				check = true;
			}
			
			// Crear el directorio de imágenes si es necesario
			File picturesDir = new File(mainFolder, SharedDefaults.picturesFolder);
			// The pictures folder is created only when the main folder exists or was just created.
			if(!picturesDir.exists() && check) {
				picturesDir.mkdirs();
			}
		}
			
		// filesPath is assigned only here, so it stays null if prepareFolders throws first.
		MainApplication.filesPath = mainFolder.getAbsolutePath();
	}
	
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MainApplication", "====================== Creating =======================");
		
		// This must be set before getAppContext() is used on the next line.
		MainApplication.instance = this; //para que se pueda acceder a la instancia desde todo el programa
		MainApplication.packageName = MainApplication.getAppContext().getPackageName();
		
		// preferences must be assigned before prepareFolders, which reads and sets the migration
		// flag.
		preferences = AppPreferences.getInstance(this.getApplicationContext());
		
		
		//obtener el numero de versión
		try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName keeps "" when the package lookup fails.
            MainApplication.versionName = pInfo.versionName;
            
            Log.d("MainApplication", "Version name: " + MainApplication.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
        	Log.w("MainApplication", "Unexpected error getting version name.");
        }
		
		//datos de sqlite (información útil)
		Log.d("MainApplication", "SQLite version: " + getSqliteVersion());
		
		Log.d("MainApplication", "Permission granted to write files: " + PermissionUtils.hasStoragePermission(this));
		
		// This runs after the instance is set because createCacheDir goes through getAppContext().
		createCacheDir();
		
		//preparar las carpetas de la aplicación y parar si ha ocurrido algún error
		try {
			prepareFolders();
			
		} catch (IOException e) {
			Log.e("MainApplication", "Error preparing folders!!!!!", e);
			ActivityUtils.showShortToast("Error creating folders: " + e.getMessage(), this.getApplicationContext());

			try {
				// The pause leaves time for the toast to be seen before the process exits.
				Thread.sleep(2000);
			} catch (InterruptedException e1) { }
			
			System.exit(0);
		}
		
	}
	
	
	
}
