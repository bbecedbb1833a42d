package es.britevan.tulista;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.prefs.AppPreferences;
import app.shoplist.text.BackgroundImageUtils;
import app.shoplist.text.BackgroundImageUtils.ThemeColor;

/**
 * Lists the theme colours; a tap stores the choice and closes the screen, with RESULT_OK when
 * the theme changed.
 */
public class ThemeSelectorActivity extends Activity {

    // Titles in the order of ThemeColor.values(): GREEN, BLUE, PINK, TURQUIOSE, CARBON.
    private static final String[] TITLES = { "Green", "Blue", "Pink", "Turquoise", "Carbon" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppPreferences prefs = AppPreferences.getInstance(this);
        final ThemeColor current = BackgroundImageUtils.getBackgroundColor(prefs);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeColor chosen = ThemeColor.values()[position];
                if (chosen != current) {
                    BackgroundImageUtils.setBackgroundColor(prefs, chosen);
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        setContentView(list);
    }
}
