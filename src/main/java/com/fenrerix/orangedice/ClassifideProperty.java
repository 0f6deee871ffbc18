/*
 * Shows a paged, filterable list of classified listings, fetched as a JSON array over HTTP GET.
 * getUrlSeg builds each request from the page counter, the category argument, country and district
 * ints from shared preferences, and the optional price bounds and search text. LoadData runs the
 * request off the main thread, then on the main thread appends the rows to PropertyAdapter and
 * advances the counter. Loads start when the view is first built, again when scrolling nears the
 * end, and afresh from reloadAdapter after a pull-to-refresh or a filter result; the loading flag
 * stops scroll-driven loads from overlapping.
 */
package com.fenrerix.orangedice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClassifideProperty#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClassifideProperty extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Loading panel; it is hidden once a response has been parsed, and nothing here shows it
     * again.
     */
    LinearLayout loadingg;
    /**
     * Empty-state panel, shown in place of the swipe container when the first parsed response has
     * no rows.
     */
    LinearLayout nothingFound;
    private SwipeRefreshLayout swipeContainer;
    SharedPreferences sp;
    RecyclerView rv;
    String cat="";
    PropertyAdapter propertyAdapter;
    View v;
    private String mParam1;
    private String mParam2;
    /**
     * Count of successful responses for the current adapter; getUrlSeg turns it into the row
     * offset, and reloadAdapter sets it back to 0.
     */
    int iterated=0;
    /**
     * Set from onPreExecute until onPostExecute of the current task; while it is true the scroll
     * listener starts no new load.
     */
    boolean loading=false;
    private OnFragmentInteractionListener mListener;
    /**
     * -1 means no bound, and getUrlSeg then leaves the matching price parameter out; the same
     * holds for min.
     */
    double max=-1;
    double min=-1;
    public ClassifideProperty() {
        // Required empty public constructor
    }

    /**
     * Builds the query for the next page. The offset is iterated*20, so after two successful
     * responses last_ind=40. The doubles are appended with Java's default formatting, so max=500
     * gives "&price_max=500.0".
     */
    public String getUrlSeg(String url){
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("?last_ind="+(iterated*20));
        stringBuilder.append("&category="+mParam1);
        // Both ints come from the "country" preferences file and default to 0 when absent.
        stringBuilder.append("&country="+sp.getInt("country",0));
        stringBuilder.append("&district="+sp.getInt("emrite",0));
        if (max!=-1){
            stringBuilder.append("&price_max="+max);
        }
        if (min!=-1){
            stringBuilder.append("&price_min="+min);
        }
        // A null search omits the parameter; a non-null one is URL-encoded as UTF-8, or appended
        // raw if that encoding were unsupported.
        if (search!=null){
            String encodedSearch;
            try {
                encodedSearch = URLEncoder.encode(search, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedSearch = search;
            }
            stringBuilder.append("&search="+encodedSearch);
        }
        return stringBuilder.toString();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ClassifideProperty.
     */
    public static ClassifideProperty newInstance(String param1, String param2) {
        ClassifideProperty fragment = new ClassifideProperty();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Search text from the filter screen; null means no search parameter is sent.
     */
    String search=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mParam1 is sent as the category in every request built by getUrlSeg.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    String location=null;
    /**
     * Responses parsed since the fragment was created; only the first can trigger the empty-state
     * panel.
     */
    int parsedPages = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment's view is rebuilt, the cached view is detached from its old parent and
        // returned as is, so the list, adapter and filters survive without a new load.
        if (v!=null){
            ViewGroup viewGroup1 = (ViewGroup) v.getParent();
            if (viewGroup1 != null) {
                viewGroup1.removeView(v);
            }
        }else{
            sp=getContext().getSharedPreferences("country",Context.MODE_PRIVATE);
            v=inflater.inflate(R.layout.fragment_classifide_property, container, false);

            swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            // The refresh spinner stays on until the first LoadData for the current adapter
            // completes.
            swipeContainer.setRefreshing(true);
            loadingg=(LinearLayout)v.findViewById(R.id.looo);
            nothingFound=(LinearLayout)v.findViewById(R.id.qwertyuiop);
            AppBarLayout appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
            SearchView searchView=(SearchView)v.findViewById(R.id.PropertySearch);

            FloatingActionButton floatingActionButton=(FloatingActionButton)v.findViewById(R.id.fabx);
            floatingActionButton.setOnClickListener(new  View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The filter screen receives the current bounds and search text; request code
                    // 100 is matched in onActivityResult.
                    Intent intent= new Intent(getContext(),FilterClassif.class);
                    intent.putExtra("max",max);
                    intent.putExtra("min",min);
                    intent.putExtra("search",search);
                    startActivityForResult(intent,100);
                }
            });
            rv = (RecyclerView) v.findViewById(R.id.cla_prop_list);
            final LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
            rv.setLayoutManager(layoutManager);
            propertyAdapter=new PropertyAdapter();
            rv.setAdapter(propertyAdapter);
            // First page, fetched as soon as the list is set up.
            new LoadData().execute(getUrlSeg(getResources().getString(R.string.api_url)+"get_classifides"));
            rv.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) // Scrolling down, so could be nearing page bottom.
                    {
                        // Loads ahead when the last visible row is within 6 of the end: with 5
                        // rows on screen, the first at position 10 and 20 items, 5+10=15 >= 14, so
                        // a load starts.
                        if(!loading && layoutManager.getChildCount()+ layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount() - 6)
                        {
                            new LoadData().execute(getUrlSeg(getResources().getString(R.string.api_url)+"get_classifides"));
                        }}
                }
            });
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh discards the loaded rows and fetches from offset 0 with
                    // the current filters.
                    reloadAdapter();
                }
            });
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 100 changes the filters; a missing price extra becomes
        // 0, and any change triggers a full reload.
        if (requestCode==100){
            if (resultCode==Activity.RESULT_OK){
                min=data.getDoubleExtra("min",0);
                max=data.getDoubleExtra("max",0);
                search=data.getStringExtra("search");
                reloadAdapter();
            }
        }
    }

    /**
     * Starts over from offset 0 with a fresh adapter. Replacing the adapter also marks any task
     * still in flight as stale, because each LoadData remembers the adapter current when it was
     * created.
     */
    public void reloadAdapter() {
        iterated=0;
        propertyAdapter=new PropertyAdapter();
        rv.setAdapter(propertyAdapter);

        new LoadData().execute(getUrlSeg(getResources().getString(R.string.api_url)+"get_classifides"));
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a context that does not implement the listener fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    public class LoadData extends AsyncTask<String,Void,String>{
        String result="";
        /**
         * Set to 1 by doInBackground on a bad URL, an I/O error or any status other than 200.
         */
        int erron_req=0;
        // The adapter this page is for. reloadAdapter swaps in a new one, and a page still on its
        // way for the old one is then dropped.
        PropertyAdapter adapter=propertyAdapter;
        @Override
        protected void onPreExecute() {
            // Raised before the request runs, so scrolling during the fetch cannot queue a
            // duplicate page.
            loading=true;

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            // Returning here also skips resetting loading; the newer task started by reloadAdapter
            // clears it when it finishes.
            if(adapter!=propertyAdapter)
                return;
            if(swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
            super.onPostExecute(s);
            // The body is read from the result field filled in the background, not from s, which
            // is always null.
            if(erron_req==0){
                try {
                    // If the body is not a JSON array, the exception is logged, the list stays
                    // unchanged and iterated still advances.
                    JSONArray js=new JSONArray(result);
                    propertyAdapter.add(js);
                    loadingg.setVisibility(View.GONE);
                    // parsedPages is never reset, not even by reloadAdapter. The empty-state panel
                    // can therefore appear only when the first parsed response in this fragment's
                    // life has no rows; rows that arrive later put the list back.
                    if(parsedPages++==0&& js.length()<1){
                       swipeContainer.setVisibility(View.GONE);
                       nothingFound.setVisibility(View.VISIBLE);
                    }else if(js.length()>0){
                       swipeContainer.setVisibility(View.VISIBLE);
                       nothingFound.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Advances only on a successful request, so after an error the next scroll retries
                // the same offset.
                iterated++;
            }
            loading=false;

        }

        @Override
        protected String doInBackground(String... params) {
            // Cleared first, so only a failure during this call leaves it set.
            erron_req=0;
            try {
                URL url= new URL(params[0]);
                HttpURLConnection httpURLConnection =(HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Connecting and reading may each take up to 10 seconds before an IOException
                // marks the request failed.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);

                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                if(httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    InputStream inputStream=httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which is enough for a JSON body.
                        result+=line;
                    }
                    inputStream.close();

                }else{erron_req=1;}

            } catch (MalformedURLException e) {
                e.printStackTrace();
                erron_req=1;
            } catch (IOException e) {
                e.printStackTrace();
                erron_req=1;
            }


            // The body travels through the result field instead of the return value.
            return null;
        }
    }

    public class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.MyViewHolder> {
        /**
         * Rows in arrival order; positions in the list are adapter positions.
         */
        ArrayList<JSONObject> list=new ArrayList<>();
        @Override
        public int getItemCount() {
            return list.size();
        }
        /**
         * Appends each object of the page; an element that is not an object is logged and skipped,
         * and the rest are still added.
         */
        public void add(JSONArray js){
            for(int i=0;i<js.length();i++){
                try {
                    list.add(js.getJSONObject(i));
                    // Notifies once per appended element rather than once per page.
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Delegates to the base class.
            return super.getItemId(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_classified_prop,parent,false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // The row's JSON object is captured by the click listener, so a tap opens the listing
            // that was bound, identified by its title_slug.
            final JSONObject object=list.get(position);
            try {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail screen through an implicit intent with this action
                        // name, carrying the slug as the "slug" extra.
                        Intent i=new Intent("com.fenrerix.orangedice.ClassifiedDet");
                        try {
                            i.putExtra("slug",object.getString("title_slug"));
                            startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // A missing key throws a JSONException here; the catch below stops the rest of the
                // binding and shows the message in a toast.
                holder.main1.setText(object.getString("title"));

                holder.main2.setText(object.getString("category"));
                holder.main3.setText(object.getString("price"));

                // The image URL is the base URL followed by "uploads/classifieds/" and the
                // ad_image1 value, loaded by Glide into the row.
                Glide.with(getContext()).load(getResources().getString(R.string.base_url)+"uploads/classifieds/"+object.getString("ad_image1")).into(holder.imageView);

            } catch (Exception e) {
                e.printStackTrace();
              // Any failure while binding, including a missing JSON key, is logged and shown to
              // the user as a long toast.
              Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            }
         }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView main1,main2,main3;
            public ImageView imageView;
            public RelativeLayout container;
            public ImageButton callme;
            public MyViewHolder(View itemView) {
                super(itemView);
                // Views are looked up once per holder and reused across rebinds.
                main1=(TextView)itemView.findViewById(R.id.line1);
                main2=(TextView)itemView.findViewById(R.id.list_2);
                main3=(TextView)itemView.findViewById(R.id.price);
                imageView=(ImageView)itemView.findViewById(R.id.classifideimage);
                container=(RelativeLayout)itemView.findViewById(R.id.conatiner);

            }
        }
    }
}
