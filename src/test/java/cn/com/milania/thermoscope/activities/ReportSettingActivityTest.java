/*
 * Runs three rounds against the one report_setting preferences file, which carries over from round
 * to round. Each round opens a fresh ReportSettingActivity and checks that it shows what the round
 * before saved. It then enters new text and spinner positions and leaves by a different way each
 * time: the save item, up, then back. After leaving, every key is read straight from
 * SharedPreferences, so each exit path has to save before it finishes.
 */
package cn.com.milania.thermoscope.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import cn.com.milania.thermoscope.DialogHost;
import cn.com.milania.thermoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportSettingActivityTest {

    /**
     * FIELDS and KEYS are parallel arrays: the edit at index i is saved under KEYS[i], so their
     * order must match.
     */
    private static final int[] FIELDS = {R.id.company_name_edit, R.id.device_name_edit, R.id.device_location_edit,
            R.id.device_type_edit, R.id.load_current_edit, R.id.env_temp_edit, R.id.env_hum_edit,
            R.id.detect_distance_edit, R.id.tester_edit};
    private static final String[] KEYS = {"companyName", "deviceName", "deviceLocation", "deviceType",
            "loadCurrent", "envTemp", "envHum", "detectDistance", "tester"};

    // A11: the fields and spinners are saved to report_setting by the save item, by up and by
    // back, and shown again when the settings are opened next
    @Test
    public void everyWayOutSavesTheSettings() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("report_setting", Context.MODE_PRIVATE);
        // The index of each way is also the round number and the suffix written into the fields,
        // for example "tester2" in round 2.
        String[] ways = {"save", "up", "back"};
        for (int way = 0; way < ways.length; way++) {
            ReportSettingActivity activity = Robolectric.buildActivity(ReportSettingActivity.class).setup().get();
            for (int i = 0; i < FIELDS.length; i++) {
                EditText field = activity.findViewById(FIELDS[i]);
                // Round 0 expects empty fields because nothing has been saved yet. Later rounds
                // expect the previous round's suffix.
                assertEquals(way == 0 ? "" : KEYS[i] + (way - 1), field.getText().toString());
                field.setText(KEYS[i] + way);
            }
            Spinner phase = activity.findViewById(R.id.phase_sequence_spinner);
            Spinner weather = activity.findViewById(R.id.weather_spinner);
            // Round 0 expects the default position 0. Each later round sees (way - 1 + 1) % 3 =
            // way from the round before, for example 2 in round 2.
            assertEquals(way, phase.getSelectedItemPosition());
            // Phase positions go 1, 2, 0 over the rounds, and weather positions go 3, 2, 1.
            phase.setSelection((way + 1) % 3);
            weather.setSelection(3 - way);
            // Lets any posted spinner selection callbacks run before the activity is left.
            DialogHost.idle();
            if (way == 0) {
                shadowOf(activity).clickMenuItem(R.id.report_setting_save);
            } else if (way == 1) {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            } else {
                activity.onBackPressed();
            }

            // The message names the way out, so a failure shows which exit did not save.
            assertEquals(ways[way], true, activity.isFinishing());
            for (String key : KEYS) {
                assertEquals(ways[way], key + way, settings.getString(key, null));
            }
            // Positions 1, 2 and 0 must save the texts B, C and A.
            assertEquals(ways[way], new String[]{"B", "C", "A"}[way], settings.getString("phaseSequence", null));
            assertEquals(ways[way], (way + 1) % 3, settings.getInt("phaseSpinnerIndex", -1));
            // Weather positions 3, 2 and 1 must save Rainy, Overcast and Cloudy, and the index is
            // stored beside each text.
            assertEquals(ways[way], new String[]{"Rainy", "Overcast", "Cloudy"}[way], settings.getString("weather", null));
            assertEquals(ways[way], 3 - way, settings.getInt("weatherSpinnerIndex", -1));
        }
    }
}
