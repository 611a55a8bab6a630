/*
 * Part of the EasyImage stand-in: callbacks with nothing to do on cancel.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
