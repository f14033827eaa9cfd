/*
 * Shows category strings as text rows and reports the tapped row's string and position to the
 * listener.
 */
package com.obroria.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroria.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final OnCategoryClickListener listener;
    /**
     * The caller's list, read at bind time and again at tap time.
     */
    private ArrayList<String> categories;

    public CategoryAdapter(ArrayList<String> categories,
                           OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categoty_list_item,
                        parent,
                        false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        String category = categories.get(position);
        holder.titleView.setText(category);
        // Only the position is captured; the string is fetched when the tap happens.
        holder.itemView.setOnClickListener(v -> notifyItemClick(position, v));
    }

    /**
     * The category is read at tap time using the position captured at bind. If the list changed in
     * between, the string now at that index is reported.
     */
    private void notifyItemClick(int position, View v) {
        listener.onItemClick(categories.get(position), position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface OnCategoryClickListener {
        void onItemClick(String category, int position);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        CategoryViewHolder(View v) {
            super(v);
            this.titleView = v.findViewById(R.id.category_text1);
        }
    }
}
