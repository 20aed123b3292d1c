/*
 * RecyclerView adapter that inflates item_tag as a bare TextView and sets it to the tag at each
 * position. The caller's ArrayList is stored as given, so the count and the texts follow that
 * list; the caller must notify the adapter when the list changes.
 */
package com.valmemex.videos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valmemex.videos.R;

import java.util.ArrayList;

/** One chip per tag. */
public class AdapterTags extends RecyclerView.Adapter<AdapterTags.ViewHolder> {
    private final Context context;
    private final ArrayList<String> tags;

    public AdapterTags(Context context, ArrayList<String> tags) {
        this.context = context;
        this.tags = tags;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast needs item_tag's root to be a TextView; attachToRoot false leaves adding the
        // view to RecyclerView.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tag.setText(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tag;

        ViewHolder(TextView tag) {
            super(tag);
            this.tag = tag;
        }
    }
}
