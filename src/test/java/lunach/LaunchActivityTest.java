/*
 * Robolectric tests of the launcher. Each test gets a freshly set-up LaunchActivity that has
 * already fired its image pick. answerPick checks that request and feeds a result back through
 * receiveResult, so onActivityResult runs as it would on a device. One test writes a 40x30 red PNG
 * to the cache directory, answers with its file Uri, and follows the started intent into a real
 * EditActivity to see the decoded photo. The other cancels the pick and expects no activity to
 * start and the launcher to finish.
 */
package lunach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dordevex.pip.pipcamera.R;
import com.dordevex.pip.pipcamera.activity.EditActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchActivityTest {

    /**
     * setup() runs onCreate, which fires the image pick, so every test starts with that request
     * pending.
     */
    private final LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /** Checks that the launcher asks for an image and answers it with the given result. */
    private void answerPick(int resultCode, Intent data) {
        // getNextStartedActivity consumes the intent, so the next call returns whatever started
        // after it.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // receiveResult pairs the answer with the pick's request code and calls onActivityResult.
        shadow.receiveResult(pick, resultCode, data);
    }

    @Test
    public void pickedImageOpensEditorShowingIt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps pixels exact, so the decoded photo is still pure red.
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answerPick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The editor is built from the started intent and shows the photo that the launcher put in
        // AppData.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editor).setup().get();
        ImageView photo = edit.findViewById(R.id.photo);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // A width of 40 and a red centre show that the editor displays the picked file rather than
        // some other bitmap.
        assertEquals(Color.RED, shown.getPixel(20, 15));
    }

    @Test
    public void cancelledPickClosesWithoutEditor() {
        answerPick(Activity.RESULT_CANCELED, null);
        // Null means nothing was started after the pick.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
