/*
 * Part of the Realm stand-in: the rows of each class by primary key, saved as JSON in one file.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Gson GSON = new Gson();

    private final File mFile;
    private JsonObject mData;
    private final List<Runnable> mCommitListeners = new ArrayList<>();

    private RealmStore(File file, JsonObject data) {
        mFile = file;
        mData = data;
    }

    static synchronized RealmStore open(Context context, RealmConfiguration configuration) {
        File file = new File(context.getFilesDir(), configuration.mFileName);
        RealmStore store = STORES.get(file.getAbsolutePath());
        if (store == null) {
            store = new RealmStore(file, read(file, configuration.mDeleteIfMigrationNeeded));
            STORES.put(file.getAbsolutePath(), store);
        }
        return store;
    }

    private static JsonObject read(File file, boolean deleteIfUnreadable) {
        if (!file.exists()) {
            return new JsonObject();
        }
        try {
            return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure counts as a needed migration here, unlike Realm, which
            // deletes the file only when the stored schema differs from the models and otherwise
            // throws RealmMigrationNeededException rather than IllegalStateException.
            if (!deleteIfUnreadable) {
                throw new IllegalStateException("The stored data can't be read: " + file, e);
            }
            file.delete();
            return new JsonObject();
        }
    }

    synchronized <E extends RealmModel> List<E> load(Class<E> type) {
        List<E> objects = new ArrayList<>();
        JsonObject rows = mData.getAsJsonObject(type.getName());
        if (rows != null) {
            for (Map.Entry<String, JsonElement> row : rows.entrySet()) {
                objects.add(GSON.fromJson(row.getValue(), type));
            }
        }
        return objects;
    }

    Transaction begin() {
        return new Transaction();
    }

    synchronized void addCommitListener(Runnable listener) {
        mCommitListeners.add(listener);
    }

    synchronized void removeCommitListener(Runnable listener) {
        mCommitListeners.remove(listener);
    }

    private static String primaryKey(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)
                        && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        return String.valueOf(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey");
    }

    class Transaction {
        private final List<Object> mTracked = new ArrayList<>();

        void track(List<?> objects) {
            mTracked.addAll(objects);
        }

        void commit() {
            synchronized (RealmStore.this) {
                for (Object object : mTracked) {
                    String table = object.getClass().getName();
                    if (!mData.has(table)) {
                        mData.add(table, new JsonObject());
                    }
                    mData.getAsJsonObject(table).add(primaryKey(object), GSON.toJsonTree(object));
                }
                try {
                    mFile.getParentFile().mkdirs();
                    Files.write(mFile.toPath(), mData.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException("Could not save " + mFile, e);
                }
            }
            List<Runnable> listeners;
            synchronized (RealmStore.this) {
                listeners = new ArrayList<>(mCommitListeners);
            }
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }
}
