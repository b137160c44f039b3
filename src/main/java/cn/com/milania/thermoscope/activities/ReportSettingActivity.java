/*
 * Shows a form of report details, fills it from the private preferences file "report_setting" when
 * the screen is created, and writes every field back to that file when the user leaves. onCreate
 * finds the nine text fields, the template checkbox and the two spinners, and loads each from its
 * key. Missing keys fall back to an empty string, index 0, or 1 for the template. The spinner
 * listeners keep the chosen positions in fields. Leaving by the back key, the home arrow or the
 * save menu item runs onBackPressed, which calls saveSharedPreference before the activity
 * finishes. The editor is taken once in onCreate and reused by the save, so onCreate must have run
 * before any save.
 */
package cn.com.milania.thermoscope.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import cn.com.milania.thermoscope.R;

// load setting values from sp and save to sp
public class ReportSettingActivity extends AppCompatActivity {
    private EditText companyName;
    private EditText deviceName;
    private EditText deviceLocation;
    private EditText deviceType;
    private EditText loadCurrent;
    private EditText envTemp;
    private EditText envHum;
    private EditText detectDistance;
    private EditText tester;

    private CheckBox defaultTemplate;
    /**
     * Stored as an int under "templateIndex". A stored value of 1, which is also the default when
     * the key is absent, ticks the checkbox.
     */
    private int templateIndex;

    private Spinner phaseSpinner;
    /**
     * Last position reported by the listener. It is saved alongside the item's text so the next
     * onCreate can restore the selection by index.
     */
    private int phaseSpinnerIndex;
    private Spinner weatherSpinner;
    private int weatherSpinnerIndex;

    private SharedPreferences mSharedPreference;
    /**
     * Single editor created in onCreate; every write in saveSharedPreference goes through it and
     * is persisted together by one commit.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setTitle(R.string.report_setting);
        }
        // Keeps the soft keyboard from opening on its own when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final String[] phaseStringArray = getBaseContext().getResources().getStringArray(R.array.phase_sequence);
        final String[] weatherStringArray = getBaseContext().getResources().getStringArray(R.array.weather);
        // The same file name and key strings are used for loading here and saving below, so a
        // renamed key must be changed in both places or the value resets to its default.
        mSharedPreference = getBaseContext().getSharedPreferences("report_setting", MODE_PRIVATE);
        mEditor = mSharedPreference.edit();
        mEditor.apply();
        companyName = findViewById(R.id.company_name_edit);
        companyName.setText(mSharedPreference.getString("companyName", ""));
        deviceName = findViewById(R.id.device_name_edit);
        deviceName.setText(mSharedPreference.getString("deviceName", ""));
        deviceLocation = findViewById(R.id.device_location_edit);
        deviceLocation.setText(mSharedPreference.getString("deviceLocation", ""));
        deviceType = findViewById(R.id.device_type_edit);
        deviceType.setText(mSharedPreference.getString("deviceType", ""));
        loadCurrent = findViewById(R.id.load_current_edit);
        loadCurrent.setText(mSharedPreference.getString("loadCurrent", ""));
        envTemp = findViewById(R.id.env_temp_edit);
        envTemp.setText(mSharedPreference.getString("envTemp", ""));
        envHum = findViewById(R.id.env_hum_edit);
        envHum.setText(mSharedPreference.getString("envHum", ""));
        detectDistance = findViewById(R.id.detect_distance_edit);
        detectDistance.setText(mSharedPreference.getString("detectDistance", ""));
        tester = findViewById(R.id.tester_edit);
        tester.setText(mSharedPreference.getString("tester", ""));

        phaseSpinner = findViewById(R.id.phase_sequence_spinner);
        weatherSpinner = findViewById(R.id.weather_spinner);

        defaultTemplate = findViewById(R.id.default_template);
        // With the default of 1, a first run shows the checkbox ticked; any other stored value
        // leaves the checkbox as the layout sets it.
        templateIndex = mSharedPreference.getInt("templateIndex", 1);
        if (templateIndex == 1) {
            defaultTemplate.setChecked(true);
        }

        ArrayAdapter<String> phaseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, phaseStringArray);
        phaseSpinner.setAdapter(phaseAdapter);
        phaseSpinnerIndex = mSharedPreference.getInt("phaseSpinnerIndex", 0);
        // The stored index is applied as is, so it must lie within the length of the
        // phase_sequence array.
        phaseSpinner.setSelection(phaseSpinnerIndex);
        phaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is tracked here; the item's text is read from the spinner at
                // save time.
                phaseSpinnerIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> weatherAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, weatherStringArray);
        weatherSpinner.setAdapter(weatherAdapter);
        weatherSpinnerIndex = mSharedPreference.getInt("weatherSpinnerIndex", 0);
        // The stored index must lie within the length of the weather array, as for the phase
        // spinner.
        weatherSpinner.setSelection(weatherSpinnerIndex);
        weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                weatherSpinnerIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            // The home arrow and the save item both go through onBackPressed, so either one saves
            // the form. Returning true below marks every item as handled.
            case R.id.report_setting_save:
                // save report setting values to sharedPreference
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Saving runs before the superclass call finishes the activity.
        saveSharedPreference();
        super.onBackPressed();
    }

    private void saveSharedPreference() {
        mEditor.putString("companyName", companyName.getText().toString());
        mEditor.putString("deviceName", deviceName.getText().toString());
        mEditor.putString("deviceLocation", deviceLocation.getText().toString());
        mEditor.putString("deviceType", deviceType.getText().toString());
        mEditor.putString("loadCurrent", loadCurrent.getText().toString());
        // Stores the label of the selected phase as well as its index, so the text is available
        // without the string array. getSelectedItem needs the adapter to hold at least one item.
        mEditor.putString("phaseSequence", phaseSpinner.getSelectedItem().toString());
        mEditor.putString("envTemp", envTemp.getText().toString());
        mEditor.putString("envHum", envHum.getText().toString());
        mEditor.putString("detectDistance", detectDistance.getText().toString());
        mEditor.putString("weather", weatherSpinner.getSelectedItem().toString());
        mEditor.putString("tester", tester.getText().toString());
        mEditor.putInt("phaseSpinnerIndex", phaseSpinnerIndex);
        mEditor.putInt("weatherSpinnerIndex", weatherSpinnerIndex);

        // The stored template index is set to 1 on every save, whatever the checkbox shows.
        templateIndex = 1;

        mEditor.putInt("templateIndex", templateIndex);

        // commit writes synchronously on this thread, so the values are stored before the activity
        // finishes.
        mEditor.commit();
    }
}
