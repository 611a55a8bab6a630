/*
 * Declares paired getter and setter accessors for an integer id and a tutorial-shown flag.
 */
package io.realm;

public interface UserSettingsRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public boolean realmGet$tutorialShown();
    public void realmSet$tutorialShown(boolean value);
}
