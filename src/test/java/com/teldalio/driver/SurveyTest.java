/*
 * Tests for the survey text-question fragment and for the prefix filters of the city and country
 * adapters. The fragment test hosts the fragment in a bare AppCompatActivity and checks the bound
 * title and saved answer. It then edits the answer field and collects each answer the fragment
 * reports through its change callback. The adapter test builds models with Gson and runs each
 * Filter through the helper at the end, which waits for the asynchronous result before item counts
 * are read.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.teldalio.driver.models.datamodels.City;
import com.teldalio.driver.models.datamodels.CountryList;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.CityAdapter;
import adapters.CountryListAdapter;
import app.survey.text.SurveyTextQuestionFragment;
import backend.Host;
import models.SurveyQuestion;

public class SurveyTest extends AppTestBase {

    @Test
    public void textQuestionShowsTitleAndSavedAnswerAndReportsEachEdit() {
        SurveyQuestion question = new SurveyQuestion("How was the pickup?");
        question.setAnswer("Fine");
        List<String> reported = new ArrayList<>();
        // The callback records the answer held by the changed question at each report, so the list
        // shows the order of edits.
        SurveyTextQuestionFragment fragment = SurveyTextQuestionFragment.newInstance(false, question,
                changed -> reported.add(changed.getAnswer()));
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so requireView() works on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertEquals("How was the pickup?", ((TextView) fragment.requireView().findViewById(R.id.tvSurveyQuestionTitle)).getText().toString());
        EditText answer = fragment.requireView().findViewById(R.id.etSurveyAnswer);
        assertEquals("Fine", answer.getText().toString());
        // The fragment starts watching the field 200 ms after binding; the prefilled answer is not reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, reported.size());

        answer.setText("Quick");
        answer.setText("   ");
        // Every edit is reported, including a whitespace-only one.
        assertEquals(Arrays.asList("Quick", "   "), reported);
        assertEquals("   ", question.getAnswer());
        // The question keeps the raw blank text, while the fragment's own getAnswer gives null for
        // it.
        assertNull(fragment.getAnswer());
    }

    @Test
    public void cityAndCountryListsFilterByTypedPrefix() {
        Gson gson = new Gson();
        ArrayList<City> cities = new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"full_city_name\":\"San Jose\"}", City.class),
                gson.fromJson("{\"full_city_name\":\"Port San Luis\"}", City.class),
                gson.fromJson("{\"full_city_name\":\"santa Fe\"}", City.class)));
        CityAdapter cityAdapter = new CityAdapter(cities);
        // The match is case-insensitive and only at the start: "SAN" matches San Jose and santa
        // Fe, but not Port San Luis, so 2 items remain.
        filter(cityAdapter.getFilter(), "SAN");
        assertEquals(2, cityAdapter.getItemCount());
        filter(cityAdapter.getFilter(), "zzz");
        // "zzz" matches nothing, yet the count stays 2, so an empty result leaves the previous
        // list in place.
        assertEquals(2, cityAdapter.getItemCount());
        filter(cityAdapter.getFilter(), "");
        // An empty query brings back all 3 cities.
        assertEquals(3, cityAdapter.getItemCount());

        ArrayList<CountryList> countries = new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"country_name\":\"India\",\"country_phone_code\":\"+91\"}", CountryList.class),
                gson.fromJson("{\"country_name\":\"Iceland\",\"country_phone_code\":\"+354\"}", CountryList.class),
                gson.fromJson("{\"country_name\":\"France\",\"country_phone_code\":\"+33\"}", CountryList.class)));
        CountryListAdapter countryAdapter = new CountryListAdapter(countries);
        // "ic" matches only Iceland; India fails at its second letter.
        filter(countryAdapter.getFilter(), "ic");
        assertEquals("Iceland", countryAdapter.getCountryLists().get(0).getCountryName());
        assertEquals(1, countryAdapter.getItemCount());
    }

    private static void filter(android.widget.Filter filter, String text) {
        // Holds the count passed to the FilterListener. It starts at -1 because a real count is
        // never negative, which lets the wait tell "published" apart from "not yet".
        int[] matches = {-1};
        filter.filter(text, count -> matches[0] = count);
        // The result of the wait is not asserted; a timeout just leaves the older list for the
        // caller's checks.
        Host.runUntil(() -> matches[0] >= 0);
    }
}
