/*
 * Lets the user pick a place on an AMap map and returns its address to the calling activity. The
 * inherited run() or a map tap sets selectLat/selectLng and calls doSearchQuery, which draws a
 * marker and circle and starts an asynchronous POI search within 1000 metres. onPoiSearched fills
 * lists and the AddressAdapter. Tapping a list row stores selectpoint and selecttitle and starts
 * reverse geocoding through getAddress. onRegeocodeSearched then packs the province, city,
 * district, street, title, formatted address and coordinates into the result with code 101 and
 * finishes, while back and the header button finish with the same code and empty values.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as its own POI search, geocode and map-click listener, so all three kinds of
 * asynchronous result arrive in the methods below.
 */
public class SelectAddressActivity extends BaseActivity implements
        PoiSearch.OnPoiSearchListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapClickListener {

    private ListView listView;
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private PoiResult poiResult;
    private Marker mapMarker;
    private List<PoiItem> poiItems;
    private AMap aMap;
    private AddressAdapter adapter;
    private GeocodeSearch geocoderSearch;
    private MapView mMapView;
    private ImageView btn_history;
    private TextView head_title;
    /**
     * Coordinates of the point searched around; overwritten by run() and by every map tap, and
     * read by doSearchQuery for both the marker position and the search centre.
     */
    public Double selectLat = 0.0;
    public Double selectLng = 0.0;
    /**
     * Point and title of the tapped list row, stored before reverse geocoding starts because
     * onRegeocodeSearched copies them into the result instead of using the geocoder's own
     * location.
     */
    private LatLonPoint selectpoint;
    private String selecttitle;

    /**
     * Reset to 0 on every search and never advanced in this class, so only the first page of up to
     * 50 results is fetched.
     */
    private int currentPage = 0;// 当前页面，从0开始计数
    /**
     * Rows shown in the list, one map per POI with keys address_title, address_info and
     * latLonPoint; the adapter holds this same list, so it is cleared on each map tap and appended
     * to by each matching search result.
     */
    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        listView = (ListView) this.findViewById(R.id.list_address);
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        mMapView = (MapView) findViewById(R.id.mMapView);
        // The matching onResume, onPause, onSaveInstanceState and onDestroy forwards are at the
        // end of the class.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        // Must run after mMapView.onCreate, since initialize() takes the AMap from mMapView.
        initialize();

        //记录页面统计
        new Thread() {
            // Reports a page view on a background thread so the network call stays off the UI
            // thread; any failure is only printed and does not affect the screen.
            public void run() {
                try {
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id", userentity.getDeviceId());
                    queryDic.put("android_manufacturer", userentity.getManufacturer());
                    queryDic.put("android_model", userentity.getModel());
                    queryDic.put("viewpage","SelectAddressActivity");
                    queryDic.put("querystring","");
                    HttpUtils.post("https://app.market.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is treated as a cancel: the caller gets code 101 with empty names and zero
        // coordinates, the same payload as the header button in initialize().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent();// 创建Intent对象
            intent.putExtra("provincename", "");
            intent.putExtra("cityname", "");
            intent.putExtra("districtname", "");
            intent.putExtra("streetname", "");
            intent.putExtra("address", "");
            intent.putExtra("geoLat", 0);
            intent.putExtra("geoLng", 0);
            setResult(101, intent);
            finish();
            // super.onKeyDown is not reached for back, so finish() is the only back handling that
            // runs.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires the header and fetches the AMap; the null check keeps a second call from replacing the
     * map instance or registering the click listener again.
     */
    public void initialize() {
        super.initialize();
        btn_history = (ImageView) findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();// 创建Intent对象
                intent.putExtra("provincename", "");
                intent.putExtra("cityname", "");
                intent.putExtra("districtname", "");
                intent.putExtra("streetname", "");
                intent.putExtra("address", "");
                intent.putExtra("geoLat", 0);
                intent.putExtra("geoLng", 0);
                setResult(101, intent);
                finish();
            }
        });
        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.base_selectaddress);
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.setOnMapClickListener(this);
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Each call starts from page 0 with an empty keyword and type, limited to the inherited
        // cityname, so results are whatever POIs lie within the search bound set further down.
        currentPage = 0;
        query = new PoiSearch.Query("", "", cityname);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(50);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        // 设置定位坐标
        LatLonPoint lp = new LatLonPoint(selectLat, selectLng);
        LatLng latLng = new LatLng(selectLat, selectLng);

        // Destroys the previous marker before adding a new one, so only one selection marker is
        // shown after repeated searches.
        if (null != mapMarker) {
            mapMarker.destroy();
        }
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory// 设置定位蓝点的Icon图标方法，需要用到BitmapDescriptor类对象作为参数
                .fromResource(R.drawable.poi_marker_pressed));// 设置小蓝点的图标
        // Alpha 0 in both colours hides the circle around the location icon.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0);// 设置圆形的边框粗细
        aMap.getUiSettings().setCompassEnabled(false);// 设置是否显示指南针
        // This zoom is superseded by the zoom-17 move to the selected point further down.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

        aMap.setMyLocationStyle(myLocationStyle); // 设置我的位置style
        aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        MarkerOptions markeroption = new MarkerOptions();
        markeroption.position(latLng);
        mapMarker = aMap.addMarker(markeroption);

        // Draws a 100-metre circle around the selected point; it stays until aMap.clear() on the
        // next map tap.
        aMap.addCircle(new CircleOptions().center(latLng)
                .fillColor(0xAABBCCDD).strokeColor(0x200000FF)
                .strokeWidth(3).radius(100));
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 17);
        aMap.moveCamera(update);

        // A new PoiSearch is created per call; the query field set above is what onPoiSearched
        // compares incoming results against.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);// 设置数据返回的监听器
        poiSearch.setBound(new PoiSearch.SearchBound(lp, 1000, true));// 搜索半径为1000米
        poiSearch.searchPOIAsyn();// 开始搜索
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Clearing the map removes the previous marker and circle before the new search draws them
        // again.
        aMap.clear();
        selectLat = latLng.latitude;
        selectLng = latLng.longitude;
        // The old rows are dropped and the list view emptied at once, so stale POIs cannot be
        // tapped while the new search runs.
        lists.clear();
        // 首次搜索结果返回前适配器尚未创建
        if (adapter != null) {
            adapter.setData(lists);
            adapter.notifyDataSetChanged();
        }
        doSearchQuery();
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        LogUtils.d("address", "返回状态：" + rCode);
        // Only code 1000 is handled; any other code leaves the list as it was, which is empty
        // after a map tap.
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Results for an older query are ignored because doSearchQuery replaces the query
                // field on each call; tapping twice quickly lets only the second search fill the
                // list.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // A null or empty page still falls through to build an adapter, which then
                    // shows only the rows already in lists.
                    if (poiItems != null && poiItems.size() > 0) {
                        for (PoiItem item : poiItems) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("address_title", item.getTitle());
                            map.put("address_info", item.getSnippet());
                            map.put("latLonPoint", item.getLatLonPoint());
                            lists.add(map);
                        }
                    }
                    // A fresh adapter using the application context for inflation is built per
                    // result and replaces any earlier adapter on the list view.
                    adapter = new AddressAdapter(getApplication());
                    adapter.setData(lists);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {}

    /**
     * poi填充列表
     */
    public class AddressAdapter extends BaseAdapter {
        /**
         * Holds a reference to the activity's lists rather than a copy, so changes to lists appear
         * after notifyDataSetChanged.
         */
        List<Map<String, Object>> list;
        LayoutInflater inflater;

        public void setData(List<Map<String, Object>> data) {
            list = data;
        }

        public AddressAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Null before setData, which counts as an empty list.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vhHolder = null;
            // Rows are inflated once and reused through the holder in the view's tag; inflating
            // without a parent means the row root takes no layout parameters from one.
            if (convertView == null) {
                vhHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_address, null);
                vhHolder.address_title = (TextView) convertView
                        .findViewById(R.id.address_title);
                vhHolder.address_info = (TextView) convertView
                        .findViewById(R.id.address_info);
                convertView.setTag(vhHolder);
            } else {
                vhHolder = (ViewHolder) convertView.getTag();
            }

            // Both values are read with toString(), so every row map needs non-null address_title
            // and address_info entries.
            vhHolder.address_title.setText(list.get(position).get("address_title").toString());
            vhHolder.address_info.setText(list.get(position).get("address_info").toString());
            // The list's item-click listener is set again on every getView call; each instance
            // behaves the same, reading the row from list by the clicked position.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LatLonPoint latLonPoint =
                            (LatLonPoint) list.get(position).get("latLonPoint");
                    LogUtils.d("select-xy", "x:" + latLonPoint.getLatitude() + ",y:" + latLonPoint.getLongitude());
                    // selectpoint and selecttitle must be set before getAddress, because the
                    // reverse-geocode callback reads them to build the result.
                    selectpoint = latLonPoint;
                    selecttitle = list.get(position).get("address_title").toString();
                    getAddress(latLonPoint);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the two text views of an inflated address row in its tag.
     */
    static class ViewHolder {
        TextView address_info;
        TextView address_title;
    }

    /**
     * Returns at once; the address arrives later in onRegeocodeSearched.
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火星坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * Forward geocoding is never requested here; the empty body only satisfies the listener
     * interface.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only a successful lookup with an address finishes the screen; on any other code or empty
        // result nothing happens and the user can tap another row.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null) {
                RegeocodeAddress address = result.getRegeocodeAddress();
                StreetNumber streetinfo = address.getStreetNumber();
                final Intent intent = new Intent();// 创建Intent对象
                intent.putExtra("provincename", address.getProvince());
                intent.putExtra("cityname", address.getCity());
                intent.putExtra("districtname", address.getDistrict());
                // Street is sent as an empty string rather than left out when the geocoder returns
                // no street number block.
                if (streetinfo != null) {
                    intent.putExtra("streetname", streetinfo.getStreet());
                } else {
                    intent.putExtra("streetname", "");
                }
                intent.putExtra("poititle", selecttitle);
                intent.putExtra("address", address.getFormatAddress());
                // Coordinates come from the tapped POI in selectpoint, not from the geocoder
                // result, so the returned point matches the listed place.
                intent.putExtra("geoLat", selectpoint.getLatitude());
                intent.putExtra("geoLng", selectpoint.getLongitude());
                setResult(101, intent);// 返回值
                finish();
            }
        }
    }

    /**
     * After the inherited run() has finished, seeds the selection from the inherited geoLat and
     * geoLng and draws and searches around that point; until then no search has run and the list
     * stays empty.
     */
    @Override
    public void run() {
        super.run();
        selectLat = geoLat;
        selectLng = geoLng;
        doSearchQuery();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each lifecycle callback is forwarded to mMapView so the map follows the activity's
        // state.
        mMapView.onDestroy();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map save its state into the same bundle that onCreate later passes to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }
}
