/*
 * Data holder for one comment: author, creation time and text. The key constants let code that
 * writes or orders single children use the same names the mapping produces.
 */
package it.ralvavan.chapapp.firebase.model;

/**
 * One comment under /chap-comments/<chap id>/; the keys match the property names.
 */
public class ChapComment {
    public static final String USER_KEY = "user";
    public static final String CREATION_TIME_KEY = "creationTime";
    public static final String TEXT_KEY = "text";

    private String user;
    /**
     * A primitive, so a comment stored without this child reads as 0.
     */
    private long creationTime;
    private String text;

    public ChapComment() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
