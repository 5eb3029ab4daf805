/*
 * Camera screen that runs on the Camera2 controller. It builds the video and photo quality choices
 * from the controller's current camera, and it passes results from the activities it starts back
 * to its own caller. For each result it copies the extras it recognises into a new Intent, sets
 * that Intent as its result and finishes. The quality methods depend on getCameraController(), so
 * the controller from createCameraController must already exist when they are called.
 */
package au.jallemex.app.annca.internal.ui.camera2;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;

import au.jallemex.app.activity.MultiPhotoSelectActivity;
import au.jallemex.app.annca.internal.configuration.ConfigurationProvider;
import au.jallemex.app.annca.internal.controller.CameraController;
import au.jallemex.app.annca.internal.controller.impl.Camera2Controller;
import au.jallemex.app.annca.internal.controller.view.CameraView;
import au.jallemex.app.annca.internal.ui.BaseAnncaActivity;
import au.jallemex.app.annca.internal.ui.model.PhotoQualityOption;
import au.jallemex.app.annca.internal.ui.model.VideoQualityOption;
import au.jallemex.app.annca.internal.utils.CameraHelper;
import au.jallemex.customer.response.customerproperties.CustomerPropertiesFieldsValue;

import java.util.ArrayList;
import java.util.List;

public class Camera2Activity extends BaseAnncaActivity<String> {

    /**
     * The same key is used to read the preview's reply and to write this activity's result, so the
     * caller reads it under this name.
     */
    private static final String RESPONSE_CODE_ARG = "response_code_arg";

    private static final String FILE_PATH_ARG = "file_path_arg";

    @Override
    public CameraController<String> createCameraController(CameraView view, ConfigurationProvider provider) {
        // The base class calls this factory, and getCameraController() later returns the
        // controller it creates.
        return new Camera2Controller(view, provider);
    }

    @Override
    protected CharSequence[] getVideoQualityOptions() {
        List<VideoQualityOption> options = new ArrayList<>();

        // Option 10 is added only when a positive minimum duration is set, and it shows that
        // minimum rather than a value estimated from file size.
        if(getMinimumVideoDuration() > 0){
            CamcorderProfile minProfile = CameraHelper.getCamcorderProfile(10, getCameraController().getCurrentCameraId());
            options.add(new VideoQualityOption(10, minProfile, getMinimumVideoDuration()));
        }

        // Each remaining option pairs the current camera's profile with a duration estimated from
        // getVideoFileSize(). The array keeps the order the options are added: 13, 12, 11, after
        // the optional 10.
        CamcorderProfile camcorderProfile = CameraHelper.getCamcorderProfile(13, getCameraController().getCurrentCameraId());
        double videoDuration = CameraHelper.calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());
        options.add(new VideoQualityOption(13, camcorderProfile, videoDuration));

