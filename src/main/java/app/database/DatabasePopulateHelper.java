/*
 * Fills the database with starter rows read from a localized XML asset whose insert elements each
 * hold one SQL statement. openDataSource picks the asset by the default locale's language.
 * populateDefaultData runs all its statements against a list id, while populateUnitsIfEmpty runs
 * only the unit inserts at the head of the file, and only when no units exist. Both get the
 * writable database through the shared DatabaseHelper and log any failure instead of throwing.
 */
package app.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for populating data in database. Populates also unit table.
 */
public abstract class DatabasePopulateHelper {

    private static String logTag = "DatabasePopulateHelper";
    
    /**
     * Executes every insert statement of the XML stream, replacing '#' with the given id (0 when null).
     */
    private static void executeInserts(SQLiteDatabase db, InputStream is, Integer id) throws IOException, ParserConfigurationException,
             SAXException {
        if (is != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(is);

            NodeList list = doc.getElementsByTagName("insert");
            // Every '#' in a statement marks the list id; with a null id it becomes 0, and with id
            // 5 each '#' becomes 5.
            String newId = String.valueOf(0);
            if (id != null) {
                newId = String.valueOf(id);
            }

            Log.d(logTag, "Inserting products and categoreis in DDBB: " + list.getLength());
            for (int i = 0; i < list.getLength(); ++i) {
                Node n = list.item(i);
                // Elements with no text child have nothing to run and are skipped.
                if (n.getChildNodes().getLength() > 0 ) {
                    try {
                        // Each statement runs on its own: a failing one is logged and the loop
                        // goes on, so one bad row does not stop the rest.
                        db.execSQL(n.getFirstChild().getNodeValue().replaceAll("#", newId));
                    } catch (SQLException e) {
                        Log.w(logTag, e);
                    } catch (DOMException e) {
                        Log.w(logTag, e);
                    }
                }
            }
        }
    }

    /**
     * Executes the leading unit inserts of the XML stream, stopping at the first other statement.
     */
    private static void insertUnits(SQLiteDatabase db, InputStream is) throws IOException, ParserConfigurationException,
    SAXException {
        if (is != null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(is);

            NodeList list = doc.getElementsByTagName("insert");
            
            // Elements come in document order, so unit inserts must lead the asset. Anything after
            // the first other statement is ignored, even if it inserts units.
            for (int i = 0; i < list.getLength(); ++i) {
                Node n = list.item(i);
                if (n.getChildNodes().getLength() > 0 ) {
                    try {
                        String v = n.getFirstChild().getNodeValue();
                        // The prefix test is exact, including case and spacing, so a unit insert
                        // written differently ends the loop.
                        if (v.startsWith("INSERT INTO UNIDAD")) {
                            db.execSQL(v);
                        } else {
                            break;
                        }
                    } catch (SQLException e) {
                        Log.w(logTag, e);
                    } catch (DOMException e) {
                        Log.w(logTag, e);
                    }
                }
            }
        }
    }
    
    /**
     * Opens the SQL data asset matching the default locale, English otherwise.
     */
    private static InputStream openDataSource(Context ctx) throws IOException {
        Log.d(logTag, "loadDataSource ");
                    
        try {
            Locale currentLocale = Locale.getDefault();

            Log.d(logTag, "Locale " + currentLocale);

            // getLanguage gives the bare language code, so the equals test decides the match; each
            // supported language maps to an asset named after its code.
            if (currentLocale.getLanguage().equals("es") || currentLocale.getLanguage().startsWith("es_")) {
                Log.d(logTag, "Loading data in Spanish ");
                return ctx.getResources().getAssets().open("sql_es.xml");

            } else if (currentLocale.getLanguage().equals("ca") || currentLocale.getLanguage().startsWith("ca_")) {
                Log.d(logTag, "Loading data in Catalan ");
                return ctx.getResources().getAssets().open("sql_ca.xml");

            } else if (currentLocale.getLanguage().equals("fr") || currentLocale.getLanguage().startsWith("fr_")) {
                Log.d(logTag, "Loading data in French ");
                return ctx.getResources().getAssets().open("sql_fr.xml");

            } else if (currentLocale.getLanguage().equals("it") || currentLocale.getLanguage().startsWith("it_")) {
                Log.d(logTag, "Loading data in Italian ");
                return ctx.getResources().getAssets().open("sql_it.xml");

            } else if (currentLocale.getLanguage().equals("pt") || currentLocale.getLanguage().startsWith("pt_")) {
                Log.d(logTag, "Loading data in Portuguese ");
                return ctx.getResources().getAssets().open("sql_pt.xml");

            } else if (currentLocale.getLanguage().equals("ru") || currentLocale.getLanguage().startsWith("ru_")) {
                Log.d(logTag, "Loading data in Russian");
                return ctx.getResources().getAssets().open("sql_ru.xml");

            } else if (currentLocale.getLanguage().equals("nl") || currentLocale.getLanguage().startsWith("nl_")) {
                Log.d(logTag, "Loading data in Dutch (Netherlands)");
                return ctx.getResources().getAssets().open("sql_nl.xml");

            } else if (currentLocale.getLanguage().equals("de") || currentLocale.getLanguage().startsWith("de_")) {
                Log.d(logTag, "Loading data in German");
                return ctx.getResources().getAssets().open("sql_de.xml");

            } else {
                Log.d(logTag, "Loading in default language English ");
                return ctx.getResources().getAssets().open("sql.xml");
            }
        } catch (IOException e) {
            Log.e(logTag, "Error loading resource. Loading default sql.xml ", e);
            Log.d(logTag, "Loading default, en. ");
            return ctx.getResources().getAssets().open("sql.xml");
        } 
    }


    /**
     * Populate default data in sql.xml in database 
     */
    public static void populateDefaultData(Context ctx, Integer listId) {
        try {
            // Getting the database through the helper first makes sure the schema is created or
            // upgraded before the inserts run.
            SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
            InputStream is = openDataSource(ctx);
            executeInserts(db, is, listId);
            is.close();
        } catch (Exception e) {
            Log.e(logTag, "Error loading loading default data from sql.xml ", e);
        }
    }

    /**
     * Populate units when table is empty
     */
    public static void populateUnitsIfEmpty(Context ctx) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
            UnitDbAdapter adapter = new UnitDbAdapter(ctx);
            // Units are loaded only when the count is zero or less, so repeated calls do not add
            // the same units twice.
            if (adapter.countUnits()<=0) {
                InputStream is = openDataSource(ctx);
                insertUnits(db, is);
                is.close();
            }
        } catch (Exception e) {
            Log.e(logTag, "Error while creating units.", e);
        }
    }



}
