/*
 * Shows countries read from a string resource, sorted by pinyin, with a letter header above the
 * first country of each initial and a column of letter buttons that scroll the list to that
 * initial. onCreate must load and sort mCountries before the adapter and the letter column are
 * built, because both work from positions in that list. Tapping a row returns the country's name
 * under "city" and its English name under "english" with RESULT_OK, then closes the activity.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 国家列表：按首字母排序分组，点选后返回国家名称（city）和英文名称（english）
 */
public class CountryListActivity extends Activity {
    /**
     * Filled and sorted once by loadCountries; the adapter, the row click and the letter buttons
     * all index into it by position, so the positions captured by the letter buttons would point
     * at the wrong countries if the list changed after onCreate.
     */
    private final List<Country> mCountries = new ArrayList<>();
    private ListView mCountryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_country_list);
        loadCountries();

        mCountryList = (ListView) findViewById(R.id.lv_country);
        mCountryList.setAdapter(new CountryAdapter());
        mCountryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches mCountries because the adapter serves the list in the same
                // order.
                Country country = mCountries.get(position);
                Intent intent = new Intent();
                intent.putExtra("city", country.getName());
                intent.putExtra("english", country.getEnglish());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        initLetters((LinearLayout) findViewById(R.id.mllv_country_letter));
    }

    /**
     * lm_countries：每个国家一项，以“;”分隔，每项为“名称|拼音|英文名称”
     */
    private void loadCountries() {
        // An item that does not split into exactly three parts is skipped, e.g. an empty item
        // between two semicolons or one missing its English name.
        for (String item : getString(R.string.lm_countries).split(";")) {
            String[] parts = item.trim().split("\\|");
            if (parts.length == 3) {
                // Pinyin is upper-cased so that the sort, the row headers and the letter column
                // all use the same initial whatever case the resource used.
                mCountries.add(new Country(parts[0], parts[1].toUpperCase(), parts[2]));
            }
        }
        // Sorts on the pinyin string alone; Collections.sort is stable, so countries with equal
        // pinyin keep their resource order.
        Collections.sort(mCountries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getPinYin().compareTo(b.getPinYin());
            }
        });
    }

    /**
     * 右侧字母索引，点字母跳到该字母的第一个国家
     */
    private void initLetters(LinearLayout letterList) {
        // Initials arrive in sorted order, so comparing each with the previous one adds one button
        // per distinct initial; e.g. pinyin AOMEN, AODALIYA, BAXI gives button A for position 0
        // and button B for position 2.
        String last = "";
        for (int i = 0; i < mCountries.size(); i++) {
            final String letter = mCountries.get(i).getPinYin().substring(0, 1);
            if (letter.equals(last)) {
                continue;
            }
            last = letter;
            // Copied to a final local so each listener keeps the position of its own letter's
            // first country, not the loop's final value.
            final int position = i;
            TextView tvLetter = new TextView(this);
            tvLetter.setText(letter);
            tvLetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCountryList.setSelection(position);
                }
            });
            letterList.addView(tvLetter);
        }
    }

    private class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.lm_list_item, parent, false);
            }
            Country country = mCountries.get(position);
            String letter = country.getPinYin().substring(0, 1);
            TextView tvAlpha = (TextView) convertView.findViewById(R.id.item_alpha);
            // A header shows only on the first row of each initial; recycled views need the
            // visibility set both ways, otherwise a reused header row would keep its letter shown.
            boolean first = position == 0 || !mCountries.get(position - 1).getPinYin().startsWith(letter);
            tvAlpha.setVisibility(first ? View.VISIBLE : View.GONE);
            tvAlpha.setText(letter);
            ((TextView) convertView.findViewById(R.id.item_name)).setText(country.getName());
            return convertView;
        }
    }
}
