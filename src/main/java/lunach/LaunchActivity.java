/*
 * Starts the image pick in onCreate and handles only that reply in onActivityResult. It passes the
 * decoded photo to EditActivity through AppData rather than through the intent.
 */
package lunach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dordevex.pip.pipcamera.activity.EditActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher: asks for an image, decodes the picked one into AppData.sourceBitmap and opens the
 * editor with it. A cancelled pick just closes.
 */
public class LaunchActivity extends Activity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                // decodeStream returns null for data it cannot decode, but the editor starts
                // anyway.
                AppData.sourceBitmap = BitmapFactory.decodeStream(in);
                startActivity(new Intent(this, EditActivity.class));
            } catch (IOException e) {
                // If opening the stream fails, the IOException is only logged, no editor starts,
                // and the launcher still closes.
                e.printStackTrace();
            }
        }
        // Finishing after every reply keeps the launcher off the back stack.
        finish();
    }
}
