package es.britevan.tulista;

import app.prefs.AppPreferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * This is a numeric keypad. When EXTRA_PRICE is present it uses price mode with the configured
 * decimals. Otherwise it uses units mode with 3 decimals.
 */
public class PriceKeyPadActivity extends Activity {
	
	//número de decimales permitidos
	private int decimals;
	
	//separador decimal según la configuración regional
	private String decimalSeparator = ".";
	
	//almacenar el valor en forma de string (para poder eliminar un elemento por un lado y mostrar por otro)
	private StringBuilder value;
	
	private boolean hasDecimalPoint = false; //indica si ya se ha introducido el separador decimal
	private int decimalDigits; //número de decimales almacenado
	private boolean isPriceMode = false; //indica si se está introduciendo un precio
	private boolean freshInput = true; //Indica si se acaba de cargar el activity, para poder introducir nuevos valores borrando lo existente
	
	//la pantalla donde mostrar los datos
	private TextView display;
	
	public static String EXTRA_PRICE = "PRICE";
	public static String EXTRA_UNITS = "UNITS";
	
	private AppPreferences settings = null;
	
	private static boolean DEBUG = true;


	public void acceptClick(View view) {
		
		Intent resultData = getIntent();
		// The locale separator may be a comma, and Float.valueOf accepts only '.', so commas are
		// replaced before parsing.
		String value = display.getText().toString().replace(",", "."); //para poder hacer el parse y evitar errores!!
		
		resultData.putExtra(EXTRA_PRICE, Float.valueOf(value));
		resultData.putExtra(EXTRA_UNITS, Float.valueOf(value));
		
        setResult(RESULT_OK, resultData);
        finish();
		
	}
	
	public void addValueClick(View view) {
		
		Button b = (Button) view;

		String s = b.getText().toString(); 
		appendValue(s);
	}
	
	
	private void appendValue(String text) {

		// Outside price mode, the first key after opening replaces the preloaded value instead of
		// appending to it.
		if(!isPriceMode && freshInput) {
			value = new StringBuilder();
			
			//iniciar los decimales
			decimalDigits = 0;
			hasDecimalPoint = false;
		}
		
		// Input is capped at 10 characters, and the separator counts toward that limit.
		if(value.length() < 10) {
			//evitar añadir más decimales de los necesarios
			if(decimals == 0) {
				value.append(text);
			}else {
				// Once decimalDigits reaches decimals, further keys are ignored. The counter only
				// grows for keys typed after the separator.
				if(decimalDigits < decimals && value.length() < 10) {
					if(hasDecimalPoint) {
						decimalDigits++;
					}
					
					// A lone "0" is replaced by the next digit, so "0" then "5" gives "5", while
					// "0" then the separator gives "0,".
					if(value.toString().equals("0") && !text.equals(decimalSeparator)) {
						value = new StringBuilder();
					}
					
					value.append(text);
				}
			}
			
			//actualizar el valor en la pantalla
			updateDisplay();
		}
		
		freshInput = false;
	}
	
	private void deleteLastValue() {

		int i = value.length() - 1;
		
		// With two or more characters, the last one is removed and the counters are adjusted. With
		// one character, everything resets and shows "0". When empty (i == -1), only the display
		// is refreshed.
		if(i > 0) {
			
			if(decimalSeparator.equals(String.valueOf(value.charAt(i)))) {
				hasDecimalPoint = false;
			}
			
			//sobreescribir los decimales (si procede)
			if(hasDecimalPoint) {
				decimalDigits--;
			}
			
			value.deleteCharAt(i);
			
		}else if(i == 0) {
			value = new StringBuilder();
			display.setText("0");
			
			decimalDigits = 0;
			hasDecimalPoint = false;
		}
		
		updateDisplay();
		
		freshInput = false;

		
	}
	
