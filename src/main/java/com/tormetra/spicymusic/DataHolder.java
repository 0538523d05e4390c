/*
 * Keeps app-wide state in one shared instance that screens read and write between each other:
 * Parse users and chat objects, profile bitmaps, the chart, music lists, likes, messages and
 * screen flags. Most members are plain getters and setters that store what they are given, so a
 * list passed in is the same list returned later. The music helpers depend on call order:
 * setMyList and setUserMusics fill the inputs, then createMyListLower and configureComonMusics
 * derive the lowercase and shared lists from them. The lists for messages and likes, and the
 * relation cache, start null and are created on first use.
 */
package com.tormetra.spicymusic;

import android.graphics.Bitmap;
import android.text.format.Time;
import android.util.Log;

import com.tormetra.spicymusic.utils.Message;
import com.tormetra.spicymusic.utils.MyLike;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataHolder {

    /**
     * Built once when the class loads; getInstance always hands back this object, so every caller
     * through it shares the same fields.
     */
    private static final DataHolder holder = new DataHolder();
    public static DataHolder getInstance() {return holder;}

    public List<ParseUser> usersNear;
    public List<ParseObject> greetings;
    /**
     * Keyed by a user's objectId; created lazily by getRelationCache or putRelationCache.
     */
    public Map<String, ParseObject> relationCache;
    /**
     * Lowercase copies of the myList titles, filled only by createMyListLower.
     */
    private List<String> myListLower = new ArrayList<>();

    public ParseObject currentGreeting;
    public ParseUser currentVisitUser;
    private Bitmap profilePic;
    private Bitmap profilePic2;
    private Bitmap profilePic3;
    private Bitmap userPic;

    private List<MyLike> myLikes;
    private List<Message> messages;

    private Message currentMessage;

    public boolean msg = true;
    public boolean settings_km = true;

    public boolean abreMenu = false;

    private List<String> top100;
    private List<String> userMusics = new ArrayList<>();
    private List<String> myList = new ArrayList<>();
    private List<String> comomMusics = new ArrayList<>();


    private List<String> callRing;
    private int userButton;
    private String ringtone;

    private boolean top;
    private boolean userList;

    /**
     * Fixed limits with getters only; nothing in this class changes them.
     */
    private int distMaxPago = 1000;
    private int distMaxFree = 150;

    private String spotfyAtual;
    private String musicAtual;

    /**
     * Chat sets chatOpen on entry and clears it when leaving, and reads mainOpen to choose between
     * finishing and starting MainActivity_.
     */
    public boolean chatOpen = false;
    public boolean mainOpen = false;
    public boolean jaPegouMusicas = false;
    public int limit = 20;
    public boolean mainStarted = false;
    public boolean automatic = false;

    public ParseUser currentChattUser;
    public int[] myIntArray;

    {
        // Forty values counting down by one, from 57 at index 0 to 18 at index 39.
        myIntArray = new int[]{57,56,55,54,53,52,51,50,49,48,47,46,45,44,43,42,41,40,39,
                38,37,36,35,34,33,32,31,30,29,28,27,26,25,24,23,22,21,20,19,18};
    }

    public DataHolder(){

    }
// Essa é a lista das 100 musicas atuais do chart
    public List<String> getTop100() {
        return top100;
    }

    public void setTop100(List<String> top100) {
        this.top100 = top100;
    }

    /**
     * Throws if setTop100 has not been called, since top100 starts null, or if position is outside
     * the list.
     */
    public String Top100get(int position){
        return top100.get(position);
    }
// Essa é a lista de musicas de seu amigo que está entrando no chat
    public List<String> getUserMusics() {
        return userMusics;
    }

    public void setUserMusics(List<String> userMusics) {
        this.userMusics = userMusics;
    }

// Essa é a lista de musicas do logado
    public void setMyList(List<String> list){
        // Keeps the caller's list itself and refreshes neither myListLower nor comomMusics;
        // createMyListLower and configureComonMusics must run afterwards for those to follow.
        myList = list;
        Log.d("TESTE MUSICA MYLIST7", "" + myList);
    }

    public List<String> getMyList() {
        return myList;
    }

    /**
     * Appends without clearing, so each call adds another lowercase copy of every title;
     * membership checks still give the same answers. An empty myList adds nothing.
     */
    public void createMyListLower(){
        if(myListLower != null){
            for(int i = 0; i<myList.size(); i++){
                myListLower.add(myList.get(i).toLowerCase());
            }
        }
    }

    public boolean myListLowerContains(String item){
        // Answers false for every title until createMyListLower has run. Example: after myList
        // [Hello], "HELLO" lowercases to "hello" and matches.
        return myListLower.contains(item.toLowerCase());
    }

// Essa é a lista de musicas em comum dos 2
    public List<String> getComomMusics() {
        return comomMusics;
    }

    /**
     * Rebuilds the shared list in place, so lists already returned by getComomMusics see the new
     * contents. Titles are matched ignoring case but stored with myList's spelling and in myList's
     * order. An exact-case duplicate is added only once, e.g. myList [A, a] and userMusics [A] give
     * [A, a]. Cost is size(myList) times size(userMusics).
     */
    public void configureComonMusics(){
        comomMusics.clear();

        for(String musica1 : myList){
            for(String musica2 : userMusics){
                if(musica1.equalsIgnoreCase(musica2)) {
                    if(!comomMusics.contains(musica1)) {
                       comomMusics.add(musica1);
                    }
                }
            }
        }
    }

    public List<String> getCallRing() {
        return callRing;
    }

    public void setCallRing(List<String> callRing) {
        this.callRing = callRing;
    }

    public int getUserButton() {
        return userButton;
    }

    public void setUserButton(int userButton) {
        this.userButton = userButton;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isUserList() {
        return userList;
    }

    public void setUserList(boolean userList) {
        this.userList = userList;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Creates the list on first use, so messages stays null until a first add or setMessages.
     */
    public void addMessage(Message message){
        if(messages == null){
            messages = new ArrayList<>();
        }
        messages.add(message);
    }

    public void clearMessages(){
        if(messages != null) {
            messages.clear();
        }
    }

    public void deleteMessage(Message message){
        // Removes only the first element equal to message; a missing message or a null list leaves
        // things unchanged.
        if(messages != null && messages.contains(message)) {
            messages.remove(message);
        }
    }

    public void addMyLikes(MyLike myLike){
        if(myLikes == null){
            myLikes = new ArrayList<>();
        }
        myLikes.add(myLike);
    }

    /**
     * Matches the song string exactly, case included, against each like; false when no like has
     * been added.
     */
    public boolean containsMyLike(String song){
        if(myLikes != null) {
            for (int i = 0; i < myLikes.size(); i++) {
                if (myLikes.get(i).getSong().equals(song)) {
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }

    /**
     * Needs at least one addMyLikes call first, since myLikes starts null. It scans the whole
     * list, so when several likes share the song the type of the last one wins, and it returns an
     * empty string when none match.
     */
    public String typeMyLike(String spotfyID){
        String type = "";
        for(int i = 0; i < myLikes.size(); i++){
            if(myLikes.get(i).getSong().equals(spotfyID)){
                type = myLikes.get(i).getType();
            }
        }
        return type;
    }

    public boolean isMsg() {
        return msg;
    }

    public void setMsg(boolean msg) {
        this.msg = msg;
    }

    public boolean isSettings_km() {
        return settings_km;
    }

    public void setSettings_km(boolean settings_km) {
        this.settings_km = settings_km;
    }

    public List<ParseObject> getGreetings() {
        return greetings;
    }

    public void setGreetings(List<ParseObject> greetings) {
        this.greetings = greetings;
    }

    public ParseObject getCurrentGreeting() {
        return currentGreeting;
    }

    public void setCurrentGreeting(ParseObject greeting) {
        this.currentGreeting = greeting;
    }

    public List<ParseUser> getUsersNear() {
        return usersNear;
    }

    public void setUsersNear(List<ParseUser> usersNear) {
        this.usersNear = usersNear;
    }

    public Message getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(Message currentMessage) {
        this.currentMessage = currentMessage;
    }

    public ParseUser getCurrentVisitUser() {
        return currentVisitUser;
    }

    public void setCurrentVisitUser(ParseUser currentVisitUser) {
        this.currentVisitUser = currentVisitUser;
    }

    public int[] getMyIntArray(){
        return myIntArray;
    }

    /**
     * No bounds check of its own: positions 0 to 39 are valid, anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public int myIntArrayItem(int position){
        return myIntArray[position];
    }

    /**
     * Expects a two-digit month, a separator, a two-digit day, a separator and a four-digit year,
     * reading the month from positions 0-1, the day from 3-4 and the year from 6-9; null or empty
     * gives 0.
     */
    public int age(String birthday){

        int age = 0;

        if(birthday == null || birthday.equals("")){
            return age;
        }else{
            int dia1 = Character.getNumericValue(birthday.charAt(3));
            int dia2 = Character.getNumericValue(birthday.charAt(4));
            int mes1 = Character.getNumericValue(birthday.charAt(0));
            int mes2 = Character.getNumericValue(birthday.charAt(1));
            int ano1 = Character.getNumericValue(birthday.charAt(6));
            int ano2 = Character.getNumericValue(birthday.charAt(7));
            int ano3 = Character.getNumericValue(birthday.charAt(8));
            int ano4 = Character.getNumericValue(birthday.charAt(9));

            // Single digits are combined by place value, e.g. characters 1 and 5 give day 15.
            int day = dia1*10 + dia2;
            int month = mes1*10 + mes2;
            int year = ano1*1000+ano2*100 + ano3*10 + ano4;

            Time now = new Time();
            now.setToNow();
            // Starts from the plain year difference and takes one off while this year's birthday
            // is still ahead. Time.month counts from 0, hence the +1. Example: a birthday in month
            // 7 on day 15 and today in month 7 on day 10 is the same month and an earlier day, so
            // one year comes off.
            int result = now.year - year;
            if((now.month+1) < month){
                result--;
            }else if((now.month+1) == month && now.monthDay < day){
                result--;
            }

            return result;
        }

    }

    public Bitmap getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(Bitmap profilePic) {
        this.profilePic = profilePic;
    }

    public Bitmap getProfilePic2() {
        return profilePic2;
    }

    public void setProfilePic2(Bitmap profilePic2) {
        this.profilePic2 = profilePic2;
    }

    public Bitmap getProfilePic3() {
        return profilePic3;
    }

    public void setProfilePic3(Bitmap profilePic3) {
        this.profilePic3 = profilePic3;
    }

    public Bitmap getUserPic() {
        return userPic;
    }

    public void setUserPic(Bitmap userPic) {
        this.userPic = userPic;
    }

    public void setRingtone(String ringtone){
        this.ringtone = ringtone;
    }

    public String getRingtone() {
        return ringtone;
    }

    public boolean isAbreMenu() {
        return abreMenu;
    }

    public void setAbreMenu(boolean abreMenu) {
        this.abreMenu = abreMenu;
    }

    public int getDistMaxPago() {
        return distMaxPago;
    }

    public int getDistMaxFree() {
        return distMaxFree;
    }

    public String getSpotfyAtual() {
        return spotfyAtual;
    }

    public void setSpotfyAtual(String spotfyAtual) {
        this.spotfyAtual = spotfyAtual;
    }

    public String getMusicAtual() {
        return musicAtual;
    }

    public void setMusicAtual(String musicAtual) {
        this.musicAtual = musicAtual;
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public void setChatOpen(boolean chatOpen) {
        this.chatOpen = chatOpen;
    }

    public boolean isMainOpen() {
        return mainOpen;
    }

    public void setMainOpen(boolean mainOpen) {
        this.mainOpen = mainOpen;
    }

    public void setCurrentChattUser(ParseUser currentChattUser) {
        this.currentChattUser = currentChattUser;
    }

    public boolean isJaPegouMusicas() {
        return jaPegouMusicas;
    }

    public void setJaPegouMusicas(boolean jaPegouMusicas) {
        this.jaPegouMusicas = jaPegouMusicas;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isMainStarted() {
        return mainStarted;
    }

    public void setMainStarted(boolean mainStarted) {
        this.mainStarted = mainStarted;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Creates the map on first use and returns null for an objectId never stored.
     */
    public ParseObject getRelationCache(String userObjectId){

        if(relationCache == null){
            relationCache = new HashMap<>();
        }
        return relationCache.get(userObjectId);
    }

    /**
     * A second put for the same objectId replaces the earlier object.
     */
    public void putRelationCache(String userObjectId, ParseObject parseObject){
        if(relationCache == null){
            relationCache = new HashMap<>();
        }
        relationCache.put(userObjectId, parseObject);
    }
}
