package it.ralvavan.chapapp.facebook;

/**
 * One entry of the Facebook friends list, read by Gson.
 */
public class FacebookFriendModel {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
