/*
 * Shows the current user's accepted chats, newest first, as a searchable list, and opens a chat
 * when a row is tapped. afterViews and atualiza run the same Parse query for "Chat" objects with
 * status "accepted" where the user is receiver or sender. Each result becomes a Message row (other
 * person's name and age, a time or date label, and a preview text), stored in DataHolder next to
 * the raw chat objects in the same order. A row click relies on that shared order to find the
 * chat. onResume re-runs the query once a first load has built the adapter.
 */
package com.tormetra.spicymusic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_messages)
public class Messages extends AppCompatActivity {
    /**
     * Captured in afterViews and reused by atualiza's query and by the row-building code that
     * tells the other participant apart.
     */
    ParseUser user;
    @ViewById(R.id.messageList)
    ListView list;
    /**
     * Reassigned for every row to the chat participant who is not the current user.
     */
    ParseUser aux;
    MyAdapter4 adapter;
    @ViewById(R.id.search)
    protected EditText et;

    /**
     * Becomes true once an adapter has been built; the search watcher checks it, so typing before
     * the first results arrive does nothing instead of touching a null adapter.
     */
    boolean montou = false;

    @AfterViews
    protected void afterViews() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#da392d")));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(R.string.menu2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DataHolder.getInstance().setAbreMenu(true);

