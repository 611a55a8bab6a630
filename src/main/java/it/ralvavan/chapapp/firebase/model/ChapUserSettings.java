/*
 * Plain data holder for a user's display and push preferences. Each flag has a getter and setter,
 * and each has a key constant with the stored child name. The constructor turns every flag on.
 */
package it.ralvavan.chapapp.firebase.model;

public class ChapUserSettings {
    /**
     * Each key string equals its field name, e.g. SHOW_IMAGES_KEY is "showImageChaps", so keys and
     * bean properties address the same children.
     */
    public static String PUSH_MESSAGES_KEY = "pushMessages";
    public static String PUSH_IMAGES_KEY = "pushImages";
    public static String PUSH_PRIVATE_KEY = "pushPrivate";
    public static String PUSH_PUBLIC_KEY = "pushPublic";
    public static String PUSH_VIDEOS_KEY = "pushVideos";
    public static String PUSH_COMPANIES_KEY = "pushCompanies";

    public static String SHOW_IMAGES_KEY = "showImageChaps";
    public static String SHOW_VIDEOS_KEY = "showVideoChaps";
    public static String SHOW_PERSONAL_KEY = "showPersonalChaps";
    public static String SHOW_COMPANIES_KEY = "showCompanyChaps";


    private boolean showImageChaps;
    private boolean showVideoChaps;

    private boolean showPersonalChaps;
    private boolean showCompanyChaps;

    /**
     * DoubleRadiusGeoQuery.shouldShowNotifications reads the push flags for companies, images,
     * public, private and videos.
     */
    private boolean pushImages;
    private boolean pushPrivate;
    private boolean pushPublic;
    private boolean pushMessages;
    private boolean pushVideos;
    private boolean pushCompanies;



    /**
     * Firebase deserialization runs this constructor and then sets only the properties found in
     * the data. A flag missing from stored settings therefore stays true, and a chap of that type
     * is not filtered out.
     */
    public ChapUserSettings() {
        this.setShowImageChaps(true);
        this.setShowVideoChaps(true);
        this.setShowPersonalChaps(true);
        this.setShowCompanyChaps(true);
        this.setPushImages(true);
        this.setPushPrivate(true);
        this.setPushPublic(true);
        this.setPushMessages(true);
        this.setPushCompanies(true);
        this.setPushVideos(true);
    }

    public boolean getShowImageChaps() {
        return showImageChaps;
    }

    public void setShowImageChaps(boolean showImageChaps) {
        this.showImageChaps = showImageChaps;
    }

    public boolean getShowVideoChaps() {
        return showVideoChaps;
    }

    public void setShowVideoChaps(boolean showVideoChaps) {
        this.showVideoChaps = showVideoChaps;
    }

    public boolean getShowPersonalChaps() {
        return showPersonalChaps;
    }

    public void setShowPersonalChaps(boolean showPersonalChaps) {
        this.showPersonalChaps = showPersonalChaps;
    }

    public boolean getShowCompanyChaps() {
        return showCompanyChaps;
    }

    public void setShowCompanyChaps(boolean showCompanyChaps) {
        this.showCompanyChaps = showCompanyChaps;
    }

    /**
     * Boolean getters use the get prefix, which Firebase maps to the same property names as the
     * key constants.
     */
    public boolean getPushImages() {
        return pushImages;
    }

    public void setPushImages(boolean pushImages) {
        this.pushImages = pushImages;
    }

    public boolean getPushPrivate() {
        return pushPrivate;
    }

    public void setPushPrivate(boolean pushPrivate) {
        this.pushPrivate = pushPrivate;
    }

    public boolean getPushPublic() {
        return pushPublic;
    }

    public void setPushPublic(boolean pushPublic) {
        this.pushPublic = pushPublic;
    }

    public boolean getPushMessages() {
        return pushMessages;
    }

    public void setPushMessages(boolean pushMessages) {
        this.pushMessages = pushMessages;
    }

    public boolean getPushCompanies() {
        return pushCompanies;
    }

    public void setPushCompanies(boolean pushCompanies) {
        this.pushCompanies = pushCompanies;
    }

    public boolean getPushVideos() {
        return pushVideos;
    }

    public void setPushVideos(boolean pushVideos) {
        this.pushVideos = pushVideos;
    }
}
