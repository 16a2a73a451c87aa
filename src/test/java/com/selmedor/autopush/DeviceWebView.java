package com.selmedor.autopush;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The device's WebView engine: the parts the jobs use that Robolectric leaves out. */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    /** The engine lays the page out at the size the view's parent offers. */
    @Implementation
    protected void onMeasure(int width, int height) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(width)),
                ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
    }

    /** The shown page, recorded at the size it was laid out at. */
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        picture.beginRecording(view.getMeasuredWidth(), view.getMeasuredHeight()).drawColor(Color.BLUE);
        picture.endRecording();
        return picture;
    }

    /** Its reading of a file chooser's result: the picked address, none when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
