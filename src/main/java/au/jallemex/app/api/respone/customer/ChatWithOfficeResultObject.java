/*
 * One message of the office chat: ids, sender details, text, a creation date, image names and
 * audio data, all read by Gson and changeable through setters. Two fields carry no @SerializedName
 * and are set from code through setUploading and setTempImageList. It implements Serializable, so
 * every field, lists included, must stay serializable.
 */
package au.jallemex.app.api.respone.customer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every field has a getter and setter except tempImageList, which has only a setter.
 */
public class ChatWithOfficeResultObject implements Serializable {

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

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("user_message")
    private String user_message;

    /**
     * Parsed as java.util.Date, so the JSON string has to match the date format of the Gson
     * instance that reads it.
     */
    @SerializedName("created")
    private Date created;

    /**
     * Null when the reply has no images key; callers must handle that before iterating.
     */
    @SerializedName("images")
    private ArrayList<String> images;

    /**
     * Kept as the raw string from the reply, not a boolean, so callers compare the text
     * themselves.
     */
    @SerializedName("is_audio")
    private String isAudio;

    @SerializedName("audio_file")
    private String audioFile;

    /**
     * Kept as the raw int from the reply; the getter below returns this int unchanged.
     */
    @SerializedName("notify_customer")
    private int notifyCustomer;

    private boolean uploading;

    private ArrayList<String> tempImageList;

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
     * Returns the stored int, not a boolean, despite the is prefix.
     */
    public int isNotifyCustomer() {
        return notifyCustomer;
    }

    public void setNotifyCustomer(int notifyCustomer) {
        this.notifyCustomer = notifyCustomer;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Stores the caller's list reference as it is, so later changes to that list show through this
     * field.
     */
    public void setTempImageList(ArrayList<String> tempImageList) {
        this.tempImageList = tempImageList;
    }
}
