package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ActivityBridge;
import au.jallemex.app.activity.BaseActivity;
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
            found = MainApplication.contractorServicesDao.queryBuilder().orderBy("category_id", true).query();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        final List<ContractorServices> services = found;
        RecyclerView rv_services = findViewById(R.id.rv_services);
        rv_services.setLayoutManager(new LinearLayoutManager(this));
        rv_services.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final ContractorServices service = services.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(service.getContractor_service_name());
                ((TextView) holder.itemView.findViewById(R.id.tv_value)).setText(service.getUnitLabel());
                holder.itemView.findViewById(R.id.iv_image).setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AllCategoriesActivity.this, GetQuoteActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("service", service);
                        bundle.putInt("isAddEdit", 0);
                        new ActivityBridge(AllCategoriesActivity.this).putData(intent, bundle);
                        startActivityForResult(intent, 1);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return services.size();
            }
        });
    }
}
