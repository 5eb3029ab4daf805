/*
 * One discussion message as the server sends it, plus client-side state. Gson fills the annotated
 * fields, including nested replies of the same type, so a thread forms a tree. The unannotated
 * fields are set by the app through setters and are never renamed. Unless marked transient, Gson
 * and Java serialization still read and write them under their field names. The same class also
 * describes one row of a conversation list through type, type_id and unread.
 */
package au.jallemex.app.api.respone;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BookingDiscussionResultObject implements Serializable {

    @SerializedName("discussion_id")
    private int discussion_id;

    @SerializedName("user_id")
    private int user_id;

    @SerializedName("user_name")
    private String user_name;

    @SerializedName("username")
    private String username;

    @SerializedName("user_role_id")
    private int user_role_id;

    @SerializedName("business_name")
    private String business_name;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("user_message")
    private String user_message;

    /**
     * No adapter is attached here. How "created" text becomes a Date depends on the Gson instance
     * that parses this class.
     */
    @SerializedName("created")
    private Date created;

    /**
     * These three lists are parsed independently of each other. Nothing in this class keeps their
     * sizes or order in step.
     */
    @SerializedName("images")
    private ArrayList<String> images;

    @SerializedName("thumbnail_path")
    private ArrayList<String> thumbnail_path;

    @SerializedName("large_path")
    private ArrayList<String> large_path;

    /**
     * Kept as the raw string from the server, not converted to a boolean.
     */
    @SerializedName("is_audio")
    private String isAudio;

    @SerializedName("audio_file")
    private String audioFile;

    /**
     * Held as an int. isNotifyCustomer returns it unchanged, so callers compare the number rather
     * than receive a boolean.
     */
    @SerializedName("notify_customer")
    private int notifyCustomer;

    /**
     * Holds messages of this same type, so a thread can nest to any depth. It is null when the key
     * is absent.
     */
    @SerializedName("replies")
    private ArrayList<BookingDiscussionResultObject> replies;

    /**
     * Not annotated, so Gson matches it by the field name "position". The app sets it through
     * setPosition.
     */
    private int position;

    /**
     * Client-side labels set through setters for the conversation list. They have no renamed JSON
     * key.
     */
    private String bokNumForChatList;

    private String bokAddressForChatList;

    /**
     * Client-side flag for a message whose upload is still in progress. It defaults to false for
     * every parsed message.
     */
    private boolean uploading;

    /**
     * Has a setter but no getter in this class.
     */
    private ArrayList<String> tempImageList;

    /**
     * In the list of conversations: the discussion this last message belongs to ("booking" or
     * "contractor" for the office) and the messages in it not read yet.
     */
    @SerializedName("type")
    private String type;

    @SerializedName("type_id")
    private int type_id;

    @SerializedName("unread")
    private int unread;

    public int getDiscussion_id() {
        return discussion_id;
    }

    public void setDiscussion_id(int discussion_id) {
        this.discussion_id = discussion_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(int user_role_id) {
        this.user_role_id = user_role_id;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public void setBusiness_name(String business_name) {
        this.business_name = business_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUser_message() {
        return user_message;
    }

    public void setUser_message(String user_message) {
        this.user_message = user_message;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public ArrayList<String> getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(ArrayList<String> thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public ArrayList<String> getLarge_path() {
        return large_path;
    }

    public void setLarge_path(ArrayList<String> large_path) {
        this.large_path = large_path;
    }

    public String getIsAudio() {
        return isAudio;
    }

    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    /**
     * Despite the "is" prefix, this returns the raw int from "notify_customer".
     */
    public int isNotifyCustomer() {
        return notifyCustomer;
    }

    public void setNotifyCustomer(int notifyCustomer) {
        this.notifyCustomer = notifyCustomer;
    }

    public ArrayList<BookingDiscussionResultObject> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<BookingDiscussionResultObject> replies) {
        this.replies = replies;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getBokNumForChatList() {
        return bokNumForChatList;
    }

    public void setBokNumForChatList(String bokNumForChatList) {
        this.bokNumForChatList = bokNumForChatList;
    }

    public String getBokAddressForChatList() {
        return bokAddressForChatList;
    }

    public void setBokAddressForChatList(String bokAddressForChatList) {
        this.bokAddressForChatList = bokAddressForChatList;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public void setTempImageList(ArrayList<String> tempImageList) {
        this.tempImageList = tempImageList;
    }

    public String getType() {
        return type;
    }

    public int getType_id() {
        return type_id;
    }

    public int getUnread() {
        return unread;
    }
}
