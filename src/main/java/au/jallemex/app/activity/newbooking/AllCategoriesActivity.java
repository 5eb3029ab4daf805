/*
 * Lists the worker's locally stored services, ordered by category, each showing its name and unit
 * label. A tap opens GetQuoteActivity for that service as a new add (isAddEdit 0).
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.TwoLineRowAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorServices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The worker's services, category by category, to add to the new booking: a tap opens the quote
 * of the service (GetQuoteActivity), which comes back here after "add more services".
 */
public class AllCategoriesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_categories);
        List<ContractorServices> found = new ArrayList<>();
        try {
            // Ordering by category_id ascending keeps the services of one category next to each
            // other.
            found = MainApplication.contractorServicesDao.queryBuilder().orderBy("category_id", true).query();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        RecyclerView rv_services = findViewById(R.id.rv_services);
        rv_services.setLayoutManager(new LinearLayoutManager(this));
        rv_services.setAdapter(new TwoLineRowAdapter<ContractorServices>(found) {
            @Override
            protected String title(ContractorServices service) {
                return service.getContractor_service_name();
            }

            @Override
            protected String value(ContractorServices service) {
                return service.getUnitLabel();
            }

            @Override
            protected void onClick(ContractorServices service) {
                Intent intent = new Intent(AllCategoriesActivity.this, GetQuoteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("service", service);
                bundle.putInt("isAddEdit", 0);
                // The service and the flag are attached to the intent through ActivityBridge, not
                // set as plain extras here.
                new ActivityBridge(AllCategoriesActivity.this).putData(intent, bundle);
                startActivityForResult(intent, 1);
            }
        });
    }
}
