/*
 * Stand-in for EasyImage (not served): opens the gallery chooser for a result and copies the picked
 * picture to a file.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.UUID;

public class EasyImage {

    public static final int REQ_PICK_PICTURE_FROM_GALLERY = 7458;

    private static int sType;

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA_IMAGE, CAMERA_VIDEO
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(java.util.List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        sType = type;
        // This chooser offers only a gallery pick, unlike EasyImage, which also lists camera apps,
        // and every result here reports GALLERY as its source.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, sType);
            return;
        }
        try {
            Uri uri = data.getData();
            File file = new File(activity.getCacheDir(), "EasyImage/" + UUID.randomUUID() + ".jpg");
            file.getParentFile().mkdirs();
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            callbacks.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, sType);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, sType);
        }
    }
}
