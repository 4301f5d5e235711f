// Replaces the simple-crop-image library's CropImage screen, which no registry serves. It crops
// at once, with no user interaction: the largest centred region of the aspect ratio
// ("aspectX":"aspectY"), scaled to "outputX" x "outputY" when "scale" is set, saved as JPEG to
// "image-path-save" (or over "image-path" when that is absent). The result is RESULT_OK with
// "image-path" set to the saved file, or RESULT_CANCELED when the image can't be read or written.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String source = request.getStringExtra("image-path");
        String target = request.getStringExtra("image-path-save");
        if (target == null) {
            target = source;
        }
        Bitmap image = source == null ? null : BitmapFactory.decodeFile(source);
        setResult(RESULT_CANCELED);
        if (image != null) {
            Bitmap cropped = crop(image, request);
            try (FileOutputStream out = new FileOutputStream(target)) {
                if (cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    setResult(RESULT_OK, new Intent().putExtra("image-path", target));
                }
            } catch (IOException ignored) {
            }
        }
        finish();
    }

    private static Bitmap crop(Bitmap image, Intent request) {
        int aspectX = request.getIntExtra("aspectX", image.getWidth());
        int aspectY = request.getIntExtra("aspectY", image.getHeight());
        int width = image.getWidth();
        int height = Math.round(width * (float) aspectY / aspectX);
        if (height > image.getHeight()) {
            height = image.getHeight();
            width = Math.round(height * (float) aspectX / aspectY);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                (image.getHeight() - height) / 2, width, height);
        if (request.getBooleanExtra("scale", false)) {
            cropped = Bitmap.createScaledBitmap(cropped, request.getIntExtra("outputX", width),
                    request.getIntExtra("outputY", height), true);
        }
        return cropped;
    }
}
