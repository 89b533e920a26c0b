/*
 * Runs a full-screen portrait camera screen that takes one photo and saves it as a PNG. Creating
 * the preview surface opens the camera, and changing it picks preview and picture sizes and starts
 * the preview. The shutter button asks for autofocus; a successful focus takes the picture, and
 * the picture callback decodes it, rotates it 90 degrees and writes it to the path from
 * MdmHelper.getToken(). It then releases the camera and returns RESULT_OK. The surface callbacks,
 * the capture callbacks and cameraClose all share the camera field, where null means no camera is
 * held.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera
 *
 */
public class UpCamera extends Activity{
    /**
     * Set by surfaceCreated and set back to null by cameraClose, so every user checks it for null
     * first.
     */
    private Camera camera;
    private String logTag	= "UpCamera";
    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    private Button shutterButton;
    private FrameLayout cameraLayout;
    /**
     * Set once a picture has been requested, so further shutter presses start no new autofocus
     * while the capture runs.
     */
    private boolean isCapturing;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.up_camera);

        // Releases any camera this instance still holds before the views and surface callbacks are
        // wired up.
        cameraClose();
        bindViews();
        initListeners();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }    

    /**
     * camera 닫기 (카메라 자원 반환) 
     */
    private void cameraClose() {
        // Each step has its own try, so a failing stopPreview still lets release run and the field
        // still ends up null.
        if (camera != null) {
            try { camera.stopPreview(); } catch (Exception e) {MdmHelper.logMessage(logTag, "cameraClose|catch1:"+e.toString());}
            try { camera.release();     } catch (Exception e) {MdmHelper.logMessage(logTag, "cameraClose|catch2:"+e.toString());}
            try { camera = null;        } catch (Exception e) {MdmHelper.logMessage(logTag, "cameraClose|catch3:"+e.toString());}
        }
    }

    /**
     * png로 저장하는 함수 
     */
    private void savePng(Bitmap in) {
        FileOutputStream out = null;
        // The file path comes from the token; any write error is only logged, so the caller still
        // reports RESULT_OK.
        String strTokenPath = MdmHelper.getToken();
        
        try {
            out = new FileOutputStream(strTokenPath);
            in.compress(Bitmap.CompressFormat.PNG, 80, out);
                                
        } catch (Exception e) {
            MdmHelper.logMessage(logTag, "savePng|catch:"+e.toString());
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {MdmHelper.logMessage(logTag, "savePng|close:"+e.toString());}
        }
    }
    
    /** A picture has been taken, save it. */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera takenCamera) {
            // With null data nothing happens: the activity stays open and, since isCapturing stays
            // set, the button no longer starts a capture.
            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth=800;
                options.outHeight=480;
                options.inSampleSize=0;
                
                // The bytes are the encoded image delivered to the JPEG callback; if decoding
                // yields null, rotateBitmap returns null and the compress call in savePng fails
                // inside its catch.
                Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                
                Bitmap realImage = rotateBitmap(tempBitmap, 90);
                
                // 이미지 저장
                savePng(realImage);
                
                // The camera is released before finish so it is free for the next user.
                cameraClose();
                
                setResult(RESULT_OK);
                finish();
            }
        }
    };
    
    /** buttonClick. */
    private View.OnClickListener focusClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Ignores presses while no camera is open, for example after setPreviewDisplay failed.
            if (camera != null && !isCapturing) {
                camera.autoFocus(autoFocusCallback);
            }
            
        }
    };
    
    /** Called when the Auto focus completes. */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            // A failed focus takes no picture and leaves isCapturing false, so the user can press
            // again.
            if (success) {
                focusedCamera.takePicture(shutterCallback, null, pictureCallback);
                isCapturing = true;
            }
        }
    };
    
    /** Called when the shutter sounds. */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /** Callback for surface holder. */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                // Throws if surfaceCreated already released the camera; the catch below only logs
                // it.
                Camera.Parameters parameters = camera.getParameters();          
                    
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                List<Camera.Size>supportedPictureSizes = parameters.getSupportedPictureSizes();

                int previewWidth=0,pictureWidth=0;

                // Takes the first listed size no wider than 480; for example, with 1920x1080,
                // 640x480 and 320x240 it picks index 2.
                for(int i = 0;i<supportedPreviewSizes.size();i++){
                    if(supportedPreviewSizes.get(i).width <= 480)
                    {
                        previewWidth=i;
                        break;

                    }
                }
                // An index of zero, whether from no match or from a match at the first entry,
                // reruns the search on heights; if that also finds nothing, the first listed size
                // is used.
                if(previewWidth == 0)
                {
                    for(int height_index = 0;height_index<supportedPreviewSizes.size(); height_index++){
                        if(supportedPreviewSizes.get(height_index).height <= 480)
                        {
                            previewWidth=height_index;
                            break;

                        }
                    }
                }

                for(int i=0;i<supportedPictureSizes.size();i++){
                    if(supportedPictureSizes.get(i).width <= 480)
                    {
                        pictureWidth=i;                        
                        break;

                    }
                }
                if(pictureWidth == 0)
                {
                    for(int height_index = 0;height_index<supportedPictureSizes.size(); height_index++){
                        if(supportedPictureSizes.get(height_index).height <= 480)
                        {
                            pictureWidth=height_index;
                            break;

                        }
                    }
                }


                // The chosen list entries are applied as a pair, so the size is always one the
                // camera reported.
                parameters.setPreviewSize(supportedPreviewSizes.get(previewWidth).width, supportedPreviewSizes.get(previewWidth).height );
                parameters.setPictureSize(supportedPictureSizes.get(pictureWidth).width, supportedPictureSizes.get(pictureWidth).height );
                camera.setParameters(parameters);
            } catch (Exception e) {
                MdmHelper.logMessage(logTag, "mSurfaceListener| surfaceChanged| catch:"+e.toString());
                e.printStackTrace();
            }
           

            // This sits outside the try, so the preview still starts with the camera's current
            // parameters when size setup fails; there is none once surfaceCreated released it.
            if (camera != null) camera.startPreview();            
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Opens the first back-facing camera; the 90 degree display rotation suits a portrait
            // screen.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            
            try{
                camera.setPreviewDisplay(holder);
            } catch (IOException exception) {
                MdmHelper.logMessage(logTag, "mSurfaceListener| surfaceCreated| catch:"+exception.toString());
                // Without a preview display the camera is released at once, and later callbacks
                // see null.
                cameraClose();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Frees the camera whenever the surface goes away, such as when the activity leaves
            // the screen.
            cameraClose();
        }
    };
    
    /** Sets up the shutter, preview surface and touch listeners. */
    private void initListeners() {
        shutterButton.setOnClickListener(focusClickListener);
        
        previewHolder=previewView.getHolder();
        
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  

        // Every touch resets the app's idle counter; returning false lets the touch reach the
        // views as usual.
        cameraLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        CoviMobileApp.resetIdleCounter();
                        return false;
                    }
                });

    }
        
    private void bindViews() {
        previewView = findViewById(R.id.preview_view);
        shutterButton = findViewById(R.id.btnShut);
        cameraLayout  = findViewById(R.id.cameraLayout);
    }
    
    /** Rotates the bitmap by the given angle around its center. */
    public Bitmap rotateBitmap(Bitmap source, int angle){
        Bitmap bmImg = source;
        // An angle of 0 or a null bitmap returns the input unchanged; otherwise, for example, an
        // 800x480 image turns into 480x800.
        if(angle == 0)
        return bmImg;
        if(bmImg == null)
        return null;
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.setRotate(angle, source.getWidth() / 2f, source.getHeight() / 2f);

        try {
            Bitmap tempBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    rotateMatrix, true);
            // createBitmap can return the source itself, which must not be recycled; only a new
            // bitmap replaces it.
            if (source != tempBitmap) {
                source.recycle();
                source = tempBitmap;
            }
        }catch(OutOfMemoryError e){
            // On running out of memory the unrotated source is returned, so the photo is still
            // saved.
            MdmHelper.logMessage(logTag, "rotate| catch:"+e.toString());
        }
        return source;
    }
    
    @Override
    public void onBackPressed() {
        // Releases the camera before the activity closes without a result.
        cameraClose();
        super.onBackPressed();
    }
}
