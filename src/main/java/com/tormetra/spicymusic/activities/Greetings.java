/*
 * Lists the greetings the signed-in user has received and not yet answered, which are the Chat
 * rows with this user as receiver and status "sent". The query result and the display rows built
 * from it are stored in DataHolder as two lists in the same order. A tap uses one index into both
 * lists to open Greeting. Back and Up finish, and start Messages_ when DataHolder reports that the
 * main screen has not been started.
 */
package com.tormetra.spicymusic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tormetra.spicymusic.DataHolder;
import com.tormetra.spicymusic.R;
import com.tormetra.spicymusic.adapter.MyAdapter4;
import com.tormetra.spicymusic.utils.Message;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_greetings)
public class Greetings extends AppCompatActivity {


    @ViewById(R.id.messageList)
    ListView list;
    /**
     * Stays null until the query returns at least one greeting, which is why onResume checks it.
     */
    MyAdapter4 adapter;
    /**
     * aux is reused for every row and ends up holding the other party of the last row.
     */
    ParseUser user, aux;

    @AfterViews
    protected void afterViews() {

        user = ParseUser.getCurrentUser();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(R.string.menu3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DataHolder.getInstance().setMsg(false);
        DataHolder.getInstance().setAbreMenu(true);

        //quary para download messages
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        // Chat rows are newest first by updatedAt. include("sender") loads the sender's fields,
        // such as fbName and fbBirthday, in the same request.
        query.whereEqualTo("receiver", user);
        query.whereEqualTo("status", "sent");
        query.addDescendingOrder("updatedAt");
        query.include("sender");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> msgs, ParseException e) {

                // On a query error nothing is shown, and no error is reported to the user.
                if (e == null) {

                    // An empty result leaves the DataHolder lists and the list view as they were.
                    if (!msgs.isEmpty()) {
                        // The greetings list is replaced and the messages list is cleared before
                        // the loop refills it. The loop appends in query order, so row i of both
                        // lists is the same Chat.
                        DataHolder.getInstance().setGreetings(msgs);
                        DataHolder.getInstance().clearMessages();
                        for (int i = 0; i < msgs.size(); i++) {

                            // The other party is the sender unless the sender is the current user,
                            // in which case it is the receiver.
                            if (!msgs.get(i).getParseObject("sender").getObjectId().equals(user.getObjectId())) {
                                aux = (ParseUser) msgs.get(i).getParseObject("sender");
                            } else {
                                aux = (ParseUser) msgs.get(i).getParseObject("receiver");
                            }
                            String nome = aux.getString("fbName");
                            int age = DataHolder.getInstance().age(aux.getString("fbBirthday"));
                            // For example, an age of 30 gives "name, 30".
                            nome = nome + ", " + age;
                            Date hora = msgs.get(i).getCreatedAt();

                            //Compara o horario da mensagem com o horario atual, se tiver no mesmo dia so pega horas e minutos, se nao realiza uma trasformacao com o dia e ms
                            Calendar cal2 = Calendar.getInstance();

                            cal2.setTime(hora);
                            Calendar now = Calendar.getInstance();
                            int hour = cal2.get(Calendar.HOUR_OF_DAY);
                            int minute = cal2.get(Calendar.MINUTE);
                            // The month abbreviation uses the device locale, so the label text
                            // depends on the phone's language.
                            String month_name = cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                            int day = cal2.get(Calendar.DAY_OF_MONTH);
                            String horario;
                            // A greeting from today shows the time, e.g. 14 and 30 give "14:30", and
                            // 14 and 5 give "14:05".
                            // Any other day shows the short month name and the day, e.g. "Mar 7".
                            if (cal2.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && cal2.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal2.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                                horario = hour + ":" + (minute < 10 ? "0" + minute : "" + minute);
                            } else {
                                horario = month_name + " " + day;
                            }
                            // The row text is the Chat's opening "greeting" field, not a later
                            // message.
                            String texto = (String) msgs.get(i).get("greeting");


                            Message m = new Message(aux,
                                    nome,
                                    horario,
                                    texto);

                            //adiciona
                            DataHolder.getInstance().addMessage(m);
                        }
                        // Built from the messages list that DataHolder has just refilled.
                        adapter = new MyAdapter4(Greetings.this, DataHolder.getInstance().getMessages());
                        list.setAdapter(adapter);
                        list.setOnItemClickListener(new ListItemClickListener());
                    }
                }

            }
        });

    }

    // OnItemClickListeners are notified when an item is clicked.
    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i is the tapped row. It points to the same Chat in both lists only because the query
            // callback built them in step.
            List<ParseObject> lista = DataHolder.getInstance().getGreetings();
            ParseObject aux = lista.get(i);
            DataHolder.getInstance().setCurrentGreeting(aux);

            List<Message> listaM = DataHolder.getInstance().getMessages();

            Message M = listaM.get(i);
            DataHolder.getInstance().setCurrentMessage(M);

            Intent intent = new Intent(Greetings.this, Greeting_.class);
            startActivity(intent);
            // This screen closes after opening Greeting, so leaving Greeting does not come back
            // here.
            Greetings.this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // When the main screen is not running, Messages_ is started in place of this
                // screen.
                if (DataHolder.getInstance().isMainStarted()) {
                    finish();
                } else {
                    finish();
                    Intent i = new Intent(Greetings.this, Messages_.class);
                    startActivity(i);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Refreshes the rows on return, for example after Greeting removed an entry from
        // DataHolder's list.
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        if (DataHolder.getInstance().isMainStarted()) {
            finish();
        } else {
            finish();
            Intent i = new Intent(Greetings.this, Messages_.class);
            startActivity(i);
        }
    }
}