        camcorderProfile = CameraHelper.getCamcorderProfile(12, getCameraController().getCurrentCameraId());
        videoDuration = CameraHelper.calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());
        options.add(new VideoQualityOption(12, camcorderProfile, videoDuration));

        camcorderProfile = CameraHelper.getCamcorderProfile(11, getCameraController().getCurrentCameraId());
        videoDuration = CameraHelper.calculateApproximateVideoDuration(camcorderProfile, getVideoFileSize());
        options.add(new VideoQualityOption(11, camcorderProfile, videoDuration));

        // The array is exactly the list's size, so toArray fills it in place. Storing the options
        // in a CharSequence array requires each option to be a CharSequence.
        CharSequence[] cameraIdsArray = new CharSequence[options.size()];
        options.toArray(cameraIdsArray);

        return cameraIdsArray;
    }

    @Override
    protected CharSequence[] getPhotoQualityOptions() {
        List<PhotoQualityOption> options = new ArrayList<>();
        // Photo sizes come from the camera manager for codes 14, 13, 12 and 15 in that order, so
        // the array always has four entries.
        options.add(new PhotoQualityOption(14, getCameraController().getCameraManager().getPhotoSizeForQuality(14)));
        options.add(new PhotoQualityOption(13, getCameraController().getCameraManager().getPhotoSizeForQuality(13)));
        options.add(new PhotoQualityOption(12, getCameraController().getCameraManager().getPhotoSizeForQuality(12)));
        options.add(new PhotoQualityOption(15, getCameraController().getCameraManager().getPhotoSizeForQuality(15)));

        CharSequence[] cameraIdsArray = new CharSequence[options.size()];
        options.toArray(cameraIdsArray);

        return cameraIdsArray;
    }

    /**
     * Forwards the results of the started activities back to the activity that opened the camera.
     *
     * @param requestCode the int code representing the action to be taken.
     * @param resultCode  the int code representing if the response was ok, canceled or with an error.
     * @param data        the intent with the response data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Except for the 777/888 case below, only RESULT_OK replies are passed on, and other
        // results go straight to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PREVIEW_CODE) {
                // Missing extras default to -1 for the response code and position and to 0 for the
                // question id, so the caller must treat these as absent.
                int responseCode = data.getIntExtra(RESPONSE_CODE_ARG, -1);
                String filePath = data.getStringExtra(FILE_PATH_ARG);

                int QuestionsId = data.getIntExtra("QuestionsId", 0);
                int QuestionsPosition = data.getIntExtra("QuestionsPosition", -1);
                CustomerPropertiesFieldsValue Values = data.getExtras().getParcelable("CustomerPropertiesFieldsValue");

                Intent intent = new Intent();
                intent.putExtra(RESPONSE_CODE_ARG, responseCode)
                        .putExtra(FILE_PATH_ARG, filePath)
                        .putExtra("QuestionsId", QuestionsId)
                        .putExtra("QuestionsPosition", QuestionsPosition)
                        .putExtra("CustomerPropertiesFieldsValue", Values);
                // Preview results are returned with code 999, not RESULT_OK, so the caller must
                // check for 999.
                setResult(999, intent);
                finish();

            } else if (requestCode == MultiPhotoSelectActivity.REQUESTCODE_FOR_MULTIPHOTOSELECTACTIVITY) {

                // A single picked item arrives as the Intent's data URI and is returned unchanged
                // as data with RESULT_OK.
                if (data.getData() != null) {

                    Uri uri = data.getData();
                    Intent intent = new Intent();
                    intent.setData(uri);
                    getActivity().setResult(RESULT_OK, intent);
                    getActivity().finish();

                }
                else {


                    // Without a URI, the list of image paths is returned together with the
                    // multiselect flag and the question context.
                    ArrayList<String> images = data.getStringArrayListExtra("images");

                    int QuestionsId = data.getIntExtra("QuestionsId", 0);
                    int QuestionsPosition = data.getIntExtra("QuestionsPosition", -1);
                    CustomerPropertiesFieldsValue Values = data.getExtras().getParcelable("CustomerPropertiesFieldsValue");
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("images", images);
                    intent.putExtra("fromMultiselect", data.getBooleanExtra("fromMultiselect", false));
                    intent.putExtra("QuestionsId", QuestionsId);
                    intent.putExtra("QuestionsPosition", QuestionsPosition);
                    intent.putExtra("CustomerPropertiesFieldsValue", Values);
                    setResult(RESULT_OK, intent);
                    finish();

                }

            } else if (requestCode == 10 && data != null) {

                // For request 10 the null check on data is already in the branch condition. A URI
                // is returned as its path under FILE_PATH_ARG, not as data.
                if(data.getData()!=null) {


                    Uri uri = data.getData();

                    Intent intent = new Intent();
                    intent.putExtra(FILE_PATH_ARG, uri.getPath());
                    setResult(RESULT_OK, intent);
                    finish();

                }else{
                    // Without a URI only the image list is forwarded; no question context is
                    // copied here.
                    ArrayList<String> images_camera = data.getStringArrayListExtra("images");
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("images", images_camera);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        } else {
            // A non-OK reply is passed on only for request 777 with code 888, and the "result"
            // string goes back under the same 888 code.
            if (requestCode == 777
                    && resultCode == 888) {
                String strEditText = data.getExtras().getString("result");
                Intent intent = new Intent();
                intent.putExtra("result", strEditText);
                getActivity().setResult(888, intent);
                getActivity().finish();

            }
        }
        // super runs after every branch, even after finish(), so the base class still sees each
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
