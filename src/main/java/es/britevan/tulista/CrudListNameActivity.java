package es.britevan.tulista;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.database.ListDbAdapter;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

/**
 * Editor Nombre de Lista
 *	
 *	Actividad con la intención de captar el nombre de una lista
 * 	tanto para una recien creada como para la que ya se este editando
 */

public class CrudListNameActivity extends Activity
{
	// permite saber si el nombre pasado es el mismo que el introducido
	private String originalName = null;
	private EditText nameInput = null;
	private ListDbAdapter listDao = null;
	
	
	/**
	 * Obtiene el nombre original si lo hay y lo carga
	 * en el nameInput.
	 * 
	 * @param savedInstanceState Data bundle con el nombre inicial.
	 * @return Siempre false.
	 */
	private boolean loadInitialName(Bundle savedInstanceState)
	{
		// Verificar datos serializados
		originalName = null == savedInstanceState ? null : (String) savedInstanceState.getSerializable("nombre");
        // A name from saved state is replaced whenever the intent has extras, even if they carry
        // no "nombre".
        if( originalName != null )
        {
        	Log.d("activity","El nombre estaba serializado: "+originalName);
        }        
        // El bundle pasado en Intent
		Bundle extras = getIntent().getExtras();
		if( extras != null)
		{
			originalName = extras.getString( "nombre" );
			Log.d("activity","El Nombre recibido en el bundle: "+originalName);
		}
		if( originalName != null )
		{
			nameInput.setText( originalName );
		}
		return false;
	}
	
	/**
	 * Inicializa la vista y carga el nombre inicial.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityCrudListName);
       	nameInput = (EditText)findViewById(ResourceId.listNameInput);
       	listDao = new ListDbAdapter(this);     	
        loadInitialName( savedInstanceState );
    }
    
    
    /**
     *  Listener aceptar
     */
	public void acceptClick(View v)
	{
		Log.d("CrudListNameActivity","Acceptado nombre...");
		boolean exist = false;
		String listName = nameInput.getText().toString();
		// An empty name is ignored. The database is checked for duplicates only when the name
		// differs from originalName; an unchanged name is returned as it is.
		if( !"".equals(listName))
		{
			// Si ha habido cambio en el nombre comprobamos si el nuevo existe en la bd
			if(!listName.equals(originalName))
			{
				Cursor cursor = listDao.queryByName( listName );
				// Any matching row counts as a duplicate. The activity stays open and shows the
				// toast.
				if( (cursor != null ) && (cursor.getCount() > 0) )
				{
					exist = true;
				}
				if(cursor!=null)
				{
					cursor.close();
				}
			}
			if(!exist)
			{
				Intent returnIntent = new Intent();
				// The caller reads the accepted name under the key "nombre".
				returnIntent.putExtra("nombre", listName);
				setResult(RESULT_OK, returnIntent);
				super.finish();	
			}
			else
			{
				// Toast indicando que no se puede crear una lista que ya existe.
				Toast toast = Toast.makeText(getApplicationContext(), getString(StringRes.listNameExists), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}		
	}
	
	
	/**
	 *	Listener cancelar
	 */
	public void cancelClick(View v)
	{
		Log.d("CrudListNameActivity","Cancelando edit nombre...");
		setResult(RESULT_CANCELED);
		super.finish();	
	}
	
	
	@Override
    protected void onStart() 
	{
        super.onStart();
    }

    
    @Override
    protected void onStop()
    {
      super.onStop();
    }
}
