/*
 * Base adapter for lists of two_line_row rows. A subclass supplies each item's title and value
 * text and handles taps through the three abstract methods. Binding fills the two text views,
 * hides the row's image and sets a listener that passes the bound item to onClick(T).
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;

import java.util.List;

/**
 * Rows of two_line_row without its image: the title and value of each item; a tap hands the item
 * to onClick.
 */
public abstract class TwoLineRowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<T> items;

    protected TwoLineRowAdapter(List<T> items) {
        this.items = items;
    }

    protected abstract String title(T item);

    protected abstract String value(T item);

    protected abstract void onClick(T item);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final T item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(title(item));
        ((TextView) holder.itemView.findViewById(R.id.tv_value)).setText(value(item));
        // Hidden on every bind, so no row of this adapter ever shows the layout's image.
        holder.itemView.findViewById(R.id.iv_image).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualifier is needed: an unqualified onClick here would resolve to the
                // listener's own onClick(View) and would not accept the item.
                TwoLineRowAdapter.this.onClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
