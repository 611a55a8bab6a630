/*
 * Stores persisted user settings as a Realm object keyed by id, which defaults to 0; the only
 * setting is whether the tutorial has been shown.
 */
package it.ralvavan.chapapp.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserSettings extends RealmObject {
    @PrimaryKey
    private int id;
    private boolean tutorialShown;

    public UserSettings() {
        this.id = 0;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public void setTutorialShown(boolean tutorialShown) {
        this.tutorialShown = tutorialShown;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
