/*
 * Holds one chat message both as a Gson JSON shape and as an ORMLite row in contractorDiscussion,
 * keyed by the server's discussion_id. The id is not generated, so a message can be stored only
 * once discussion_id is set, and storing the same id again refers to the same row. uploading and
 * tempImageList have no @DatabaseField, so ORMLite ignores them. Gson and Java serialization still
 * include them under their field names.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One message of the contractor's chat with the office. isAudio is "1" for a voice message, whose
 * file is audioFile. tempImageList and uploading describe a message still being sent and are not
 * stored.
 */
@DatabaseTable(tableName = "contractorDiscussion")
public class ContractorDiscussion implements Serializable {

    /**
     * id = true makes ORMLite use the value as it is as the primary key, with no generation, so
     * two messages with one id share a row.
     */
    @SerializedName("discussion_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer discussion_id;

    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    private int user_id;

    @SerializedName("username")
    @DatabaseField(columnName = "username")
    private String username;

    @SerializedName("avatar")
    @DatabaseField(columnName = "avatar")
    private String avatar;

    @SerializedName("user_message")
    @DatabaseField(columnName = "user_message")
    private String user_message;

    @SerializedName("created")
    @DatabaseField(columnName = "created")
    private Date created;

    @SerializedName("images")
    @DatabaseField(columnName = "images")
    private String images;

    @SerializedName("thumbnail_path")
    @DatabaseField(columnName = "thumbnail_path")
    private String thumbnail_path;

    /**
     * A String, so callers compare text such as "1" rather than test a boolean. The JSON key
     * isAudio and the column is_audio differ.
     */
    @SerializedName("isAudio")
    @DatabaseField(columnName = "is_audio")
    private String isAudio;

    @SerializedName("audioFile")
    @DatabaseField(columnName = "audio_file")
    private String audioFile;

    /**
     * A primitive int, so a message without the key reads as 0 replies.
     */
    @SerializedName("replies")
    @DatabaseField(columnName = "replies")
    private int replies;

    /**
     * Not persisted, so a message read back from the database always reports false.
     */
    private boolean uploading;

    /**
     * Not persisted and only settable here, so it is null on any message loaded from the database.
     */
    private ArrayList<String> tempImageList;

    /**
     * No-argument constructor through which ORMLite and Gson create instances before filling the
     * fields.
     */
    public ContractorDiscussion() {
    }

    public Integer getDiscussion_id() {
        return discussion_id;
    }

    public void setDiscussion_id(Integer discussion_id) {
        this.discussion_id = discussion_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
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

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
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
}