	private void updateDisplay() {
		
		if(value.length() > 0) {
			display.setText(value);
		}else {
			display.setText("0");
		}
	}
	
	
	public void removeLastValueClick(View view) {

		deleteLastValue();		
	}
	
	public void clearValueClick(View view) {

		value = new StringBuilder();
		
		if(isPriceMode) {
			// In price mode, zero is shown at the configured scale, for example "0.00" with 2
			// decimals.
			BigDecimal b = BigDecimal.ZERO.setScale(decimals, BigDecimal.ROUND_HALF_UP);		
			display.setText(b.toPlainString());
		}else {
			display.setText("0");

		}
		
		hasDecimalPoint = false;
		decimalDigits = 0;
	}
	
	public void comaValueClick(View view) {
		if(decimals == 0) {
			//no necesitará coma
			return;
		}else {
			if(!isPriceMode && freshInput) {
				value = new StringBuilder();
				
				//iniciar los decimales
				decimalDigits = 0;
				hasDecimalPoint = false;
			}
			
			
			// An empty value gets a leading "0" before the separator, so the display reads "0," or
			// "0.".
			if(value.toString().length() == 0) {
				appendValue("0" + decimalSeparator);
				freshInput = false;
			}else {
				if(!hasDecimalPoint) {
					appendValue(decimalSeparator);

				}
			}
			
			// This is set after appendValue, so typing the separator itself does not count as a
			// decimal digit.
			hasDecimalPoint = true;
			
			updateDisplay();
		}

	}
	
	public void cancelClick(View view) {
		
        setResult(Activity.RESULT_CANCELED);
        finish();
        
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DEBUG) Log.d("PriceKeyPadActivity", "onCreate()...");
		
		setContentView(R.layout.activity_price_key_pad);
		
		settings = AppPreferences.getInstance(this);
		
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(); 
        decimalSeparator = String.valueOf(dfs.getDecimalSeparator());
        ((Button)findViewById(R.id.btnComa)).setText(decimalSeparator);
        
		//cargar valor y número de decimales (instanciar el objeto correspondiente al precio si se introduce, o unidad si es un valor distinto)
        BigDecimal dec;
        if(getIntent().hasExtra(PriceKeyPadActivity.EXTRA_PRICE)){
        	// new BigDecimal(float) takes the exact binary value, for example 1.1f is
        	// 1.10000002384…. setScale with HALF_UP rounds it back to the wanted decimals.
        	dec = new BigDecimal(getIntent().getFloatExtra(PriceKeyPadActivity.EXTRA_PRICE, 0));
        	decimals = settings.getNumberOfDecimals();
        	isPriceMode = true;
        	
        }else {
        	dec = new BigDecimal(getIntent().getFloatExtra(PriceKeyPadActivity.EXTRA_UNITS, 0));
        	decimals = 3;
        }
        
        dec = dec.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        
        String stringValue = "";
        
        // Zero or negative values start empty and display as "0".
        if(dec.floatValue() > 0) {
	        // String.format uses the default locale, so its separator matches decimalSeparator. A
	        // trailing separator followed only by zeros is stripped, so "3.00" becomes "3" while
	        // "3.50" stays.
	        stringValue = String.format("%." + decimals + "f",  dec.floatValue()); 
	        
	        //ajustar el valor
	        if(decimalSeparator.equals(".")) {
		        stringValue = stringValue.replaceFirst("([\\.]+[0]+)$","");
	        }else {
		        stringValue = stringValue.replaceFirst("([,]+[0]+)$","");
	        }

        }
        
        value = new StringBuilder(stringValue);
		
		display = (TextView)findViewById(R.id.txtPriceKeyPadDisplay);
		
		//obtener información de los dígitos (se va actualizando)
        int i = value.indexOf(decimalSeparator);
        hasDecimalPoint = i >= 0;
        decimalDigits = 0;
        
        if(hasDecimalPoint) {
        	decimalDigits = value.length() - i - 1;
        }
		
		updateDisplay();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
}
