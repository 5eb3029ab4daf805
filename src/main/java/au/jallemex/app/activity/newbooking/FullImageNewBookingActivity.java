/*
 * Shows one booking photo full screen from intent extras, labelled with its position, image type
 * and service. Unless the photo is marked uploaded, a popup offers to delete it or to add or edit
 * its details, and either choice returns an Intent result and finishes. onCreate copies the extras
 * into fields, picks an image source by SDK level and wires the click listeners. Tapping the image
 * calls setImageTap, which slides the toolbar in or out depending on its current visibility. The
 * details path copies the shared static Utils.newBookingServicesList into a list for
 * PhotoDetailsDialog, whose onSave callback builds the result.
 */
package au.jallemex.app.activity.newbooking;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.PhotoDetailsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the extras of one photo as fields, so the listeners created in onCreate can read them
 * later when they build the result Intent.
 */
public class FullImageNewBookingActivity extends BaseActivity {
    String img_URI;
    String img_path;
    String img_comment;
    String img_type_name;
    String img_service_name;
    /**
     * Zero-based index of the photo in the caller's list; it is shown one-based.
     */
    int img_num = 0;
    int total_img;
    /**
     * When true, the menu is hidden, so an uploaded photo can be neither deleted nor edited here.
     */
    boolean is_upload;
    Toolbar myToolbar;
    /**
     * Passed as the result code to setResult on both the delete and the save paths, so the two
     * outcomes differ only by the is_deleted extra.
     */
    final int REQUEST_INSTRUCTION = 123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image_new_booking);

        TextView taBack = findViewById(R.id.activity_full_image_taBack);
        TextView tvImageNumber = findViewById(R.id.activity_full_image_tvImageNumber);
        TextView taMenu = findViewById(R.id.activity_full_image_taMenu);
        TextView tvImageType = findViewById(R.id.activity_full_image_tvImageType);
        TextView tvImageComment = findViewById(R.id.activity_full_image_tvImageComment);
        ImageView ivImage = findViewById(R.id.activity_full_image_ivImage);
        myToolbar = findViewById(R.id.activity_full_image_toolBar);


        // Without extras, the fields keep their defaults: index 0, total 0, null strings and
        // is_upload false, so the menu is shown.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            img_num = bundle.getInt("img_num",0);
            total_img = bundle.getInt("total_img",0);
            img_URI= bundle.getString("img_URI");
            img_path= bundle.getString("img_path");

            img_comment= bundle.getString("img_comment");
            img_type_name= bundle.getString("img_type_name");
            img_service_name= bundle.getString("img_service_name");
            is_upload= bundle.getBoolean("is_upload");
        }

        // For example, img_num 2 and total_img 5 show "3/5".
        tvImageNumber.setText((img_num+1)+"/"+total_img);
        // On API 29 and above the path string is handed straight to Picasso. Below that, a URI
        // with the file scheme is loaded as a Uri, and any other photo is loaded from img_path as
        // a File.
        if(Build.VERSION.SDK_INT >= 29){
            Picasso.get().load(img_path).into(ivImage);
        }
        else {
            if(img_URI.startsWith("file")){
                Picasso.get().load(Uri.parse(img_URI)).into(ivImage);
            }
            else{
                File file = new File(img_path);
                Picasso.get().load(file).into(ivImage);
            }
        }

        // Label cases: type "Roof" with service "Paint" shows "Roof - Paint". With only one name,
        // that name is shown alone. With neither, the layout's own text stays.
        String imageType="";
        if(img_type_name!=null&&img_type_name.length()>0){
            imageType=img_type_name;
        }
        if(img_service_name!=null&&img_service_name.length()>0){
            if(imageType.length()>0){
                tvImageType.setText(imageType+" - "+img_service_name);
            }
            else{
                tvImageType.setText(img_service_name);
            }
            // The comment view is made visible only when a service name is present; otherwise it
            // keeps its layout visibility.
            tvImageComment.setVisibility(View.VISIBLE);
        }
        else {
            if(imageType.length()>0){
                tvImageType.setText(imageType);
            }
        }

        // The comment text is filled only on tap, with a leading newline to put it below the
        // label. An empty or null comment clears the view.
        tvImageComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(img_comment!=null&&img_comment.length()>0){
                    tvImageComment.setText("\n"+img_comment);
                }
                 else{
                     tvImageComment.setText("");
                 }
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImageTap();
            }
        });

        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        if(is_upload){
            taMenu.setVisibility(View.GONE);
        }
        else{
            taMenu.setVisibility(View.VISIBLE);
            taMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // The popup is built with the context in MainApplication.sLastActivity
                        // rather than with this activity, anchored to the tapped view.
                        PopupMenu popup = new PopupMenu(MainApplication.sLastActivity, view);
                        popup.inflate(R.menu.menu_actionbar_full_image);
                        // The same menu item reads "edit" once the photo already has a type name,
                        // and "add" when it has none.
                        MenuItem menuItemEdit = popup.getMenu().findItem(R.id.manu_actionbar_full_image_btnAddDetails);
                        if(img_type_name!=null&&img_type_name.length()>0){
                            menuItemEdit.setTitle(getString(R.string.edit_details));
                        }
                        else{
                            menuItemEdit.setTitle(getString(R.string.add_details));
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if(item.getItemId() == R.id.manu_actionbar_full_image_btnDelete)
                                {
                                    // The deletion result identifies the photo only by its path,
                                    // under the key img_path.
                                    Intent intent = new Intent();
                                    intent.putExtra("is_deleted", true);
                                    intent.putExtra("img_path", img_path);
                                    // When this activity is embedded in a parent, the result is
                                    // set on the parent, since that is the activity whose result
                                    // reaches the caller.
                                    if (getParent() == null) {
                                        setResult(REQUEST_INSTRUCTION, intent);
                                    }
                                    else {
                                        getParent().setResult(REQUEST_INSTRUCTION, intent);
                                    }

                                    finish();
                                    return true;
                                }
                                else if(item.getItemId()== R.id.manu_actionbar_full_image_btnAddDetails){
                                     try{
                                         // Each shared service entry is copied into a new
                                         // BookingService holding only its ID and name. An empty
                                         // shared list gives an empty list.
                                         List<BookingService> bookingServiceList = new ArrayList<>();
                                         for(int i=0;i < Utils.newBookingServicesList.size();i++){
                                             BookingService bookingService=new BookingService();
                                             bookingService.setServiceID(Utils.newBookingServicesList.get(i).getServiceID());
                                             bookingService.setService_name(Utils.newBookingServicesList.get(i).getServiceName());
                                             bookingServiceList.add(bookingService);
                                         }
                                        PhotoDetailsDialog photoDetailsDialog = PhotoDetailsDialog.newInstance("make_booking", new ArrayList<>(bookingServiceList),
                                                new PhotoDetailsDialog.SaveImageDetailsCallBack() {
                                                    @Override
                                                    public void onSave(ImageRequestObjectBookingDetails objectBookingDetails) {
                                                        try{
                                                            // The result carries is_deleted false, the chosen
                                                            // service and tag IDs, the comment and both names
                                                            // for relabelling. It identifies the photo by
                                                            // image_uri and image_path, which are different keys
                                                            // from the img_path used on the delete path.
                                                            Intent intent = new Intent();
                                                            intent.putExtra("is_deleted", false);
                                                            intent.putExtra("service_id", objectBookingDetails.getService());
                                                            intent.putExtra("tag_id", objectBookingDetails.getImageType());
                                                            intent.putExtra("comment", objectBookingDetails.getComment());
                                                            intent.putExtra("image_uri", img_URI);
                                                            intent.putExtra("image_path", img_path);
                                                            intent.putExtra("img_type_name", objectBookingDetails.getImageTypeName());
                                                            intent.putExtra("img_service_name", objectBookingDetails.getServiceName());
                                                            if (getParent() == null) {
                                                                setResult(REQUEST_INSTRUCTION, intent);
                                                            }
                                                            else {
                                                                getParent().setResult(REQUEST_INSTRUCTION, intent);
                                                            }

                                                            // The activity finishes only after a save.
                                                            // Dismissing the dialog without saving leaves the
                                                            // photo open and sets no result.
                                                            finish();
                                                        }
                                                        catch (Exception e){
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                });
                                        photoDetailsDialog.show(getSupportFragmentManager(),"PhotoDetailsDialog");
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                                // Every item click is reported as handled, including items that
                                // match neither branch.
                                return true;
                            }
                        });
                        popup.show();
                    }
                    catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Only delegates to the base class; this screen sends results and does not handle any.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The choice depends on visibility, not on the translation. While a hide animation runs the
     * toolbar is still VISIBLE, so a tap in that window calls hideToolBar again.
     */
    public void setImageTap() {

        if (myToolbar.getVisibility() == View.VISIBLE) {
            hideToolBar();
        } else {
            showToolBar();
        }

    }

    /**
     * Each toggle replaces the listener on the toolbar's single ViewPropertyAnimator. This keeps
     * the GONE-on-end from a previous hide from firing after a show.
     */
    private void showToolBar() {
        try {
            // Animate the Toolbar, this will drop it down from the top of the screen.
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Make the Toolbar visible only once the drop down animation starts.
                    myToolbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).translationY(0)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sliding up by getBottom moves the toolbar fully off-screen. For example, a toolbar with top
     * 0 and bottom 168 px is translated to -168. The accelerate curve speeds it out, mirroring the
     * decelerating entry.
     */
    private void hideToolBar() {
        try {
            // Animate the Toolbar sliding up. Once the animation is finished
            // set the view to not visible.
            myToolbar.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set only when the animation ends, so the toolbar stays visible while it
                    // slides out and setImageTap sees GONE only after it has left.
                    myToolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).translationY(-myToolbar.getBottom())
                    .setInterpolator(new AccelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
