/*
 * Shows and edits the preferences held in AppPreferences: checkboxes for backups, reminders,
 * subtotal, titles and ads, two radio groups for text size and decimals, a personal background
 * image, and the theme. onCreate reads the settings, applies the theme before inflating the
 * layout, sets the checkbox states and attaches the radio listeners, and onResume then checks the
 * radio buttons from the stored values. Handlers write each change to the settings at once, and
 * several of them call MainActivity.requestContentRefresh so the main list redraws. The image
 * picker and the theme selector report back through onActivityResult under request codes 1 and 2.
 */
package es.britevan.tulista;

import app.prefs.AppPreferences;
import app.prefs.ReminderManager;
import app.shoplist.text.BackgroundImageUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class PreferencesActivity extends FragmentActivity {
	
	private final String tag = "PreferencesActivity";
	
	/**
	 * Set in onCreate before any other method reads it, so every handler and listener below can
	 * use it without a null check.
	 */
	private AppPreferences settings = null;
	
	/**
	 * Both groups are bound in onCreate and filled in onResume, so their listeners already exist
	 * when the stored value is first checked.
	 */
	private RadioGroup textSizeGroup = null;
	private RadioGroup decimalsGroup = null;
	
	/**
	 * Procesa una imagen para aplicarla como imagen de trabajo
	 * 
	 * @param imageLocation	Uri de la imagen seleccionada por el usuario 
	 */
	private void handleBackgroundImage(Uri imageLocation) {
		
		Log.d(tag, "Procesando background selected");
		
		BackgroundImageUtils.savePersonalImage(this, imageLocation);

	}
	
	
	/**
	 * The stored text size maps to a button: -1 gives rdZa, 0 gives rdAz and 2 gives rdTimeAsc.
	 * Any other value, including 1, gives rdTimeDesc.
	 */
	private void checkTextSizeRadio() {
		int textSize = settings.getTextSize();
		
		// Besides the mapping in the Javadoc, this check runs in onResume after the listener is
		// attached, so it fires setTextSizeListener whenever the selection changes and writes the
		// mapped value back; a stored 5 shows rdTimeDesc and is rewritten as 1.
		switch (textSize) {
		case -1:
			textSizeGroup.check(R.id.rdZa);
			break;
		case 0:
			textSizeGroup.check(R.id.rdAz);
			break;
		case 2:
			textSizeGroup.check(R.id.rdTimeAsc);
			break;
		default:
			textSizeGroup.check(R.id.rdTimeDesc);
			break;
		}
	}
	
	private void checkDecimalsRadio() {
		int decimals = settings.getNumberOfDecimals();
		
		// 0 checks rdNoDecimals and 2 checks rdTwoDecimals, while any other value, such as 1,
		// checks rdThreeDecimals; the listener then stores 3, so after the first resume the
		// setting is always 0, 2 or 3.
		switch (decimals) {
		case 0:
			decimalsGroup.check(R.id.rdNoDecimals);
			break;
		case 2:
			decimalsGroup.check(R.id.rdTwoDecimals);
			break;
		default:
			decimalsGroup.check(R.id.rdThreeDecimals);
			break;
		}
		
	}
	
	private void setDecimalsListener() {
		// The stored value must match checkDecimalsRadio, and the refresh request follows every
		// write so the main list shows prices with the new number of decimals.
		decimalsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if(checkedId == R.id.rdNoDecimals) {
		        	settings.setNumberOfDecimals(0);
		        }else if(checkedId == R.id.rdTwoDecimals) {
		        	settings.setNumberOfDecimals(2);
		        }else {
		        	settings.setNumberOfDecimals(3);
		        }
		        
		        //solicitar notificar para actualizar
		        MainActivity.requestContentRefresh();
		    }
		});
	}
	
	/**
	 * These values must match checkTextSizeRadio: rdZa -1, rdAz 0, rdTimeDesc 1, anything else 2.
	 */
	private void setTextSizeListener() {
		textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        if(checkedId == R.id.rdZa) {
		        	settings.setTextSize(-1);
		        }else if(checkedId == R.id.rdAz) {
		        	settings.setTextSize(0);
		        }else if(checkedId == R.id.rdTimeDesc) {
		        	settings.setTextSize(1);
		        }else {
		        	settings.setTextSize(2);
		        }
		        
		        MainActivity.requestContentRefresh();
		    }
		});
	}
	
	private void startImagePicker() {
		//seleccionar una imagen desde la galería
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1 routes the picked image to case 1 in onActivityResult.
		startActivityForResult(photoPickerIntent, 1);
	}
	
	
	/**
	 * Aplica el tema según el color de fondo configurado
	 * 
	 * @param a	Referencia a la actividad
	 * @return	Color de fondo asignado, en caso de que necesitara ser accedido
	 */
	private BackgroundImageUtils.ThemeColor applyTheme(Activity a) {
		// Must run before setContentView in onCreate, because setTheme only affects views inflated
		// after it. A null colour falls back to the green theme, and any colour not listed gets
		// listsTheme_big.
		BackgroundImageUtils.ThemeColor tc = BackgroundImageUtils.getBackgroundColor(settings);
    	
    	// apply the theme before setting the content
    	if(tc == null || tc.equals(BackgroundImageUtils.ThemeColor.GREEN)) {
    		setTheme(R.style.listsTheme);
    	}else if(tc.equals(BackgroundImageUtils.ThemeColor.BLUE)){
    		setTheme(R.style.listsTheme_blue);
    	}else if(tc.equals(BackgroundImageUtils.ThemeColor.PINK)){
    		setTheme(R.style.listsTheme_pink);
    	}else if(tc.equals(BackgroundImageUtils.ThemeColor.TURQUIOSE)){
    		setTheme(R.style.listsTheme_turquoise);
    	}else{
    		setTheme(R.style.listsTheme_big);
    	}    
    	
    	return tc;
	}
	
	private void openThemeSelector() {
		//abrir el selector de temas
		Intent themeIntent = new Intent(this, ThemeSelectorActivity.class);
		// Request code 2 routes the selector's result to case 2 in onActivityResult.
		startActivityForResult(themeIntent, 2);
	}
	
	
	private void removeBackgroundImage() {
		
		// The personal image is deleted first, and the main list fragment is then flagged so that
		// it restores its default background.
		BackgroundImageUtils.deletePersonalImage(this);
		
		//avisar para cambiar la imagen
		MainListFragment.markBackgroundForRestore();

	}
	
	public void automatedBackupClick(View view) {
		//desmarcar activado o inactivado
		 CheckBox checkBox = (CheckBox)view;
		 
		 Log.d(tag, "Change automate dBackup to " + checkBox.isChecked());
		 
		 //cambiar la configuración
		 settings.setAutoBackups(checkBox.isChecked());

	}
	
	public void changeImageClick(View view) {
		
		Log.i(tag, "Change image");

		//desmarcar activado o inactivado
		 CheckBox checkBox = (CheckBox)view;
		 
		 // The checkbox is already in its new state here, so checked means the user wants a new
		 // image and unchecked means the current one should be removed.
		 if(checkBox.isChecked()) {
			 //seleccionar imagen
			 startImagePicker();
		 }else {
			 //se debe borrar la imagen existente
			 removeBackgroundImage();
		 }
	}
	
	public void changeThemeClick(View _view) {
		Log.i(tag, "Change theme");
				
		openThemeSelector();
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        Log.i(tag, "requestCode " + requestCode +" resultCode " + resultCode);
        
        switch(requestCode) { 
        	
        // The URI is read only when the picker returns RESULT_OK; with any other result the intent
        // may be null and nothing is saved.
        case 1:
             if(resultCode == RESULT_OK){  
                 Uri selectedImage = imageReturnedIntent.getData();
                 handleBackgroundImage(selectedImage);
             }
             break;
             
        case 2:             
        	// The new theme only takes effect once the activities are recreated, so the user is
        	// told a restart is needed and this screen closes.
        	if(resultCode == RESULT_OK){    
        		//indicar al usuario y cerrar la ventana actual
        		Toast msg = Toast.makeText(getApplicationContext(), getString(R.string.info_restart_required), Toast.LENGTH_SHORT);
        		msg.setGravity(Gravity.CENTER, 0, 0);
        		msg.show();
        		
        		finish();
        	}
        	break;

        default:
        	// Any other request codes go to the superclass, which lets fragments receive their own
        	// results.
        	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        	break;
        } 
    }
	
	
    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(tag, "onCreate...");
        
    	settings = AppPreferences.getInstance(this);
        
        applyTheme(this);
        
        setContentView(R.layout.activity_preferences); 
        
        //asignar el valor inicial de la pantalla
        CheckBox chkBackground = (CheckBox)findViewById(R.id.chkBackground);
        
        // The checkbox is only ever set to true here; when there is no personal image it keeps the
        // state the layout gives it.
        if(BackgroundImageUtils.hasPersonalImage(this)) {
        	chkBackground.setChecked(true);
        }
        
        ((CheckBox)findViewById(R.id.chkAutomaticBackup)).setChecked(settings.isAutoBackups());
        ((CheckBox)findViewById(R.id.chkShowReminders)).setChecked(settings.isShowReminders());
        ((CheckBox)findViewById(R.id.chkShowSubtotal)).setChecked(settings.isShowSubtotalMain());
        ((CheckBox)findViewById(R.id.chkShowTitles)).setChecked(settings.isShowMainListHeads());
        
        textSizeGroup = (RadioGroup)findViewById(R.id.sortRadioGroup); 
        decimalsGroup = (RadioGroup)findViewById(R.id.orderRadioGroup);
        
        ((CheckBox)findViewById(R.id.chkShowAds)).setChecked(settings.isShowAds());

        // The listeners are attached before any radio button is checked, so the checks in onResume
        // store values and request a refresh.
        setDecimalsListener();
       	setTextSizeListener();
	}
    
    
    @Override
    protected void onResume() {
    	super.onResume();

    	checkDecimalsRadio();
    	checkTextSizeRadio();

    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	public void reminderClick(View view) {
        Log.i(tag, "Change reminder configuration");
        
        boolean checked = ((CheckBox)view).isChecked();
        settings.setShowReminders(checked);
        
        // Turning reminders on schedules the next alarms right away, and turning them off cancels
        // those already scheduled, so the alarms always follow the new setting.
        if(checked) {
        	ReminderManager.scheduleNextAlarms(this);
        }else {
        	ReminderManager.cancelAlarms(this);
        }
        
    }
	
	public void subtotalClick(View view) {
		Log.i(tag, "Change subtotal configuration");
		
		boolean checked = ((CheckBox)view).isChecked();
				
        settings.setShowSubtotalMain(checked);
        
        //solicitar notificar para actualizar
        MainActivity.requestContentRefresh();
	}
	
	public void titlesClick(View view) {
		Log.i(tag, "Change titles configuration");

		boolean checked = ((CheckBox)view).isChecked();
				
        // Changing the list headings alters the main list layout, so a content refresh is
        // requested just as it is for the subtotal.
        settings.setShowMainListHeads(checked);
		
        //actualizar la lista
        MainActivity.requestContentRefresh();
	}
	
	/**
	 * Accede la lista con copias de seguridad de elementos
	 */
	public void viewBackupClick(View view) {
		Log.i(tag, "View backup list");
		
		// Opens the backup list on top of this screen without waiting for a result.
		Intent i = new Intent(this, BackupListsActivity.class);
		startActivity(i);
	}

	
   
}