        user = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("receiver", user);
        query.whereEqualTo("status", "accepted");
        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Chat");
        query1.whereEqualTo("sender", user);
        query1.whereEqualTo("status", "accepted");
        List<ParseQuery<ParseObject>> lista = new ArrayList<ParseQuery<ParseObject>>();
        lista.add(query);
        lista.add(query1);
        // Combines "user is receiver" and "user is sender" with OR, each limited to accepted
        // chats. include fetches both user objects with the chat, so their fields can be read
        // below.
        ParseQuery<ParseObject> query2 = ParseQuery.or(lista);
        query2.addDescendingOrder("updatedAt");
        query2.include("receiver");
        query2.include("sender");
        query2.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // An error or an empty result leaves the list, DataHolder and montou as they were.
                if (e == null && !objects.isEmpty()) {
                    // The greetings and messages lists are filled in the same order, so index i
                    // refers to the same chat in both; the row click depends on this.
                    DataHolder.getInstance().setGreetings(objects);
                    DataHolder.getInstance().clearMessages();
                    for (int i = 0; i < objects.size(); i++) {
                        // If the sender is someone else, the sender is the other party; otherwise
                        // the current user sent it and the receiver is the other party.
                        if (!objects.get(i).getParseObject("sender").getObjectId().equals(user.getObjectId())) {
                            aux = (ParseUser) objects.get(i).getParseObject("sender");
                        } else {
                            aux = (ParseUser) objects.get(i).getParseObject("receiver");
                        }

                        String nome = aux.getString("fbName");
                        int idade = DataHolder.getInstance().age((aux.getString("fbBirthday")));
                        String nomeIdade = nome + ", " + idade;
                        String horario;
                        Date hora = objects.get(i).getUpdatedAt();

                        Calendar horarioTotal = Calendar.getInstance();
                        horarioTotal.setTime(hora);

                        Calendar rightNow = Calendar.getInstance();

                        int horas = horarioTotal.get(Calendar.HOUR_OF_DAY);
                        int minutos = (horarioTotal.get(Calendar.MINUTE));
                        String month = horarioTotal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        int dia = horarioTotal.get(Calendar.DAY_OF_MONTH);

                        // A chat updated on today's calendar date shows the time, padding minutes
                        // but not hours, so 9:05 gives "9:05". An older one shows the short month
                        // and day, such as "Mar 3" in an English locale.
                        if ((horarioTotal.get(Calendar.DAY_OF_MONTH) == rightNow.get(Calendar.DAY_OF_MONTH))
                                && (horarioTotal.get(Calendar.MONTH) == rightNow.get(Calendar.MONTH))
                                && (horarioTotal.get(Calendar.YEAR) == rightNow.get(Calendar.YEAR))) {
                            if (minutos < 10) {
                                String mins = "0" + minutos;
                                horario = horas + ":" + mins;
                            } else {
                                horario = horas + ":" + minutos;
                            }

                        } else {
                            horario = month + " " + dia;
                        }
                        String texto;
                        // The preview falls back to the greeting when the chat has no lastMessage
                        // yet.
                        if (objects.get(i).getString("lastMessage") != null) {
                            texto = (String) objects.get(i).get("lastMessage");
                        } else {
                            texto = (String) objects.get(i).get("greeting");
                        }
                        Message message = new Message(aux, nomeIdade, horario, texto);
                        DataHolder.getInstance().addMessage(message);
                    }
                    adapter = new MyAdapter4(Messages.this, DataHolder.getInstance().getMessages());
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new ListItemClickListener());
                    if (DataHolder.getInstance().getMessages() != null) {
                        montou = true;
                    }
                }

            }
        });
        // The search text is lowercased with the default locale before it reaches the adapter's
        // filter.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (montou) {
                    String newText = et.getText().toString()
                            .toLowerCase(Locale.getDefault());
                    adapter.filter(newText);
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean retorno = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Both branches finish; when MainActivity_ is not running it is started too, so
                // leaving this screen does not close the app.
                if (DataHolder.getInstance().isMainStarted()) {
                    finish();
                } else {
                    finish();
                    Intent i;
                    i = new Intent(this, MainActivity_.class);
                    startActivity(i);
                }

                return true;
            // Falls through to return retorno, which is still true.
            case R.id.greetings:
                Intent i = new Intent(this, Greetings_.class);
                startActivity(i);
                break;
            default:
                retorno = super.onOptionsItemSelected(item);

        }
        return retorno;
    }

    @Override
    public void onResume() {
        // On the first resume the adapter is still null because the query in afterViews has not
        // returned, so reloading happens only on later resumes.
        if (adapter != null) {
            atualiza();
        }
        DataHolder.getInstance().setMsg(true);
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        if (DataHolder.getInstance().isMainStarted()) {
            finish();
        } else {
            finish();
            Intent i;
            i = new Intent(this, MainActivity_.class);
            startActivity(i);
        }
    }

    private class ListItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The index comes from where the row sits in DataHolder's full message list, which
            // matches the greetings order set by the loading callback.
            List<ParseObject> greetings = DataHolder.getInstance().getGreetings();
            // The position is in the filtered list; the row's index in the full list is its greeting's.
            ParseObject o = greetings.get(DataHolder.getInstance().getMessages().indexOf(adapter.getItem(position)));
            // Chat_ is expected to read the chosen chat from DataHolder, so this must be set
            // before the activity starts.
            DataHolder.getInstance().setCurrentGreeting(o);
            Intent i = new Intent(Messages.this, Chat_.class);
            startActivity(i);
        }
    }

    /**
     * Repeats afterViews' query and row building to refresh the list. It differs only by looking
     * the ListView up again and does not re-register the search watcher.
     */
    public void atualiza() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
        query.whereEqualTo("receiver", user);
        query.whereEqualTo("status", "accepted");
        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Chat");
        query1.whereEqualTo("sender", user);
        query1.whereEqualTo("status", "accepted");
        List<ParseQuery<ParseObject>> lista = new ArrayList<>();
        lista.add(query);
        lista.add(query1);
        ParseQuery<ParseObject> query2 = ParseQuery.or(lista);
        query2.addDescendingOrder("updatedAt");
        query2.include("receiver");
        query2.include("sender");
        query2.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && !objects.isEmpty()) {
                    DataHolder.getInstance().setGreetings(objects);
                    DataHolder.getInstance().clearMessages();
                    for (int i = 0; i < objects.size(); i++) {
                        if (!objects.get(i).getParseObject("sender").getObjectId().equals(user.getObjectId())) {
                            aux = (ParseUser) objects.get(i).getParseObject("sender");
                        } else {
                            aux = (ParseUser) objects.get(i).getParseObject("receiver");
                        }

                        String nome = aux.getString("fbName");
                        int idade = DataHolder.getInstance().age((aux.getString("fbBirthday")));
                        String nomeIdade = nome + ", " + idade;
                        String horario;
                        Date hora = objects.get(i).getUpdatedAt();

                        Calendar horarioTotal = Calendar.getInstance();
                        horarioTotal.setTime(hora);

                        Calendar rightNow = Calendar.getInstance();

                        int horas = horarioTotal.get(Calendar.HOUR_OF_DAY);
                        int minutos = (horarioTotal.get(Calendar.MINUTE));
                        String month = horarioTotal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        int dia = horarioTotal.get(Calendar.DAY_OF_MONTH);

                        if ((horarioTotal.get(Calendar.DAY_OF_MONTH) == rightNow.get(Calendar.DAY_OF_MONTH))
                                && (horarioTotal.get(Calendar.MONTH) == rightNow.get(Calendar.MONTH))
                                && (horarioTotal.get(Calendar.YEAR) == rightNow.get(Calendar.YEAR))) {
                            if (minutos < 10) {
                                String mins = "0" + minutos;
                                horario = horas + ":" + mins;
                            } else {
                                horario = horas + ":" + minutos;
                            }

                        } else {
                            horario = month + " " + dia;
                        }
                        String texto;
                        if (objects.get(i).getString("lastMessage") != null) {
                            texto = (String) objects.get(i).get("lastMessage");
                        } else {
                            texto = (String) objects.get(i).get("greeting");
                        }
                        Message message = new Message(aux, nomeIdade, horario, texto);
                        DataHolder.getInstance().addMessage(message);
                    }
                    // Looks up the same view the injected list field already points to.
                    list = (ListView) findViewById(R.id.messageList);
                    // A new adapter replaces the old one with the rebuilt list, and montou is set
                    // again below.
                    adapter = new MyAdapter4(Messages.this, DataHolder.getInstance().getMessages());
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new ListItemClickListener());
                    if (DataHolder.getInstance().getMessages() != null) {
                        montou = true;
                    }
                }
            }
        });

    }
}
