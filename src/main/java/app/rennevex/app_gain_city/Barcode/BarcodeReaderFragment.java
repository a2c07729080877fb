/*
 * The camera and the preview surface arrive independently, one through the lifecycle and one
 * through SurfaceHolder callbacks. startPreview runs only once both are present, so whichever
 * arrives second starts the preview. A decoded frame stops the camera and calls deliver. Every
 * failure (permission denied, no camera, preview error) also calls deliver, with an empty value.
 * The delivered flag makes that call the single result for the life of the view, so later frames
 * and later failures are ignored.
 */
package app.rennevex.app_gain_city.Barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera preview, reads codes from its frames with zxing and hands the first one to
 * the host activity's onBarcodeScanned. Without the camera permission it asks for it (code 2).
 */
public class BarcodeReaderFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * One reader serves all frames and is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;
    private boolean delivered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared for each new view, so a recreated view can scan again.
        delivered = false;
        SurfaceView surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(this);
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
        }
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and reopened in onResume, since only one client
        // can hold it at a time.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        stopCamera();
        holder = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as for an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            deliver("");
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        // Prevents reopening after a result has been delivered, and opening before the view
        // exists.
        if (camera != null || delivered || getView() == null) {
            return;
        }
        try {
            // Open can throw when another app holds the camera and returns null when there is no
            // back camera; both cases end in an empty result.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            deliver("");
            return;
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    // the preview starts once both the camera and its surface are there
    private void startPreview() {
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            stopCamera();
            deliver("");
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame reaches onPreviewFrame after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that were already queued when a result was delivered are ignored.
        if (delivered) {
            return;
        }
        // the preview's default NV21 format starts with the full-size luminance plane
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // The camera is released before delivering, so the listener may replace this screen at
            // once.
            stopCamera();
            deliver(text);
        } catch (ReaderException e) {
            // no code in this frame; wait for the next one
        } finally {
            reader.reset();
        }
    }

    /**
     * Runs at most once per view. When the activity is not a ResultListener, the result is
     * dropped, but the flag is still set.
     */
    private void deliver(String text) {
        if (delivered) {
            return;
        }
        delivered = true;
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        if (getActivity() instanceof BarcodeCallbacks.ResultListener) {
            ((BarcodeCallbacks.ResultListener) getActivity()).onBarcodeScanned(barcode);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        // Only the preview stops. The camera is kept, and the next surfaceCreated restarts the
        // preview on the new surface.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
