/*
 * Exercises UploadImageService against the server's file store. details opens a booking on its
 * third page, where the add-photo button is, and addPhotos answers the camera request that button
 * starts. The tests cover several photos at once and a photo taken offline that
 * SendOfflineAsyncTask sends later. They also cover answer photos kept as AnswerAttachment rows
 * with their ImageOffline copies removed, and two overlapping start requests on one service.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.service.SendOfflineAsyncTask;
import au.jallemex.app.service.UploadImageService;

/**
 * UploadImageService against the stand-in's file store: booking photos from the booking's
 * details, online and offline, and the photos of answers.
 */
public class UploadImageServiceTest extends DashboardTestCase {

    @Before
    public void syncTheWorker() throws Exception {
        signInAndSync();
    }

    private static BookingDetailesActivityNew details(int bookingId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class).putExtra("bookingID", bookingId);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup().get();
        // Page index 2 is the photos page; the wait is for its add-photo button to exist.
        details.viewPager.setCurrentItem(2);
        await("the photos page shows", () -> details.findViewById(R.id.tv_add_photo) != null);
        return details;
    }

    /** The photos page's "add photo" opens the camera, which hands these files back. */
    private static void addPhotos(BookingDetailesActivityNew details, int resultCode, Intent result) {
        details.findViewById(R.id.tv_add_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(camera.intent, resultCode, result);
    }

    @Test
    public void twoPhotosAddedToABookingLandInTheFileStoreAndShowOnItsPhotos() throws Exception {
        BookingDetailesActivityNew details = details(1001);
        addPhotos(details, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images",
                new ArrayList<>(Arrays.asList(file("kitchen wall").getPath(), file("bathroom floor").getPath()))));
        runUpload();

        // Booking 1001 holds two images beforehand, so four means both new photos arrived, as
        // entries 2 and 3.
        await("the server lists both", () -> server.booking(1001).getAsJsonArray("images").size() == 4);
        JsonArray images = server.booking(1001).getAsJsonArray("images");
        assertServesJpeg(images.get(2).getAsJsonObject().get("image_path").getAsString());
        assertServesJpeg(images.get(3).getAsJsonObject().get("image_path").getAsString());
        // A fresh details screen reads the photos again, and it must list all four.
        BookingDetailesActivityNew again = details(1001);
        await("the booking's photos show them", () -> again.jobFragment.images.size() == 4);
    }

    @Test
    public void aPhotoTakenWithNoNetworkIsKeptAndSentByTheOfflineReplay() throws Exception {
        BookingDetailesActivityNew details = details(1003);
        // Offline, the camera result starts no service; the photo is kept as one ImageOffline row
        // instead.
        MainApplication.isConnected = false;
        addPhotos(details, 999, new Intent().putExtra("file_path_arg", file("pool edge").getPath()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, MainApplication.ImageOfflineDao.countOf());

        MainApplication.isConnected = true;
        // The wait needs the task finished, one image on booking 1003 and the ImageOffline list
        // empty.
        SendOfflineAsyncTask replay = new SendOfflineAsyncTask();
        replay.execute();
        await("the replay sends it", () -> replay.getStatus() == AsyncTask.Status.FINISHED
                && server.booking(1003).has("images") && server.booking(1003).getAsJsonArray("images").size() == 1
                && ImageOffline.getAllOfflineImages().isEmpty());
        // The served content equals the text the file was made from, so the stored image is this
        // photo.
        assertEquals("pool edge", served(server.booking(1003).getAsJsonArray("images").get(0).getAsJsonObject().get("image_path").getAsString()));
        assertEquals(0, MainApplication.ImageOfflineDao.countOf());
    }

    @Test
    public void answerPhotosAreUploadedStoredAsAnswerAttachmentsAndTheirOfflineCopiesRemoved() throws Exception {
        ImageRequestObjectBookingDetails photo = new ImageRequestObjectBookingDetails();
        photo.setBookingId("1001");
        photo.setQuestion_id("41");
        photo.setImageFile(file("meter reading").getPath());
        // An ImageOffline row for the same file and question 41 is made first, so the test can
        // check that the service removes it.
        MainApplication.ImageOfflineDao.create(MainApplication.gson.fromJson("{\"booking\":1001,\"imagePath\":\"" + photo.getImageFile() + "\",\"question_id\":41}", ImageOffline.class));
        ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>(Arrays.asList(photo));
        // The service is started directly with UploadImageLocation 10, the booking id and a photo
        // carrying question_id 41.
        MainApplication.getContext().startService(new Intent(MainApplication.getContext(), UploadImageService.class)
                .putExtra("UploadImageLocation", 10).putExtra("bookingID", 1001).putExtra("imgList", imgList));
        runUpload();

        await("the attachment is stored", () -> count(MainApplication.answerAttachmentDao) == 1);
        AnswerAttachment attachment = MainApplication.answerAttachmentDao.queryForAll().get(0);
        assertServesJpeg(attachment.getCompressed_file());
        await("the offline copy is removed", () -> count(MainApplication.ImageOfflineDao) == 0);
        // The attachment's local id equals the server's attachment_id.
        assertEquals(server.booking(1001).getAsJsonArray("answer_attachments").get(0).getAsJsonObject().get("attachment_id").getAsInt(), (int) attachment.getId());
    }

    @Test
    public void photoRequestsThatOverlapEachFinishAndTheServiceStops() throws Exception {
        // Booking 1004 may have no images field at all, so the count then starts from zero.
        int before = server.booking(1004).has("images") ? server.booking(1004).getAsJsonArray("images").size() : 0;
        // One service instance gets onStartCommand twice, with start ids 1 and 2 and no wait
        // between, so the two requests overlap.
        UploadImageService service = Robolectric.buildService(UploadImageService.class).create().get();
        for (int start = 1; start <= 2; start++) {
            ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
            for (String name : new String[]{"gate " + start, "path " + start}) {
                ImageRequestObjectBookingDetails photo = new ImageRequestObjectBookingDetails();
                photo.setBookingId("1004");
                photo.setImageFile(file(name).getPath());
                imgList.add(photo);
            }
            service.onStartCommand(new Intent(service, UploadImageService.class).putExtra("UploadImageLocation", 1)
                    .putExtra("bookingID", 1004).putExtra("imgList", imgList), 0, start);
        }
        await("the server lists the four photos", () -> server.booking(1004).has("images") && server.booking(1004).getAsJsonArray("images").size() == before + 4);
        await("the service stops", () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Wraps countOf for use inside await lambdas, turning its checked SQLException into an
     * AssertionError that fails the test.
     */
    private static long count(com.j256.ormlite.dao.Dao<?, ?> table) {
        try {
            return table.countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
