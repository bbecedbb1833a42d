package es.britevan.tulista;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.terlici.dragndroplist.DragNDropCursorAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import yuku.ambilwarna.AmbilWarnaDialog;

import app.database.CategoriaDbAdapter;
import app.database.ListDbAdapter;
import app.database.ProductDbAdapter;
import app.prefs.AppPreferences;
import app.shoplist.text.ActivityUtils;
import app.shoppinglist.Animations;
import app.shoppinglist.Drawables;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.ResourceMenu;
import app.shoppinglist.StringRes;

/**
 * Activity para editar, insertar borrar y ordenar las categorías de
 * productos de una lista.
 * Se le pasa un INTENT_MODE (0 o 1).
 * @see DragNDropListView
 * @see EditCategoryFragment
 * @see ConfirmDialogFragment
 *
 */
public class CrudCategoryActivity 
	extends AppCompatActivity 
	implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
				EditCategoryFragment.CategoryListener, View.OnClickListener,
				ConfirmDialogFragment.ConfirmationListener, DragNDropListView.OnItemDragNDropListener
{
	private static boolean debug;
		
	// id del grupo de categorias a manejar
	private long listId = -1;
	private AppPreferences session = null;
	//Datos y controles de la vista
    private CategoriaDbAdapter categoryDao;		// Recurso de la bd para manejar las categorias
    private ProductDbAdapter productCategoryDao;
    private DragNDropCursorAdapter listAdapter; // Adaptador para mostrar las categorias en un ListView
	private Button cancelButton = null;
    private Button saveButton = null;
    private EditText nameInput;
    private Button colorButton = null;
    private View colorPreview;
    // Lista de categorias que soporta ordenación.
    private DragNDropListView listView=null;
    // Modo de la actividad recibido en INTENT_MODE.
    private int mode = 0;
    // Indica si al cargar se vuelve al final del listado
    private boolean scrollToEnd = false;
    private int selectedColor = -1;
    // Id de la categoria a editar
    private long editCategoryId = 0;
    // Id de la categoria a eliminar
    private long deleteCategoryId = 0;
    // Shake para que el usuario se de cuenta de que debe introducir el nombre.
    private Animation shake = null;
    // Detectar que ha habido movimiento de categorias
    private boolean hasMoved = false;
    // Título con el nombre de la lista
    private TextView title = null;
    // Mensaje de lista sin categorias en modo 1
    private TextView emptyMsg = null;

    
    /**
     * Configura el listener del botón Cancel.
     */
	private void bindCancelButton()
	{
		// With unsaved drag moves, cancelling goes through onBackPressed so the user chooses to
		// save or discard; otherwise the activity closes with RESULT_CANCELED and no extras.
		cancelButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v)
			{
				if(hasMoved)
				{
					// Se ordenó algo y se quiere guardar pero no se ha guardado.
					onBackPressed();
				}
				else
				{
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					finish();
				}
			}
		});
	}
    
    
    /**
     * Configura el listener del botón Color.
     */
    private void bindColorButton()
    {
    	colorButton.setOnClickListener(new View.OnClickListener() 
    	{
            public void onClick(View v) 
            { 	
            	showColorDialog();	
               // The keyboard is hidden so it does not stay over the color picker.
               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(colorButton.getWindowToken(), 0);
    		}
    	});
    }
    
    
    /**
     * Crea el adaptador para el cursor de categorias.
     * Muestra las categorias con los colores correspondientes.
     * Además configura los botones ordenar, editar y borrar.
     * 
     * @param c El adaptador con el cursor de categorias
     */
    private DragNDropCursorAdapter createCategoryAdapter( Cursor c )
    {
        // Campos del cursor a mapear
        String[] fromFieldNames = new String [] { "_id", "color", "nombre", "_id", "_id" };
        // Ids Campos de vista a mapear datos del cursor
        int[] toViewIds = new int[] { ResourceId.dragHandle, ResourceId.categoryColor, ResourceId.categoryName, ResourceId.editButton, ResourceId.deleteButton };
    	// Construir el adaptador de esta vista
        DragNDropCursorAdapter myAdapter = new DragNDropCursorAdapter(
        		this, 
        		Layouts.categoryRow,
        		c, 
        		fromFieldNames, 
        		toViewIds,
        		ResourceId.dragHandle
        );
        // Añadir mapeado y formatos personalizados.
        myAdapter.setViewBinder( new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                // Returning true means this binder has set the view and the adapter applies no
                // default binding. The drag handle is mapped to "_id" only so it reaches this
                // branch; no text is set on it.
                if(view.getId() == ResourceId.dragHandle)
                {
                	// Es el icono de arrastre
                	if(mode == 0)
                	{
                		// En modo 0 no se muestra el icono de arrastre
                		view.setVisibility(View.GONE);
                	}
                       return true;
                }
                else if(view.getId() == ResourceId.categoryColor)
                {
                	// The color column holds a packed ARGB int, used directly as the background.
                	view.setBackgroundColor( cursor.getInt( columnIndex ) );
                    return true;
                }
                else if(view.getId() == ResourceId.categoryName)
                {        	
                	String name = cursor.getString( columnIndex );                	
                	// Category 0 is the general category: its name comes from string resources
                	// instead of the stored "nombre", and it never gets edit or delete buttons.
                	long catId = cursor.getInt( cursor.getColumnIndexOrThrow("_id"));
                    if(catId == 0)
                    {
                    	name = getString( StringRes.generalCategory );
                    }                	
                	// Es el texto de la categoría, no hay que formatear nada
                	((TextView)view).setText( name );
                    return true;
                }
                else if(view.getId() == ResourceId.editButton)
                {
                	long id = cursor.getInt( columnIndex );                	
                	if( 0 == id)
                	{
                		view.setVisibility(View.GONE);
                	}
                	else
                    {
                		view.setVisibility(View.VISIBLE);
                    	// The tag is stored as an Integer because onClick unboxes it with
                    	// (Integer). A Long here would make that cast throw.
                    	view.setTag( (int)id );
                    	view.setOnClickListener(CrudCategoryActivity.this);
                    }
                    return true;
                }
                else if(view.getId() == ResourceId.deleteButton)
                {
                	// En modo 0 el botón de borrar no ocupa espacio
                	if(mode == 0)
                	{
                		// INVISIBLE alone would still reserve the button's space, so margins and
                		// size are zeroed to collapse it in mode 0.
                		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        				mlp.setMargins(0, 0, 0, 0);
        				mlp.height = 0;
        				mlp.width = 0;
        				view.setVisibility( View.INVISIBLE );
                	}
                	else
                	{
                		long id = cursor.getInt( columnIndex ); 
                		if( 0 == id)
                    	{
                    		view.setVisibility(View.GONE);
                    	}
                    	else
                        {
                        	view.setVisibility(View.VISIBLE);
                        	view.setTag( (int)id );
                        	view.setOnClickListener(CrudCategoryActivity.this);
                        }
                	}
                	return true;
                }
                // Unhandled views fall back to the default SimpleCursorAdapter binding.
                return false;
            }
        });        
	    return myAdapter;
    }
    
    
    /**
     * Configura el boton de guardar.
     */
	private void bindSaveButton()
	{
		saveButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v)
			{
				String name = nameInput.getText().toString();
				
				if(!"".equals(name))
				{
					// The pending drag order is saved before inserting, because the reload swaps
					// in a fresh cursor and unsaved on-screen moves would be lost.
					saveCategoryOrder();
					categoryDao.insertCategoria( selectedColor, 0, name, listId);
					nameInput.setText("");
					// -1 is 0xFFFFFFFF, opaque white. It is the same default used for the preview
					// in onCreate.
					selectedColor = -1;
					updatePreviewColor(selectedColor);
					// Colapsar el teclado
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
					reloadCategories();
				}
				else
				{
					// Hacer un temblor para informar al usuario de que hay que dar un nombre a la categoria
					nameInput.startAnimation( shake );
				}
			}
		});
	}
	
	
    /**
     * Lanza el loader y rellena el adaptador.
     */
	private void reloadCategories()
	{
        //Recargar el gestor de loaders
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        // Si no hay categorias mostrar un cartel que lo informe.
        updateEmptyState();
	}

	
    private void loadShakeAnimation()
    {
        // Load shake animation
        shake = AnimationUtils.loadAnimation(this, Animations.shake);	
    }
	
    
    /**
     * Configura y muestra el dialogo de selección de color.
     */
    private void showColorDialog()
    { 
        // The picker opens on the currently chosen color, white (-1) if none was picked.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() 
        {
            public void onOk(AmbilWarnaDialog dialog, int color) 
            {
            	selectedColor = color;
            	updatePreviewColor(color);
            }
                    
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }
        });
        dialog.show();
    }
    
    
    /**
     * Manda de vuelta a la ventana de llamada la categoria seleccionada.
     * 
     * @param id
     * 		Id de la categoria
     * @param name
     * 		Nombre de la categoria
     * @param color
     * 		Color de la categoria
     */
    private void returnSelectedCategory( long id, String name, int color  )
    {
    	// The result keys match the cursor column names "_id", "nombre" and "color".
    	Bundle b = new Bundle();
    	b.putLong("_id", id);
    	b.putString("nombre", name);
    	b.putInt("color", color);
    	Intent returnIntent = new Intent();
		returnIntent.putExtras( b );
		setResult(RESULT_OK, returnIntent);
		finish();
    }
    
    
    private void updatePreviewColor(int color)
    {
    	// The drawable is mutated before recoloring so the change does not spread to other
    	// drawables loaded from the same resource.
    	GradientDrawable gd = (GradientDrawable) ContextCompat.getDrawable(this, Drawables.colorPreviewBackground);
    	//Refleja el cambio de color
		if(gd != null)
		{
			gd.mutate();
			gd.setColor(color);
	    	colorPreview.setBackground(gd);
		}
    }
    
    
    /**
     * En modo 1 muestra el mensaje de vacío si la lista no tiene
     * categorías, o el listado si las tiene.
     */
	private void updateEmptyState()
	{
		// Only mode 1 toggles the empty message. This query is separate from the loader's cursor
		// and is closed here.
		if(mode == 1)
        {
        	Cursor c = categoryDao.queryCategoriasOfLista( listId );
        	c.moveToNext();
        	if(c.getCount() > 0)
        	{
        		emptyMsg.setVisibility(View.GONE);
        		listView.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		emptyMsg.setVisibility(View.VISIBLE);
        		listView.setVisibility(View.GONE);
        	}
        	c.close();
        }
	}
	
	
	/**
	 * Cuando se va a guardar se fija el orden de las categorias
	 * según su posición en el listado.
	 */
	private void saveCategoryOrder()
	{
		ActivityUtils.showShortToast(StringRes.orderSaved ,this);
		// Order values follow list position starting at 1. For example, three rows get 1, 2 and 3.
		for( int i = 0; i < listAdapter.getCount(); i++)
		{
			long id = listAdapter.getItemId(i);
			// Category 0 is then forced to -1, overriding any position value it received in the
			// loop.
			categoryDao.updateOrden( id, (i+1));
		}
		// La categoria 0 recibe el orden -1
		categoryDao.updateOrden(0, -1);
		// Se deberán actualizar las listas:
		MainListFragment.setReloadOnResume( true );
		HistoryFragment.setNeedsRefresh( true );
		// Clearing the flag stops back and cancel from asking to save again.
		hasMoved = false;
	}

	
    /**
	 * Recibe los datos de la categoria editada.
	 * @param categoryName Nombre de la categoria.
	 * @param categoryColor Color de la categoria.
	 */
    @Override
	public void onAccept( String categoryName, int categoryColor )
	{
		if( !"".equals( categoryName )  )
		{
			// An empty name leaves the category unchanged and skips the reload. Unsaved drag moves
			// are saved first, because the reload swaps in a fresh cursor and would lose them.
			if( hasMoved )
			{
				saveCategoryOrder();
			}
			categoryDao.updateCategoria( editCategoryId, categoryColor, null, categoryName );
			//Recargar el gestor de loaders
	        reloadCategories();
		} 
	}
    
    
    @Override
    public void onEditCancelled()
    {
    }
    
    
    /**
     * Recibe confirmación de borrado de una categoria.
     */
     @Override
	public void onConfirm()
    {
		// Zero means no delete is pending, and it is also the general category, so only positive
		// ids are deleted.
		if(deleteCategoryId > 0)
		{
			categoryDao.deleteCategoria(deleteCategoryId);
			// Los productos de la categoria eliminada pasan a la categoria 0
			productCategoryDao.replaceCategory( deleteCategoryId, 0);
			deleteCategoryId = 0;
			// Saving the order also flags the main and product lists to reload on resume.
			saveCategoryOrder();
			reloadCategories();
		}
	}
    
     
     /**
      * Clearing the pending id makes a later onConfirm do nothing.
      */
     @Override
     public void onConfirmCancelled()
     {
    	 // Se rechaza el borrado
    	 deleteCategoryId = 0;
     }

     
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if( debug )
		{	
			Log.d("CrudCategoryActivity", "onCreate...");
		}
		setContentView(Layouts.activityCrudCategory);
		session = AppPreferences.getInstance(this);
		// An edit dialog reopened after a rotation still edits the category it was opened for.
		if( savedInstanceState != null )
		{
			editCategoryId = savedInstanceState.getLong("editCategoryId");
		}
        // Hook to the list
     	listView = (DragNDropListView)findViewById(android.R.id.list);
		// A layout without android.R.id.list fails here at startup instead of failing later on a
		// null list.
		if ( listView == null )
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'R.id.list'");
		// Recuperar el grupo de categorias de esta lista
		listId = session.getListActive();
		title = (TextView)findViewById( ResourceId.listTitle );
		// Color preview
		colorPreview = findViewById(ResourceId.colorPreview);
		// The preview starts at -1, matching the default selectedColor.
		updatePreviewColor(-1);
		// Name Input
		nameInput = (EditText)findViewById(ResourceId.nameInput);
		// Buttons
		saveButton = (Button) findViewById( ResourceId.saveButton );
		cancelButton = (Button) findViewById( ResourceId.cancelButton );
		colorButton = (Button) findViewById(ResourceId.colorButton);
		emptyMsg = (TextView) findViewById(ResourceId.emptyMessage);
		categoryDao = new CategoriaDbAdapter( this );
		productCategoryDao = ProductDbAdapter.getInstance( this );
		
		ListDbAdapter db = new ListDbAdapter( this );
		String name = db.getNameById( listId );
		String titleText = getString( StringRes.categoriesOfList , name);
        title.setText( titleText );
        // ListView items.
		listView.setOnItemClickListener(this);
		// Recuperar el modo a través del intent
		if( getIntent().hasExtra("INTENT_MODE") )
		{
			// Without the extra the mode stays 0. In mode 0 a tapped category is returned to the
			// caller and the new-category panel is shown. In mode 1 taps are ignored and the drag
			// handles and delete buttons are shown.
			mode = getIntent().getIntExtra("INTENT_MODE", 0);
		}	
		if( mode == 0 )
        {
			findViewById( ResourceId.newCategoryPanel ).setVisibility(View.VISIBLE);
		}
		// Listener del boton save
		bindSaveButton();
		bindColorButton();
		bindCancelButton();

		loadShakeAnimation();
		
		// The adapter starts with no cursor. The loader supplies one through swapCursor.
		listAdapter = createCategoryAdapter( null );
		listView.setDragNDropAdapter(listAdapter);		
		listView.setOnItemDragNDropListener(this);
		// Ejecuta el loader
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("editCategoryId", editCategoryId);
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Every resume restarts the loader, so on first start it runs both after initLoader and
		// here.
		reloadCategories();
	}
	
	
	/**
	 * Muestra el menú contextual de categoría.
	 */
	@Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
       super.onCreateContextMenu(menu, v, menuInfo);
       menu.setHeaderTitle( StringRes.categoryMenuTitle );
       //Inflate this menu
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(ResourceMenu.categoryMenu, menu);
    }

	
	/**
	 * Captura el evento de seleccionar un item de menú.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return super.onContextItemSelected(item);
    }
	
	
	public void onItemClick(AdapterView l, View v, int position, long id)
    {
       if(debug)
       {  
    	   Log.d("CrudCategoryActivity", "onItemClick(): Se selecciona categoria "+id+" para el actual producto.");
       }
       // Mode 1 ignores taps. Mode 0 returns the tapped category.
       switch( mode )
        {	
			case 1:
			
			break;
				
			
			case 0:
			{
				// A null or empty query result returns nothing and leaves the activity open.
				Cursor cursor = categoryDao.queryById(id);
		        if( cursor != null )
		        {
		        	if(cursor.moveToFirst())
		        	{
		        		 String nombre=cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
		        		 int color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
		        		 returnSelectedCategory( id, nombre, color );
		        	}
		        	cursor.close();
		        }
			}
			break;
        }
    }


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
        return new CursorLoader(this)
        {
            @Override
            public Cursor loadInBackground()
            {
                // This branch picks the query by mode. updateEmptyState only runs in mode 1 and
                // checks the same query.
                if( mode == 0 )
                {
                	return categoryDao.queryCategoriasForLista( listId );
                }
                else
                {
                	return categoryDao.queryCategoriasOfLista( listId );
                }
            }
        };
    }
    

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		updateCategoryCursor( loader, data );
	}

	  
	public void updateCategoryCursor(Loader<Cursor> loader, Cursor data) 
	{
		// A null or already closed cursor is not swapped in, and the list keeps its previous data.
		if( data != null && !data.isClosed() )
        {
			listAdapter.swapCursor(data);
        	if( scrollToEnd )
        	{
        		listView.setSelection( listView.getCount() - 1);
        		scrollToEnd = false;
        	}
        }
		else
		{
		    Log.w("CrudCategoryActivity","Cursor invalid after finish category load.");
		}
	}

    
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// The adapter drops its cursor reference when the loader resets.
		listAdapter.swapCursor(null);
	}
	

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id){
	}

	
	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
	    Log.d("CrudCategoryActivity", "Item Droped "+ id + " from "+startPosition + " to "+endPosition);
	    // Any drop counts as a change, even one back to the starting position.
	    hasMoved = true;
	}
	
	
	/**
	 * Si se ha ordenado y no guardado pide confirmación de salida.
	 */
	public void onBackPressed()
	{
		if(debug)
		{
			Log.d("CrudCategoryActivity", "onCustomBackPressed");
		}
		if(hasMoved)
		{
			// Modal no guardar el orden?
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(CrudCategoryActivity.this);
			mAlertDialog.setTitle(StringRes.unsavedOrderTitle);
			mAlertDialog.setNegativeButton(StringRes.discard, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// Calling super skips this override, so the dialog is not shown again.
					CrudCategoryActivity.super.onBackPressed();
					return;
				}
			});

			mAlertDialog.setPositiveButton(StringRes.save, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Saving runs before the activity closes, so the order is stored first.
					saveCategoryOrder();
					CrudCategoryActivity.super.onBackPressed();
					return;
				}
			});
			mAlertDialog.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Eventos capturados por botones del layout, manda mensaje con el id de categoria.
	 */
	public void onClick(View v) 
	{
		// Si es el botón me borrar invocar Confirmación
		if( v.getId() == ResourceId.deleteButton)
		{
			// The tag was set as an Integer in the view binder, only for ids other than 0.
			int id = (Integer)v.getTag();
			if( id != 0 && id > 0)
			{
				deleteCategoryId = id;
				ConfirmDialogFragment frag = new ConfirmDialogFragment(  );
				frag.show(getSupportFragmentManager() , "confirmation-dialog");
			}
			else
			{
				ActivityUtils.showLongToast(StringRes.categoryNotDeletable, this);
			}
		}
		else if( v.getId() == ResourceId.editButton)
        {
			int id = (Integer)v.getTag();
			if(debug)
			{
				Log.d("CrudCategoryActivity","Editando categoria "+id );
			}
			// The id is kept because onAccept reports only the name and color.
			editCategoryId = id;
			EditCategoryFragment frag = new EditCategoryFragment();
			Bundle args = new Bundle();
			args.putLong("ARG_CATEGORY_ID", editCategoryId);
			frag.setArguments( args );
        	FragmentManager fm = this.getSupportFragmentManager();
            frag.show(fm, "Edit-Category");
        }
	}
}
