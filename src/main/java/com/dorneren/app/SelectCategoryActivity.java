/*
 * Shows a two-level category picker and returns the chosen child category to the caller. onCreate
 * shows a loading dialog and starts CategoryTask, which posts to the server in the background and
 * copies each entry of the JSON list array into a map. Back on the UI thread, the task appends
 * those maps to lists and refreshes CategoryListAdapter. Each top-level row shows a title, an icon
 * chosen by its numeric id and a grid of its childlist entries through ChildNodeGridViewAdapter.
 * Tapping a child finishes with result code 2 carrying its id and title, while back and the header
 * button finish with code 2, id "0" and empty data.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCategoryActivity extends BaseActivity {

    private ListView listView;
    private ImageView btn_history;
    private CategoryListAdapter adapter;
    private TextView head_title;
    /**
     * Shown from onCreate and onPreExecute, dismissed in onPostExecute, and set to null in
     * onDestroy so a task finishing later skips it.
     */
    private Dialog progressDialog;
    /**
     * 第一级数据
     */
    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);
        // The null check creates and shows the dialog once per activity instance.
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(this);
            progressDialog.show();
        }
        btn_history = (ImageView) findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();// 创建Intent对象
                // Id "0" with empty data is the cancel payload; the back key sends the same one.
                intent.putExtra("infoid", "0");
                intent.putExtra("infodata", "");
                setResult(2, intent);
                finish();
            }
        });
        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.base_selectcategory);
        adapter = new CategoryListAdapter(this);
        listView = (ListView) this.findViewById(R.id.list_category);
        listView.setAdapter(adapter);
        // The task starts after the adapter is attached, so its result only needs setData and a
        // refresh.
        new CategoryTask().execute("https://app.market.example/index.php?a=categorys");

        //记录页面统计
        userentity = Utils.getAppUser(getApplication());
        // userentity is read from the application just before this thread starts, so the thread
        // sees it set; failures are only printed.
        new Thread() {
            public void run() {
                try {
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id", userentity.getDeviceId());
                    queryDic.put("android_manufacturer", userentity.getManufacturer());
                    queryDic.put("android_model", userentity.getModel());
                    queryDic.put("viewpage","SelectCategoryActivity");
                    queryDic.put("querystring","");
                    HttpUtils.post("https://app.market.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /* 返回键 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent();// 创建Intent对象
            intent.putExtra("infoid", "0");
            intent.putExtra("infodata", "");
            setResult(2, intent);
            finish();
            // super.onKeyDown is not reached for back, so finish() is the only back handling that
            // runs.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 页面销毁时关闭加载框，仍在加载的任务不再碰它 */
    @Override
    public void onDestroy() {
        // Dismissing here and nulling the field means onPostExecute, which checks for null, does
        // not touch the dialog of a destroyed activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    public class CategoryListAdapter extends BaseAdapter {
        /**
         * Same list object as the activity's lists after setData; getCount treats null as empty.
         */
        List<Map<String, Object>> list;
        LayoutInflater inflater;

        public void setData(List<Map<String, Object>> data) {
            list = data;
        }

        public CategoryListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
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
            if (convertView == null) {
                vhHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_category, null);

                vhHolder.node_title = (TextView) convertView.findViewById(R.id.node_title);
                vhHolder.node_logo = (ImageView) convertView.findViewById(R.id.node_logo);
                vhHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.listview_item_gridview);
                convertView.setTag(vhHolder);
            } else {
                vhHolder = (ViewHolder) convertView.getTag();
            }
            // Every row map needs a title entry, read with toString().
            vhHolder.node_title.setText(list.get(position).get("title").toString());
            try {
                // Any failure from here on, such as a non-numeric id, a missing or non-array
                // childlist or a bad child entry, is caught and printed, and the row keeps
                // whatever logo and grid its reused view already had.
                int nodeid = Integer.parseInt(list.get(position).get("id").toString());
                vhHolder.node_title.setText(list.get(position).get("title").toString());
                // Ids 2 through 11 get their own icon; any other number, such as 1 or 12, falls to
                // icon_category_1.
                switch (nodeid) {
                    case 2:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_2));
                        break;
                    case 3:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_3));
                        break;
                    case 4:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_4));
                        break;
                    case 5:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_5));
                        break;
                    case 6:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_6));
                        break;
                    case 7:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_7));
                        break;
                    case 8:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_8));
                        break;
                    case 9:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_9));
                        break;
                    case 10:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_10));
                        break;
                    case 11:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_11));
                        break;
                    default:
                        vhHolder.node_logo.setImageDrawable(
                                getResources().getDrawable(R.drawable.icon_category_1));
                        break;
                }

                // The child array is rebuilt into maps on every getView, and a new grid adapter
                // replaces the one a recycled row had.
                JSONArray childnodelist = (JSONArray) list.get(position).get("childlist");
                ArrayList<HashMap<String, Object>> childnodedic = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < childnodelist.length(); i++) {
                    JSONObject nodeObject = childnodelist.getJSONObject(i);
                    HashMap<String, Object> nodemap = new HashMap<String, Object>();
                    Iterator<String> iterators = nodeObject.keys();
                    while (iterators.hasNext()) {
                        String key = iterators.next();
                        Object value = nodeObject.get(key);
                        nodemap.put(key, value);
                    }
                    childnodedic.add(nodemap);
                }
                ChildNodeGridViewAdapter gridViewAdapter
                        = new ChildNodeGridViewAdapter(SelectCategoryActivity.this, childnodedic);
                vhHolder.gridView.setAdapter(gridViewAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Holder for a category row's views, stored in the row's tag.
     */
    static class ViewHolder {
        TextView node_title;
        ImageView node_logo;
        NoScrollGridView gridView;
    }

    /* 获取分类列表 */
    class CategoryTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
        /**
         * Runs on a worker thread and never throws: any network or JSON failure is printed and the
         * maps parsed so far are returned, possibly none.
         */
        @Override
        protected List<Map<String, Object>> doInBackground(String... params) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            String url = params[0];
            try {
                // Base parameters are built with no user.
                Map<String, String> queryDic = Utils.getBaseParams(null);
                JSONObject result = HttpUtils.post(url, queryDic);
                JSONArray nodelist = result.getJSONArray("list");
                // isNull(0) is true both for an empty array and for a null first entry, so either
                // case yields an empty list.
                if (!nodelist.isNull(0)) {
                    for (int i = 0; i < nodelist.length(); i++) {
                        JSONObject jsonObject = nodelist.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        Iterator<String> iterators = jsonObject.keys();
                        while (iterators.hasNext()) {
                            String key = iterators.next();
                            Object value = jsonObject.get(key);
                            // Every key of the entry is copied as-is, so nested values such as
                            // childlist stay JSONArray objects for getView to cast.
                            map.put(key, value);
                        }
                        list.add(map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            super.onPostExecute(result);
            // An empty result leaves lists and the adapter unchanged, but the dialog is still
            // dismissed below.
            if (result.size() > 0) {
                // Appends rather than replaces, so each run of the task adds its rows after the
                // existing ones.
                lists.addAll(result);
                adapter.setData(lists);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog only if it still exists; on the first run it is already showing
            // from onCreate.
            if (progressDialog != null) {
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Grid adapter for one category's children; mList is supplied at construction and never
     * reassigned.
     */
    class ChildNodeGridViewAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> mList;
        private Context mContext;

        public ChildNodeGridViewAdapter(Context mContext, ArrayList<HashMap<String, Object>> mList) {
            this.mContext = mContext;
            this.mList = mList;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // A null list gives null instead of throwing.
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without attaching to a parent.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_category_gridview_item, null, false);
                holder.title_childnode = (TextView) convertView.findViewById(R.id.childnode_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each child map needs id and title entries, both read with toString().
            if (mList != null) {
                HashMap<String, Object> hashMap = mList.get(position);
                final String childnodeid = hashMap.get("id").toString();
                final String childnodename = hashMap.get("title").toString();

                holder.title_childnode.setText(childnodename);
                // The click listener sits on the title view rather than the grid item and captures
                // this child's id and title, so tapping the text returns code 2 with them.
                holder.title_childnode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent();// 创建Intent对象
                        intent.putExtra("infoid", childnodeid);
                        intent.putExtra("infodata", childnodename);
                        setResult(2, intent);
                        finish();
                    }
                });
            }
            return convertView;
        }

        /**
         * This nested ViewHolder hides the outer ViewHolder inside this adapter, so getView's
         * casts refer to it.
         */
        private class ViewHolder {
            TextView title_childnode;
        }
    }
}
