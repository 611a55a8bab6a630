/*
 * Plain data holder for a user record, with one getter and setter pair per field. The string
 * constants give the child key names for the stored fields.
 */
package it.ralvavan.chapapp.firebase.model;

public class ChapUser {
    /**
     * Two login-type codes. setLoginType accepts any int, so nothing here ties loginType to these
     * values.
     */
    public static final int LOGIN_TYPE_FACEBOOK = 0;
    public static final int LOGIN_TYPE_GOOGLE = 1;
    /**
     * Each key string equals the name of the matching field, so it names the same child as that
     * bean property. There are no keys for googleId, company or loginType.
     */
    public static String CURRENT_TOKEN_KEY = "currentToken";
    public static String CHAPS_PLACED_KEY = "chapsPlaced";
    public static String REGISTRATION_TIME_KEY = "registrationTime";
    public static String LAST_LOGIN_TIME_KEY = "lastLoginTime";
    public static String PHOTO_ULR_KEY = "photoURL";
    public static String FACEBOOK_ID_KEY = "facebookId";
    public static String AGE_KEY = "age";
    public static String GENDER_KEY = "gender";
    public static String EMAIL_KEY = "email";
    public static String USERNAME_KEY = "username";

    private String currentToken;
    private int chapsPlaced;
    /**
     * Typed Object, so this field and lastLoginTime hold whatever value is set or read, not only
     * numbers.
     */
    private Object registrationTime;
    private Object lastLoginTime;
    private String photoURL;
    private String facebookId;
    private String googleId;
    private int age;
    private String gender;
    private String email;
    private String username;
    private boolean company;
    private int loginType;
    /**
     * Firebase's DataSnapshot.getValue(Class) needs a public no-argument constructor; fields then
     * start as null, 0 or false until set.
     */
    public ChapUser(){
    }

    /**
     * Only these five fields are set. Others keep defaults, e.g. chapsPlaced 0, company false and
     * loginType 0, which equals LOGIN_TYPE_FACEBOOK.
     */
    public ChapUser(String name, String avatar, String  email, int age, String gender){
        this.username = name;
        this.photoURL = avatar;
        this.email = email;
        this.age = age;
        this.gender = gender;
    }

    public Object getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Object lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public Object getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(Object registrationTime) {
        this.registrationTime = registrationTime;
    }

    public void setChapsPlaced(int chapsPlaced) {
        this.chapsPlaced = chapsPlaced;
    }

    public int getChapsPlaced() {
        return chapsPlaced;
    }

    public void setCurrentToken(String currentToken) {
        this.currentToken = currentToken;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The get prefix on a boolean still maps to the property name "company" in Firebase's bean
     * mapping.
     */
    public boolean getCompany() {
        return company;
    }

    public void setCompany(boolean company) {
        this.company = company;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }
}
