/*
 * Static helpers for common UI actions: recolouring by HSV, toasts, one-button dialogs, making an
 * EditText read-only and returning to the home screen.
 */
package telrotia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtils {
  /**
   * Keeps the hue and replaces saturation and brightness; pure red with 0.3 and 1 becomes a pale
   * pink of roughly (255, 179, 179). The result is opaque, since HSVToColor sets full alpha.
   */
  public static int withSaturationAndValue(int color, float saturation, float value) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[1] = saturation;
    hsv[2] = value;

    return Color.HSVToColor(hsv);
  }
  
  public static void showShortToast(Context context, String text) {
    showToast(context, text, Toast.LENGTH_SHORT);
  }

  public static void showToast(Context context, String text, int duration) {
    Toast.makeText(context, text, duration).show();
  }

  public static void showDialog(Context context, String text, String buttonText) {
    showDialogWithTitle(context, null, text, buttonText);
  }

  public static void showDialogWithTitle(Context context, String title, String text,
      String buttonText) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // A null or empty title leaves the dialog without a title.
    if (title != null && title.length() > 0) {
      builder.setTitle(title);
    }

    builder.setMessage(text);
    // A null listener means the button only closes the dialog.
    builder.setPositiveButton(buttonText, null);
    builder.show();
  }

  public static void makeReadOnly(TextView view) {
    // Other TextViews are left unchanged; an EditText keeps its text but shows no cursor and
    // cannot take focus.
    if (view instanceof EditText) {
      view.setCursorVisible(false);
      view.setFocusable(false);
      view.setFocusableInTouchMode(false);
    }
  }
  
  public static void backToDesktop(Activity activity, boolean creatingNewTask) {
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);

    if (creatingNewTask) {
      // Starts the home screen in a new task when requested.
      startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    try {
      activity.startActivity(startMain);
    } catch (ActivityNotFoundException e) {
      Log.e("BackToDesktop2", "ActivityNotFoundException");
    } catch (SecurityException e) {
      Log.e("BackToDesktop2", "SecurityException");
    }
  }
}
