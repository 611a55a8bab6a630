/*
 * Part of the Realm stand-in: the store's file and what to do with data it can't read.
 */
package io.realm;

public class RealmConfiguration {

    final String mFileName;
    final boolean mDeleteIfMigrationNeeded;

    RealmConfiguration(String fileName, boolean deleteIfMigrationNeeded) {
        mFileName = fileName;
        mDeleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }

    public static class Builder {
        private boolean mDeleteIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            mDeleteIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm", mDeleteIfMigrationNeeded);
        }
    }
}
