/*
 * Holds one chap's text, author, media URLs, coordinates, two flags and timing values, with no
 * validation and no derived state. A new chap starts from the eight-argument constructor, while
 * values read from the database arrive through the setters.
 */
package it.ralvavan.chapapp.firebase.model;

/**
 * A placed chap as stored under /chaps-list/; the public no-argument constructor and getter/setter
 * pairs let the database map it to and from snapshots.
 */
public class Chap {
    /**
     * Set by neither constructor; it stays null until setId is called.
     */
    private String id;
    private String title;
    private String message;
    private String user;
    private String imageURL;
    private String videoURL;
    private String videoPreviewURL;
    /**
     * lat and lon are plain doubles, so a chap built with the no-argument constructor sits at 0, 0
     * until they are set.
     */
    private double lat;
    private double lon;
    private boolean company;
    private boolean privateChap;
    /**
     * A server timestamp placeholder when written, the time in milliseconds (a Long) when read.
     */
    private Object created;
    /**
     * A primitive, so a missing value reads as 0.
     */
    private long duration;
    /**
     * Boxed, so a chap stored without a delay reads back as null rather than 0.
     */
    private Long delay;

    /**
     * Leaves every field at its default: null strings and created, 0 for the coordinates and
     * duration, false for both flags, and null for delay.
     */
    public Chap() {
    }

    /**
     * The media URLs may be empty at first and filled in once the uploads finish.
     */
    public Chap(String imageURL, String videoURL, String message, String title, String user, String videoPreviewURL, double lat, double lon) {
        // id, created, duration, delay and both flags keep their defaults here, so the caller must
        // set created itself, as the tests do with a Long.
        this.imageURL = imageURL;
        this.videoURL = videoURL;
        this.message = message;
        this.title = title;
        this.user = user;
        this.videoPreviewURL = videoPreviewURL;
        this.lat = lat;
        this.lon = lon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getVideoPreviewURL() {
        return videoPreviewURL;
    }

    public void setVideoPreviewURL(String videoPreviewURL) {
        this.videoPreviewURL = videoPreviewURL;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public boolean getCompany() {
        return company;
    }

    public void setCompany(boolean company) {
        this.company = company;
    }

    public boolean getPrivateChap() {
        return privateChap;
    }

    public void setPrivateChap(boolean privateChap) {
        this.privateChap = privateChap;
    }

    public Object getCreated() {
        return created;
    }

    public void setCreated(Object created) {
        this.created = created;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * May return null, so callers must check it before unboxing.
     */
    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }
}
