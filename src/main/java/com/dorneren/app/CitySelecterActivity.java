/*
 * Reads the province/city rows and the hot cities from DBManager once, in onCreate, and both
 * adapters work on those in-memory lists. A tap in the hot-city grid or in the city list goes to
 * selectCity. selectCity saves the name, resets MainActivity's tab index and finishes with the
 * result.
 */
package com.dorneren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.cityselecter.DBManager;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the city the app works in: hot cities in the list's header, then every city of the region
 * database under its province. The choice is saved as the pref dorneren_city, returned in the
 * result extra cityname, and shown by a new home tab when MainActivity comes back.
 */
public class CitySelecterActivity extends Activity {
	private ListView list_city;
	/**
	 * Each entry is {province, city}: getView uses [0] as the heading and [1] as the name. Rows of
	 * one province must be next to each other for their heading to appear only once.
	 */
	private List<String[]> cities = new ArrayList<String[]>();
	private List<String> hotCities = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selecter);

		findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView text_current_city = (TextView) findViewById(R.id.text_current_city);
		String current = Utils.getAppSaveInfo(getApplicationContext(), "dorneren_city");
		text_current_city.setText(getString(R.string.city_current,
				Utils.isEmpty(current) ? getString(R.string.base_unknown) : current));

		// Both lists are read in full before closeDatabase, so the adapters never touch the
		// database.
		DBManager dbManager = new DBManager(this);
		cities = dbManager.getCityList();
		hotCities = dbManager.getHotCityList();
		dbManager.closeDatabase();

		list_city = (ListView) findViewById(R.id.list_city);
		View header = getLayoutInflater().inflate(R.layout.head_city_list, list_city, false);
		NoScrollGridView id_gv_remen = (NoScrollGridView) header.findViewById(R.id.id_gv_remen);
		id_gv_remen.setAdapter(new HotCityAdapter());
		id_gv_remen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectCity(hotCities.get(position));
			}
		});
		// The header is added as not selectable, so the list's own listener ignores it and the
		// grid inside handles its own taps.
		list_city.addHeaderView(header, null, false);
		list_city.setAdapter(new CityAdapter());
		list_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count the header. With one header, position 1 is cities[0],
				// and the header's position gives -1, which the range check skips.
				int index = position - list_city.getHeaderViewsCount();
				if (index >= 0 && index < cities.size()) {
					selectCity(cities.get(index)[1]);
				}
			}
		});
	}

	private void selectCity(String name) {
		Utils.setAppSaveInfo(getApplicationContext(), "dorneren_city", name);
		// The home tab reads the city when it is built: MainActivity builds it again on resuming.
		MainActivity.BOTTOM_INDEX = 0;
		Intent data = new Intent();
		data.putExtra("cityname", name);
		setResult(RESULT_OK, data);
		finish();
	}

	private class HotCityAdapter extends BaseAdapter {
		public int getCount() {
			return hotCities.size();
		}

		public String getItem(int position) {
			return hotCities.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the text is set on every call and a recycled view never keeps an
			// old city.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_remen_city, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.id_tv_cityname);
			name.setText(getItem(position));
			return convertView;
		}
	}

	private class CityAdapter extends BaseAdapter {
		public int getCount() {
			return cities.size();
		}

		public String[] getItem(int position) {
			return cities.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_city_selecter, parent, false);
			}
			TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
			TextView name = (TextView) convertView.findViewById(R.id.id_tv_cityname);
			String[] city = getItem(position);
			// The province heads its first city.
			if (position == 0 || !city[0].equals(getItem(position - 1)[0])) {
				// Visibility is set both ways because a recycled row may have shown a heading. For
				// rows {A,x},{A,y},{B,z}, A appears above x, nothing above y, and B above z.
				catalog.setVisibility(View.VISIBLE);
				catalog.setText(city[0]);
			} else {
				catalog.setVisibility(View.GONE);
			}
			name.setText(city[1]);
			return convertView;
		}
	}
}
