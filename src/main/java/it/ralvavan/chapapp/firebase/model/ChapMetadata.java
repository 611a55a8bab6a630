/*
 * Four counters for one chap, mapped from the database like the other models. The key constants
 * let code address one counter child on its own, for example to change a single count, without
 * rebuilding the whole object.
 */
package it.ralvavan.chapapp.firebase.model;

/**
 * Counters of one chap under /chaps-metadata/; the keys match the property names, which are the
 * database child names.
 */
public class ChapMetadata {
    /**
     * Each constant must stay equal to its property name, or reads through the object and writes
     * through the key would use different children.
     */
    public static final String NUMBER_OF_LIKES_KEY = "numberOfLikes";
    public static final String NUMBER_OF_COMMENTS_KEY = "numberOfComments";
    public static final String NUMBER_OF_CLICKS_KEY = "numberOfClicks";
    public static final String NUMBER_OF_SHARES_KEY = "numberOfShares";

    /**
     * Primitive longs, so a counter missing from the database reads as 0 rather than null.
     */
    private long numberOfLikes;
    private long numberOfComments;
    private long numberOfClicks;
    private long numberOfShares;

    public ChapMetadata() {
    }

    public long getNumberOfLikes() {
        return numberOfLikes;
    }

    public void setNumberOfLikes(long numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    public long getNumberOfComments() {
        return numberOfComments;
    }

    public void setNumberOfComments(long numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    public long getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(long numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }

    public long getNumberOfShares() {
        return numberOfShares;
    }

    public void setNumberOfShares(long numberOfShares) {
        this.numberOfShares = numberOfShares;
    }
}
