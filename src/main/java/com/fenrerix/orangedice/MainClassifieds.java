/*
 * Shows four horizontal lists of classified ads, one per category, and fills them one after
 * another from an HTTP API. onCreateView sets up the lists and starts LoadData at position 0. Each
 * task fetches one category in the background, with the country and district taken from the
 * "country" preferences. Its onPostExecute parses the JSON array into a classAdapter, attaches it
 * to rv[pos] and starts the task for the next position. The shared fields v, rv, sp and loading
 * tie the tasks to the current view. Section tiles and the add button open other screens.
 */
package com.fenrerix.orangedice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MainClassifieds.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MainClassifieds#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainClassifieds extends Fragment implements View.OnClickListener{
    /**
     * Keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    SharedPreferences sp;
    private String mParam1;
    private String mParam2;
    private View v;
    /**
     * Index i shows category categories[i] and is filled by the LoadData whose pos is i.
     */
    RecyclerView rv[]=new RecyclerView[4];
    String [] categories={"automobiles","electronics","real-estate","sell"};
    private OnFragmentInteractionListener mListener;
    /**
     * Counts the requests that came back without a request error. It is raised even when the body
     * then fails to parse, so one chain adds at most 4.
     */
    int iterated=0;
    /**
     * Set true in each task's onPreExecute and cleared in its onPostExecute. The chained next task
     * sets it true again, so it stays true for most of a chain.
     */
    boolean loading=false;
    public MainClassifieds() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainClassifieds.
     */
    public static MainClassifieds newInstance(String param1, String param2) {
        MainClassifieds fragment = new MainClassifieds();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Every tile opens the same "Classifides" action and differs only in the "type" extra:
        // auto 1, estate 0, electro 2, other 3.
        switch (v.getId()){
            case R.id.moreauto:
                Intent  intent=new Intent("com.fenrerix.orangedice.Classifides");
                intent.putExtra("type",1);
                startActivity(intent);
                break;
            case R.id.moreestate:
                Intent  intent2=new Intent("com.fenrerix.orangedice.Classifides");
                intent2.putExtra("type",0);
                startActivity(intent2);
                break;
            case R.id.moreelectro:
                Intent  intent4=new Intent("com.fenrerix.orangedice.Classifides");
                intent4.putExtra("type",2);
                startActivity(intent4);
                break;
            case R.id.moreother:
                Intent  intent22=new Intent("com.fenrerix.orangedice.Classifides");
                intent22.putExtra("type",3);
                startActivity(intent22);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v=inflater.inflate(R.layout.fragment_main_classifieds, container, false);
        // The int keys "country" and "emrite" in this preferences file go into every request URL;
        // both default to 0 when absent.
        sp=getContext().getSharedPreferences("country",Context.MODE_PRIVATE);
        // The order of these lists must match the order of categories[], because a task's
        // pos indexes both arrays.
        rv[0]=(RecyclerView)v.findViewById(R.id.claslist1);
        rv[1]=(RecyclerView)v.findViewById(R.id.claslist2);
        rv[2]=(RecyclerView)v.findViewById(R.id.claslist3);
        rv[3]=(RecyclerView)v.findViewById(R.id.claslist4);
        // Each list gets its own manager, because a LayoutManager can be attached to only one
        // RecyclerView.
        for (int it=0;it<rv.length;it++) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rv[it].setLayoutManager(layoutManager);
        }
        // This is skipped while a chain is running. A chain stops once its view is gone, and
        // onDestroyView clears the flag, so a recreated view gets a chain of its own.
        if(!loading)
            new LoadData(0).execute(getResources().getString(R.string.api_url) + "get_classifides");
        LinearLayout auto=(LinearLayout)v.findViewById(R.id.moreauto);
        auto.setOnClickListener(this);
        LinearLayout electro=(LinearLayout)v.findViewById(R.id.moreelectro);
        electro.setOnClickListener(this);
        LinearLayout real=(LinearLayout)v.findViewById(R.id.moreestate);
        real.setOnClickListener(this);
        LinearLayout other=(LinearLayout)v.findViewById(R.id.moreother);
        other.setOnClickListener(this);
        // Unlike the tiles, the add button opens AddClassified by its class rather than by an
        // action string.
        FloatingActionButton fab=(FloatingActionButton)v.findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),AddClassified.class));
            }
        });
        return v;
    }

    public void onButtonPressed(Uri uri) {
        // The listener is null before onAttach and after onDetach, so in those windows the event
        // is silently dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loading=false;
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
    /**
     * Keeps each ad as a raw JSONObject and reads its fields only when a row is bound.
     */
    public class classAdapter extends RecyclerView.Adapter<classAdapter.myViewHolder>{
        ArrayList<JSONObject> list=new ArrayList<>();
        public void add(JSONArray array){
            // An entry that is not an object throws JSONException and is skipped after its stack
            // trace. notifyDataSetChanged runs after each added item.
            for (int i=0;i<array.length();i++){
                try {
                    list.add(array.getJSONObject(i));
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onBindViewHolder(myViewHolder holder, int position) {
            final JSONObject object=list.get(position);

            try {
                // The click listener is set before any field is read, so the row stays clickable
                // even if a later read throws.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent("com.fenrerix.orangedice.ClassifiedDet");
                        try {
                            // The slug is read at click time; if it is missing, the exception is
                            // printed and no activity starts.
                            i.putExtra("slug",object.getString("title_slug"));
                            startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A missing field or a load error jumps to the catch below, which shows the
                // message as a toast. Fields after the failing one stay unset.
                holder.main1.setText(object.getString("title"));
                holder.main2.setText(object.getString("category"));
                holder.main3.setText(object.getString("price"));
                // The image address is base_url + "uploads/classifieds/" + ad_image1; for example
                // "a.jpg" gives base_url followed by "uploads/classifieds/a.jpg".
                Glide.with(getContext()).load(getResources().getString(R.string.base_url)+"uploads/classifieds/"+object.getString("ad_image1")).into(holder.imageView);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(getContext()).inflate(R.layout.list_classified_prop,parent,false);
            return new myViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class myViewHolder extends RecyclerView.ViewHolder{
            public TextView main1, main2, main3;
            public RelativeLayout container;
            public ImageView imageView;
            public ImageButton callme;
            public myViewHolder(View itemView) {
                super(itemView);
                main1 = (TextView) itemView.findViewById(R.id.line1);
                main2 = (TextView) itemView.findViewById(R.id.list_2);
                main3 = (TextView) itemView.findViewById(R.id.price);
                imageView=(ImageView)itemView.findViewById(R.id.classifideimage);
                container=(RelativeLayout)itemView.findViewById(R.id.conatiner);
            }
        }
    }
    /**
     * One task fetches one category; pos selects both categories[pos] and rv[pos]. Each instance
     * is executed once, and a fresh one is created for the next position.
     */
    public class LoadData extends AsyncTask<String,Void,String> {
        /**
         * The response body is collected here in the background and read by onPostExecute. The
         * return value of doInBackground is always null and goes unused.
         */
        String result = "";
        /**
         * Set to 1 when the URL is malformed, the status is not 200, or I/O fails. It is written
         * in the background and read in onPostExecute.
         */
        int erron_req=0;
        int pos=0;
        /**
         * Captures the fragment's view when the task is built, so onPostExecute can tell whether
         * that view was replaced in the meantime.
         */
        View view=v;
        public LoadData(){

        }
        public LoadData(int position){
            pos=position;
        }
        @Override
        protected void onPreExecute() {
            loading=true;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
                // If the fragment is no longer attached, or its view was recreated, the chain stops
                // here and the remaining lists are not requested.
                if(isAdded() && view==v) {
                    // On a request error no adapter is attached and the list keeps its previous
                    // content, but the chain still moves on to the next position.
                    if (erron_req == 0) {
                        try {
                            // A body that is not a JSON array throws here, leaving the list
                            // without an adapter while iterated is still raised.
                            JSONArray array = new JSONArray(result);
                            classAdapter ca= new classAdapter();
                            ca.add(array);
                            rv[pos].setAdapter(ca);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        iterated++;
                    }
                    // Cleared before the next task starts; that task's onPreExecute sets it back
                    // to true.
                    loading=false;
                    // Load the next category list in sequence
                    if (pos < 3) {
                        // ++pos advances this task's own field and passes the new value. Starting
                        // from 0, the chain requests positions 0, 1, 2 and 3, then stops at 3.
                        new LoadData(++pos).execute(getResources().getString(R.string.api_url) + "get_classifides");
                    }
                }

        }

        @Override
        protected String doInBackground(String... params) {
            // Reset so that each run starts out counted as a success.
            erron_req=0;
            try {
                // Example: pos 2, country 5 and emrite 0 give api_url +
                // "get_classifides?category=real-estate&country=5&district=0". The values are
                // inserted without URL encoding.
                URL url = new URL((params[0]+"?category="+categories[pos]+"&country="+sp.getInt("country",0)+"&district="+sp.getInt("emrite",0)));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Both the connect and read timeouts are 10 seconds. A timeout surfaces as an
                // IOException and is marked as an error below.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setDoOutput(false);
                httpURLConnection.connect();
                // Only a 200 response has its body read; any other status marks an error and
                // leaves result empty.
                if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream inputStream=httpURLConnection.getInputStream();
                    BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
                    String line="";
                    // Lines are joined without separators, so the line breaks of the body are not
                    // kept in result.
                    while((line=br.readLine())!=null){
                        result+=line;
                    }
                    inputStream.close();
                }
                else {
                    erron_req=1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                erron_req=1;
            } catch (IOException e) {
                e.printStackTrace();
                erron_req=1;
            }
            return null;
        }
    }
}
