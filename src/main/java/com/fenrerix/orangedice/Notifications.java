/*
 * Shows the user's enquiries in a pull-to-refresh list that is filled by two GET requests run one
 * after the other. A LoadData with no argument fetches the new enquiries and replaces the
 * adapter's rows, then starts LoadData(1), which appends today's follow-up enquiries and settles
 * the empty text and spinner. Each row's buttons open a dialog that sends a follow-up date or a
 * close request through act, and a reply with status 1 reloads the whole list from the first
 * request. Every request carries the user id stored under "id" in the "user" preferences, or "-1"
 * when none is stored.
 */
package com.fenrerix.orangedice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AppCompatActivity {
    TextView tv1;
    RecyclerView rv;
    PropertyAdapter propertyAdapter;
    SharedPreferences sp;
    private SwipeRefreshLayout swipeContainer;
    NotificationManager NM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NM=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses any shown notification with this id, since opening this screen makes it
        // redundant.
        NM.cancel(1122334455);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sp=getSharedPreferences("user",MODE_PRIVATE);
        tv1=(TextView)findViewById(R.id.nm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeContainerx);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner stays on through both requests and is turned off only by the second stage or
        // by an error path.
        swipeContainer.setRefreshing(true);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts the chain from the first request, so add() drops the old rows
                // before the follow-ups are appended again.
                new LoadData().execute(getResources().getString(R.string.api_url)+"get_new_enquiries?uid="+sp.getString("id","-1"));
            }
        });
        rv=(RecyclerView)findViewById(R.id.cla2_prop_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        rv.setLayoutManager(layoutManager);
        propertyAdapter = new PropertyAdapter();
        rv.setAdapter(propertyAdapter);
        new LoadData().execute(getResources().getString(R.string.api_url)+"get_new_enquiries?uid="+sp.getString("id","-1"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static NotifService.notified to 0 when this screen goes away.
        NotifService.notified=0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true because the home case consumes the event; other items defer to the
        // superclass result.
        boolean ret=true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                ret= super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Fetches one URL off the UI thread and handles the body in onPostExecute; cx picks the stage,
     * 0 for new enquiries (replace and chain) and 1 for follow-ups (append and finish).
     */
    public class LoadData extends AsyncTask<String,Void,String>
    {
        String result="";
        int erron_req=0;
        int cx=0;
        public LoadData() {
        }
        public LoadData(int x) {
            cx=x;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // erron_req is 0 only when the GET returned a success code and its body was read
            // without an exception.
            if(erron_req==0){

                try {
                    // A body that is not a JSON array, including the empty default, throws here
                    // and ends in the error toast with the spinner off.
                    JSONArray array=new JSONArray(result);
                    if(cx==1)
                    {
                        propertyAdapter.addFollow(array);
                        // Both lists are in now: the empty text shows only when neither had rows.
                        swipeContainer.setVisibility(propertyAdapter.getItemCount()<1?View.GONE:View.VISIBLE);
                        tv1.setVisibility(propertyAdapter.getItemCount()<1?View.VISIBLE:View.GONE);
                        if(swipeContainer.isRefreshing())
                        {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                    else
                    {
                        propertyAdapter.add(array);
                        // The follow-up request starts only after the first list parsed, so a
                        // failed first stage never shows follow-ups alone; the spinner keeps
                        // running meanwhile.
                        new LoadData(1).execute(getResources().getString(R.string.api_url)+"get_todays_followup_enquiries?uid="+sp.getString("id","-1"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeContainer.setRefreshing(false);
                    Toast.makeText(Notifications.this,"Some error Occured.",Toast.LENGTH_LONG).show();
                }
            } else {
                swipeContainer.setRefreshing(false);
                Toast.makeText(Notifications.this,"Network error occured",Toast.LENGTH_LONG).show();
            }
            // Setting the adapter again makes the view rebind from the adapter's current list,
            // which add() replaces without any change notification.
            rv.setAdapter(propertyAdapter);

        }

        @Override
        protected String doInBackground(String... uri) {
            // Cleared on each run so the flag reflects only this request.
            erron_req=0;
            try {
                HttpRequest request = HttpRequest.get(uri[0]);

                // A non-success status is treated the same as a thrown exception: both set the
                // error flag.
                if (request.ok()) {
                    /* whole body as string */
                    result=request.body();
                } else {
                    erron_req = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                erron_req=1;
            }

            // The body is handed over through the result field rather than the return value.
            return null;
        }
    }
    /**
     * Holds both lists in one ArrayList, new enquiries first, each object tagged with "followup"
     * as "0" or "1" so rows can be coloured by origin.
     */
    public class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.MyViewHolder>{
        ArrayList<JSONObject> list=new ArrayList<>();
        @Override
        public int getItemCount() {
            return list.size();
        }
        public void add(JSONArray array) {
            // Replacing the list discards earlier rows, so a refresh does not duplicate them; an
            // element that is not an object is logged and skipped.
            list=new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jo=array.getJSONObject(i);
                        jo.put("followup","0");
                        list.add(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
        public void addFollow(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jo=array.getJSONObject(i);
                    jo.put("followup","1");
                    list.add(jo);
                    // Notifies once per appended row; an empty array sends no notification, but
                    // the later setAdapter call still rebinds.
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_list,parent,false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Final so the click listeners below send the id of the row they were bound to.
            final JSONObject object=list.get(position);
            try {
                holder.followup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent("com.fenrerix.orangedice.ClassifiedDet");
                        AlertDialog.Builder builder=new AlertDialog.Builder(Notifications.this);
                        final DatePicker picker=new DatePicker(Notifications.this);
                        // Shows the spinner-style pickers only, without the calendar view.
                        picker.setCalendarViewShown(false);
                        builder.setTitle("Follow up this enquiry to");
                        builder.setView(picker);
                        builder.setNegativeButton("Cancel",null);
                        builder.setPositiveButton("Set",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The path is relative because act prefixes api_url; the
                                        // date has no zero padding, so month index 8 and day 7
                                        // become "-9-7" at the end.
                                        try {
                                            // DatePicker months are zero-based
                                            new act().execute("add_enquiry_to_follow_up?enq_id="+object.getString("id")+"&follow_date="+picker.getYear()+"-"+(picker.getMonth()+1)+"-"+picker.getDayOfMonth());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        builder.show();
                    }
                });
                holder.close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(Notifications.this).setTitle("Clear this Enquiry").setMessage("This will clear all this enquiry").setNegativeButton("Cancel",null).setPositiveButton("Clear",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Same reload path as the follow-up: a status 1 reply
                                    // refreshes the list from the first request.
                                    new act(1).execute("close_enquiry?enq_id="+object.getString("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                    }
                });
                holder.name.setText(object.getString("name"));
                holder.email.setText(object.getString("email"));
                holder.mess.setText(object.getString("message"));
                // get returns the String stored by add or addFollow, so "0" picks the accent
                // colour for new enquiries and anything else the follow-up colour.
                if(object.get("followup").equals("0"))
                {
                    holder.name.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                }
                else
                {
                    holder.name.setBackground(new ColorDrawable(getResources().getColor(R.color.mycolor)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(Notifications.this,e.getMessage(),Toast.LENGTH_LONG).show();
            }

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, email,mess;
            public ImageView imageView;
            public RelativeLayout container;
            public ImageButton close;
            public ImageButton followup;
            public MyViewHolder(View itemView) {
                super(itemView);
                name=(TextView)itemView.findViewById(R.id.exname);
                email=(TextView)itemView.findViewById(R.id.exemail);
                mess=(TextView)itemView.findViewById(R.id.exmessage);
                close=(ImageButton)itemView.findViewById(R.id.closex);
                followup=(ImageButton)itemView.findViewById(R.id.followx);
                container=(RelativeLayout)itemView.findViewById(R.id.conatiner);
            }
        }
    }
    /**
     * Sends one action path relative to api_url and, on a reply whose "status" is 1, restarts the
     * full two-stage load.
     */
    public class act extends AsyncTask<String, Void, String>
    {

        int i=0;
        public act() {
        }
        String res;
        public act(int i) {
            this.i=i;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // res stays null when the reply is not a success or the request throws; parsing ""
                // then raises a JSONException, as does a reply without "status", and both reach
                // the toast.
                JSONObject jo=new JSONObject(res == null ? "" : res);
                if(jo.getInt("status")==1)
                {
                    // Turned on here because only the LoadData chain switches it off.
                    swipeContainer.setRefreshing(true);
                    new LoadData().execute(getResources().getString(R.string.api_url)+"get_new_enquiries?uid="+sp.getString("id","-1"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Notifications.this,"Some error Occured.",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpRequest hr=HttpRequest.get(getResources().getString(R.string.api_url)+params[0]);
                if(hr.ok())
                {
                    res=hr.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
